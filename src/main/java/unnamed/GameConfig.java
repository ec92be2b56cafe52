package unnamed;

/**
 * Settings read by the companion sprites and set by the event handler.
 */
public final class GameConfig {

    /**
     * One entry per companion kind 12 to 15; PlayerSprite multiplies it by its hpRates[0] to get
     * the amount a full energy bar restores.
     */
    public static int[] restoreFactors = new int[]{1, 1, 1, 1};
    /**
     * Set by event 16.
     */
    public static boolean mapOpened;
}
