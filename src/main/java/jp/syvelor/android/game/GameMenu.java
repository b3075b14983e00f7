/*
 * Draws and drives the in-game menu one frame at a time: drawFrame reads the static screen number,
 * draws that screen, polls keys, and moves between screens by assigning screen and calling
 * resetScene, which sets that screen's background, touch and hint-bar state and then clears
 * pending input. The cursors array is shared by every screen, and each slot's meaning depends on
 * which screen is active. enterMenu must run first, since it records menuMode, clears the cursors
 * and chooses the first screen. The menu closes by writing GameState2.selectedIndex. Magic and
 * item use clear every member's matrixTotals, let BattleAction or AttackScheduler fill them, and
 * then call applyItemEffect for each affected member.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.AttackScheduler;
import jp.syvelor.android.els3.BattleEvents;
import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;
import jp.syvelor.android.els3.SoundPlayer;
import jp.syvelor.android.els3.SpellTable;

/**
 * Menu screens of the game.
 * Handles menu navigation, party management, item/magic usage,
 * equipment configuration, settings and system screens.
 */
public final class GameMenu {

    /* --- Public menu state --- */
    public static int screen;
    /**
     * Screen that destination selection (screen 60) goes back to, and which resource it spends. It
     * is 40 when a spell opened the list and 51 when a consumable item did: on confirm, 51 lowers
     * the item count and 40 deducts the spell's SP cost.
     */
    public static int returnScreen;
    /**
     * Nonzero means drawFrame draws a popup over the dimmed map instead of the current screen, and
     * input can only dismiss it. Codes 1 to 6 and 10 have their own message; any other nonzero
     * code shows an empty frame. Values come from showPopup or straight from computeTargetMode.
     */
    public static int popupCode;
    /**
     * Holds cursors[0], the casting member, when spell state 22 or 149 starts its script and
     * leaves the menu.
     */
    public static int actorIndex;

    /**
     * Timestamp from GameState2.now() taken on entering a timed screen. The swap animation (20)
     * measures its progress from it, the result screens (42, 43, 56, 57) ignore input for their
     * first 100 units, and the suspend-save screen (77) waits on it.
     */
    private static long startTime;
    /**
     * The enterCode passed to enterMenu. Value 1 opens the suspend screen and 6 the config screen.
     * While it is 1, backing out of those screens closes the menu instead of returning to the data
     * menu.
     */
    private static int menuMode;
    /**
     * Value written back to GameState2.selectedIndex when the menu closes. enterMenu sets it to 3,
     * and each place that restores 3 also calls FieldMover.resetGame.
     */
    private static int savedScreen;
    /**
     * Only entries 0 to 3 are used: the x/y travel of the first and second portraits in the swap
     * animation, computed when the second member is confirmed.
     */
    private static int[] moveOffsets = new int[16];
    /**
     * When true, and draw quality (settings[6]) is 0, the field map is drawn behind the menu and
     * darkened. resetScene sets it for each screen.
     */
    private static boolean showHud;

    /**
     * Cursor slots shared by every screen, so their meaning changes with screen. Entry 0 is
     * usually the highlighted row or member. Entry 1 is a second member, an equipment row, a
     * target, or a target bitmask after computeTargetMode. Entry 2 is a status page, a spell index
     * or the swap-done flag. Entries 3 to 6 hold submenu rows, item ids, disable bits, list counts
     * or a confirmation choice. enterMenu zeroes all eight.
     */
    public static int[] cursors = new int[8];
    /**
     * Totals shown on the info screen (70). resetScene recomputes them each time that screen is
     * entered, so drawFrame only reads them.
     */
    public static int[] statCounts = new int[8];
    /**
     * The spell tile chosen on screen 40. Confirming there replaces this with a reference to the
     * member's own tile, so its state and counter stay live for screens 41 and 42 and for
     * computeTargetMode.
     */
    private static GameState selectedSkill = new GameState();

    // Per option: choice count, spacing, then the width of each choice
    private static final int[][] optionLayout = new int[][] {
        { 8, 12, 16, 16, 16, 16, 16, 16, 16, 16 }, // BGM volume
        { 8, 12, 16, 16, 16, 16, 16, 16, 16, 16 }, // SE volume
        { 3, 12, 56, 56, 56, 0, 0, 0, 0, 0 },      // draw rate
        { 3, 16, 64, 48, 64, 0, 0, 0, 0, 0 },      // move speed
        { 3, 16, 64, 48, 64, 0, 0, 0, 0, 0 },      // battle speed
        { 3, 16, 64, 48, 64, 0, 0, 0, 0, 0 },      // text speed
        { 3, 16, 64, 48, 64, 0, 0, 0, 0, 0 },      // draw quality
        { 2, 16, 64, 64, 0, 0, 0, 0, 0, 0 },       // HD display
        { 2, 16, 80, 96, 0, 0, 0, 0, 0, 0 }        // cursor memory
    };

    private static final String[][] optionTexts = new String[][] {
        {"ＢＧＭ音量", "0","1","2","3","4","5","6","7", "ＢＧＭの音量を調整します", "数字が大きいほど音量は大きくなり、", "０を選択すると楽曲が停止します。"},
        {"効果音音量", "0","1","2","3","4","5","6","7", "効果音の音量を調整します", "数字が大きいほど音量は大きくなり、", "０を選択すると効果音を鳴らしません。"},
        {"描画レート", "60", "30", "15", "", "", "", "", "", "１秒間当たりの描画回数を指定します", "左側ほど描写が滑らかになりますが、", "端末の処理速度が要求されます。"},
        {"移動速度", "HIGH", "MID", "SLOW", "", "", "", "", "", "フィールド移動の速度を設定します", "移動時の感覚で選択してください。", ""},
        {"戦闘速度", "HIGH", "MID", "SLOW", "", "", "", "", "", "戦闘中の表示速度を設定します", "左側ほど戦闘テンポが速くなります。", ""},
        {"会話速度", "HIGH", "MID", "SLOW", "", "", "", "", "", "会話など文字表示の速度を設定します", "左側ほど会話文章が速く表示されます。", ""},
        {"描画品質", "HIGH", "MID", "LITE", "", "", "", "", "", "描画品質を設定します", "左側ほど様々な効果等を描画し、", "右側ほど最低限の描画で軽量化します。"},
        {"ＨＤ表示", "FULL", "BASE", "", "", "", "", "", "", "高解像端末での表示方法を設定します", "FULL : 可能な限り全画面に拡大", "BASE : 標準解像度のまま表示"},
        {"カーソル", "RESET", "MEMORY", "", "", "", "", "", "", "カーソルの位置記憶を設定します", "MEMORYを選択すると、前回のカーソル", "位置を記憶します。"}
    };


