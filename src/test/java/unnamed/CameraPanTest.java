package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * Map 3's battle zone (x 200-280; two waves of one enemy at x 300) and the camera pan its clearing
 * queues (cameraPans row 0: 4 px right a tick for ticks 1-40), playScene 8 then 9, back to play.
 */
public class CameraPanTest {
    private GameRun run;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** A new game to the first stage, then map 3 loaded the way the world map's slot 1 loads it. */
    private void toMap3() throws Exception {
        run = GameRun.toFirstStage();
        Field map = run.canvas.getClass().getDeclaredField("gameState");
        map.setAccessible(true);
        map.setByte(null, (byte) 3);
        run.canvas.getClass().getMethod("changeStage", byte.class, byte.class).invoke(run.canvas, (byte) 0, (byte) 15);
        run.waitFor("screenMode", 15, 5000);
        run.waitFor("screenMode", 9, 30000);
        run.waitFor("playScene", 0, 5000);
        assertEquals("map 3", 3, run.num("GameCanvas.gameState"));
    }

    private String skills() throws Exception {
        return Arrays.deepToString((byte[][]) run.get("GameCanvas.skillLevels"));
    }

    @Test
    public void aClearedBattleZoneRunsThePanBackToPlay() throws Exception {
        toMap3();
        StringBuilder seen = new StringBuilder("0");
        int last = 0;
        int camera = 0;
        int panned = 0;
        // Walk right into the zone and strike until both waves are down, then watch the pan.
        for (int i = 0; i < 150; i++) {
            int arm = run.num("playScene");
            if (arm != last) {
                seen.append(' ').append(arm);
                last = arm;
            }
            if (seen.length() == 1) {
                camera = run.num("cameraX");
                run.hold('6', 100);
                run.press('5');
            } else if (arm == 0) {
                break;
            } else {
                panned = run.num("cameraX") - camera;
                Thread.sleep(50);
            }
        }
        assertEquals("the pan, then play", "0 8 9 0", seen.toString());
        assertTrue("the camera moved right over the pan: " + panned, panned >= 150);
        assertEquals("the zone is marked cleared", 2, Array.getByte(run.get("EffectsRenderer.zoneMarks"), 0));
    }

    @Test
    public void aQueuedPanWaitsForTheHeroThenKeepsItsRowAndOnlyThePlayScreen() throws Exception {
        toMap3();
        String skills = skills();
        Object hero = run.get("hero");
        int camera = run.num("cameraX");
        run.press('2');
        run.canvas.getClass().getMethod("queueAction", int.class, int.class, int.class).invoke(run.canvas, 1, 9, 352);
        Thread.sleep(100);
        assertTrue("the hero is in the air", GameRun.num(hero, "actionState") != 0);
        assertEquals("the pan waits", 0, run.num("playScene"));
        run.waitFor("playScene", 8, 5000);
        // The zone's blank enemy pool counts no live enemy before any wave.
        assertEquals(8, Array.getLength(run.get("enemies")));
        assertEquals("no live enemy", 0, run.num("activeCount"));
        assertEquals("the queue is emptied", -1, run.num("queuedScene"));
        assertEquals("the pan reads its row", 0, run.num("panRow"));
        run.waitFor("playScene", 9, 5000);
        assertEquals("40 ticks of 4 px", camera + 160, run.num("cameraX"));
        run.waitFor("playScene", 0, 5000);
        assertEquals("still the play screen", 9, run.zone());
        assertEquals("no skill level written", skills, skills());
    }
}
