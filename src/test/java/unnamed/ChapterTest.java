package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.SOFT_RIGHT;
import static unnamed.GameRun.UP;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

/**
 * The world map, the chapter and boss maps and the credits, played with the keys in MicroEmulator.
 * A later chapter starts from the state a save would hold (chapter, slots, map), set by hand.
 */
public class ChapterTest {
    private GameRun run;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** A new game with the intro skipped, in play on the first stage, then chapter c reached. */
    private void newGame(int c) throws Exception {
        run = GameRun.toFirstStage();
        newChapter(c);
    }

    /** Chapter c reached: the slots before it cleared, its own open, the rest locked. */
    private void newChapter(int c) throws Exception {
        byte[] slots = slots();
        for (int i = 0; i < 8; i++) {
            slots[i] = (byte) (i < c ? 1 : i == c ? 0 : -1);
        }
        set("chapterIndex", c);
    }

    private byte[] slots() throws Exception {
        return (byte[]) run.get("GameCanvas.slotStates");
    }

    private void set(String name, int value) throws Exception {
        Field f = run.canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(null, (byte) value);
        } else {
            f.setInt(null, value);
        }
    }

    /**
     * Opens the world map with the method the town's exit calls (the exit itself is played in
     * TownTest), then gives its loading a moment to settle before keys go in.
     */
    private void openWorldMap() throws Exception {
        // A map being loaded shows play (zone 9) before its setup ends in playScene 0.
        Thread.sleep(1500);
        run.waitFor("screenMode", 9, 20000);
        run.waitFor("playScene", 0, 20000);
        run.canvas.getClass().getMethod("changeScene", byte.class).invoke(run.canvas, (byte) 18);
        run.waitFor("playScene", 18, 5000);
        run.waitFor("screenMode", 9, 20000);
        Thread.sleep(1000);
    }

    /** Loads map m from the world map screen, as its slots do (as a save of that map would). */
    private void loadMap(int m) throws Exception {
        openWorldMap();
        set("gameState", m);
        run.canvas.getClass().getMethod("changeStage", byte.class, byte.class).invoke(run.canvas, (byte) 0, (byte) 15);
        run.waitFor("screenMode", 15, 5000);
        run.waitFor("screenMode", 9, 20000);
        run.waitFor("playScene", 0, 20000);
    }

    /** The boss among the actors: an Enemy of type 4, 5 or 6 (its aiSlots[17]). */
    private Object boss() throws Exception {
        for (Object a : (Object[]) run.get("actors")) {
            if (a.getClass().getSimpleName().equals("Enemy")) {
                int type = ((short[]) GameRun.field(a, "aiSlots").get(a))[17];
                if (type >= 4 && type <= 6) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Actor's health Stat of an enemy (Enemy hides Actor's stats under a table of its own). */
    private static Object health(Object enemy) throws Exception {
        Field f = enemy.getClass().getSuperclass().getDeclaredField("stats");
        f.setAccessible(true);
        return Array.get(f.get(enemy), 0);
    }

    /** The boss, down to its last point of health, is walked to and struck with 5. */
    private void beatBoss() throws Exception {
        Object boss = boss();
        assertNotNull("the map has its boss", boss);
        Object hp = health(boss);
        GameRun.field(hp, "value").setShort(hp, (short) 1);
        Object hero = run.get("hero");
        for (int i = 0; i < 30 && GameRun.num(hp, "value") > 0; i++) {
            if (GameRun.num(hero, "x") < GameRun.num(boss, "x") - 40) {
                run.hold('6', 300);
            } else {
                run.press('5');
            }
        }
        assertEquals("the boss is beaten", 0, GameRun.num(hp, "value"));
    }

    private void walkRightTo(int map) throws Exception {
        for (int i = 0; i < 40 && run.num("GameCanvas.gameState") != map; i++) {
            run.hold('6', 400);
        }
        run.waitFor("GameCanvas.gameState", map, 1000);
        // An exit sets the map number and pendingMapId; the load that follows clears pendingMapId.
        run.waitFor("pendingMapId", -1, 20000);
        run.waitFor("screenMode", 9, 20000);
    }

    private void moveHero(int x) throws Exception {
        Object hero = run.get("hero");
        GameRun.field(hero, "x").setInt(hero, x);
        GameRun.field(hero, "worldX").setInt(hero, x);
    }

    @Test
    public void theWorldMapStartsAChapterMap() throws Exception {
        newGame(1);
        loadMap(0);
        openWorldMap();
        run.tap(DOWN);
        run.tap(FIRE);
        run.waitFor("GameCanvas.gameState", 3, 5000);
        run.waitFor("screenMode", 9, 20000);
        run.waitFor("playScene", 0, 5000);
        assertEquals("at map 3's spawn", 48, GameRun.num(run.get("hero"), "x"));
    }

    @Test
    public void lockedSlotsWarnAndSlotZeroLeadsBackToTheTown() throws Exception {
        newGame(1);
        loadMap(0);
        openWorldMap();
        run.tap(DOWN);
        run.tap(DOWN);
        run.tap(FIRE);
        assertTrue("slot 2 is locked", (Boolean) run.get("UpgradeScene.lockedWarning"));
        assertEquals("still the world map", 18, run.num("playScene"));
        run.tap(UP);
        assertFalse("a move clears the warning", (Boolean) run.get("UpgradeScene.lockedWarning"));
        run.tap(UP);
        run.tap(FIRE);
        run.waitFor("GameCanvas.gameState", 0, 5000);
        run.waitFor("screenMode", 9, 20000);
    }

    /** The town shows five NPCs while chapter 1 is cleared and chapter 2 is not, else four. */
    @Test
    public void theTownAfterAVisitWithFiveNpcsDrawsItsFourWithoutAnError() throws Exception {
        newGame(1);
        slots()[1] = 1;
        loadMap(0);
        assertEquals(5, Array.getLength(run.get("mapNpcs")));
        // Town script 4 plays and opens chapter 2.
        for (int i = 0; i < 100 && slots()[2] != 0; i++) {
            Thread.sleep(100);
        }
        run.waitFor("playScene", 0, 5000);
        GameRun.printed.clear();
        loadMap(0);
        Thread.sleep(500);
        assertEquals(4, Array.getLength(run.get("mapNpcs")));
        assertFalse(GameRun.printed.toString(), GameRun.printed.toString().contains("error"));
    }

    @Test
    public void aBossDeathOpensTheNextSlot() throws Exception {
        newGame(2);
        loadMap(12);
        // Map 12's entry script hides actors[0], a character that is neither the hero nor the boss.
        byte[] done = (byte[]) run.get("EffectsRenderer.scriptDoneFlags");
        for (int i = 0; i < 100 && done[5] == 0; i++) {
            Thread.sleep(50);
        }
        run.waitFor("playScene", 0, 5000);
        Object first = Array.get(run.get("actors"), 0);
        assertFalse("hidden by the entry script", (Boolean) GameRun.field(first, "visible").get(first));
        assertNotSame(run.get("hero"), first);
        assertNotSame(boss(), first);
        assertTrue("the boss stands", (Boolean) GameRun.field(boss(), "visible").get(boss()));
        beatBoss();
        run.waitFor("GameCanvas.gameState", 0, 20000);
        run.waitFor("screenMode", 9, 20000);
        assertEquals("chapter 2 cleared", 1, slots()[2]);
        assertEquals("chapter 3 open", 0, slots()[3]);
        assertEquals(3, run.num("GameCanvas.chapterIndex"));
        openWorldMap();
        for (int i = 0; i < 3; i++) {
            run.tap(DOWN);
        }
        run.tap(FIRE);
        run.waitFor("GameCanvas.gameState", 13, 5000);
        run.waitFor("screenMode", 9, 20000);
    }

    @Test
    public void theLastBossLeadsToTheCreditsAndTheMenu() throws Exception {
        newGame(7);
        loadMap(31);
        beatBoss();
        run.waitFor("playScene", 1, 20000);
        int y = run.num("creditsY");
        Thread.sleep(1000);
        assertTrue("the credits scroll", run.num("creditsY") < y);
        run.waitFor("screenMode", 3, 30000);
    }

    @Test
    public void theRightSoftKeySkipsTheCredits() throws Exception {
        newGame(7);
        run.canvas.getClass().getMethod("changeScene", byte.class).invoke(run.canvas, (byte) 1);
        run.waitFor("playScene", 1, 5000);
        run.tap(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
    }

    /** Map 4 leads into map 44, whose scroll carries the riding hero to its exit into map 5. */
    @Test
    public void theAutoScrollMapCarriesTheHeroToTheBossMap() throws Exception {
        newGame(1);
        loadMap(4);
        Object hero = run.get("hero");
        Object health = Array.get(GameRun.field(hero, "stats").get(hero), 0);
        GameRun.field(health, "value").setShort(health, (short) 1);
        moveHero(400);
        walkRightTo(44);
        assertEquals("riding", 51, GameRun.num(hero, "actionState"));
        assertEquals("map 44's entry (chooseAction 44) restores health", GameRun.num(health, "max"), run.stat(0));
        int x = run.num("cameraX");
        Thread.sleep(1000);
        assertTrue("the view scrolls by itself", run.num("cameraX") > x);
        run.waitFor("GameCanvas.gameState", 5, 20000);
    }

    /** In chapter 1 map 5's exit leads on to map 6, whose script clears the chapter; later, home. */
    @Test
    public void mapFiveLeadsToMapSixOnlyInChapterOne() throws Exception {
        newGame(2);
        loadMap(5);
        // Past its boss (whose death sets bossBeaten), map 5 lets the hero on to its exit.
        GameRun.field(run.get("hero"), "bossBeaten").setBoolean(run.get("hero"), true);
        walkRightTo(0);
        newChapter(1);
        loadMap(5);
        beatBoss();
        run.waitFor("playScene", 0, 20000);
        walkRightTo(6);
        run.waitFor("GameCanvas.gameState", 0, 20000);
        assertEquals("chapter 1 cleared", 1, slots()[1]);
    }

    /** Map 3 starts script 22 on its ground (y 288) past x 480 and script 23 past x 1300. */
    @Test
    public void mapThreeStartsItsTwoScripts() throws Exception {
        newGame(1);
        loadMap(3);
        byte[] done = (byte[]) run.get("EffectsRenderer.scriptDoneFlags");
        moveHero(460);
        for (int i = 0; i < 10 && done[22] == 0; i++) {
            run.hold('6', 300);
        }
        assertEquals("script 22 ran to its end", 1, done[22]);
        moveHero(1280);
        for (int i = 0; i < 10 && done[23] == 0; i++) {
            run.hold('6', 300);
        }
        assertEquals("script 23 ran to its end", 1, done[23]);
    }
}
