/*
 * Drives the field map: per-frame input, tile-by-tile walking of the leader and followers, probing
 * the faced cell for scripts, shops and warps, the encounter step tally, warp fades and the idle
 * pose of the party. In updateFrame, phase 0 reads input, 1 to 4 advance a step, and higher codes
 * are acted on at the end of the same call as a fade (9), a menu, a shop or a script. Warps are
 * first written into pendingWarp. applyPendingWarp then moves the party and clears the record.
 * When pendingWarp[5] is set, it also starts a fade-in whose end calls resetGame to return phase
 * to 0.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;
import jp.syvelor.android.els3.SoundPlayer;

/**
 * All members are static, so there is one field walker per process; the private fields keep the
 * walk, fade and warp state between calls, and only the methods below change them.
 */
public final class FieldMover {

    /**
     * Column 9 of the current stage's commandRows row; teleportTo, resetField and applyPendingWarp
     * store it here and pass it to Graphics.setTileSize.
     */
    public static int mapMusic;

    /**
     * Frame state for updateFrame: 0 waits for input, 1 to 4 are a step up, down, left or right, 5
     * to 7 open menus, 9 runs the fade chosen by fadeKind, and the ranges tested at the end of
     * updateFrame start shops or scripts; a value matching none of them falls back to 0 there.
     */
    private static int phase;
    /**
     * Ticks per tile: a step ends when stepCountX or stepCountY reaches plus or minus this value,
     * and all render offsets divide by it, so with 8 the leader moves 1/8 of a tile per tick.
     */
    private static int stepSize;
    /**
     * Signed sub-tile progress of the leader's current step along X, negative while walking left;
     * zeroed when a tile completes or a new step starts.
     */
    private static int stepCountX;
    /**
     * Same as stepCountX along Y, negative while walking up.
     */
    private static int stepCountY;
    /**
     * Unsigned tick count of the current step; zeroed when a tile completes, when input starts a
     * new step, and by changeStepSize and applyPendingWarp.
     */
    private static int idleTicks;
    /**
     * Size saved by changeStepSize and put back by stepInDirection when its tile completes; a
     * second changeStepSize before then saves the temporary size instead of the original.
     */
    private static int previousStepSize;
    /**
     * Start of the running fade or intro: resetField, applyPendingWarp and warp tiles store
     * System.currentTimeMillis, while startEncounter and resumeEncounter store GameState2.now(),
     * which updateIntroFade reads back with GameState2.now().
     */
    private static long startTime;
    /**
     * Indexed as [settings[2]][speed]: the column comes from settings[3] or the changeStepSize
     * argument. Each row is half the one above and its last entry is four times its first, so row
     * 1 column 2 gives 8 ticks per tile and lower rows walk faster.
     */
    public static final int[][] stepSizes = {{8, 12, 16, 32}, {4, 6, 8, 16}, {2, 3, 4, 8}};
    /**
     * Selects the phase-9 fade: 2 (660 ms) and 4 (300 ms) darken the screen and then set
     * selectedIndex to 2; 1 (660 ms after a 100 ms hold) and 3 (300 ms) lighten it and then call
     * resetGame; any other value, including the 0 left after a fade-in, sends phase back to 0.
     */
    private static int fadeKind;
    /**
     * Value of the step tally GameState2.coins at which an encounter is rolled; 0 turns the tally
     * off, since updateFrame only counts while this is above 0.
     */
    private static int encounterThreshold;
    /**
     * Warp waiting for applyPendingWarp: [0] stage, [1] x, [2] y, [3] facing, [4] 1 to resend the
     * stage event when the playing BGM differs, [5] fade-in kind with 0 for none, [6] 1 to force
     * effect 1, [7] mode for stages below 10, ignored when negative. resetField and
     * applyPendingWarp zero all 16 entries.
     */
    private static int[] pendingWarp = new int[16];
    /**
     * Milliseconds since startTime, recomputed on every phase-9 frame.
     */
    private static int fadeElapsed;
    /**
     * Intro state for updateIntroFade: [0] the current 50 ms tick, [1] the last tick that spawned
     * effect 20, [2] set once sound 29 has played; startEncounter and resumeEncounter zero all
     * four.
     */
    private static int[] counters = new int[4];
    /**
     * Time of the last input or step tick; 3000 ms after it updateFrame starts drawing the party
     * raised.
     */
    private static long lastActivityTime;
    /**
     * Leader's cell after the last completed step that handleSpecialTiles did not claim; the
     * cell-type switch in updateFrame reads the cell at lastTileX, lastTileY.
     */
    private static int lastTileX;
    private static int lastTileY;

    /**
     * updateFrame calls this when a fade-in completes: it refreshes max levels, restores the
     * configured step size and returns phase to 0 so input is read again.
     */
    public static void resetGame() {
        StageRenderer.updateMaxLevels();
        GameState2.touchPos[0] = 1;
        // touchPos[1] steers phase 6: with bit 0 of column 4 set it becomes 2 and phase 6 opens
        // menu 1; with it clear it becomes 4 and phase 6 returns to the title. Warp paths leave it
        // at -1, which also opens menu 1, until this runs.
        GameState2.touchPos[1] = ((PartyData.commandRows[GameState2.stage][4] & 1) != 0 ? 2 : 4);
        // Discards any size set by changeStepSize; previousStepSize keeps its old value.
        stepSize = stepSizes[GameState2.settings[2]][GameState2.settings[3]];
        lastActivityTime = System.currentTimeMillis();
        phase = 0;
        GameState2.clearCounters();
    }

    /**
     * Switches to column idx of the current stepSizes row for the coming step and saves the old
     * size for stepInDirection to restore at tile end. The counters are zeroed because a count
     * measured against the old size would end the step at the wrong time: 6 ticks into a 16-tick
     * step would finish on the next tick under size 4.
     */
    public static void changeStepSize(int idx) {
        stepCountX = 0;
        stepCountY = 0;
        idleTicks = 0;
        previousStepSize = stepSize;
        stepSize = stepSizes[GameState2.settings[2]][idx];
    }

