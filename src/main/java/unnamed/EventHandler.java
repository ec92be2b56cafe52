/*
 * Queues game events in a fixed ring of 30 entries and dispatches each to a handler that changes
 * scene, zone, platform, enemy or NPC state on the shared GameCanvas. processQueue is the per-call
 * driver. It drains everything queued, then advances the shared clock and checks five timers.
 * Timer firings are queued as event 14, so they are handled on the next drain. judgeSpawn watches
 * the battle zone opened by event 6 and, once its enemies are gone, either queues the wave again
 * as events 21 and 22 or ends the zone.
 */
package unnamed;

/**
 * Queue and timer state is static and shared by every instance; only wavesRun, idleChecks and game are
 * per instance.
 */
public final class EventHandler {

    /**
     * Ring buffer of pending events, one row {id, param1, param2} each. Values are cast to short
     * on entry, so parameters outside the 16-bit range are truncated.
     */
    private static short[][] eventQueue = new short[30][3];
    /**
     * Head is the next row to handle and tail the next row to write; equal values mean the queue
     * is empty.
     */
    private static byte queueHead = 0;
    private static byte queueTail = 0;
    /**
     * The clock the timers compare against. advanceTimers adds timeStep to it once per
     * processQueue while running is set.
     */
    private static int gameTime;
    private static int timeStep;
    private static int[][] timers = new int[5][3]; // [id][0]=remaining repeats, [1]=start time, [2]=interval
    /**
     * fireTimers checks only active timers. stopTimer clears the flag without touching the row, so
     * resetTimer can restart a timer with its old interval and repeat count.
     */
    private static boolean[] timerActive = new boolean[5];
    /**
     * When false, the clock stops and no timer fires, but queued events are still handled.
     */
    private static boolean running;

    /**
     * wavesRun counts how often judgeSpawn has queued the wave again in the active zone.
     * idleChecks counts its calls while no enemy is active and goes back to 0 at each re-run.
     */
    public int wavesRun;
    public int idleChecks;
    public GameCanvas game;
    /**
     * Negated by event 4. As a static int it starts at 0, which negation leaves at 0.
     */
    public static int timerSign;

    /**
     * init touches only static state, so it can run before game is set. Building another instance
     * resets the shared clock and timer 3 for every instance.
     */
    public EventHandler(GameCanvas g) {
        super();

        init();
        this.game = g;
    }

    /**
     * Timer 3 gets an interval of 100 and a repeat count of 0, so it fires once and stops, and
     * onTimer re-arms it. It fires when gameTime reaches 100, is handled and reset at 100 on the
     * next call, and fires again at 200: once every 100 processQueue calls.
     */
    public final void init() {

        setRunning(true);

        setTimeStep(0, 1);

        startTimer((byte) 3, 10, 0);
    }

    public final void processQueue() {

        // queueTail is reread on each pass, so events queued by a handler during the drain are
        // handled in the same call.
        while (queueTail != queueHead) {
            handleEvent(eventQueue[queueHead][0],
                    eventQueue[queueHead][1],
                    eventQueue[queueHead][2]);
            queueHead++;
            queueHead %= 30;
        }
        // Head equals tail here, so rewinding both to 0 keeps the queue empty and starts later
        // writes at row 0.
        queueTail = 0;
        queueHead = 0;

        // The clock and timers run after the drain, so an event 14 queued by fireTimers waits for
        // the next processQueue call.
        advanceTimers();

        fireTimers();

    }

    public static final void enqueueEvent(int eventId, int param1, int param2) {
        eventQueue[queueTail][0] = (short) eventId;
        eventQueue[queueTail][1] = (short) param1;
        eventQueue[queueTail][2] = (short) param2;
        queueTail++;
        queueTail %= 30;
    }

