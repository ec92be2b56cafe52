package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.SOFT_RIGHT;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

/**
 * The town played with the keys: talk to each NPC, the slot machine, the weapon and equipment
 * upgrades and the way out to the world map, with the refusals they rest on.
 */
public class TownTest {
    /** Town NPC rows (tools/make_res.py TOWN_NPCS): weapon, equipment, slot machine, master. */
    private static final int WEAPON = 0, EQUIPMENT = 1, SLOT = 2, MASTER = 3;

    private GameRun run;

    @After
    public void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** New game, intro skipped, the first stage's exit: the town, after its first script. */
    private void toTown() throws Exception {
        run = GameRun.toMenu(SOFT_RIGHT);
        run.press(FIRE);
        run.waitFor("introPhase", 3, 40000);
        run.press(SOFT_RIGHT);
        run.waitFor("GameCanvas.gameState", 1, 10000);
        run.waitFor("armIndex", 0, 20000);
        // Into the first stage's exit box.
        setHero(900, 352);
        run.waitFor("GameCanvas.gameState", 0, 10000);
        run.waitFor("cameraZone", 15, 10000);
        run.waitFor("cameraZone", 9, 20000);
        // The first visit plays town script 0, which opens chapter 1 and ends in play.
        for (int i = 0; i < 100 && ((byte[]) run.get("GameCanvas.slotStates"))[1] != 0; i++) {
            Thread.sleep(100);
        }
        run.waitFor("armIndex", 0, 5000);
    }

    private void setHero(int x, int y) throws Exception {
        Object hero = run.get("hero");
        GameRun.field(hero, "x").setInt(hero, x);
        GameRun.field(hero, "y").setInt(hero, y);
        Thread.sleep(300);
    }

    private Object npc(int row) throws Exception {
        return Array.get(run.get("effectList"), row);
    }

    /** Stands beside an NPC, presses 5 and reads its dialog to the end; returns the line shown. */
    private String talkTo(int row) throws Exception {
        setHero(GameRun.num(npc(row), "x") + 15, GameRun.num(npc(row), "y"));
        // The 5 that opened the last talk also swung the sword: a press within its combo window
        // (20 updates in play) swings again instead, as it would after a walk shorter than that.
        Thread.sleep(2000);
        run.press('5');
        assertEquals("5 beside NPC " + row + " opens its dialog", 3, run.num("armIndex"));
        String line = (String) run.get("dialogText");
        // 5 turns each page once it is shown; the last one closes the dialog, and the NPC's
        // screen follows a few updates later.
        for (int i = 0; i < 20 && (Boolean) run.get("dialogDone"); i++) {
            for (int t = 0; t < 40 && !(Boolean) run.get("hidden"); t++) {
                Thread.sleep(50);
            }
            run.press('5');
        }
        for (int t = 0; t < 60 && run.num("armIndex") == 3; t++) {
            Thread.sleep(50);
        }
        return line;
    }

    private void setStat(int i, int value) throws Exception {
        Object stat = Array.get(GameRun.field(run.get("hero"), "stats").get(run.get("hero")), i);
        GameRun.field(stat, "value").setShort(stat, (short) value);
    }

    @Test
    public void fiveBesideEachNpcOpensItsOwnDialogThenItsScreen() throws Exception {
        toTown();
        assertEquals("I can upgrade your weapon.", talkTo(WEAPON));
        assertEquals("the weapon upgrade", 20, run.num("armIndex"));
        run.press(SOFT_RIGHT);
        assertEquals("right soft leaves", 0, run.num("armIndex"));
        assertEquals("I can upgrade your armour.", talkTo(EQUIPMENT));
        assertEquals("the equipment upgrade", 21, run.num("armIndex"));
        run.press(SOFT_RIGHT);
        assertEquals(0, run.num("armIndex"));
        setStat(6, 200);
        assertEquals("Want to play the slot machine?", talkTo(SLOT));
        assertEquals("the slot machine", 14, run.num("armIndex"));
        run.press(SOFT_RIGHT);
        assertEquals(0, run.num("armIndex"));
        assertEquals("Upgrade your gear here, then take the east road.", talkTo(MASTER));
        assertEquals("the master: back to play", 0, run.num("armIndex"));
    }
}