    /**
     * Moves between the four world-map quarters, stages 0 to 3, by swapping the stage, reloading
     * map data and shifting the party so it stands on the matching cell of the new quarter.
     */
    public static void shiftMapOffset(int targetStage, int offsetX, int offsetY) {
        boolean needReload = false;
        // Crossing between the pair 0, 1 and the pair 2, 3 loads with argument 0; any other move,
        // including a targetStage above 3, loads with 1.
        switch (targetStage) {
            case 0:
            case 1:
                if (GameState2.stage == 2 || GameState2.stage == 3) {
                    needReload = true;
                }
                break;
            case 2:
            case 3:
                if (GameState2.stage == 0 || GameState2.stage == 1) {
                    needReload = true;
                }
                break;
        }
        GameState2.stage = (short) targetStage;
        if (needReload == true) {
            StageRenderer.loadStageData(0);
        } else {
            StageRenderer.loadStageData(1);
        }
        // Only slots 0 to 3 with turnState >= 0 are shifted; probeTile's call with offsetX -114
        // takes a leader at x 121 to x 7.
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState >= 0) {
                GameState2.players[i].gridX += offsetX;
                GameState2.players[i].gridY += offsetY;
            }
        }
    }

    /**
     * Places the leader on (tileX, tileY) with facing direction in the given stage and loads it at
     * once, with no fade, phase change or use of pendingWarp; the camera snaps to the leader,
     * keeping whatever sub-tile offset the leader had, before the encounter rate, music column and
     * mode are refreshed.
     */
    public static void teleportTo(int stage, int tileX, int tileY, int direction) {
        GameState2.stage = (short) stage;
        GameState2.players[0].gridX = tileX;
        GameState2.players[0].gridY = tileY;
        GameState2.players[0].gridZ = direction;
        StageRenderer.loadCurrentStage();
        GameState2.updateActivePlayers(1);
        lastActivityTime = System.currentTimeMillis();
        Graphics.cameraX = GameState2.players[0].gridX;
        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
        Graphics.cameraY = GameState2.players[0].gridY;
        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
        computeEncounterRate();
        // Entering stages 110 to 112 sets bit 0x800 of lives; nothing in this class clears it
        // again.
        if (GameState2.stage >= 110 && GameState2.stage <= 112) {
            GameState2.lives |= 0x800;
        }
        mapMusic = PartyData.commandRows[GameState2.stage][9];
        Graphics.setTileSize(mapMusic);
        // Only stages 10 and above take their mode from column 3; lower stages keep the current
        // mode.
        if (GameState2.stage >= 10) {
            GameState2.mode = (byte) PartyData.commandRows[GameState2.stage][3];
        }
        GameState2.clearCounters();
    }

    /**
     * Records a warp without performing it; applyPendingWarp later moves the party. It always asks
     * for the BGM check in [4] and the 660 ms fade-in in [5], and leaves [6] as it was; a negative
     * modeOverride is ignored when applied.
     */
    public static void setPendingWarp(int targetStage, int x, int y, int direction, int modeOverride) {
        pendingWarp[0] = targetStage;
        pendingWarp[1] = x;
        pendingWarp[2] = y;
        pendingWarp[3] = direction;
        pendingWarp[4] = 1;
        pendingWarp[5] = 1;
        pendingWarp[7] = modeOverride;
    }

    /**
     * Reloads the current stage without moving the party and starts the 660 ms fade-in, discarding
     * any recorded warp and the step tally; stage 229 refreshes the active players whatever
     * freePlayers says.
     */
    public static void resetField(boolean freePlayers) {
        if (freePlayers == true) {
            GameState2.updateActivePlayers(1);
        }
        if (GameState2.stage == 229) {
            GameState2.updateActivePlayers(1);
        }
        StageRenderer.loadCurrentStage();
        StageRenderer.sendStageOrBonus();
        mapMusic = PartyData.commandRows[GameState2.stage][9];
        Graphics.setTileSize(mapMusic);
        fadeKind = 1;
        phase = 9;
        startTime = System.currentTimeMillis();
        lastActivityTime = System.currentTimeMillis();
        for (int i = 0; i < 16; i++) {
            pendingWarp[i] = 0;
        }
        GameState2.selectedIndex = 3;
        GameState2.clearCounters();
        computeEncounterRate();
        // Zeroed after computeEncounterRate so the tally restarts even when the threshold is
        // non-zero.
        GameState2.coins = 0;
    }

    /**
     * Performs the warp held in pendingWarp: moves the leader, loads the target stage, applies
     * mode and music, optionally spawns effect 1, resends the stage event and starts the fade-in,
     * then clears the record, so every slot must be read before the clearing loop at the end.
     */
    public static void applyPendingWarp() {
        phase = 0;
        stepCountY = 0;
        stepCountX = 0;
        int stageChanged = 0;
        idleTicks = 0;
        // Compared before the stage is overwritten below: with settings[6] under 2, a target whose
        // column 7 or 8 differs from the current stage's triggers effect 1.
        if (GameState2.settings[6] < 2) {
            if ((PartyData.commandRows[GameState2.stage][7] != PartyData.commandRows[pendingWarp[0]][7]) || (PartyData.commandRows[GameState2.stage][8] != PartyData.commandRows[pendingWarp[0]][8])) {
                stageChanged = 1;
            }
        }
        // A warp discards any size set by changeStepSize.
        stepSize = stepSizes[GameState2.settings[2]][GameState2.settings[3]];
        GameState2.stage = (short) pendingWarp[0];
        GameState2.players[0].gridX = pendingWarp[1];
        GameState2.players[0].gridY = pendingWarp[2];
        GameState2.players[0].gridZ = pendingWarp[3];
        StageRenderer.loadCurrentStage();
        GameState2.updateActivePlayers(1);
        lastActivityTime = System.currentTimeMillis();
        // Left at -1 until the fade-in's resetGame sets it again; with pendingWarp[5] at 0 no fade
        // runs and it stays -1.
        GameState2.touchPos[0] = GameState2.touchPos[1] = -1;
        mapMusic = PartyData.commandRows[GameState2.stage][9];
        Graphics.setTileSize(mapMusic);
        if (GameState2.stage >= 10) {
            GameState2.mode = (byte) PartyData.commandRows[GameState2.stage][3];
        }
        // Runs after the column-3 mode, which only covers stages 10 and up, so stages 0 to 9 take
        // [7] whenever it is zero or more.
        if (GameState2.stage < 10 && pendingWarp[7] >= 0) {
            GameState2.mode = (byte) pendingWarp[7];
        }
        if (stageChanged == 1 || pendingWarp[6] == 1) {
            EffectManager.spawn(1, new IntRect(0, 0, 0, 0));
        }
        if (pendingWarp[4] == 1) {
            // The stage event is resent only if the BGM now playing differs from the new stage's
            // tile id; same-group warp tiles set [4] to 0 to skip this.
            if (SoundPlayer.currentBgm != StageRenderer.stageTileId()) {
                StageRenderer.sendStageEvent();
            }
        }
        // [5] names the fade-in kind, 1 for 660 ms or 3 for 300 ms; with 0 phase stays 0 and no
        // fade runs.
        if (pendingWarp[5] != 0) {
            fadeKind = pendingWarp[5];
            phase = 9;
            startTime = System.currentTimeMillis();
        }
        // Each of the 32 element rows whose column 6 equals the new stage sets bit i of lives, so
        // a match in row 3 ORs in 1 << 3 = 8; bits already set are kept.
        for (int i = 0; i < 32; i++) {
            if (PartyData.elementRows[i][6] == GameState2.stage) {
                GameState2.lives |= 1 << i;
            }
        }
        for (int i = 0; i < 16; i++) {
            pendingWarp[i] = 0;
        }
        GameState2.selectedIndex = 3;
        GameState2.clearCounters();
        computeEncounterRate();
    }

    /**
     * Step codes here are 1 up, 2 down, 3 left, 4 right, while followers' gridZ and
     * pendingAction use 0 down, 1 up, 2 left, 3 right. The parameter is reused as the "tile
     * finished" marker by being set to 0.
     */
    public static boolean stepInDirection(int direction) {
        boolean moved = true;
        // Leader progress mirrors updateFrame's step branch, but the step code comes from the
        // caller and completion is returned instead of stored in phase; true means the tile
        // finished on this call.
        idleTicks++;
        switch (direction) {
            case 1:
                stepCountY--;
                if (stepCountY <= -stepSize) {
                    idleTicks = 0;
                    stepCountY = 0;
                    stepCountX = 0;
                    direction = 0;
                    GameState2.players[0].gridY--;
                }
                break;
            case 2:
                stepCountY++;
                if (stepCountY >= stepSize) {
                    idleTicks = 0;
                    stepCountY = 0;
                    stepCountX = 0;
                    direction = 0;
                    GameState2.players[0].gridY++;
                }
                break;
            case 3:
                stepCountX--;
                if (stepCountX <= -stepSize) {
                    idleTicks = 0;
                    stepCountY = 0;
                    stepCountX = 0;
                    direction = 0;
                    GameState2.players[0].gridX--;
                }
                break;
            case 4:
                stepCountX++;
                if (stepCountX >= stepSize) {
                    idleTicks = 0;
                    stepCountY = 0;
                    stepCountX = 0;
                    direction = 0;
                    GameState2.players[0].gridX++;
                }
                break;
        }
        // The offset is the fraction of the tile covered: stepSize 8 after 3 ticks of code 1 gives
        // -3 / 8 = -0.375 on Y, and on the finishing tick the counters are already 0, so the
        // offset is 0.
        GameState2.players[0].moveOffsetX = (1.0f * stepCountX) / stepSize;
        GameState2.players[0].moveOffsetY = (1.0f * stepCountY) / stepSize;
        for (int i = 1; i < GameState2.activeCount; i++) {
            // A pendingAction of -1 leaves that follower standing still. Followers use
            // idleTicks, which climbs in step with the leader's counter, so both reach one full
            // tile on the same tick.
            if (GameState2.players[GameState2.activeSlots[i]].pendingAction != -1) {
                GameState2.players[GameState2.activeSlots[i]].gridZ = GameState2.players[GameState2.activeSlots[i]].pendingAction;
                // Because the finishing tick has already zeroed idleTicks, a follower's offset is
                // 0 in the same pass that adds its grid step, so it lands exactly on the new cell;
                // before that, stepSize 8 with idleTicks 4 and pendingAction 2 gives an X offset
                // of -0.5.
                switch (GameState2.players[GameState2.activeSlots[i]].gridZ) {
                    case 0:
                        GameState2.players[GameState2.activeSlots[i]].moveOffsetY = (1.0f * idleTicks) / stepSize;
                        if (direction == 0) {
                            GameState2.players[GameState2.activeSlots[i]].gridY++;
                        }
                        break;
                    case 1:
                        GameState2.players[GameState2.activeSlots[i]].moveOffsetY = ((1.0f * idleTicks) / stepSize) * -1;
                        if (direction == 0) {
                            GameState2.players[GameState2.activeSlots[i]].gridY--;
                        }
                        break;
                    case 2:
                        GameState2.players[GameState2.activeSlots[i]].moveOffsetX = ((1.0f * idleTicks) / stepSize) * -1;
                        if (direction == 0) {
                            GameState2.players[GameState2.activeSlots[i]].gridX--;
                        }
                        break;
                    case 3:
                        GameState2.players[GameState2.activeSlots[i]].moveOffsetX = (1.0f * idleTicks) / stepSize;
                        if (direction == 0) {
                            GameState2.players[GameState2.activeSlots[i]].gridX++;
                        }
                        break;
                }
            }
        }
        // On tile end every active member's offsets are cleared, then the queue of moves shifts
        // back one place.
        if (direction == 0) {
            for (int i = 0; i < GameState2.activeCount; i++) {
                Character character = GameState2.players[GameState2.activeSlots[i]];
                float f = GameState2.players[GameState2.activeSlots[i]].moveOffsetY = 0.0f;
                character.moveOffsetX = f;
            }
            // The backward loop copies each follower's move from the one ahead before that one is
            // overwritten, except slot 1, which gets the leader's just-finished facing: with
            // leader up, follower 1 queued left and follower 2 queued down, afterwards follower 1
            // queues up and follower 2 left.
            GameState2.players[GameState2.activeSlots[0]].pendingAction = GameState2.players[0].gridZ;
            for (int i = GameState2.activeCount - 1; i > 0; i--) {
                GameState2.players[GameState2.activeSlots[i]].pendingAction = GameState2.players[GameState2.activeSlots[i - 1]].pendingAction;
            }
            // So a size from changeStepSize lasts only this one tile.
            stepSize = previousStepSize;
            return true;
        }
        return false;
    }

    /**
     * Sets encounterThreshold from column 5 of the stage row with per-stage overrides, a random
     * jitter, a reduction for certain party members and a lower bound; a base of 0 disables the
     * tally and clears it.
     */
    public static void computeEncounterRate() {
        short rate = PartyData.commandRows[GameState2.stage][5];
        // Stage 186 with the leader's turnState at 9 uses 33 even when column 5 is 0, so this case
        // can switch encounters on there.
        if ((GameState2.stage == 186) && (GameState2.players[0].turnState == 9)) {
            rate = 33;
        }
        // Every override below applies only when the base rate is non-zero.
        if (rate != 0) {
            // Stages 0 to 9 use column 12 of the mapIndexTable row for the current mode instead of
            // column 5's value.
            if (GameState2.stage <= 9) {
                rate = (short) PartyData.mapIndexTable[GameState2.mode][12];
            }
            if ((GameState2.stage >= 120) && (GameState2.stage <= 123)) {
                if ((StageRenderer.isFlagSet(120) == false) && (StageRenderer.isFlagSet(121) == true)) {
                    rate = 65;
                }
            }
            if ((GameState2.stage >= 73) && (GameState2.stage <= 75)) {
                if (GameState2.flags[74] > 0) {
                    rate = 42;
                }
            }
            if ((GameState2.stage == 95) && (StageRenderer.isFlagSet(47) == true)) {
                rate = 67;
            }
            int monsterDeadCount = 0;
            for (int i = 0; i < 4; i++) {
                if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0) && (GameState2.players[i].slotAux[5] == 445)) {
                    monsterDeadCount++;
                }
            }
            if (monsterDeadCount > 3) {
                monsterDeadCount = 3;
            }
            // Each living member with slotAux[5] == 445, up to 3, takes 25% off the threshold. For
            // example, a rate of 28 jittered to 30 with two such members gives (100 - 50) * 30 /
            // 100 = 15.
            encounterThreshold = rate + StageRenderer.randomSigned(rate / 7);
            encounterThreshold = ((100 - (monsterDeadCount * 25)) * encounterThreshold) / 100;
            // Results of 2 or less are replaced by 2 plus randomBelow(3); for example rate 4, if
            // the jitter leaves it at 4, with three matching members gives 25 * 4 / 100 = 1 and is
            // replaced here.
            if (encounterThreshold <= 2) {
                encounterThreshold = 2 + StageRenderer.randomBelow(3);
            }
            // Stage 137 with flag 98 set turns encounters off after all the above.
            if ((GameState2.stage == 137) && (StageRenderer.isFlagSet(98) == true)) {
                encounterThreshold = 0;
                GameState2.coins = 0;
            }
        } else {
            encounterThreshold = 0;
            GameState2.coins = 0;
        }
    }

    /**
     * Prepares a warp to the place in elementRows[index], with the stage in column 1, x in 3, y in
     * 4 and mode in 2, requesting effect 1, the BGM check and the 660 ms fade-in, then switches
     * selectedIndex to 12. updateIntroFade times itself from the startTime set here and uses the
     * counters zeroed here.
     */
    public static void startEncounter(int index) {
        if (GameState2.lastKey == 2) {
            GameState2.lastKey = 0;
        }
        Graphics.cameraX = GameState2.players[0].gridX;
        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
        Graphics.cameraY = GameState2.players[0].gridY;
        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
        // The leader faces down now, and the warp's facing slot is 0 as well.
        GameState2.players[0].gridZ = 0;
        GameState2.updateActivePlayers(1);
        counters[0] = counters[1] = counters[2] = counters[3] = 0;
        pendingWarp[0] = PartyData.elementRows[index][1];
        pendingWarp[1] = PartyData.elementRows[index][3];
        pendingWarp[2] = PartyData.elementRows[index][4];
        pendingWarp[3] = 0;
        // The byte cast wraps column values above 127 to negatives, so 200 becomes -56 and
        // applyPendingWarp then ignores the mode override.
        pendingWarp[7] = (byte) PartyData.elementRows[index][2];
        SoundPlayer.stopBgm();
        pendingWarp[4] = 1;
        pendingWarp[5] = 1;
        pendingWarp[6] = 1;
        GameState2.touchPos[0] = GameState2.touchPos[1] = -1;
        GameState2.selectedIndex = 12;
        // GameState2.now() is used so updateIntroFade, which also reads GameState2.now(), measures
        // from the same clock.
        startTime = GameState2.now();
        GameState2.clearCounters();
    }

    // Returns the action code for the tile the leader faces: 1-4 walk, 10-13 tile events,
    // 100+ shops, 3000+ / 10000+ / 20000+ / 30000+ / 40000+ script entries, 0 blocked.
    private static int probeTile(int direction) {
        int targetX;
        int targetY;
        // The target is one cell from the leader for facing 0 down, 1 up, 2 left, 3 right; a
        // target outside 0..127 is blocked at once, and an unknown direction probes cell (0, 0).
        switch (direction) {
            case 0:
                targetX = GameState2.players[0].gridX;
                targetY = GameState2.players[0].gridY + 1;
                if (targetY > 127) {
                    return 0;
                }
                break;
            case 1:
                targetX = GameState2.players[0].gridX;
                targetY = GameState2.players[0].gridY - 1;
                if (targetY < 0) {
                    return 0;
                }
                break;
            case 2:
                targetX = GameState2.players[0].gridX - 1;
                targetY = GameState2.players[0].gridY;
                if (targetX < 0) {
                    return 0;
                }
                break;
            case 3:
                targetX = GameState2.players[0].gridX + 1;
                targetY = GameState2.players[0].gridY;
                if (targetX > 127) {
                    return 0;
                }
                break;
            default:
                targetX = (targetY = 0);
                break;
        }
        // Standing on a type-15 cell whose data[2] is 10 while facing down, or 11 while facing up,
        // shifts slots 0 to 3 by the cell's (data[0], data[1]) minus the leader's position before
        // the target is recomputed, so the probe itself relocates the party even if the step is
        // then blocked; a cell at (10, 20) with data (10, 40) moves everyone 20 rows down.
        if ((Graphics.cellTypes[GameState2.players[0].gridY][GameState2.players[0].gridX] == 15)
                && ((direction == 0) && (Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][2] == 10)
                || ((direction == 1) && (Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][2] == 11)))) {
            int deltaX = Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][0] - GameState2.players[0].gridX;
            int deltaY = Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][1] - GameState2.players[0].gridY;
            for (int i = 0; i < 4; i++) {
                if (GameState2.players[i].turnState >= 0) {
                    GameState2.players[i].gridX += deltaX;
                    GameState2.players[i].gridY += deltaY;
                }
            }
            switch (direction) {
                case 0:
                    targetX = GameState2.players[0].gridX;
                    targetY = GameState2.players[0].gridY + 1;
                    if (targetY > 127) {
                        return 0;
                    }
                    break;
                case 1:
                    targetX = GameState2.players[0].gridX;
                    targetY = GameState2.players[0].gridY - 1;
                    if (targetY < 0) {
                        return 0;
                    }
                    break;
                case 2:
                    targetX = GameState2.players[0].gridX - 1;
                    targetY = GameState2.players[0].gridY;
                    if (targetX < 0) {
                        return 0;
                    }
                    break;
                case 3:
                    targetX = GameState2.players[0].gridX + 1;
                    targetY = GameState2.players[0].gridY;
                    if (targetX > 127) {
                        return 0;
                    }
                    break;
            }
        }
        // Sprites are tested before cells, so a sprite standing on a shop or event cell takes
        // precedence; here countY holds the column and countX the row, and sprites with elapsed 0
        // are skipped.
        for (int j = 0; j < 128; j++) {
            if ((GameState2.sprites[j].elapsed != 0) && (GameState2.sprites[j].countY == targetX) && (GameState2.sprites[j].countX == targetY)) {
                ScriptRunner.currentUnit = j;
                // 3000 plus the slot, 3000 to 3127, which updateFrame passes straight to
                // startScript.
                return (j + 3000);
            }
        }
        // Slots 128 to 191 carry their action in subIndex, and subIndex 0 makes the sprite a plain
        // obstacle.
        for (int j = 128; j < 192; j++) {
            if ((GameState2.sprites[j].elapsed != 0) && (GameState2.sprites[j].countY == targetX) && (GameState2.sprites[j].countX == targetY)) {
                if (GameState2.sprites[j].subIndex == 0) {
                    return 0;
                }
                if ((GameState2.sprites[j].subIndex >= 100) && (GameState2.sprites[j].subIndex <= 105)) {
                    ScriptRunner.dataIndex = GameState2.sprites[j].direction;
                    // SubIndex 100..105 becomes 30000..30005, which updateFrame turns into scripts
                    // 4580..4585 (phase - 25420). The sprite's direction goes along in dataIndex.
                    return ((GameState2.sprites[j].subIndex + 30000) - 100);
                }
                if (GameState2.sprites[j].subIndex >= 1000) {
                    ScriptRunner.currentUnit = j;
                    // subIndex 1000 and up becomes 41000 and up; updateFrame accepts up to 49999
                    // and runs script phase - 40000, so subIndex 1500 runs script 1500.
                    return (GameState2.sprites[j].subIndex + 40000);
                }
                ScriptRunner.currentUnit = j;
                // Other ids are numbered per stage: stage 12 with subIndex 3 gives 10000 + 120 + 2
                // = 10122, and updateFrame runs script 122.
                return ((10000 + (GameState2.stage * 10)) + GameState2.sprites[j].subIndex - 1);
            }
        }
        // Type 2 returns 100 plus data[0]; updateFrame opens shop phase - 100 for 100..399, so
        // data[0] 7 opens shop 7. Cell events set currentUnit to -1, while sprite hits store the
        // slot.
        if (Graphics.cellTypes[targetY][targetX] == 2) {
            ScriptRunner.currentUnit = -1;
            return (Graphics.cellData[targetY][targetX][0] + 100);
        }
        if (Graphics.cellTypes[targetY][targetX] == 5) {
            ScriptRunner.currentUnit = -1;
            return (Graphics.cellData[targetY][targetX][0] + 20000);
        }
        // Type 6 with data[3] under 10 fills ScriptRunner.args and returns 10, after which
        // updateFrame calls startScript(-1); args[0] is 4700 + data[4] when data[4] is non-zero,
        // else 4501 + data[3], so data[3] 2 gives 4503. With data[3] 10 or more the rest of the
        // chain is skipped and the cell blocks.
        if (Graphics.cellTypes[targetY][targetX] == 6) {
            if (Graphics.cellData[targetY][targetX][3] < 10) {
                ScriptRunner.currentUnit = -1;
                ScriptRunner.args[4] = (short) Graphics.cellData[targetY][targetX][0];
                ScriptRunner.args[8] = (short) targetX;
                ScriptRunner.args[9] = (short) targetY;
                if (Graphics.cellData[targetY][targetX][4] != 0) {
                    ScriptRunner.args[0] = (short) (4700 + Graphics.cellData[targetY][targetX][4]);
                } else {
                    ScriptRunner.args[0] = (short) (4501 + Graphics.cellData[targetY][targetX][3]);
                }
                ScriptRunner.args[1] = 0;
                ScriptRunner.args[2] = (short) Graphics.cellData[targetY][targetX][1];
                ScriptRunner.args[3] = (short) Graphics.cellData[targetY][targetX][2];
                return 10;
            }
        } else if ((direction == 1) && (targetY > 0) && (Graphics.cellTypes[targetY - 1][targetX] == 12)) {
            ScriptRunner.args[0] = (short) (4550 + Graphics.cellData[targetY - 1][targetX][1]);
            ScriptRunner.args[1] = (short) Graphics.cellData[targetY - 1][targetX][0];
            ScriptRunner.args[2] = (short) (targetY - 1);
            ScriptRunner.args[3] = (short) targetX;
            return 11;
        } else if ((direction == 0) && (targetY > 0) && (Graphics.cellTypes[targetY - 1][targetX] == 12)) {
            ScriptRunner.args[0] = (short) (4550 + Graphics.cellData[targetY - 1][targetX][1]);
            ScriptRunner.args[1] = (short) Graphics.cellData[targetY - 1][targetX][0];
            ScriptRunner.args[2] = (short) (targetY - 1);
            ScriptRunner.args[3] = (short) targetX;
            return 11;
        } else if (Graphics.cellTypes[targetY][targetX] == 9) {
            ScriptRunner.currentUnit = -1;
            GameState2.cellAttrs[127] = (byte) Graphics.cellData[targetY][targetX][0];
            return 12;
        } else if (Graphics.cellTypes[targetY][targetX] == 13) {
            GameState2.heights[0] = (short) Graphics.cellData[targetY][targetX][0];
            GameState2.heights[1] = (short) Graphics.cellData[targetY][targetX][1];
            GameState2.heights[2] = (short) Graphics.cellData[targetY][targetX][2];
            GameState2.heights[3] = (short) Graphics.cellData[targetY][targetX][3];
            GameState2.heights[4] = (short) Graphics.cellData[targetY][targetX][5];
            return 13;
        } else if (Graphics.decorTiles[targetY][targetX] == 0) {
            // The four world-map quarters wrap into each other at their edges
            if (GameState2.stage <= 3) {
                // Stepping right onto x 122 in stage 0 or 2, or down onto y 122 in stage 0 or 1,
                // enters the neighbouring quarter 114 cells back, and the reverse edges at 5 add
                // 114; the leader moves here, but the returned value is still the plain step code.
                if ((GameState2.stage == 0) && (direction == 3) && (targetX == 122)) {
                    shiftMapOffset(1, -114, 0);
                } else if ((GameState2.stage == 1) && (direction == 2) && (targetX == 5)) {
                    shiftMapOffset(0, 114, 0);
                } else if ((GameState2.stage == 2) && (direction == 3) && (targetX == 122)) {
                    shiftMapOffset(3, -114, 0);
                } else if ((GameState2.stage == 3) && (direction == 2) && (targetX == 5)) {
                    shiftMapOffset(2, 114, 0);
                } else if ((GameState2.stage == 0) && (direction == 0) && (targetY == 122)) {
                    shiftMapOffset(2, 0, -114);
                } else if ((GameState2.stage == 2) && (direction == 1) && (targetY == 5)) {
                    shiftMapOffset(0, 0, 114);
                } else if ((GameState2.stage == 1) && (direction == 0) && (targetY == 122)) {
                    shiftMapOffset(3, 0, -114);
                } else if ((GameState2.stage == 3) && (direction == 1) && (targetY == 5)) {
                    shiftMapOffset(1, 0, 114);
                }
            }
            // Facing 0 down gives step 2, 1 up gives 1, 2 left gives 3, 3 right gives 4.
            switch (direction) {
                case 0:
                    return 2;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 4;
            }
        }
        // Reached for cells that are neither walkable nor an event, including type 6 with data[3]
        // of 10 or more.
        return 0;
    }

    /**
     * One field frame: in phase 0 input becomes a new phase, any step in progress advances and the
     * cell reached is handled, the map and party are drawn, and phase codes above 4 are acted on;
     * a step started by input takes its first tick in this same call.
     */
    public static void updateFrame() {
        // Stays 0 unless the action button finds a frontRow-1 actor, and 0 then means idle.
        int phaseIndex = 0;
        GameState2.drawSprite();
        if (phase == 0) {
            // Direction bits are tested in the order up 1, down 2, left 4, right 8, so only the
            // first one held counts; facing is set before probing, so a blocked direction still
            // turns the leader.
            if ((GameState2.touchX & 1) != 0) {
                lastActivityTime = System.currentTimeMillis();
                idleTicks = 0;
                stepCountY = 0;
                stepCountX = 0;
                GameState2.players[0].gridZ = 1;
                phase = probeTile(1);
            } else if ((GameState2.touchX & 2) != 0) {
                lastActivityTime = System.currentTimeMillis();
                idleTicks = 0;
                stepCountY = 0;
                stepCountX = 0;
                GameState2.players[0].gridZ = 0;
                phase = probeTile(0);
            } else if ((GameState2.touchX & 4) != 0) {
                lastActivityTime = System.currentTimeMillis();
                idleTicks = 0;
                stepCountY = 0;
                stepCountX = 0;
                GameState2.players[0].gridZ = 2;
                phase = probeTile(2);
            } else if ((GameState2.touchX & 8) != 0) {
                lastActivityTime = System.currentTimeMillis();
                idleTicks = 0;
                stepCountY = 0;
                stepCountX = 0;
                GameState2.players[0].gridZ = 3;
                phase = probeTile(3);
            } else if (GameState2.consumeFlag(23) == true) {
                lastActivityTime = System.currentTimeMillis();
                phase = probeTile(GameState2.players[0].gridZ);
                // Facing a walkable or blocked tile with the action button never starts a step.
                // The result becomes the first frontRow-1 actor's script (ids 0..11 map to 3150..3161
                // and ids 480..509 map to 3170..3199), or 0 if none is found.
                if (phase <= 4) {
                    for (int i = 1; i < 12; i++) {
                        if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].frontRow == 1)) {
                            if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].turnState <= 11)) {
                                phaseIndex = GameState2.players[i].turnState + 3150;
                                break;
                            } else if ((GameState2.players[i].turnState >= 480) && (GameState2.players[i].turnState <= 509)) {
                                phaseIndex = (GameState2.players[i].turnState + 3170) - 480;
                                break;
                            }
                        }
                    }
                    phase = phaseIndex;
                }
            } else if (GameState2.consumeFlag(4) == true) {
                lastActivityTime = System.currentTimeMillis();
                phase = 5;
            } else if (GameState2.consumeFlag(29) == true) {
                lastActivityTime = System.currentTimeMillis();
                phase = 5;
            } else if (GameState2.consumeFlag(47) == true) {
                lastActivityTime = System.currentTimeMillis();
                phase = 6;
            } else if (GameState2.consumeFlag(82) == true) {
                lastActivityTime = System.currentTimeMillis();
                phase = 7;
            }
        }
        // Step tick with the same rules as stepInDirection, except that the step code lives in
        // phase and finishing a tile sets phase to 0.
        if ((phase != 0) && (phase <= 4)) {
            lastActivityTime = System.currentTimeMillis();
            idleTicks++;
            switch (phase) {
                case 1:
                    stepCountY--;
                    if (stepCountY <= -stepSize) {
                        idleTicks = 0;
                        stepCountY = 0;
                        stepCountX = 0;
                        phase = 0;
                        GameState2.players[0].gridY--;
                    }
                    break;
                case 2:
                    stepCountY++;
                    if (stepCountY >= stepSize) {
                        idleTicks = 0;
                        stepCountY = 0;
                        stepCountX = 0;
                        phase = 0;
                        GameState2.players[0].gridY++;
                    }
                    break;
                case 3:
                    stepCountX--;
                    if (stepCountX <= -stepSize) {
                        idleTicks = 0;
                        stepCountY = 0;
                        stepCountX = 0;
                        phase = 0;
                        GameState2.players[0].gridX--;
                    }
                    break;
                case 4:
                    stepCountX++;
                    if (stepCountX >= stepSize) {
                        idleTicks = 0;
                        stepCountY = 0;
                        stepCountX = 0;
                        phase = 0;
                        GameState2.players[0].gridX++;
                    }
                    break;
            }
            GameState2.players[0].moveOffsetX = (1.0f * stepCountX) / stepSize;
            GameState2.players[0].moveOffsetY = (1.0f * stepCountY) / stepSize;
            for (int i = 1; i < GameState2.activeCount; i++) {
                if (GameState2.players[GameState2.activeSlots[i]].pendingAction != -1) {
                    GameState2.players[GameState2.activeSlots[i]].gridZ = GameState2.players[GameState2.activeSlots[i]].pendingAction;
                    switch (GameState2.players[GameState2.activeSlots[i]].gridZ) {
                        case 0:
                            GameState2.players[GameState2.activeSlots[i]].moveOffsetY = (1.0f * idleTicks) / stepSize;
                            if (phase == 0) {
                                GameState2.players[GameState2.activeSlots[i]].gridY++;
                            }
                            break;
                        case 1:
                            GameState2.players[GameState2.activeSlots[i]].moveOffsetY = ((1.0f * idleTicks) / stepSize) * -1;
                            if (phase == 0) {
                                GameState2.players[GameState2.activeSlots[i]].gridY--;
                            }
                            break;
                        case 2:
                            GameState2.players[GameState2.activeSlots[i]].moveOffsetX = ((1.0f * idleTicks) / stepSize) * -1;
                            if (phase == 0) {
                                GameState2.players[GameState2.activeSlots[i]].gridX--;
                            }
                            break;
                        case 3:
                            GameState2.players[GameState2.activeSlots[i]].moveOffsetX = (1.0f * idleTicks) / stepSize;
                            if (phase == 0) {
                                GameState2.players[GameState2.activeSlots[i]].gridX++;
                            }
                            break;
                    }
                }
            }
            // Everything in this block runs once per tile walked, not once per tick.
            if (phase == 0) {
                // rank goes up once per tile walked through updateFrame; stepInDirection does not
                // touch it.
                GameState2.rank++;
                for (int i = 0; i < GameState2.activeCount; i++) {
                    Character character = GameState2.players[GameState2.activeSlots[i]];
                    float f = GameState2.players[GameState2.activeSlots[i]].moveOffsetY = 0.0f;
                    character.moveOffsetX = f;
                }
                // Both count down by one per tile and stop at 0; nextPieceRot also thins the
                // encounter tally below.
                if (GameState2.nextPiece > 0) {
                    GameState2.nextPiece--;
                }
                if (GameState2.nextPieceRot > 0) {
                    GameState2.nextPieceRot--;
                }
                // Same backward shift of queued moves as in stepInDirection.
                GameState2.players[GameState2.activeSlots[0]].pendingAction = GameState2.players[0].gridZ;
                for (int i = GameState2.activeCount - 1; i > 0; i--) {
                    GameState2.players[GameState2.activeSlots[i]].pendingAction = GameState2.players[GameState2.activeSlots[i - 1]].pendingAction;
                }
                // Landing on a type-15 cell shifts slots 0 to 3 by the cell's target minus the
                // leader's position before any tile handling, so the handling below reads the
                // destination cell.
                if (Graphics.cellTypes[GameState2.players[0].gridY][GameState2.players[0].gridX] == 15) {
                    int deltaX = Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][0] - GameState2.players[0].gridX;
                    int deltaY = Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][1] - GameState2.players[0].gridY;
                    for (int j = 0; j < 4; j++) {
                        if (GameState2.players[j].turnState >= 0) {
                            GameState2.players[j].gridX += deltaX;
                            GameState2.players[j].gridY += deltaY;
                        }
                    }
                }
                // Set when the tile under the leader started something that rules out an encounter
                boolean tileHandled;
                // Special overlay cells come first; if they changed any member, the cell switch
                // and the tally are skipped and lastTileX, lastTileY keep their earlier values.
                if (handleSpecialTiles() == true) {
                    tileHandled = true;
                } else {
                    lastTileX = GameState2.players[0].gridX;
                    lastTileY = GameState2.players[0].gridY;
                    if (Graphics.cellTypes[lastTileY][lastTileX] == 0) {
                        tileHandled = false;
                    } else {
                        switch (Graphics.cellTypes[lastTileY][lastTileX]) {
                            case 1:
                                // Type 1 is a warp cell; data[4] 28 plays sound 28 first.
                                if (Graphics.cellData[lastTileY][lastTileX][4] == 28) {
                                    SoundPlayer.playSe(28);
                                    GameState2.updateActivePlayers(1);
                                }
                                // Same column 7 and same stage tile id: a 300 ms fade out and in
                                // (fadeKind 4, then [5] 3) with the music kept and no stage event;
                                // otherwise 660 ms fades (2, then 1), the music stopped and the
                                // stage event resent.
                                if ((PartyData.commandRows[GameState2.stage][7] == PartyData.commandRows[Graphics.cellData[lastTileY][lastTileX][0]][7]) && (StageRenderer.stageTileId() == StageRenderer.stageTile(Graphics.cellData[lastTileY][lastTileX][0]))) {
                                    pendingWarp[4] = 0;
                                    pendingWarp[5] = 3;
                                    fadeKind = 4;
                                } else {
                                    pendingWarp[4] = 1;
                                    pendingWarp[5] = 1;
                                    fadeKind = 2;
                                    SoundPlayer.stopBgm();
                                }
                                // [6] is not set here, so effect 1 only appears if
                                // applyPendingWarp finds that column 7 or 8 differs.
                                pendingWarp[0] = Graphics.cellData[lastTileY][lastTileX][0];
                                pendingWarp[1] = Graphics.cellData[lastTileY][lastTileX][1];
                                pendingWarp[2] = Graphics.cellData[lastTileY][lastTileX][2];
                                pendingWarp[3] = Graphics.cellData[lastTileY][lastTileX][3];
                                pendingWarp[7] = Graphics.cellData[lastTileY][lastTileX][5];
                                // Phase 9 runs the fade-out, which sets selectedIndex to 2 once
                                // fully black.
                                phase = 9;
                                GameState2.touchPos[0] = GameState2.touchPos[1] = -1;
                                startTime = System.currentTimeMillis();
                                GameState2.clearCounters();
                                tileHandled = true;
                                break;
                            // Type 4 starts script data[0] at the end of this call through the
                            // 20000 range.
                            case 4:
                                ScriptRunner.currentUnit = -1;
                                phase = Graphics.cellData[lastTileY][lastTileX][0] + 20000;
                                tileHandled = true;
                                break;
                            // Type 7 changes the stage number in place with no reload, spawning
                            // effect 1 only when data[1] is 1 and the value differs;
                            // encounterThreshold is not recomputed, while the battle roll below
                            // uses the new stage, and the step still counts.
                            case 7:
                                boolean enterMap = false;
                                if (Graphics.cellData[lastTileY][lastTileX][1] == 1) {
                                    if (GameState2.stage != Graphics.cellData[lastTileY][lastTileX][0]) {
                                        enterMap = true;
                                    }
                                }
                                GameState2.stage = (short) Graphics.cellData[lastTileY][lastTileX][0];
                                if (enterMap == true) {
                                    EffectManager.spawn(1, new IntRect(0, 0, 0, 0));
                                }
                                tileHandled = false;
                                break;
                            // Type 8 does the same for mode, which chooses the mapIndexTable row
                            // used for stages below 10.
                            case 8:
                                boolean changeMode = false;
                                if (Graphics.cellData[lastTileY][lastTileX][1] == 1) {
                                    if (GameState2.mode != Graphics.cellData[lastTileY][lastTileX][0]) {
                                        changeMode = true;
                                    }
                                }
                                GameState2.mode = (byte) Graphics.cellData[lastTileY][lastTileX][0];
                                if (changeMode == true) {
                                    EffectManager.spawn(1, new IntRect(0, 0, 0, 0));
                                }
                                tileHandled = false;
                                break;
                            default:
                                tileHandled = false;
                                break;
                        }
                    }
                }
                // How much a tile adds depends on nextPieceRot, already lowered above: over 299
                // only even values count, 180 to 299 skip multiples of 3, 20 to 179 skip values
                // with remainder 2 mod 5, and 19 or less always count; so 181 counts and 180 does
                // not.
                if ((tileHandled == false) && (encounterThreshold > 0)) {
                    if (GameState2.nextPieceRot > 299) {
                        if (GameState2.nextPieceRot % 2 == 0) {
                            GameState2.coins++;
                        }
                    } else if (GameState2.nextPieceRot > 179) {
                        if (GameState2.nextPieceRot % 3 != 0) {
                            GameState2.coins++;
                        }
                    } else if ((GameState2.nextPieceRot <= 19) || (GameState2.nextPieceRot % 5 != 2)) {
                        GameState2.coins++;
                    }
                    // Inside these stage areas the tally is held one below the threshold, so no
                    // encounter fires there but the first counted step outside can; threshold 15
                    // on stage 85 at y 51 keeps coins at 14.
                    if ((GameState2.stage == 73) && (GameState2.coins >= encounterThreshold) && (GameState2.players[0].gridX >= 17) && (GameState2.players[0].gridX <= 29) && (GameState2.players[0].gridY >= 32) && (GameState2.players[0].gridY <= 41)) {
                        GameState2.coins = encounterThreshold - 1;
                    }
                    if ((GameState2.stage == 85) && (GameState2.coins >= encounterThreshold) && (GameState2.players[0].gridY >= 51)) {
                        GameState2.coins = encounterThreshold - 1;
                    }
                    if ((GameState2.stage == 199) && (GameState2.coins >= encounterThreshold) && (GameState2.players[0].gridY <= 45)) {
                        GameState2.coins = encounterThreshold - 1;
                    }
                    // The battle stage comes from special rolls for stages 73 to 75, 174, 175 and
                    // 232, else for stages below 10 a mapIndexTable entry picked by
                    // randomBelow(12) in the mode's row, else column 10 plus randomBelow(10) of
                    // the stage row.
                    if (GameState2.coins >= encounterThreshold) {
                        int battleStage;
                        if (((GameState2.stage >= 73) && (GameState2.stage <= 75)) && (GameState2.flags[74] > 0)) {
                            battleStage = StageRenderer.randomBelow(4) + 83;
                        } else if ((GameState2.stage == 174) && (StageRenderer.isFlagSet(136) == true) && (StageRenderer.isFlagSet(221) == true) && (StageRenderer.randomBelow(7) <= 1)) {
                            battleStage = 402;
                        } else if ((GameState2.stage == 175) && (StageRenderer.isFlagSet(136) == true) && (StageRenderer.isFlagSet(223) == true) && (StageRenderer.randomBelow(7) <= 1)) {
                            battleStage = 403;
                        } else if ((GameState2.stage == 232) && (StageRenderer.isFlagSet(232) == true) && (StageRenderer.randomBelow(4) == 1)) {
                            battleStage = 434;
                        } else if (GameState2.stage < 10) {
                            battleStage = PartyData.mapIndexTable[GameState2.mode][StageRenderer.randomBelow(12)];
                        } else {
                            battleStage = PartyData.commandRows[GameState2.stage][10 + StageRenderer.randomBelow(10)];
                        }
                        BattleController.stageInfo[0] = battleStage;
                        // stageInfo[0] is written before this check, so it holds the rolled stage
                        // even when the battle is dropped below.
                        int danger = GameState2.averageCellValue(battleStage);
                        // When nextPieceRot is running and the rolled battle is weak enough, the
                        // battle is dropped and coins go down instead, never below 0. For example,
                        // with averageLevel 20, danger 28 and nextPieceRot 300, 28 <= 28, so coins
                        // drop by 6.
                        if (GameState2.nextPieceRot >= 400 && (danger <= GameState2.averageLevel + 10)) {
                            GameState2.coins -= 8;
                            if (GameState2.coins < 0) {
                                GameState2.coins = 0;
                            }
                        } else if (GameState2.nextPieceRot >= 280 && (danger <= GameState2.averageLevel + 8)) {
                            GameState2.coins -= 6;
                            if (GameState2.coins < 0) {
                                GameState2.coins = 0;
                            }
                        } else if (GameState2.nextPieceRot >= 90 && (danger <= GameState2.averageLevel + 6)) {
                            GameState2.coins -= 5;
                            if (GameState2.coins < 0) {
                                GameState2.coins = 0;
                            }
                        } else if (GameState2.nextPieceRot > 0 && (danger <= GameState2.averageLevel + 3)) {
                            GameState2.coins -= 4;
                            if (GameState2.coins < 0) {
                                GameState2.coins = 0;
                            }
                        } else if (GameState2.nextPieceRot > 0 && (StageRenderer.randomBelow(3) == 1)) {
                            GameState2.coins -= 2;
                            if (GameState2.coins < 0) {
                                GameState2.coins = 0;
                            }
                        } else {
                            // The music position is saved in shakeCount before the music is
                            // stopped.
                            GameState2.shakeCount = SoundPlayer.getBgmPosition();
                            SoundPlayer.stopBgm();
                            GameState2.selectedIndex = 20;
                            // Stage 1 while flag 1 is clear always fights battle stage 0,
                            // overriding the roll.
                            if (StageRenderer.isFlagSet(1) == false) {
                                if (GameState2.stage == 1) {
                                    BattleController.stageInfo[0] = 0;
                                }
                            }
                            BattleController.startBattle();
                        }
                    }
                }
            }
        }
        // The camera follows the leader, sub-tile offset included, after all movement of this
        // frame.
        Graphics.cameraX = GameState2.players[0].gridX;
        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
        Graphics.cameraY = GameState2.players[0].gridY;
        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
        Graphics.setTintFixed(65536, 65536, 65536);
        Graphics.setAlpha(255);
        Graphics.setBlendMode(0);
        // Map layers and shadows take 0 when settings[6] is 0 and 1 for any other value.
        Graphics.drawMapLayers((GameState2.settings[6] == 0) ? 0 : 1);
        Graphics.drawMapUnits();
        Graphics.drawUnitSprites(1);
        Graphics.drawMapShadows((GameState2.settings[6] == 0) ? 0 : 1);
        Graphics.drawAuraRing(0);
        EffectManager.drawLayer(1);
        // Idle pose: 3000 ms after the last activity each present member of slots 0 to 3 is drawn
        // raised, each slot starting 180 ms after the one before.
        if ((System.currentTimeMillis() - lastActivityTime) >= 3000L) {
            // Holding lastActivityTime at most 20000 ms back keeps the idle span, and the int cast
            // below, bounded; delay is capped at 500 in any case.
            if ((System.currentTimeMillis() - lastActivityTime) > 20000L) {
                lastActivityTime = System.currentTimeMillis() - 20000L;
            }
            for (int i = 0; i < 4; i++) {
                // Height is |78 sin(delay / 6 degrees)| after capping at 500 and adding 40: a
                // member just starting uses 40 / 6, about 6.7 degrees, about 9 units up; at the
                // cap 540 / 6 = 90 degrees gives the full 78, held from then on. The member is
                // drawn at x = slot * 105, y = 400 minus that height.
                int delay = (int) (((System.currentTimeMillis() - lastActivityTime) - 3000L) - (i * 180));
                if (delay >= 0) {
                    if (delay > 500) {
                        delay = 500;
                    }
                    delay += 40;
                    int y = (int) (78.0d * Math.sin(((delay / 6.0f) / 180.0f) * 3.141592653589793d));
                    y = Math.abs(y);
                    if (GameState2.players[i].turnState >= 0) {
                        GameState2.players[i].setDrawPos(i * 105, 400 - y);
                    }
                }
            }
        }
        EffectManager.drawLayer(2);
        // Idle and walking phases end the frame here; everything after handles a dispatched phase.
        if (phase <= 4) {
            return;
        }
        // Menu phases go back to 0 before the menu opens, so the field is idle when it resumes.
        if (phase == 5) {
            phase = 0;
            GameMenu.enterMenu(0);
        } else if (phase == 6) {
            phase = 0;
            // touchPos[1] is 4 when resetGame found bit 0 of the stage's column 4 clear; then
            // phase 6 returns to the title with selectedIndex 10 instead of opening menu 1.
            if (GameState2.touchPos[1] == 4) {
                GameSceneController.resetToTitle();
                GameState2.selectedIndex = 10;
            } else {
                GameMenu.enterMenu(1);
            }
        } else if (phase == 7) {
            phase = 0;
            GameMenu.enterMenu(6);
        } else if (phase == 9) {
            // The black overlay is drawn through a zero tint, and the tint is restored to white
            // after the switch so later draws are not darkened.
            fadeElapsed = (int) (System.currentTimeMillis() - startTime);
            Graphics.setBlendMode(0);
            Graphics.setTintRgb(0.0f, 0.0f, 0.0f);
            switch (fadeKind) {
                case 1: {
                    // Fade-in that stays fully black for 100 ms and is clear at 760 ms: at 430 ms
                    // alpha is 330 / 660 = 0.5 and the overlay is half opaque; the completing
                    // frame draws no overlay and calls resetGame.
                    float alpha = (1.0f * (fadeElapsed - 100)) / 660.0f;
                    if (alpha < 0.0f) {
                        alpha = 0.0f;
                    }
                    if (alpha > 1.0f) {
                        alpha = 1.0f;
                    }
                    Graphics.setAlpha(1.0f - alpha);
                    if (alpha >= 1.0f) {
                        fadeKind = 0;
                        resetGame();
                    } else {
                        Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    }
                    break;
                }
                case 2: {
                    // Fade-out over 660 ms; the overlay keeps being drawn fully black after
                    // selectedIndex becomes 2, so the screen stays dark until control moves on.
                    float alpha = (1.0f * fadeElapsed) / 660.0f;
                    if (alpha < 0.0f) {
                        alpha = 0.0f;
                    }
                    if (alpha > 1.0f) {
                        alpha = 1.0f;
                    }
                    Graphics.setAlpha(alpha);
                    if (alpha >= 1.0f) {
                        GameState2.selectedIndex = 2;
                    }
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    break;
                }
                case 3: {
                    // As kind 1 but over 300 ms with no initial hold.
                    float alpha = (1.0f * fadeElapsed) / 300.0f;
                    if (alpha < 0.0f) {
                        alpha = 0.0f;
                    }
                    if (alpha > 1.0f) {
                        alpha = 1.0f;
                    }
                    Graphics.setAlpha(1.0f - alpha);
                    if (alpha >= 1.0f) {
                        fadeKind = 0;
                        resetGame();
                    } else {
                        Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    }
                    break;
                }
                case 4: {
                    // As kind 2 but over 300 ms.
                    float alpha = (1.0f * fadeElapsed) / 300.0f;
                    if (alpha < 0.0f) {
                        alpha = 0.0f;
                    }
                    if (alpha > 1.0f) {
                        alpha = 1.0f;
                    }
                    Graphics.setAlpha(alpha);
                    if (alpha >= 1.0f) {
                        GameState2.selectedIndex = 2;
                    }
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    break;
                }
                default:
                    phase = 0;
                    break;
            }
            Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
        } else if (phase == 10) {
            ScriptRunner.startScript(-1);
            GameState2.selectedIndex = 5;
        } else if (phase == 11) {
            ScriptRunner.startScript(-1);
            GameState2.selectedIndex = 5;
        } else if (phase == 12) {
            ScriptRunner.startScript(3127);
            GameState2.selectedIndex = 5;
        } else if (phase == 13) {
            ScriptRunner.startScript(3200);
            GameState2.selectedIndex = 5;
        } else if ((phase >= 100) && (phase <= 399)) {
            ShopScreen.open(phase - 100);
            ShopScreen.hasDiscount = false;
            GameState2.selectedIndex = 6;
        } else if ((phase >= 3000) && (phase <= 3127)) {
            ScriptRunner.startScript(phase);
            GameState2.selectedIndex = 5;
        } else if ((phase >= 3150) && (phase <= 3199)) {
            ScriptRunner.startScript(phase);
            GameState2.selectedIndex = 5;
        } else if ((phase >= 5100) && (phase <= 5299)) {
            ShopScreen.open(phase - 100);
            ShopScreen.hasDiscount = false;
            GameState2.selectedIndex = 6;
        } else if ((phase >= 10000) && (phase <= 12999)) {
            ScriptRunner.startScript(phase - 10000);
            GameState2.selectedIndex = 5;
        } else if ((phase >= 20000) && (phase <= 29999)) {
            ScriptRunner.currentUnit = -1;
            ScriptRunner.startScript(phase - 20000);
            GameState2.selectedIndex = 5;
        } else if ((phase >= 30000) && (phase <= 30009)) {
            ScriptRunner.currentUnit = -1;
            ScriptRunner.startScript(phase - 25420);
            GameState2.selectedIndex = 5;
        } else if ((phase >= 40000) && (phase <= 49999)) {
            ScriptRunner.startScript(phase - 40000);
            GameState2.selectedIndex = 5;
        } else {
            phase = 0;
        }
    }

    /**
     * Same setup as startEncounter, but the destination comes from heights, which a type-13 cell
     * filled in probeTile: stage, x, y, facing and mode, the mode cast to byte so a wrapped
     * negative skips the override.
     */
    public static void resumeEncounter() {
        if (GameState2.lastKey == 2) {
            GameState2.lastKey = 0;
        }
        Graphics.cameraX = GameState2.players[0].gridX;
        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
        Graphics.cameraY = GameState2.players[0].gridY;
        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
        GameState2.players[0].gridZ = 0;
        GameState2.updateActivePlayers(1);
        counters[0] = counters[1] = counters[2] = counters[3] = 0;
        pendingWarp[0] = GameState2.heights[0];
        pendingWarp[1] = GameState2.heights[1];
        pendingWarp[2] = GameState2.heights[2];
        // Unlike startEncounter, the warp's facing comes from heights[3], although the leader
        // faces down until the warp is applied.
        pendingWarp[3] = GameState2.heights[3];
        pendingWarp[7] = (byte) GameState2.heights[4];
        SoundPlayer.stopBgm();
        pendingWarp[4] = 1;
        pendingWarp[5] = 1;
        pendingWarp[6] = 1;
        GameState2.touchPos[0] = GameState2.touchPos[1] = -1;
        GameState2.selectedIndex = 12;
        startTime = GameState2.now();
        GameState2.clearCounters();
    }

    /**
     * Intro animation timed from the startTime set by startEncounter or resumeEncounter: after a
     * 300 ms wait the party drifts upward with effect 20 trailing the leader, the screen darkens
     * from 1000 to 1500 ms, and then the encounter rate and tally are reset and selectedIndex
     * becomes 2.
     */
    public static void updateIntroFade() {
        // elapsed is negative during the first 300 ms and capped at 20000.
        int elapsed = (int) ((GameState2.now() - startTime) - 300);
        if (elapsed > 20000) {
            elapsed = 20000;
        }
        if (elapsed < 0) {
            counters[0] = 0;
        } else {
            // counters[0] is the 50 ms tick, so 275 ms gives tick 5.
            counters[0] = elapsed / 50;
        }
        GameState2.drawSprite();
        if (elapsed >= 0 && elapsed < 1200) {
            // Sound 29 plays once, guarded by counters[2], which the encounter setup zeroed.
            if (counters[2] == 0) {
                SoundPlayer.playSe(29);
                counters[2] = 1;
            }
            for (int i = 0; i < 4; i++) {
                if (GameState2.players[i].turnState >= 0) {
                    // The offset change accumulates every frame and grows with time, so members
                    // speed up as they rise; slot i starts 0.05 later, that is 60 ms. At 600 ms
                    // the leader loses 0.5 of a tile this frame and slot 2 loses 0.4.
                    float y = elapsed / 1200.0f;
                    y -= 0.05f * i;
                    if (y > 0.0f) {
                        GameState2.players[i].moveOffsetY -= y;
                    }
                    // Effect 20 spawns at most once per 50 ms tick, at x 210 plus randomSigned(16)
                    // and a y that follows the leader's rising offset; because counters[1] starts
                    // at 0, the first spawn is at tick 1, 50 ms.
                    if (i == 0 && counters[1] < counters[0]) {
                        int rx = 210 + StageRenderer.randomSigned(16);
                        int ry = 210 + ((int) (32.0f * GameState2.players[0].moveOffsetY));
                        EffectManager.spawn(20, new IntRect(rx, ry, 64, 64), 2, 1, 0);
                        counters[1] = counters[0];
                    }
                }
            }
        }
        Graphics.setTintFixed(65536, 65536, 65536);
        Graphics.setAlpha(255);
        Graphics.setBlendMode(0);
        Graphics.drawMapLayers((GameState2.settings[6] == 0) ? 0 : 1);
        Graphics.drawMapUnits();
        Graphics.drawUnitSprites(0);
        Graphics.drawMapShadows((GameState2.settings[6] == 0) ? 0 : 1);
        EffectManager.drawLayer(1);
        EffectManager.drawLayer(2);
        Graphics.drawAuraRing(0);
        // The black overlay fades in between 1000 and 1500 ms, 1250 giving alpha 0.5, and the
        // early return skips the reset below.
        if (elapsed > 1000 && elapsed < 1500) {
            Graphics.fillRectBlack(-2.0f, -2.0f, 424.0f, 424.0f, (1.0f * (elapsed - 1000)) / 500.0f);
            return;
        }
        // From 1500 ms on, every call redraws full black and repeats the reset: sprite 86 cleared,
        // offsets zeroed and tally restarted.
        if (elapsed >= 1500) {
            Graphics.fillRectBlack(-2.0f, -2.0f, 424.0f, 424.0f, 1.0f);
            GameState2.sprites[86].animId = -1;
            GameState2.sprites[86].direction = 0;
            GameState2.sprites[86].countY = GameState2.sprites[86].countX = 0;
            for (int i = 0; i < 4; i++) {
                if (GameState2.players[i].turnState >= 0) {
                    GameState2.players[i].moveOffsetY = 0.0f;
                }
            }
            computeEncounterRate();
            GameState2.coins = 0;
            GameState2.selectedIndex = 2;
        }
    }

    /**
     * Handles overlay cells under the leader on stages 116 to 119, 199 and 216 by lowering
     * knockoutTimer and spCurrent of present members and possibly setting status bits; returns
     * true only if some member changed, which makes updateFrame skip the normal cell handling and
     * the encounter tally for that step.
     */
    public static boolean handleSpecialTiles() {
        boolean stageChanged = false;
        // The stage tests are disjoint, so at most one block runs per call.
        if ((GameState2.stage >= 116) && (GameState2.stage <= 119)) {
            if (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] >= 90) {
                GameState2.updateActivePlayers(1);
                if (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] == 90) {
                    EffectManager.spawn(88, new IntRect(0, 0, 0, 0), 0, 0);
                }
                // Overlay 90 spawns effect 88 variant 0 with tier 0, 92 variant 1 with tier 1, 94
                // variant 2 with tier 2; other values of 90 or more run with tier 0 and no effect
                // 88.
                int tier = 0;
                if (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] == 92) {
                    EffectManager.spawn(88, new IntRect(0, 0, 0, 0), 1, 0);
                    tier = 1;
                }
                if (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] == 94) {
                    EffectManager.spawn(88, new IntRect(0, 0, 0, 0), 2, 0);
                    tier = 2;
                }
                for (int i = 0; i < 4; i++) {
                    // For slots 0 to 3 knockoutTimer loses a third plus one unless randomBelow(7)
                    // returns 3, but is raised back to 1, so this never brings it to 0: 30 becomes
                    // 19, and 1 drops to 0 and returns to 1.
                    if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                        if (StageRenderer.randomBelow(7) != 3) {
                            GameState2.players[i].knockoutTimer -= (GameState2.players[i].knockoutTimer / 3 + 1);
                            if (GameState2.players[i].knockoutTimer <= 0) {
                                GameState2.players[i].knockoutTimer = 1;
                            }
                            stageChanged = true;
                        }
                        if (StageRenderer.randomBelow(3) == 1) {
                            // spCurrent loses maxHp / 6, floored at 0.
                            GameState2.players[i].spCurrent -= (GameState2.players[i].maxHp / 6);
                            if (GameState2.players[i].spCurrent <= 0) {
                                GameState2.players[i].spCurrent = 0;
                            }
                            stageChanged = true;
                        }
                        // Status bit 1 needs tier 1 or 2; bit 2 is only tried when the first roll
                        // or tier test fails and needs tier 2, and loadTextures(1) runs only when
                        // a bit is newly set.
                        if ((StageRenderer.randomBelow(3) == 1) && (tier > 0)) {
                            if ((GameState2.players[i].statusBits & 1) == 0) {
                                GameState2.players[i].statusBits |= 1;
                                GameState2.players[i].loadTextures(1);
                                stageChanged = true;
                            }
                        } else if ((StageRenderer.randomBelow(3) == 1) && (tier >= 2)) {
                            if ((GameState2.players[i].statusBits & 2) == 0) {
                                GameState2.players[i].statusBits |= 2;
                                GameState2.players[i].loadTextures(1);
                                stageChanged = true;
                            }
                        }
                    }
                }
                // Slots 4 to 11 take lighter effects: a fifth plus one of knockoutTimer, maxHp / 8
                // of spCurrent, and status rolls on larger ranges.
                for (int i = 4; i < 12; i++) {
                    if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                        if (StageRenderer.randomBelow(3) != 1) {
                            GameState2.players[i].knockoutTimer -= (GameState2.players[i].knockoutTimer / 5 + 1);
                            if (GameState2.players[i].knockoutTimer <= 0) {
                                GameState2.players[i].knockoutTimer = 1;
                            }
                            stageChanged = true;
                        }
                        if (StageRenderer.randomBelow(4) == 1) {
                            GameState2.players[i].spCurrent -= (GameState2.players[i].maxHp / 8);
                            if (GameState2.players[i].spCurrent <= 0) {
                                GameState2.players[i].spCurrent = 0;
                            }
                            stageChanged = true;
                        }
                        if ((StageRenderer.randomBelow(6) == 1) && (tier > 0)) {
                            if ((GameState2.players[i].statusBits & 1) == 0) {
                                GameState2.players[i].statusBits |= 1;
                                GameState2.players[i].loadTextures(1);
                                stageChanged = true;
                            }
                        } else if ((StageRenderer.randomBelow(8) == 1) && (tier >= 2)) {
                            if ((GameState2.players[i].statusBits & 2) == 0) {
                                GameState2.players[i].statusBits |= 2;
                                GameState2.players[i].loadTextures(1);
                                stageChanged = true;
                            }
                        }
                    }
                }
                // Sound 8 and effect 20 play whenever the overlay matched, even if no member
                // changed and the method returns false.
                SoundPlayer.playSe(8);
                EffectManager.spawn(20, new IntRect(210, 210, 56, 56), 0, 0);
            }
        }
        // Stage 199 reacts to overlays of 90 or more, with only 92 raising the tier; here bit 1
        // can be set at any tier and bit 2 needs tier 1.
        if ((GameState2.stage == 199) && (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] >= 90)) {
            GameState2.updateActivePlayers(1);
            if (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] == 90) {
                EffectManager.spawn(88, new IntRect(0, 0, 0, 0), 0, 0);
            }
            int tier = 0;
            if (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] == 92) {
                EffectManager.spawn(88, new IntRect(0, 0, 0, 0), 1, 0);
                tier = 1;
            }
            for (int i = 0; i < 4; i++) {
                if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                    if (StageRenderer.randomBelow(7) != 3) {
                        GameState2.players[i].knockoutTimer -= (GameState2.players[i].knockoutTimer / 3 + 1);
                        if (GameState2.players[i].knockoutTimer <= 0) {
                            GameState2.players[i].knockoutTimer = 1;
                        }
                        stageChanged = true;
                    }
                    if (StageRenderer.randomBelow(3) == 1) {
                        GameState2.players[i].spCurrent -= (GameState2.players[i].maxHp / 6);
                        if (GameState2.players[i].spCurrent <= 0) {
                            GameState2.players[i].spCurrent = 0;
                        }
                        stageChanged = true;
                    }
                    if ((StageRenderer.randomBelow(3) == 1) && (tier >= 0)) {
                        if ((GameState2.players[i].statusBits & 1) == 0) {
                            GameState2.players[i].statusBits |= 1;
                            GameState2.players[i].loadTextures(1);
                            stageChanged = true;
                        }
                    } else if ((StageRenderer.randomBelow(2) == 0) && (tier == 1)) {
                        if ((GameState2.players[i].statusBits & 2) == 0) {
                            GameState2.players[i].statusBits |= 2;
                            GameState2.players[i].loadTextures(1);
                            stageChanged = true;
                        }
                    }
                }
            }
            for (int i = 4; i < 12; i++) {
                if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                    if (StageRenderer.randomBelow(3) != 1) {
                        GameState2.players[i].knockoutTimer -= (GameState2.players[i].knockoutTimer / 5 + 1);
                        if (GameState2.players[i].knockoutTimer <= 0) {
                            GameState2.players[i].knockoutTimer = 1;
                        }
                        stageChanged = true;
                    }
                    if (StageRenderer.randomBelow(5) == 1) {
                        GameState2.players[i].spCurrent -= (GameState2.players[i].maxHp / 8);
                        if (GameState2.players[i].spCurrent <= 0) {
                            GameState2.players[i].spCurrent = 0;
                        }
                        stageChanged = true;
                    }
                    if ((StageRenderer.randomBelow(4) == 1) && (tier >= 0)) {
                        if ((GameState2.players[i].statusBits & 1) == 0) {
                            GameState2.players[i].statusBits |= 1;
                            GameState2.players[i].loadTextures(1);
                            stageChanged = true;
                        }
                    } else if ((StageRenderer.randomBelow(6) == 1) && (tier == 1)) {
                        if ((GameState2.players[i].statusBits & 2) == 0) {
                            GameState2.players[i].statusBits |= 2;
                            GameState2.players[i].loadTextures(1);
                            stageChanged = true;
                        }
                    }
                }
            }
            SoundPlayer.playSe(8);
            EffectManager.spawn(20, new IntRect(210, 210, 56, 56), 0, 0);
        }
        // Stage 216 overlays 88 to 93 set every present member of slots 0 to 11 whose
        // knockoutTimer is above 0 to knockoutTimer 1 and spCurrent 0 with no random rolls; a
        // member already at 1 and 0 counts as unchanged.
        if ((GameState2.stage == 216) && (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] >= 88)
                && (Graphics.overlayTiles[GameState2.players[0].gridY][GameState2.players[0].gridX] <= 93)) {
            GameState2.updateActivePlayers(1);
            EffectManager.spawn(88, new IntRect(0, 0, 0, 0), 0, 0);
            for (int i = 0; i < 12; i++) {
                if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                    if (GameState2.players[i].knockoutTimer > 1) {
                        GameState2.players[i].knockoutTimer = 1;
                        stageChanged = true;
                    }
                    if (GameState2.players[i].spCurrent > 0) {
                        GameState2.players[i].spCurrent = 0;
                        stageChanged = true;
                    }
                }
            }
            SoundPlayer.playSe(8);
            EffectManager.spawn(20, new IntRect(210, 210, 56, 56), 0, 0);
        }
        return stageChanged;
    }
}