    public final void handleEvent(int eventId, int param1, int param2) {

        // Any exception from a handler, such as an index past the end of a game array, is printed
        // with the event id and swallowed, so the drain goes on with the next event.
        try {
            // Ids with an empty case, and ids with no case at all, do nothing.
            switch (eventId) {
                case 3:
                    break;
                case 4:
                    flipTimer();
                    break;
                case 6:
                    openZone(param1);
                    break;
                case 7:
                    break;
                case 8:
                    break;
                case 12:
                    break;
                case 13:
                    break;
                case 14:
                    onTimer(param1, param2);
                    break;
                case 15:
                    triggerStart();
                    break;
                case 16:
                    GameConfig.mapOpened = true;
                    game.mapVisible = true;
                    // A life was lost with lives left: the hero comes back at the save point.
                    game.hero.revive();
                    break;
                case 17:
                    runScriptUnlessDone(param1);
                    break;
                case 18:
                    finishUpgradeScene();
                    break;
                case 19:
                    resetUpgradeScene();
                    break;
                case 20:
                    stopSlotScreen();
                    break;
                case 21:
                    placeWaveEnemies();
                    break;
                case 22:
                    startWaveEnemies();
                    break;
                case 23:
                    showPlatform(param1);
                    break;
                case 24:
                    countPlatformRespawn(param1);
                    break;
                case 25:
                    showTemplatePlatform(param1);
                    break;
                case 26:
                    activateTrap(param1);
                    break;
                case 27:
                    startGradualHeal(param1, param2);
                    break;
                case 28:
                    SlotScreen.ticketMessagePending = true;
                    SlotScreen.ticketMessageDelay = 0;
                    break;
                case 29:
                    collectItem(param1);
                    break;
                case 30:
                    queueScript24(param1);
                    break;
                case 31:
                    GameCanvas.floatTextRise = 0;
                    GameCanvas.floatTextBlink = 0;
                    break;
                case 32:
                    System.out.println("      event_id    =  " + param1);
                    game.player.addStat(param1, param2);
                    break;
                case 34:
                    break;
                case 35:
                    // Events 35 and 36 skip the change when the map has no NPC array. Event 35
                    // also reapplies the NPC's own form before showing it.
                    if (game.mapNpcs == null) break;
                    game.mapNpcs[param1].setAppearance(game.mapNpcs[param1].form);
                    game.mapNpcs[param1].active = true;
                    break;
                case 36:
                    if (game.mapNpcs != null) {
                        game.mapNpcs[param1].active = false;
                    }
                    break;
                case 37:
                    // Only param1 0 has an effect: an effect spawned at the player, and the edge
                    // fade switched on.
                    switch (param1) {
                        case 0:
                            Effects.spawn(game.player.x, game.player.y, 1, 15, 7, 0, 0, 27);
                            EffectsRenderer.edgeFadeActive = true;
                            break;
                    }
                    break;
                case 38:
                    // -1 in both bounds is the same no-zone value that judgeSpawn writes when a
                    // zone ends.
                    GameCanvas.zoneLeftBound = -1;
                    GameCanvas.zoneRightBound = -1;
                    game.resetCamera();
                    game.resetFightState();
                    break;
                case 39:
                    resetSpawnCountAndPickedUp();
                    break;


            }


        } catch (Exception ex) {

            System.out.println("checkEvent error ex   " + ex + ", " + eventId);
        }

    }

    private void queueScript24(int param1) {
        game.lastAction = 24;
    }

    private void collectItem(int index) {

        // The pickup kind is the last entry of the item's sequence row. The index works out to
        // itemRow.length - 1, so a row of length 5 gives entry 4.
        short[] itemRow = Effect.sequences[game.sceneItems[index].params[2]];
        byte firstColumn = 0;
        short pickupKind = itemRow[firstColumn + itemRow.length - 3 + 2];
        // Items whose params[2] is 7, 8 or 9 pass 10 as the fifth spawn argument instead of 3.
        // Both effects are centred on the item and placed 10 px below its box.
        if (game.sceneItems[index].params[2] != 7 && game.sceneItems[index].params[2] != 8 && game.sceneItems[index].params[2] != 9) {
            Effects.spawn(game.sceneItems[index].x + game.sceneItems[index].boxWidth / 2,
                    game.sceneItems[index].y + game.sceneItems[index].boxHeight + 10, 1, 11, 3, 0, 0, pickupKind);
        } else {
            Effects.spawn(game.sceneItems[index].x + game.sceneItems[index].boxWidth / 2,
                    game.sceneItems[index].y + game.sceneItems[index].boxHeight + 10, 1, 11, 10, 0, 0, pickupKind);
        }
        game.sceneItems[index].finish();
    }

