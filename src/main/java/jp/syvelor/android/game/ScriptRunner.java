/*
 * Interprets event scripts, which are byte-coded programs held in scriptData whose start offsets
 * sit in startTable. startScript resets the shared static state and finds the script. runFrame is
 * then called every frame: it draws the map, advances up to eight concurrent effect slots kept in
 * slotState and slotTime, and, when no slot has set waitFlag, decodes opcodes with readShort until
 * one suspends the loop. Slots carry camera pans, message and choice boxes, fades, waits and
 * sprite animations, and jump operands are offsets from scriptBase. endScript restores the stage,
 * music and a fade-in, while runSetup, drawMessageBox, updateSaveSlots and the smaller helpers
 * serve individual opcodes.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;
import jp.syvelor.android.els3.SoundPlayer;

/**
 * All interpreter state lives in static fields, so only one script runs at a time and every method
 * here reads and writes the same variables; a nested call works by saving the caller's position in
 * three extra fields rather than on a stack.
 */
public final class ScriptRunner {
    /**
     * The opcode most recently read by the interpreter loop; opcodes 8 and 69 share one case and
     * check this value to tell which of them started it.
     */
    private static int opcode;
    /**
     * Script number used to index startTable; the script's start offset is read from bytes
     * currentScript*4 to currentScript*4+3.
     */
    private static int currentScript;
    /**
     * Byte offset in scriptData of the next value to read; readShort advances it by 2, inline
     * message text advances it byte by byte, and waiting opcodes step it back by 2 so they are
     * read again on the next frame.
     */
    private static int scriptPos;
    /**
     * Absolute offset where the running script starts; every jump operand is added to it, so
     * scripts carry offsets relative to their own start.
     */
    private static int scriptBase;
    /**
     * Keeps the opcode loop in runFrame going; any opcode that starts a blocking slot or hands
     * control elsewhere sets it false, ending this frame's decoding.
     */
    private static boolean running;
    /**
     * Set by opcode 3 to the offset of that opcode itself, which is the current position minus the
     * two bytes just read.
     */
    private static int returnPos;
    /**
     * Script number of the caller while a nested script runs; -1 when no caller is saved, and
     * opcode 86 checks it together with savedPos before returning.
     */
    private static int savedScript;
    /**
     * Caller's scriptPos at the moment of the nested call, so the return resumes right after the
     * calling opcode's operands.
     */
    private static int savedPos;
    /**
     * Caller's scriptBase, restored on return so the caller's relative jumps keep working.
     */
    private static int savedBase;
    /**
     * Speaker id of the current message; loadMessage picks portrait and panel style from it, and
     * updateSaveSlots uses it with the stage as the key of a logged message.
     */
    public static int messageId;
    /**
     * Music that endScript posts again after a battle started by opcode 35; -1 tells endScript to
     * leave the music alone.
     */
    private static int savedMusic;
    /**
     * Sprite index that saveDirection turns toward the leader when a message opens and
     * restoreDirection turns back; -1 disables both, and startScript resets it.
     */
    private static int savedUnit;
    /**
     * Direction the savedUnit sprite had before saveDirection turned it; -1 means nothing is
     * saved, which also stops saveDirection from overwriting the original on a second message.
     */
    private static int savedDir;
    /**
     * Relative offset jumped to when flag 29 is consumed during a frame; -1 disables the jump, and
     * startScript sets it to -1.
     */
    private static int stageTrigger;
    /**
     * Recomputed at the start of each frame's slot pass; true when any slot is busy, which makes
     * runFrame discard stray touch input afterwards.
     */
    private static boolean hasActive;
    /**
     * Message reveal phase: false while the panel waits for the module to report the text as
     * shown, true once the glyph texture is loaded and the reveal timer has started.
     */
    private static boolean introPlayed;
    /**
     * Time the text reveal began; drawMessageBox and drawTimerBar derive every glyph cell's alpha
     * from the time elapsed since it, and backdate it to show all text at once.
     */
    private static long timerStart;
    /**
     * Time the last message closed; a new message opened within 1000 ms of it skips the panel
     * growing animation, and startScript clears it for top-level scripts.
     */
    private static long lastEventTime;
    /**
     * Texture handle of the speaker portrait, 0 when there is none; it is released when a message
     * closes so each message owns at most one portrait.
     */
    public static int messageTexture;
    /**
     * Panel style id passed to drawPanelFrame; drawMessageBox also uses it to pick the name plate
     * colours (1, 7 and 4 have their own colours, others share a grey pair).
     */
    public static int messageStyle;
    /**
     * Selects the duration of fade slots: 1 gives 1200 ms, 2 gives 300 ms and any other value 666
     * ms; opcode 105 sets it and startScript resets it to 0.
     */
    private static int transitionKind;
    public static short lastValue;
    /**
     * Set to 1 by any slot that must finish before the script continues; the opcode loop runs only
     * when it is 0 or less after every slot has been advanced.
     */
    private static int waitFlag;
    /**
     * Current opacity of the full-screen fade overlay; at 255 runFrame skips drawing the map
     * layers because the overlay would cover them.
     */
    private static int fadeAlpha;
    /**
     * Row of GameDataTables2.facilities used by opcode 53.
     */
    public static int dataIndex;
    /**
     * Passed to Graphics.drawUnitSprites each frame; opcode 93 sets it, and startScript sets it to
     * 1 for every script outside 4980 to 4983.
     */
    private static int dataFlag;
    /**
     * True only while a top-level run of script 1600 is active; startScript sets it on every
     * top-level start.
     */
    public static boolean fastForward;
    /**
     * Music playing when the script started; opcode 13 with operand -1 posts it again.
     */
    private static int prevBgm;
    /**
     * Loop index shared by readShort and startScript when assembling bytes, kept as a field rather
     * than a local.
     */
    private static int byteCursor;
    /**
     * Four bytes per script giving its little-endian start offset in scriptData; 20480 bytes hold
     * 5120 entries.
     */
    public static byte[] startTable = new byte[20480];
    /**
     * Bytecode of all scripts: 16-bit little-endian opcodes and operands, with message text stored
     * inline as zero-terminated bytes.
     */
    public static byte[] scriptData = new byte[524288];
    /**
     * Eight effect slots of eight ints each; element 0 is the slot kind (mostly the number of the
     * opcode that created it) and 0 means free, while elements 1 to 7 are parameters whose meaning
     * depends on the kind.
     */
    public static int[][] slotState = new int[8][8];
    /**
     * Per-slot timestamps: element 0 is when the slot started; element 1 is a second start time
     * used by banner slots for their timeout.
     */
    public static long[][] slotTime = new long[8][2];
    /**
     * Values read by opcodes 34 and 63 and by startScript when asked for script -1; they are
     * filled in elsewhere before the script runs.
     */
    public static short[] args = new short[16];
    /**
     * Cleared whenever a message opens or closes.
     */
    public static boolean messageShown = false;
    /**
     * texts[0] holds the speaker name drawn on the name plate; an empty string hides the plate and
     * also stops message closing from marking touchPos[0].
     */
    private static String[] texts = new String[4];
    /**
     * Raw bytes of the current message; script messages get a 126 byte and then 0 appended before
     * the buffer is turned into a String.
     */
    private static byte[] textBuf = new byte[512];
    private static char[] charBuf = new char[512];
    /**
     * Sprite index that an opcode's unit operand of -1 stands for, resolved by resolveIndex.
     */
    public static int currentUnit;
    /**
     * Stage, x, y and facing of the leader when the script started; opcode 37 with map -1
     * teleports back to them.
     */
    private static int[] savedParty = new int[4];
    /**
     * The four start table bytes of a script converted to the range 0 to 255.
     */
    private static int[] byteParts = new int[4];
    /**
     * Set to the current time by opcode 84.
     */
    public static long lastTickTime;
    /**
     * The two bytes of the value being read by readShort, converted to 0 to 255.
     */
    private static short[] pairBuf = new short[2];
    /**
     * Suffix letters for portrait resource names, indexed by a style or frame index; index 0 gives
     * a and index 13 gives n.
     */
    private static final String[] letters = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n"};
    /**
     * Sprite configurations read three rows at a time by runSetup case 5; each row is an id and a
     * mode, and a first value of 0 or less selects a fixed fallback configuration.
     */
    private static final short[][] sequences;

