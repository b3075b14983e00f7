package jp.syvelor.android.game;

import jp.syvelor.android.els3.BattleEvents;
import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;
import jp.syvelor.android.els3.SoundPlayer;
import jp.syvelor.android.els3.SpellTable;

/**
 * The battle of scenes 20 and 21: its state, which BattleEvents, BattleAction, ActionPlanner and
 * EffectManager read, and its driver. FieldMover (random encounter) and ScriptRunner (opcode 35)
 * set stageInfo, switch to scene 20 and call startBattle. setupStage builds the stage, and
 * updateBattleFrame runs the turns until the battle goes back to the field or to the script.
 */
public final class BattleController {
    /**
     * The enemy side, filled by GameState2.resetAll. Slots 0 to 6 come from the et record; the
     * others take summoned units.
     */
    public static CombatUnit[] battleUnits = new CombatUnit[16];
    /** Turns finished so far. */
    public static int turn;
    /** 1 in a scripted battle (opcode 35), 0 in a random one. */
    public static int storyFlag;
    /**
     * [0] the battle id, the et record (FieldMover's roll or opcode 35's first word). [1] the BGM
     * track from opcode 35: -1 keeps the music, 0 takes track 11 (the first battle theme in
     * SoundPlayer.trackTitles). [2] is not read.
     */
    public static int[] stageInfo = new int[3];
    /**
     * The backdrop for StageRenderer.loadStage: the stage's map, the screen in its column 6 and the
     * mask type in bits 4 to 7 of its column 4, which Graphics.drawAuraRing reads the same way.
     */
    public static int[] stageParams = new int[3];
    /** Units in play that share an altId form a group; at most four groups. */
    public static int groupCount;
    public static int[] groupKinds = new int[4];
    /** One bit per unit slot of each group. */
    public static int[] groupIds = new int[4];
    public static int[] groupCounts = new int[4];
    /** Party members whose command ActionPlanner plans from their tactics. */
    public static int partyMask;
    public static boolean isBossStage;
    public static int battleResultType;
    /** Set by BattleAction when a member or a unit is knocked out. */
    public static boolean skipAnimation;
    /** Set by BattleAction when the party's retreat works. */
    public static boolean isRetreating;
    public static boolean isSpecialBattle;
    /** The member whose command is being chosen, or whose level-up is shown. */
    public static int activeSlot;
    /**
     * The command being chosen: [0] kind, [1] target mask, [2] party target, [3] scope (0 one
     * target, 1 a group, 2 all), [4] skill slot or item, [5] command cursor, [6] unit cursor.
     */
    public static int[] menuData = new int[8];
    /**
     * The step of the battle. GameRenderer draws the side panel by it: 10 command, 11 unit target,
     * 13 member target, 100 gold, 102 and 103 level-up.
     */
    public static int screenState;

    private static final String[] commandNames = {"攻撃", "魔法", "アイテム", "防御"};
    private static long startTime;
    private static int waitTime;
    /** Party members already reported knocked out. */
    private static int downMask;