    private void openZone(int zoneIndex) {
        // Uses battleZones columns 6 (wave), 9 (wave parameter) and 10 (base y). The mark is set to 0
        // here; judgeSpawn sets 2 when the level is done.
        GameCanvas.waveIndex = (byte) GameLoader.battleZones[zoneIndex][6];
        GameCanvas.waveParam = (byte) GameLoader.battleZones[zoneIndex][9];
        GameCanvas.activeZone = (byte) zoneIndex;

        EffectsRenderer.zoneMarks[zoneIndex] = 0;

        // zoneLeftBound and zoneRightBound hold x positions 240 apart, and spawnZoneMarkers spawns one effect at each.
        GameCanvas.zoneLeftBound = (short) game.cameraX;
        GameCanvas.zoneRightBound = (short) (game.cameraX + 240);

        GameCanvas.zoneWallY = GameLoader.battleZones[zoneIndex][10];

        spawnZoneMarkers(GameCanvas.zoneLeftBound, GameCanvas.zoneRightBound, GameCanvas.zoneWallY);
        // changed is set here and cleared by judgeSpawn when the zone ends.
        game.changed = true;
    }

    private void spawnZoneMarkers(int firstX, int secondX, int zoneBaseY) {
        int leftX = firstX;
        int rightX = secondX;
        int markerY = zoneBaseY;
        Effects.spawn(leftX, markerY, 1, 20, 0, 0, 0, 31);
        Effects.spawn(rightX, markerY, 1, 20, 0, 0, 0, 31);
    }

    private void startGradualHeal(int param1, int param2) {
        GameCanvas.damageBonus = (short) param1;
        GameCanvas.damageBase = (short) param2;
        GameCanvas.damagePending = 0;
    }

    private void triggerStart() {
        game.changeScene((byte) 2);
    }

    private void activateTrap(int trapIndex) {
        game.mapTraps[trapIndex].setActive(true);
    }

    /**
     * Events 23 and 24 carry an index of movingPlatforms, the platforms built from platformRows.
     */
    private void showPlatform(int platformIndex) {
        // Events 23 and 25 set dead on an entry of movingPlatforms or tiledPlatforms respectively.
        game.movingPlatforms[platformIndex].dead = true;
    }

    private void showTemplatePlatform(int templateIndex) {
        game.tiledPlatforms[templateIndex].dead = true;
    }

    private void countPlatformRespawn(int platformIndex) {

        // fallTicks is compared before it is increased. From 0, the first 35 calls only count, and
        // the 36th replaces the platform with a new MovingSprite built from the same index.
        if (game.movingPlatforms[platformIndex].fallTicks++ >= 35) {
            game.movingPlatforms[platformIndex] = new MovingSprite(platformIndex, 0);
        }
    }

    private void stopSlotScreen() {
        game.changeScene((byte) 25);
    }

    private void resetUpgradeScene() {
        game.changeScene((byte) 24);
    }

    private void resetSpawnCountAndPickedUp() {
        game.changeScene((byte) 26);
    }

    private void runScriptUnlessDone(int scriptId) {
        // Only a script whose done flag is 0 switches to scene 4 and sets lastAction to -1; any
        // other value leaves both as they are.
        if (EffectsRenderer.scriptDoneFlags[scriptId] == 0) {
            game.changeScene((byte) 4);
            game.lastAction = -1;
        }
    }

    private void finishUpgradeScene() {
        game.changeScene((byte) 23);
    }

