package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        run = GameRun.toFirstStage();
        // Into the first stage's exit box.
        setHero(900, 352);
        run.waitFor("GameCanvas.gameState", 0, 10000);
        run.waitFor("screenMode", 15, 10000);
        run.waitFor("screenMode", 9, 20000);
        // The first visit plays town script 0, which opens chapter 1 and ends in play.
        for (int i = 0; i < 100 && ((byte[]) run.get("GameCanvas.slotStates"))[1] != 0; i++) {
            Thread.sleep(100);
        }
        run.waitFor("playScene", 0, 5000);
    }

    private void setHero(int x, int y) throws Exception {
        Object hero = run.get("hero");
        GameRun.field(hero, "x").setInt(hero, x);
        GameRun.field(hero, "y").setInt(hero, y);
        Thread.sleep(300);
    }

    private Object npc(int row) throws Exception {
        return Array.get(run.get("mapNpcs"), row);
    }

    /** Stands beside an NPC, presses 5 and reads its dialog to the end; returns the line shown. */
    private String talkTo(int row) throws Exception {
        setHero(GameRun.num(npc(row), "x") + 15, GameRun.num(npc(row), "y"));
        // The 5 that opened the last talk also swung the sword: a press within its combo window
        // (20 updates in play) swings again instead, as it would after a walk shorter than that.
        Thread.sleep(2000);
        run.press('5');
        assertEquals("5 beside NPC " + row + " opens its dialog", 3, run.num("playScene"));
        String line = (String) run.get("dialogText");
        // 5 turns each page once it is shown; the last one closes the dialog, and the NPC's
        // screen follows a few updates later.
        for (int i = 0; i < 20 && (Boolean) run.get("dialogDone"); i++) {
            for (int t = 0; t < 40 && !(Boolean) run.get("hidden"); t++) {
                Thread.sleep(50);
            }
            run.press('5');
        }
        for (int t = 0; t < 60 && run.num("playScene") == 3; t++) {
            Thread.sleep(50);
        }
        return line;
    }

    private void setStat(int i, int value) throws Exception {
        Object stat = Array.get(GameRun.field(run.get("hero"), "stats").get(run.get("hero")), i);
        GameRun.field(stat, "value").setShort(stat, (short) value);
    }

    @Test
    public void theHeroWalksTheTownUpToItsWalls() throws Exception {
        toTown();
        run.hold('6', 4000);
        run.hold('8', 4000);
        Object hero = run.get("hero");
        assertTrue("east wall at 496", GameRun.num(hero, "x") <= 496);
        assertTrue("south wall at 360", GameRun.num(hero, "y") <= 360);
        run.hold('4', 5000);
        assertTrue("west wall at 0", GameRun.num(hero, "x") >= 0);
    }

    @Test
    public void fiveBesideEachNpcOpensItsOwnDialogThenItsScreen() throws Exception {
        toTown();
        assertEquals("I can upgrade your weapon.", talkTo(WEAPON));
        assertEquals("the weapon upgrade", 20, run.num("playScene"));
        run.press(SOFT_RIGHT);
        assertEquals("right soft leaves", 0, run.num("playScene"));
        assertEquals("I can upgrade your armour.", talkTo(EQUIPMENT));
        assertEquals("the equipment upgrade", 21, run.num("playScene"));
        run.press(SOFT_RIGHT);
        assertEquals(0, run.num("playScene"));
        setStat(6, 200);
        assertEquals("Want to play the slot machine?", talkTo(SLOT));
        assertEquals("the slot machine", 14, run.num("playScene"));
        run.press(SOFT_RIGHT);
        assertEquals(0, run.num("playScene"));
        assertEquals("Upgrade your gear here, then take the east road.", talkTo(MASTER));
        assertEquals("the master: back to play", 0, run.num("playScene"));
    }

    @Test
    public void afterTheWeaponAndSlotNpcsFiveInTheExitBoxOpensTheWorldMap() throws Exception {
        toTown();
        setHero(300, 300);
        run.invoke("keyPressed", '5');
        int action = 0;
        for (int t = 0; t < 30 && action == 0; t++) {
            action = GameRun.num(run.get("hero"), "actionState");
            Thread.sleep(10);
        }
        run.invoke("keyReleased", '5');
        assertEquals("far from every NPC 5 swings the sword", 8, action);
        assertEquals("no dialog", 0, run.num("playScene"));
        Thread.sleep(2000);
        // The exit box (TOWN_EXIT: 456, 100, 40 x 80) is shut before the two talks.
        setHero(476, 150);
        run.press('5');
        assertEquals("no map yet, no dialog", 0, run.num("playScene"));
        talkTo(WEAPON);
        run.press(SOFT_RIGHT);
        talkTo(SLOT);
        byte[] progress = (byte[]) run.get("progress");
        assertEquals(2, progress[0]);
        assertEquals(2, progress[1]);
        setHero(476, 150);
        Thread.sleep(2000);
        run.press('5');
        assertEquals("the world map", 18, run.num("playScene"));
    }

    @Test
    public void aSpinWithGoldTakes200AndPaysByItsResult() throws Exception {
        toTown();
        setStat(6, 200);
        talkTo(SLOT);
        assertEquals("the slot machine", 14, run.num("playScene"));
        int[] before = new int[23];
        for (int i = 0; i < before.length; i++) {
            before[i] = run.stat(i);
        }
        run.press('5');
        assertEquals("the spin took 200 gold", 0, run.stat(6));
        for (int reel = 0; reel < 3; reel++) {
            run.press('5');
        }
        Object slot = run.get("slotMachine");
        for (int t = 0; t < 100 && (Boolean) GameRun.field(slot, "spinning").get(slot); t++) {
            Thread.sleep(50);
        }
        int[] reels = (int[]) run.get("SlotScreen.reelResults");
        int type = run.num("SlotScreen.resultType");
        if (reels[0] == reels[1] && reels[1] == reels[2]) {
            byte[] reward = ((byte[][]) run.get("SlotScreen.resultRewards"))[type];
            assertEquals("three of a kind pays its stat", before[reward[0]] + reward[1], run.stat(reward[0]));
        } else {
            assertEquals("no match pays 30 gold", 30, run.stat(6));
        }
        run.press(SOFT_RIGHT);
        assertEquals("right soft leaves", 0, run.num("playScene"));
    }

    /** Holds 5 until the upgrade screen shows its level-up message (state 1), at most 15 s. */
    private void holdFive() throws Exception {
        run.invoke("keyPressed", '5');
        for (int t = 0; t < 300 && run.num("UpgradeScene.state") != 1; t++) {
            Thread.sleep(50);
        }
        run.invoke("keyReleased", '5');
        Thread.sleep(150);
    }

    @Test
    public void holdingFiveSpendsUpgradePointsAndRaisesTheWeaponAndEquipmentLevels() throws Exception {
        toTown();
        // Level 1 to 2 costs level x rate: 100 for the weapon, 200 for the equipment.
        setStat(20, 300);
        talkTo(WEAPON);
        assertEquals(20, run.num("playScene"));
        int attack = ((byte[]) run.get("PlayerActor.attackBonuses"))[0];
        holdFive();
        assertEquals("weapon level", 2, ((byte[]) run.get("PlayerActor.upgradeLevels"))[0]);
        assertEquals("attack bonus: 5 x the new level", attack + 10, ((byte[]) run.get("PlayerActor.attackBonuses"))[0]);
        assertEquals("points spent", 200, run.stat(20));
        run.press(SOFT_RIGHT);
        assertEquals(0, run.num("playScene"));
        int defence = run.stat(4);
        talkTo(EQUIPMENT);
        assertEquals(21, run.num("playScene"));
        holdFive();
        assertEquals("equipment level", 2, ((byte[]) run.get("GameData.equipLevels"))[0]);
        assertEquals("defence (stat 4) + 2", defence + 2, run.stat(4));
        assertEquals("points spent", 0, run.stat(20));
        run.press(SOFT_RIGHT);
        assertEquals(0, run.num("playScene"));
    }

    @Test
    public void refusalsWithNoGoldTicketOrPointsAndALevelUpGivesPoints() throws Exception {
        toTown();
        // The slot machine: with neither a ticket (stat 16) nor 200 gold the NPC sends the hero
        // back to play; a ticket is enough.
        setStat(6, 199);
        talkTo(SLOT);
        assertEquals("refused", 0, run.num("playScene"));
        setStat(16, 1);
        talkTo(SLOT);
        assertEquals("a ticket opens it", 14, run.num("playScene"));
        run.press(SOFT_RIGHT);
        // The weapon upgrade with no points: holding 5 spends nothing and the level stays.
        talkTo(WEAPON);
        run.hold('5', 2000);
        assertEquals("no progress", 0, ((int[]) run.get("UpgradeScene.armProgress"))[0]);
        assertEquals("level 1", 1, ((byte[]) run.get("PlayerActor.upgradeLevels"))[0]);
        assertEquals(0, run.stat(20));
        run.press(SOFT_RIGHT);
        // A level-up (which kill experience starts with levelUpPending) gives 2 points.
        int level = run.stat(7);
        java.lang.reflect.Field pending = run.canvas.getClass().getClassLoader().loadClass("unnamed.UpgradeScene").getDeclaredField("levelUpPending");
        pending.setBoolean(null, true);
        run.waitFor("playScene", 23, 5000);
        run.waitFor("playScene", 0, 10000);
        assertEquals("level up", level + 1, run.stat(7));
        assertEquals("2 upgrade points", 2, run.stat(20));
    }
}
