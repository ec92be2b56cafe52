package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

/**
 * The first stage played with the keys: the hero's specials, dropping through a platform, the
 * drops of a kill, the traps and the moving platforms; then the rules these rest on.
 */
public class ActionTest {
    /** Feet on the ground and on the platform tiles (row 19, x 192-287) of the first stage. */
    private static final int GROUND = 352, PLATFORM = 304;

    private GameRun run;
    private Object hero;
    /** The hero's actions seen by the last pressAndWatch. */
    private String seen;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** New game, intro skipped: play starts in the first stage. */
    private void toFirstStage() throws Exception {
        run = GameRun.toFirstStage();
        hero = run.get("hero");
        Thread.sleep(500);
    }

    private int hero(String field) throws Exception {
        return GameRun.num(hero, field);
    }

    /**
     * Puts the hero's feet at x, y facing right, standing, to reach a spot quickly. Next to an
     * enemy the next key must follow at once, before the enemy's wind-up ends.
     */
    private void place(int x, int y) throws Exception {
        for (int i = 0; i < 2; i++) {
            for (String f : new String[] {"x", "worldX", "prevX"}) {
                GameRun.field(hero, f).setInt(hero, x);
            }
            for (String f : new String[] {"y", "worldY", "prevY", "velX", "velY"}) {
                GameRun.field(hero, f).setInt(hero, f.startsWith("vel") ? 0 : y);
            }
            GameRun.field(hero, "facing").setByte(hero, (byte) 1);
            Thread.sleep(60);
        }
    }

    private void setStat(Object actor, int i, int value) throws Exception {
        Object stat = Array.get(GameRun.field(actor, "stats").get(actor), i);
        GameRun.field(stat, "value").setShort(stat, (short) value);
    }

    /** Enemy hides Actor's Stat array under a table of its own: health is Actor's stats[0]. */
    private static int enemyHp(Object enemy) throws Exception {
        java.lang.reflect.Field f = enemy.getClass().getSuperclass().getDeclaredField("stats");
        f.setAccessible(true);
        return GameRun.num(Array.get(f.get(enemy), 0), "value");
    }

    private Object actor(int i) throws Exception {
        return Array.get(run.get("actors"), i);
    }

    /** Presses key and watches the hero for ms: the highest frame tick seen in action, or -1. */
    private int pressAndWatch(int key, int action, long ms, int[] minY) throws Exception {
        run.invoke("keyPressed", key);
        int maxTick = -1;
        seen = "arm " + run.num("playScene") + " mp " + run.stat(1) + ":";
        long end = System.currentTimeMillis() + ms;
        for (int t = 0; System.currentTimeMillis() < end; t++) {
            if (t == 15) {
                run.invoke("keyReleased", key);
            }
            int a = hero("actionState");
            if (!seen.endsWith(" " + a)) {
                seen += " " + a;
            }
            if (a == action) {
                maxTick = Math.max(maxTick, hero("frameTick"));
                minY[0] = Math.min(minY[0], hero("y"));
            }
            Thread.sleep(10);
        }
        return maxTick;
    }

    @Test
    public void theSkillAndTheSpecialRunTheirWholeTimelinesAndHit() throws Exception {
        toFirstStage();
        setStat(hero, 1, 100);
        place(150, GROUND);
        int[] minY = {GROUND};
        int lastTick = pressAndWatch('9', 13, 1500, minY);
        assertTrue("the skill played to tick 11, saw " + lastTick + seen, lastTick >= 11);
        assertTrue("rose", minY[0] <= GROUND - 20);
        assertEquals("for 50 MP", 50, run.stat(1));

        Object enemy = actor(0);
        int hp = enemyHp(enemy);
        setStat(hero, 1, 100);
        place(370, GROUND);
        minY[0] = GROUND;
        lastTick = pressAndWatch('7', 54, 3500, minY);
        assertTrue("played to tick 42, saw " + lastTick + seen, lastTick >= 42);
        assertTrue("rose and came down", minY[0] < GROUND - 16);
        assertEquals("back to standing", 0, hero("actionState"));
        assertEquals("on the ground", GROUND, hero("y"));
        assertTrue("the enemy was hit", enemyHp(enemy) < hp);
    }

