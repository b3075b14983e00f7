package jp.syvelor.android.game;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;
import jp.syvelor.android.els3.SoundPlayer;

/**
 * The title (scene 1) with its extras, the save-slot screen (scene 10) and the continue screen
 * (scene 11), and the fixed textures every screen samples. All state is static.
 */
public final class GameSceneController {
    /**
     * Title sub-screen: 0 loading, 10 menu, 30 resuming, 60 ally monster catalog, 70 synthesis
     * item catalog, 80 sound room, 90 clear bonuses. GameRenderer's side panel follows it.
     */
    public static int sceneId;

    /**
     * [0] title menu row, [1] save slot, [2] catalog entry or track, [3] clear bonus bits of every
     * save, [4] step of the slot screens and extras, [6] slot screen message, [7] BGM volume,
     * [10] percent complete.
     */
    public static int[] cursors = new int[11];

    private static final String[] entries = { "はじめから", "つづきから", "中断から再開", "仲間魔物図鑑", "合成アイテム図鑑", "サウンドルーム", "クリア特典" };

    private static final String[] notices = { "", "セーブしました", "セーブできませんでした", "ロードできませんでした" };

    /**
     * The catalog's monster, made from its ch record while it is shown.
     */
    private static Character unit = new Character();

    /**
     * 0 at start-up, which also posts the licence check (EventThread event 5) once and loads the
     * fixed textures; 1 on a return from the game. The title then waits behind the loading bar
     * until the worker is idle, so the check has answered and the slots are scanned (event 13).
     */
    public static void resetSceneState(int mode) {
        if (mode == 0) {
            GameState2.module.postEventWithArg(5, 80);
            loadResources();
        }
        Graphics.loadTextureFromResource("title", 9);
        GameState2.module.postEvent(13);
        sceneId = 0;
        for (int i = 0; i < 11; i++) {
            cursors[i] = 0;
        }
        GameState2.keyState[0] = 1;
        GameState2.keyState[1] = 1;
        GameState2.keyState[2] = 0;
        GameState2.touchPos[0] = -1;
        GameState2.touchPos[1] = -1;
        GameState2.clearCounters();
    }

    public static void runScene() {
        int i;
        GameState2.drawSprite();
        Graphics.setTintFixed(65536, 65536, 65536);
        Graphics.drawTextureRect(9, new IntRect(0, 0, 420, 420), new IntRect(0, 0, 420, 420));

        switch (sceneId) {
        case 0: // Loading bar (bottom message type 1)
            // The bar stops at 99 until the worker is idle; 100 lets GameRenderer fade it out.
            if (GameState2.keyState[1] < 99) {
                GameState2.keyState[1] = GameState2.alignOffset(GameState2.keyState[1]);
                if (GameState2.keyState[1] > 99) GameState2.keyState[1] = 99;
            }
            if (GameState2.keyState[1] >= 99 && GameState2.module.isIdle()) {
                GameState2.keyState[1] = 100;
                // Bits of the bonus word of every good slot; the picture needs all nine.
                for (i = 0; i < 8; i++) {
                    if (SaveManager.slotLoaded[i] && SaveManager.slotStatus[i] < 8) {
                        cursors[3] |= SaveManager.slotLevel[i];
                    }
                }
                sceneId = 10;
                GameState2.module.postEventWithArg(2, 12);
                GameState2.clearCounters();
            }
            break;

        case 10: // Menu
        case 30: // Resuming: EventThread event 11 reads the suspend file, result in loadSucceeded
            for (i = 0; i < 7; i++) {
                boolean usable = (i != 1 || SaveManager.anySlotLoaded) && (i != 2 || SaveManager.suspended);
                if (cursors[0] == i) {
                    Graphics.drawPanelFrame(100, 150 + i * 36, 220, 37, 8, 0.75f + GameState2.alphas[2] * 0.15f);
                    Graphics.drawShortText(150, 156 + i * 36, entries[i], usable ? 0x80E8FF : 0x406070);
                } else {
                    Graphics.drawPanelFrame(120, 150 + i * 36, 200, 37, 9, 0.6f);
                    Graphics.drawShortText(150, 156 + i * 36, entries[i], usable ? 0x686870 : 0x303038);
                }
            }
            Graphics.drawModeIcon(108, 156 + cursors[0] * 36, 48);
            if (sceneId == 30) {
                if (GameState2.module.isIdle()) {
                    if (GameState2.module.loadSucceeded) {
                        SaveManager.clearSuspendFlag();
                        GameState2.resetAll();
                        GameState2.loadState();
                        enterField();
                    } else {
                        SoundPlayer.playSe(2);
                        sceneId = 10;
                    }
                }
                break;
            }

            switch (StageRenderer.pollDirectionKey()) {
            case 19: // up
                cursors[0]--;
                if (cursors[0] < 0) cursors[0] = 6;
                break;

            case 20: // down
                cursors[0]++;
                if (cursors[0] > 6) cursors[0] = 0;
                break;

            default:
                if (GameState2.consumeFlag(23)) {
                    select();
                }
                break;
            }
            break;

        case 60: // Ally monster catalog: records 12..399 with a positive word 118
            if (!merged()) break;
            unit.drawFrame(126, 110);
            if (unit.turnState >= 0) {
                unit.drawName((420 - unit.nameWidth) / 2, 270, 0);
            } else {
                Graphics.drawShortText(160, 270, "？？？？？", 0x686870);
            }
            switch (StageRenderer.pollDirectionKey()) {
            case 21: // left
                if (cursors[2] > 0) {
                    cursors[2]--;
                    showUnit();
                }
                break;

            case 22: // right
                if (cursors[2] < GameState2.cellCount - 1) {
                    cursors[2]++;
                    showUnit();
                }
                break;

            default:
                if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    backToMenu();
                }
                break;
            }
            break;

        case 70: // Synthesis item catalog: ItemListMenu mode 17
            if (!merged()) break;
            if (ItemListMenu.updateAndDraw() == -1) {
                backToMenu();
            }
            break;

        case 80: // Sound room: tracks any save has played (uniqueIds), and the BGM volume
            if (!merged()) break;
            i = StageRenderer.pollDirectionKey();
            if (i == 19 && cursors[7] < 7) setVolume(cursors[7] + 1);
            if (i == 20 && cursors[7] > 0) setVolume(cursors[7] - 1);
            cursors[2] = ShopScreen.runTracks(cursors[2], i == 21 ? -1 : (i == 22 ? 1 : 0), SaveManager.uniqueIds, 150);
            if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                Prefs.save();
                GameState2.module.postEventWithArg(2, 12);
                backToMenu();
            }
            break;

