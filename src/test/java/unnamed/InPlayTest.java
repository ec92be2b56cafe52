package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.LEFT;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/**
 * In play, with the keys: the in-game menu's weapons and skills tabs, the potion menu, a hit in the
 * water form and a health item, experience from kill drops up to a level-up, and the timed notices
 * of the first stage's items.
 */
public class InPlayTest {
    private GameRun run;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** New game, intro skipped with the right soft key, play in the first stage. */
    private void toFirstStage() throws Exception {
        run = GameRun.toFirstStage();
    }

    private void setStat(int i, int value) throws Exception {
        Object stat = Array.get(GameRun.field(run.get("hero"), "stats").get(run.get("hero")), i);
        GameRun.field(stat, "value").setShort(stat, (short) value);
    }

    /** A soft key from play to the screen it opens (playScene), once its panel has opened. */
    private void open(int key, int screen) throws Exception {
        // Now and then, on a busy machine, a press went unread: press again if need be.
        for (int i = 0; i < 3 && run.num("playScene") != screen; i++) {
            run.tap(key);
            Thread.sleep(300);
        }
        run.waitFor("playScene", screen, 2000);
        Thread.sleep(1200);
    }

    /**
     * The in-game menu (left soft key), and once its panel has opened the tab the left key steps
     * to: 2 weapons, 3 skills (the right key steps back, and in the skills tab moves its row too).
     */
    private void openMenuTab(int tab) throws Exception {
        open(SOFT_LEFT, 7);
        for (int i = 0; i < tab; i++) {
            run.tap(LEFT);
        }
    }

    @Test
    public void theSkillsTabTrainsAnUnlockedSkillWithGold() throws Exception {
        toFirstStage();
        toTheLeftEnd();
        assertEquals("the gold picked up there", 60, run.stat(6));
        // Skill 0 unlocked (a boss kill does so) and near its next level.
        ((byte[][]) run.get("GameCanvas.skillLevels"))[0][1] = 1;
        ((int[]) run.get("skillProgress"))[0] = 150;
        openMenuTab(3);
        assertEquals("the skills tab", 6, run.num("menuTabMode"));
        run.hold(FIRE, 1500);
        assertEquals("the skill rose a level", 2, ((byte[][]) run.get("GameCanvas.skillLevels"))[0][1]);
        assertTrue("training cost gold", run.stat(6) < 60);
        run.assertNoExceptionPrinted();
    }

    @Test
    public void theWeaponsTabSpendsExperienceIntoARow() throws Exception {
        toFirstStage();
        setStat(5, 150);
        openMenuTab(2);
        assertEquals("the weapons tab", 7, run.num("menuTabMode"));
        run.hold(FIRE, 1500);
        assertEquals("row 0 reached its cost of 100 and rose a level", 1, ((int[]) run.get("levelIndices"))[0]);
        assertEquals("the rest went into the next level", 50, run.stat(5) + ((int[]) run.get("armamentPoints"))[0]);
        assertEquals("all the experience spent", 0, run.stat(5));
        run.assertNoExceptionPrinted();
    }

    /** Walks to the stage's left end, past the ticket (notice 25), the potions and the gold. */
    private void toTheLeftEnd() throws Exception {
        run.hold('4', 1500);
        run.waitFor("playScene", 25, 3000);
        run.waitFor("playScene", 0, 5000);
    }

