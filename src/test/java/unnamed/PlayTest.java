/*
 * These tests carry a new game further with the keys: the intro cutscene, walking, jumping and
 * fighting in the first stage, dying with the last life, and a save made in the town. They use
 * GameRun's start sequence and read the hero's and enemies' fields by reflection. The save test
 * runs the emulator three times with file record stores, so the save outlives each stop. Before
 * that it deletes the emulator's folder under user.home, so no save from an earlier run can change
 * what it sees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.SOFT_RIGHT;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** A new game played with the keys in MicroEmulator: intro, first stage, town, save and continue. */
public class PlayTest {
    private GameRun run;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** New game from the menu: the intro map loads and its cutscene starts. */
    private void newGame() throws Exception {
        // The menu cursor starts on the new-game row. introPhase 3 is reached once the intro map
        // has loaded and its cutscene has begun.
        run.press(FIRE);
        run.waitFor("introPhase", 3, 40000);
        assertEquals("the intro map", 2, run.num("GameCanvas.gameState"));
    }

    /** The intro skipped with the right soft key: the first stage loads and play starts. */
    private void toFirstStage() throws Exception {
        GameRun.toFirstStage(run);
    }

    @Test
    public void theIntroPlaysToItsCardThenTheFirstStage() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        newGame();
        // The speaker's dialog lines, each closed with 5, then the card.
        int lines = 0;
        // Up to 300 polls, 100 ms apart: whenever playScene shows a dialog line (5), the '5' key
        // closes it, until the intro reaches its card (phase 4).
        for (int t = 0; t < 300 && run.num("introPhase") != 4; t++) {
            if (run.num("playScene") == 5) {
                lines++;
                run.press('5');
            }
            Thread.sleep(100);
        }
        assertTrue("the speaker talked", lines > 0);
        run.waitFor("introPhase", 4, 20000);
        assertEquals("the card before the stage", 2, run.num("GameCanvas.gameState"));
        run.waitFor("GameCanvas.gameState", 1, 20000);
        run.waitFor("playScene", 0, 20000);
    }

    @Test
    public void theHeroWalksJumpsAndAttacks() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        toFirstStage();
        Object hero = run.get("hero");
        int y = GameRun.num(hero, "y");
        // Screen y grows downward, so a jump lowers y. After 1.5 s the hero must be back on the
        // same ground row.
        run.press('2');
        assertTrue("jumps", GameRun.num(hero, "y") < y);
        Thread.sleep(1500);
        assertEquals("lands", y, GameRun.num(hero, "y"));
        int x = GameRun.num(hero, "x");
        run.hold('6', 1000);
        assertTrue("walks right", GameRun.num(hero, "x") > x + 50);
        x = GameRun.num(hero, "x");
        run.hold('4', 500);
        assertTrue("walks left", GameRun.num(hero, "x") < x);
    }

    @Test
    public void theFirstEnemyFightsBackAndAnAttackDefeatsIt() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        toFirstStage();
        Object enemy = java.lang.reflect.Array.get(run.get("actors"), 0);
        int hp = enemyHp(enemy);
        int health = run.stat(0);
        // Walking right for 2.75 s brings the hero to the first enemy. The loop then waits up to 6
        // s for its first hit.
        run.hold('6', 2750);
        for (int i = 0; i < 60 && run.stat(0) == health; i++) {
            Thread.sleep(100);
        }
        assertTrue("the enemy hits the hero", run.stat(0) < health);
        // Each of up to 20 rounds steps right for 100 ms and presses the attack key, stopping as
        // soon as the enemy's health reaches 0.
        for (int i = 0; i < 20 && enemyHp(enemy) > 0; i++) {
            run.hold('6', 100);
            run.press('5');
        }
        assertTrue("the enemy took damage", enemyHp(enemy) < hp);
        assertEquals("defeated", 0, enemyHp(enemy));
    }

    /** Enemy hides Actor's Stat array under a table of its own: health is Actor's stats[0]. */
    private static int enemyHp(Object enemy) throws Exception {
        // The field is taken from the superclass directly, because GameRun.field would find the
        // enemy class's own stats field first.
        java.lang.reflect.Field f = enemy.getClass().getSuperclass().getDeclaredField("stats");
        f.setAccessible(true);
        return GameRun.num(java.lang.reflect.Array.get(f.get(enemy), 0), "value");
    }

    @Test
    public void fallingOffTheMapWithTheLastLifeLeadsToRetry() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        toFirstStage();
        Object hero = run.get("hero");
        // Stat 2 is set to a single life, so a death leads to the retry screen (playScene 2) with
        // its cursor on retry.
        Object lives = java.lang.reflect.Array.get(GameRun.field(hero, "stats").get(hero), 2);
        GameRun.field(lives, "value").setShort(lives, (short) 1);
        // Below the map's last row the hero is dead.
        GameRun.field(hero, "y").setInt(hero, 25 * 16 + 60);
        run.waitFor("playScene", 2, 5000);
        assertEquals("no health left", 0, run.stat(0));
        assertEquals("retry", 0, run.num("menuCursor"));
        run.press(FIRE);
        run.waitFor("playScene", 0, 5000);
        assertTrue("revived with full health", run.stat(0) > 0);
        assertTrue("visible again", (Boolean) GameRun.field(hero, "visible").get(hero));
    }

    @Test
    public void theExitLeadsToTheTownAndContinueRestoresTheSave() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        // "--rms file" keeps the records in files, so the save made in the town can be read by the
        // next start.
        run = GameRun.toMenu(SOFT_RIGHT, "--rms", "file");
        toFirstStage();
        // Gold to carry into the save the town makes when it loads.
        Object gold = java.lang.reflect.Array.get(GameRun.field(run.get("hero"), "stats").get(run.get("hero")), 6);
        GameRun.field(gold, "value").setShort(gold, (short) 123);
        // Walk right past the enemies, over the wall, to the exit.
        for (int i = 0; i < 40 && run.num("GameCanvas.gameState") == 1; i++) {
            run.press('5');
            run.press('2');
            run.hold('6', 900);
        }
        run.waitFor("GameCanvas.gameState", 0, 10000);
        run.waitFor("screenMode", 9, 20000);
        Object hero = run.get("hero");
        int x = GameRun.num(hero, "x");
        int y = GameRun.num(hero, "y");
        // The position is recorded before stop, so the continued game can be compared with it
        // after a fresh start.
        run.stop();

        run = GameRun.toMenu(SOFT_RIGHT, "--rms", "file");
        // DOWN moves the cursor to row 1, the row MenuTest uses for continue.
        run.press(DOWN);
        run.press(FIRE);
        run.waitFor("screenMode", 9, 20000);
        assertEquals("the saved map", 0, run.num("GameCanvas.gameState"));
        hero = run.get("hero");
        assertEquals(x, GameRun.num(hero, "x"));
        assertEquals(y, GameRun.num(hero, "y"));
        assertEquals("the saved gold", 123, run.stat(6));
        run.stop();

        run = GameRun.toMenu(SOFT_RIGHT, "--rms", "file");
        // Now that a save exists, the new-game row asks first. The right soft key declines and
        // leaves the menu.
        run.press(FIRE);
        assertTrue("a new game asks before it overwrites the save", (Boolean) run.get("confirmNewGame"));
        run.press(SOFT_RIGHT);
        assertEquals("still the menu", 3, run.zone());
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted before their parent, and any failed delete is ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
