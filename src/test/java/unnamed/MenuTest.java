/*
 * Each test starts the game in the emulator, mostly through GameRun.toMenu, which answers the
 * sound question and opens the title's menu rows. It then drives one main-menu entry with key
 * presses and checks the canvas's screenMode, cursor and music fields by reflection. The requests
 * and destroyed lists that GameRun's emulator proxy fills show whether a link was asked for or the
 * MIDlet ended. The @After stop ends the game loop, so the next test's start finds a new MIDlet
 * rather than the old one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.RIGHT;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;
import static unnamed.GameRun.UP;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The start and every main-menu entry, played with the keys in MicroEmulator. */
public class MenuTest {
    private GameRun run;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** Moves the main-menu cursor to a row and selects it; the wipe (zone 18) leads on. */
    private void choose(int row) throws Exception {
        while (run.num("menuCursor") != row) {
            run.press(run.num("menuCursor") < row ? DOWN : UP);
        }
        assertEquals(row, run.num("menuCursor"));
        run.press(FIRE);
    }

    @Test
    public void yesToSoundPlaysTheIntroMusicThenTheTitleLeadsToTheMenu() throws Exception {
        run = GameRun.start();
        // start returns as soon as the MIDlet has a current displayable, so the first screen is
        // still showing at this point.
        assertEquals("the logo comes first", 0, run.zone());
        run.waitFor("screenMode", 2, 20000);
        // FIRE answers yes to the sound question: the title animation starts with its music Player
        // already started.
        run.press(FIRE);
        assertEquals("the title animation", 19, run.zone());
        assertEquals(javax.microedition.media.Player.STARTED,
                ((javax.microedition.media.Player) run.get("GameLoader.titleMusic")).getState());
        run.waitFor("screenMode", 3, 20000);
        assertTrue("the menu music plays", (Boolean) run.get("musicOn"));
    }

    @Test
    public void noToSoundSkipsTheMusic() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        // With no to sound, neither the title music flag nor the menu music flag is set.
        assertFalse((Boolean) run.get("GameLoader.titleMusicOn"));
        assertFalse((Boolean) run.get("musicOn"));
    }

    @Test
    public void continueWithNoSaveShowsTheNoticeAndBack() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        // start() keeps record stores in memory and each run starts afresh, so there is never a
        // save to continue here.
        choose(1);
        run.waitFor("screenMode", 4, 5000);
        run.press(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
    }

    @Test
    public void settingsTurnTheMusicOnAndOff() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        choose(3);
        run.waitFor("screenMode", 5, 5000);
        // In the settings screen UP turns the music on and DOWN turns it off, as the two
        // assertions check.
        run.press(UP);
        assertTrue((Boolean) run.get("musicOn"));
        run.press(DOWN);
        assertFalse((Boolean) run.get("musicOn"));
        run.press(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
    }

    @Test
    public void helpAndAboutTurnTheirPages() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        choose(4);
        run.waitFor("screenMode", 6, 5000);
        // Four help pages: the fourth RIGHT wraps the page cursor back to 0.
        for (int page : new int[] {1, 2, 3, 0}) {
            run.press(RIGHT);
            assertEquals(page, run.num("tabCursor"));
        }
        run.press(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
        choose(5);
        run.waitFor("screenMode", 7, 5000);
        run.press(RIGHT);
        assertEquals(1, run.num("tabCursor"));
        run.press(RIGHT);
        assertEquals("two about pages", 0, run.num("tabCursor"));
        run.press(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
    }

    @Test
    public void moreGamesOpensTheLinkAndLeaves() throws Exception {
        // Sound is answered with FIRE here. The left soft key then makes the game call
        // platformRequest, which the proxy records and answers with false. Half a second later
        // notifyDestroyed has also been recorded.
        run = GameRun.toMenu(FIRE);
        choose(2);
        run.waitFor("screenMode", 20, 5000);
        run.press(SOFT_LEFT);
        assertEquals(Arrays.asList("http://portal.example/more"), run.requests);
        Thread.sleep(500);
        assertEquals(Arrays.asList("notifyDestroyed"), run.destroyed);
    }

    @Test
    public void moreGamesRightSoftReturns() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        choose(2);
        run.waitFor("screenMode", 20, 5000);
        run.press(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
        assertTrue(run.requests.isEmpty());
    }

    @Test
    public void exitAsksThenQuits() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        choose(6);
        run.waitFor("screenMode", 8, 5000);
        // The first exit prompt is declined with the right soft key. The second is accepted with
        // the left one, which leads to screen 21 without ending the MIDlet. Only the right soft
        // key there ends it, with no link requested.
        run.press(SOFT_RIGHT);
        run.waitFor("screenMode", 3, 5000);
        choose(6);
        run.waitFor("screenMode", 8, 5000);
        run.press(SOFT_LEFT);
        run.waitFor("screenMode", 21, 5000);
        assertTrue(run.destroyed.isEmpty());
        run.press(SOFT_RIGHT);
        Thread.sleep(500);
        assertTrue(run.requests.isEmpty());
        assertEquals(Arrays.asList("notifyDestroyed"), run.destroyed);
    }

    @Test
    public void newGameStartsTheLoadingScreen() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        // The cursor starts on row 0, so FIRE alone picks the new game and leads to the loading
        // screen.
        run.press(FIRE);
        run.waitFor("screenMode", 1, 5000);
        assertEquals("loader task 16", 16, run.num("loaderTask"));
    }

    @Test
    public void pauseShowsThePauseScreenAndAnyKeyResumes() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        // The cursor is moved to row 1 before pauseApp, to show that resuming keeps it and that
        // the resuming FIRE press does not select that row.
        run.press(DOWN);
        org.microemu.MIDletBridge.getMIDletAccess(run.midlet).pauseApp();
        run.waitFor("screenMode", 16, 2000);
        run.press(FIRE);
        run.waitFor("screenMode", 3, 2000);
        assertEquals("the menu as it was", 1, run.num("menuCursor"));
        assertNotEquals(16, run.zone());
    }
}