    /** Near-white pixels in the band where the potion menu writes its full notices (y 88-103). */
    private int noticePixels() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Method paint = run.canvas.getClass().getDeclaredMethod("drawAnimatedPanel", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(run.canvas, g);
        int[] rgb = new int[240 * 16];
        image.getRGB(rgb, 0, 240, 0, 88, 240, 16);
        int white = 0;
        for (int p : rgb) {
            white += (p & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;
        }
        return white;
    }

    @Test
    public void potionsPickedUpRestoreMpAndHpThenTheFullNoticesShow() throws Exception {
        toFirstStage();
        setStat(0, 60);
        setStat(1, 60);
        toTheLeftEnd();
        assertEquals("an MP potion", 1, run.stat(22));
        assertEquals("an HP potion", 1, run.stat(21));
        open(SOFT_RIGHT, 10);
        // Row 0: MP.
        run.tap(FIRE);
        assertEquals("MP restored up to its max", 100, run.stat(1));
        assertEquals("the MP potion used", 0, run.stat(22));
        int before = noticePixels();
        run.tap(FIRE);
        assertTrue("the MP full notice shows", noticePixels() > before);
        run.tap(FIRE);
        // Row 1: HP.
        run.tap(DOWN);
        run.tap(FIRE);
        assertEquals("HP restored up to its max", 100, run.stat(0));
        assertEquals("the HP potion used", 0, run.stat(21));
        run.tap(FIRE);
        assertTrue("the HP full notice shows", noticePixels() > before);
        run.assertNoExceptionPrinted();
    }

    @Test
    public void inTheWaterFormAHitCostsLessAndAHealthItemHealsGradually() throws Exception {
        toFirstStage();
        Object hero = run.get("hero");
        GameRun.field(hero, "underwater").setBoolean(hero, true);
        GameRun.field(hero, "form").setByte(hero, (byte) 1);
        int defence = run.stat(4) + ((byte[][]) run.get("PlayerActor.statTable"))[2][0];
        hero.getClass().getMethod("applyHit", int.class).invoke(hero, defence + 5);
        assertEquals("5 over the defence, less 15 in form 1, costs 1", 99, run.stat(0));
        // A health item (Effect type 0: 30 HP) put where the hero stands.
        setStat(0, 20);
        Object item = Array.get(run.get("sceneItems"), 0);
        item.getClass().getMethod("place", int.class, int.class, int.class, int.class)
                .invoke(item, GameRun.num(hero, "x"), GameRun.num(hero, "y"), 0, 1);
        Thread.sleep(1500);
        assertEquals("healed by 30", 50, run.stat(0));
        run.assertNoExceptionPrinted();
    }

    @Test
    public void theTicketAndTheRespawnPointShowTheirNotices() throws Exception {
        toFirstStage();
        toTheLeftEnd();
        assertEquals("the ticket", 1, run.stat(16));
        run.press('2');
        run.waitFor("playScene", 26, 3000);
        run.waitFor("playScene", 0, 5000);
        run.assertNoExceptionPrinted();
    }

    /** Enemy hides Actor's Stat array under a table of its own: health is Actor's stats[0]. */
    private static int enemyHp(Object enemy) throws Exception {
        java.lang.reflect.Field f = enemy.getClass().getSuperclass().getDeclaredField("stats");
        f.setAccessible(true);
        return GameRun.num(Array.get(f.get(enemy), 0), "value");
    }

    @Test
    public void killDropsGiveExperienceUpToALevelUp() throws Exception {
        toFirstStage();
        setStat(5, 190);
        Object enemy = Array.get(run.get("actors"), 0);
        run.hold('6', 2750);
        for (int i = 0; i < 20 && enemyHp(enemy) > 0; i++) {
            run.hold('6', 100);
            run.press('5');
        }
        assertEquals("defeated", 0, enemyHp(enemy));
        run.hold('6', 600);
        run.waitFor("playScene", 23, 3000);
        assertEquals("level 2", 2, run.stat(7));
        assertEquals("190 + 20 a drop, less the 200 of level 1", 0, (run.stat(5) + 10) % 20);
        assertTrue("upgrade points", run.stat(20) > 0);
        run.waitFor("playScene", 0, 5000);
        run.assertNoExceptionPrinted();
    }

    @Test
    public void withNoExperienceGoldOrPotionsTheMenusChangeNothing() throws Exception {
        toFirstStage();
        ((byte[][]) run.get("GameCanvas.skillLevels"))[0][1] = 1;
        setStat(0, 50);
        setStat(6, 0);
        openMenuTab(2);
        run.hold(FIRE, 1000);
        assertEquals("no experience: no points", 0, ((int[]) run.get("armamentPoints"))[0]);
        run.tap(LEFT);
        run.hold(FIRE, 1000);
        assertEquals("no gold: no training", 0, ((int[]) run.get("skillProgress"))[0]);
        run.tap(SOFT_RIGHT);
        run.waitFor("playScene", 0, 2000);
        open(SOFT_RIGHT, 10);
        run.tap(DOWN);
        run.tap(FIRE);
        assertEquals("no potion: no health", 50, run.stat(0));
        run.assertNoExceptionPrinted();
    }
}
