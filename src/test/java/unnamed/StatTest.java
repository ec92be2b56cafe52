package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stat's rules: add clamps at 0 and at max (a max of 0 means no limit); addLimited takes no more
 * than the value holds.
 */
public class StatTest {
    private static Stat stat(int value, int max) {
        Stat s = new Stat();
        s.set(value, value, max);
        return s;
    }

    @Test
    public void addClampsAtZeroAndMax() {
        Stat s = stat(50, 100);
        assertEquals(100, s.add(80));
        assertEquals(0, s.add(-300));
        assertEquals(7, s.add(7));
    }

    @Test
    public void maxOfZeroMeansNoUpperLimit() {
        Stat s = stat(50, 0);
        assertEquals(1050, s.add(1000));
        assertEquals(1050, s.addLimited(0));
    }

    @Test
    public void addLimitedClampsAtMaxAndTakesOnlyWhatTheValueCovers() {
        Stat s = stat(10, 20);
        assertEquals(20, s.addLimited(15));
        assertEquals("more than the value: refused", 20, s.addLimited(-25));
        assertEquals(0, s.addLimited(-20));
    }
}
