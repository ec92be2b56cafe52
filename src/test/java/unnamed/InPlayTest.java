package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.LEFT;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

/**
 * In play, with the keys: the in-game menu's weapons and skills tabs, the potion menu, experience
 * from kill drops up to a level-up, and the timed notices of the first stage's items.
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
        run = GameRun.toMenu(SOFT_RIGHT);
        run.press(FIRE);
        run.waitFor("introPhase", 3, 40000);
        run.press(SOFT_RIGHT);
        run.waitFor("GameCanvas.gameState", 1, 10000);
        run.waitFor("armIndex", 0, 20000);
        run.waitFor("cameraZone", 9, 1000);
    }

    private void setStat(int i, int value) throws Exception {
        Object stat = Array.get(GameRun.field(run.get("hero"), "stats").get(run.get("hero")), i);
        GameRun.field(stat, "value").setShort(stat, (short) value);
    }

    /**
     * The in-game menu (left soft key), and once its panel has opened the tab the left key steps
     * to: 2 weapons, 3 skills (the right key steps back, and in the skills tab moves its row too).
     */
    private void openMenuTab(int tab) throws Exception {
        run.press(SOFT_LEFT);
        run.waitFor("armIndex", 7, 2000);
        Thread.sleep(1500);
        for (int i = 0; i < tab; i++) {
            run.press(LEFT);
        }
    }

    @Test
    public void theSkillsTabTrainsAnUnlockedSkillWithGold() throws Exception {
        toFirstStage();
        // Skill 0 unlocked (a boss kill does so) and near its next level; gold to train with.
        ((byte[][]) run.get("GameCanvas.skillLevels"))[0][1] = 1;
        ((int[]) run.get("skillProgress"))[0] = 150;
        setStat(6, 500);
        openMenuTab(3);
        assertEquals("the skills tab", 6, run.num("gameState2"));
        run.hold(FIRE, 1500);
        assertEquals("the skill rose a level", 2, ((byte[][]) run.get("GameCanvas.skillLevels"))[0][1]);
        assertTrue("training cost gold", run.stat(6) < 500);
    }

    @Test
    public void theWeaponsTabSpendsExperienceIntoARow() throws Exception {
        toFirstStage();
        setStat(5, 150);
        openMenuTab(2);
        assertEquals("the weapons tab", 7, run.num("gameState2"));
        run.hold(FIRE, 1500);
        assertEquals("row 0 reached its cost of 100 and rose a level", 1, ((int[]) run.get("levelIndices"))[0]);
        assertEquals("the rest went into the next level", 50, run.stat(5) + ((int[]) run.get("eventTimes2"))[0]);
        assertEquals("all the experience spent", 0, run.stat(5));
    }
}
