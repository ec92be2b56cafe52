/*
 * Map props, each built from a row of a table chosen by the low byte of mapItem. Kind 2 reads
 * keyRows and kind 3 reads pickupRows. Kind 4 reads switchRows and controls a range of traps, and
 * kind 6 reads respawnRows. For kind 4, attach moves state 0 to 1, and the end of the state-1
 * animation sets state 3 and activates kind-7 traps in [rangeStart, rangeEnd). When the owner no
 * longer overlaps, detach moves 3 to 2, and the end of that animation returns to 0 and deactivates
 * them. Kind 3 pickups act on hero contact according to their state, then clear dead.
 */
package unnamed;

/**
 * 场景中的道具与机关。
 */
public final class Prop extends Sprite {

    /**
     * Low byte of mapItem. It chooses the table in the constructor and the behaviour in update and
     * getBorder.
     */
    public byte kind;
    /**
     * Created only for kind 6, with 8 entries, so index must be below 8 there.
     */
    public boolean[] seatTaken;
    /**
     * Together with rangeEnd, a half-open range of mapTraps indices that a kind-4 switch toggles.
     */
    private byte rangeStart;
    private byte rangeEnd;
    public short contactDamage;
    /**
     * The sprite standing on a switch. attach sets it and detach clears it.
     */
    public Sprite owner;

    public Prop(int index, int mapItem) {
        byte[] cma_array_1 = {30, 40, 60, 50, 90, 10};
        byte[] cma_array_2 = {0, 0, 0, 2, 2, 2};

        // Only the low 8 bits are kept. For example, 0x0103 gives kind 3.
        byte lowByte = (byte) (mapItem);
        kind = lowByte;
        short[] array = null;
        switch (kind) {

            case 2:
                array = GameLoader.keyRows[index];
                boxWidth = array[2];
                boxHeight = array[3];
                contactDamage = array[4];

                break;

            case 3:

                try {
                    // If the lookup fails, array stays null and the pickup keeps a default
                    // position.
                    array = GameLoader.pickupRows[index];
                    pictureId = 4;
                    actionState = (byte) array[2];
                    x = array[0];
                    y = array[1];

                    // borderSizes stores width/height pairs per action state. For example, state 3
                    // uses columns 6 and 7.
                    boxWidth = GameLoader.borderSizes[pictureId][actionState << 1];
                    boxHeight = GameLoader.borderSizes[pictureId][(actionState << 1) + 1];

                    velX = 4;
                    visible = true;
                } catch (Exception candleError) {

                    System.out.println("candle  error " + candleError);

                }

                break;

            case 4:
                array = GameLoader.switchRows[index];
                rangeStart = (byte) array[3];
                rangeEnd = (byte) array[4];
                actionState = 0;
                pictureId = 24;

                break;

            case 6:
                array = GameLoader.respawnRows[index];
                spriteIndex = (byte) index;
                seatTaken = new boolean[8];
                pictureId = 9;
                actionState = 0;
                boxWidth = GameLoader.borderSizes[pictureId][actionState << 1];
                boxHeight = GameLoader.borderSizes[pictureId][(actionState << 1) + 1];
                seatTaken[index] = false;
                break;
        }// switch


        // Columns 0 and 1 give the position for every kind that loaded a row. Other kinds leave x
        // and y unset.
        if (array != null) {
            x = array[0];
            y = array[1];
        }

        // dead set to true marks the prop live. A pickup clears it on contact.
        dead = true;
    }


    /**
     * Kind 2 uses its own box at x, y. Every other kind uses the Sprite border.
     */
    public final int[] getBorder() {
        switch (kind) {
            default:
                return super.getBorder();
            case 2:
                return new int[]{x, y, boxWidth, boxHeight};
        }
    }