        case 90: // Clear bonuses: one box per bit of cursors[3]
            for (i = 0; i < 9; i++) {
                boolean got = (cursors[3] & 1 << i) != 0;
                Graphics.drawPanelFrame(75 + i % 3 * 90, 75 + i / 3 * 90, 90, 90, got ? 5 : 100, 0.85f);
                Graphics.drawText2(112 + i % 3 * 90, 110 + i / 3 * 90, "" + (i + 1), got ? 1 : 5, 100);
            }
            if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                backToMenu();
            }
            break;
        }
    }

    /**
     * The save-slot screen the field's S button opens (scene 10): saving goes through EventThread
     * event 8, whose result is saveSucceeded; the slots are scanned again afterwards.
     */
    public static void runSlotScreen() {
        GameState2.drawSprite();
        Graphics.setTintFixed(65536, 65536, 65536);
        Graphics.drawMapLayers(1);
        Graphics.drawUnitSprites(0);
        Graphics.drawMapShadows(1);
        Graphics.fillRectBlack(0, 0, 420, 420, 0.67f);
        if (!scanned()) return;
        drawSlots();
        if (cursors[4] == 3) {
            if (GameState2.module.isIdle()) {
                Graphics.statusFlags &= ~4;
                SoundPlayer.playSe(GameState2.module.saveSucceeded ? 21 : 2);
                cursors[6] = GameState2.module.saveSucceeded ? 1 : 2;
                cursors[4] = 0;
            }
            return;
        }

        switch (pollSlots()) {
        case 1:
            SoundPlayer.playSe(3);
            GameState2.phase = cursors[1];
            Prefs.saveLastSlot();
            SaveManager.releaseBitmap();
            Graphics.statusFlags |= 4;
            GameState2.module.postEventWithArg(8, cursors[1]);
            cursors[4] = 3;
            break;

        case -1:
            SoundPlayer.playSe(2);
            SaveManager.releaseBitmap();
            GameState2.selectedIndex = 3;
            FieldMover.resetGame();
            break;
        }
    }

    /**
     * The continue screen (scene 11): EventThread event 9 reads and verifies the slot
     * (loadSucceeded), GameState2.loadState rebuilds the game from it, and the field resumes.
     */
    public static void runContinueScreen() {
        GameState2.drawSprite();
        Graphics.setTintFixed(65536, 65536, 65536);
        Graphics.drawTextureRect(9, new IntRect(0, 0, 420, 420), new IntRect(0, 0, 420, 420));
        Graphics.fillRectBlack(0, 0, 420, 420, 0.67f);
        if (!scanned()) return;
        drawSlots();
        if (cursors[4] == 3) {
            if (GameState2.module.isIdle()) {
                Graphics.statusFlags &= ~2;
                if (GameState2.module.loadSucceeded) {
                    GameState2.phase = cursors[1];
                    Prefs.saveLastSlot();
                    SaveManager.releaseBitmap();
                    GameState2.resetAll();
                    GameState2.loadState();
                    enterField();
                } else {
                    SoundPlayer.playSe(2);
                    cursors[6] = 3;
                    cursors[4] = 2;
                }
            }
            return;
        }

        switch (pollSlots()) {
        case 1:
            if (SaveManager.slotLoaded[cursors[1]] && SaveManager.slotStatus[cursors[1]] < 8) {
                SoundPlayer.playSe(3);
                Graphics.statusFlags |= 2;
                GameState2.module.postEventWithArg(9, cursors[1]);
                cursors[4] = 3;
            } else {
                SoundPlayer.playSe(2);
            }
            break;

        case -1:
            SaveManager.releaseBitmap();
            GameState2.selectedIndex = 1;
            backToMenu();
            break;
        }
    }

    /**
     * Prepares the slot list before the save-slot screen (scene 10, from the field) or the
     * continue screen (scene 11, from the title): the cursor starts on the last slot used.
     */
    public static void resetToTitle() {
        SoundPlayer.playSe(1);
        cursors[1] = GameState2.phase;
        cursors[4] = 0;
        cursors[6] = 0;
        GameState2.touchPos[0] = 8;
        GameState2.touchPos[1] = -1;
        GameState2.clearCounters();
    }

    /**
     * Reloads the fixed texture slots: 1 touch controls, 3 interface sheet, 5 effect sheet, 12 and
     * 13 the two world maps, 15 the aura ring, 16 the icon sheet, 17 the clear bonus picture, and
     * 14 through refreshFieldMode. The HUD that samples them is drawn from then on.
     */
    public static void loadResources() {
        Graphics.loadTextureFromResource("buttons", 1);
        Graphics.loadTextureFromResource("ui", 3);
        Graphics.loadTextureFromResource("effect", 5);
        Graphics.loadTextureFromResource("worldmap1", 12);
        Graphics.loadTextureFromResource("worldmap2", 13);
        Graphics.loadTextureFromResource("aura", 15);
        Graphics.loadTextureFromResource("emoji", 16);
        Graphics.loadTextureFromResource("bonus", 17);
        refreshFieldMode();
        GameState2.busy = true;
    }

    /**
     * While lastKey is above 0 the party is drawn as one sprite from slot 14 (vehicle1,
     * vehicle2, ...).
     */
    public static void refreshFieldMode() {
        if (GameState2.lastKey > 0) {
            Graphics.loadTextureFromResource("vehicle" + GameState2.lastKey, 14);
        }
    }

    private static void select() {
        switch (cursors[0]) {
        case 0: // New game: the leader (ch record 1) in the town, then the opening script
            SoundPlayer.playSe(3);
            GameState2.resetAll();
            GameState2.players[0].initialize(1, 1);
            GameState2.stage = 10;
            GameState2.players[0].gridX = 16;
            GameState2.players[0].gridY = 16;
            FieldMover.resetField(true);
            ScriptRunner.startScript(5000);
            GameState2.selectedIndex = 5;
            break;

        case 1:
            if (SaveManager.anySlotLoaded) {
                resetToTitle();
                GameState2.selectedIndex = 11;
            } else {
                SoundPlayer.playSe(2);
            }
            break;

        case 2:
            if (SaveManager.suspended) {
                SoundPlayer.playSe(3);
                GameState2.module.postEvent(11);
                sceneId = 30;
            } else {
                SoundPlayer.playSe(2);
            }
            break;

        default: // The extras read the records merged from every slot (event 7)
            SoundPlayer.playSe(3);
            sceneId = cursors[0] * 10 + 30;
            cursors[4] = 0;
            if (sceneId != 90) {
                GameState2.module.postEvent(7);
            }
            GameState2.touchPos[0] = 8;
            break;
        }
        GameState2.clearCounters();
    }

    /**
     * True once event 7 has merged the slots; the first such frame prepares the extra.
     */
    private static boolean merged() {
        if (cursors[4] == 0) {
            if (!GameState2.module.isIdle()) return false;
            cursors[4] = 1;
            cursors[2] = 0;
            cursors[10] = 0;
            int made = 0;
            int all = 0;
            switch (sceneId) {
            case 60:
                for (int r = 12; r < 400; r++) {
                    if (GameState2.getWordAt(r, 118) > 0 && SaveManager.isFlagA(r)) made++;
                }
                all = GameState2.cellCount;
                showUnit();
                break;
            case 70:
                for (int r = 0; r < 100; r++) {
                    if (GameTextData.levelTable[r][4] >= 0) {
                        all++;
                        if (SaveManager.isFlagC(r)) made++;
                    }
                }
                ItemListMenu.loadEntries(17, 125, 69);
                break;
            case 80:
                cursors[7] = GameState2.settings[0];
                break;
            }
            if (all > 0) cursors[10] = made * 100 / all;
            GameState2.clearCounters();
        }
        return true;
    }

    /**
     * Entry cursors[2] of the catalog; a monster no save has recruited stays hidden.
     */
    private static void showUnit() {
        int r = 12;
        for (int n = cursors[2]; r < 400; r++) {
            if (GameState2.getWordAt(r, 118) > 0 && n-- == 0) break;
        }
        if (r < 400 && SaveManager.isFlagA(r)) {
            unit.initialize(r, 0);
        } else {
            unit.reset();
        }
    }

    private static void setVolume(int level) {
        cursors[7] = level;
        GameState2.settings[0] = level;
        SoundPlayer.setVolumeLevels(GameState2.settings[0], GameState2.settings[1]);
        SoundPlayer.applyBgmVolume(level);
    }

    private static void backToMenu() {
        SoundPlayer.playSe(2);
        unit.reset();
        sceneId = 10;
        GameState2.touchPos[0] = -1;
        GameState2.clearCounters();
    }

    private static void enterField() {
        refreshFieldMode();
        FieldMover.resetField(false);
    }

    /**
     * EventThread event 13 scans the slots; the thumbnails then become a texture. True once the
     * list can be shown.
     */
    private static boolean scanned() {
        if (cursors[4] == 0 && GameState2.module.isIdle()) {
            SaveManager.releaseBitmap();
            GameState2.module.postEvent(13);
            cursors[4] = 1;
        } else if (cursors[4] == 1 && GameState2.module.isIdle()) {
            SaveManager.updateBitmapId();
            cursors[4] = 2;
            GameState2.clearCounters();
        }
        return cursors[4] >= 2;
    }

    /**
     * Eight rows with each slot's title from the thumbnail sheet, then the chosen slot's party,
     * play time and place.
     */
    private static void drawSlots() {
        for (int i = 0; i < 8; i++) {
            Graphics.drawPanelFrame(0, i * 40, 420, 40, cursors[1] == i ? 8 : 9, cursors[1] == i ? 0.85f : 0.6f);
            Graphics.drawText2(16, i * 40 + 12, "" + (i + 1), cursors[1] == i ? 1 : 5, 100);
            if (!SaveManager.slotLoaded[i]) {
                Graphics.drawText2(60, i * 40 + 12, "NO DATA", 5, 100);
            } else if (SaveManager.slotStatus[i] >= 8) {
                Graphics.drawText2(60, i * 40 + 12, "ERROR", 2, 100);
            } else if (SaveManager.bitmapId > 0) {
                Graphics.drawTextureRegionAt(SaveManager.bitmapId, 56, i * 40 + 6, 232, 30, 280, i * 64 + 4);
            }
        }
        Graphics.drawPanelFrame(0, 320, 420, 100, 2, 0.85f);
        int s = cursors[1];
        if (cursors[6] != 0) {
            Graphics.drawShortText(40, 356, notices[cursors[6]], 0xFFFF90);
        } else if (SaveManager.slotLoaded[s] && SaveManager.slotStatus[s] < 8) {
            if (SaveManager.bitmapId > 0) {
                Graphics.drawTextureRegionAt(SaveManager.bitmapId, 12, 330, 256, 48, 0, s * 64);
            }
            long minutes = SaveManager.slotTimestamp[s] / 60000L;
            Graphics.drawText2(290, 346, StageRenderer.twoDigits((int) (minutes / 60)) + ":" + StageRenderer.twoDigits((int) (minutes % 60)), 0, 100);
            String place = SaveManager.slotValue[s] >= 10 ? PartyData.locationNames[PartyData.commandRows[SaveManager.slotValue[s]][7]] : PartyData.regionNames[SaveManager.slotExtra[s]];
            Graphics.drawShortText(20, 384, place, 0xFFFFFF);
        }
    }

    /**
     * Up and down move over the eight slots; returns 1 on confirm, -1 on cancel.
     */
    private static int pollSlots() {
        switch (StageRenderer.pollDirectionKey()) {
        case 19: // up
            cursors[1] = (cursors[1] + 7) % 8;
            cursors[6] = 0;
            return 0;
        case 20: // down
            cursors[1] = (cursors[1] + 1) % 8;
            cursors[6] = 0;
            return 0;
        }
        if (GameState2.consumeFlag(23)) return 1;
        if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) return -1;
        return 0;
    }
}
