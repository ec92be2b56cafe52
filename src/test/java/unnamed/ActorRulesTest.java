/*
 * Checks Actor's rules directly, with no emulator: stat clamping, jump speed for a height, tile
 * blocking, the script runner, a scripted NPC's vertical move and the rain's drop motion. Several
 * tests replace static GameLoader tables or EffectsRenderer fields before they build an actor, and
 * those values stay changed for any later test in the same run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the actors rest on: stats, jump and gravity, tile tests, the script runner; the rain's
 * drops, each an x, y pair.
 */
public class ActorRulesTest {
    /** An actor with nothing of its own, to run Actor's rules alone. */
    private static final class Plain extends Actor {
        Plain() {
            // Every slot gets a Stat before initDefaults is called, so it runs on a filled array.
            for (int i = 0; i < stats.length; i++) {
                stats[i] = new Stat();
            }
            initDefaults();
        }

        /**
         * Empty, so a Plain adds no behaviour of its own.
         */
        public void update() {
        }
    }

    @Test
    public void statsStartFromTheirDefaultsAndStayWithinZeroAndMax() {
        PlayerActor hero = new PlayerActor();
        assertEquals("full health", hero.getStatMax(0), hero.getStatValue(0));
        // addStat returns the clamped result: -10000 from full health stops at 0 rather than going
        // negative.
        assertEquals(0, hero.addStat(0, -10000));
        hero.setStat(0, 10000);
        assertEquals(hero.getStatMax(0), hero.getStatValue(0));
        hero.addStatMax(0, 20);
        assertEquals(Actor.statDefs[0][2] + 20, hero.getStatMax(0));
    }

    @Test
    public void aJumpStartsFastEnoughToRiseItsHeight() {
        Plain a = new Plain();
        // Speeds 2, 4, 6, 8, 10 cover 2 + 4 + 6 + 8 + 10 = 30 px.
        assertEquals(-10, a.computeJump(2, 30));
        assertEquals(10, a.stepCount);
        // Four speeds give 2 + 4 + 6 + 8 = 20, short of 21, so a fifth speed of 10 is still needed
        // and the start speed is again -10.
        assertEquals(-10, a.computeJump(2, 21));
        assertEquals(0, a.computeJump(2, 0));
    }

    @Test
    public void solidTilesStopEverythingPlatformsOnlyFromAbove() {
        assertTrue(Actor.blocksMove(1, -8));
        assertTrue(Actor.blocksMove(1000, 8));
        // A platform tile (5) blocks only a downward move (positive dy).
        assertTrue("a platform holds a fall", Actor.blocksMove(5, 8));
        assertFalse("and lets a jump through", Actor.blocksMove(5, -8));
        assertFalse("a ladder holds nothing", Actor.blocksMove(2, 8));
        Plain a = new Plain();
        assertTrue(Actor.blocksSideways(1, a));
        assertFalse("walk through a platform", Actor.blocksSideways(5, a));
    }

    @Test
    public void aScriptWaitsThenTakesItsNextCommandThenEnds() {
        // One script with two commands; the test expects index 1 only after the second tickScript.
        GameLoader.actorScripts = new short[][][] {{{100, 2}, {101, 1}}};
        Plain a = new Plain();
        a.startScript((byte) 0);
        assertEquals(0, a.scriptIndex);
        a.tickScript();
        assertEquals("still waiting", 0, a.scriptIndex);
        a.tickScript();
        assertEquals("after two updates", 1, a.scriptIndex);
        assertEquals("101 turns right", 1, a.getFacing((byte) 0));
        a.tickScript();
        assertEquals("past the last command", -1, a.scriptIndex);
    }

    @Test
    public void aScriptedVerticalMoveHeadsForItsTarget() {
        // These tables must be set before new DemoNpc, which reads them.
        GameLoader.formActionAnims = new byte[1][10];
        GameLoader.pictureAnims = new short[][][] {{{0}}};
        GameLoader.npcRows = new short[][] {{0, 100, 0, 0, 0, 0, 0, 0, 0}};
        // Action 7 to y 50, no x target.
        GameLoader.actorScripts = new short[][][] {{{7, -1, 50}}};
        DemoNpc npc = new DemoNpc(0);
        npc.prevY = 100;
        assertFalse(npc.isDemoActionFinished());
        // The target y of 50 lies above prevY 100, so the NPC moves up at -5.
        assertEquals("up, toward y 50", -5, npc.velY);
        npc.prevY = 54;
        // 54 - 50 = 4, which is within 5 px.
        assertTrue("within 5 px: there", npc.isDemoActionFinished());
    }

    @Test
    public void eachDropMovesItsOwnXAndY() {
        short[] d = EffectsRenderer.dropCoords;
        for (int i = 0; i < d.length; i++) {
            d[i] = (short) (100 + i);
        }
        // Drops move on every second call; mode 2 slants them: x and y both less 2.
        EffectsRenderer.dropMoveTick = 1;
        // With dropMoveTick at 1 this call moves the drops: 100 becomes 98, 101 becomes 99 and 102
        // becomes 100.
        EffectsRenderer.updateDrops(2);
        assertEquals("drop 0's x", 98, d[0]);
        assertEquals("drop 0's y", 99, d[1]);
        assertEquals("drop 1's x", 100, d[2]);
    }
}