    @Test
    public void theChargedSpecialsStartOnceChargedAndHit() throws Exception {
        toFirstStage();
        byte[] states = (byte[]) run.get("PlayerActor.rechargeStates");
        // Charging '*' takes about nine seconds: the slots are taken as charged.
        states[3] = 2;
        states[4] = 2;
        Object first = actor(0);
        int hp = enemyHp(first);
        setStat(hero, 1, 100);
        place(370, GROUND);
        int[] y = {GROUND};
        int tick = pressAndWatch('*', 55, 1000, y);
        assertTrue("'*' starts action 55" + seen, tick >= 0);
        assertTrue("and hits", enemyHp(first) < hp);
        assertEquals("the slot charges again", 1, states[3]);

        Object second = actor(1);
        hp = enemyHp(second);
        place(690, GROUND);
        tick = pressAndWatch('#', 58, 1000, y);
        assertTrue("'#' starts action 58" + seen, tick >= 0);
        assertTrue("and hits", enemyHp(second) < hp);
    }

    @Test
    public void downOnAPlatformDropsThroughIt() throws Exception {
        toFirstStage();
        // A fall from above lands on the platform.
        place(240, PLATFORM - 50);
        Thread.sleep(1000);
        assertEquals("stands on the platform", PLATFORM, hero("y"));
        run.press(DOWN);
        Thread.sleep(1000);
        assertEquals("fell through to the ground", GROUND, hero("y"));
    }

    @Test
    public void theDropsOfAKillCanAllBePickedUp() throws Exception {
        toFirstStage();
        Object enemy = actor(0);
        setStat(hero, 1, 100);
        place(370, GROUND);
        Object[] drops = (Object[]) run.get("killDrops");
        java.util.Set<Object> made = new java.util.HashSet<Object>();
        // The special, then a walk left over where the drops fell and back, noting every drop
        // that lies in play.
        long start = System.currentTimeMillis();
        int[] keys = {'7', 0, '4', '6'};
        int held = 0;
        for (long t = 0; t < 6500; t = System.currentTimeMillis() - start) {
            int k = keys[(int) Math.min(3, t / 1500)];
            if (k != held) {
                if (held != 0) {
                    run.invoke("keyReleased", held);
                }
                if (k != 0) {
                    run.invoke("keyPressed", k);
                }
                held = k;
            }
            for (Object d : drops) {
                if (GameRun.field(d, "dead").getBoolean(d)) {
                    made.add(d);
                }
            }
            Thread.sleep(10);
        }
        assertEquals("defeated", 0, enemyHp(enemy));
        run.invoke("keyReleased", '6');
        Thread.sleep(300);
        assertTrue("drops were made", made.size() > 1);
        for (Object d : made) {
            assertTrue("every drop was picked up", !GameRun.field(d, "dead").getBoolean(d));
        }
    }

    @Test
    public void theSpikesHurtTheHero() throws Exception {
        toFirstStage();
        Thread.sleep(500);
        // On the platform tiles, right of the spikes at their left end.
        place(240, PLATFORM);
        Thread.sleep(300);
        int health = run.stat(0);
        run.hold('4', 800);
        assertTrue("hurt", run.stat(0) < health);
    }

    @Test
    public void theHeroRidesAMovingPlatform() throws Exception {
        toFirstStage();
        Object platform = Array.get(run.get("movingPlatforms"), 0);
        place(270, PLATFORM);
        // Wait for the platform at its left end, next to the platform tiles, and step on.
        boolean away = false;
        for (int i = 0; i < 400 && !(away && GameRun.num(platform, "x") == 312); i++) {
            away |= GameRun.num(platform, "x") > 400;
            Thread.sleep(20);
        }
        run.hold('6', 250);
        assertTrue("stands on it: hero " + hero("x") + "," + hero("y") + " a " + hero("actionState") + " platform " + GameRun.num(platform, "x"),
                GameRun.field(hero, "ridingOn").get(hero) == platform);
        int x = hero("x");
        Thread.sleep(1500);
        assertTrue("carried right", hero("x") > x + 30);
        assertEquals("on its top", PLATFORM + 1, hero("y"));
    }