    public final void update() {


        advanceFrame();

        try {

            if (kind == 4) {
                if (owner != null && actionState == 3) {

                    boolean isHero = false;
                    // && binds tighter than ||. The player owner is tested against its foot box,
                    // and any other owner against its border. Losing overlap releases the switch.
                    if ((isHero = (owner instanceof PlayerActor)) && !Sprite.rectsOverlap(getBorder(), ((PlayerActor) owner).getFootBox(false))
                            || !isHero && !Sprite.rectsOverlap(getBorder(), owner.getBorder()))
                        detach();

                }
                // This runs once the current action's animation has played past its last frame.
                if (frameTick > GameLoader.pictureAnims[pictureId][actionState].length - 1) {
                    if (actionState == 1) {

                        setAction(3);


                        // Only traps of kind 7 in the range are switched on. Other trap kinds are
                        // left alone.
                        for (int j = rangeStart; j < rangeEnd; j++) {

                            if (Sprite.game.mapTraps[j].getKind() == 7) {
                                Sprite.game.mapTraps[j].setActive(true);
                            }
                        }
                    } else if (actionState == 2) {

                        setAction(0);

                        for (int j = rangeStart; j < rangeEnd; j++) {
                            if (Sprite.game.mapTraps[j].getKind() == 7) {
                                Sprite.game.mapTraps[j].setActive(false);

                            }
                        }
                    }
                }// end: check state frame

            }
        } catch (Exception pro) {


            // Errors during switch handling are printed, and the pickup code below still runs.
            System.out.println("     137 er = " + pro);
        }


        // Kind 3 pickups are used up on first contact with the hero, since dead is cleared.
        if (kind == 3) {

            switch (actionState) {

                case 5:
                    // States 5 and 6 add one to stats 22 and 21 and spawn the same effect at the
                    // player's next position.
                    if (Sprite.rectsOverlap(getBorder(), Sprite.game.hero.getFootBox(false))) {
                        dead = false;
                        Sprite.game.player.stats[22].value++;
                        Effects.spawn(Sprite.game.player.x + Sprite.game.player.velX, Sprite.game.player.y + Sprite.game.player.velY, 1, 11, 3, 0, 0, 1);
                        System.out.println("   ga.perObj.pro[PRO_DRUGGERY_DEMON].proBaseValue  = " +
                                Sprite.game.player.stats[22].value);

                    }

                    break;

                case 6:
                    if (Sprite.rectsOverlap(getBorder(), Sprite.game.hero.getFootBox(false))) {
                        dead = false;
                        Sprite.game.player.stats[21].value++;
                        Effects.spawn(Sprite.game.player.x + Sprite.game.player.velX, Sprite.game.player.y + Sprite.game.player.velY, 1, 11, 3, 0, 0, 1);
                        System.out.println("   ga.perObj.pro[PRO_DRUGGERY_BLOOD].proBaseValue  = " +
                                Sprite.game.player.stats[21].value);

                    }

                    break;


                case 7:

                    if (Sprite.rectsOverlap(getBorder(), Sprite.game.hero.getFootBox(false))) {
                        dead = false;
                        // Each contact flips underwater. Entering saves the hero's kind in
                        // landForm, and leaving restores it.
                        Sprite.game.hero.underwater = !Sprite.game.hero.underwater;
                        if (Sprite.game.hero.underwater) {

                            Effects.spawn(Sprite.game.player.x + Sprite.game.player.velX, Sprite.game.player.y + Sprite.game.player.velY, 1, 12, 0, 0, 0, 35);
                            Sprite.game.hero.landForm = Sprite.game.hero.form;
                            if (GameCanvas.gameState == 4) {
                                // Game state 4 uses form 18 underwater. Any other state uses form
                                // 1.
                                Sprite.game.hero.form = 18;
                            } else Sprite.game.hero.form = 1;
                            Sprite.game.hero.setAction((byte) 0);

                        } else {
                            Effects.spawn(Sprite.game.player.x + Sprite.game.player.velX, Sprite.game.player.y + Sprite.game.player.velY, 1, 12, 0, 0, 0, 35);
                            Sprite.game.hero.form = Sprite.game.hero.landForm;
                            Sprite.game.hero.setAction((byte) 0);
                        }


                    }
                    break;


                case 8:
                    // This case tests the foot box with true, unlike the others, and also sets
                    // PlayerActor.ticketNotice.
                    if (Sprite.rectsOverlap(getBorder(), Sprite.game.hero.getFootBox(true))) {
                        PlayerActor.ticketNotice = true;
                        dead = false;
                        Effects.spawn(Sprite.game.player.x + Sprite.game.player.velX, Sprite.game.player.y + Sprite.game.player.velY, 1, 11, 3, 0, 0, 1);
                        Sprite.game.player.stats[16].value++;
                        System.out.println("ga.perObj.pro[PRO_TICKET_GOODS].proBaseValue====================" + Sprite.game.player.stats[16].value);

                    }

                    break;
            }
        }
    }


    /**
     * Only a switch at rest (state 0) starts pressing. In other states only the owner changes.
     */
    public final void attach(Sprite newOwner) {
        owner = newOwner;

        if (actionState == 0) {

            actionState = 1;
        }
    }

    /**
     * Only a held switch (state 3) starts releasing, into state 2. The owner is cleared in every
     * state.
     */
    public final void detach() {
        owner = null;
        if (actionState == 3) {

            actionState = 2;

        }

    }

}
