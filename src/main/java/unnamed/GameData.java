package unnamed;

/**
 * Upgrade state that PlayerActor does not hold: the equipment level and the defense its last
 * level-up added (the points a character level-up gives are the hero's stat 20). The equipment's
 * defense and rate are PlayerActor.equipDefense and equipRates; the weapon side is PlayerActor's
 * upgradeLevels, attackBonuses and armRates.
 */
public final class GameData {

    /**
     * One entry per equipment, like equipDefense and equipRates. Levels run 1 to 5; UpgradeScene
     * multiplies the level by the rate, so it starts at 1.
     */
    public static byte[] equipLevels = new byte[]{1};
    /**
     * The defense added to stat 4 by the last equipment level-up.
     */
    public static short defenseBonus;
}