    /**
     * Called with scene 20 set. A random battle (storyFlag 0) takes the track default. The
     * backdrop comes from the current stage's row.
     */
    public static void startBattle() {
        if (storyFlag == 0) {
            stageInfo[1] = 0;
        }
        stageParams[0] = PartyData.commandRows[GameState2.stage][0];
        stageParams[1] = PartyData.commandRows[GameState2.stage][6];
        stageParams[2] = (PartyData.commandRows[GameState2.stage][4] & 0xf0) >> 4;
        turn = 0;
        isRetreating = false;
        skipAnimation = false;
        downMask = 0;
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                downMask |= 1 << i;
            }
            GameState2.players[i].setDrawPos(i * 105 + 50, 370);
        }
        BattleEvents.clearEvents();
        EffectManager.clean();
        screenState = 0;
    }

    /**
     * Scene 20: the battle textures, the backdrop, the units of the et record (words 0 to 6 are ch
     * ids) and the music, then scene 21.
     */
    public static void setupStage() {
        loadBackground("b");
        Graphics.loadTextureFromResource("eff2", 11);
        StageRenderer.loadStage(stageParams[0], stageParams[1], stageParams[2]);
        for (int i = 0; i < 7; i++) {
            int id = GameState2.getWordFromBuffer(stageInfo[0], i);
            if (id > 0) {
                battleUnits[i].load(id);
                battleUnits[i].startEffect(1);
            }
        }
        placeUnits();
        updateGroups();
        if (stageInfo[1] != -1) {
            GameState2.module.postEventWithArg(2, stageInfo[1] > 0 ? stageInfo[1] : 11);
        }
        GameState2.selectedIndex = 21;
        startTime = GameState2.now();
    }

    /**
     * Scene 21, once per frame: draws the battle, then runs the current step. The party's
     * commands come first, then ActionPlanner and BattleEvents plan the rest, and the queue runs
     * one actor at a time: EventThread event 12 resolves the action, BattleAction plays it.
     */
    public static void updateBattleFrame() {
        int i;
        StageRenderer.updateScroll();
        for (i = 0; i < 16; i++) {
            battleUnits[i].draw();
        }
        EffectManager.drawLayer(1);
        for (i = 0; i < 4; i++) {
            GameState2.players[i].drawMini(i * 105, 322);
        }
        EffectManager.drawLayer(2);
        Graphics.fillRectBlack(0, 0, 420, 80, 0.4f);
        BattleEvents.drawEventMessages();

        switch (screenState) {
        case 0: // units appear
            if (GameState2.now() - startTime > 1000) {
                beginTurn();
            }
            break;

        case 10: // command of activeSlot
            Graphics.drawModeIcon(activeSlot * 105 + 40, 298, 16);
            Graphics.drawPanelFrame(300, 170, 120, 146, 3, 1.0f);
            for (i = 0; i < 5; i++) {
                if (i == menuData[5]) {
                    Graphics.drawSplitRect(304, 180 + i * 26, 112, 26, 0.15F, 0.28F, 0.45F, 0.35F, 0.55F, 0.75F);
                }
                // The last row leaves the member to its tactics.
                Graphics.drawShortText(312, 181 + i * 26, i < 4 ? commandNames[i] : PartyData.messageStrings[30 + GameState2.players[activeSlot].tacticsPoints], 0xffffff);
            }
            switch (StageRenderer.pollDirectionKey()) {
            case 19:
                menuData[5] = (menuData[5] + 4) % 5;
                break;
            case 20:
                menuData[5] = (menuData[5] + 1) % 5;
                break;
            default:
                if (GameState2.consumeFlag(23)) {
                    SoundPlayer.playSe(3);
                    chooseCommand();
                } else if (GameState2.consumeFlag(47)) {
                    // The rest of the party goes by tactics.
                    SoundPlayer.playSe(3);
                    for (i = activeSlot; i < 4; i++) {
                        partyMask |= 1 << i;
                    }
                    screenState = 20;
                } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    for (i = activeSlot - 1; i >= 0 && !canAct(i); i--) {
                    }
                    if (i >= 0) {
                        SoundPlayer.playSe(2);
                        activeSlot = i;
                        partyMask &= ~(1 << i);
                        GameState2.players[i].queuedActions[0] = 0;
                        menuData[5] = 0;
                    }
                }
                break;
            }
            break;

        case 11: // unit target
        case 13: // member target
            if (screenState == 13) {
                Graphics.drawModeIcon(menuData[2] * 105 + 40, 298, 16);
            }
            for (i = 0; i < 16; i++) {
                if (screenState == 11 && (menuData[1] & 1 << i) != 0 && inPlay(i)) {
                    Graphics.drawModeIcon(battleUnits[i].effectX - 12, battleUnits[i].posY - 26, 16);
                }
            }
            switch (StageRenderer.pollDirectionKey()) {
            case 19:
            case 21:
                aimNext(-1);
                break;
            case 20:
            case 22:
                aimNext(1);
                break;
            default:
                if (GameState2.consumeFlag(23)) {
                    SoundPlayer.playSe(3);
                    commit();
                } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    SoundPlayer.playSe(2);
                    screenState = 10;
                }
                break;
            }
            break;

        case 12: // skill list
        case 14: // item list
            switch (ItemListMenu.updateAndDraw()) {
            case 2:
                SoundPlayer.playSe(3);
                menuData[4] = ItemListMenu.results[1];
                if (screenState == 14) {
                    // Bit 0 of column 5 marks an item thrown at the enemy.
                    aim((GameTextData.intTable[menuData[4]][5] & 1) != 0, 0);
                    break;
                }
                GameState2.players[activeSlot].setSlot(2, menuData[4]);
                int skill = GameState2.players[activeSlot].tiles[menuData[4]].state;
                // Column 3 is the scope: 1 one target, 9 a group, 4 all, 0 none.
                int scope = SpellTable.entryTable[skill][3];
                if (scope == 0) {
                    menuData[1] = 0;
                    menuData[3] = 0;
                    commit();
                } else {
                    aim((SpellTable.entryTable[skill][0] & 0x10) != 0, scope == 1 ? 0 : scope == 9 ? 1 : 2);
                }
                break;
            case -1:
                SoundPlayer.playSe(2);
                screenState = 10;
                break;
            }
            break;

        case 20: { // planning
            // ActionPlanner clears [1] to [3] of every member, so the chosen commands are put back.
            int[][] chosen = new int[4][4];
            for (i = 0; i < 4; i++) {
                System.arraycopy(GameState2.players[i].queuedActions, 0, chosen[i], 0, 4);
            }
            ActionPlanner.planActions();
            for (i = 0; i < 4; i++) {
                if ((partyMask & 1 << i) == 0) {
                    System.arraycopy(chosen[i], 1, GameState2.players[i].queuedActions, 1, 3);
                }
            }
            BattleEvents.resetTargets();
            BattleEvents.planActions();
            BattleEvents.buildQueue();
            // A guard (kind 3, row 0) holds for the whole turn: BattleAction cuts the hits on a
            // guarding target (slotIds[0]).
            for (i = 0; i < 4; i++) {
                GameState2.players[i].slotIds[0] = (short) (GameState2.players[i].matrix[0][0] == 3 ? 1 : 0);
            }
            for (i = 0; i < 16; i++) {
                battleUnits[i].slotIds[0] = (short) (battleUnits[i].matrix[0][0] == 3 ? 1 : 0);
            }
            screenState = 21;
            break;
        }

        case 21: { // next actor
            BattleEvents.advanceQueue();
            if (BattleEvents.currentActor < 0) {
                screenState = 30;
                break;
            }
            int side = BattleEvents.currentActor <= 3 ? 0 : 1;
            int actor = side == 0 ? BattleEvents.currentActor : BattleEvents.currentActor - 10;
            switch (BattleEvents.actionData[0]) {
            case 1:
            case 6:
                BattleEvents.addEvent(1, side, actor, BattleEvents.actionData[0] == 6 ? 1 : 0);
                break;
            case 2:
                BattleEvents.addEvent(7, side, actor, BattleEvents.actionData[2]);
                break;
            case 3:
                BattleEvents.addEvent(4, side, actor, 0);
                break;
            case 4:
                BattleEvents.addEvent(8, side, actor, BattleEvents.actionData[2]);
                break;
            case 5:
                BattleEvents.addEvent(38, actor, 0, 0);
                break;
            case 7:
                BattleEvents.addEvent(39, actor, 0, 0);
                break;
            }
            GameState2.module.postEventWithArgs(12, side, actor);
            screenState = 22;
            break;
        }

        case 22: // EventThread resolves the action, then it plays
            if (GameState2.module.hasNoEvent(12)) {
                if (BattleEvents.currentActor <= 3) {
                    waitTime = BattleAction.playAction(BattleEvents.currentActor);
                } else {
                    waitTime = BattleAction.runEvent(BattleEvents.currentActor - 10);
                }
                startTime = GameState2.now();
                screenState = 23;
            }
            break;

        case 23: // the wait covers the effects and their hits
            if (GameState2.now() - startTime >= waitTime) {
                screenState = 21;
                checkEnd();
            }
            break;

        case 30: // turn end
            turn++;
            beginTurn();
            break;

        case 90: // defeat
            if (GameState2.now() - startTime > 1000 && (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29))) {
                screenState = 110;
            }
            break;

        case 100: // gold
            if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                SoundPlayer.playSe(3);
                GameState2.timeLimit += BattleEvents.totalExpGain;
                activeSlot = -1;
                nextLevelUp();
            }
            break;

        case 102: // level-up: stats
        case 103: // level-up: skills
            if (screenState == 102) {
                BattleEvents.drawStatComparison(activeSlot);
            } else {
                BattleEvents.drawLevelUps(activeSlot);
            }
            if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                SoundPlayer.playSe(3);
                int changed = 0;
                for (i = 0; i < 12; i++) {
                    if (BattleEvents.baseStats.tiles[i].phase != GameState2.players[activeSlot].tiles[i].phase) {
                        changed++;
                    }
                }
                if (screenState == 102 && changed > 0) {
                    screenState = 103;
                } else {
                    nextLevelUp();
                }
            }
            break;

        case 110:
            endBattle();
            break;
        }
    }

    /**
     * Called by BattleEvents.advanceQueue when the turn's queue is used up: what is left of the
     * turn's plans is dropped, and the buffs of the units in play count down (tickBuffs).
     */
    public static void clearUnitStates() {
        for (int i = 0; i < 4; i++) {
            GameState2.players[i].clearRows();
        }
        for (int i = 0; i < 16; i++) {
            battleUnits[i].clearRows();
            if (inPlay(i)) {
                battleUnits[i].tickBuffs();
            }
        }
    }

    /**
     * A summon (BattleAction, after BattleEvents.canSummon): record altId goes into the first free
     * slot. Returns the slot, or -1 when none is free.
     */
    public static int selectTarget(int altId) {
        for (int i = 0; i < 16; i++) {
            if (battleUnits[i].presence == -1 && battleUnits[i].turnState <= 0) {
                return summon(i, altId);
            }
        }
        return -1;
    }

    /** The same with the last free slot (the unit's targetMode 1). */
    public static int selectTargetSecondary(int altId) {
        for (int i = 15; i >= 0; i--) {
            if (battleUnits[i].presence == -1 && battleUnits[i].turnState <= 0) {
                return summon(i, altId);
            }
        }
        return -1;
    }

    private static int summon(int slot, int altId) {
        battleUnits[slot].load(altId);
        battleUnits[slot].startEffect(1);
        placeUnits();
        updateGroups();
        return slot;
    }

    private static boolean inPlay(int i) {
        return battleUnits[i].turnState > 0 && battleUnits[i].presence > 0 && battleUnits[i].knockoutTimer > 0;
    }

    private static boolean canAct(int m) {
        return GameState2.players[m].turnState >= 0 && GameState2.players[m].knockoutTimer > 0 && !GameState2.players[m].isSealed();
    }

    /**
     * Lays the living units out in one row, 10 px apart and centred in the 420 px field, standing
     * on y 300. barY is the foot line; effectX and effectY the centre.
     */
    private static void placeUnits() {
        // x first sums minus the row's width: every box plus 10 per gap.
        int x = 10;
        for (int i = 0; i < 16; i++) {
            if (inPlay(i)) {
                x -= battleUnits[i].boxWidth + 10;
            }
        }
        x = (420 + x) / 2;
        for (int i = 0; i < 16; i++) {
            if (inPlay(i)) {
                CombatUnit u = battleUnits[i];
                u.posX = x;
                u.posY = 300 - u.boxHeight;
                u.effectX = u.barX = x + u.boxWidth / 2;
                u.effectY = u.posY + u.boxHeight / 2;
                u.barY = 300;
                x += u.boxWidth + 10;
            }
        }
    }

    private static void updateGroups() {
        groupCount = 0;
        for (int g = 0; g < 4; g++) {
            groupKinds[g] = groupIds[g] = groupCounts[g] = 0;
        }
        for (int i = 0; i < 16; i++) {
            if (!inPlay(i)) {
                continue;
            }
            int g = 0;
            while (g < groupCount && groupKinds[g] != battleUnits[i].altId) {
                g++;
            }
            if (g == groupCount && groupCount < 4) {
                groupKinds[groupCount++] = battleUnits[i].altId;
            }
            if (g < groupCount) {
                groupIds[g] |= 1 << i;
                groupCounts[g]++;
            }
        }
    }

    /** A new turn: the groups are rebuilt and the commands start from the first member. */
    private static void beginTurn() {
        updateGroups();
        partyMask = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                GameState2.players[i].queuedActions[j] = 0;
            }
        }
        activeSlot = -1;
        nextMember();
    }

    /** The next member that can act chooses, or planning starts when none is left. */
    private static void nextMember() {
        do {
            activeSlot++;
        } while (activeSlot < 4 && !canAct(activeSlot));
        menuData[5] = 0;
        screenState = activeSlot < 4 ? 10 : 20;
        GameState2.clearCounters();
    }

    private static void chooseCommand() {
        menuData[0] = menuData[5] < 2 ? menuData[5] + 1 : menuData[5] == 2 ? 4 : 3;
        menuData[4] = 0;
        switch (menuData[5]) {
        case 0:
            // The weapon's targeting mode (tintBlue) decides the scope, as in ActionPlanner.
            aim(true, GameState2.players[activeSlot].tintBlue);
            break;
        case 1:
            ItemListMenu.options[0] = activeSlot;
            ItemListMenu.options[1] = 1;
            ItemListMenu.options[2] = GameState2.players[activeSlot].findSlot(2);
            ItemListMenu.options[3] = 0;
            ItemListMenu.loadEntries(7, 144, 48);
            screenState = 12;
            break;
        case 2:
            ItemListMenu.options[0] = 0;
            ItemListMenu.loadEntries(8, 144, 48);
            screenState = 14;
            break;
        case 3:
            menuData[1] = 0;
            menuData[3] = 0;
            commit();
            break;
        default:
            partyMask |= 1 << activeSlot;
            nextMember();
            break;
        }
    }

    /** Targets on the unit side start on the first unit in play; a party group takes all four. */
    private static void aim(boolean units, int scope) {
        menuData[3] = scope;
        if (units) {
            screenState = 11;
            aimUnit(nextUnit(15, 1));
        } else if (scope == 0) {
            screenState = 13;
            menuData[2] = activeSlot;
            menuData[1] = 1 << activeSlot;
        } else {
            menuData[1] = 15;
            commit();
        }
    }

    private static int nextUnit(int from, int step) {
        int t = from;
        for (int n = 0; n < 16; n++) {
            t = (t + step + 16) % 16;
            if (inPlay(t)) {
                return t;
            }
        }
        return from;
    }

    private static void aimUnit(int t) {
        menuData[6] = t;
        menuData[1] = 1 << t;
        for (int g = 0; g < groupCount; g++) {
            if (menuData[3] == 2 || (menuData[3] == 1 && (groupIds[g] & 1 << t) != 0)) {
                menuData[1] |= groupIds[g];
            }
        }
        battleUnits[t].showHpBar();
    }

    /** Moves the target cursor to the next unit in play or the next member. */
    private static void aimNext(int step) {
        if (screenState == 11) {
            aimUnit(nextUnit(menuData[6], step));
            return;
        }
        do {
            menuData[2] = (menuData[2] + step + 4) % 4;
        } while (GameState2.players[menuData[2]].turnState < 0);
        menuData[1] = 1 << menuData[2];
    }

    /** The chosen command becomes the member's queued action: kind, mask, slot or item, scope. */
    private static void commit() {
        int[] action = GameState2.players[activeSlot].queuedActions;
        action[0] = menuData[0];
        action[1] = menuData[1];
        action[2] = menuData[4];
        action[3] = menuData[3];
        nextMember();
    }

    /**
     * After each action: knock-outs are reported, then the battle ends in retreat, victory or
     * defeat. A victory hands out what BattleEvents.processTurnEnd computes, and the units' item
     * drops: each pair of equipped (item, rate) drops by rate percent.
     */
    private static void checkEnd() {
        int alive = 0;
        int standing = 0;
        for (int i = 0; i < 16; i++) {
            CombatUnit u = battleUnits[i];
            if (u.turnState > 0 && u.presence > 0) {
                if (u.knockoutTimer > 0) {
                    alive++;
                } else if (skipAnimation && u.tileCounts[0] != 20) {
                    u.startEffect(20);
                    BattleEvents.addEvent(3, 1, i, 0);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState < 0) {
                continue;
            }
            if (GameState2.players[i].knockoutTimer > 0) {
                standing++;
                downMask &= ~(1 << i);
            } else if ((downMask & 1 << i) == 0) {
                downMask |= 1 << i;
                BattleEvents.addEvent(3, 0, i, 0);
            }
        }
        skipAnimation = false;
        startTime = GameState2.now();
        if (isRetreating) {
            screenState = 110;
        } else if (alive == 0) {
            screenState = BattleEvents.processTurnEnd() ? 100 : 110;
            for (int i = 0; i < 16; i++) {
                CombatUnit u = battleUnits[i];
                for (int j = 0; j < 2; j++) {
                    if (u.turnState > 0 && u.equipped[j * 2] > 0 && StageRenderer.randomBelow(100) < u.equipped[j * 2 + 1]) {
                        if (GameState2.flags[u.equipped[j * 2]] < 99) {
                            GameState2.flags[u.equipped[j * 2]]++;
                        }
                        StageRenderer.setBit(u.turnState, j);
                    }
                }
            }
        } else if (standing == 0) {
            screenState = 90;
        }
    }

    /**
     * Gives the next member its experience (BattleEvents.rewardPoints) and shows its level-up, or
     * ends the battle after the last one.
     */
    private static void nextLevelUp() {
        while (++activeSlot < 12) {
            Character member = GameState2.players[activeSlot];
            if (member.turnState >= 0 && BattleEvents.rewardPoints[activeSlot] > 0) {
                member.copyStatsTo(BattleEvents.baseStats);
                if (member.addExp(BattleEvents.rewardPoints[activeSlot])) {
                    screenState = 102;
                    GameState2.clearCounters();
                    return;
                }
            }
        }
        screenState = 110;
    }

    /**
     * Back to the field (random battle) or to the script that started the battle. After a defeat
     * both paths run GameState2.updateActivePlayers, which stands the leader up with 1 HP.
     */
    private static void endBattle() {
        boolean lost = true;
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                lost = false;
            }
        }
        for (int i = 0; i < 16; i++) {
            battleUnits[i].reset();
            battleUnits[i].presence = -1;
        }
        EffectManager.clean();
        StageRenderer.flushPending();
        loadBackground("");
        if (storyFlag == 0) {
            FieldMover.resetField(lost);
        } else {
            ScriptRunner.endScript(lost);
        }
        storyFlag = 0;
    }

    /** The side background for the screen mode; "b" is the battle version. */
    private static void loadBackground(String suffix) {
        Graphics.loadTextureFromResource("bg" + (GameState2.screenMode == 2 ? 854 : GameState2.screenMode == 1 ? 800 : 720) + suffix, 0);
    }
}