    // The rules these rest on.

    private Object trap(int i) throws Exception {
        return Array.get(run.get("mapTraps"), i);
    }

    @Test
    public void dropsComeToRestOnTheGroundSceneItemsStayAndKeysAreTaken() throws Exception {
        toFirstStage();
        java.lang.reflect.Method fire = run.canvas.getClass().getMethod("spawnDrop", int.class, int.class, byte.class);
        // Under the map, in the air, inside the platform tiles, above them.
        int[][] spots = {{100, 470, GROUND}, {130, 200, GROUND}, {230, 312, PLATFORM}, {260, 250, PLATFORM}};
        for (int[] s : spots) {
            fire.invoke(run.canvas, s[0], s[1], (byte) 2);
        }
        Thread.sleep(1500);
        Object[] drops = (Object[]) run.get("killDrops");
        for (int i = 0; i < spots.length; i++) {
            assertEquals("drop " + i + " at x " + spots[i][0], spots[i][2], GameRun.num(drops[i], "y"));
        }
        Object item = drops[0].getClass().newInstance();
        item.getClass().getMethod("place", int.class, int.class, int.class, int.class).invoke(item, 100, 200, 2, 2);
        item.getClass().getMethod("update").invoke(item);
        assertEquals("a scene item stays in the air", 200, GameRun.num(item, "y"));
        // With every slot in use, a kill's last drop (kind 1) is not made.
        for (Object d : drops) {
            GameRun.field(d, "dead").setBoolean(d, true);
        }
        fire.invoke(run.canvas, 100, 200, (byte) 1);
        // A key (keyRows {x, y, w, h, extra}) where the hero stands is taken: no longer live.
        place(100, GROUND);
        Class<?> keyClass = run.canvas.getClass().getClassLoader().loadClass("unnamed.Prop");
        java.lang.reflect.Field rows = keyClass.getClassLoader().loadClass("unnamed.GameLoader").getField("keyRows");
        Object stageRows = rows.get(null);
        rows.set(null, new short[][] {{80, GROUND - 40, 40, 40, 0}});
        Object key = keyClass.getConstructor(int.class, int.class).newInstance(0, 2);
        rows.set(null, stageRows);
        Object keys = Array.newInstance(keyClass, 1);
        Array.set(keys, 0, key);
        GameRun.field(run.canvas, "keys").set(run.canvas, keys);
        Thread.sleep(300);
        assertTrue("the key was taken", !GameRun.field(key, "dead").getBoolean(key));
    }

    @Test
    public void theWallBlocksTheFallTrapDropsWhenBrokenTheShotTrapShoots() throws Exception {
        toFirstStage();
        place(598, GROUND);
        run.hold('6', 500);
        assertTrue("stopped at the wall (x 620), at " + hero("x"), hero("x") <= 610 && hero("x") > 590);

        Object fall = trap(2);
        place(775, GROUND);
        for (int i = 0; i < 6; i++) {
            run.press('5');
        }
        Thread.sleep(500);
        assertEquals("broken, it dropped onto the ground", 322, GameRun.num(fall, "y"));

        place(850, GROUND);
        Thread.sleep(300);
        int health = run.stat(0);
        for (int i = 0; i < 50 && run.stat(0) == health; i++) {
            Thread.sleep(100);
        }
        assertTrue("shot", run.stat(0) < health);
    }

    @Test
    public void aFallingPlatformFallsUnderTheHeroAndComesBack() throws Exception {
        toFirstStage();
        Object[] platforms = (Object[]) run.get("movingPlatforms");
        Object platform = platforms[1];
        place(150, PLATFORM);
        Thread.sleep(1500);
        assertTrue("it fell", GameRun.num(platform, "y") > PLATFORM + 16);
        assertEquals("and the hero with it, to the ground", GROUND, hero("y"));
        for (int i = 0; i < 100 && platforms[1] == platform; i++) {
            Thread.sleep(100);
        }
        assertNotSame("rebuilt", platform, platforms[1]);
        assertEquals("in its place", PLATFORM, GameRun.num(platforms[1], "y"));
        assertTrue("in play", GameRun.field(platforms[1], "dead").getBoolean(platforms[1]));
    }
}