    public final void onTimer(int timerId, int repeatsLeft) {
        switch (timerId) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                resetTimer((byte) 3);
                break;
            default:
                break;
        }
    }

    /**
     * The interval is duration times 10 clock units, counted from the current gameTime.
     * callbackParam is the repeat count. With 3, once the timer is due it fires on three
     * successive fireTimers calls carrying 3, 2 and 1. With 0 it fires once. A negative count is
     * never decremented, so the timer fires on every call.
     */
    public static final void startTimer(byte id, int duration, int callbackParam) {
        timerActive[id] = true;
        timers[id][0] = callbackParam;
        timers[id][1] = gameTime;
        timers[id][2] = duration * 10;
    }

    public static final void stopTimer(byte id) {
        timerActive[id] = false;
    }

    /**
     * Counting restarts from now; the interval and repeat count stay as they were.
     */
    public static final void resetTimer(byte id) {
        timerActive[id] = true;
        timers[id][1] = gameTime;
    }

    public static final void setTimeStep(int time, int step) {
        timeStep = step;
        gameTime = time;
    }

    public static final void setRunning(boolean val) {
        running = val;
    }

    public static final void advanceTimers() {
        if (running) {
            gameTime += timeStep;
        }
    }

    public static final void fireTimers() {
        if (running) {
            for (byte id = 0; id < 5; id++) {
                if (!timerActive[id]) {
                    continue;
                }
                // The start time does not move when a timer fires, which is why a count above 1
                // fires on consecutive calls.
                if (gameTime >= timers[id][1] + timers[id][2]) {
                    // The event carries the count as it was before the decrement.
                    enqueueEvent(14, id, timers[id][0]);
                    if (timers[id][0] > 0) {
                        timers[id][0]--;
                    }
                    if (timers[id][0] == 0) {
                        stopTimer(id);
                    }
                }
            }
        }
    }

    /**
     * Acts once enemies were spawned and none are active. After the last wave (column 7) it marks
     * the level 2 and queues the follow-up from columns 8 to 10, unless column 8 is -1. Otherwise,
     * on the 21st such call, it raises wavesRun and sends events 21 and 22 (the wave again).
     */
    public final void judgeSpawn() {
        try {
            if (game.spawnedCount > 0) {
                if (game.activeCount <= 0) {
                    // Column 7 is the number of re-runs. With 2, wavesRun climbs 0, 1, 2 through
                    // two re-runs, and the next time the zone is clear this branch ends it.
                    if (wavesRun >= (GameLoader.battleZones[GameCanvas.activeZone][7])) {
                        wavesRun = 0;
                        game.spawnedCount = 0;
                        EffectsRenderer.zoneMarks[GameCanvas.activeZone] = 2;
                        GameCanvas.zoneRightBound = -1;
                        GameCanvas.zoneLeftBound = -1;
                        game.changed = false;
                        game.pixelOffsetX = 0;
                        // -1 in column 8 means no follow-up action.
                        if (GameLoader.battleZones[GameCanvas.activeZone][8] != -1) {
                            game.queueAction(GameLoader.battleZones[GameCanvas.activeZone][8], GameLoader.battleZones[GameCanvas.activeZone][9], GameLoader.battleZones[GameCanvas.activeZone][10]);

                        }
                    } else if (idleChecks++ >= 20) {
                        wavesRun++;
                        idleChecks = 0;
                        // spawnedCount is cleared so startWaveEnemies counts afresh. Event 21 is
                        // queued before 22, so placeWaveEnemies positions the enemies before they
                        // are spawned.
                        game.spawnedCount = 0;

                        enqueueEvent(21, 0, 0);
                        enqueueEvent(22, 0, 0);
                    }


                }
            } else {
                // A negative count is brought back to 0.
                game.spawnedCount = 0;
            }

        } catch (Exception ex) {
            System.out.println("judgeGeneEnemy  errro =  " + ex);
        }


    }

    private void placeWaveEnemies() {

        short[][][] tracks = GameLoader.battleWaves;
        short[][] wave = tracks[GameCanvas.waveIndex];
        // game.enemies is indexed by wave row, so it must be at least as long as the wave. A
        // shorter array throws inside handleEvent, and the remaining rows are skipped.
        for (int i = 0; i < wave.length; i++) {
            if (game.enemies[i] == null) {
                continue;
            }
            game.enemies[i].placeFromWave(wave, i);

        }

    }

    /**
     * spawnedCount counts spawned enemies, and judgeSpawn acts only while it is above 0. Without
     * battleWaves the enemy array is dropped.
     */
    private void startWaveEnemies() {
        if (GameLoader.battleWaves != null) {
            short[][][] tracks = GameLoader.battleWaves;
            short[][] wave = tracks[GameCanvas.waveIndex];
            for (int i = 0; i < wave.length; i++) {
                if (game.enemies[i] == null) {
                    continue;
                }
                game.enemies[i].spawnFromWave(wave, i);
                // Only non-null enemy slots are counted.
                game.spawnedCount++;
            }

        } else {
            game.enemies = null;
        }

    }

    private void flipTimer() {
        timerSign = -timerSign;
    }
}