    /**
     * Performs the sub-operation op of opcode 36 with operand arg; returns 0 normally, or 200 or
     * 201 for cases 21 and 22, which runFrame turns into a blocking load and save slot of that
     * kind.
     */
    private static int runSetup(int op, int arg) {
        int ret = 0;
        switch (op) {
            // Enters a solo episode: remembers the leader's style in GameState2.flag and the time
            // limit in count, stashes every present member in cells 100 to 111, brings in one
            // member from the cell holding id 9, and moves all flags and messages into the B banks
            // so the episode starts from zero.
            case 0: {
                GameState2.flag = GameState2.players[0].styleIndex;
                GameState2.count = GameState2.timeLimit;
                GameState2.timeLimit = 1200;
                // Cells 100 to 111 are emptied first so cells of absent members do not hold stale
                // data when case 1 or 3 restores the party.
                for (int i = 0; i < 12; i++) {
                    GameState2.clearCell(i + 100);
                }
                for (int i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0) {
                        GameState2.saveSlot(GameState2.players[i], i + 100);
                        GameState2.players[i].reset();
                    }
                }
                // Searches cells 12 to 19 for id 9; when none matches the loop falls back to cell
                // 0. For example, if cell 14 holds id 9 the search stops at 14 and that member
                // becomes player 0.
                int cell = 12;
                while (true) {
                    if (cell >= 20) {
                        cell = 0;
                        break;
                    } else if (GameState2.getCellId(cell) == 9) {
                        break;
                    } else {
                        cell++;
                    }
                }
                GameState2.players[0].loadFrom(cell, 0);
                GameState2.players[0].frontRow = 0;
                GameState2.clearCell(cell);
                GameState2.sortPlayers();
                // Flags and messages move into flagsB and messagesB so case 1 can add them back or
                // case 3 can restore them, and the episode sees an empty set.
                for (int i = 0; i < 256; i++) {
                    GameState2.flagsB[i] = GameState2.flags[i];
                    GameState2.flags[i] = 0;
                }
                for (int i = 0; i < 500; i++) {
                    GameState2.messagesB[i] = GameState2.messages[i];
                    GameState2.messages[i] = 0;
                }
                // Seeds the few flags the episode needs on top of the emptied set.
                GameState2.flags[3] = 8;
                GameState2.flags[6] = 2;
                GameState2.flags[11] = 6;
                GameState2.flags[13] = 3;
                break;
            }
            // Leaves the solo episode and keeps its gains: players 0 and 1 go to free slots, the
            // stashed party returns from cells 100 to 111, the time limit and style come back, and
            // each flag and message becomes the sum of both banks, capped at 99.
            case 1: {
                int slot = GameState2.findFreeSlot();
                GameState2.saveSlot(GameState2.players[0], slot);
                GameState2.players[0].reset();
                int nextSlot = GameState2.findFreeSlot();
                GameState2.saveSlot(GameState2.players[1], nextSlot);
                GameState2.players[1].reset();
                for (int i = 0; i < 12; i++) {
                    if (GameState2.getCellId(i + 100) >= 0) {
                        // Only cells holding a member (id 0 or more) are loaded back into the
                        // player with the same index, and each cell is cleared after use so it
                        // cannot be loaded twice.
                        GameState2.players[i].loadFrom(i + 100, -1);
                        GameState2.clearCell(i + 100);
                    }
                }
                GameState2.players[0].styleIndex = GameState2.flag;
                GameState2.players[0].loadTextures(1);
                GameState2.timeLimit = GameState2.count;
                GameState2.count = 0;
                GameState2.sortPlayers();
                // The stored value is added to the value gained during the episode and then
                // capped; for example 40 stored plus 30 gained gives 70, while 80 plus 30 gives
                // 110 and is cut to 99.
                for (int i = 0; i < 256; i++) {
                    GameState2.flags[i] = (byte) (GameState2.flags[i] + GameState2.flagsB[i]);
                    if (GameState2.flags[i] > 99) {
                        GameState2.flags[i] = 99;
                    }
                    GameState2.flagsB[i] = 0;
                }
                for (int i = 0; i < 500; i++) {
                    GameState2.messages[i] = (byte) (GameState2.messages[i] + GameState2.messagesB[i]);
                    if (GameState2.messages[i] > 99) {
                        GameState2.messages[i] = 99;
                    }
                    GameState2.messagesB[i] = 0;
                }
                break;
            }
            // Enters a second episode like case 0 but with a time limit of 3000 and a fixed party
            // built in place: players 0, 1 and 4 to 8 are initialised with given ids, classes,
            // ranks, HP tables and stats, then a preset group of flags and messages is seeded.
            case 2: {
                GameState2.flag = GameState2.players[0].styleIndex;
                GameState2.count = GameState2.timeLimit;
                GameState2.timeLimit = 3000;
                for (int i = 0; i < 12; i++) {
                    GameState2.clearCell(i + 100);
                }
                for (int i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0) {
                        GameState2.saveSlot(GameState2.players[i], i + 100);
                        GameState2.players[i].reset();
                    }
                }
                GameState2.players[0].initialize(7, 1);
                GameState2.players[1].initialize(490, 1);
                GameState2.players[4].initialize(104, 1);
                GameState2.players[4].setClass(39);
                GameState2.players[4].ranks[0] = 11;
                GameState2.players[4].setHpValues(82, 162, 206, 282, 366, 446);
                GameState2.players[4].setStatValues(4, 5, 3, 2, 4, 1);
                GameState2.players[5].initialize(353, 1);
                GameState2.players[5].setClass(40);
                GameState2.players[5].ranks[5] = 11;
                GameState2.players[5].setHpValues(108, 178, 226, 285, 367, 421);
                GameState2.players[5].setStatValues(5, 3, 3, 3, 3, 1);
                GameState2.players[6].initialize(94, 1);
                GameState2.players[6].setClass(40);
                GameState2.players[6].ranks[5] = 10;
                GameState2.players[6].setHpValues(54, 176, 226, 289, 358, 449);
                GameState2.players[6].setStatValues(3, 4, 4, 2, 4, 2);
                GameState2.players[7].initialize(92, 1);
                GameState2.players[7].setClass(42);
                GameState2.players[7].ranks[2] = 12;
                GameState2.players[7].setHpValues(105, 0, 218, 286, 359, 446);
                GameState2.players[7].setStatValues(3, 5, 1, 1, 1, 1);
                GameState2.players[8].initialize(62, 1);
                GameState2.players[8].setClass(41);
                GameState2.players[8].ranks[3] = 9;
                GameState2.players[8].setHpValues(92, 172, 226, 288, 352, 424);
                GameState2.players[8].setStatValues(5, 4, 4, 3, 4, 1);
                // Every present member among the first nine gets knockoutTimer set to maxHp and
                // spCurrent set to spMax before recalculate, so the prepared party starts at full
                // values.
                for (int i = 0; i < 9; i++) {
                    if (GameState2.players[i].turnState >= 0) {
                        GameState2.players[i].knockoutTimer = GameState2.players[i].maxHp;
                        GameState2.players[i].spCurrent = GameState2.players[i].spMax;
                        GameState2.players[i].recalculate();
                    }
                }
                GameState2.sortPlayers();
                // Same banking as case 0: the real flags and messages are parked in the B banks
                // before the preset values are written.
                for (int i = 0; i < 256; i++) {
                    GameState2.flagsB[i] = GameState2.flags[i];
                    GameState2.flags[i] = 0;
                }
                for (int i = 0; i < 500; i++) {
                    GameState2.messagesB[i] = GameState2.messages[i];
                    GameState2.messages[i] = 0;
                }
                GameState2.flags[45] = 1;
                GameState2.flags[42] = 1;
                GameState2.flags[41] = 1;
                GameState2.flags[40] = 1;
                GameState2.flags[6] = 4;
                GameState2.flags[3] = 11;
                GameState2.flags[13] = 3;
                GameState2.flags[11] = 9;
                GameState2.flags[84] = 5;
                GameState2.flags[77] = 5;
                GameState2.flags[76] = 5;
                GameState2.messages[87] = 1;
                GameState2.messages[98] = 1;
                GameState2.messages[172] = 2;
                GameState2.messages[173] = 1;
                GameState2.messages[174] = 3;
                GameState2.messages[178] = 1;
                GameState2.messages[352] = 1;
                GameState2.messages[358] = 1;
                GameState2.messages[425] = 2;
                GameState2.messages[424] = 2;
                GameState2.messages[444] = 3;
                GameState2.messages[461] = 1;
                GameState2.messages[446] = 1;
                GameState2.messages[473] = 1;
                break;
            }
            // Leaves the episode without keeping its gains: all twelve players are reset, the
            // stashed party is reloaded, and flags and messages are copied back from the B banks,
            // overwriting whatever changed during the episode.
            case 3:
                for (int i = 0; i < 12; i++) {
                    GameState2.players[i].reset();
                }
                for (int i = 0; i < 12; i++) {
                    if (GameState2.getCellId(i + 100) >= 0) {
                        GameState2.players[i].loadFrom(i + 100, -1);
                        GameState2.clearCell(i + 100);
                    }
                }
                GameState2.players[0].styleIndex = GameState2.flag;
                GameState2.players[0].loadTextures(1);
                GameState2.timeLimit = GameState2.count;
                GameState2.count = 0;
                GameState2.sortPlayers();
                for (int i = 0; i < 256; i++) {
                    GameState2.flags[i] = GameState2.flagsB[i];
                    GameState2.flagsB[i] = 0;
                }
                for (int i = 0; i < 500; i++) {
                    GameState2.messages[i] = GameState2.messagesB[i];
                    GameState2.messagesB[i] = 0;
                }
                break;
            case 4:
                GameState2.updateActivePlayers(99);
                break;
            // Reconfigures sprites 123 to 125 from rows arg*3 to arg*3+2 of sequences; for arg 1
            // they get rows 3, 4 and 5, while a row whose first value is 0 or less gets the fixed
            // configuration instead. Each sprite is stopped before configure and restarted after
            // it.
            case 5:
                for (int i = 0; i < 3; i++) {
                    GameState2.sprites[i + 123].stop();
                    if (sequences[(arg * 3) + i][0] <= 0) {
                        GameState2.sprites[i + 123].configure(12, 0, 171, 110, 8, 0);
                    } else {
                        GameState2.sprites[i + 123].configure(sequences[(arg * 3) + i][0], sequences[(arg * 3) + i][1], 171, i + 9, 8, 0);
                    }
                    GameState2.sprites[i + 123].restart();
                }
                break;
            // Removes every member except player 0 and re-sorts the party.
            case 10:
                for (int i = 1; i < 12; i++) {
                    GameState2.players[i].reset();
                }
                GameState2.sortPlayers();
                GameState2.updateActivePlayers(1);
                break;
            case 11:
                Graphics.objectTiles[16][25] = 151;
                break;
            case 12:
                Graphics.objectTiles[28][90] = 136;
                break;
            case 13:
                GameState2.bonus |= 1;
                break;
            case 20:
                GameSceneController.loadResources();
                GameState2.selectedIndex = 1;
                GameSceneController.resetSceneState(1);
                break;
            // Cases 21 and 22 start the load and save sequence: they set status bit 2, post event
            // 7, and return the slot kind that will wait for the module in runFrame.
            case 21:
                Graphics.statusFlags |= 2;
                GameState2.module.postEvent(7);
                ret = 200;
                break;
            case 22:
                Graphics.statusFlags |= 2;
                GameState2.module.postEvent(7);
                ret = 201;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Runs one frame: draws the map unless a full fade covers it, advances each busy slot, clears
     * stray touches during cutscenes, and, when no slot asked to wait, decodes opcodes until one
     * suspends. Callers must have called startScript first so scriptBase, scriptPos and the slots
     * are set.
     */
    public static void runFrame() {
        GameState2.drawSprite();
        Graphics.setTintFixed(65536, 65536, 65536);
        // A fade overlay at 255 hides the whole screen, so drawing the map, units, shadows and
        // aura ring would be wasted.
        if (fadeAlpha != 255) {
            Graphics.drawMapLayers(GameState2.settings[6] == 0 ? 0 : 1);
            Graphics.drawMapUnits();
            Graphics.drawUnitSprites(dataFlag);
            Graphics.drawMapShadows(GameState2.settings[6] == 0 ? 0 : 1);
            Graphics.drawAuraRing(0);
        }
        EffectManager.drawLayer(1);
        hasActive = false;
        // When a trigger offset is armed and flag 29 is consumed, the script jumps there: all
        // slots except fade-outs (kind 15) are cleared so the screen stays dark, and the name
        // texts are emptied.
        if (stageTrigger >= 0 && GameState2.consumeFlag(29)) {
            for (int i = 0; i < 8; i++) {
                if (slotState[i][0] != 15) {
                    for (int j = 0; j < 8; j++) {
                        slotState[i][j] = 0;
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                texts[i] = "";
            }
            scriptPos = scriptBase + stageTrigger;
        }
        // Reset every frame; only slots that still block set it again below, so a slot that
        // finishes in this pass lets the opcode loop run in the same frame.
        waitFlag = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (slotState[slot][0] != 0) {
                hasActive = true;
            }
            switch (slotState[slot][0]) {
                // Camera pan: elements 1 and 2 hold the total shift in thousandths of a tile, 3
                // the duration in ms, 4 and 5 the start camera. With a shift of 3000 over 600 ms,
                // after 300 ms the offset is 1500, so cameraX is start plus 1 and cameraOffsetX is
                // 0.5. The slot ends at the full duration and never blocks; opcode 43 waits for
                // it.
                case 2: {
                    int dt = (int) (currentTime() - slotTime[slot][0]);
                    if (dt > slotState[slot][3]) {
                        dt = slotState[slot][3];
                    }
                    int ox = (slotState[slot][1] * dt) / slotState[slot][3];
                    Graphics.cameraX = slotState[slot][4] + (ox / 1000);
                    Graphics.cameraOffsetX = (ox % 1000) / 1000.0f;
                    int oy = (slotState[slot][2] * dt) / slotState[slot][3];
                    Graphics.cameraY = slotState[slot][5] + (oy / 1000);
                    Graphics.cameraOffsetY = (oy % 1000) / 1000.0f;
                    if (dt >= slotState[slot][3]) {
                        slotState[slot][0] = 0;
                    }
                    break;
                }
                // Speaker message: the panel grows from its centre over about 300 ms, then the
                // text is requested, revealed, and closed by a key. The elapsed time is clamped to
                // 20000 ms so the int cast of the growth value stays small.
                case 3: {
                    if (currentTime() - slotTime[slot][0] > 20000) {
                        slotTime[slot][0] = currentTime() - 20000;
                    }
                    // Growth: at 150 ms dx is 92 and dy is 92*31/187, which is 15, giving a panel
                    // at 93,326 of size 234 by 80; from about 304 ms on, dx is capped at 187 and
                    // the panel fills -2,310 to 422,422.
                    int dx = (int) (((currentTime() - slotTime[slot][0]) * 185) / 300);
                    if (dx > 187) {
                        dx = 187;
                    }
                    int dy = (dx * 31) / 187;
                    Graphics.drawPanelFrame(185 - dx, 341 - dy, (dx * 2) + 50, (dy * 2) + 50, messageStyle, 0.85f);
                    waitFlag = 1;
                    if (dx >= 187) {
                        // Until the module reports the text as shown, only the portrait and name
                        // are drawn; then the glyph texture is loaded into slot 8, the reveal
                        // timer starts, and pending input is cleared so a key pressed earlier does
                        // not skip the reveal.
                        if (!introPlayed) {
                            drawMessageBox(0);
                            if (GameState2.module.textShown) {
                                introPlayed = true;
                                Graphics.loadTexture(8, GameState2.layerBitmaps[2]);
                                timerStart = currentTime();
                                GameState2.clearCounters();
                            }
                        }
                        if (introPlayed) {
                            // drawMessageBox returns true only when every glyph cell is fully
                            // opaque, either by time or after a skip key.
                            if (drawMessageBox(1)) {
                                // A message with a speaker name marks touchPos[0] with 15; the
                                // marker survives the touch reset at the end of the frame, and
                                // together with flag 29 it records the message in the log through
                                // updateSaveSlots.
                                if (!texts[0].equals("")) {
                                    GameState2.touchPos[0] = 15;
                                }
                                // The box closes on flag 23, 4 or 20; the checks stop at the first
                                // consumed flag, so one press closes one message. While none is
                                // pressed, a newly logged message plays sound 21 and fills
                                // keyState.
                                if (!GameState2.consumeFlag(23) && !GameState2.consumeFlag(4) && !GameState2.consumeFlag(20)) {
                                    if (GameState2.touchPos[0] == 15 && GameState2.consumeFlag(29) && updateSaveSlots()) {
                                        SoundPlayer.playSe(21);
                                        GameState2.keyState[0] = 4;
                                        GameState2.keyState[2] = 80;
                                        GameState2.keyState[3] = 13152511;
                                        GameState2.keyState[4] = 120;
                                    }
                                    break;
                                }
                                // Closing frees the slot, releases the portrait and records the
                                // time, so a message opened within the next second appears at full
                                // size at once.
                                GameState2.touchPos[0] = -1;
                                messageShown = false;
                                slotState[slot][0] = 0;
                                if (messageTexture > 0) {
                                    Graphics.releaseTexture(messageTexture);
                                }
                                messageTexture = 0;
                                lastEventTime = currentTime();
                                waitFlag = 0;
                                break;
                            }
                            // While the text is still revealing, other pending input is discarded
                            // each frame; only the skip keys read inside drawMessageBox take
                            // effect.
                            GameState2.clearCounters();
                            GameState2.touchPos[0] = -1;
                        }
                    }
                    break;
                }
                // Yes/no choice message: opens and reveals like kind 3, then draws a two-option
                // box whose highlight follows element 6 (0 is the first option, 1 the second).
                // Elements 4 and 5 are the relative targets for each option, and -1 continues
                // after the opcode.
                case 8: {
                    if (currentTime() - slotTime[slot][0] > 20000) {
                        slotTime[slot][0] = currentTime() - 20000;
                    }
                    int dx = (int) (((currentTime() - slotTime[slot][0]) * 185) / 300);
                    if (dx > 187) {
                        dx = 187;
                    }
                    int dy = (dx * 31) / 187;
                    Graphics.drawPanelFrame(185 - dx, 341 - dy, (dx * 2) + 50, (dy * 2) + 50, messageStyle, 0.85f);
                    waitFlag = 1;
                    if (dx >= 187) {
                        if (!introPlayed) {
                            drawMessageBox(0);
                            if (GameState2.module.textShown) {
                                introPlayed = true;
                                Graphics.loadTexture(8, GameState2.layerBitmaps[2]);
                                timerStart = currentTime();
                                GameState2.clearCounters();
                            }
                        }
                        if (introPlayed) {
                            if (drawMessageBox(1)) {
                                Graphics.drawPanelFrame(316.0f, 328.0f, 106.0f, 76.0f, 301, 0.6f);
                                Graphics.setAlpha(GameState2.alphas[2] * 0.1f + 0.6f);
                                // The highlight bar sits 25 pixels lower for the second option,
                                // and its opacity follows alphas[2] so it pulses.
                                Graphics.drawSplitRect(320.0f, (slotState[slot][6] * 25) + 341, 98.0f, 26.0f, 0.15f, 0.28f, 0.45f, 0.35f, 0.55f, 0.75f);
                                Graphics.setAlpha(255);
                                // The selected option is drawn in white (16777215) and the other
                                // in grey (5789784).
                                Graphics.drawShortText(347, 342, "\u306f\u3000\u3044", slotState[slot][6] == 0 ? 16777215 : 5789784);
                                Graphics.drawShortText(347, 367, "\u3044\u3044\u3048", slotState[slot][6] == 1 ? 16777215 : 5789784);
                                Graphics.drawModeIcon(320, (slotState[slot][6] * 25) + 342, 48);
                                // Confirm jumps to the chosen option's target, if it is not -1,
                                // then closes the box the same way as a speaker message.
                                if (GameState2.consumeFlag(23)) {
                                    if (slotState[slot][6] == 0) {
                                        if (slotState[slot][4] != -1) {
                                            scriptPos = scriptBase + slotState[slot][4];
                                        }
                                    } else if (slotState[slot][5] != -1) {
                                        scriptPos = scriptBase + slotState[slot][5];
                                    }
                                    SoundPlayer.playSe(1);
                                    messageShown = false;
                                    slotState[slot][0] = 0;
                                    if (messageTexture > 0) {
                                        Graphics.releaseTexture(messageTexture);
                                    }
                                    messageTexture = 0;
                                    lastEventTime = currentTime();
                                    waitFlag = 0;
                                    break;
                                }
                                // Flag 19 or 20 toggles between the two options; without them the
                                // box just keeps waiting.
                                if (!GameState2.consumeFlag(19) && !GameState2.consumeFlag(20)) {
                                    break;
                                }
                                slotState[slot][6] = slotState[slot][6] == 0 ? 1 : 0;
                                break;
                            }
                            GameState2.clearCounters();
                        }
                    }
                    break;
                }
                // Banner text drawn over dark bars with no panel or speaker. Element 4 chooses the
                // close rule: a positive value closes after that many ms, counted from slotTime
                // element 1 and ignoring keys; a negative value closes after its absolute value in
                // ms or earlier on a key; zero closes only on flag 23, 4 or 20.
                case 9:
                    if (currentTime() - slotTime[slot][0] > 20000) {
                        slotTime[slot][0] = currentTime() - 20000;
                    }
                    waitFlag = 1;
                    if (!introPlayed) {
                        drawTimerBar(0);
                        if (GameState2.module.textShown) {
                            introPlayed = true;
                            Graphics.loadTexture(8, GameState2.layerBitmaps[2]);
                            timerStart = currentTime();
                            GameState2.clearCounters();
                        }
                    }
                    if (introPlayed) {
                        if (drawTimerBar(1)) {
                            if (slotState[slot][4] > 0) {
                                if (((int) (currentTime() - slotTime[slot][1])) > slotState[slot][4]) {
                                    messageShown = false;
                                    slotState[slot][0] = 0;
                                    lastEventTime = currentTime();
                                    waitFlag = 0;
                                }
                                break;
                            }
                            if (slotState[slot][4] < 0) {
                                if (((int) (currentTime() - slotTime[slot][1])) > Math.abs(slotState[slot][4])) {
                                    slotState[slot][0] = 0;
                                    lastEventTime = currentTime();
                                    waitFlag = 0;
                                }
                                if (!GameState2.consumeFlag(23) && !GameState2.consumeFlag(4) && !GameState2.consumeFlag(20)) {
                                    break;
                                }
                                messageShown = false;
                                slotState[slot][0] = 0;
                                lastEventTime = currentTime();
                                waitFlag = 0;
                                break;
                            }
                            if (!GameState2.consumeFlag(23) && !GameState2.consumeFlag(4) && !GameState2.consumeFlag(20)) {
                                break;
                            }
                            messageShown = false;
                            slotState[slot][0] = 0;
                            lastEventTime = currentTime();
                            waitFlag = 0;
                            break;
                        }
                        GameState2.clearCounters();
                    }
                    break;
                // Fade-in from black: the overlay is drawn with last frame's alpha, then alpha
                // falls from 255 to 0 over the transition duration. With kind 0, after 333 ms
                // alpha is 255-127, which is 128. The slot frees itself once alpha would go below
                // 0 and never blocks the script.
                case 14: {
                    Graphics.setTintRgb(0.0f, 0.0f, 0.0f);
                    Graphics.setAlpha(fadeAlpha);
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    Graphics.setAlpha(255);
                    Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    int alpha;
                    if (transitionKind == 1) {
                        alpha = 255 - ((int) (((currentTime() - slotTime[slot][0]) * 255) / 1200));
                    } else if (transitionKind == 2) {
                        alpha = 255 - ((int) (((currentTime() - slotTime[slot][0]) * 255) / 300));
                    } else {
                        alpha = 255 - ((int) (((currentTime() - slotTime[slot][0]) * 255) / 666));
                    }
                    if (alpha < 0) {
                        slotState[slot][0] = 0;
                        alpha = 0;
                    }
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fadeAlpha = alpha;
                    break;
                }
                // Fade-out to black: alpha rises from 0 and holds at 255. This slot never frees
                // itself; opcodes 14, 60 and 78 cancel it, and meanwhile fadeAlpha at 255 keeps
                // the map undrawn. The time clamp keeps elapsed bounded while it lingers.
                case 15: {
                    Graphics.setTintRgb(0.0f, 0.0f, 0.0f);
                    Graphics.setAlpha(fadeAlpha);
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    Graphics.setAlpha(255);
                    Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    int alpha;
                    if (transitionKind == 1) {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 255) / 1200);
                    } else if (transitionKind == 2) {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 255) / 300);
                    } else {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 255) / 666);
                    }
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fadeAlpha = alpha;
                    if (currentTime() - slotTime[slot][0] > 20000) {
                        slotTime[slot][0] = currentTime() - 20000;
                    }
                    break;
                }
                // Sprite animation repeated element 2 times: advance runs with step element 1, and
                // each time it reports completion the count drops; at 0 the slot frees, otherwise
                // mode element 3 is selected again. Blocks the script while it runs.
                case 16:
                    if (GameState2.sprites[slotState[slot][4]].advance(slotState[slot][1])) {
                        slotState[slot][2] = slotState[slot][2] - 1;
                        if (slotState[slot][2] <= 0) {
                            slotState[slot][0] = 0;
                        } else {
                            GameState2.sprites[slotState[slot][4]].selectMode(slotState[slot][3]);
                        }
                    }
                    if (slotState[slot][0] != 0) {
                        waitFlag = 1;
                    }
                    break;
                // Plain wait: blocks until element 1 ms have passed since the slot started.
                case 20:
                    if (((int) (currentTime() - slotTime[slot][0])) >= slotState[slot][1]) {
                        slotState[slot][0] = 0;
                        break;
                    }
                    waitFlag = 1;
                    break;
                // Shows the picture loaded into texture 12 by opcode 30: invisible until 400 ms,
                // fades in to 255 by 1100 ms, holds until 4300 ms, fades out by 5000 ms, and the
                // slot frees at 5200 ms. At 750 ms alpha is 350*255/700, which is 127. It never
                // blocks the script.
                case 30: {
                    int st = (int) (currentTime() - slotTime[slot][0]);
                    int ta;
                    if (st <= 1100) {
                        ta = ((st - 400) * 255) / 700;
                        if (ta < 0) {
                            ta = 0;
                        }
                        if (ta > 255) {
                            ta = 255;
                        }
                    } else if (st <= 4300) {
                        ta = 255;
                    } else if (st <= 5000) {
                        ta = 255 - (((st - 4300) * 255) / 700);
                        if (ta < 0) {
                            ta = 0;
                        }
                    } else {
                        ta = 0;
                    }
                    if (ta > 0) {
                        Graphics.setAlpha(ta);
                        Graphics.drawTextureRegion(12, 292.0f, 276.0f, 128.0f, 144.0f, 0.0f, 0.0f);
                        Graphics.setAlpha(255);
                    }
                    if (st >= 5200) {
                        slotState[slot][0] = 0;
                        slotTime[slot][0] = 0;
                    }
                    break;
                }
                case 31: {
                    // spawns each effect once the BGM reaches its position
                    int dt = SoundPlayer.getBgmPosition() / 100;
                    if (slotState[slot][1] == 0) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 0, 9000);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 1 && dt >= 100) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 1, 4800);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 2 && dt >= 150) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 2, 4000);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 3 && dt >= 210) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 3, 8500);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 4 && dt >= 310) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 4, 8500);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 5 && dt >= 410) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 5, 9300);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 6 && dt >= 520) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 6, 9300);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 7 && dt >= 620) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 7, 9300);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 8 && dt >= 730) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 8, 8500);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 9 && dt >= 840) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 9, 8500);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 10 && dt >= 970) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 10, 7500);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 11 && dt >= 1070) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 11, 8500);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 12 && dt >= 1170) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 12, 9300);
                        slotState[slot][1] = slotState[slot][1] + 1;
                    }
                    if (slotState[slot][1] == 13 && dt >= 1280) {
                        EffectManager.spawn(101, new IntRect(0, 376, 0, 0), 13, 11200);
                        slotState[slot][0] = 0;
                        slotState[slot][1] = 0;
                    }
                    break;
                }
                // Same repeated animation as kind 16, but it never sets waitFlag, so the script
                // keeps running while the sprite animates.
                case 32:
                    if (GameState2.sprites[slotState[slot][4]].advance(slotState[slot][1])) {
                        slotState[slot][2] = slotState[slot][2] - 1;
                        if (slotState[slot][2] <= 0) {
                            slotState[slot][0] = 0;
                            break;
                        }
                        GameState2.sprites[slotState[slot][4]].selectMode(slotState[slot][3]);
                    }
                    break;
                // Leader walk: element 2 is the step direction code 1 to 4, element 3 the steps
                // left, element 4 the step size. After each completed step the count drops; while
                // steps remain the size is applied again and checkMoveCommand gets the code minus
                // one to handle the seams between stages 0 to 3. The slot never blocks; opcode 47
                // waits for it.
                case 45:
                    if (FieldMover.stepInDirection(slotState[slot][2])) {
                        slotState[slot][3] = slotState[slot][3] - 1;
                        if (slotState[slot][3] <= 0) {
                            slotState[slot][0] = 0;
                        } else {
                            FieldMover.changeStepSize(slotState[slot][4]);
                            checkMoveCommand(slotState[slot][2] - 1);
                        }
                    }
                    // Element 1 is 0 for opcode 45, so the camera follows the leader each frame;
                    // opcode 46 sets 1 and leaves the camera where it is.
                    if (slotState[slot][1] == 0) {
                        Graphics.cameraX = GameState2.players[0].gridX;
                        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
                        Graphics.cameraY = GameState2.players[0].gridY;
                        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
                    }
                    break;
                // Fade-in from white, with the same timing and self-freeing as kind 14; only the
                // overlay colour differs.
                case 60: {
                    Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    Graphics.setAlpha(fadeAlpha);
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    Graphics.setAlpha(255);
                    int alpha;
                    if (transitionKind == 1) {
                        alpha = 255 - ((int) (((currentTime() - slotTime[slot][0]) * 255) / 1200));
                    } else if (transitionKind == 2) {
                        alpha = 255 - ((int) (((currentTime() - slotTime[slot][0]) * 255) / 300));
                    } else {
                        alpha = 255 - ((int) (((currentTime() - slotTime[slot][0]) * 255) / 666));
                    }
                    if (alpha < 0) {
                        slotState[slot][0] = 0;
                        alpha = 0;
                    }
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fadeAlpha = alpha;
                    break;
                }
                // Fade-out to white, holding at full opacity like kind 15 until a later fade
                // cancels it.
                case 61: {
                    Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    Graphics.setAlpha(fadeAlpha);
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    Graphics.setAlpha(255);
                    int alpha;
                    if (transitionKind == 1) {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 255) / 1200);
                    } else if (transitionKind == 2) {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 255) / 300);
                    } else {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 255) / 666);
                    }
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fadeAlpha = alpha;
                    if (currentTime() - slotTime[slot][0] > 20000) {
                        slotTime[slot][0] = currentTime() - 20000;
                    }
                    break;
                }
                // Fade-in from a dark tinted overlay whose alpha starts at 144 rather than 255.
                // With kind 1, after 600 ms it is 144-72, which is 72. Because 144 is below 255,
                // the map stays drawn underneath.
                case 78: {
                    Graphics.setTintRgb(0.1f, 0.03f, 0.3f);
                    Graphics.setAlpha(fadeAlpha);
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    Graphics.setAlpha(255);
                    Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    int alpha;
                    if (transitionKind == 1) {
                        alpha = 144 - ((int) (((currentTime() - slotTime[slot][0]) * 144) / 1200));
                    } else if (transitionKind == 2) {
                        alpha = 144 - ((int) (((currentTime() - slotTime[slot][0]) * 144) / 300));
                    } else {
                        alpha = 144 - ((int) (((currentTime() - slotTime[slot][0]) * 144) / 666));
                    }
                    if (alpha < 0) {
                        slotState[slot][0] = 0;
                        alpha = 0;
                    }
                    if (alpha > 144) {
                        alpha = 144;
                    }
                    fadeAlpha = alpha;
                    break;
                }
                // Fade-out to the same tinted overlay, rising to and holding at 144.
                case 79: {
                    Graphics.setTintRgb(0.1f, 0.03f, 0.3f);
                    Graphics.setAlpha(fadeAlpha);
                    Graphics.fillRect(-2.0f, -2.0f, 424.0f, 424.0f);
                    Graphics.setAlpha(255);
                    Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    int alpha;
                    if (transitionKind == 1) {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 144) / 1200);
                    } else if (transitionKind == 2) {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 144) / 300);
                    } else {
                        alpha = (int) (((currentTime() - slotTime[slot][0]) * 144) / 666);
                    }
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 144) {
                        alpha = 144;
                    }
                    fadeAlpha = alpha;
                    if (currentTime() - slotTime[slot][0] > 20000) {
                        slotTime[slot][0] = currentTime() - 20000;
                    }
                    break;
                }
                // Blocks until the music position divided by 100 reaches element 1, so script
                // steps can be timed to the track.
                case 85:
                    if ((SoundPlayer.getBgmPosition() / 100) >= slotState[slot][1]) {
                        slotState[slot][0] = 0;
                        break;
                    }
                    waitFlag = 1;
                    break;
                // Blocks until flag 23 or 4 is consumed.
                case 126:
                    if (!GameState2.consumeFlag(23) && !GameState2.consumeFlag(4)) {
                        waitFlag = 1;
                        break;
                    }
                    slotState[slot][0] = 0;
                    break;
                // Load-and-save sequence started by runSetup case 21, stepped by element 1. State
                // 0 waits for the module to be idle and posts event 9. State 1 waits again: on
                // loadSucceeded it loads the state, saves Prefs, sets unlock flags, bonus bit 1
                // and three tracks, then posts event 8 for the save and moves to state 2; on
                // failure it clears status bit 2 and moves to state 9.
                case 200:
                    switch (slotState[slot][1]) {
                        case 0:
                            if (GameState2.module.isIdle()) {
                                slotState[slot][1] = 1;
                                GameState2.module.postEventWithArg(9, GameState2.phase);
                            }
                            break;
                        case 1:
                            if (GameState2.module.isIdle() && GameState2.module.loadSucceeded) {
                                Graphics.statusFlags &= ~2;
                                slotState[slot][1] = 2;
                                GameState2.loadState();
                                Prefs.save();
                                StageRenderer.setFlag(251);
                                StageRenderer.setFlag(214);
                                GameState2.bonus |= 1;
                                SoundPlayer.recordTrack(24);
                                SoundPlayer.recordTrack(34);
                                SoundPlayer.recordTrack(54);
                                Graphics.statusFlags |= 4;
                                GameState2.module.postEventWithArg(8, GameState2.phase);
                                break;
                            }
                            if (GameState2.module.isIdle()) {
                                Graphics.statusFlags &= ~2;
                                slotState[slot][1] = 9;
                            }
                            break;
                        // Once the module is idle the slot is freed and resources reloaded whether
                        // or not saveSucceeded is set; both branches clear status bit 4.
                        case 2:
                            if (GameState2.module.isIdle() && GameState2.module.saveSucceeded) {
                                Graphics.statusFlags &= ~4;
                                slotState[slot][1] = 0;
                                slotState[slot][0] = 0;
                                GameSceneController.loadResources();
                                break;
                            }
                            if (GameState2.module.isIdle()) {
                                Graphics.statusFlags &= ~4;
                                slotState[slot][1] = 0;
                                slotState[slot][0] = 0;
                                GameSceneController.loadResources();
                            }
                            break;
                        default:
                            break;
                    }
                    // The slot blocks the script until it frees itself.
                    if (slotState[slot][0] != 0) {
                        waitFlag = 1;
                    }
                    break;
                // Same sequence for runSetup case 22, differing only in the stage flag (252), the
                // bonus bit (0x100) and the single recorded track.
                case 201:
                    switch (slotState[slot][1]) {
                        case 0:
                            if (GameState2.module.isIdle()) {
                                slotState[slot][1] = 1;
                                GameState2.module.postEventWithArg(9, GameState2.phase);
                            }
                            break;
                        case 1:
                            if (GameState2.module.isIdle() && GameState2.module.loadSucceeded) {
                                Graphics.statusFlags &= ~2;
                                slotState[slot][1] = 2;
                                GameState2.loadState();
                                Prefs.save();
                                StageRenderer.setFlag(252);
                                GameState2.bonus |= 0x100;
                                SoundPlayer.recordTrack(49);
                                Graphics.statusFlags |= 4;
                                GameState2.module.postEventWithArg(8, GameState2.phase);
                                break;
                            }
                            if (GameState2.module.isIdle()) {
                                Graphics.statusFlags &= ~2;
                                slotState[slot][1] = 9;
                            }
                            break;
                        case 2:
                            if (GameState2.module.isIdle() && GameState2.module.saveSucceeded) {
                                Graphics.statusFlags &= ~4;
                                slotState[slot][1] = 0;
                                slotState[slot][0] = 0;
                                GameSceneController.loadResources();
                                break;
                            }
                            if (GameState2.module.isIdle()) {
                                Graphics.statusFlags &= ~4;
                                slotState[slot][1] = 0;
                                slotState[slot][0] = 0;
                                GameSceneController.loadResources();
                            }
                            break;
                        default:
                            break;
                    }
                    if (slotState[slot][0] != 0) {
                        waitFlag = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        EffectManager.drawLayer(2);
        // While a cutscene slot is busy and no trigger is armed, taps are thrown away so they do
        // not reach the field afterwards; the marker value 15 in touchPos[0] is kept for the log
        // check.
        if (hasActive && stageTrigger == -1 && ((GameState2.touchPos[0] != -1 && GameState2.touchPos[0] != 15) || GameState2.touchPos[1] != -1)) {
            GameState2.touchPos[1] = -1;
            GameState2.touchPos[0] = -1;
        }
        // The opcode loop runs only if no slot asked to wait this frame.
        if (waitFlag <= 0) {
            running = true;
            while (running) {
                opcode = readShort();
                // find a free slot; 10 means all slots are busy
                int freeSlot = 0;
                while (true) {
                    if (freeSlot >= 8) {
                        freeSlot = 10;
                        break;
                    }
                    if (slotState[freeSlot][0] == 0) {
                        break;
                    }
                    freeSlot++;
                }
                // With all eight slots busy the opcode cannot be started, so the position steps
                // back over it and the frame ends; it is read again next frame. The check runs
                // before every opcode, even those that need no slot.
                if (freeSlot == 10) {
                    scriptPos -= 2;
                    return;
                }
                switch (opcode) {
                    // End of script: waits, by re-reading itself, until every slot is idle, then
                    // shows hidden party members, switches selectedIndex to 3, turns the saved
                    // sprite back and hands control to FieldMover.
                    case 0: {
                        int ac = 0;
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] != 0) {
                                ac++;
                            }
                        }
                        if (ac > 0) {
                            scriptPos -= 2;
                            running = false;
                            break;
                        }
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0) {
                                GameState2.players[i].hidden = false;
                            }
                        }
                        running = false;
                        GameState2.selectedIndex = 3;
                        restoreDirection();
                        FieldMover.resetGame();
                        GameState2.clearCounters();
                        break;
                    }
                    // Moves the camera at once to a tile and clears both sub-tile offsets.
                    case 1:
                        Graphics.cameraX = readShort();
                        Graphics.cameraY = readShort();
                        Graphics.cameraOffsetY = 0.0f;
                        Graphics.cameraOffsetX = 0.0f;
                        break;
                    // Starts a camera pan: the two tile shifts are scaled by 1000 for sub-tile
                    // precision, and the start camera is kept so each frame computes an absolute
                    // position rather than adding steps.
                    case 2:
                        slotState[freeSlot][0] = 2;
                        slotState[freeSlot][1] = readShort() * 1000;
                        slotState[freeSlot][2] = readShort() * 1000;
                        slotState[freeSlot][3] = readShort();
                        slotState[freeSlot][4] = Graphics.cameraX;
                        slotState[freeSlot][5] = Graphics.cameraY;
                        slotTime[freeSlot][0] = GameState2.now();
                        running = false;
                        break;
                    // Speaker message: operands are the speaker id and then the zero-terminated
                    // text inline, after which scriptPos points past the terminator. The text is
                    // handed to the module with event 6, the portrait is loaded, and the loop
                    // stops until the slot closes.
                    case 3: {
                        returnPos = scriptPos - 2;
                        saveDirection();
                        slotState[freeSlot][0] = 3;
                        slotState[freeSlot][1] = readShort();
                        slotState[freeSlot][3] = 0;
                        slotState[freeSlot][2] = 0;
                        slotState[freeSlot][4] = -1;
                        texts[0] = GameState2.getNameOf(slotState[freeSlot][1]);
                        int p = 0;
                        while (scriptData[scriptPos] != 0) {
                            textBuf[p] = scriptData[scriptPos];
                            scriptPos++;
                            p++;
                        }
                        textBuf[p] = 126;
                        textBuf[p + 1] = 0;
                        scriptPos++;
                        introPlayed = false;
                        messageShown = false;
                        GameState2.module.setText(new String(textBuf));
                        GameState2.module.postEvent(6);
                        messageId = slotState[freeSlot][1];
                        loadMessage();
                        // If the previous message closed less than 1000 ms ago, backdating the
                        // start by 5000 ms makes the panel appear at full size at once, so
                        // consecutive lines do not re-animate.
                        if (currentTime() - lastEventTime < 1000) {
                            slotTime[freeSlot][0] = currentTime() - 5000;
                        } else {
                            slotTime[freeSlot][0] = currentTime();
                        }
                        running = false;
                        GameState2.clearCounters();
                        break;
                    }
                    // Jumps when the stage flag is set; opcode 6 is the inverse and opcodes 5 and
                    // 7 set and clear the flag.
                    case 4: {
                        short vi = readShort();
                        short vj = readShort();
                        if (StageRenderer.isFlagSet(vi)) {
                            scriptPos = scriptBase + vj;
                        }
                        break;
                    }
                    case 5:
                        StageRenderer.setFlag(readShort());
                        break;
                    case 6: {
                        short vi = readShort();
                        short vj = readShort();
                        if (!StageRenderer.isFlagSet(vi)) {
                            scriptPos = scriptBase + vj;
                        }
                        break;
                    }
                    case 7:
                        StageRenderer.clearFlag(readShort());
                        break;
                    case 8:
                    // Choice message: the text is followed by two relative targets, one per
                    // option. Opcode 69 is the same but preselects the second option.
                    case 69: {
                        saveDirection();
                        slotState[freeSlot][0] = 8;
                        slotState[freeSlot][1] = readShort();
                        slotState[freeSlot][3] = 0;
                        slotState[freeSlot][2] = 0;
                        texts[0] = GameState2.getNameOf(slotState[freeSlot][1]);
                        slotState[freeSlot][6] = opcode == 69 ? 1 : 0;
                        messageShown = false;
                        int p = 0;
                        while (scriptData[scriptPos] != 0) {
                            textBuf[p] = scriptData[scriptPos];
                            scriptPos++;
                            p++;
                        }
                        textBuf[p] = 126;
                        textBuf[p + 1] = 0;
                        scriptPos++;
                        slotState[freeSlot][4] = readShort();
                        slotState[freeSlot][5] = readShort();
                        introPlayed = false;
                        GameState2.module.setText(new String(textBuf));
                        GameState2.module.postEvent(6);
                        messageId = slotState[freeSlot][1];
                        loadMessage();
                        if (currentTime() - lastEventTime < 1000) {
                            slotTime[freeSlot][0] = currentTime() - 5000;
                        } else {
                            slotTime[freeSlot][0] = currentTime();
                        }
                        running = false;
                        GameState2.clearCounters();
                        break;
                    }
                    // Banner message without speaker or portrait; the value after the text is the
                    // close rule read by slot kind 9, and slotTime element 1 starts its timeout.
                    case 9: {
                        slotState[freeSlot][0] = 9;
                        slotState[freeSlot][3] = 0;
                        slotState[freeSlot][2] = 0;
                        slotState[freeSlot][1] = 0;
                        messageShown = false;
                        int p = 0;
                        while (scriptData[scriptPos] != 0) {
                            textBuf[p] = scriptData[scriptPos];
                            scriptPos++;
                            p++;
                        }
                        textBuf[p] = 126;
                        textBuf[p + 1] = 0;
                        scriptPos++;
                        slotState[freeSlot][4] = readShort();
                        introPlayed = false;
                        GameState2.module.setText(new String(textBuf));
                        GameState2.module.postEvent(6);
                        if (currentTime() - lastEventTime < 1000) {
                            slotTime[freeSlot][0] = currentTime() - 5000;
                        } else {
                            slotTime[freeSlot][0] = currentTime();
                        }
                        slotTime[freeSlot][1] = currentTime();
                        running = false;
                        GameState2.clearCounters();
                        break;
                    }
                    // Jumps when the flag counter is above 0; opcode 11 does the same for the
                    // message counters.
                    case 10: {
                        short ui = readShort();
                        short uj = readShort();
                        if (GameState2.flags[ui] > 0) {
                            scriptPos = scriptBase + uj;
                        }
                        break;
                    }
                    case 11: {
                        short ui = readShort();
                        short uj = readShort();
                        if (GameState2.messages[ui] > 0) {
                            scriptPos = scriptBase + uj;
                        }
                        break;
                    }
                    case 12:
                        SoundPlayer.stopBgm();
                        break;
                    // Posts music: -1 replays the music from script start, -9 sends a stage event
                    // instead, and track 24 is swapped for 49 once stage flags 248 and 250 are
                    // both set.
                    case 13: {
                        short bgmId = readShort();
                        if (bgmId == -1) {
                            GameState2.module.postEventWithArg(2, prevBgm);
                            break;
                        }
                        if (bgmId == -9) {
                            StageRenderer.sendStageEvent();
                            break;
                        }
                        if (StageRenderer.isFlagSet(248) && StageRenderer.isFlagSet(250) && bgmId == 24) {
                            bgmId = 49;
                        }
                        GameState2.module.postEventWithArg(2, bgmId);
                        break;
                    }
                    // Fade-in from black: any fade-out slot (kinds 15, 61 and 79) is cleared
                    // first, so the old overlay stops drawing and the new fade starts from full
                    // black.
                    case 14:
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] == 15 || slotState[i][0] == 61 || slotState[i][0] == 79) {
                                slotState[i][0] = 0;
                            }
                        }
                        slotState[freeSlot][0] = 14;
                        fadeAlpha = 255;
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Fade-out to black from alpha 0; the loop stops so the fade starts before the
                    // next opcode.
                    case 15:
                        slotState[freeSlot][0] = 15;
                        fadeAlpha = 0;
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Blocking sprite animation. Unit operands above 1000, or -1, are resolved to
                    // sprite indices. The direction operand becomes the step code 2, 1, 3 or 4 for
                    // directions 0, 1, 2 and 3, followed by the repeat count and the mode.
                    case 16: {
                        slotState[freeSlot][0] = 16;
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        slotState[freeSlot][4] = ui;
                        short kind = readShort();
                        GameState2.sprites[ui].direction = kind;
                        slotState[freeSlot][2] = readShort();
                        slotState[freeSlot][3] = readShort();
                        GameState2.sprites[ui].selectMode(slotState[freeSlot][3]);
                        switch (kind) {
                            case 0:
                                slotState[freeSlot][1] = 2;
                                break;
                            case 1:
                                slotState[freeSlot][1] = 1;
                                break;
                            case 2:
                                slotState[freeSlot][1] = 3;
                                break;
                            case 3:
                                slotState[freeSlot][1] = 4;
                                break;
                            default:
                                break;
                        }
                        running = false;
                        break;
                    }
                    // Jumps when the cell attribute equals the given value.
                    case 17: {
                        short vi = readShort();
                        short t = readShort();
                        short r = readShort();
                        if (GameState2.cellAttrs[vi] == t) {
                            scriptPos = scriptBase + r;
                        }
                        break;
                    }
                    // Stores the value as a byte, so values outside -128 to 127 wrap.
                    case 18: {
                        short vi = readShort();
                        short value = readShort();
                        GameState2.cellAttrs[vi] = (byte) value;
                        break;
                    }
                    // Sets a sprite's direction without animating it.
                    case 19: {
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        short kind = readShort();
                        GameState2.sprites[ui].direction = kind;
                        break;
                    }
                    // Starts a blocking wait of the given number of ms.
                    case 20:
                        slotState[freeSlot][0] = 20;
                        slotState[freeSlot][1] = readShort();
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Passes an event number to a resolved sprite's onEvent.
                    case 22: {
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        short sprIndex = readShort();
                        GameState2.sprites[ui].onEvent(sprIndex);
                        break;
                    }
                    // Places a sprite: it gets animId, the two position values and a direction. A
                    // sprite whose animId matches the current stage is restarted if it was not
                    // running, and one on another stage is stopped if it was.
                    case 23: {
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        GameState2.sprites[ui].animId = readShort();
                        GameState2.sprites[ui].countY = readShort();
                        GameState2.sprites[ui].countX = readShort();
                        GameState2.sprites[ui].direction = readShort();
                        if (GameState2.sprites[ui].animId == GameState2.stage && GameState2.sprites[ui].elapsed == 0) {
                            GameState2.sprites[ui].restart();
                        }
                        if (GameState2.sprites[ui].animId != GameState2.stage && GameState2.sprites[ui].elapsed == 1) {
                            GameState2.sprites[ui].stop();
                        }
                        break;
                    }
                    // Jumps when at least one of the twelve party places is empty (turnState -1);
                    // the local named full is 1 exactly in that case.
                    case 24: {
                        short vj = readShort();
                        int full = 0;
                        for (int i = 0; i < 12; i++) {
                            if (GameState2.players[i].turnState == -1) {
                                full = 1;
                                break;
                            }
                        }
                        if (full == 1) {
                            scriptPos = scriptBase + vj;
                        }
                        break;
                    }
                    // Adds a member: cells 12 to 19 are searched for the id, with cell 0 meaning
                    // none found. A stashed member is loaded into the first empty place with its
                    // row set to type; otherwise a fresh member is initialised with mode 1 for
                    // type 0 and mode 2 for others. With no empty place nothing is added.
                    case 25: {
                        short spot = readShort();
                        short type = readShort();
                        int idx = 12;
                        while (true) {
                            if (idx >= 20) {
                                idx = 0;
                                break;
                            }
                            if (GameState2.getCellId(idx) == spot) {
                                break;
                            }
                            idx++;
                        }
                        boolean found = false;
                        if (idx != 0) {
                            for (int i = 0; i < 12; i++) {
                                if (GameState2.players[i].turnState == -1) {
                                    GameState2.players[i].loadFrom(idx, 0);
                                    GameState2.players[i].frontRow = (byte) type;
                                    GameState2.clearCell(idx);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            for (int i = 0; i < 12; i++) {
                                if (GameState2.players[i].turnState == -1) {
                                    GameState2.players[i].initialize(spot, type == 0 ? 1 : 2);
                                    break;
                                }
                            }
                        }
                        // Type 1 also makes the new member the selected active player.
                        if (type == 1) {
                            GameState2.selectActivePlayer();
                        }
                        GameState2.updateActivePlayers(1);
                        // Ids 15, 357 and 360 additionally set their move count flag.
                        if (spot == 15 || spot == 357 || spot == 360) {
                            StageRenderer.setMoveCountFlag(spot);
                        }
                        break;
                    }
                    // Plays a sound effect.
                    case 26:
                        SoundPlayer.playSe(readShort());
                        break;
                    // Adds a signed amount to a flag counter and clamps the result to 0 to 99; 95
                    // plus 10 becomes 99, and 5 minus 10 becomes 0.
                    case 28: {
                        short ui = readShort();
                        short amount = readShort();
                        GameState2.flags[ui] = (byte) (amount + GameState2.flags[ui]);
                        if (GameState2.flags[ui] < 0) {
                            GameState2.flags[ui] = 0;
                        }
                        if (GameState2.flags[ui] > 99) {
                            GameState2.flags[ui] = 99;
                        }
                        break;
                    }
                    // Same clamped addition for the message counters.
                    case 29: {
                        short ui = readShort();
                        short amount = readShort();
                        GameState2.messages[ui] = (byte) (amount + GameState2.messages[ui]);
                        if (GameState2.messages[ui] < 0) {
                            GameState2.messages[ui] = 0;
                        }
                        if (GameState2.messages[ui] > 99) {
                            GameState2.messages[ui] = 99;
                        }
                        break;
                    }
                    // Loads a picture into texture 12 under a name made of f, the padded id and a
                    // style letter; id 0 means the leader's own type and style. It then starts a
                    // non-blocking slot of kind 30 that shows it.
                    case 30: {
                        short race = readShort();
                        short palette = readShort();
                        StringBuilder sb = new StringBuilder().append("f");
                        if (race == 0) {
                            Graphics.loadTextureFromResource(sb.append(StageRenderer.padThree(GameState2.players[0].typeId)).append(letters[GameState2.players[0].styleIndex]).toString(), 12);
                        } else {
                            Graphics.loadTextureFromResource(sb.append(StageRenderer.padThree(race)).append(letters[palette]).toString(), 12);
                        }
                        slotState[freeSlot][0] = 30;
                        slotTime[freeSlot][0] = currentTime();
                        break;
                    }
                    // Starts the music-timed effect sequence and stops the loop, but only when
                    // stage flags 248 and 250 are both set; otherwise it does nothing and the
                    // script continues.
                    case 31:
                        if (StageRenderer.isFlagSet(248) && StageRenderer.isFlagSet(250)) {
                            slotState[freeSlot][0] = 31;
                            slotState[freeSlot][1] = 0;
                            running = false;
                        }
                        break;
                    // Same setup as opcode 16, but the slot it starts never blocks and the loop
                    // keeps running.
                    case 32: {
                        slotState[freeSlot][0] = 32;
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        slotState[freeSlot][4] = ui;
                        short kind = readShort();
                        GameState2.sprites[ui].direction = kind;
                        slotState[freeSlot][2] = readShort();
                        slotState[freeSlot][3] = readShort();
                        GameState2.sprites[ui].selectMode(slotState[freeSlot][3]);
                        switch (kind) {
                            case 0:
                                slotState[freeSlot][1] = 2;
                                break;
                            case 1:
                                slotState[freeSlot][1] = 1;
                                break;
                            case 2:
                                slotState[freeSlot][1] = 3;
                                break;
                            case 3:
                                slotState[freeSlot][1] = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Applies a reward described by args: args[4] is a wall type flag, the cell at
                    // args[9], args[8] gets 10 added to its fourth value, and args[2] chooses
                    // whether args[3] is added to the time limit (0) or increments a flag (1) or
                    // message counter (2), capped at 99.
                    case 34:
                        StageRenderer.setWallTypeFlag(args[4]);
                        Graphics.cellData[args[9]][args[8]][3] += 10;
                        if (args[2] == 0) {
                            GameState2.timeLimit += args[3];
                        } else if (args[2] == 1) {
                            GameState2.flags[args[3]]++;
                            if (GameState2.flags[args[3]] > 99) {
                                GameState2.flags[args[3]] = 99;
                            }
                        } else if (args[2] == 2) {
                            GameState2.messages[args[3]]++;
                            if (GameState2.messages[args[3]] > 99) {
                                GameState2.messages[args[3]] = 99;
                            }
                        }
                        if (GameState2.stage == 199) {
                            StageRenderer.applyWallRules();
                        }
                        break;
                    // Starts a battle from three operands. The current music is saved for
                    // endScript unless the second operand is -1; in that case the music keeps
                    // playing and savedMusic is -1, so endScript does not post it again.
                    case 35:
                        running = false;
                        BattleController.storyFlag = 1;
                        BattleController.stageInfo[0] = readShort();
                        BattleController.stageInfo[1] = readShort();
                        BattleController.stageInfo[2] = readShort();
                        savedMusic = SoundPlayer.currentBgm;
                        if (BattleController.stageInfo[1] == -1) {
                            savedMusic = -1;
                        }
                        GameState2.selectedIndex = 20;
                        if (BattleController.stageInfo[1] != -1) {
                            SoundPlayer.stopBgm();
                        }
                        GameState2.touchPos[1] = -1;
                        GameState2.touchPos[0] = -1;
                        GameState2.menuIndex = 0;
                        BattleController.startBattle();
                        break;
                    // Runs a runSetup sub-operation; a nonzero result becomes a blocking slot of
                    // that kind starting in state 0, and the loop stops so it begins next frame.
                    case 36: {
                        int op = readShort();
                        int result = runSetup(op, readShort());
                        if (result != 0) {
                            running = false;
                            slotState[freeSlot][0] = result;
                            slotState[freeSlot][1] = 0;
                        }
                        break;
                    }
                    // Moves the leader: map -1 teleports back to where the script started, a
                    // different map teleports there, and the same map only recentres the camera.
                    // The leader's position is written before the checks, even for map -1.
                    case 37: {
                        short mapId = readShort();
                        GameState2.players[0].gridX = readShort();
                        GameState2.players[0].gridY = readShort();
                        GameState2.players[0].gridZ = readShort();
                        if (mapId == -1) {
                            FieldMover.teleportTo(savedParty[0], savedParty[1], savedParty[2], savedParty[3]);
                            break;
                        }
                        if (GameState2.stage != mapId) {
                            FieldMover.teleportTo(mapId, GameState2.players[0].gridX, GameState2.players[0].gridY, GameState2.players[0].gridZ);
                            break;
                        }
                        Graphics.cameraX = GameState2.players[0].gridX;
                        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
                        Graphics.cameraY = GameState2.players[0].gridY;
                        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
                        break;
                    }
                    case 38:
                        StageRenderer.loadStageData(1);
                        break;
                    // Java evaluates arguments left to right, so the operands are read in order:
                    // effect id, the rectangle's four values, then the last two arguments.
                    case 39:
                        EffectManager.spawn(readShort(), new IntRect(readShort(), readShort(), readShort(), readShort()), readShort(), readShort(), 0);
                        break;
                    // Hides the present members among the first four; opcode 42 shows them again.
                    case 41:
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0) {
                                GameState2.players[i].hidden = true;
                            }
                        }
                        break;
                    case 42:
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0) {
                                GameState2.players[i].hidden = false;
                            }
                        }
                        break;
                    // Waits, by re-reading itself, while any camera pan slot is running.
                    case 43: {
                        int ac = 0;
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] == 2) {
                                ac++;
                            }
                        }
                        if (ac > 0) {
                            scriptPos -= 2;
                            running = false;
                        }
                        break;
                    }
                    // Opens a shop with the given id and stops the script loop; selectedIndex
                    // switches to 6.
                    case 44:
                        running = false;
                        ShopScreen.open(readShort());
                        ShopScreen.hasDiscount = true;
                        GameState2.selectedIndex = 6;
                        break;
                    // Leader walk with the camera following: a direction of 0 or more also turns
                    // the leader, while a negative one keeps the current facing. The facing
                    // becomes step code 2, 1, 3 or 4 for 0, 1, 2 and 3, and the step size is
                    // applied before the first step.
                    case 45: {
                        slotState[freeSlot][0] = 45;
                        slotState[freeSlot][1] = 0;
                        int dir = readShort();
                        if (dir >= 0) {
                            GameState2.players[0].gridZ = dir;
                        } else {
                            dir = GameState2.players[0].gridZ;
                        }
                        slotState[freeSlot][3] = readShort();
                        slotState[freeSlot][4] = readShort();
                        FieldMover.changeStepSize(slotState[freeSlot][4]);
                        switch (dir) {
                            case 0:
                                slotState[freeSlot][2] = 2;
                                break;
                            case 1:
                                slotState[freeSlot][2] = 1;
                                break;
                            case 2:
                                slotState[freeSlot][2] = 3;
                                break;
                            case 3:
                                slotState[freeSlot][2] = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Same as opcode 45 but with element 1 set to 1, which leaves the camera fixed
                    // during the walk; both use slot kind 45.
                    case 46: {
                        slotState[freeSlot][0] = 45;
                        slotState[freeSlot][1] = 1;
                        int dir = readShort();
                        if (dir >= 0) {
                            GameState2.players[0].gridZ = dir;
                        } else {
                            dir = GameState2.players[0].gridZ;
                        }
                        slotState[freeSlot][3] = readShort();
                        slotState[freeSlot][4] = readShort();
                        FieldMover.changeStepSize(slotState[freeSlot][4]);
                        switch (dir) {
                            case 0:
                                slotState[freeSlot][2] = 2;
                                break;
                            case 1:
                                slotState[freeSlot][2] = 1;
                                break;
                            case 2:
                                slotState[freeSlot][2] = 3;
                                break;
                            case 3:
                                slotState[freeSlot][2] = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Waits, by re-reading itself, while any leader walk is running.
                    case 47: {
                        int ac = 0;
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] == 45) {
                                ac++;
                            }
                        }
                        if (ac > 0) {
                            scriptPos -= 2;
                            running = false;
                        }
                        break;
                    }
                    // Turns a sprite toward the leader: 2 when its first position value exceeds
                    // the leader's x, 3 when it is smaller, and 1 when its second value exceeds
                    // the leader's y, which overrides both. The previous direction is kept in
                    // lastFrame for opcode 113.
                    case 48: {
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        int dir = GameState2.sprites[ui].countY > GameState2.players[0].gridX ? 2 : 0;
                        if (GameState2.sprites[ui].countY < GameState2.players[0].gridX) {
                            dir = 3;
                        }
                        if (GameState2.sprites[ui].countX > GameState2.players[0].gridY) {
                            dir = 1;
                        }
                        GameState2.sprites[ui].lastFrame = GameState2.sprites[ui].direction;
                        GameState2.sprites[ui].direction = dir;
                        break;
                    }
                    // Jumps when any party member has the given turnState.
                    case 49: {
                        short battleId = readShort();
                        short actId = readShort();
                        for (int i = 0; i < 12; i++) {
                            if (GameState2.players[i].turnState == battleId) {
                                scriptPos = scriptBase + actId;
                                break;
                            }
                        }
                        break;
                    }
                    // Jumps when the wall type flag is set.
                    case 50: {
                        short vi = readShort();
                        short vj = readShort();
                        if (StageRenderer.isWallTypeFlag(vi)) {
                            scriptPos = scriptBase + vj;
                        }
                        break;
                    }
                    // Removes the first member with the given turnState; ids 2 to 11 are first
                    // saved to a free slot so they can return later. The party is re-sorted either
                    // way.
                    case 51: {
                        short unitId = readShort();
                        for (int i = 0; i < 12; i++) {
                            if (GameState2.players[i].turnState == unitId) {
                                if (unitId >= 2 && unitId <= 11) {
                                    int slot = GameState2.findFreeSlot();
                                    GameState2.saveSlot(GameState2.players[i], slot);
                                }
                                GameState2.players[i].reset();
                                break;
                            }
                        }
                        GameState2.sortPlayers();
                        break;
                    }
                    // Unconditional jump relative to scriptBase.
                    case 52:
                        scriptPos = scriptBase + readShort();
                        break;
                    // Facility service from facilities[dataIndex]: its operand is read and
                    // ignored. Type 1 restores HP and clears status for all twelve places, type 2
                    // also restores SP, and type 3 does the same as type 2 for only the first
                    // four. Textures are reloaded only for members who were down or had a status.
                    case 53:
                        readShort();
                        GameState2.updateActivePlayers(1);
                        switch (GameDataTables2.facilities[dataIndex][0]) {
                            case 1:
                                for (int i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0) {
                                        boolean st = GameState2.players[i].knockoutTimer <= 0 || GameState2.players[i].statusBits != 0;
                                        GameState2.players[i].knockoutTimer = GameState2.players[i].maxHp;
                                        GameState2.players[i].statusBits = 0;
                                        if (st) {
                                            GameState2.players[i].loadTextures(1);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                for (int i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0) {
                                        boolean st = GameState2.players[i].knockoutTimer <= 0 || GameState2.players[i].statusBits != 0;
                                        GameState2.players[i].knockoutTimer = GameState2.players[i].maxHp;
                                        GameState2.players[i].spCurrent = GameState2.players[i].spMax;
                                        GameState2.players[i].statusBits = 0;
                                        if (st) {
                                            GameState2.players[i].loadTextures(1);
                                        }
                                    }
                                }
                                break;
                            case 3:
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0) {
                                        boolean st = GameState2.players[i].knockoutTimer <= 0 || GameState2.players[i].statusBits != 0;
                                        GameState2.players[i].knockoutTimer = GameState2.players[i].maxHp;
                                        GameState2.players[i].spCurrent = GameState2.players[i].spMax;
                                        GameState2.players[i].statusBits = 0;
                                        if (st) {
                                            GameState2.players[i].loadTextures(1);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Records the facility's fifth value in tilesB, then reapplies the stage
                        // rules.
                        GameState2.tilesB[dataIndex] = (byte) GameDataTables2.facilities[dataIndex][4];
                        StageRenderer.applyStageRules();
                        break;
                    // Jumps when the current stage equals the operand.
                    case 54: {
                        short mapId = readShort();
                        short actId = readShort();
                        if (GameState2.stage == mapId) {
                            scriptPos = scriptBase + actId;
                        }
                        break;
                    }
                    // Calls a script as a subroutine: adding 10000 makes startScript save the
                    // return context, and opcode 86 later resumes here.
                    case 55:
                        startScript(readShort() + 10000);
                        break;
                    case 56:
                        StageRenderer.loadCurrentStage();
                        break;
                    // Jumps when the leader stands at the given map, x and y.
                    case 57: {
                        short mapId = readShort();
                        short x = readShort();
                        short y = readShort();
                        short act = readShort();
                        if (GameState2.stage == mapId && GameState2.players[0].gridX == x && GameState2.players[0].gridY == y) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    // Sets lastKey, refreshes the field mode when it is positive, sets mode when
                    // the second operand is 0 or more, and recomputes the encounter rate when
                    // lastKey is 2.
                    case 58: {
                        GameState2.lastKey = (byte) readShort();
                        short val = readShort();
                        if (GameState2.lastKey > 0) {
                            GameSceneController.refreshFieldMode();
                        }
                        if (val >= 0) {
                            GameState2.mode = (byte) val;
                        }
                        if (GameState2.lastKey == 2) {
                            FieldMover.computeEncounterRate();
                        }
                        break;
                    }
                    // Fully restores the first member with the given turnState, including SP and
                    // status, and reloads its textures.
                    case 59: {
                        short battleId = readShort();
                        for (int i = 0; i < 12; i++) {
                            if (GameState2.players[i].turnState == battleId) {
                                GameState2.players[i].knockoutTimer = GameState2.players[i].maxHp;
                                GameState2.players[i].spCurrent = GameState2.players[i].spMax;
                                GameState2.players[i].statusBits = 0;
                                GameState2.players[i].loadTextures(1);
                                break;
                            }
                        }
                        break;
                    }
                    // Fade-in from white, clearing any fade-out slot first just as opcode 14 does.
                    case 60:
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] == 15 || slotState[i][0] == 61 || slotState[i][0] == 79) {
                                slotState[i][0] = 0;
                            }
                        }
                        slotState[freeSlot][0] = 60;
                        fadeAlpha = 255;
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Fade-out to white.
                    case 61:
                        slotState[freeSlot][0] = 61;
                        fadeAlpha = 0;
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Marks args[1] as seen and empties the cell type at args[2], args[3]; stage
                    // 199 also reapplies its wall rules.
                    case 63:
                        StageRenderer.setSeenFlag(args[1]);
                        Graphics.cellTypes[args[2]][args[3]] = 0;
                        if (GameState2.stage == 199) {
                            StageRenderer.applyWallRules();
                        }
                        break;
                    // Refreshes the active party members.
                    case 65:
                        GameState2.updateActivePlayers(1);
                        break;
                    // Jumps when the leader's token equals the operand.
                    case 67: {
                        short token = readShort();
                        short act = readShort();
                        if (GameState2.players[0].token == token) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    // Jumps when no party place holds a turnState from 12 to 399.
                    case 72: {
                        short act = readShort();
                        int monsterCount = 0;
                        for (int i = 0; i < 12; i++) {
                            if (GameState2.players[i].turnState >= 12 && GameState2.players[i].turnState <= 399) {
                                monsterCount++;
                            }
                        }
                        if (monsterCount == 0) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    // Fade-in from the tinted overlay, starting at 144 and clearing any fade-out
                    // slot first.
                    case 78:
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] == 15 || slotState[i][0] == 61 || slotState[i][0] == 79) {
                                slotState[i][0] = 0;
                            }
                        }
                        slotState[freeSlot][0] = 78;
                        fadeAlpha = 144;
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Fade-out to the tinted overlay.
                    case 79:
                        slotState[freeSlot][0] = 79;
                        fadeAlpha = 0;
                        slotTime[freeSlot][0] = currentTime();
                        running = false;
                        break;
                    // Jumps when the counter has reached the threshold; opcode 81 sets the
                    // counter.
                    case 80: {
                        short pi = readShort();
                        short threshold = readShort();
                        short act = readShort();
                        if (GameState2.counters[pi] >= threshold) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    case 81: {
                        short pi = readShort();
                        short value = readShort();
                        GameState2.counters[pi] = (short) value;
                        break;
                    }
                    // Sets a sprite's frame index and restarts it when the third operand is 1.
                    case 83: {
                        int ui = readShort();
                        short mode = readShort();
                        short speed = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        GameState2.sprites[ui].frameIndex = (byte) mode;
                        if (speed == 1) {
                            GameState2.sprites[ui].restart();
                        }
                        break;
                    }
                    case 84:
                        lastTickTime = currentTime();
                        break;
                    // Starts a blocking wait for a music position.
                    case 85:
                        slotState[freeSlot][0] = 85;
                        slotState[freeSlot][1] = readShort();
                        running = false;
                        break;
                    case 86: {
                        // return from a nested script if one was saved
                        if (savedScript != -1 && savedPos != -1) {
                            currentScript = savedScript;
                            scriptPos = savedPos;
                            scriptBase = savedBase;
                            savedScript = -1;
                            break;
                        }
                        int ac = 0;
                        for (int i = 0; i < 8; i++) {
                            if (slotState[i][0] != 0) {
                                ac++;
                            }
                        }
                        if (ac > 0) {
                            scriptPos -= 2;
                            running = false;
                            break;
                        }
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0) {
                                GameState2.players[i].hidden = false;
                            }
                        }
                        running = false;
                        GameState2.selectedIndex = 3;
                        FieldMover.resetGame();
                        GameState2.clearCounters();
                        break;
                    }
                    // Jumps when the current stage's command row has bit 0 of element 4 set and a
                    // positive element 5.
                    case 90: {
                        short label = readShort();
                        if ((PartyData.commandRows[GameState2.stage][4] & 1) != 0 && PartyData.commandRows[GameState2.stage][5] > 0) {
                            scriptPos = label + scriptBase;
                        }
                        break;
                    }
                    case 91: {
                        short dir = readShort();
                        GameState2.players[0].gridZ = dir;
                        break;
                    }
                    // Chooses the dataFlag passed to the unit sprite drawing.
                    case 93:
                        dataFlag = readShort();
                        break;
                    // If the leader stands on a cell of type 4, that cell's first data value is
                    // started as a script and the loop stops for this frame; a value below 10000
                    // replaces the running script.
                    case 95:
                        if (Graphics.cellTypes[GameState2.players[0].gridY][GameState2.players[0].gridX] == 4) {
                            startScript(Graphics.cellData[GameState2.players[0].gridY][GameState2.players[0].gridX][0]);
                            running = false;
                        }
                        break;
                    // Jumps when lastKey equals the operand.
                    case 96: {
                        short mapId = readShort();
                        short actId = readShort();
                        if (GameState2.lastKey == mapId) {
                            scriptPos = scriptBase + actId;
                        }
                        break;
                    }
                    // Jumps when findFacingTarget, with the given mode, returns the expected
                    // target.
                    case 100: {
                        short target = readShort();
                        short actId = readShort();
                        short mode = readShort();
                        if (findFacingTarget(mode) == target) {
                            scriptPos = scriptBase + actId;
                        }
                        break;
                    }
                    // Jumps when the time limit is at least the threshold; opcode 102 adds a
                    // signed amount to it.
                    case 101: {
                        short thresh = readShort();
                        short act = readShort();
                        if (GameState2.timeLimit >= thresh) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    case 102:
                        GameState2.timeLimit = readShort() + GameState2.timeLimit;
                        break;
                    // Jumps when the flag counter is exactly 0.
                    case 103: {
                        short vi = readShort();
                        short act = readShort();
                        if (GameState2.flags[vi] == 0) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    // Sets the fade duration used by later fade slots.
                    case 105:
                        transitionKind = readShort();
                        break;
                    // Stores the operand in cellAttrs[31] and, if a living member with turnState 9
                    // is among the first four, calls script 3031 as a subroutine. startScript
                    // clears the slots but running stays true, so the called script starts in the
                    // same frame.
                    case 106: {
                        GameState2.cellAttrs[31] = (byte) readShort();
                        int alive = 0;
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState == 9 && GameState2.players[i].knockoutTimer > 0) {
                                alive++;
                            }
                        }
                        if (alive > 0) {
                            startScript(13031);
                        }
                        break;
                    }
                    // Stores the operand in cellAttrs[0] and calls script 3000 plus the leader's
                    // turnState as a subroutine; turnState 5 calls script 3005.
                    case 107:
                        GameState2.cellAttrs[0] = (byte) readShort();
                        startScript(GameState2.players[0].turnState + 13000);
                        break;
                    // Adds an amount to one scoreA entry and recalculates: member id 0 means
                    // player 0, and other ids are found by turnState, with -1 marking no match, in
                    // which case nothing changes.
                    case 108: {
                        short slot = readShort();
                        short stat = readShort();
                        short amt = readShort();
                        int found;
                        if (slot != 0) {
                            found = 0;
                            while (true) {
                                if (found >= 12) {
                                    found = -1;
                                    break;
                                }
                                if (GameState2.players[found].turnState == slot) {
                                    break;
                                }
                                found++;
                            }
                        } else {
                            found = 0;
                        }
                        if (found >= 0) {
                            GameState2.players[found].scoreA[stat] += (short) amt;
                            GameState2.players[found].recalculate();
                        }
                        break;
                    }
                    // Jumps when the current stage equals any of the four operands.
                    case 109: {
                        short m1 = readShort();
                        short m2 = readShort();
                        short m3 = readShort();
                        short m4 = readShort();
                        short act = readShort();
                        if (GameState2.stage == m1 || GameState2.stage == m2 || GameState2.stage == m3 || GameState2.stage == m4) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    // Hands control back to encounter handling and stops the loop.
                    case 111:
                        FieldMover.resumeEncounter();
                        running = false;
                        GameState2.clearCounters();
                        break;
                    // Restores the direction that opcode 48 saved in lastFrame; -1 means nothing
                    // is saved.
                    case 113: {
                        int ui = readShort();
                        if (ui > 1000 || ui == -1) {
                            ui = resolveIndex(ui);
                        }
                        if (GameState2.sprites[ui].lastFrame >= 0) {
                            GameState2.sprites[ui].direction = GameState2.sprites[ui].lastFrame;
                            GameState2.sprites[ui].lastFrame = -1;
                        }
                        break;
                    }
                    // Spawns an effect at a tile offset from the leader, turned into screen pixels
                    // around the centre at 210; with the leader at the camera tile and a tile size
                    // of 32, an offset of 1 gives 242. The operands after the two offsets are read
                    // in argument order.
                    case 114: {
                        short effId = readShort();
                        short ex = readShort();
                        short ey = readShort();
                        int cx = (ex + (GameState2.players[0].gridX - Graphics.cameraX)) * Graphics.tileSize + 210;
                        int cy = (ey + (GameState2.players[0].gridY - Graphics.cameraY)) * Graphics.tileSize + 210;
                        EffectManager.spawn(effId, new IntRect(cx, cy, readShort(), readShort()), readShort(), readShort(), 0);
                        break;
                    }
                    // Remembers the current unit as the sprite that later messages turn toward the
                    // leader.
                    case 115:
                        savedUnit = currentUnit;
                        break;
                    // Jumps when the flag counter is at least the threshold.
                    case 116: {
                        short vi = readShort();
                        short t = readShort();
                        short r = readShort();
                        if (GameState2.flags[vi] >= t) {
                            scriptPos = scriptBase + r;
                        }
                        break;
                    }
                    // Jumps when the stage holds a troop that hasClass21Troop reports; opcode 118
                    // does the same with hasReadyTroop.
                    case 117: {
                        short offset = readShort();
                        if (StageRenderer.hasClass21Troop()) {
                            scriptPos = offset + scriptBase;
                        }
                        break;
                    }
                    case 118: {
                        short offset = readShort();
                        if (StageRenderer.hasReadyTroop()) {
                            scriptPos = offset + scriptBase;
                        }
                        break;
                    }
                    // Counts a tick and reapplies the stage rules.
                    case 119:
                        GameState2.tickCounter++;
                        StageRenderer.applyStageRules();
                        break;
                    case 120: {
                        short act = readShort();
                        boolean found = false;
                        // only the first qualifying member's skills are checked
                        search:
                        for (int i = 0; i < 4; i++) {
                            // The first living member among the first four with turnState 9,
                            // growth of at least 32 and rank 1 of at least 10 is checked for a
                            // tile in state 81 at phase 4 or above.
                            if (GameState2.players[i].turnState == 9 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].growth >= 32 && GameState2.players[i].ranks[1] >= 10) {
                                for (int k = 0; k < 12; k++) {
                                    if (GameState2.players[i].tiles[k].state == 81 && GameState2.players[i].tiles[k].phase >= 4) {
                                        found = true;
                                        break search;
                                    }
                                }
                                break;
                            }
                        }
                        if (found) {
                            scriptPos = scriptBase + act;
                        }
                        break;
                    }
                    // Stores a random value in a cell attribute based on randomBelow(max) plus 1;
                    // attribute 93 uses randomBelow(4) plus 3 instead once clearCount reaches 2.
                    case 121: {
                        short vi = readShort();
                        short max = readShort();
                        GameState2.cellAttrs[vi] = (byte) (StageRenderer.randomBelow(max) + 1);
                        if (vi == 93 && GameState2.clearCount >= 2) {
                            GameState2.cellAttrs[vi] = (byte) (StageRenderer.randomBelow(4) + 3);
                        }
                        break;
                    }
                    // Recalculates every present living member.
                    case 122:
                        for (int i = 0; i < 12; i++) {
                            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                GameState2.players[i].recalculate();
                            }
                        }
                        break;
                    case 123:
                        FieldMover.computeEncounterRate();
                        break;
                    // Same pattern as opcode 106 for cellAttrs[32]: members with turnState 7 call
                    // script 3032 as a subroutine.
                    case 124: {
                        GameState2.cellAttrs[32] = (byte) readShort();
                        int alive = 0;
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState == 7 && GameState2.players[i].knockoutTimer > 0) {
                                alive++;
                            }
                        }
                        if (alive > 0) {
                            startScript(13032);
                        }
                        break;
                    }
                    // Starts the given script; 10000 and above call it as a subroutine, while
                    // lower ids replace the running script.
                    case 125:
                        startScript(readShort());
                        break;
                    // Starts a slot that blocks until a key is pressed, after discarding pending
                    // input so an earlier press does not end it.
                    case 126:
                        slotState[freeSlot][0] = 126;
                        GameState2.clearCounters();
                        running = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Prepares the interpreter to run a script: ids of 10000 and above are subroutine calls that
     * save the caller's position first, and -1 means the id in args[0]. All slots, texts and
     * message state are reset, the start offset is read from startTable, and the first opcode is
     * peeked for a fade-out start. runFrame then executes it.
     */
    public static void startScript(int scriptId) {
        int p = 0;
        // Stage flag 234 is set when any member has turnState 12 and growth of 180 or more, and
        // cleared otherwise, so scripts can branch on it.
        for (int i = 0; i < 12; i++) {
            if (GameState2.players[i].turnState == 12 && GameState2.players[i].growth >= 180) {
                p++;
            }
        }
        if (p != 0) {
            StageRenderer.setFlag(234);
        } else {
            StageRenderer.clearFlag(234);
        }
        int script = scriptId;
        // A nested call keeps the caller's script, position and base, with the position already
        // past the calling opcode's operands; a top-level start drops any saved caller and clears
        // lastEventTime so the first message animates.
        if (script >= 10000) {
            int nestedScript = scriptId - 10000;
            savedScript = currentScript;
            savedPos = scriptPos;
            savedBase = scriptBase;
            script = nestedScript;
        } else {
            savedBase = -1;
            savedPos = -1;
            savedScript = -1;
            fastForward = script == 1600;
            lastEventTime = 0;
        }
        if (script == -1) {
            script = args[0];
        }
        // Script 4449 gets the leader's block on a grid of 10-tile blocks in cellAttrs[126]: at x
        // 45, y 38 that is 23/10 plus (17/10)*10, which is 12.
        if (script == 4449) {
            GameState2.cellAttrs[126] = (byte) (((GameState2.players[0].gridX - 22) / 10) + (((GameState2.players[0].gridY - 21) / 10) * 10));
        }
        if (script >= 4984 || script <= 4979) {
            dataFlag = 1;
        }
        lastValue = 0;
        stageTrigger = -1;
        messageShown = false;
        transitionKind = 0;
        Graphics.clearCaches();
        savedDir = -1;
        savedUnit = -1;
        GameState2.beginEvent();
        // The start position is kept so opcode 37 with map -1 can return the leader there.
        savedParty[0] = GameState2.stage;
        savedParty[1] = GameState2.players[0].gridX;
        savedParty[2] = GameState2.players[0].gridY;
        savedParty[3] = GameState2.players[0].gridZ;
        prevBgm = SoundPlayer.currentBgm;
        currentScript = script;
        // The camera starts centred on the leader, including the sub-tile walking offset.
        Graphics.cameraX = GameState2.players[0].gridX;
        Graphics.cameraOffsetX = GameState2.players[0].moveOffsetX;
        Graphics.cameraY = GameState2.players[0].gridY;
        Graphics.cameraOffsetY = GameState2.players[0].moveOffsetY;
        waitFlag = 0;
        messageTexture = 0;
        messageStyle = 0;
        hasActive = false;
        introPlayed = false;
        // start offset: little-endian int from the start table
        int pri = currentScript * 4;
        for (byteCursor = 0; byteCursor < 4; byteCursor++) {
            byteParts[byteCursor] = startTable[byteCursor + pri];
            if (byteParts[byteCursor] < 0) {
                byteParts[byteCursor] += 256;
            }
        }
        scriptBase = (byteParts[3] << 24) | (byteParts[2] << 16) | (byteParts[1] << 8) | byteParts[0];
        scriptPos = scriptBase;
        // Every slot is cleared, including slots the caller was using when this is a nested call.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                slotState[i][j] = 0;
            }
            for (int j = 0; j < 2; j++) {
                slotTime[i][j] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            texts[i] = "";
        }
        // A script whose first opcode is 40 begins fully black, with slot 0 as a fade-out already
        // at 255, and execution resumes after that opcode; otherwise the position steps back so
        // runFrame reads the first opcode itself.
        if (readShort() == 40) {
            slotState[0][0] = 15;
            fadeAlpha = 255;
            return;
        }
        fadeAlpha = 0;
        scriptPos -= 2;
    }

    /**
     * Returns to the field after a script or battle: when fadeWork is true the active party is
     * refreshed first, then the stage reloads, the saved music is posted unless it is -1, the
     * stage's map music sets the tile size, all slots clear, and slot 0 begins a fade-in from
     * black before control passes to selectedIndex 5.
     */
    public static void endScript(boolean fadeWork) {
        if (fadeWork) {
            GameState2.updateActivePlayers(1);
        }
        StageRenderer.loadCurrentStage();
        if (savedMusic != -1) {
            GameState2.module.postEventWithArg(2, savedMusic);
        }
        FieldMover.mapMusic = PartyData.commandRows[GameState2.stage][9];
        Graphics.setTileSize(FieldMover.mapMusic);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                slotState[i][j] = 0;
            }
            for (int j = 0; j < 2; j++) {
                slotTime[i][j] = 0;
            }
        }
        slotState[0][0] = 14;
        fadeAlpha = 255;
        slotTime[0][0] = System.currentTimeMillis();
        GameState2.selectedIndex = 5;
        GameState2.menuIndex = 0;
        GameState2.clearCounters();
    }

    /**
     * Chooses the portrait texture and panel style for messageId. Ids of 1000 and above get no
     * portrait and a style by range: 1000 to 1039 give 1, 1040 to 1079 give 7, 1080 to 1119 give
     * 4, and 1120 and above give 5. A negative id gives neither.
     */
    public static void loadMessage() {
        if (messageId < 0) {
            messageTexture = 0;
            messageStyle = 0;
            return;
        }
        if (messageId >= 1120) {
            messageTexture = 0;
            messageStyle = 5;
        } else if (messageId >= 1080) {
            messageTexture = 0;
            messageStyle = 4;
        } else if (messageId >= 1040) {
            messageTexture = 0;
            messageStyle = 7;
        } else if (messageId >= 1000) {
            messageTexture = 0;
            messageStyle = 1;
        } else if (messageId == 0) {
            StringBuilder sb = new StringBuilder().append("f");
            messageTexture = Graphics.createTextureFromResource(sb.append(StageRenderer.padThree(GameState2.players[0].typeId)).append(letters[GameState2.players[0].styleIndex]).toString());
            messageStyle = GameState2.players[0].altStyle != 0 ? 7 : 1;
        } else if (messageId <= 11) {
            StringBuilder sb = new StringBuilder().append("f");
            messageTexture = Graphics.createTextureFromResource(sb.append(StageRenderer.padThree(GameState2.sprites[messageId].spriteId)).append(letters[GameState2.sprites[messageId].frameIndex]).toString());
            messageStyle = GameDataTables2.characters[messageId][7] != 0 ? 7 : 1;
        } else {
            // Other ids use the character table: a portrait only when column 8 is positive, and a
            // style from column 7, where 0, 1, 2 and 3 map to 1, 7, 4 and 5 and any other value to
            // 0.
            if (GameDataTables2.characters[messageId][8] > 0) {
                StringBuilder sb = new StringBuilder().append("f");
                messageTexture = Graphics.createTextureFromResource(sb.append(StageRenderer.padThree(GameDataTables2.characters[messageId][0])).append(letters[GameDataTables2.characters[messageId][1]]).toString());
            } else {
                messageTexture = 0;
            }
            if (GameDataTables2.characters[messageId][7] == 0) {
                messageStyle = 1;
            } else if (GameDataTables2.characters[messageId][7] == 1) {
                messageStyle = 7;
            } else if (GameDataTables2.characters[messageId][7] == 2) {
                messageStyle = 4;
            } else if (GameDataTables2.characters[messageId][7] == 3) {
                messageStyle = 5;
            } else {
                messageStyle = 0;
            }
        }
    }

    /**
     * Replays entry idx of the message log into slot 0's message state: the speaker comes from
     * shortTable and up to 320 text bytes from bigBuffer. No 126 byte is added here because
     * entries were copied from textBuf after it had been appended. No portrait is loaded, and the
     * style follows the same rules as loadMessage.
     */
    public static void loadMessageAt(int idx) {
        slotState[0][1] = GameState2.shortTable[(idx * 2) + 1];
        slotState[0][3] = 0;
        slotState[0][2] = 0;
        slotState[0][4] = -1;
        texts[0] = GameState2.getNameOf(slotState[0][1]);
        int p = 0;
        while (p < 320 && GameState2.bigBuffer[(idx * 320) + p] != 0) {
            textBuf[p] = GameState2.bigBuffer[(idx * 320) + p];
            p++;
        }
        textBuf[p] = 0;
        introPlayed = false;
        messageShown = false;
        GameState2.module.setText(new String(textBuf));
        GameState2.module.postEvent(6);
        messageId = slotState[0][1];
        // Backdating by 5000 ms makes the panel appear at full size without the growing animation.
        slotTime[0][0] = System.currentTimeMillis() - 5000;
        messageTexture = 0;
        if (messageId >= 0) {
            if (messageId >= 1120) {
                messageStyle = 5;
            } else if (messageId >= 1080) {
                messageStyle = 4;
            } else if (messageId >= 1040) {
                messageStyle = 7;
            } else if (messageId >= 1000) {
                messageStyle = 1;
            } else if (messageId == 0) {
                messageStyle = GameState2.players[0].altStyle != 0 ? 7 : 1;
            } else if (messageId <= 11) {
                messageStyle = GameDataTables2.characters[messageId][7] != 0 ? 7 : 1;
            } else if (GameDataTables2.characters[messageId][7] == 0) {
                messageStyle = 1;
            } else if (GameDataTables2.characters[messageId][7] == 1) {
                messageStyle = 7;
            } else if (GameDataTables2.characters[messageId][7] == 2) {
                messageStyle = 4;
            } else if (GameDataTables2.characters[messageId][7] == 3) {
                messageStyle = 5;
            } else {
                messageStyle = 0;
            }
        } else {
            messageStyle = 0;
        }
    }

    /**
     * Draws a replayed log message at full size each frame without any close handling. Backdating
     * slot 0 by 20000 ms makes dx reach its cap of 187 immediately, and pending input is cleared
     * every frame until the module reports the text as shown.
     */
    public static void updateTimer() {
        slotTime[0][0] = System.currentTimeMillis() - 20000;
        int dx = (int) (((System.currentTimeMillis() - slotTime[0][0]) * 185) / 300);
        if (dx > 187) {
            dx = 187;
        }
        int dy = (dx * 31) / 187;
        Graphics.drawPanelFrame(185 - dx, 341 - dy, (dx * 2) + 50, (dy * 2) + 50, messageStyle, 0.85f);
        if (dx >= 187) {
            if (!introPlayed) {
                drawMessageBox(0);
                GameState2.clearCounters();
                if (GameState2.module.textShown) {
                    introPlayed = true;
                    Graphics.loadTexture(8, GameState2.layerBitmaps[2]);
                }
            }
            if (introPlayed) {
                drawMessageBox(1);
            }
        }
    }

    /**
     * Moves the leader across the seams between stages 0 to 3, which sit as two pairs side by side
     * and two pairs stacked. dir is the walk's step code minus one. Leaving stage 0 at x 121 with
     * dir 3 passes stage 1 and a shift of -114 to shiftMapOffset, landing at x 7; the opposite
     * crossing at x 6 adds 114.
     */
    private static void checkMoveCommand(int dir) {
        int x = GameState2.players[0].gridX;
        int y = GameState2.players[0].gridY;
        if (GameState2.stage <= 3) {
            if (GameState2.stage == 0 && dir == 3 && x == 121) {
                FieldMover.shiftMapOffset(1, -114, 0);
            } else if (GameState2.stage == 1 && dir == 2 && x == 6) {
                FieldMover.shiftMapOffset(0, 114, 0);
            } else if (GameState2.stage == 2 && dir == 3 && x == 121) {
                FieldMover.shiftMapOffset(3, -114, 0);
            } else if (GameState2.stage == 3 && dir == 2 && x == 6) {
                FieldMover.shiftMapOffset(2, 114, 0);
            } else if (GameState2.stage == 0 && dir == 0 && y == 121) {
                FieldMover.shiftMapOffset(2, 0, -114);
            } else if (GameState2.stage == 2 && dir == 1 && y == 6) {
                FieldMover.shiftMapOffset(0, 0, 114);
            } else if (GameState2.stage == 1 && dir == 0 && y == 121) {
                FieldMover.shiftMapOffset(3, 0, -114);
            } else if (GameState2.stage == 3 && dir == 1 && y == 6) {
                FieldMover.shiftMapOffset(1, 0, 114);
            }
        }
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Draws the portrait, the name plate and, when wait is nonzero, the text with a left-to-right
     * reveal. It returns true only when every glyph cell is fully opaque, and always returns false
     * when wait is 0, which just draws the frame during the intro phase.
     */
    private static boolean drawMessageBox(int wait) {
        if (messageTexture != 0) {
            Graphics.setAlpha(255);
            Graphics.drawTextureRegion(messageTexture, 292, 170, 128, 143, 0, 0);
        }
        if (!texts[0].equals("")) {
            Graphics.drawPanelFrame(-2.0f, 272.0f, 160.0f, 41.0f, messageStyle, 0.85f);
            int textColor;
            int outlineColor;
            // Each style has its own text and outline colour pair; styles without a pair share the
            // grey one.
            if (messageStyle == 1) {
                textColor = 1061056;
                outlineColor = 12644607;
            } else if (messageStyle == 7) {
                textColor = 11550912;
                outlineColor = 15778047;
            } else if (messageStyle == 4) {
                textColor = 6299792;
                outlineColor = 13150448;
            } else {
                textColor = 4210752;
                outlineColor = 12632256;
            }
            Graphics.drawLabel(12, 278, texts[0], textColor, outlineColor);
        }
        boolean end = true;
        if (wait != 0) {
            int dt = (int) (System.currentTimeMillis() - timerStart);
            // Clamping elapsed time to 30000 ms keeps it far from int overflow while a box stays
            // open.
            if (dt > 30000) {
                timerStart = System.currentTimeMillis() - 30000;
            }
            int stepTime;
            // Delay between glyph cells in ms: 15 by default, 28 for setting 1 and 44 for setting
            // 2.
            if (GameState2.settings[5] == 1) {
                stepTime = 28;
            } else if (GameState2.settings[5] == 2) {
                stepTime = 44;
            } else {
                stepTime = 15;
            }
            int pri = 0;
            // Each of the five lines is split into 21-pixel cells, rounding up, so a 100-pixel
            // line has 5 cells. Cell k starts rising at k*stepTime ms and its alpha grows 1 per ms
            // up to 255; its right edge uses k+1, giving a soft gradient.
            for (int i = 0; i < 5; i++) {
                int n = GameState2.module.lineWidths[i] / 21;
                if (GameState2.module.lineWidths[i] % 21 != 0) {
                    n++;
                }
                for (int j = 0; j < n; j++) {
                    // With stepTime 15 and 100 ms elapsed, cell 0 has edges 100 and 85, cell 6 has
                    // 10 and 0, and cell 7 is still 0 and 0. Text of 30 cells finishes at
                    // 30*15+255, which is 705 ms. With all widths 0 there are no cells and the
                    // method returns true at once.
                    int ta = dt - (pri * stepTime);
                    if (ta >= 255) {
                        ta = 255;
                    } else {
                        end = false;
                    }
                    if (ta < 0) {
                        ta = 0;
                    }
                    int rightAlpha = dt - ((pri + 1) * stepTime);
                    if (rightAlpha >= 255) {
                        rightAlpha = 255;
                    } else {
                        end = false;
                    }
                    if (rightAlpha < 0) {
                        rightAlpha = 0;
                    }
                    Graphics.drawSmallSpriteFaded((float) ((j * 21) + 10), (float) ((i * 28) + 323), (float) (j * 21), (float) (i * 28), (float) ta, (float) rightAlpha);
                    pri++;
                }
            }
            // a key press while the text is still appearing shows it all at once
            if (wait == 1 && !end && (GameState2.consumeFlag(23) || GameState2.consumeFlag(4))) {
                // Backdating by 20000 ms puts every cell that starts within the first 19745 ms at
                // full alpha on the next frame; at 44 ms per cell that covers 448 cells.
                timerStart = System.currentTimeMillis() - 20000;
                end = true;
                GameState2.clearCounters();
            }
            return end;
        }
        return false;
    }

    /**
     * Reads a signed 16-bit little-endian value at scriptPos and advances by 2; bytes 52 and 18
     * give 18*256 plus 52, which is 4660, and bytes 255 and 255 give -1 after the short cast. The
     * bytes are taken as 0 to 255 first so the low byte cannot sign-extend into the high one.
     */
    private static short readShort() {
        for (byteCursor = 0; byteCursor < 2; byteCursor++) {
            pairBuf[byteCursor] = scriptData[scriptPos + byteCursor];
            if (pairBuf[byteCursor] < 0) {
                pairBuf[byteCursor] += 256;
            }
        }
        scriptPos += 2;
        return (short) ((pairBuf[1] << 8) | pairBuf[0]);
    }

    /**
     * Banner version of drawMessageBox: six overlapping translucent black bars, each 3 pixels
     * lower and 6 pixels shorter than the last, darken the band more towards its middle. The text
     * is revealed with the same timing, skip and return rules, 149 pixels higher and 2 pixels
     * further right.
     */
    private static boolean drawTimerBar(int wait) {
        for (int i = 0; i < 6; i++) {
            Graphics.fillRectBlack(0.0f, (i * 3) + 154, 420.0f, 120 - (i * 6), 0.15f);
        }
        boolean end = true;
        if (wait != 0) {
            int dt = (int) (System.currentTimeMillis() - timerStart);
            if (dt > 30000) {
                timerStart = System.currentTimeMillis() - 30000;
            }
            int stepTime;
            if (GameState2.settings[5] == 1) {
                stepTime = 28;
            } else if (GameState2.settings[5] == 2) {
                stepTime = 44;
            } else {
                stepTime = 15;
            }
            int pri = 0;
            for (int i = 0; i < 5; i++) {
                int n = GameState2.module.lineWidths[i] / 21;
                if (GameState2.module.lineWidths[i] % 21 != 0) {
                    n++;
                }
                for (int j = 0; j < n; j++) {
                    int ta = dt - (pri * stepTime);
                    if (ta >= 255) {
                        ta = 255;
                    } else {
                        end = false;
                    }
                    if (ta < 0) {
                        ta = 0;
                    }
                    int rightAlpha = dt - ((pri + 1) * stepTime);
                    if (rightAlpha >= 255) {
                        rightAlpha = 255;
                    } else {
                        end = false;
                    }
                    if (rightAlpha < 0) {
                        rightAlpha = 0;
                    }
                    Graphics.drawSmallSpriteFaded((float) ((j * 21) + 12), (float) ((i * 28) + 174), (float) (j * 21), (float) (i * 28), (float) ta, (float) rightAlpha);
                    pri++;
                }
            }
            if (wait == 1 && !end && (GameState2.consumeFlag(23) || GameState2.consumeFlag(4))) {
                timerStart = System.currentTimeMillis() - 20000;
                end = true;
                GameState2.clearCounters();
            }
            return end;
        }
        return false;
    }

    /**
     * Turns a unit operand into a sprite index: -1 means currentUnit. Otherwise sprites 128 to 191
     * are searched for a subIndex equal to the value itself when it is 4000 or more, or the value
     * minus 1000 below that; 1005 matches subIndex 5. With no match the loop ends with 192.
     */
    private static int resolveIndex(int ui) {
        int i;
        if (ui == -1) {
            i = currentUnit;
        } else {
            for (i = 128; i < 192 && (ui >= 4000 ? ui != GameState2.sprites[i].subIndex : ui - 1000 != GameState2.sprites[i].subIndex); i++) {
            }
        }
        return i;
    }

    /**
     * Turns the savedUnit sprite toward the leader when a message opens, using the same rule as
     * opcode 48, and remembers its old direction only if none is already saved, so a run of
     * messages keeps the original for restoreDirection.
     */
    private static void saveDirection() {
        if (savedUnit != -1) {
            int i = savedUnit;
            if (savedDir == -1) {
                int dir = 0;
                if (GameState2.sprites[i].countY > GameState2.players[0].gridX) {
                    dir = 2;
                }
                if (GameState2.sprites[i].countY < GameState2.players[0].gridX) {
                    dir = 3;
                }
                if (GameState2.sprites[i].countX > GameState2.players[0].gridY) {
                    dir = 1;
                }
                savedDir = GameState2.sprites[i].direction;
                GameState2.sprites[i].direction = dir;
            }
        }
    }

    /**
     * Looks at the cell in front of the leader on the 128 by 128 grid, wrapping at the edges
     * (facing 1 at y 0 looks at y 127). It returns -1 if that cell is not type 6, 0 when its wall
     * type flag is set, and otherwise a target code: with mode 0 it is 2 for data values of 100
     * and above and 1 below; other modes map the value through the table, so 105 gives 25.
     */
    private static int findFacingTarget(int mode) {
        int x;
        int y = 127;
        int target = 0;
        if (GameState2.players[0].gridZ == 1) {
            x = GameState2.players[0].gridX;
            int ty = GameState2.players[0].gridY - 1;
            if (ty >= 0) {
                y = ty;
            }
        } else if (GameState2.players[0].gridZ == 0) {
            x = GameState2.players[0].gridX;
            y = GameState2.players[0].gridY + 1;
            if (y > 127) {
                y = 0;
            }
        } else if (GameState2.players[0].gridZ == 2) {
            x = GameState2.players[0].gridX - 1;
            y = GameState2.players[0].gridY;
            if (x < 0) {
                x = 127;
            }
        } else if (GameState2.players[0].gridZ == 3) {
            x = GameState2.players[0].gridX + 1;
            y = GameState2.players[0].gridY;
            if (x > 127) {
                x = 0;
            }
        } else {
            x = 0;
            y = 0;
        }
        if (Graphics.cellTypes[y][x] == 6) {
            if (mode == 0) {
                if (!StageRenderer.isWallTypeFlag(Graphics.cellData[y][x][0])) {
                    if (Graphics.cellData[y][x][4] >= 100) {
                        target = 2;
                    } else {
                        target = 1;
                    }
                }
            } else if (!StageRenderer.isWallTypeFlag(Graphics.cellData[y][x][0])) {
                switch (Graphics.cellData[y][x][4]) {
                    case 0:
                    case 1:
                    case 12:
                        target = 1;
                        break;
                    case 2:
                    case 3:
                    case 10:
                        target = 10;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        target = 22;
                        break;
                    case 11:
                        target = 11;
                        break;
                    case 100:
                        target = 20;
                        break;
                    case 101:
                        target = 21;
                        break;
                    case 102:
                        target = 22;
                        break;
                    case 103:
                        target = 23;
                        break;
                    case 104:
                        target = 24;
                        break;
                    case 105:
                    case 106:
                    case 107:
                        target = 25;
                        break;
                    case 108:
                        target = 26;
                        break;
                    case 109:
                        target = 27;
                        break;
                    case 110:
                        target = 28;
                        break;
                    case 111:
                        target = 29;
                        break;
                    case 112:
                        target = 30;
                        break;
                    case 113:
                        target = 31;
                        break;
                    case 114:
                        target = 32;
                        break;
                    case 115:
                        target = 33;
                        break;
                    case 116:
                        target = 34;
                        break;
                    default:
                        target = 1;
                        break;
                }
            }
        } else {
            target = -1;
        }
        return target;
    }

    /**
     * Turns the savedUnit sprite back to the direction saveDirection stored and marks nothing as
     * saved; opcode 0 calls it when a script ends.
     */
    private static void restoreDirection() {
        if (savedUnit != -1) {
            int i = savedUnit;
            if (savedDir != -1) {
                GameState2.sprites[i].direction = savedDir;
                savedDir = -1;
            }
        }
    }

    /**
     * Adds the current message to a 32-entry log and reports whether it was new. Entries are keyed
     * by the stage, or by mode plus 10000 on stages below 10, together with messageId. An entry
     * with the same key and the same bytes up to textBuf's terminator, or 320 bytes, makes this
     * return false without changes.
     */
    private static boolean updateSaveSlots() {
        int isnew = 0;
        short cantid = GameState2.stage;
        if (cantid < 10) {
            cantid = (short) (GameState2.mode + 10000);
        }
        if (cantid == 0 && messageId == 0) {
            return isnew != 0;
        }
        for (int i = 0; i < 32; i++) {
            if (GameState2.shortTable[i * 2] == cantid && GameState2.shortTable[(i * 2) + 1] == messageId) {
                isnew = 0;
                int j = 0;
                while (true) {
                    if (j >= 320 || textBuf[j] == 0) {
                        break;
                    } else if (textBuf[j] != GameState2.bigBuffer[(i * 320) + j]) {
                        isnew = 1;
                        break;
                    } else {
                        j++;
                    }
                }
                if (isnew == 0) {
                    return isnew != 0;
                }
            }
        }
        // Entries shift down by one from the end, so each is copied before it is overwritten and
        // the 32nd entry is dropped; the new message then goes in at entry 0 with its text buffer
        // zeroed before copying.
        for (int i = 30; i >= 0; i--) {
            GameState2.shortTable[(i + 1) * 2] = GameState2.shortTable[i * 2];
            GameState2.shortTable[((i + 1) * 2) + 1] = GameState2.shortTable[(i * 2) + 1];
            for (int k = 0; k < 320; k++) {
                GameState2.bigBuffer[((i + 1) * 320) + k] = GameState2.bigBuffer[(i * 320) + k];
            }
        }
        GameState2.shortTable[0] = cantid;
        GameState2.shortTable[1] = (short) messageId;
        for (int i = 0; i < 320; i++) {
            GameState2.bigBuffer[i] = 0;
        }
        int k = 0;
        while (k < 320 && textBuf[k] != 0) {
            GameState2.bigBuffer[k] = textBuf[k];
            k++;
        }
        return true;
    }

    static {
        // runSetup case 5 reads this table in groups of three rows, so group n covers rows 3n to
        // 3n+2; the rows of -1 select the fallback sprite configuration.
        sequences = new short[][]{
            {37, 0}, {21, 2}, {37, 0},
            {45, 3}, {30, 2}, {45, 3},
            {48, 1}, {48, 3}, {48, 0},
            {60, 3}, {30, 3}, {60, 3},
            {35, 0}, {26, 2}, {35, 0},
            {46, 0}, {41, 3}, {14, 4},
            {34, 3}, {61, 0}, {34, 3},
            {12, 2}, {12, 3}, {12, 1},
            {36, 4}, {61, 2}, {36, 4},
            {55, 7}, {58, 4}, {55, 7},
            {49, 5}, {19, 0}, {49, 5},
            {30, 3}, {30, 5}, {30, 1},
            {33, 2}, {49, 3}, {33, 2},
            {38, 0}, {49, 4}, {38, 0},
            {15, 0}, {15, 1}, {15, 0},
            {-1, 0}, {59, 3}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {43, 4}, {43, 4}, {43, 4},
            {58, 4}, {21, 1}, {58, 4},
            {58, 5}, {43, 2}, {58, 5},
            {26, 3}, {61, 2}, {26, 3},
            {46, 2}, {19, 0}, {46, 2},
            {26, 1}, {61, 1}, {26, 1},
            {17, 1}, {17, 0}, {17, 1},
            {-1, 0}, {56, 3}, {-1, 0},
            {52, 0}, {52, 1}, {52, 0},
            {39, 3}, {39, 3}, {39, 3},
            {33, 4}, {37, 2}, {33, 6},
            {27, 0}, {21, 0}, {27, 0},
            {50, 6}, {53, 6}, {50, 6},
            {49, 3}, {53, 3}, {49, 3},
            {30, 5}, {30, 5}, {30, 5},
            {32, 1}, {22, 1}, {32, 1},
            {19, 4}, {40, 0}, {19, 4},
            {61, 2}, {22, 5}, {61, 0},
            {50, 0}, {50, 2}, {50, 0},
            {130, 0}, {130, 1}, {130, 2},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {35, 0}, {35, 1}, {35, 0},
            {27, 5}, {51, 3}, {27, 5},
            {38, 1}, {28, 4}, {38, 1},
            {58, 4}, {42, 4}, {58, 4},
            {39, 4}, {41, 4}, {39, 4},
            {22, 1}, {22, 0}, {22, 1},
            {58, 4}, {58, 1}, {58, 5},
            {53, 3}, {59, 3}, {53, 6},
            {50, 5}, {50, 5}, {50, 5},
            {61, 2}, {61, 1}, {61, 0},
            {46, 3}, {37, 4}, {46, 3},
            {17, 0}, {30, 0}, {17, 0},
            {36, 4}, {36, 3}, {36, 4},
            {52, 3}, {52, 1}, {52, 3},
            {40, 3}, {40, 1}, {40, 2},
            {35, 1}, {48, 2}, {35, 1},
            {37, 4}, {61, 3}, {37, 4},
            {42, 0}, {42, 1}, {42, 0},
            {60, 4}, {60, 4}, {60, 4},
            {-1, 0}, {19, 3}, {-1, 0},
            {36, 4}, {54, 4}, {36, 4},
            {42, 4}, {59, 0}, {42, 4},
            {12, 0}, {12, 0}, {12, 0},
            {130, 3}, {130, 4}, {130, 5},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {-1, 0}, {-1, 0}
        };
    }
}