    /**
     * Main rendering tick for the game menu.
     */
    public static void drawFrame() {
        // Counts drawn rows in the member lists on screens 4 and 40, and is reused as an inner
        // loop index wherever matrixTotals are cleared or targets are searched.
        int row;

        GameState2.drawSprite();

        Graphics.setTintFixed(0x010000, 0x010000, 0x010000);

        // A pending popup replaces the whole menu screen for this frame, so no screen logic or
        // screen input runs until the popup is dismissed.
        if (popupCode > 0) {
            // Popup message display
            Graphics.drawMapLayers(1);
            Graphics.drawMapShadows(1);
            // Darkens the full 420 by 420 area, then lays a translucent red fill over it. The tint
            // and alpha are reset to white and opaque before the message panel is drawn.
            Graphics.fillRectBlack(0, 0, 420, 420, 0.56f);
            Graphics.setTintRgb(0.3f, 0, 0);
            Graphics.setAlpha(0.6f);
            Graphics.fillRect(0, 0, 420, 420);

            Graphics.setTintRgb(1, 1, 1);
            Graphics.setAlpha(1.0f);

            // Codes 1 to 6 share one 260-wide panel and differ only in text. Code 10 is the
            // no-magic-here message. Every other code draws a narrower empty panel.
            switch (popupCode) {
            case 1:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "この場所では使えない！", 0xFF9090);
                break;
            case 2:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "回復の必要がありません", 0xFF9090);
                break;
            case 3:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "行動不能のため回復不可", 0xFF9090);
                break;
            case 4:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "行動不能のため供給不可", 0xFF9090);
                break;
            case 5:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "供給の必要がありません", 0xFF9090);
                break;
            case 6:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "自身には供給できません", 0xFF9090);
                break;
            case 10:
                Graphics.drawPanelFrame(80, 180, 260, 50, 206, 0.7f);
                Graphics.drawShortText(96, 195, "ここで魔法は使えない！", 0xFF9090);
                break;
            default:
                Graphics.drawPanelFrame(100, 180, 220, 50, 206, 0.7f);
                break;
            }

            // The || short-circuits, so when confirm (23) is pending the cancel flags 4 and 29 are
            // not consumed this frame. Clearing popupCode shows the item list again (showPopup hid
            // it), and clearCounters stops the dismissing key from also acting on the screen
            // underneath.
            if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                popupCode = 0;
                ItemListMenu.hidden = false;
                GameState2.clearCounters();
            }

        } else {
            int i;

            // Shade the background when enabled
            if (showHud && GameState2.settings[6] == 0) {
                Graphics.drawMapLayers(1);
                Graphics.drawUnitSprites(0);
                Graphics.drawMapShadows(1);
                Graphics.drawAuraRing(1);
                Graphics.fillRectBlack(0, 0, 420, 420, 0.67f);
            }

            // Menu screen state dispatch
            switch (screen) {
            case 0: // Main command menu
                // Draw status bar at bottom
                for (i = 0; i < 4; i++) {
                    // The four front members' mini status cards form a bottom strip, 105 px apart
                    // starting at x 0.
                    GameState2.players[i].drawMini(0 + i * 105, 322);
                }

                // First gauge: nextPiece is turned into a 0..100 width against a full value of
                // 500. The bar is a 20 px left piece, a middle stretched up to 60 px and a right
                // piece for anything past 80. For nextPiece 250, i = 50: 20 px left, 30 px middle,
                // no right piece.
                if (GameState2.nextPiece > 0) {
                    Graphics.drawSmallIcon(285, 0, (GameState2.cursorX == 0) ? 73 : 74);
                    Graphics.drawTextureRegionAt(3, 309, 6, 23, 16, 416, 0);
                    Graphics.drawTextureRect(3, new IntRect(332, 6, 60, 16), new IntRect(439, 0, 2, 16));
                    Graphics.drawTextureRegionAt(3, 392, 6, 23, 16, 441, 0);
                    // Integer division makes nextPiece values 1 to 9 give 0 or 1. The next line
                    // raises those to 2 so a small nonzero value stays visible, and the line after
                    // caps overfull values at 100.
                    i = GameState2.nextPiece * 100 / 500;
                    if (i <= 1 && GameState2.nextPiece > 0) i = 2;
                    if (i > 100) i = 100;
                    Graphics.drawTextureRegionAt(3, 312, 10, (i > 20) ? 20 : i, 8, 416, 34);
                    if (i > 20) {
                        int barW = i - 20;
                        if (barW > 60) barW = 60;
                        Graphics.drawTextureRect(3, new IntRect(332, 10, barW, 8), new IntRect(434, 34, 2, 8));
                    }
                    if (i > 80) {
                        Graphics.drawTextureRegionAt(3, 392, 10, i - 80, 8, 436, 34);
                    }
                }
                // Second gauge, same construction driven by nextPieceRot. It moves down 25 px when
                // the first gauge is also shown, so the two never overlap.
                if (GameState2.nextPieceRot > 0) {
                    int barY = (GameState2.nextPiece > 0) ? 25 : 0;
                    Graphics.drawSmallIcon(285, barY, 75);
                    Graphics.drawTextureRegionAt(3, 309, 6 + barY, 23, 16, 416, 16);
                    Graphics.drawTextureRect(3, new IntRect(332, 6 + barY, 60, 16), new IntRect(439, 16, 2, 16));
                    Graphics.drawTextureRegionAt(3, 392, 6 + barY, 23, 16, 441, 16);
                    i = GameState2.nextPieceRot * 100 / 500;
                    if (i <= 1 && GameState2.nextPieceRot > 0) i = 2;
                    if (i > 100) i = 100;
                    Graphics.drawTextureRegionAt(3, 312, 10 + barY, i > 20 ? 20 : i, 8, 416, 46);
                    if (i > 20) {
                        int barW2 = i - 20;
                        if (barW2 > 60) barW2 = 60;
                        Graphics.drawTextureRect(3, new IntRect(332, 10 + barY, barW2, 8), new IntRect(434, 46, 2, 8));
                    }
                    if (i > 80) {
                        Graphics.drawTextureRegionAt(3, 392, 10 + barY, i - 80, 8, 436, 46);
                    }
                }

                // The command list is drawn with animate true, so the highlight pulses and the
                // active cursor icon is used.
                drawVerticalList(cursors[0], true);

                // pollDirectionKey codes 19 to 22 move the cursor. Any other result falls to
                // default, where the confirm and cancel flags are checked. The seven commands
                // wrap, so up from 0 gives 6.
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
                    if (GameState2.consumeFlag(23)) { // confirm - select menu command
                        // Saves the chosen command under key 0, which enterMenu reads back.
                        // getTimer(screen) then restores the cursor last saved for the screen
                        // being opened, so each submenu reopens where it was left.
                        GameState2.setTimer(0, cursors[0]);
                        SoundPlayer.playSe(3);
                        // Commands 0 to 6 open screens 1 to 7 directly, so the order of
                        // PartyData.messageStrings[0..6] must match those screen numbers.
                        screen = cursors[0] + 1;
                        cursors[1] = 0;
                        cursors[2] = 0;
                        cursors[3] = 0;
                        cursors[0] = GameState2.getTimer(screen);

                        // The swap screen treats slot 0 as fixed, so its cursor never starts on 0.
                        // It also skips slot 1 while players[1].frontRow is 1, landing on 2
                        // instead.
                        if (screen == 2 && cursors[0] == 0) cursors[0] = 1;
                        if (screen == 2 && cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 2;

                        // Magic goes to the member picker (screen 4) with the saved member,
                        // falling back to slot 0 if that slot is empty. The spell list for that
                        // member is preloaded with options[3] = 1 and the member's last spell from
                        // findSlot(2). cursors[2] takes the highlighted entry.
                        if (screen == 4) {
                            if (GameState2.players[cursors[0]].turnState < 0) cursors[0] = 0;
                            ItemListMenu.options[1] = 0;
                            ItemListMenu.options[0] = cursors[0];
                            ItemListMenu.options[3] = 1;
                            ItemListMenu.options[2] = GameState2.players[cursors[0]].findSlot(2);
                            ItemListMenu.loadEntries(7, 144, 48);
                            cursors[2] = ItemListMenu.results[1];
                        }
                        // resetScene runs after the new screen and cursors are set, because it
                        // chooses HUD and touch settings from the value of screen.
                        resetScene();
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Cancel on the main menu closes it by handing control back to
                        // savedScreen. For 3 the field game is also reset through
                        // FieldMover.resetGame.
                        GameState2.updateAverage();
                        SoundPlayer.playSe(2);
                        GameState2.selectedIndex = savedScreen;
                        if (savedScreen == 3) FieldMover.resetGame();
                    }
                    break;
                }
                break;

            case 1: // Character selection
                Graphics.drawPanelFrame(60, 0, 300, 80, 9, 0.85f);
                // Panel style for the selected member's frame: 0 for an empty slot (turnState
                // below 0), 1 for a member with positive knockoutTimer, 6 when knockoutTimer is 0
                // or less. The same three-way rule is used on the swap screen.
                int charAlpha = (GameState2.players[cursors[0]].turnState < 0) ? 0 : 1;
                if (charAlpha == 1 && GameState2.players[cursors[0]].knockoutTimer <= 0) charAlpha = 6;
                Graphics.drawPanelFrame(280, 0, 80, 80, charAlpha, 1.0f);
                Graphics.drawShortText(88, 27, "キャラクタを選択", 0xFFFFFF);
                if (GameState2.players[cursors[0]].turnState >= 0) {
                    // The member's sprite frame is drawn only for an occupied slot.
                    // GameState2.cursorX picks the source column.
                    Graphics.drawTextureRegionAt(GameState2.players[cursors[0]].frameTexture, 304, 16, 32, 48, GameState2.cursorX, 0);
                }

                // Draw party portraits (4 front + 8 back)
                for (i = 0; i < 4; i++) {
                    // Slots 0 to 3 form the front row at y 120. Slots 4 to 11 fill two rows of
                    // four at y 226 and 322, each column 105 px wide. The selected portrait is
                    // brighter and gets a pulsing alpha from GameState2.alphas[1].
                    GameState2.players[i].drawPortrait(0 + i * 105, 120,
                        (cursors[0] == i) ? 1.0f : 0.7f,
                        (cursors[0] == i) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.63f,
                        (cursors[0] == i) ? 8 : 101);
                }
                for (i = 0; i < 8; i++) {
                    GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105, 226 + (i / 4) * 96,
                        (cursors[0] == i+4) ? 1.0f : 0.7f,
                        (cursors[0] == i+4) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.63f,
                        (cursors[0] == i+4) ? 0 : 100);
                }
                // Cursor icon position from the slot: x = 40 + column * 105. Front slots use y 104
                // and back slots 114 + row * 96, which follows the 10 px wider gap between the
                // front and back rows. Slot 5 gives (145, 210).
                if (cursors[0] < 4) {
                    Graphics.drawModeIcon(40 + (cursors[0] % 4) * 105, 104 + (cursors[0] / 4) * 96, 16);
                } else {
                    Graphics.drawModeIcon(40 + (cursors[0] % 4) * 105, 114 + (cursors[0] / 4) * 96, 16);
                }

                // The 12 slots form a 4-wide grid that wraps. Up subtracts 4 and adds 12 below
                // zero, so slot 1 up gives 9. Left and right run through 0 to 11 in order.
                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0] -= 4;
                    if (cursors[0] < 0) cursors[0] += 12;
                    break;

                case 20: // down
                    cursors[0] += 4;
                    if (cursors[0] > 11) cursors[0] -= 12;
                    break;

                case 21: // left
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 11;
                    break;

                case 22: // right
                    cursors[0]++;
                    if (cursors[0] > 11) cursors[0] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // Only an occupied slot opens the equipment screen. The row cursor starts
                        // on the member's remembered slot from findSlot(0), or on the auto-battle
                        // row 6 when frontRow is 1, since equipment rows cannot be chosen then.
                        if (GameState2.players[cursors[0]].turnState >= 0) {
                            SoundPlayer.playSe(3);
                            screen = 10;
                            cursors[1] = GameState2.players[cursors[0]].findSlot(0);
                            cursors[2] = 0;
                            cursors[3] = 0;
                            if (GameState2.players[cursors[0]].frontRow == 1) cursors[1] = 6;
                            resetScene();
                        }
                    } else if (GameState2.consumeFlag(47)) { // switch to the swap screen
                        // Key flag 47 jumps straight to the swap screen. The cursor is moved off
                        // slot 0, and off slot 1 when it is locked, and both picks are cleared.
                        SoundPlayer.playSe(3);
                        screen = 2;
                        cursors[0] = (cursors[0] == 0) ? 1 : cursors[0];
                        if (cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 2;
                        cursors[1] = 0;
                        cursors[2] = 0;
                        resetScene();
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Cancel saves the highlighted member under key 1, which the main menu
                        // later uses to restore this screen's cursor. selectActivePlayer runs
                        // before returning to the main menu.
                        GameState2.setTimer(1, cursors[0]);
                        SoundPlayer.playSe(2);
                        GameState2.selectActivePlayer();
                        screen = 0;
                        cursors[0] = 0;
                        resetScene();
                    }
                    break;
                }
                break;

            case 2: // Two-character swap screen
                // cursors[1] == 0 means no first pick yet. That sentinel works because slot 0 is
                // never pickable here, and this guard keeps the moving cursor off slot 0.
                if (cursors[0] == 0) cursors[0] = 1;

                // The header panel style shows the phase: 0 while the first member is chosen, 2
                // while the second is.
                Graphics.drawPanelFrame(30, 10, 360, 80, (cursors[1] == 0) ? 0 : 2, 0.85f);
                if (cursors[1] == 0) {
                    // First character selection
                    charAlpha = (GameState2.players[cursors[0]].turnState < 0) ? 0 : 1;
                    if (charAlpha == 1 && GameState2.players[cursors[0]].knockoutTimer <= 0) charAlpha = 6;
                    Graphics.drawPanelFrame(30, 10, 80, 80, charAlpha, 1.0f);
                    Graphics.drawPanelFrame(310, 10, 80, 80, 0, 1.0f);
                    if (GameState2.players[cursors[0]].turnState >= 0) {
                        Graphics.drawTextureRegionAt(GameState2.players[cursors[0]].frameTexture, 54, 26, 32, 48, GameState2.cursorX, 0);
                    }
                    Graphics.drawShortText(150, 37, "一人目を選択", 0xFFFFFF);
                } else {
                    // Second character selection
                    charAlpha = (GameState2.players[cursors[1]].turnState < 0) ? 0 : 1;
                    if (charAlpha == 1 && GameState2.players[cursors[1]].knockoutTimer <= 0) charAlpha = 6;
                    Graphics.drawPanelFrame(30, 10, 80, 80, charAlpha, 1.0f);
                    charAlpha = (GameState2.players[cursors[0]].turnState < 0) ? 0 : 1;
                    if (charAlpha == 1 && GameState2.players[cursors[0]].knockoutTimer <= 0) charAlpha = 6;
                    Graphics.drawPanelFrame(310, 10, 80, 80, charAlpha, 1.0f);
                    if (GameState2.players[cursors[1]].turnState >= 0) {
                        Graphics.drawTextureRegionAt(GameState2.players[cursors[1]].frameTexture, 54, 26, 32, 48, GameState2.cursorX, 0);
                    }
                    if (GameState2.players[cursors[0]].turnState >= 0) {
                        Graphics.drawTextureRegionAt(GameState2.players[cursors[0]].frameTexture, 334, 26, 32, 48, GameState2.cursorX, 0);
                    }
                    Graphics.drawShortText(150, 37, "二人目を選択", 0xFFFFFF);
                }
                // Slot 0 is always drawn dimmed because it can never take part in a swap.
                GameState2.players[0].drawPortrait(0, 120, 0.30f, 0.65f, 100);
                for (i = 1; i < 4; i++) {
                    // Three looks per portrait: the moving cursor pulses (style 8), the first pick
                    // is bright but steady (style 208), and the rest are dimmed. Back-row slots
                    // use styles 0, 200 and 100 instead.
                    if (cursors[0] == i) {
                        GameState2.players[i].drawPortrait(0 + i * 105, 120, 1.0f, 0.9f + GameState2.alphas[1] * 0.1f, 8);
                    } else if (cursors[1] == i) {
                        GameState2.players[i].drawPortrait(0 + i * 105, 120, 1.0f, 0.75f, 208);
                    } else {
                        GameState2.players[i].drawPortrait(0 + i * 105, 120, 0.7f, 0.63f, 101);
                    }
                }
                for (i = 0; i < 8; i++) {
                    if (cursors[0] == i+4) {
                        GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105, 226 + (i / 4) * 96, 1.0f, 0.9f + GameState2.alphas[1] * 0.1f, 0);
                    } else if (cursors[1] == i+4) {
                        GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105, 226 + (i / 4) * 96, 1.0f, 0.75f, 200);
                    } else {
                        GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105, 226 + (i / 4) * 96, 0.7f, 0.63f, 100);
                    }
                }

                // Draw current cursor and the first selection's cursor
                if (cursors[0] < 4) {
                    Graphics.drawModeIcon(40 + (cursors[0] % 4) * 105, 104 + (cursors[0] / 4) * 96, 16);
                } else {
                    Graphics.drawModeIcon(40 + (cursors[0] % 4) * 105, 114 + (cursors[0] / 4) * 96, 16);
                }
                // A second icon (17) marks the first pick while the second member is being chosen.
                if (cursors[1] != 0) {
                    if (cursors[1] < 4) {
                        Graphics.drawModeIcon(40 + (cursors[1] % 4) * 105, 104 + (cursors[1] / 4) * 96, 17);
                    } else {
                        Graphics.drawModeIcon(40 + (cursors[1] % 4) * 105, 114 + (cursors[1] / 4) * 96, 17);
                    }
                }

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    // On the swap screen, slot 0 can never be picked, and slot 1 is skipped while
                    // players[1].frontRow is 1. Up from slot 0's column lands on 8, or on 9 for a
                    // locked slot 1.
                    do {
                        cursors[0] -= 4;
                        if (cursors[0] < 0) cursors[0] += 12;
                        if (cursors[0] == 0) cursors[0] = 8;
                        if (cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 9;
                    } while (cursors[0] == cursors[1]);
                    break;

                // Down mirrors up: landing on slot 0 moves on to 4, and a locked slot 1 moves on
                // to 5. The do-while repeats while the cursor sits on the first pick, so both
                // picks can never be the same slot.
                case 20: // down
                    do {
                        cursors[0] += 4;
                        if (cursors[0] > 11) cursors[0] -= 12;
                        if (cursors[0] == 0) cursors[0] = 4;
                        if (cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 5;
                    } while (cursors[0] == cursors[1]);
                    break;

                // Left wraps from slot 1 or below straight to 11, skipping slot 0. A locked slot 1
                // also jumps to 11.
                case 21: // left
                    do {
                        cursors[0]--;
                        if (cursors[0] <= 0) cursors[0] = 11;
                        if (cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 11;
                    } while (cursors[0] == cursors[1]);
                    break;

                // Right wraps from 11 to 1, skipping slot 0, and a locked slot 1 becomes 2.
                case 22: // right
                    do {
                        cursors[0]++;
                        if (cursors[0] > 11) cursors[0] = 1;
                        if (cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 2;
                    } while (cursors[0] == cursors[1]);
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // The first confirm records the pick and moves the cursor one step right,
                        // with the same wrap and lock rules as the right key. The cursor therefore
                        // starts the second phase on a different slot.
                        if (cursors[1] == 0) {
                            cursors[1] = cursors[0];
                            cursors[0]++;
                            if (cursors[0] > 11) cursors[0] = 1;
                            if (cursors[0] == 1 && GameState2.players[1].frontRow == 1) cursors[0] = 2;
                        } else {
                            // Swapping two empty slots is refused. A hint entry (kind 4, message
                            // 11, red, value 90) is written to keyState and the break leaves the
                            // confirm branch with no sound and no screen change.
                            if (GameState2.players[cursors[0]].turnState < 0 && GameState2.players[cursors[1]].turnState < 0) {
                                GameState2.keyState[0] = 4; GameState2.keyState[2] = 11; GameState2.keyState[3] = 0xFF8080; GameState2.keyState[4] = 90;
                                break;
                            }
                            // A swap that would leave all four front slots empty or down is
                            // refused in the same way with hint message 12.
                            if (isFormationFull(cursors[0], cursors[1])) {
                                GameState2.keyState[0] = 4; GameState2.keyState[2] = 12; GameState2.keyState[3] = 0xFF8080; GameState2.keyState[4] = 90;
                                break;
                            }
                            // Starts the animation screen 20. startTime anchors its progress and
                            // cursors[2] = 0 marks the swap as not yet done.
                            SoundPlayer.playSe(1);
                            screen = 20;
                            startTime = GameState2.now();
                            cursors[2] = 0;
                            resetScene();

                            // Travel of the cursor member toward the first pick's position.
                            // Columns are 105 px apart and rows 96, plus 10 px between front and
                            // back rows. Slot 5 to slot 2: dx = 210 - 105 = 105, dy = 0 - 96 - 10
                            // = -106, which is exactly 120 - 226.
                            moveOffsets[0] = (cursors[1] % 4) * 105 - (cursors[0] % 4) * 105;
                            moveOffsets[1] = (cursors[1] / 4) * 96 - (cursors[0] / 4) * 96;
                            if (cursors[1] < 4 && cursors[0] > 3) moveOffsets[1] -= 10;
                            if (cursors[1] > 3 && cursors[0] < 4) moveOffsets[1] += 10;
                            // The first pick's travel is the same distance in the opposite
                            // direction, with the 10 px row gap correction reversed.
                            moveOffsets[2] = (cursors[0] % 4) * 105 - (cursors[1] % 4) * 105;
                            moveOffsets[3] = (cursors[0] / 4) * 96 - (cursors[1] / 4) * 96;
                            if (cursors[1] < 4 && cursors[0] > 3) moveOffsets[3] += 10;
                            if (cursors[1] > 3 && cursors[0] < 4) moveOffsets[3] -= 10;
                        }
                    } else if (GameState2.consumeFlag(47)) { // back to character selection
                        // Key flag 47 goes back to plain character selection and keeps the current
                        // cursor.
                        SoundPlayer.playSe(3);
                        screen = 1;
                        resetScene();
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Cancel in the second phase only undoes the first pick and puts the
                        // cursor back on it. Cancel in the first phase leaves for the main menu,
                        // saving the cursor under key 2.
                        if (cursors[1] != 0) {
                            cursors[0] = cursors[1];
                            cursors[1] = 0;
                        } else {
                            GameState2.setTimer(2, cursors[0]);
                            SoundPlayer.playSe(2);
                            GameState2.selectActivePlayer();
                            screen = 0;
                            cursors[0] = 1;
                            resetScene();
                        }
                    }
                    break;
                }
                break;

            case 3: // Formation setting screen
                // The formation screen draws the same 12-slot grid as character selection but
                // through drawSelectable. The highlight and dimming values differ slightly.
                Graphics.drawPanelFrame(30, 10, 360, 50, 3, 0.9f);
                Graphics.drawLabel(112, 21, "戦闘時の隊列を設定", 0xC8FFA0, 0x006000);
                Graphics.drawPanelFrame(0, 55, 420, 50, 3, 0.5f);

                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawSelectable(0 + i * 105, 120,
                        (cursors[0] == i) ? 1.0f : 0.9f,
                        (cursors[0] == i) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.75f,
                        (cursors[0] == i) ? 8 : 101);
                }
                for (i = 0; i < 8; i++) {
                    GameState2.players[i+4].drawSelectable(0 + (i % 4) * 105, 226 + (i / 4) * 96,
                        (cursors[0] == i+4) ? 1.0f : 0.9f,
                        (cursors[0] == i+4) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.75f,
                        (cursors[0] == i+4) ? 0 : 100);
                }

                if (cursors[0] < 4) {
                    Graphics.drawModeIcon(40 + (cursors[0] % 4) * 105, 104 + (cursors[0] / 4) * 96, 16);
                } else {
                    Graphics.drawModeIcon(40 + (cursors[0] % 4) * 105, 114 + (cursors[0] / 4) * 96, 16);
                }

                // The formation label and description are shown only for an occupied slot. Values
                // 0, 1 and 2 have text; any other value draws nothing.
                if (GameState2.players[cursors[0]].turnState >= 0) {
                    switch (GameState2.players[cursors[0]].formation) {
                    case 0:
                        Graphics.drawShortText(12, 67, "前列", 0xFF9090);
                        Graphics.drawShortText(58, 67, "：物理攻撃に向くが守備が手薄に", 0xB8B8B8);
                        break;
                    case 1:
                        Graphics.drawShortText(12, 67, "中列", 0xFFE870);
                        Graphics.drawShortText(58, 67, "：バランス型の標準的な立ち位置", 0xB8B8B8);
                        break;
                    case 2:
                        Graphics.drawShortText(12, 67, "後列", 0x90FFFF);
                        Graphics.drawShortText(58, 67, "：守備的な位置で物理攻撃に不向き", 0xB8B8B8);
                        break;
                    }
                }

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0] -= 4;
                    if (cursors[0] < 0) cursors[0] += 12;
                    break;

                case 20: // down
                    cursors[0] += 4;
                    if (cursors[0] > 11) cursors[0] -= 12;
                    break;

                case 21: // left
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 11;
                    break;

                case 22: // right
                    cursors[0]++;
                    if (cursors[0] > 11) cursors[0] = 0;
                    break;

                default:
                    // Confirm steps an occupied member's formation down with wrap, so repeated
                    // presses cycle 1 → 0 → 2 → 1. Empty slots ignore confirm.
                    if (GameState2.consumeFlag(23)) { // confirm - cycle formation
                        if (GameState2.players[cursors[0]].turnState >= 0) {
                            SoundPlayer.playSe(3);
                            GameState2.players[cursors[0]].formation--;
                            if (GameState2.players[cursors[0]].formation < 0) GameState2.players[cursors[0]].formation = 2;
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Cancel saves the cursor under key 3 and puts the main menu cursor back
                        // on the formation command (row 2).
                        GameState2.setTimer(3, cursors[0]);
                        SoundPlayer.playSe(2);
                        screen = 0;
                        cursors[0] = 2;
                        resetScene();
                    }
                    break;
                }
                break;

            case 4: // Magic user selection screen
                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawMini(0 + i * 105, 322);
                }
                Graphics.drawPanelFrame(30, -2, 360, 38, 3, 1.0f);
                Graphics.drawShortText(72, 6, "魔法を使うキャラクタを選択", 0x80FF80);
                Graphics.drawPanelFrame(0, 31, 144, 296, 1, 1.0f);
                // row counts only occupied slots, so the list has no gaps for empty ones. The
                // member in slot 7 may appear in any row depending on how many earlier slots are
                // empty.
                row = 0;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0) {
                        if (i == cursors[0]) {
                            // The highlighted member gets a pulsing split-colour bar and a cursor
                            // icon. Other rows are tinted grey, and the tint is reset to white
                            // after each label.
                            Graphics.setAlpha(0.75f + GameState2.alphas[2] * 0.15f);
                            Graphics.drawSplitRect(10, 40 + row * 23, 124, 23, 0.15f, 0.28f, 0.45f, 0.35f, 0.55f, 0.75f);
                            Graphics.setAlpha(1.0f);
                            Graphics.drawModeIcon(14, 40 + row * 23, 48);
                            Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                        } else {
                            Graphics.setTintRgb(0.4f, 0.4f, 0.4f);
                        }
                        GameState2.players[i].drawLabel(40 + row * 23);
                        row++;
                        Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    }
                }

                // Draws the preloaded spell list for the highlighted member beside the member
                // list. Its return value is not used here, so that list takes no input on this
                // screen.
                ItemListMenu.updateAndDraw();

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    // Up and down skip empty slots with wrap. The loop needs at least one slot
                    // with turnState 0 or more to end.
                    do {
                        cursors[0]--;
                        if (cursors[0] < 0) cursors[0] = 11;
                    } while (GameState2.players[cursors[0]].turnState < 0);
                    // Each move reloads the spell list for the newly highlighted member, with the
                    // same options as when the screen opened.
                    ItemListMenu.options[1] = 0;
                    ItemListMenu.options[0] = cursors[0];
                    ItemListMenu.options[3] = 1;
                    ItemListMenu.options[2] = GameState2.players[cursors[0]].findSlot(2);
                    ItemListMenu.loadEntries(7, 144, 48);
                    cursors[2] = ItemListMenu.results[1];
                    break;

                case 20: // down
                    do {
                        cursors[0]++;
                        if (cursors[0] > 11) cursors[0] = 0;
                    } while (GameState2.players[cursors[0]].turnState < 0);
                    ItemListMenu.options[1] = 0;
                    ItemListMenu.options[0] = cursors[0];
                    ItemListMenu.options[3] = 1;
                    ItemListMenu.options[2] = GameState2.players[cursors[0]].findSlot(2);
                    ItemListMenu.loadEntries(7, 144, 48);
                    cursors[2] = ItemListMenu.results[1];
                    break;

                default:
                    // Confirm acts only for an occupied slot with positive knockoutTimer. For any
                    // other slot confirm is consumed and nothing happens.
                    if (GameState2.consumeFlag(23) && GameState2.players[cursors[0]].turnState >= 0 && GameState2.players[cursors[0]].knockoutTimer > 0) {
                        // confirm - open magic list for this character
                        if ((PartyData.commandRows[GameState2.stage][4] & 240) == 144 &&
                            !StageRenderer.isFlagSet(94)) {
                            SoundPlayer.playSe(23);
                            showPopup(10);
                        } else if (GameState2.stage >= 120 && GameState2.stage <= 125 &&
                                   !StageRenderer.isFlagSet(121)) {
                            SoundPlayer.playSe(23);
                            showPopup(10);
                        } else if (GameState2.stage == 174) {
                            SoundPlayer.playSe(23);
                            showPopup(10);
                        } else {
                            // Saves the member under key 4, loads the list with options[3] = 0 and
                            // sets cursors[2] to -1. Screen 40 therefore shows no spell details
                            // until the list reports a cursor move.
                            GameState2.setTimer(4, cursors[0]);
                            ItemListMenu.options[1] = 0;
                            ItemListMenu.options[0] = cursors[0];
                            ItemListMenu.options[3] = 0;
                            ItemListMenu.options[2] = GameState2.players[cursors[0]].findSlot(2);
                            ItemListMenu.loadEntries(7, 144, 48);
                            cursors[2] = -1;
                            SoundPlayer.playSe(3);
                            screen = 40;
                            resetScene();
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 0;
                        // Cancel returns to the main menu with the cursor on the magic command
                        // (row 3).
                        cursors[0] = 3;
                        resetScene();
                    }
                    break;
                }
                break;

            case 5: // Item menu
                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawMini(0 + i * 105, 322);
                }
                // The main command list is redrawn as a static background with item (row 4)
                // marked. The four category panels are drawn on top of it.
                drawVerticalList(4, false);
                for (i = 0; i < 4; i++) {
                    if (cursors[0] == i) {
                        // The selected category gets a wider pulsing panel and a bright label.
                        // Others are narrower and dim, with their icon drawn at reduced alpha.
                        // Labels come from messageStrings[64..67] and icons are 40 + category.
                        Graphics.drawPanelFrame(200, 164 + i * 35, 194, 37, 5, 0.75f + GameState2.alphas[2] * 0.15f);
                        Graphics.drawSmallIcon(258, 172 + i * 35, i + 40);
                        Graphics.drawShortText(290, 170 + i * 35, PartyData.messageStrings[i+64], 0xFFE880);
                    } else {
                        Graphics.drawPanelFrame(232, 164 + i * 35, 162, 37, 2, 0.6f);
                        Graphics.setAlpha(80);
                        Graphics.drawSmallIcon(258, 172 + i * 35, i + 40);
                        Graphics.setAlpha(255);
                        Graphics.drawShortText(290, 170 + i * 35, PartyData.messageStrings[i+64], 0x706868);
                    }
                }
                Graphics.drawModeIcon(208, 170 + cursors[0] * 35, 48);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 3;
                    break;

                case 20: // down
                    cursors[0]++;
                    if (cursors[0] > 3) cursors[0] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm - select item category
                        SoundPlayer.playSe(3);
                        // Categories map to list screens as 0 → 51 consumables, 1 → 52 valuables,
                        // 2 → 53 materials and 3 → 50 equipment. Each restores its saved list
                        // position (keys 9, 40, 41, 42) and puts the highlighted item id in
                        // cursors[4].
                        switch (cursors[0]) {
                        case 0:
                            screen = 51;
                            ItemListMenu.options[0] = 0;
                            ItemListMenu.options[2] = GameState2.getTimer(9);
                            // Consumables also restore the last item target member (key 8) into
                            // cursors[1], which the target screen 55 starts from.
                            cursors[1] = GameState2.getTimer(8);
                            ItemListMenu.loadEntries(2, 90, 42);
                            cursors[4] = ItemListMenu.results[1];
                            resetScene();
                            break;
                        case 1:
                            screen = 52;
                            ItemListMenu.options[0] = 1;
                            ItemListMenu.options[2] = GameState2.getTimer(40);
                            ItemListMenu.loadEntries(2, 90, 42);
                            cursors[4] = ItemListMenu.results[1];
                            resetScene();
                            break;
                        case 2:
                            screen = 53;
                            ItemListMenu.options[0] = 2;
                            ItemListMenu.options[2] = GameState2.getTimer(41);
                            ItemListMenu.loadEntries(2, 90, 42);
                            cursors[4] = ItemListMenu.results[1];
                            resetScene();
                            break;
                        case 3:
                            screen = 50;
                            // The equipment list opens on detail tab 0, and loadEntries uses mode
                            // 1 rather than the mode 2 used by the other categories.
                            Graphics.tabIndex = 0;
                            ItemListMenu.options[2] = GameState2.getTimer(42);
                            ItemListMenu.loadEntries(1, 90, 42);
                            cursors[4] = ItemListMenu.results[1];
                            resetScene();
                            break;
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Cancel saves the category under key 5 and returns to the main menu on
                        // the item command (row 4).
                        GameState2.setTimer(5, cursors[0]);
                        SoundPlayer.playSe(2);
                        screen = 0;
                        cursors[0] = 4;
                        resetScene();
                    }
                    break;
                }
                break;

            case 6: // Config screen
                // Config layout: title bar, nine option rows 29 px apart from y 64, and a help
                // panel at the bottom. The dark bar behind the current row moves with cursors[0].
                Graphics.drawPanelFrame(100, 0, 220, 40, 8, 0.75f);
                Graphics.drawShortText(168, 7, PartyData.messageStrings[5], 0x80E8FF);

                Graphics.drawPanelFrame(0, 48, 420, 294, 1, 0.85f);
                Graphics.drawPanelFrame(0, 336, 420, 84, 3, 0.8f);
                Graphics.fillRectBlack(8, 60 + cursors[0] * 29, 404, 32, 0.4f);

                for (i = 0; i < 9; i++) {
                    Graphics.drawShortText(28, 64 + i * 29, optionTexts[i][0], (cursors[0] == i) ? 0x80E8FF : 0x686870);
                }
                Graphics.drawModeIcon(2, 64 + cursors[0] * 29, 48);

                Graphics.setAlpha(160);
                // All choices are drawn dimmed first. x starts at 194 and advances by the row's
                // spacing plus the width of the choice just drawn. Move speed: HIGH at 194, MID at
                // 194 + 16 + 64 = 274, SLOW at 274 + 16 + 48 = 338.
                for (i = 0; i < 9; i++) {
                    int x = 194;
                    for (int j = 0; j < optionLayout[i][0]; j++) {
                        Graphics.drawText2(x, 67 + i * 29, optionTexts[i][j+1], 5, 100);
                        // The draw-rate row adds a small FPS tag 33 px right of each number.
                        if (i == 2) Graphics.drawText2(x + 33, 74 + i * 29, "FPS", 5, 50);
                        x += optionLayout[i][1] + optionLayout[i][j+2];
                    }
                }
                Graphics.setAlpha(255);
                // The current choice is drawn again at full alpha in style 1. Its x comes from
                // summing the widths of the choices before it, so it lands exactly over its dimmed
                // copy.
                for (i = 0; i < 9; i++) {
                    int x = 194;
                    for (int j = 0; j < GameState2.settings[i]; j++) {
                        x += optionLayout[i][1] + optionLayout[i][j+2];
                    }
                    Graphics.drawText2(x, 67 + i * 29, optionTexts[i][GameState2.settings[i]+1], 1, 100);
                    if (i == 2) {
                        x += 33;
                        Graphics.drawText2(x, 74 + i * 29, "FPS", 0, 50);
                    }
                }
                Graphics.setTintRgb(1, 1, 1);
                // Underline under the current choice. It starts 2 px left of the label and is 3 px
                // wider than the choice. BGM volume 3 gives x = 192 + 3 * (12 + 16) = 276 and
                // width 19.
                int selX = 192;
                for (i = 0; i < GameState2.settings[cursors[0]]; i++) {
                    selX += optionLayout[cursors[0]][1] + optionLayout[cursors[0]][i+2];
                }
                Graphics.fillRect(selX, 85 + cursors[0] * 29, optionLayout[cursors[0]][GameState2.settings[cursors[0]]+2] + 3, 3.0f);

                // Help text for the highlighted row. Rows whose second or third help line is an
                // empty string draw only the lines they have.
                Graphics.drawLabel(10, 344, optionTexts[cursors[0]][9], 0xE8FFE8, 0, 80);

                if (!optionTexts[cursors[0]][10].equals("")) {
                    Graphics.drawLabel(44, 365, optionTexts[cursors[0]][10], 0x909A90, 0, 80);
                }
                if (!optionTexts[cursors[0]][11].equals("")) {
                    Graphics.drawLabel(44, 386, optionTexts[cursors[0]][11], 0x909A90, 0, 80);
                }

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 8;
                    break;

                case 20: // down
                    cursors[0]++;
                    if (cursors[0] > 8) cursors[0] = 0;
                    break;

                case 21: // left - previous choice
                    // Left steps back and wraps from the first choice to the last. For draw rate,
                    // which has 3 choices, 0 becomes 2. The setting changes right away, not on
                    // leaving the screen.
                    if (GameState2.settings[cursors[0]] == 0) {
                        GameState2.settings[cursors[0]] = optionLayout[cursors[0]][0] - 1;
                    } else {
                        GameState2.settings[cursors[0]]--;
                    }
                    // Some rows take effect at once. BGM volume is applied to the music, SE volume
                    // plays a sample at the new level, and HD display (row 7) redraws the board,
                    // blacks out the left margin offsetX wide and marks the screen dirty.
                    if (cursors[0] == 0) {
                        SoundPlayer.setVolumeLevels(GameState2.settings[0], GameState2.settings[1]);
                        SoundPlayer.applyBgmVolume(GameState2.settings[0]);
                    }
                    if (cursors[0] == 1) {
                        SoundPlayer.setVolumeLevels(GameState2.settings[0], GameState2.settings[1]);
                        SoundPlayer.playSe(3);
                    }
                    if (cursors[0] == 7) {
                        GameState2.drawBoard();
                        Graphics.fillRectBlack(0, 0, GameState2.offsetX, GameState2.screenHeight, 1.0f);
                        GameState2.dirty = true;
                    }
                    break;

                case 22: // right - next choice
                    // Right steps forward and wraps from the last choice back to 0, with the same
                    // immediate effects as left.
                    if (GameState2.settings[cursors[0]] >= optionLayout[cursors[0]][0] - 1) {
                        GameState2.settings[cursors[0]] = 0;
                    } else {
                        GameState2.settings[cursors[0]]++;
                    }
                    if (cursors[0] == 0) {
                        SoundPlayer.setVolumeLevels(GameState2.settings[0], GameState2.settings[1]);
                        SoundPlayer.applyBgmVolume(GameState2.settings[0]);
                    }
                    if (cursors[0] == 1) {
                        SoundPlayer.setVolumeLevels(GameState2.settings[0], GameState2.settings[1]);
                        SoundPlayer.playSe(3);
                    }
                    if (cursors[0] == 7) {
                        GameState2.drawBoard();
                        Graphics.fillRectBlack(0, 0, GameState2.offsetX, GameState2.screenHeight, 1.0f);
                        GameState2.dirty = true;
                    }
                    break;

                default:
                    if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Leaving config saves the row under key 6. When cursor memory is RESET
                        // (settings[8] == 0), resetScores runs, and Prefs.save stores the
                        // settings. With menuMode 1 the menu closes; otherwise the main menu
                        // reopens on the config command (row 5).
                        GameState2.setTimer(6, cursors[0]);
                        if (GameState2.settings[8] == 0) GameState2.resetScores();
                        SoundPlayer.playSe(2);
                        Prefs.save();
                        if (menuMode == 1) {
                            GameState2.selectedIndex = savedScreen;
                            if (savedScreen == 3) FieldMover.resetGame();
                        } else {
                            screen = 0;
                            cursors[0] = 5;
                            resetScene();
                        }
                    } else if (GameState2.consumeFlag(82)) { // menu key - leave the menu
                        // The menu key (82) also saves, clears the hint bar and closes the menu
                        // straight to field state 3 whatever menuMode is.
                        GameState2.setTimer(6, cursors[0]);
                        if (GameState2.settings[8] == 0) GameState2.resetScores();
                        GameState2.keyState[0] = GameState2.keyState[2] = GameState2.keyState[3] = 0;
                        SoundPlayer.playSe(2);
                        Prefs.save();
                        GameState2.selectedIndex = 3;
                        FieldMover.resetGame();
                    }
                    break;
                }
                break;

            case 7: // Data/System menu
                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawMini(0 + i * 105, 322);
                }
                // The main command list is the static background with row 6 marked. Five system
                // entries from messageStrings[58..62] are drawn beside it and map to screens 70 to
                // 74.
                drawVerticalList(6, false);
                for (i = 0; i < 5; i++) {
                    if (cursors[0] == i) {
                        Graphics.drawPanelFrame(200, 129 + i * 35, 210, 37, 5, 0.75f + GameState2.alphas[2] * 0.15f);
                        Graphics.drawShortText(249, 135 + i * 35, PartyData.messageStrings[i+58], 0xFFE880);
                    } else {
                        Graphics.drawPanelFrame(232, 129 + i * 35, 178, 37, 2, 0.6f);
                        Graphics.drawShortText(249, 135 + i * 35, PartyData.messageStrings[i+58], 0x706868);
                    }
                }
                Graphics.drawModeIcon(206, 135 + cursors[0] * 35, 48);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 4;
                    break;

                case 20: // down
                    cursors[0]++;
                    if (cursors[0] > 4) cursors[0] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        SoundPlayer.playSe(3);
                        // Entries open screens 70 + row. The two yes/no confirmations (73, 74)
                        // start on the second choice, others on 0.
                        screen = cursors[0] + 70;
                        cursors[0] = (screen >= 73) ? 1 : 0;

                        // The saved conversation screen loads its list here. loadEntries returns
                        // the entry count, stored in cursors[5], and results[1] is the first
                        // highlighted entry; -1 there means nothing to load, so no message is
                        // fetched.
                        if (screen == 71) {
                            ItemListMenu.options[2] = 0;
                            cursors[5] = ItemListMenu.loadEntries(16, 47, 0);
                            cursors[4] = ItemListMenu.results[1];
                            if (cursors[4] >= 0) {
                                ScriptRunner.loadMessageAt(cursors[4]);
                            }
                        }
                        resetScene();
                        GameState2.finished = true;
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        // Cancel saves the row under key 7 and returns to the main menu on the
                        // system command (row 6).
                        GameState2.setTimer(7, cursors[0]);
                        SoundPlayer.playSe(2);
                        screen = 0;
                        cursors[0] = 6;
                        resetScene();
                    }
                    break;
                }
                break;

            case 10: // Equipment view
                // Equipment view: cursors[0] is the member, cursors[1] the row (0 to 5 equipment
                // slots, 6 auto battle) and cursors[2] the status page 0 to 3 shown on the card.
                GameState2.players[cursors[0]].drawCard(cursors[0], cursors[2], false);

                // The side panel uses style 1 for front-row members (slots 0 to 3) and 0 for the
                // others.
                Graphics.drawPanelFrame(-2, 184, 172, 238, cursors[0] <= 3 ? 1 : 0, 1.0f);
                Graphics.drawText2(44, 192, "-EQUIP-", 1, 75);
                Graphics.drawText2(7, 372, "-AUTO BATTLE-", 1, 75);

                // Row 6 puts the highlight on the auto-battle line at y 386. Rows 0 to 5 put it at
                // 208 + row * 26.
                if (cursors[1] == 6) {
                    Graphics.setAlpha(0.6f + GameState2.alphas[2] * 0.1f);
                    Graphics.drawSplitRect(3, 386, 162, 26, 0.35f, 0.35f, 0.16f, 0.65f, 0.65f, 0.3f);
                    Graphics.setAlpha(255);
                    Graphics.drawModeIcon(0, 387, 48);
                } else {
                    Graphics.setAlpha(0.6f + GameState2.alphas[2] * 0.1f);
                    Graphics.drawSplitRect(3, 208 + cursors[1] * 26, 162, 26, 0.15f, 0.28f, 0.45f, 0.35f, 0.55f, 0.75f);
                    Graphics.setAlpha(255);
                    Graphics.drawModeIcon(0, 209+cursors[1]*26, 48);
                }

                // Slot 0 shows a weapon-type icon, 21 + weaponType. Slots 1 to 5 show an element
                // icon chosen from the item id and slot. Empty slots show a dim NO EQUIP.
                Graphics.drawSmallIcon(24, 210, GameState2.players[cursors[0]].weaponType + 21);
                if (GameState2.players[cursors[0]].slotAux[0] != 0) {
                    Graphics.drawShortText(50, 209, GameTextData.names[GameState2.players[cursors[0]].slotAux[0]], 0xFFFFFF);
                } else {
                    Graphics.setAlpha(144);
                    Graphics.drawText2(56, 216, "NO EQUIP", 5, 75);
                    Graphics.setAlpha(255);
                }
                for (i = 1; i < 6; i++) {
                    Graphics.drawElementIcon(24, 210 + i * 26, GameState2.players[cursors[0]].slotAux[i], i);
                    if (GameState2.players[cursors[0]].slotAux[i] != 0) {
                        // Column 15 values 30 and 31 mark an item whose name turns red when the
                        // member's level at weaponType is below 8 or 16.
                        if (GameTextData.intGrid[GameState2.players[cursors[0]].slotAux[i]][15] == 30 &&
                            GameState2.players[cursors[0]].equipSlots[GameState2.players[cursors[0]].weaponType] < 8) {
                            Graphics.drawShortText(50, 209 + i * 26, GameTextData.names[GameState2.players[cursors[0]].slotAux[i]], 0xFF8080);
                        } else if (GameTextData.intGrid[GameState2.players[cursors[0]].slotAux[i]][15] == 31 &&
                                 GameState2.players[cursors[0]].equipSlots[GameState2.players[cursors[0]].weaponType] < 16) {
                            Graphics.drawShortText(50, 209 + i * 26, GameTextData.names[GameState2.players[cursors[0]].slotAux[i]], 0xFF8080);
                        } else {
                            Graphics.drawShortText(50, 209 + i * 26, GameTextData.names[GameState2.players[cursors[0]].slotAux[i]], 0xFFFFFF);
                        }
                    } else {
                        Graphics.setAlpha(144);
                        Graphics.drawText2(56, 216 + i * 26, "NO EQUIP", 5, 75);
                        Graphics.setAlpha(255);
                    }
                }

                Graphics.drawSmallIcon(24, 388, 34);
                // The auto-battle line shows the member's mode as messageStrings[30 +
                // tacticsPoints].
                Graphics.drawShortText(50, 387, PartyData.messageStrings[GameState2.players[cursors[0]].tacticsPoints+30], 0xFFFFFF);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[1]--;
                    if (cursors[1] < 0) cursors[1] = 6;
                    // When frontRow is 1, up and down always leave the cursor on row 6, so that
                    // member's equipment rows cannot be reached.
                    if (GameState2.players[cursors[0]].frontRow == 1) cursors[1] = 6;
                    break;

                case 20: // down
                    cursors[1]++;
                    if (cursors[1] > 6) cursors[1] = 0;
                    if (GameState2.players[cursors[0]].frontRow == 1) cursors[1] = 6;
                    break;

                case 21: // scroll status
                    // Left and right page the status card between 0 and 3 without wrapping.
                    if (cursors[2] > 0) { cursors[2]--; GameState2.finished = true; }
                    break;

                case 22: // scroll status
                    if (cursors[2] < 3) { cursors[2]++; GameState2.finished = true; }
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // Row 6 opens the auto-battle chooser with the current mode preselected in
                        // cursors[4].
                        if (cursors[1] == 6) {
                            SoundPlayer.playSe(3);
                            cursors[4] = GameState2.players[cursors[0]].tacticsPoints;
                            screen = 12;
                            resetScene();
                        } else {
                            // Any other row first records it with setSlot(0, row), which
                            // findSlot(0) returns later. It then loads the candidate list for this
                            // member and slot, with the current item highlighted in cursors[4].
                            GameState2.players[cursors[0]].setSlot(0, cursors[1]);
                            SoundPlayer.playSe(3);
                            ItemListMenu.options[0] = cursors[0];
                            ItemListMenu.options[1] = cursors[1];
                            ItemListMenu.loadEntries(0, -2, 184);
                            screen = 11;
                            cursors[4] = ItemListMenu.results[1];
                            // pendingEquip starts as a copy of the current equipment so the
                            // candidate list can preview from a clean baseline.
                            for (i = 0; i < 6; i++) {
                                GameState2.players[cursors[0]].pendingEquip[i] = GameState2.players[cursors[0]].slotAux[i];
                            }
                            GameState2.players[cursors[0]].refreshEquip();
                            resetScene();
                        }
                    } else if (GameState2.consumeFlag(4)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 1;
                        resetScene();
                    } else if (GameState2.consumeFlag(29) || GameState2.consumeFlag(102)) { // previous character
                        // Stepping between members skips empty slots with wrap and restores each
                        // member's remembered row, or row 6 for frontRow 1. The loop relies on at
                        // least one occupied slot.
                        do {
                            cursors[0]--;
                            if (cursors[0] < 0) cursors[0] = 11;
                        } while (GameState2.players[cursors[0]].turnState < 0);
                        cursors[1] = GameState2.players[cursors[0]].findSlot(0);
                        if (GameState2.players[cursors[0]].frontRow == 1) cursors[1] = 6;
                        GameState2.finished = true;
                    } else if (GameState2.consumeFlag(47) || GameState2.consumeFlag(103)) { // next character
                        do {
                            cursors[0]++;
                            if (cursors[0] > 11) cursors[0] = 0;
                        } while (GameState2.players[cursors[0]].turnState < 0);
                        cursors[1] = GameState2.players[cursors[0]].findSlot(0);
                        if (GameState2.players[cursors[0]].frontRow == 1) cursors[1] = 6;
                        GameState2.finished = true;
                    } else if (GameState2.consumeFlag(82)) { // menu key - open the submenu
                        // cursors[4] collects disable bits for the submenu: 1 disables
                        // unequip-all, 2 rename, and 4 or 8 transfer. frontRow == 1 sets 1, 2 and
                        // 4 (7), so every entry is disabled for that member.
                        cursors[4] = 0;
                        if (GameState2.players[cursors[0]].frontRow == 1) cursors[4] |= 7;
                        // turnState below 12 disables rename and sets transfer bit 4.
                        if (GameState2.players[cursors[0]].turnState < 12) cursors[4] |= 6;
                        // With flags[44] at 0, transfer is disabled through bit 4, and its label
                        // is drawn as question marks on the submenu.
                        if (GameState2.flags[44] == 0) cursors[4] |= 4;
                        // Bit 8 disables transfer while the member is down, or when
                        // GameState2.hasFreeSlots() or GameState2.findFreeSlotB() reports no room. The
                        // transfer step later relies on findFreeSlotB() returning a real slot.
                        if (GameState2.players[cursors[0]].knockoutTimer <= 0) cursors[4] |= 8;
                        if (!GameState2.hasFreeSlots()) cursors[4] |= 8;
                        if (GameState2.findFreeSlotB() == -1) cursors[4] |= 8;
                        SoundPlayer.playSe(1);
                        screen = 13;
                        // The submenu reopens on the row saved under key 17. cursors[5]
                        // (confirmation open) and cursors[6] (its choice) start at 0.
                        cursors[3] = GameState2.getTimer(17);
                        cursors[5] = cursors[6] = 0;
                        resetScene();
                    }
                    break;
                }
                break;

            case 11: // Equipment candidate selection
                // The candidate list (ItemListMenu) draws and reads its own input. Its return
                // value is the event: 1 for cursor moved, 2 confirm, -1 cancel, 10 and 11 for page
                // keys.
                GameState2.players[cursors[0]].drawCard(cursors[0], cursors[2], true);
                Graphics.drawPanelFrame(-2, 184, 172, 238, cursors[0] <= 3 ? 1 : 0, 1.0f);

                Graphics.drawSmallIcon(24, 388, 34);
                Graphics.drawShortText(50, 387, PartyData.messageStrings[GameState2.players[cursors[0]].tacticsPoints+30], 0x505050);

                switch (ItemListMenu.updateAndDraw()) {
                case 1: // cursor moved: preview the candidate
                    // Preview: slotAux is copied into pendingEquip and the highlighted candidate is
                    // placed in the slot being edited. refreshEquip then works on this copy while
                    // slotAux stays unchanged until confirm.
                    for (i = 0; i < 6; i++) {
                        GameState2.players[cursors[0]].pendingEquip[i] = GameState2.players[cursors[0]].slotAux[i];
                    }
                    GameState2.players[cursors[0]].pendingEquip[cursors[1]] = (short)ItemListMenu.results[1];
                    GameState2.players[cursors[0]].refreshEquip();
                    // The hint bar switches to kind 3 and shows the highlighted item id.
                    GameState2.keyState[0] = 3; GameState2.keyState[2] = ItemListMenu.results[1];
                    break;

                case 2: // equipment confirmed
                    // Confirm rebuilds the preview with the chosen item before writing slotAux, so
                    // pendingEquip and slotAux agree after the change.
                    for (i = 0; i < 6; i++) {
                        GameState2.players[cursors[0]].pendingEquip[i] = GameState2.players[cursors[0]].slotAux[i];
                    }
                    GameState2.players[cursors[0]].pendingEquip[cursors[1]] = (short)ItemListMenu.results[1];
                    GameState2.players[cursors[0]].refreshEquip();
                    // Item counts in GameState2.messages, indexed by item id, change with the swap. The
                    // removed item goes back, capped at 99, and the new one is taken, floored at
                    // 0. Id 0 is an empty slot and changes no count.
                    int oldEquip = GameState2.players[cursors[0]].slotAux[cursors[1]];
                    int newEquip = ItemListMenu.results[1];
                    GameState2.players[cursors[0]].slotAux[cursors[1]] = (short)newEquip;

                    // Example: replacing id 12 with id 20 sets messages[12] to one more, at most
                    // 99, and messages[20] to one less, at least 0.
                    if (oldEquip != 0) {
                        GameState2.messages[oldEquip]++;
                        if (GameState2.messages[oldEquip] > 99) GameState2.messages[oldEquip] = 99;
                    }
                    if (newEquip != 0) {
                        GameState2.messages[newEquip]--;
                        if (GameState2.messages[newEquip] < 0) GameState2.messages[newEquip] = 0;
                    }
                    // After recalculate the new maxima may be lower, so current HP (knockoutTimer,
                    // compared to maxHp) and spCurrent are clamped. With 110 HP and maxHp falling
                    // to 100, HP becomes 100.
                    GameState2.players[cursors[0]].recalculate();
                    if (GameState2.players[cursors[0]].knockoutTimer > GameState2.players[cursors[0]].maxHp)
                        GameState2.players[cursors[0]].knockoutTimer = GameState2.players[cursors[0]].maxHp;
                    if (GameState2.players[cursors[0]].spCurrent > GameState2.players[cursors[0]].spMax)
                        GameState2.players[cursors[0]].spCurrent = GameState2.players[cursors[0]].spMax;

                    SoundPlayer.playSe(3);
                    screen = 10;
                    resetScene();
                    break;

                // Cancel goes back without touching slotAux or item counts. pendingEquip keeps the
                // last preview until the next refresh copies slotAux into it again.
                case -1: // cancel
                    SoundPlayer.playSe(2);
                    screen = 10;
                    resetScene();
                    break;

                case 10: // scroll status
                    // Page keys come through the list's return codes 10 and 11 here, since the
                    // list handles the raw keys.
                    if (cursors[2] > 0) { cursors[2]--; GameState2.finished = true; }
                    break;

                case 11: // scroll status
                    if (cursors[2] < 3) { cursors[2]++; GameState2.finished = true; }
                    break;
                }
                break;

            case 12: // Auto battle mode selection
                // The hint message follows the highlighted mode every frame as 38 + mode.
                // resetScene sets the same value on entry.
                GameState2.keyState[2] = cursors[4] + 38;

                GameState2.players[cursors[0]].drawCard(cursors[0], cursors[2], false);

                Graphics.drawPanelFrame(-2, 184, 172, 238, cursors[0] <= 3 ? 1 : 0, 1.0f);
                Graphics.drawSmallIcon(24, 388, 34);
                Graphics.drawShortText(50, 387, PartyData.messageStrings[GameState2.players[cursors[0]].tacticsPoints+30], 0x505050);

                Graphics.drawPanelFrame(-2, 184, 172, 204, 2, 1.0f);
                Graphics.drawText2(7, 196, "-AUTO BATTLE-", 1, 75);

                Graphics.setAlpha(0.75f + GameState2.alphas[2] * 0.15f);
                // The highlight bar and icon follow the six mode rows at 218 + mode * 26. Labels
                // are messageStrings[30..35], bright for the highlighted one.
                Graphics.drawSplitRect(4, 218 + cursors[4] * 26, 161, 26, 0.45f, 0.28f, 0.15f, 0.75f, 0.55f, 0.35f);
                Graphics.setAlpha(255);
                Graphics.drawModeIcon(4, 219 + cursors[4] * 26, 48);

                for (i = 0; i < 6; i++) {
                    Graphics.drawShortText(40, 219 + i * 26, PartyData.messageStrings[i+30], (cursors[4] == i) ? 0xFFFF90 : 0x707070);
                }

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    // The six modes wrap: up from 0 gives 5 and down from 5 gives 0.
                    cursors[4]--;
                    if (cursors[4] < 0) cursors[4] = 5;
                    break;

                case 20: // down
                    cursors[4]++;
                    if (cursors[4] > 5) cursors[4] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        SoundPlayer.playSe(3);
                        // tacticsPoints takes values 0..5, and each one's label is messageStrings[30 +
                        // mode].
                        GameState2.players[cursors[0]].tacticsPoints = (byte)cursors[4];
                        screen = 10;
                        cursors[4] = 0;
                        resetScene();
                    } else if (GameState2.consumeFlag(4)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 10;
                        cursors[4] = 0;
                        resetScene();
                    }
                    break;
                }
                break;

            case 13: // Equipment submenu: unequip all / rename / transfer
                // The equipment card under the submenu is drawn with text alpha 96, and the whole
                // view is then darkened with a 0.666 black fill. Text alpha goes back to 255
                // before the submenu itself is drawn.
                Graphics.textAlpha = 96;
                GameState2.players[cursors[0]].drawCard(cursors[0], -1, false);

                Graphics.drawPanelFrame(-2, 184, 172, 238, cursors[0] <= 3 ? 1 : 0, 1.0f);
                Graphics.drawText2(44, 192, "-EQUIP-", 1, 75);
                Graphics.drawText2(7, 372, "-AUTO BATTLE-", 1, 75);

                // The row cursor from the equipment view stays shown, with the inactive icon 49
                // and no pulse, to show which member and row the submenu belongs to.
                if (cursors[1] == 6) {
                    Graphics.setAlpha(0.6f);
                    Graphics.drawSplitRect(3, 386, 162, 26, 0.35f, 0.35f, 0.16f, 0.65f, 0.65f, 0.3f);
                    Graphics.setAlpha(255);
                    Graphics.drawModeIcon(0, 387, 49);
                } else {
                    Graphics.setAlpha(0.6f);
                    Graphics.drawSplitRect(3, 208 + cursors[1] * 26, 162, 26, 0.15f, 0.28f, 0.45f, 0.35f, 0.55f, 0.75f);
                    Graphics.setAlpha(255);
                    Graphics.drawModeIcon(0, 209+cursors[1]*26, 49);
                }

                Graphics.drawSmallIcon(24, 210, GameState2.players[cursors[0]].weaponType + 21);
                if (GameState2.players[cursors[0]].slotAux[0] != 0) {
                    Graphics.drawShortText(50, 209, GameTextData.names[GameState2.players[cursors[0]].slotAux[0]], 0xFFFFFF);
                } else {
                    Graphics.setAlpha(144);
                    Graphics.drawText2(56, 216, "NO EQUIP", 5, 75);
                    Graphics.setAlpha(255);
                }
                for (i = 1; i < 6; i++) {
                    Graphics.drawElementIcon(24, 210 + i * 26, GameState2.players[cursors[0]].slotAux[i], i);
                    if (GameState2.players[cursors[0]].slotAux[i] != 0) {
                        if (GameTextData.intGrid[GameState2.players[cursors[0]].slotAux[i]][15] == 30 &&
                            GameState2.players[cursors[0]].equipSlots[GameState2.players[cursors[0]].weaponType] < 8) {
                            Graphics.drawShortText(50, 209 + i * 26, GameTextData.names[GameState2.players[cursors[0]].slotAux[i]], 0xFF8080);
                        } else if (GameTextData.intGrid[GameState2.players[cursors[0]].slotAux[i]][15] == 31 &&
                                 GameState2.players[cursors[0]].equipSlots[GameState2.players[cursors[0]].weaponType] < 16) {
                            Graphics.drawShortText(50, 209 + i * 26, GameTextData.names[GameState2.players[cursors[0]].slotAux[i]], 0xFF8080);
                        } else {
                            Graphics.drawShortText(50, 209 + i * 26, GameTextData.names[GameState2.players[cursors[0]].slotAux[i]], 0xFFFFFF);
                        }
                    } else {
                        Graphics.setAlpha(144);
                        Graphics.drawText2(56, 216 + i * 26, "NO EQUIP", 5, 75);
                        Graphics.setAlpha(255);
                    }
                }

                Graphics.drawSmallIcon(24, 388, 34);
                Graphics.drawShortText(50, 387, PartyData.messageStrings[GameState2.players[cursors[0]].tacticsPoints+30], 0xFFFFFF);

                // Submenu
                Graphics.fillRectBlack(-2, -2, 424, 424, 0.666f);
                Graphics.textAlpha = 255;
                Graphics.drawPanelFrame(174, 232, 236, 108, 13, 1.0f);
                Graphics.drawPanelFrame(174, 200, 236, 38, 12, 1.0f);

                Graphics.drawText2(232, 212, "SUB MENU", 3, 100);

                // Each entry has a pair of colours. Disabled entries use reds, and the brighter
                // one of the pair goes to the row under the cursor (cursors[3]). Transfer counts
                // as disabled when bit 4 or bit 8 is set.
                int col1 = ((cursors[4] & 1) == 0) ? 0xFFFFFF : 0x903030;
                int col2 = ((cursors[4] & 1) == 0) ? 0x606070 : 0x701010;
                Graphics.drawShortText(224, 247, "全装備を一括解除", (cursors[3] != 0) ? col2 : col1);

                col1 = ((cursors[4] & 2) == 0) ? 0xFFFFFF : 0xA03030;
                col2 = ((cursors[4] & 2) == 0) ? 0x606070 : 0x701010;
                Graphics.drawShortText(224, 273, "名前を変更する", (cursors[3] != 1) ? col2 : col1);

                col1 = ((cursors[4] & 12) == 0) ? 0xFFFFFF : 0xA03030;
                col2 = ((cursors[4] & 12) == 0) ? 0x606070 : 0x701010;
                Graphics.drawShortText(224, 299, (GameState2.flags[44] == 0) ? "？？？？？？？" : "魔湘殿へ転送する", (cursors[3] != 2) ? col2 : col1);

                // The submenu icon turns inactive (49) while the transfer confirmation box is
                // open.
                Graphics.drawModeIcon(188, 247+cursors[3] * 26, (cursors[5] == 0) ? 48 : 49);

                // When the cursor is on transfer and only bit 8 blocks it (flags[44] set and the
                // member otherwise allowed), the hint bar shows message 83 in red. In every other
                // case the hint bar is cleared each frame.
                if (cursors[3] == 2 && (cursors[4] & 12) == 8) {
                    GameState2.keyState[0] = 2; GameState2.keyState[2] = 83; GameState2.keyState[3] = 0xFFA0A0;
                } else {
                    GameState2.keyState[0] = GameState2.keyState[2] = GameState2.keyState[3] = 0;
                }

                // The transfer confirmation has two choices: 0 carries out the transfer and 1
                // cancels it. Transfer opens it with 1 preselected.
                if (cursors[5] == 1) {
                    Graphics.drawPanelFrame(240, 340, 170, 72, 5, 1.0f);
                    Graphics.drawShortText(300, 350, "転送実行", (cursors[6] == 0) ? 0xFFFF90 : 0x606070);
                    Graphics.drawShortText(300, 376, "中止する", (cursors[6] == 1) ? 0xFFFF90 : 0x606070);
                    Graphics.drawModeIcon(256, 350+cursors[6] * 26, 48);
                }

                // Result of the name input
                if (StageRenderer.textPos > 0) {
                    if (StageRenderer.textPos == 2) {
                        // The name comes from the text input, and resetName() replaces an empty
                        // string. loadTextures(1) then redraws the member with the new name.
                        GameState2.players[cursors[0]].name = StageRenderer.cleanedText();
                        if ("".equals(GameState2.players[cursors[0]].name)) {
                            GameState2.players[cursors[0]].resetName();
                        }
                        GameState2.players[cursors[0]].loadTextures(1);
                    }
                    // Clearing counters after the input closes keeps the key that closed it from
                    // acting on the submenu.
                    GameState2.clearCounters();
                    StageRenderer.textPos = 0;
                }

                // Navigation mode. The break after the inner switch ends the whole case, so the
                // confirmation block below is not reached in the same frame that opens it.
                if (cursors[5] == 0) {
                    switch (StageRenderer.pollDirectionKey()) {
                    case 19: // up
                        cursors[3]--;
                        if (cursors[3] < 0) cursors[3] = 2;
                        GameState2.finished = true;
                        break;

                    case 20: // down
                        cursors[3]++;
                        if (cursors[3] > 2) cursors[3] = 0;
                        GameState2.finished = true;
                        break;

                    default:
                        if (GameState2.consumeFlag(23)) { // confirm
                            GameState2.keyState[0] = GameState2.keyState[2] = GameState2.keyState[3] = 0;

                            // Unequip all runs only when bit 1 is clear: applyChanges and
                            // recalculate run, the row is saved under key 17 and the view goes
                            // back to screen 10. When disabled, confirm only clears counters.
                            if (cursors[3] == 0) {
                                if ((cursors[4] & 1) == 0) {
                                    SoundPlayer.playSe(1);
                                    GameState2.players[cursors[0]].applyChanges();
                                    GameState2.players[cursors[0]].recalculate();
                                    screen = 10;
                                    GameState2.setTimer(17, cursors[3]);
                                    cursors[3] = cursors[4] = cursors[5] = cursors[6] = 0;
                                    resetScene();
                                }
                                GameState2.clearCounters();
                            } else if (cursors[3] == 1) {
                                if ((cursors[4] & 2) == 0) {
                                    // Rename opens the text input prefilled with the current name.
                                    // The result comes back on later frames through textPos.
                                    StageRenderer.textPos = 0;
                                    StageRenderer.showMessage(GameState2.players[cursors[0]].name);
                                }
                                GameState2.clearCounters();
                            } else if (cursors[3] == 2) {
                                // Transfer opens the confirmation only when bits 4 and 8 are both
                                // clear, and starts on the cancel choice.
                                if ((cursors[4] & 12) == 0) {
                                    SoundPlayer.playSe(3);
                                    cursors[5] = 1;
                                    cursors[6] = 1;
                                    GameState2.finished = true;
                                }
                                GameState2.clearCounters();
                            }
                        } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29) || GameState2.consumeFlag(82)) { // cancel
                            GameState2.keyState[0] = GameState2.keyState[2] = GameState2.keyState[3] = 0;
                            SoundPlayer.playSe(2);
                            screen = 10;
                            GameState2.setTimer(17, cursors[3]);
                            cursors[5] = cursors[6] = cursors[4] = cursors[3] = 0;
                            resetScene();
                        }
                        break;
                    }
                    break;
                }

                if (cursors[5] == 1) {
                    switch (StageRenderer.pollDirectionKey()) {
                    case 19: // up
                    case 20: // down
                        // Up and down toggle between the two choices, since there are only two.
                        cursors[6] = (cursors[6] == 0) ? 1 : 0;
                        GameState2.finished = true;
                        break;

                    default:
                        if (GameState2.consumeFlag(23)) { // confirm the transfer
                            // The cancel choice closes only the confirmation box and leaves the
                            // submenu open on the transfer row.
                            if (cursors[6] == 1) {
                                SoundPlayer.playSe(2);
                                cursors[5] = 0;
                                GameState2.finished = true;
                                GameState2.clearCounters();
                            } else {
                                SoundPlayer.playSe(29);
                                // Transfer writes the member into the slot found by
                                // findFreeSlotB() and then releases the party slot. A front-row
                                // member (0..3) also triggers updateActivePlayers so the active party is
                                // rebuilt.
                                int slot = GameState2.findFreeSlotB();
                                // Uses findFreeSlotB() again at confirm time, after bit 8 was set
                                // on entry when it returned -1.
                                GameState2.saveSlot(GameState2.players[cursors[0]], slot);
                                GameState2.players[cursors[0]].reset();
                                if (cursors[0] <= 3) GameState2.updateActivePlayers(1);
                                cursors[3] = cursors[4] = cursors[5] = cursors[6] = 0;
                                // The member's slot is now empty, so the view goes back to
                                // character selection instead of the equipment screen.
                                screen = 1;
                                resetScene();
                            }
                        } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                            SoundPlayer.playSe(2);
                            cursors[5] = 0;
                            GameState2.finished = true;
                            GameState2.clearCounters();
                        }
                        break;
                    }
                }
                break;

            case 20: // Character swap animation
                Graphics.drawPanelFrame(30, 10, 360, 80, 3, 1.0f);
                Graphics.drawText2(146, 40, "CHANGING", 1, 100);
                // Swap animation progress runs from 0 to 90 over 600 ms of GameState2.now() time: 300 ms
                // in gives 300 * 90 / 600 = 45. It is clamped at 90, and that clamp is the only
                // place that sets cursors[2] = 1, which makes this same frame perform the real
                // swap further down.
                float swapProgress = (GameState2.now() - startTime) * 90.0f / 600.0f;
                if (swapProgress > 90) { swapProgress = 90; cursors[2] = 1; }
                // ease rises from 0 to 1 over the animation: progress 45 gives sin(π/4) ≈ 0.707 of
                // the full travel.
                float ease = (float)Math.sin(swapProgress / 180.0f * Math.PI);
                if (ease > 1.0f) ease = 1.0f;
                // Arc height peaks halfway and returns to 0 at the end, scaled to the horizontal
                // distance. A 210 px swap lifts the portraits by 42 px at progress 45.
                int arcH = (int)(Math.sin(swapProgress / 90.0f * Math.PI) * (Math.abs(moveOffsets[0]) / 5.0f));
                int dx0 = (int)(moveOffsets[0] * ease);
                // The arc is added in opposite directions for the two portraits. With no vertical
                // travel the cursor member dips by arcH and the first pick rises by arcH, so they
                // pass without overlapping.
                int dy0 = (int)(moveOffsets[1] * ease) + ((moveOffsets[1] > 0) ? -arcH : arcH);
                int dx1 = (int)(moveOffsets[2] * ease);
                int dy1 = (int)(moveOffsets[3] * ease) - ((moveOffsets[3] < 0) ? -arcH : arcH);

                // Members not taking part are drawn heavily dimmed, and slot 0 is treated the same
                // way.
                GameState2.players[0].drawPortrait(0, 120, 0.3f, 0.2f, 100);
                for (i = 1; i < 4; i++) {
                    if (cursors[0] == i) {
                        GameState2.players[i].drawPortrait(0 + i * 105 + dx0, 120 + dy0, 1.0f, 1.0f, 8);
                    } else if (cursors[1] == i) {
                        GameState2.players[i].drawPortrait(0 + i * 105 + dx1, 120 + dy1, 1.0f, 1.0f, 8);
                    } else {
                        GameState2.players[i].drawPortrait(0 + i * 105, 120, 0.3f, 0.2f, 101);
                    }
                }
                for (i = 0; i < 8; i++) {
                    if (cursors[0] == i+4) {
                        GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105 + dx0, 226 + (i / 4) * 96 + dy0, 1.0f, 1.0f, 0);
                    } else if (cursors[1] == i+4) {
                        GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105 + dx1, 226 + (i / 4) * 96 + dy1, 1.0f, 1.0f, 0);
                    } else {
                        GameState2.players[i+4].drawPortrait(0 + (i % 4) * 105, 226 + (i / 4) * 96, 0.3f, 0.2f, 100);
                    }
                }
                // The real swap happens once, on the frame the progress reaches 90. Both picks are
                // then cleared, the active party is rebuilt and the swap screen reopens for
                // another swap.
                if (cursors[2] == 1) {
                    GameState2.swapPlayers(cursors[0], cursors[1]);
                    screen = 2;
                    cursors[2] = cursors[1] = 0;
                    GameState2.updateActivePlayers(1);
                    resetScene();
                }
                break;

            case 40: // Magic selection
                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawMini(0 + i * 105, 322);
                }
                Graphics.drawPanelFrame(30, -2, 360, 38, 3, 1.0f);
                Graphics.drawShortText(83, 6, "使用する魔法の種類を選択", 0x80FF80);
                // Spell selection keeps the member list from screen 4 but greys it out, with
                // inactive icon 49 on the caster. The spell list now takes the input.
                Graphics.drawPanelFrame(0, 31, 144, 296, 1000, 1.0f);

                row = 0;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0) {
                        if (i == cursors[0]) {
                            Graphics.setAlpha(0.3f);
                            Graphics.drawSplitRect(10, 40 + row * 23, 124, 23, 0.15f, 0.28f, 0.45f, 0.35f, 0.55f, 0.75f);
                            Graphics.setAlpha(1.0f);
                            Graphics.drawModeIcon(14, 40 + row * 23, 49);
                            Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                        } else {
                            Graphics.setTintRgb(0.2f, 0.2f, 0.2f);
                        }
                        GameState2.players[i].drawLabel(40 + row * 23);
                        row++;
                        Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                    }
                }

                // cursors[2] is -1 until a spell is highlighted, so the details and SP warning
                // appear only after the list reports a move.
                if (cursors[2] >= 0) {
                    // A tile with dirty set shows a requirement line built from
                    // labels[entryTable[state][6]]. Otherwise the spell's description is
                    // names[state + 250].
                    if (GameState2.players[cursors[0]].tiles[cursors[2]].dirty) {
                        int itemIdx = SpellTable.entryTable[GameState2.players[cursors[0]].tiles[cursors[2]].state][6];
                        Graphics.drawPanelFrame(144, 226, 278, 48, 6, 1.0f);
                        Graphics.drawShortText(152, 239, "※" + GameTextData.labels[itemIdx] + "装備が必要", 0xFFA0A0);
                    } else {
                        Graphics.drawPanelFrame(144, 226, 278, 48, 1, 1.0f);
                        Graphics.drawShortText(152, 239, SpellTable.names[GameState2.players[cursors[0]].tiles[cursors[2]].state + 250], 0xFFFFFF);
                    }
                    // The tile's counter is used as its SP cost. A caster with less SP than that
                    // sees a warning panel, and confirm will also refuse the spell.
                    if (GameState2.players[cursors[0]].spCurrent < GameState2.players[cursors[0]].tiles[cursors[2]].counter) {
                        Graphics.drawPanelFrame(210, 274, 138, 48, 6, 1.0f);
                        Graphics.drawShortText(234, 286, "ＭＰ不足", 0xFFA0A0);
                    }
                }

                switch (ItemListMenu.updateAndDraw()) {
                case 2:
                    if (cursors[2] >= 0) {
                        // selectedSkill becomes a reference to the member's tile. Confirm is
                        // ignored when entryTable[state][0] has bit value 2 clear, or when the
                        // cost exceeds current SP.
                        selectedSkill = GameState2.players[cursors[0]].tiles[cursors[2]];
                        if ((SpellTable.entryTable[selectedSkill.state][0] & 2) == 0) break;
                        if (selectedSkill.counter > GameState2.players[cursors[0]].spCurrent) break;

                        // Remembers the chosen spell with setSlot(2), which findSlot(2) returns
                        // when this member's list is next loaded.
                        GameState2.players[cursors[0]].setSlot(2, cursors[2]);

                        // State 14 opens destination selection, or popup 1 when the stage's
                        // commandRows[4] has bit value 2 set. SP is not spent here; screen 60
                        // deducts it only if a destination is confirmed.
                        if (selectedSkill.state == 14) {
                            if ((PartyData.commandRows[GameState2.stage][4] & 2) != 0) {
                                SoundPlayer.playSe(23);
                                showPopup(1);
                            } else {
                                SoundPlayer.playSe(3);
                                ItemListMenu.options[2] = GameState2.getTimer(10);
                                cursors[6] = GameState2.getTimer(10);
                                ItemListMenu.loadEntries(9, 87, 96);
                                returnScreen = 40;
                                screen = 60;
                                resetScene();
                            }
                        } else if (selectedSkill.state == 22) {
                            SoundPlayer.playSe(23);
                            actorIndex = cursors[0];
                            GameState2.players[cursors[0]].spCurrent -= selectedSkill.counter;
                            if (GameState2.players[cursors[0]].skillUses > 0) {
                                GameState2.players[cursors[0]].addSkillExp(cursors[2], 2);
                                GameState2.players[cursors[0]].skillUses--;
                            }
                            ScriptRunner.startScript(4560);
                            GameState2.selectedIndex = 5;
                        } else if (selectedSkill.state == 149) {
                            SoundPlayer.playSe(23);
                            actorIndex = cursors[0];
                            GameState2.players[cursors[0]].spCurrent -= selectedSkill.counter;
                            if (GameState2.players[cursors[0]].skillUses > 0) {
                                GameState2.players[cursors[0]].addSkillExp(cursors[2], 2);
                                GameState2.players[cursors[0]].skillUses--;
                            }
                            ScriptRunner.startScript(4562);
                            GameState2.selectedIndex = 5;
                        } else if (SpellTable.entryTable[selectedSkill.state][1] == 101 ||
                                   SpellTable.entryTable[selectedSkill.state][1] == 105) {
                            // All matrixTotals are cleared before the skill runs, because the
                            // effect loop treats any member with a nonzero [0] as affected.
                            for (i = 0; i < 12; i++)
                                for (row = 0; row < 16; row++)
                                    GameState2.players[i].matrixTotals[row] = 0;
                            BattleEvents.actionData[0] = 2;
                            BattleEvents.actionData[2] = cursors[2];
                            BattleAction.processUnit(cursors[0]);
                            SoundPlayer.playSe(27);
                            BattleEvents.clearEvents();
                            BattleEvents.addEvent(7, 0, cursors[0], cursors[2]);
                            screen = 43;
                            resetScene();
                            applyItemEffect(cursors[0], 0);
                            startTime = GameState2.now();
                        } else if (SpellTable.entryTable[selectedSkill.state][1] < 100) {
                            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                                cursors[1] = GameState2.players[cursors[0]].findSlot(3);

                                if (SpellTable.entryTable[selectedSkill.state][1] == 1) {
                                    for (i = 0; i < 12; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                            cursors[1] = i; break;
                                        }
                                    }
                                }
                                if (SpellTable.entryTable[selectedSkill.state][1] == 10) {
                                    for (i = 0; i < 12; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                            GameState2.players[i].isPoisoned()) {
                                            cursors[1] = i; break;
                                        }
                                    }
                                }
                                if (SpellTable.entryTable[selectedSkill.state][1] == 11) {
                                    for (i = 0; i < 12; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                            GameState2.players[i].isCursed()) {
                                            cursors[1] = i; break;
                                        }
                                    }
                                }
                                if (SpellTable.entryTable[selectedSkill.state][1] == 12) {
                                    for (i = 0; i < 12; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                            GameState2.players[i].hasStatus()) {
                                            cursors[1] = i; break;
                                        }
                                    }
                                }
                                SoundPlayer.playSe(3);
                                screen = 41;
                                resetScene();
                            } else {
                                // Group scopes skip target selection. computeTargetMode builds the
                                // target mask in cursors[1], and a nonzero result is left in
                                // popupCode, so the popup is drawn from the next frame on.
                                popupCode = computeTargetMode();
                                if (popupCode == 0) {
                                    for (i = 0; i < 12; i++)
                                        for (row = 0; row < 16; row++)
                                            GameState2.players[i].matrixTotals[row] = 0;
                                    BattleEvents.actionData[1] = cursors[1];
                                    BattleEvents.actionData[0] = 2;
                                    BattleEvents.actionData[2] = cursors[2];
                                    BattleEvents.actionData[3] = SpellTable.entryTable[selectedSkill.state][3];
                                    BattleAction.processUnit(cursors[0]);
                                    SoundPlayer.playSe(27);
                                    BattleEvents.clearEvents();
                                    BattleEvents.addEvent(7, 0, cursors[0], cursors[2]);
                                    screen = 42;
                                    resetScene();
                                    // Affected members are found in slot order from
                                    // matrixTotals[0], and each gets a yPos 100 more than the
                                    // last: 0, 100, 200.
                                    int pos = 0;
                                    for (i = 0; i < 12; i++) {
                                        if (GameState2.players[i].matrixTotals[0] != 0) {
                                            applyItemEffect(i, pos);
                                            pos += 100;
                                        }
                                    }
                                    startTime = GameState2.now();
                                }
                            }
                        }
                    }
                    break;

                case -1: // cancel
                    // Cancel goes back to the member picker and reloads that member's spell list
                    // with options[3] = 1, as when the picker opened.
                    SoundPlayer.playSe(2);
                    screen = 4;
                    ItemListMenu.options[1] = 0;
                    ItemListMenu.options[0] = cursors[0];
                    ItemListMenu.options[3] = 1;
                    ItemListMenu.options[2] = GameState2.players[cursors[0]].findSlot(2);
                    ItemListMenu.loadEntries(7, 144, 48);
                    cursors[2] = ItemListMenu.results[1];
                    resetScene();
                    break;

                case 1: // cursor moved
                    cursors[2] = ItemListMenu.results[1];
                    break;
                }
                break;

            case 41: // Magic target selection
                Graphics.drawPanelFrame(0, 2, 420, 78, 303, 1.0f);
                Graphics.drawCommandIcon(12, 30, SpellTable.entryTable[selectedSkill.state][2]);
                // The prompt names the spell and places the question text after it, at the name's
                // measured width plus 54 px.
                Graphics.drawLabel(40, 29, SpellTable.names[selectedSkill.state], 0x004040, 0xA0E0F0);
                Graphics.drawShortText(GameState2.measureText(SpellTable.names[selectedSkill.state]) + 54, 29,
                                  "を誰に使用しますか？", 0xFFFFFF);

                for (i = 0; i < 4; i++) {
                    // Targets are laid out at y 130 + row * 96, 10 px lower than the party
                    // screens' front row. The highlighted target pulses, with style 308 for
                    // front-row slots and 1 for others.
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96,
                        (cursors[1] == i) ? 1.0f : 0.7f,
                        (cursors[1] == i) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.6f,
                        (cursors[1] == i) ? 308 : 101);
                }
                for (i = 4; i < 12; i++) {
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96,
                        (cursors[1] == i) ? 1.0f : 0.7f,
                        (cursors[1] == i) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.6f,
                        (cursors[1] == i) ? 1 : 109);
                }

                // One icon formula serves every row here because the front and back rows are
                // spaced evenly on this screen.
                Graphics.drawModeIcon(40 + (cursors[1] % 4) * 105, 114 + (cursors[1] / 4) * 96, 16);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[1] -= 4;
                    if (cursors[1] < 0) cursors[1] += 12;
                    break;

                case 20: // down
                    cursors[1] += 4;
                    if (cursors[1] > 11) cursors[1] -= 12;
                    break;

                case 21: // left
                    cursors[1]--;
                    if (cursors[1] < 0) cursors[1] = 11;
                    break;

                case 22: // right
                    cursors[1]++;
                    if (cursors[1] > 11) cursors[1] = 0;
                    break;

                default:
                    // Confirm needs an occupied target slot. computeTargetMode checks the target
                    // and any nonzero result becomes the popup.
                    if (GameState2.consumeFlag(23) && GameState2.players[cursors[1]].turnState >= 0) { // confirm - select target
                        popupCode = computeTargetMode();
                        if (popupCode == 0) {
                            for (row = 0; row < 12; row++)
                                for (int col = 0; col < 16; col++)
                                    GameState2.players[row].matrixTotals[col] = 0;

                            BattleEvents.actionData[0] = 2;
                            // A single target is passed as a one-bit mask, so target 5 gives 1 <<
                            // 5 = 32, the same form group casts use. actionData[3] = 0 marks the
                            // cast as single-target for screen 42.
                            BattleEvents.actionData[1] = 1 << cursors[1];
                            BattleEvents.actionData[2] = cursors[2];
                            BattleEvents.actionData[3] = 0;
                            BattleAction.processUnit(cursors[0]);
                            SoundPlayer.playSe(27);
                            BattleEvents.clearEvents();
                            BattleEvents.addEvent(7, 0, cursors[0], cursors[2]);
                            screen = 42;
                            resetScene();
                            int pos2 = 0;
                            for (int col = 0; col < 12; col++) {
                                if (GameState2.players[col].matrixTotals[0] != 0) {
                                    applyItemEffect(col, pos2);
                                    pos2 += 100;
                                }
                            }
                            // The target is remembered with setSlot(3), which findSlot(3) returns
                            // as the start position on the next single-target cast.
                            GameState2.players[cursors[0]].setSlot(3, cursors[1]);
                            startTime = GameState2.now();
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 40;
                        resetScene();
                    }
                    break;
                }
                break;

            case 42: // Magic effect display
                Graphics.drawPanelFrame(0, 0, 420, 90, 301, 1.0f);
                BattleEvents.drawEventMessages();
                for (i = 0; i < 4; i++) {
                    // Members with a nonzero matrixTotals[0] were affected and are highlighted
                    // (308 front, 1 back). The rest use the plain style.
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96, 1.0f, 1.0f,
                        (GameState2.players[i].matrixTotals[0] == 0) ? 101 : 308);
                }
                for (i = 4; i < 12; i++) {
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96, 1.0f, 1.0f,
                        (GameState2.players[i].matrixTotals[0] == 0) ? 101 : 1);
                }
                // For the first 100 units after entry all input is discarded, so a confirm still
                // held from casting does not skip the result.
                if (GameState2.now() - startTime < 100) GameState2.clearCounters();

                if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    // After the result, a group cast (actionData[3] nonzero) or a caster who can
                    // no longer pay the cost returns to the spell list. Otherwise target selection
                    // reopens for another cast, with the cursor moved to the first member matching
                    // the spell kind.
                    if (BattleEvents.actionData[3] != 0) {
                        screen = 40;
                    } else if (selectedSkill.counter > GameState2.players[cursors[0]].spCurrent) {
                        screen = 40;
                    } else {
                        screen = 41;
                        if (SpellTable.entryTable[selectedSkill.state][1] == 1) {
                            for (i = 0; i < 12; i++) {
                                if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                    cursors[1] = i; break;
                                }
                            }
                        }
                        if (SpellTable.entryTable[selectedSkill.state][1] == 10) {
                            for (i = 0; i < 12; i++) {
                                if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                    GameState2.players[i].isPoisoned()) {
                                    cursors[1] = i; break;
                                }
                            }
                        }
                        if (SpellTable.entryTable[selectedSkill.state][1] == 11) {
                            for (i = 0; i < 12; i++) {
                                if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                    GameState2.players[i].isCursed()) {
                                    cursors[1] = i; break;
                                }
                            }
                        }
                        if (SpellTable.entryTable[selectedSkill.state][1] == 12) {
                            for (i = 0; i < 12; i++) {
                                if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                    GameState2.players[i].hasStatus()) {
                                    cursors[1] = i; break;
                                }
                            }
                        }
                    }
                    SoundPlayer.playSe(3);
                    resetScene();
                }
                break;

            case 43: // Magic effect without party targets
                Graphics.drawPanelFrame(0, 0, 420, 90, 301, 1.0f);
                BattleEvents.drawEventMessages();
                // Same two gauges as the main menu, moved to x 140 and y 120 and 145. The kinds
                // that land here have no party target, so the gauges are what this screen shows
                // instead of portraits.
                if (GameState2.nextPiece > 0) {
                    Graphics.drawSmallIcon(140, 120, (GameState2.cursorX == 0) ? 73 : 74);
                    Graphics.drawTextureRegionAt(3, 164, 126, 23, 16, 416, 0);
                    Graphics.drawTextureRect(3, new IntRect(187, 126, 60, 16), new IntRect(439, 0, 2, 16));
                    Graphics.drawTextureRegionAt(3, 247, 126, 23, 16, 441, 0);
                    i = GameState2.nextPiece * 100 / 500;
                    if (i <= 1 && GameState2.nextPiece > 0) i = 2;
                    if (i > 100) i = 100;
                    Graphics.drawTextureRegionAt(3, 167, 130, (i > 20) ? 20 : i, 8, 416, 34);
                    if (i > 20) {
                        int barW = i - 20;
                        if (barW > 60) barW = 60;
                        Graphics.drawTextureRect(3, new IntRect(187, 130, barW, 8), new IntRect(434, 34, 2, 8));
                    }
                    if (i > 80) {
                        Graphics.drawTextureRegionAt(3, 247, 130, i - 80, 8, 436, 34);
                    }
                }
                if (GameState2.nextPieceRot > 0) {
                    int barY = (GameState2.nextPiece > 0) ? 145 : 120;
                    Graphics.drawSmallIcon(140, barY, 75);
                    Graphics.drawTextureRegionAt(3, 164, 6 + barY, 23, 16, 416, 16);
                    Graphics.drawTextureRect(3, new IntRect(187, 6 + barY, 60, 16), new IntRect(439, 16, 2, 16));
                    Graphics.drawTextureRegionAt(3, 247, 6 + barY, 23, 16, 441, 16);
                    i = GameState2.nextPieceRot * 100 / 500;
                    if (i <= 1 && GameState2.nextPieceRot > 0) i = 2;
                    if (i > 100) i = 100;
                    Graphics.drawTextureRegionAt(3, 167, 10 + barY, i > 20 ? 20 : i, 8, 416, 46);
                    if (i > 20) {
                        int barW2 = i - 20;
                        if (barW2 > 60) barW2 = 60;
                        Graphics.drawTextureRect(3, new IntRect(187, 10 + barY, barW2, 8), new IntRect(434, 46, 2, 8));
                    }
                    if (i > 80) {
                        Graphics.drawTextureRegionAt(3, 247, 10 + barY, i - 80, 8, 436, 46);
                    }
                }
                if (GameState2.now() - startTime < 100) GameState2.clearCounters();

                if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    screen = 40;
                    SoundPlayer.playSe(3);
                    resetScene();
                }
                break;

            case 50: // Equipment item list
                Graphics.drawPanelFrame(20, 1, 380, 44, 3, 1.0f);
                Graphics.drawShortText(126, 12, "装備品所持リスト", 0xFFFFFF);
                // The status panel for the highlighted equipment item is drawn only for an id
                // above 0, so an empty list shows no panel.
                if (cursors[4] > 0) Graphics.drawUnitStatusPanel(cursors[4]);

                switch (ItemListMenu.updateAndDraw()) {
                case 1:
                    cursors[4] = ItemListMenu.results[1];
                    break;

                case 10: // scroll
                    // The two page keys move tabIndex between 0 and 1: left only lowers it above
                    // 0, right only raises it from 0.
                    if (Graphics.tabIndex > 0) Graphics.tabIndex--;
                    break;

                case 11: // scroll
                    if (Graphics.tabIndex <= 0) Graphics.tabIndex++;
                    break;

                case -1: // cancel
                    SoundPlayer.playSe(2);
                    // Cancel saves the highlighted item under key 42 and returns to the item menu
                    // on the equipment category (row 3).
                    screen = 5;
                    cursors[0] = 3;
                    GameState2.setTimer(42, cursors[4]);
                    resetScene();
                    break;
                }
                break;

            case 51: // Consumable item list
                Graphics.drawPanelFrame(20, 1, 380, 44, 8, 1.0f);
                Graphics.drawShortText(106, 12, "消耗品アイテムリスト", 0xFFFFFF);
                // Consumables: the highlighted item id is in cursors[4], and its row in
                // GameTextData.intTable gives usability (column 2), kind (column 3) and scope
                // (bits 4 to 7 of column 5).
                if (cursors[4] > 0) Graphics.drawItemDetail(cursors[4]);

                switch (ItemListMenu.updateAndDraw()) {
                case 1:
                    cursors[4] = ItemListMenu.results[1];
                    break;

                case 2:
                    // Confirm does anything only when column 2 has bit 1 set. Kind 100 opens
                    // destination selection unless the stage blocks it (popup 1). Kinds 101 and
                    // 105 act without a party target. A nonzero scope nibble means the whole front
                    // row, and anything else goes to single-target selection.
                    if ((GameTextData.intTable[cursors[4]][2] & 1) != 0) {
                        if (GameTextData.intTable[cursors[4]][3] == 100) {
                            if ((PartyData.commandRows[GameState2.stage][4] & 2) != 0) {
                                SoundPlayer.playSe(23);
                                showPopup(1);
                            } else {
                                SoundPlayer.playSe(3);
                                ItemListMenu.options[2] = GameState2.getTimer(10);
                                cursors[6] = GameState2.getTimer(10);
                                ItemListMenu.loadEntries(9, 87, 96);
                                returnScreen = 51;
                                screen = 60;
                                resetScene();
                            }
                        } else if (GameTextData.intTable[cursors[4]][3] == 101 ||
                                  GameTextData.intTable[cursors[4]][3] == 105) {
                            // Kinds 101 and 105 act through player 0 only, so only that member's
                            // matrixTotals are cleared.
                            for (i = 0; i < 16; i++) {
                                GameState2.players[0].matrixTotals[i] = 0;
                            }
                            // actionData[0] = 4 marks an item use, where spells use 2. The item
                            // acts through player 0 and the result screen 57 shows the gauges.
                            BattleEvents.actionData[0] = 4;
                            BattleEvents.actionData[2] = cursors[4];
                            BattleEvents.actionData[3] = 0;
                            AttackScheduler.applyEffect(0);
                            GameState2.setTimer(9, cursors[4]);
                            SoundPlayer.playSe(27);
                            BattleEvents.clearEvents();
                            screen = 57;
                            resetScene();
                            applyItemEffect(0, 0);
                            startTime = GameState2.now();
                        } else if ((GameTextData.intTable[cursors[4]][5] & 240) != 0) {
                            // Whole front row: usable unless nobody in it needs the item
                            int skipped = 0;
                            switch (GameTextData.intTable[cursors[4]][3]) {
                            case 1:
                                for (i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState < 0 || GameState2.players[i].knockoutTimer <= 0 ||
                                        GameState2.players[i].knockoutTimer >= GameState2.players[i].maxHp) skipped++;
                                }
                                break;
                            case 2:
                                for (i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState < 0 || GameState2.players[i].knockoutTimer <= 0 ||
                                        GameState2.players[i].spCurrent >= GameState2.players[i].spMax) skipped++;
                                }
                                break;
                            default:
                                for (i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState < 0 || GameState2.players[i].knockoutTimer <= 0 ||
                                        GameState2.players[i].knockoutTimer >= GameState2.players[i].maxHp) skipped++;
                                }
                                break;
                            }
                            if (skipped != 4) {
                                for (i = 0; i < 12; i++)
                                    for (row = 0; row < 16; row++)
                                        GameState2.players[i].matrixTotals[row] = 0;
                                // Mask 15 (binary 1111) targets front slots 0 to 3, and
                                // actionData[3] = 1 marks a group use.
                                BattleEvents.actionData[1] = 15;
                                BattleEvents.actionData[0] = 4;
                                BattleEvents.actionData[2] = cursors[4];
                                BattleEvents.actionData[3] = 1;
                                AttackScheduler.applyEffect(0);
                                // Saves the last target (key 8) and the item (key 9), so the list
                                // and target screen reopen on them.
                                GameState2.setTimer(8, cursors[1]);
                                GameState2.setTimer(9, cursors[4]);
                                SoundPlayer.playSe(27);
                                BattleEvents.clearEvents();
                                screen = 56;
                                resetScene();
                                int pos = 0;
                                for (i = 0; i < 12; i++) {
                                    if (GameState2.players[i].matrixTotals[0] != 0) {
                                        applyItemEffect(i, pos);
                                        pos += 100;
                                    }
                                }
                                startTime = GameState2.now();
                            } else {
                                showPopup(2);
                            }
                        } else {
                            // Single-target items preselect the first member matching their kind:
                            // downed for kinds 6 and 8, poisoned for 10, cursed for 11, any status
                            // for 12. Other kinds keep the remembered target in cursors[1].
                            if (GameTextData.intTable[cursors[4]][3] == 6) {
                                for (i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                        cursors[1] = i; break;
                                    }
                                }
                            }
                            if (GameTextData.intTable[cursors[4]][3] == 8) {
                                for (i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                        cursors[1] = i; break;
                                    }
                                }
                            }
                            if (GameTextData.intTable[cursors[4]][3] == 10) {
                                for (i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                        GameState2.players[i].isPoisoned()) {
                                        cursors[1] = i; break;
                                    }
                                }
                            }
                            if (GameTextData.intTable[cursors[4]][3] == 11) {
                                for (i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                        GameState2.players[i].isCursed()) {
                                        cursors[1] = i; break;
                                    }
                                }
                            }
                            if (GameTextData.intTable[cursors[4]][3] == 12) {
                                for (i = 0; i < 12; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                                        GameState2.players[i].hasStatus()) {
                                        cursors[1] = i; break;
                                    }
                                }
                            }
                            SoundPlayer.playSe(3);
                            screen = 55;
                            resetScene();
                            GameState2.clearCounters();
                        }
                    }
                    break;

                case -1: // cancel
                    SoundPlayer.playSe(2);
                    screen = 5;
                    // Cancel returns to the item menu on the consumables category (row 0).
                    cursors[0] = 0;
                    resetScene();
                    break;
                }
                break;

            case 52: // Valuables list
                Graphics.drawPanelFrame(20, 1, 380, 44, 5, 1.0f);
                Graphics.drawShortText(106, 12, "貴重品アイテムリスト", 0xFFFFFF);
                if (cursors[4] > 0) Graphics.drawItemDetail(cursors[4]);

                switch (ItemListMenu.updateAndDraw()) {
                case 1:
                    cursors[4] = ItemListMenu.results[1];
                    break;

                case 2:
                    // Valuable ids 36 and 37 open the map view, and cursors[4] stays set to tell
                    // it which map to draw.
                    if (cursors[4] == 36) {
                        SoundPlayer.playSe(3);
                        screen = 61;
                        resetScene();
                    }
                    if (cursors[4] == 37) {
                        SoundPlayer.playSe(3);
                        screen = 61;
                        resetScene();
                    }
                    // Id 38 starts script 4561 and leaves the menu through selectedIndex 5. It
                    // saves the item under key 40 and sets key 5 to 1 so the item menu reopens on
                    // valuables.
                    if (cursors[4] == 38) {
                        ScriptRunner.startScript(4561);
                        GameState2.selectedIndex = 5;
                        GameState2.setTimer(40, cursors[4]);
                        GameState2.setTimer(5, 1);
                    }
                    break;

                case -1: // cancel
                    SoundPlayer.playSe(2);
                    screen = 5;
                    cursors[0] = 1;
                    // Cancel saves the highlighted valuable under key 40 and returns to the item
                    // menu on the valuables category (row 1).
                    GameState2.setTimer(40, cursors[4]);
                    resetScene();
                    break;
                }
                break;

            case 53: // Materials list
                Graphics.drawPanelFrame(20, 1, 380, 44, 5, 1.0f);
                Graphics.drawShortText(96, 12, "合成素材アイテムリスト", 0xFFFFFF);
                if (cursors[4] > 0) Graphics.drawItemDetail(cursors[4]);

                // Materials can only be browsed: confirm has no case, and cancel saves the
                // position under key 41.
                switch (ItemListMenu.updateAndDraw()) {
                case 1:
                    cursors[4] = ItemListMenu.results[1];
                    break;

                case -1: // cancel
                    SoundPlayer.playSe(2);
                    screen = 5;
                    cursors[0] = 2;
                    GameState2.setTimer(41, cursors[4]);
                    resetScene();
                    break;
                }
                break;

            case 55: // Consumable item target selection
                Graphics.drawPanelFrame(0, 2, 420, 78, 301, 1.0f);
                // The prompt uses the item's icon (40 + intTable column 1) and name, followed by
                // the question text at the name's measured width plus 54 px.
                Graphics.drawSmallIcon(12, 30, GameTextData.intTable[cursors[4]][1] + 40);
                Graphics.drawLabel(40, 29, GameTextData.texts[cursors[4]], 0x004040, 0xA0E0F0);
                Graphics.drawShortText(GameState2.measureText(GameTextData.texts[cursors[4]]) + 54, 29,
                                  "を誰に使用しますか？", 0xFFFFFF);

                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96,
                        (cursors[1] == i) ? 1.0f : 0.7f,
                        (cursors[1] == i) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.6f,
                        (cursors[1] == i) ? 308 : 101);
                }
                for (i = 4; i < 12; i++) {
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96,
                        (cursors[1] == i) ? 1.0f : 0.7f,
                        (cursors[1] == i) ? 0.9f + GameState2.alphas[1] * 0.1f : 0.6f,
                        (cursors[1] == i) ? 1 : 109);
                }

                Graphics.drawModeIcon(40 + (cursors[1] % 4) * 105, 114 + (cursors[1] / 4) * 96, 16);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[1] -= 4;
                    if (cursors[1] < 0) cursors[1] += 12;
                    break;

                case 20: // down
                    cursors[1] += 4;
                    if (cursors[1] > 11) cursors[1] -= 12;
                    break;

                case 21: // left
                    cursors[1]--;
                    if (cursors[1] < 0) cursors[1] = 11;
                    break;

                case 22: // right
                    cursors[1]++;
                    if (cursors[1] > 11) cursors[1] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // An empty target slot is ignored, and the confirm is simply consumed.
                        if (GameState2.players[cursors[1]].turnState < 0) break;

                        boolean invalid = false;
                        // Whether the target can use the item depends on its kind. Kinds 1 and 2
                        // need an alive member short of full HP or SP. Kinds 6 and 8 need a downed
                        // member. Kind 7 needs an alive member not full on both. Kinds 10 to 12
                        // need an alive member with the condition. Kinds 15 to 17 need an alive
                        // member short of HP or with the condition. Kinds 120 and 130 need only an
                        // alive member. Any other kind needs an alive member short of HP.
                        switch (GameTextData.intTable[cursors[4]][3]) {
                        case 1:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0 ||
                                GameState2.players[cursors[1]].knockoutTimer >= GameState2.players[cursors[1]].maxHp) invalid = true;
                            break;
                        case 2:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0 ||
                                GameState2.players[cursors[1]].spCurrent >= GameState2.players[cursors[1]].spMax) invalid = true;
                            break;
                        case 6:
                            if (GameState2.players[cursors[1]].knockoutTimer > 0) invalid = true;
                            break;
                        case 7:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0) invalid = true;
                            if (GameState2.players[cursors[1]].knockoutTimer >= GameState2.players[cursors[1]].maxHp &&
                                GameState2.players[cursors[1]].spCurrent >= GameState2.players[cursors[1]].spMax) invalid = true;
                            break;
                        case 8:
                            if (GameState2.players[cursors[1]].knockoutTimer > 0) invalid = true;
                            break;
                        case 10:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0 ||
                                !GameState2.players[cursors[1]].isPoisoned()) invalid = true;
                            break;
                        case 11:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0 ||
                                !GameState2.players[cursors[1]].isCursed()) invalid = true;
                            break;
                        case 12:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0 ||
                                !GameState2.players[cursors[1]].hasStatus()) invalid = true;
                            break;
                        case 15:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0) invalid = true;
                            if (GameState2.players[cursors[1]].knockoutTimer >= GameState2.players[cursors[1]].maxHp &&
                                !GameState2.players[cursors[1]].isPoisoned()) invalid = true;
                            break;
                        case 16:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0) invalid = true;
                            if (GameState2.players[cursors[1]].knockoutTimer >= GameState2.players[cursors[1]].maxHp &&
                                !GameState2.players[cursors[1]].isCursed()) invalid = true;
                            break;
                        case 17:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0) invalid = true;
                            if (GameState2.players[cursors[1]].knockoutTimer >= GameState2.players[cursors[1]].maxHp &&
                                !GameState2.players[cursors[1]].hasStatus()) invalid = true;
                            break;
                        case 120:
                        case 130:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0) invalid = true;
                            break;
                        default:
                            if (GameState2.players[cursors[1]].knockoutTimer <= 0 ||
                                GameState2.players[cursors[1]].knockoutTimer >= GameState2.players[cursors[1]].maxHp) invalid = true;
                            break;
                        }

                        // An invalid choice plays no sound and keeps the screen, so the player can
                        // pick another member.
                        if (!invalid) {
                            for (i = 0; i < 12; i++)
                                for (row = 0; row < 16; row++)
                                    GameState2.players[i].matrixTotals[row] = 0;

                            BattleEvents.actionData[0] = 4;
                            // The target goes in as a one-bit mask (target 3 gives 8), with
                            // actionData[0] = 4 for an item and actionData[3] = 0 for a single
                            // use.
                            BattleEvents.actionData[1] = 1 << cursors[1];
                            BattleEvents.actionData[2] = cursors[4];
                            BattleEvents.actionData[3] = 0;
                            AttackScheduler.applyEffect(0);
                            GameState2.setTimer(8, cursors[1]);
                            GameState2.setTimer(9, cursors[4]);
                            SoundPlayer.playSe(27);
                            BattleEvents.clearEvents();
                            screen = 56;
                            resetScene();
                            int ypos = 0;
                            for (i = 0; i < 12; i++) {
                                if (GameState2.players[i].matrixTotals[0] != 0) {
                                    applyItemEffect(i, ypos);
                                    ypos += 100;
                                }
                            }
                            startTime = GameState2.now();
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 51;
                        resetScene();
                    }
                    break;
                }
                break;

            case 56: // Item effect display
                Graphics.drawPanelFrame(0, 0, 420, 90, 301, 1.0f);
                BattleEvents.drawEventMessages();
                // Affected members (nonzero matrixTotals[0]) are highlighted, the same as on the
                // spell result screen.
                for (i = 0; i < 4; i++) {
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96, 1.0f, 1.0f,
                        (GameState2.players[i].matrixTotals[0] == 0) ? 101 : 308);
                }
                for (i = 4; i < 12; i++) {
                    GameState2.players[i].drawPortrait(0 + (i % 4) * 105, 130 + (i / 4) * 96, 1.0f, 1.0f,
                        (GameState2.players[i].matrixTotals[0] == 0) ? 101 : 1);
                }
                // Input is discarded for the first 100 units after entry, so the confirm that used
                // the item does not skip the result.
                if (GameState2.now() - startTime < 100) GameState2.clearCounters();

                if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    SoundPlayer.playSe(3);
                    // GameState2.flags indexed by item id is this item's remaining count, which the
                    // destination screen lowers when it uses an item. With none left, the screen
                    // always returns to the item list.
                    if (GameState2.flags[cursors[4]] > 0) {
                        // Group items return to the consumables list with the item highlighted.
                        if ((GameTextData.intTable[cursors[4]][5] & 240) != 0) {
                            screen = 51;
                            ItemListMenu.options[0] = 0;
                            ItemListMenu.options[2] = cursors[4];
                            ItemListMenu.loadEntries(2, 90, 42);
                            cursors[4] = ItemListMenu.results[1];
                            resetScene();
                        } else {
                            // Stay on target selection while another target can use the item
                            if (GameTextData.intTable[cursors[4]][3] == 1 ||
                                GameTextData.intTable[cursors[4]][3] == 2) {
                                screen = 55;
                                resetScene();
                            } else {
                                // For kinds 6, 10, 11 and 12 the target screen reopens only when
                                // another member still qualifies, with the cursor moved to the
                                // first one. Otherwise screen stays unchanged and the check below
                                // sends the player back to the list.
                                if (GameTextData.intTable[cursors[4]][3] == 6) {
                                    i = -1;
                                    for (row = 0; row < 12; row++) {
                                        if (GameState2.players[row].turnState >= 0 &&
                                            GameState2.players[row].knockoutTimer <= 0) { i = row; break; }
                                    }
                                    if (i >= 0) {
                                        screen = 55;
                                        cursors[1] = i;
                                        resetScene();
                                    }
                                }
                                if (GameTextData.intTable[cursors[4]][3] == 10) {
                                    i = -1;
                                    for (row = 0; row < 12; row++) {
                                        if (GameState2.players[row].turnState >= 0 &&
                                            GameState2.players[row].isPoisoned() &&
                                            GameState2.players[row].knockoutTimer > 0) { i = row; break; }
                                    }
                                    if (i >= 0) {
                                        screen = 55;
                                        cursors[1] = i;
                                        resetScene();
                                    }
                                }
                                if (GameTextData.intTable[cursors[4]][3] == 11) {
                                    i = -1;
                                    for (row = 0; row < 12; row++) {
                                        if (GameState2.players[row].turnState >= 0 &&
                                            GameState2.players[row].isCursed() &&
                                            GameState2.players[row].knockoutTimer > 0) { i = row; break; }
                                    }
                                    if (i >= 0) {
                                        screen = 55;
                                        cursors[1] = i;
                                        resetScene();
                                    }
                                }
                                if (GameTextData.intTable[cursors[4]][3] == 12) {
                                    i = -1;
                                    for (row = 0; row < 12; row++) {
                                        if (GameState2.players[row].turnState >= 0 &&
                                            GameState2.players[row].hasStatus() &&
                                            GameState2.players[row].knockoutTimer > 0) { i = row; break; }
                                    }
                                    if (i >= 0) {
                                        screen = 55;
                                        cursors[1] = i;
                                        resetScene();
                                    }
                                }
                            }
                            // Any path that did not pick the target screen falls back to the
                            // consumables list, reloaded with the used item highlighted.
                            if (screen != 55) {
                                screen = 51;
                                ItemListMenu.options[0] = 0;
                                ItemListMenu.options[2] = cursors[4];
                                ItemListMenu.loadEntries(2, 90, 42);
                                cursors[4] = ItemListMenu.results[1];
                                resetScene();
                            }
                        }
                    } else {
                        screen = 51;
                        ItemListMenu.options[0] = 0;
                        ItemListMenu.options[2] = cursors[4];
                        ItemListMenu.loadEntries(2, 90, 42);
                        cursors[4] = ItemListMenu.results[1];
                        resetScene();
                    }
                }
                break;

            case 57: // Item effect without party targets
                Graphics.drawPanelFrame(0, 0, 420, 90, 301, 1.0f);
                BattleEvents.drawEventMessages();
                // Same gauge block as the spell result screen 43. The next confirm or cancel
                // returns to the consumables list with the item highlighted.
                if (GameState2.nextPiece > 0) {
                    Graphics.drawSmallIcon(140, 120, (GameState2.cursorX == 0) ? 73 : 74);
                    Graphics.drawTextureRegionAt(3, 164, 126, 23, 16, 416, 0);
                    Graphics.drawTextureRect(3, new IntRect(187, 126, 60, 16), new IntRect(439, 0, 2, 16));
                    Graphics.drawTextureRegionAt(3, 247, 126, 23, 16, 441, 0);
                    i = GameState2.nextPiece * 100 / 500;
                    if (i <= 1 && GameState2.nextPiece > 0) i = 2;
                    if (i > 100) i = 100;
                    Graphics.drawTextureRegionAt(3, 167, 130, (i > 20) ? 20 : i, 8, 416, 34);
                    if (i > 20) {
                        int barW = i - 20;
                        if (barW > 60) barW = 60;
                        Graphics.drawTextureRect(3, new IntRect(187, 130, barW, 8), new IntRect(434, 34, 2, 8));
                    }
                    if (i > 80) {
                        Graphics.drawTextureRegionAt(3, 247, 130, i - 80, 8, 436, 34);
                    }
                }
                if (GameState2.nextPieceRot > 0) {
                    int barY = (GameState2.nextPiece > 0) ? 145 : 120;
                    Graphics.drawSmallIcon(140, barY, 75);
                    Graphics.drawTextureRegionAt(3, 164, 6 + barY, 23, 16, 416, 16);
                    Graphics.drawTextureRect(3, new IntRect(187, 6 + barY, 60, 16), new IntRect(439, 16, 2, 16));
                    Graphics.drawTextureRegionAt(3, 247, 6 + barY, 23, 16, 441, 16);
                    i = GameState2.nextPieceRot * 100 / 500;
                    if (i <= 1 && GameState2.nextPieceRot > 0) i = 2;
                    if (i > 100) i = 100;
                    Graphics.drawTextureRegionAt(3, 167, 10 + barY, i > 20 ? 20 : i, 8, 416, 46);
                    if (i > 20) {
                        int barW2 = i - 20;
                        if (barW2 > 60) barW2 = 60;
                        Graphics.drawTextureRect(3, new IntRect(187, 10 + barY, barW2, 8), new IntRect(434, 46, 2, 8));
                    }
                    if (i > 80) {
                        Graphics.drawTextureRegionAt(3, 247, 10 + barY, i - 80, 8, 436, 46);
                    }
                }
                if (GameState2.now() - startTime < 100) GameState2.clearCounters();

                if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    SoundPlayer.playSe(3);
                    screen = 51;
                    ItemListMenu.options[0] = 0;
                    ItemListMenu.options[2] = cursors[4];
                    ItemListMenu.loadEntries(2, 90, 42);
                    cursors[4] = ItemListMenu.results[1];
                    resetScene();
                }
                break;

            case 60: // Destination selection
                Graphics.drawPanelFrame(20, 18, 380, 44, 303, 1.0f);
                Graphics.drawShortText(94, 29, "行き先を選択して下さい", 0xFFFFFF);

                switch (ItemListMenu.updateAndDraw()) {
                case 1:
                    // cursors[6] follows the highlighted destination. It is -1 when nothing is
                    // highlighted, and confirm is then ignored.
                    cursors[6] = ItemListMenu.results[1];
                    break;

                case 2:
                    if (cursors[6] != -1) {
                        SoundPlayer.playSe(3);
                        // From an item, one is removed from the count (not below 0), the encounter
                        // starts, and the item and destination are saved under keys 9 and 10.
                        if (returnScreen == 51) {
                            GameState2.flags[cursors[4]]--;
                            if (GameState2.flags[cursors[4]] < 0) GameState2.flags[cursors[4]] = 0;
                            FieldMover.startEncounter(cursors[6]);
                            GameState2.setTimer(9, cursors[4]);
                            GameState2.setTimer(10, cursors[6]);
                        } else if (returnScreen == 40) {
                            GameState2.players[cursors[0]].spCurrent -= GameState2.players[cursors[0]].tiles[cursors[2]].counter;
                            FieldMover.startEncounter(cursors[6]);
                            GameState2.setTimer(10, cursors[6]);
                            if (GameState2.players[cursors[0]].skillUses > 0) {
                                GameState2.players[cursors[0]].addSkillExp(cursors[2], 4);
                                GameState2.players[cursors[0]].skillUses--;
                            }
                        }
                    }
                    break;

                case -1: // cancel
                    SoundPlayer.playSe(2);
                    screen = returnScreen;
                    // Cancel reloads the calling list. For a spell, options[2] = cursors[2] puts
                    // the spell list back on the spell that was used.
                    if (returnScreen == 51) {
                        ItemListMenu.options[0] = 0;
                        ItemListMenu.options[2] = cursors[4];
                        ItemListMenu.loadEntries(2, 90, 42);
                    }
                    if (returnScreen == 40) {
                        ItemListMenu.options[1] = 0;
                        ItemListMenu.options[0] = cursors[0];
                        ItemListMenu.options[3] = 0;
                        ItemListMenu.options[2] = cursors[2];
                        ItemListMenu.loadEntries(7, 144, 48);
                        cursors[2] = ItemListMenu.results[1];
                    }
                    resetScene();
                    break;
                }
                break;

            case 61: // Map view
                // Map 36 is drawn as a white frame with a black inner area and the map texture
                // scaled into the 412 px view.
                if (cursors[4] == 36) {
                    Graphics.setTintRgb(1, 1, 1);
                    Graphics.fillRect(0, 0, 420, 420);
                    Graphics.setTintRgb(0, 0, 0);
                    Graphics.fillRect(2, 2, 416, 416);
                    Graphics.setTintRgb(1, 1, 1);
                    Graphics.drawTextureRect(12, new IntRect(4, 4, 412, 412),
                                        new IntRect(0, 0, 484, 484));
                    // GameState2.lives is a 32-bit mask, one bit per PartyData.elementRows entry. Only
                    // rows for this map (column 0), with column 1 below 10 and their bit set, get
                    // a marker.
                    for (i = 0; i < 32; i++) {
                        if (PartyData.elementRows[i][0] == 0 &&
                            PartyData.elementRows[i][1] < 10 &&
                            (GameState2.lives & (1 << i)) != 0) {
                            // Column 1 picks a quadrant 0 to 3, each shifting x, y or both by 114
                            // units before scaling. A marker at (100, 0) in quadrant 1 becomes ox
                            // 214 and sx = 5 + 214 * 1.7024792 ≈ 369.
                            int ox = PartyData.elementRows[i][3];
                            int oy = PartyData.elementRows[i][4];
                            if (PartyData.elementRows[i][1] == 1) ox += 114;
                            if (PartyData.elementRows[i][1] == 2) oy += 114;
                            if (PartyData.elementRows[i][1] == 3) { ox += 114; oy += 114; }
                            int sx = (int)(5 + ox * 1.7024792);
                            int sy = (int)(5 + oy * 1.7024792);
                            // ff = (now() / 10) mod 75 runs from 0 to 74. Each band of 15 draws a
                            // larger, fainter square around the marker, and 60 to 74 leaves only
                            // the core dot, so markers pulse outward.
                            int ff = (int)(((GameState2.now() / 10L) % 75));
                            Graphics.setTintRgb(0.66f, 1, 0.66f);
                            if (ff < 15) {
                                Graphics.setAlpha(0.75f);
                                Graphics.fillRect(sx-2, sy-2, 5, 5);
                            } else if (ff < 30) {
                                Graphics.setAlpha(0.45f);
                                Graphics.fillRect(sx-4, sy-4, 9, 9);
                            } else if (ff < 45) {
                                Graphics.setAlpha(0.28f);
                                Graphics.fillRect(sx-6, sy-6, 13, 13);
                            } else if (ff < 60) {
                                Graphics.setAlpha(0.12f);
                                Graphics.fillRect(sx-8, sy-8, 17, 17);
                            }
                            Graphics.setAlpha(1.0f);
                            Graphics.setTintRgb(0.4f, 0.9f, 0.4f);
                            Graphics.fillRect(sx-1, sy-1, 3, 3);
                            Graphics.setTintRgb(1, 1, 1);
                        }
                    }
                }
                if (cursors[4] == 37) {
                    Graphics.setTintRgb(1, 1, 1);
                    Graphics.fillRect(0, 0, 420, 420);
                    Graphics.setTintRgb(0, 0, 0);
                    Graphics.fillRect(2, 2, 416, 416);
                    Graphics.setTintRgb(1, 1, 1);
                    Graphics.drawTextureRect(13, new IntRect(4, 4, 412, 412),
                                        new IntRect(48, 48, 416, 416));
                    for (i = 0; i < 32; i++) {
                        // Map 37 uses rows with column 0 equal to 1 and no quadrants. Coordinates
                        // are shifted by 12 and scaled by 3.96153, so a row value of 62 lands at 5
                        // + 50 * 3.96153 ≈ 203.
                        if (PartyData.elementRows[i][0] == 1 &&
                            PartyData.elementRows[i][1] < 10 &&
                            (GameState2.lives & (1 << i)) != 0) {
                            int ox = PartyData.elementRows[i][3] - 12;
                            int oy = PartyData.elementRows[i][4] - 12;
                            int sx = (int)(5 + ox * 3.96153);
                            int sy = (int)(5 + oy * 3.96153);
                            int ff = (int)(((GameState2.now() / 10L) % 75));
                            Graphics.setTintRgb(0.66f, 1, 0.66f);
                            if (ff < 15) {
                                Graphics.setAlpha(0.75f);
                                Graphics.fillRect(sx-2, sy-2, 5, 5);
                            } else if (ff < 30) {
                                Graphics.setAlpha(0.45f);
                                Graphics.fillRect(sx-4, sy-4, 9, 9);
                            } else if (ff < 45) {
                                Graphics.setAlpha(0.28f);
                                Graphics.fillRect(sx-6, sy-6, 13, 13);
                            } else if (ff < 60) {
                                Graphics.setAlpha(0.12f);
                                Graphics.fillRect(sx-8, sy-8, 17, 17);
                            }
                            Graphics.setAlpha(1.0f);
                            Graphics.setTintRgb(0.4f, 0.9f, 0.4f);
                            Graphics.fillRect(sx-1, sy-1, 3, 3);
                            Graphics.setTintRgb(1, 1, 1);
                        }
                    }
                }

                // Both confirm and cancel leave the map for the valuables list. Only the sound
                // differs.
                if (GameState2.consumeFlag(23)) {
                    SoundPlayer.playSe(3);
                    screen = 52;
                    resetScene();
                } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    SoundPlayer.playSe(2);
                    screen = 52;
                    resetScene();
                }
                break;

            case 70: // Game info / version screen
                // Play time is counted in tenths of a second: this session since GameState2.startTime
                // plus the stored GameState2.elapsedTime. A session value below zero, for example after
                // a clock change, counts as 0.
                long playTime = (System.currentTimeMillis() - GameState2.startTime) / 100L;
                if (playTime < 0L) playTime = 0L;
                playTime += GameState2.elapsedTime / 100L;

                // Hours and minutes from tenths of a second: 45000 tenths is 1 hour with 9000 left
                // over, and 9000 / 600 = 15 minutes.
                int hours = (int)(playTime / 36000L);
                int minutes = (int)(playTime % 36000L) / 600;

                Graphics.drawPanelFrame(-2, 334, 424, 88, 0, 1.0f);
                // The middle panel uses style 6 when Graphics.gaugeValue is below 16 and style 3
                // otherwise. The same value picks the battery bar colours below.
                Graphics.drawPanelFrame(-2, 242, 424, 98, (Graphics.gaugeValue < 16) ? 6 : 3, 1.0f);
                Graphics.drawPanelFrame(-2, -2, 424, 250, 1, 1.0f);

                Graphics.drawLabel(75, 14, "ゲームプレイ時間", 0xFFFFB0, 0x504020);
                Graphics.drawNumber(270, 20, hours, 0, 4, 100);
                Graphics.drawText2(336, 20, "H", 1, 100);
                Graphics.drawText2(356, 20, StageRenderer.twoDigits(minutes), 0, 100);
                Graphics.drawText2(390, 20, "M", 1, 100);

                Graphics.drawLabel(75, 48, "解放した宝箱の数", 0xA0FFFF, 0x2020C0);
                // First count line: statCounts[0], set in resetScene from
                // StageRenderer.isWallTypeFlag, against a fixed 700.
                Graphics.drawNumber(282, 54, statCounts[0], 0, 3, 100);
                Graphics.drawText2(336, 54, "/", 0, 100);
                Graphics.drawText2(358, 54, "700", 0, 100);

                Graphics.drawLabel(96, 76, "倒した敵の総数", 0xA0FFFF, 0x2020C0);
                Graphics.drawNumber(262, 82, GameState2.level, 0, 9, 100);

                Graphics.drawLabel(138, 104, "総移動歩数", 0xA0FFFF, 0x2020C0);
                Graphics.drawNumber(262, 110, GameState2.rank, 0, 9, 100);

                // The monster and crafting lines appear only when players[0].turnState is at most 3.
                // Each line also needs its own unlock flag or a nonzero crafting record.
                if (GameState2.players[0].turnState <= 3) {
                    if (GameState2.flags[41] > 0) {
                        Graphics.drawLabel(12, 146, "仲間にした事のある魔物", 0xC0A0FF, 0x502080);
                        Graphics.drawNumber(282, 152, statCounts[1], 0, 3, 100);
                        Graphics.drawText2(336, 152, "/", 0, 100);
                        // statCounts[1], counted from isMoveCountFlag on entry, is shown against
                        // GameState2.cellCount.
                        Graphics.drawNumber(358, 152, GameState2.cellCount, 0, 3, 100);
                    }
                    if ((GameState2.lives & 8) != 0) {
                        Graphics.drawLabel(12, 174, "魔湘殿に預けている魔物", 0xC0A0FF, 0x502080);
                        Graphics.drawNumber(282, 180, statCounts[2], 0, 3, 100);
                        Graphics.drawText2(336, 180, "/", 0, 100);
                        // statCounts[2] is 80 minus countFreeSlots. The shown limit is 80 when
                        // flags[43] is above 0 and 20 otherwise.
                        Graphics.drawText2(374, 180, (GameState2.flags[43] > 0 ? "80" : "20"), 0, 100);
                    }

                    // The crafting line appears only when some stats[0..15] entry is nonzero. The
                    // figure shown is statCounts[3], from isStatFlag, against a fixed 56.
                    int achieved = 0;
                    for (i = 0; i < 16; i++) {
                        if (GameState2.stats[i] != 0) achieved++;
                    }
                    if (achieved != 0) {
                        Graphics.drawLabel(54, 208, "アイテム合成達成数", 0xA0E0A0, 0x105010);
                        Graphics.drawNumber(282, 214, statCounts[3], 0, 3, 100);
                        Graphics.drawText2(336, 214, "/", 0, 100);
                        Graphics.drawText2(374, 214, "56", 0, 100);
                    }
                }

                // Battery level
                Graphics.drawText2(10, 270, "BATTERY", 1, 100);
                // i picks the BAR_COLORS row for the bar background and row picks the fill,
                // stepped by gaugeValue at 27, 22, 16 and 7. gaugeValue 20 gives background 0 and
                // fill 3.
                i = 0; row = 6;
                if (Graphics.gaugeValue >= 27) { i = 1; row = 6; }
                else if (Graphics.gaugeValue >= 22) { i = 1; row = 2; }
                else if (Graphics.gaugeValue >= 16) { i = 0; row = 3; }
                else if (Graphics.gaugeValue >= 7) { i = 0; row = 4; }
                else { i = 0; row = 5; }

                Graphics.drawSplitRect(130, 270, 142, 15,
                    Character.BAR_COLORS[i][0], Character.BAR_COLORS[i][1], Character.BAR_COLORS[i][2],
                    Character.BAR_COLORS[i][3], Character.BAR_COLORS[i][4], Character.BAR_COLORS[i][5]);
                // The fill is batteryLevel percent of 142 px, so 50 gives 71 px.
                Graphics.drawSplitRect(130, 270, SystemStatus.batteryLevel * 142 / 100, 15,
                    Character.BAR_COLORS[row][0], Character.BAR_COLORS[row][1], Character.BAR_COLORS[row][2],
                    Character.BAR_COLORS[row][3], Character.BAR_COLORS[row][4], Character.BAR_COLORS[row][5]);
                Graphics.drawNumber(280, 270, SystemStatus.batteryLevel, 0, 3, 100);
                Graphics.drawText2(330, 270, "%", 1, 100);
                // batteryState 4 shows the full-charge label, 1 the charging label, and any other
                // value the discharging label.
                if (SystemStatus.batteryState == 4)
                    Graphics.drawLabel(358, 267, "満充電", 0xB0FFFF, 0x101080, 75);
                else if (SystemStatus.batteryState == 1)
                    Graphics.drawLabel(358, 267, "充電中", 0xFFFF90, 0x804000, 75);
                else
                    Graphics.drawLabel(358, 267, "放電中", 0xB0B0B0, 0x404040, 75);

                // SD card info
                Graphics.drawText2(10, 300, "SD-CARD", 4, 100);
                // Used-space width is 142 minus the free share. 8000 MB total with 2000 free gives
                // 142 - 35 = 107 px. A total of 0 gives an empty bar and avoids dividing by zero.
                int used = (SystemStatus.storageTotalMb > 0) ?
                    142 - (SystemStatus.storageFreeMb * 142) / SystemStatus.storageTotalMb : 0;
                Graphics.drawSplitRect(130, 300, 142, 15,
                    Character.BAR_COLORS[1][0], Character.BAR_COLORS[1][1], Character.BAR_COLORS[1][2],
                    Character.BAR_COLORS[1][3], Character.BAR_COLORS[1][4], Character.BAR_COLORS[1][5]);
                Graphics.drawSplitRect(130, 300, used, 15,
                    Character.BAR_COLORS[2][0], Character.BAR_COLORS[2][1], Character.BAR_COLORS[2][2],
                    Character.BAR_COLORS[2][3], Character.BAR_COLORS[2][4], Character.BAR_COLORS[2][5]);
                i = SystemStatus.storageFreeMb;
                // Free space is capped at 99999 so it fits the five-digit number field.
                Graphics.drawNumber(280, 302, (i > 99999 ? 99999 : i), 0, 5, 75);
                Graphics.drawText2(343, 304, "MB", 1, 63);
                Graphics.drawText2(368, 304, "FREE", 0, 63);

                Graphics.drawLabel(20, 348, "エルスの天秤３", 0xC0E8C0, 0x165016);

                int xpBase = 254;
                Graphics.drawText2(xpBase, 359, "VERSION", 1, 75);
                Graphics.drawText2(xpBase + 93, 359, "1.1.8", 0, 75);

                Graphics.drawText2(78, 386, "HTTP://GAMESTUDIO.EXAMPLE/", 5, 100);
                Graphics.drawText2(134, 406, "ALL RIGHTS RESERVED", 5, 50);

                // Any of confirm or cancel returns to the system menu. cursors[0] is not reset, so
                // the row is whatever it was.
                if (GameState2.consumeFlag(23) || GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    SoundPlayer.playSe(2);
                    screen = 7;
                    resetScene();
                }
                break;

            case 71: // Saved conversation list
                // touchPos[1] is 7 while an entry is highlighted and -1 when cursors[4] is -1.
                if (cursors[4] != -1) {
                    GameState2.touchPos[1] = 7;
                } else {
                    GameState2.touchPos[1] = -1;
                }

                switch (ItemListMenu.updateAndDraw()) {
                case 1:
                    cursors[4] = ItemListMenu.results[1];
                    if (cursors[4] >= 0) {
                        ScriptRunner.loadMessageAt(cursors[4]);
                    }
                    break;

                case 9: // delete entry
                    // Delete removes the highlighted entry. When nothing followed it
                    // (removeSaveSlot returned 0), the cursor moves back one, not below 0. The
                    // list is then reloaded and the new count kept in cursors[5].
                    cursors[4] = ItemListMenu.results[1];
                    if (removeSaveSlot(cursors[4]) == 0) {
                        cursors[4]--;
                        if (cursors[4] < 0) cursors[4] = 0;
                    }
                    ItemListMenu.options[2] = cursors[4];
                    cursors[5] = ItemListMenu.loadEntries(16, 47, 0);
                    cursors[4] = ItemListMenu.results[1];
                    SoundPlayer.playSe(21);
                    break;

                case -1: // cancel
                    SoundPlayer.playSe(2);
                    screen = 7;
                    cursors[0] = 1;
                    resetScene();
                    break;
                }

                // The loaded message is updated only while this screen is still active with a
                // valid entry, so a cancel this frame skips it.
                if (cursors[4] >= 0 && screen == 71) {
                    ScriptRunner.updateTimer();
                }

                // With a count of 0 a no-saved-conversations message is drawn over the empty list.
                if (cursors[5] == 0 && screen == 71) {
                    Graphics.drawPanelFrame(40, 256, 340, 48, 5, 1.0f);
                    Graphics.drawShortText(82, 266, "会話が保存されていません", 0xFF8080);
                }
                break;

            case 72: // Suspend game
                Graphics.drawPanelFrame(80, 2, 260, 48, 5, 0.85f);
                Graphics.drawShortText(146, 13, "ゲームの中断", 0xFFFF90);

                Graphics.drawPanelFrame(10, 54, 400, 230, 2, 0.7f);
                Graphics.drawPanelFrame(80, 290, 260, 80, 0, 0.7f);

                Graphics.drawShortText(20, 84, "中断情報を保存してゲームを終了します", 0xFFFFFF);
                Graphics.drawShortText(40, 110, "（次回起動時にここから再開可能）", 0xA0A0A0);

                Graphics.drawShortText(20, 160, "中断データを読み、ゲームを再開すると", 0xE8A0A0);
                Graphics.drawShortText(20, 186, "中断データは消滅しますので、セーブが", 0xE8A0A0);
                Graphics.drawShortText(20, 212, "可能な場所ではセーブをお勧めします。", 0xE8A0A0);

                Graphics.setAlpha(0.6f + GameState2.alphas[1] * 0.15f);
                // The two choices are 28 px apart. 0 saves and quits, and 1 backs out.
                Graphics.drawSplitRect(86, 302+cursors[0] * 28, 248, 30, 0.15f, 0.15f, 0.05f, 0.65f, 0.55f, 0.25f);
                Graphics.setAlpha(255);
                Graphics.drawShortText(130, 304, "保存してゲーム終了", (cursors[0] == 0) ? 0xFFFFA0 : 0x505058);
                Graphics.drawShortText(130, 332, "中止して戻る", (cursors[0] == 1) ? 0xFFFFA0 : 0x505058);
                Graphics.drawModeIcon(95, 304+cursors[0] * 28, 48);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 1;
                    break;

                case 20: // down
                    cursors[0]++;
                    if (cursors[0] > 1) cursors[0] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // Saving stops the music, posts module event 10 and goes to screen 77,
                        // which waits for the module before ending the game.
                        if (cursors[0] == 0) {
                            SoundPlayer.playSe(3);
                            screen = 77;
                            SoundPlayer.stopBgm();
                            GameState2.module.postEvent(10);
                            resetScene();
                            startTime = GameState2.now();
                        } else {
                            SoundPlayer.playSe(2);
                            // Backing out closes the menu when it was opened for suspend (menuMode
                            // 1), and otherwise returns to the system menu on row 2.
                            if (menuMode == 1) {
                                GameState2.selectedIndex = savedScreen;
                                if (savedScreen == 3) FieldMover.resetGame();
                            } else {
                                screen = 7;
                                cursors[0] = 2;
                                resetScene();
                            }
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        SoundPlayer.playSe(2);
                        if (menuMode == 1) {
                            GameState2.selectedIndex = savedScreen;
                            if (savedScreen == 3) FieldMover.resetGame();
                        } else {
                            screen = 7;
                            cursors[0] = 2;
                            resetScene();
                        }
                    }
                    break;
                }
                break;

            case 73: // Return to title confirmation
                Graphics.drawPanelFrame(80, 40, 260, 48, 5, 0.85f);
                Graphics.drawShortText(115, 51, "タイトル画面に戻る", 0xFFFF90);

                Graphics.drawPanelFrame(10, 100, 400, 124, 2, 0.7f);
                Graphics.drawPanelFrame(100, 240, 220, 80, 0, 0.7f);

                Graphics.drawShortText(84, 120, "セーブ等をしていない場合", 0xFFFFFF);
                Graphics.drawShortText(64, 146, "プレイ中のデータは消滅します", 0xFFFFFF);
                Graphics.drawShortText(104, 180, "本当に宜しいですか？", 0xFF9090);

                Graphics.setAlpha(0.6f + GameState2.alphas[1] * 0.15f);
                Graphics.drawSplitRect(106, 252+cursors[0] * 28, 208, 30, 0.15f, 0.15f, 0.05f, 0.65f, 0.55f, 0.25f);
                Graphics.setAlpha(255);
                Graphics.drawShortText(178, 254, "は　い", (cursors[0] == 0) ? 0xFFFFA0 : 0x505058);
                Graphics.drawShortText(178, 282, "いいえ", (cursors[0] == 1) ? 0xFFFFA0 : 0x505058);
                Graphics.drawModeIcon(130, 254+cursors[0] * 28, 48);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 1;
                    break;

                case 20: // down
                    cursors[0]++;
                    if (cursors[0] > 1) cursors[0] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // The cursor starts on 1 (no). Only confirming choice 0 stops the music
                        // and goes to screen 78, which leaves for the title.
                        if (cursors[0] == 1) {
                            SoundPlayer.playSe(2);
                            screen = 7;
                            cursors[0] = 3;
                            resetScene();
                        } else {
                            SoundPlayer.playSe(1);
                            SoundPlayer.stopBgm();
                            screen = 78;
                            cursors[0] = 0;
                            resetScene();
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 7;
                        cursors[0] = 3;
                        resetScene();
                    }
                    break;
                }
                break;

            case 74: // Quit confirmation
                Graphics.drawPanelFrame(80, 40, 260, 48, 5, 0.85f);
                Graphics.drawShortText(115, 51, "ゲームアプリの終了", 0xFF8080);

                Graphics.drawPanelFrame(10, 100, 400, 124, 2, 0.7f);
                Graphics.drawPanelFrame(100, 240, 220, 80, 0, 0.7f);

                Graphics.drawShortText(84, 120, "セーブ等をしていない場合", 0xFFFFFF);
                Graphics.drawShortText(64, 146, "プレイ中のデータは消滅します", 0xFFFFFF);
                Graphics.drawShortText(64, 180, "本当にゲームを終了しますか？", 0xFF7070);

                Graphics.setAlpha(0.6f + GameState2.alphas[1] * 0.15f);
                Graphics.drawSplitRect(106, 252+cursors[0] * 28, 208, 30, 0.15f, 0.15f, 0.05f, 0.65f, 0.55f, 0.25f);
                Graphics.setAlpha(255);
                Graphics.drawShortText(178, 254, "は　い", (cursors[0] == 0) ? 0xFFFFA0 : 0x505058);
                Graphics.drawShortText(178, 282, "いいえ", (cursors[0] == 1) ? 0xFFFFA0 : 0x505058);
                Graphics.drawModeIcon(130, 254+cursors[0] * 28, 48);

                switch (StageRenderer.pollDirectionKey()) {
                case 19: // up
                    cursors[0]--;
                    if (cursors[0] < 0) cursors[0] = 1;
                    break;

                case 20: // down
                    cursors[0]++;
                    if (cursors[0] > 1) cursors[0] = 0;
                    break;

                default:
                    if (GameState2.consumeFlag(23)) { // confirm
                        // Choice 0 stops the music and sets selectedIndex to -1 without leaving
                        // this screen. Choice 1 and cancel return to the system menu on row 4.
                        if (cursors[0] == 1) {
                            SoundPlayer.playSe(2);
                            screen = 7;
                            cursors[0] = 4;
                            resetScene();
                        } else {
                            SoundPlayer.stopBgm();
                            GameState2.selectedIndex = -1;
                        }
                    } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) { // cancel
                        SoundPlayer.playSe(2);
                        screen = 7;
                        cursors[0] = 4;
                        resetScene();
                    }
                    break;
                }
                break;

            case 77: // Saving suspend data
                // Time since the save started, capped at 20000. Once more than 1240 units have
                // passed and the module reports idle, selectedIndex becomes -1 and this frame
                // draws nothing more.
                int elapsed = (int)(GameState2.now() - startTime);
                if (elapsed > 20000) elapsed = 20000;
                if (elapsed > 1240 && GameState2.module.isIdle()) {
                    GameState2.selectedIndex = -1;
                    break;
                }
                Graphics.drawPanelFrame(40, 170, 340, 80, 2, 0.85f);
                Graphics.setBlendMode(1);
                Graphics.setAlpha(255);
                // The spinner angle is (now mod 1080) / 3, running 0 to 359, drawn with blend mode
                // 1 and then set back to 0.
                Graphics.drawTextureRegionRotated(3, 66, 193, 32, 32, 480, 0, (GameState2.now() % 1080L) / 3L, 2.0f);
                Graphics.setBlendMode(0);
                Graphics.drawShortText(120, 197, "中断データを保存中…", 0xFFFF90);
                break;

            case 78: // Return to the title after a few frames
                // cursors[0] is 0 on entry and counts calls. The fourth call, where it passes 3,
                // sets selectedIndex to 1 and resets the scene controller for it.
                cursors[0]++;
                if (cursors[0] > 3) {
                    cursors[0] = 0;
                    GameState2.selectedIndex = 1;
                    GameSceneController.resetSceneState(1);
                }
                break;
            }

            // Effect layer 2 is drawn over every menu screen, but not over popups, since this is
            // inside the non-popup branch.
            EffectManager.drawLayer(2);
        }
    }


    /**
     * Enters the menu from the field.
     * Initializes cursors and determines the starting screen.
     */
    public static void enterMenu(int enterCode) {
        // Records enterCode as menuMode, sets savedScreen to 3 as the state the menu returns to,
        // and sets selectedIndex to 4 while the menu is open.
        SoundPlayer.playSe(1);
        menuMode = enterCode;
        savedScreen = 3;
        GameState2.selectedIndex = 4;

        // All eight cursors are zeroed, then cursors[0] takes the main menu row saved under key 0.
        for (int i = 0; i < 8; i++) {
            cursors[i] = 0;
        }
        cursors[0] = GameState2.getTimer(0);

        // Mode 1 opens the suspend screen and mode 6 the config screen, each on their first row.
        // Any other code opens the main command menu on the saved row.
        switch (menuMode) {
        case 1:
            screen = 72;
            cursors[0] = 0;
            break;
        case 6:
            screen = 6;
            cursors[0] = 0;
            break;
        default:
            screen = 0;
            break;
        }
        // resetScene must come after screen is set, because its settings depend on the screen.
        resetScene();
        // A nonzero GameState2.pendingKey sets selectedIndex to -1 as soon as the menu opens.
        if (GameState2.pendingKey != 0) {
            GameState2.selectedIndex = -1;
        }
    }


    /**
     * Draws the vertical main command list (7 items).
     */
    private static void drawVerticalList(int selected, boolean animate) {
        // The selected command gets a wide panel starting at x 4 (style 8) and a bright label. The
        // others get a narrower panel from x 36 (style 9) and a dim label, 35 px apart.
        int i;
        for (i = 0; i < 7; i++) {
            if (selected == i) {
                // With animate false the highlight does not pulse and the icon is 49. The item and
                // system screens draw the list this way with a fixed row (4 or 6) marked.
                Graphics.drawPanelFrame(4, 24 + i * 35, 190, 37, 8, (animate ? GameState2.alphas[2] * 0.15f : 0.0f) + 0.75f);
                Graphics.drawShortText(62, 30 + i * 35, PartyData.messageStrings[i], 0x80E8FF);
            } else {
                Graphics.drawPanelFrame(36, 24 + i * 35, 158, 37, 9, 0.6f);
                Graphics.drawShortText(62, 30 + i * 35, PartyData.messageStrings[i], 0x686870);
            }
        }
        Graphics.drawModeIcon(10, 30 + selected * 35, animate ? 48 : 49);
    }


    /**
     * Checks whether swapping the two characters would leave no one able to act in the front row.
     */
    private static boolean isFormationFull(int first, int second) {
        // Bit i of occupied is set when slot i would hold an empty or downed member after the
        // swap. The result is true only when bits 0 to 3, the front row, are all set.
        int occupied = 0;
        for (int i = 0; i < 12; i++) {
            // Looks at each slot as it would be after the swap, by reading the partner's data for
            // the two swapped indices. Bit i is set when that slot would be empty (turnState < 0) or
            // would hold a member with no HP.
            int idx = (i == first) ? second : ((i == second) ? first : i);
            if (GameState2.players[idx].turnState < 0 || GameState2.players[idx].knockoutTimer <= 0) {
                occupied |= (1 << i);
            }
        }
        // Example: front slots 0, 1 and 3 down, slot 2 alive, and the swap moves a downed member
        // from slot 6 into slot 2. The low bits become 1111 = 15, so the swap is refused.
        return (occupied & 15) == 15;
    }


    /**
     * Resets scene and screen state based on the current menu screen.
     */
    private static void resetScene() {
        int i;

        // Every screen change clears the popup, any unfinished name input and hint bar entries
        // 0..3. It ends with clearCounters, so the key that caused the change is not read again by the
        // new screen.
        GameState2.finished = true;
        // textPos = 0 drops any unfinished name input, and popupCode = 0 closes a popup when the
        // screen changes.
        StageRenderer.textPos = 0;
        popupCode = 0;
        for (i = 0; i < 4; i++) {
            GameState2.keyState[i] = 0;
        }

        // Each screen sets showHud and the two touchPos entries, with -1 on screens that set no
        // entry. Screens not listed keep the previous values.
        switch (screen) {
        case 0: // Main menu
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            // With textAlpha 0 every command label is drawn in both of its colours but stays
            // invisible. The same label and colour pairs are what drawVerticalList draws on later
            // frames.
            Graphics.textAlpha = 0;
            for (i = 0; i < 7; i++) {
                Graphics.drawShortText(0, 0, PartyData.messageStrings[i], 0x80E8FF);
                Graphics.drawShortText(-1, -1, PartyData.messageStrings[i], 0x686870);
            }
            Graphics.textAlpha = 255;
            break;

        case 1: // Character select
            showHud = false;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = 10;
            break;

        case 2: // Swap
            showHud = false;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = 11;
            break;

        case 3: // Formation
            showHud = false;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 4: // Magic
        case 40:
        case 41:
        case 42:
            showHud = false;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 5: // Item menu and lists
        case 43:
        case 50:
        case 51:
        case 52:
        case 53:
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 6: // Config
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            // Config, equipment and auto-battle screens set a hint bar (kind 2) with message 9, 10
            // or 38 + mode in white. Other screens keep the bar cleared above.
            GameState2.keyState[0] = 2; GameState2.keyState[2] = 9; GameState2.keyState[3] = 0xFFFFFF;
            break;

        case 7: // Data menu
            showHud = true;
            break;

        case 10: // Equipment
            showHud = false;
            GameState2.touchPos[0] = 5;
            GameState2.touchPos[1] = 6;
            GameState2.keyState[0] = 2; GameState2.keyState[2] = 10; GameState2.keyState[3] = 0xFFFFFF;
            break;

        case 11: // Equipment candidates
            showHud = false;
            GameState2.touchPos[0] = -1;
            GameState2.touchPos[1] = -1;
            break;

        case 12: // Auto battle setting
            showHud = false;
            GameState2.touchPos[0] = -1;
            GameState2.touchPos[1] = -1;
            GameState2.keyState[0] = 2; GameState2.keyState[2] = cursors[4] + 38; GameState2.keyState[3] = 0xFFFFFF;
            break;

        case 13: // Equip submenu
            showHud = false;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 20: // Swap animation
        case 77:
        case 78:
            showHud = false;
            GameState2.touchPos[0] = -1;
            GameState2.touchPos[1] = -1;
            break;

        case 55: // Item target
        case 56:
        case 61:
            showHud = false;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 60: // Destination selection
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 70: // Info / Version
            showHud = false;
            // The info screen's totals are recomputed on every entry: 1024 wall-type flags, 512
            // move-count flags, 80 minus free slots, and 64 stat flags. SystemStatus.refresh also
            // updates the battery and storage figures first.
            statCounts[0] = 0;
            for (i = 0; i < 1024; i++) {
                if (StageRenderer.isWallTypeFlag(i)) statCounts[0]++;
            }
            statCounts[1] = 0;
            for (i = 0; i < 512; i++) {
                if (StageRenderer.isMoveCountFlag(i)) statCounts[1]++;
            }
            statCounts[2] = 80 - GameState2.countFreeSlots();
            statCounts[3] = 0;
            for (i = 0; i < 64; i++) {
                if (StageRenderer.isStatFlag(i)) statCounts[3]++;
            }
            SystemStatus.refresh();
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 71: // Saved conversations
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 72: // Suspend
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;

        case 73: // Title confirm
        case 74: // Quit confirm
            showHud = true;
            GameState2.touchPos[0] = 8;
            GameState2.touchPos[1] = -1;
            break;
        }
        // Clearing counters last means the key that caused the screen change is not seen by the
        // new screen on its first frame.
        GameState2.clearCounters();
    }


    /**
     * Sets a popup message to be displayed.
     */
    private static void showPopup(int policy) {
        // Stores the popup code and hides the item list while it shows. drawFrame shows the list
        // again when the popup is dismissed.
        popupCode = policy;
        ItemListMenu.hidden = true;
        GameState2.clearCounters();
    }


    /**
     * Applies item effects to the specified party member.
     */
    private static void applyItemEffect(int idx, int yPos) {
        // matrixTotals, filled by BattleAction.processUnit / AttackScheduler.applyEffect, describe the result for
        // each member: [0] effect kind, [1] HP amount (or a level index for 110), [2] MP amount,
        // [4] status to cure. A member with [0] == 0 was not affected.
        switch (GameState2.players[idx].matrixTotals[0]) {
        // Kinds 1, 20 and 34 heal matrixTotals[1] HP, capped at maxHp: 80 HP + 50 with maxHp 100
        // gives 100. They can also cure a status given by matrixTotals[4].
        case 1:
        case 34:
        case 20:
            if (GameState2.players[idx].matrixTotals[1] > 0) {
                BattleEvents.addEvent(11, 0, idx, GameState2.players[idx].matrixTotals[1]);
                GameState2.players[idx].knockoutTimer += GameState2.players[idx].matrixTotals[1];
                if (GameState2.players[idx].knockoutTimer > GameState2.players[idx].maxHp)
                    GameState2.players[idx].knockoutTimer = GameState2.players[idx].maxHp;
            }
            // Cure codes clear statusBits: 1 clears bit 0, 2 clears bit 1, and 15 clears bits 0 to
            // 3. Each cure recalculates stats and reloads the member's textures so the change
            // shows.
            if (GameState2.players[idx].matrixTotals[4] == 1) {
                BattleEvents.addEvent(21, 0, idx, 0);
                GameState2.players[idx].statusBits &= 0xFFFFFFFE;
                GameState2.players[idx].recalculate();
                GameState2.players[idx].loadTextures(1);
            }
            if (GameState2.players[idx].matrixTotals[4] == 2) {
                BattleEvents.addEvent(22, 0, idx, 0);
                GameState2.players[idx].statusBits &= 0xFFFFFFFD;
                GameState2.players[idx].recalculate();
                GameState2.players[idx].loadTextures(1);
            }
            if (GameState2.players[idx].matrixTotals[4] == 15) {
                BattleEvents.addEvent(23, 0, idx, 0);
                GameState2.players[idx].statusBits &= 0xFFFFFFF0;
                GameState2.players[idx].recalculate();
                GameState2.players[idx].loadTextures(1);
            }
            break;

        case 7:
            // Kind 7 restores matrixTotals[2] SP, capped at spMax. A zero amount adds no event.
            if (GameState2.players[idx].matrixTotals[2] > 0) {
                BattleEvents.addEvent(15, 0, idx, GameState2.players[idx].matrixTotals[2]);
                GameState2.players[idx].spCurrent += GameState2.players[idx].matrixTotals[2];
                if (GameState2.players[idx].spCurrent > GameState2.players[idx].spMax)
                    GameState2.players[idx].spCurrent = GameState2.players[idx].spMax;
            }
            break;

        case 8:
            // Kinds 8 and 31 revive: HP is added and capped, all statusBits are cleared, and stats
            // and textures are refreshed. Kind 31 also adds the same amount to SP.
            if (GameState2.players[idx].matrixTotals[1] > 0) {
                BattleEvents.addEvent(16, 0, idx, 0);
                GameState2.players[idx].knockoutTimer += GameState2.players[idx].matrixTotals[1];
                if (GameState2.players[idx].knockoutTimer > GameState2.players[idx].maxHp)
                    GameState2.players[idx].knockoutTimer = GameState2.players[idx].maxHp;
                GameState2.players[idx].statusBits = 0;
                GameState2.players[idx].recalculate();
                GameState2.players[idx].loadTextures(1);
            }
            break;

        case 30:
            // Kind 30 adds matrixTotals[1] to both HP and SP, each capped at its maximum, and logs
            // event 48 even when the amount is 0.
            BattleEvents.addEvent(48, 0, idx, GameState2.players[idx].matrixTotals[1]);
            GameState2.players[idx].knockoutTimer += GameState2.players[idx].matrixTotals[1];
            if (GameState2.players[idx].knockoutTimer > GameState2.players[idx].maxHp)
                GameState2.players[idx].knockoutTimer = GameState2.players[idx].maxHp;
            GameState2.players[idx].spCurrent += GameState2.players[idx].matrixTotals[1];
            if (GameState2.players[idx].spCurrent > GameState2.players[idx].spMax)
                GameState2.players[idx].spCurrent = GameState2.players[idx].spMax;
            break;

        case 31:
            if (GameState2.players[idx].matrixTotals[1] > 0) {
                BattleEvents.addEvent(16, 0, idx, 0);
                GameState2.players[idx].knockoutTimer += GameState2.players[idx].matrixTotals[1];
                if (GameState2.players[idx].knockoutTimer > GameState2.players[idx].maxHp)
                    GameState2.players[idx].knockoutTimer = GameState2.players[idx].maxHp;
                GameState2.players[idx].spCurrent += GameState2.players[idx].matrixTotals[1];
                if (GameState2.players[idx].spCurrent > GameState2.players[idx].spMax)
                    GameState2.players[idx].spCurrent = GameState2.players[idx].spMax;
                GameState2.players[idx].statusBits = 0;
                GameState2.players[idx].recalculate();
                GameState2.players[idx].loadTextures(1);
            }
            break;

        case 110:
            // Kind 110 takes a 1-based index into equipSlots: 3 raises equipSlots[2] and resets
            // skillExp[2]. A value of 0 logs event 14 and changes nothing.
            int lvl = GameState2.players[idx].matrixTotals[1];
            if (lvl > 0) {
                lvl--;
                GameState2.players[idx].equipSlots[lvl]++;
                GameState2.players[idx].skillExp[lvl] = 0;
                BattleEvents.addEvent(50, idx, lvl, 0);
                GameState2.players[idx].recalculate();
            } else {
                BattleEvents.addEvent(14, 0, 0, 0);
            }
            break;

        case 120:
            // Kinds 120 to 122 only log their events (28, 29, 33) and change no member values.
            BattleEvents.addEvent(28, 0, 0, 0);
            break;

        case 121:
            BattleEvents.addEvent(29, 0, 0, 0);
            break;

        case 122:
            BattleEvents.addEvent(33, 0, 0, 0);
            break;

        default:
            // Kinds 100..108 add matrixTotals[1] to one stat: 100..106 to scoreA[0..6], 107 to
            // accuracy, 108 to evasion. Kind 103 with amount 2 raises scoreA[3] by 2.
            if (GameState2.players[idx].matrixTotals[0] >= 100 &&
                GameState2.players[idx].matrixTotals[0] <= 108) {
                // stat is the kind minus 100, so kind 107 adds to accuracy and 108 to evasion.
                // Each change is followed by recalculate.
                int stat = GameState2.players[idx].matrixTotals[0] - 100;
                BattleEvents.addEvent(24, idx, stat, GameState2.players[idx].matrixTotals[1]);
                if (stat <= 6) {
                    GameState2.players[idx].scoreA[stat] += GameState2.players[idx].matrixTotals[1];
                    GameState2.players[idx].recalculate();
                } else if (stat == 7) {
                    GameState2.players[idx].accuracy += GameState2.players[idx].matrixTotals[1];
                    GameState2.players[idx].recalculate();
                } else if (stat == 8) {
                    GameState2.players[idx].evasion += GameState2.players[idx].matrixTotals[1];
                    GameState2.players[idx].recalculate();
                }
            }
            break;
        }

        // The heal and sparkle effects spawn at the member's portrait when any amount or a cure is
        // present. Slot 6 gives a frame at x 212, y 229, and yPos is passed through as the
        // effect's last argument.
        if (GameState2.players[idx].matrixTotals[1] > 0 ||
            GameState2.players[idx].matrixTotals[2] > 0 ||
            GameState2.players[idx].matrixTotals[4] != 0) {
            EffectManager.spawn(9,
                new IntRect(2 + idx % 4 * 105, 133 + idx / 4 * 96, 101, 90),
                0, 0, yPos);
            EffectManager.spawn(56,
                new IntRect(52 + idx % 4 * 105, 182 + idx / 4 * 96, 28, 34),
                0, 0, yPos);
        }

        // effectFlags of every occupied member are cleared after each call, including members this
        // call did not touch.
        for (int i = 0; i < 12; i++) {
            if (GameState2.players[i].turnState >= 0) {
                for (int j = 0; j < 16; j++) {
                    GameState2.players[i].effectFlags[j] = 0;
                }
            }
        }
    }


    /**
     * Checks whether the selected magic has a valid target and picks the targets.
     * Returns 0 when usable, otherwise the popup code to show.
     */
    private static int computeTargetMode() {
        int i;
        // mode starts at 3, the target-is-down message. A single target that is down and not
        // handled by a kind's own rule returns 3.
        int mode = 3;

        // Column 1 of SpellTable.entryTable picks the effect kind and column 3 the scope: 1 means
        // one chosen member, 4 the front four slots, anything else all twelve slots. Kinds not
        // listed here are always allowed.
        switch (SpellTable.entryTable[selectedSkill.state][1]) {
        // Kind 0 heals HP. A single target must be alive and short of maxHp. An alive target at
        // full HP gives 2 (no need), and a downed one keeps 3.
        case 0:
            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                if (GameState2.players[cursors[1]].knockoutTimer > 0 &&
                    GameState2.players[cursors[1]].knockoutTimer < GameState2.players[cursors[1]].maxHp) {
                    mode = 0; break;
                }
                if (GameState2.players[cursors[1]].knockoutTimer > 0) mode = 2;
            } else if (SpellTable.entryTable[selectedSkill.state][3] == 4) {
                // For group scopes cursors[1] stops being a slot index and becomes a bitmask of
                // the members that will be affected. Front members 0 and 2 hurt gives 0b0101 = 5.
                // The caller passes this mask straight to BattleEvents.actionData[1].
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 4; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                        GameState2.players[i].knockoutTimer < GameState2.players[i].maxHp) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            } else {
                // All twelve slots are checked the same way as the front four. For example, slots
                // 1 and 9 hurt give the mask 2 + 512 = 514.
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                        GameState2.players[i].knockoutTimer < GameState2.players[i].maxHp) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            }
            break;

        // Kind 1 revives. A single target must be down (knockoutTimer 0 or less), otherwise the
        // result is 2. Group scopes collect every occupied downed slot.
        case 1:
            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                mode = (GameState2.players[cursors[1]].knockoutTimer <= 0) ? 0 : 2;
            } else if (SpellTable.entryTable[selectedSkill.state][3] == 4) {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 4; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            } else {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            }
            break;

        case 7:
            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                // Kind 7 gives SP to another member. Picking the caster gives 6, an alive target
                // short of SP gives 0, a downed target gives 4, and a target at full SP gives 5.
                mode = (cursors[1] == cursors[0]) ? 6 :
                       ((GameState2.players[cursors[1]].knockoutTimer > 0 &&
                         GameState2.players[cursors[1]].spCurrent < GameState2.players[cursors[1]].spMax) ? 0 :
                        ((GameState2.players[cursors[1]].knockoutTimer <= 0) ? 4 : 5));
            } else if (SpellTable.entryTable[selectedSkill.state][3] == 4) {
                // Group SP skips the caster and falls back to 5 when nobody else qualifies.
                cursors[1] = 0; mode = 5;
                for (i = 0; i < 4; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                        GameState2.players[i].spCurrent < GameState2.players[i].spMax && i != cursors[0]) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            } else {
                cursors[1] = 0; mode = 5;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 &&
                        GameState2.players[i].spCurrent < GameState2.players[i].spMax && i != cursors[0]) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            }
            break;

        case 10:
            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                // Kinds 10, 11 and 12 cure poison, curse and any status. A single target with the
                // condition gives 0, an alive one without it gives 2, and a downed one without it
                // keeps 3. Group scopes collect occupied members with the condition even if they
                // are down.
                if (GameState2.players[cursors[1]].isPoisoned()) mode = 0;
                else if (GameState2.players[cursors[1]].knockoutTimer > 0) mode = 2;
            } else if (SpellTable.entryTable[selectedSkill.state][3] == 4) {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 4; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].isPoisoned()) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            } else {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].isPoisoned()) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            }
            break;

        case 11:
            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                if (GameState2.players[cursors[1]].isCursed()) mode = 0;
                else if (GameState2.players[cursors[1]].knockoutTimer > 0) mode = 2;
            } else if (SpellTable.entryTable[selectedSkill.state][3] == 4) {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 4; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].isCursed()) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            } else {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].isCursed()) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            }
            break;

        case 12:
            if (SpellTable.entryTable[selectedSkill.state][3] == 1) {
                if (GameState2.players[cursors[1]].hasStatus()) mode = 0;
                else if (GameState2.players[cursors[1]].knockoutTimer > 0) mode = 2;
            } else if (SpellTable.entryTable[selectedSkill.state][3] == 4) {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 4; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].hasStatus()) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            } else {
                cursors[1] = 0; mode = 2;
                for (i = 0; i < 12; i++) {
                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].hasStatus()) {
                        cursors[1] |= (1 << i); mode = 0;
                    }
                }
            }
            break;

        default:
            // Kinds with no rule above are always allowed, and cursors[1] is left as it was.
            mode = 0;
            break;
        }
        return mode;
    }


    /**
     * Removes a saved conversation entry and shifts the following ones up.
     * Returns 1 if an entry followed the removed one, otherwise 0.
     */
    private static int removeSaveSlot(int sel) {
        // Conversation entries are 32 pairs in GameState2.shortTable plus 320 values each in
        // GameState2.bigBuffer. The removed entry's pair is zeroed before anything moves.
        GameState2.shortTable[sel * 2] = 0;
        GameState2.shortTable[sel * 2 + 1] = 0;

        // The result is worked out before shifting: 1 when the next entry's pair is not both zero,
        // and 0 for the last entry or when the next is empty.
        int moved = (sel == 31) ? 0 :
            ((GameState2.shortTable[(sel + 1) * 2] == 0 &&
              GameState2.shortTable[(sel + 1) * 2 + 1] == 0) ? 0 : 1);

        // Every later entry moves up one place and its old position is zeroed, so entry 31 ends up
        // empty. Removing entry 3 of five moves entries 4 to 31 into 3 to 30 and returns 1.
        while (sel < 31) {
            GameState2.shortTable[sel * 2] = GameState2.shortTable[(sel + 1) * 2];
            GameState2.shortTable[sel * 2 + 1] = GameState2.shortTable[(sel + 1) * 2 + 1];
            GameState2.shortTable[(sel + 1) * 2] = 0;
            GameState2.shortTable[(sel + 1) * 2 + 1] = 0;

            for (int i = 0; i < 320; i++) {
                GameState2.bigBuffer[sel * 320 + i] = GameState2.bigBuffer[(sel + 1) * 320 + i];
            }
            for (int i = 0; i < 320; i++) {
                GameState2.bigBuffer[(sel + 1) * 320 + i] = 0;
            }
            sel++;
        }
        return moved;
    }
}
