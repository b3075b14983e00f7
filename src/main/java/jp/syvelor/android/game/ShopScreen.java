package jp.syvelor.android.game;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.SoundPlayer;

/**
 * The shop scene (selectedIndex 6): a counter menu, then ItemListMenu's lists for buying (modes 3
 * and 4), selling (5), taking back stored monsters (11) and synthesis (12 and 13), or the music
 * player. Gold is GameState2.timeLimit. All state is static, so one counter is open at a time.
 */
public final class ShopScreen {
    /**
     * Counter kind: 1 item shop, 2..4 equipment shops, 5 monster storage, 6 synthesis, 7 music
     * player. A shop takes it from column 0 of its itemEffects row.
     */
    public static int mode;

    /**
     * 0 counter menu, 2 buying, 3 selling, 4 storage list, 5 and 6 synthesis of items and of
     * equipment, 20 music player.
     */
    public static int phase;

    /**
     * The open shop's row in itemEffects.
     */
    public static int frameCounter;

    /**
     * Set by script opcode 44 and cleared by shop cells: leaving goes back to the waiting script
     * (scene 5) instead of the field (scene 3). Prices are the same either way.
     */
    public static boolean hasDiscount;

    /**
     * [0] counter menu row, [1] music player track, [2] the BGM playing when the player opened,
     * [4] the goods under the list cursor (the unit card shows it in equipment shops).
     */
    public static int[] cursors = new int[8];

    /**
     * One row per shop id 0..299: [0] counter kind, [1..12] goods (consumable ids for kind 1,
     * equipment ids for 2..4, 0 = none), [13] stock row in GameState2.bigTable, -1 for unlimited.
     */
    public static short[][] itemEffects = new short[300][14];

    /**
     * Stock templates copied into GameState2.bigTable: [0] row in use, [1..12] stock per goods
     * column, [13] restock rate (BattleEvents). No shop keeps a stock yet, so every row is empty.
     */
    public static byte[][] byteTable = new byte[32][14];

    private static final String[][] commands = {
        { "買う", "売る", "店を出る" },
        { "魔物を引き取る", "店を出る" },
        { "道具を合成する", "装備品を合成する", "店を出る" }
    };

    /**
     * Ids below 5000 open shop row id; 5000 + kind opens a counter without goods (5005 storage,
     * 5006 synthesis, 5007 music player). The caller then sets hasDiscount and scene 6.
     */
    public static void open(int id) {
        frameCounter = id < 5000 ? id : 0;
        mode = id < 5000 ? itemEffects[id][0] : id - 5000;
        phase = 0;
        for (int i = 0; i < 8; i++) {
            cursors[i] = 0;
        }
        SoundPlayer.playSe(1);
        if (mode == 7) {
            cursors[2] = SoundPlayer.currentBgm;
            Graphics.loadTextureFromResource("ipod", 9);
            phase = 20;
        }
        GameState2.touchPos[0] = 8;
        GameState2.touchPos[1] = -1;
        GameState2.clearCounters();
    }

    public static void update() {
        int i;
        GameState2.drawSprite();
        Graphics.setTintFixed(65536, 65536, 65536);
        Graphics.drawMapLayers(1);
        Graphics.drawUnitSprites(0);
        Graphics.drawMapShadows(1);
        Graphics.fillRectBlack(0, 0, 420, 420, 0.67f);

        switch (phase) {
        case 0: // Counter menu
            String[] list = commands[mode == 5 ? 1 : (mode == 6 ? 2 : 0)];
            for (i = 0; i < list.length; i++) {
                if (cursors[0] == i) {
                    Graphics.drawPanelFrame(100, 120 + i * 40, 220, 40, 8, 0.75f + GameState2.alphas[2] * 0.15f);
                    Graphics.drawShortText(150, 128 + i * 40, list[i], 0x80E8FF);
                } else {
                    Graphics.drawPanelFrame(120, 120 + i * 40, 200, 40, 9, 0.6f);
                    Graphics.drawShortText(150, 128 + i * 40, list[i], 0x686870);
                }
            }
            Graphics.drawModeIcon(108, 128 + cursors[0] * 40, 48);

            switch (StageRenderer.pollDirectionKey()) {
            case 19: // up
                cursors[0]--;
                if (cursors[0] < 0) cursors[0] = list.length - 1;
                break;

            case 20: // down
                cursors[0]++;
                if (cursors[0] >= list.length) cursors[0] = 0;
                break;

            default:
                if (GameState2.consumeFlag(23)) {
                    if (cursors[0] == list.length - 1) {
                        leave();
                    } else {
                        SoundPlayer.playSe(3);
                        phase = mode == 5 ? 4 : (mode == 6 ? 5 + cursors[0] : 2 + cursors[0]);
                        loadList();
                    }
                } else if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                    leave();
                }
                break;
            }
            break;

        case 2: // Buying
            Graphics.drawPanelFrame(20, 1, 380, 44, 8, 1.0f);
            Graphics.drawShortText(116, 12, "購入する商品を選択", 0xFFFFFF);
            if (cursors[4] > 0) {
                if (mode == 1) {
                    Graphics.drawItemDetail(cursors[4]);
                } else {
                    Graphics.drawUnitStatusPanel(cursors[4]);
                }
            }
            switch (ItemListMenu.updateAndDraw()) {
            case 1:
                showGoods(ItemListMenu.results[1]);
                break;
            case 2:
                buy(ItemListMenu.results[1]);
                break;
            case 10:
                if (Graphics.tabIndex > 0) Graphics.tabIndex--;
                break;
            case 11:
                if (Graphics.tabIndex <= 0) Graphics.tabIndex++;
                break;
            case -1:
                back();
                break;
            }
            break;

        case 3: // Selling, at 40 percent of the price
            Graphics.drawPanelFrame(20, 1, 380, 44, 2, 1.0f);
            Graphics.drawShortText(116, 12, "売却する品物を選択", 0xFFFFFF);
            switch (ItemListMenu.updateAndDraw()) {
            case 2:
                sell(ItemListMenu.results[1]);
                break;
            case -1:
                back();
                break;
            }
            break;

        case 4: // Stored monsters (cells 20..99) go back into the first free party slot
            Graphics.drawPanelFrame(20, 1, 380, 44, 5, 1.0f);
            Graphics.drawShortText(106, 12, "引き取る魔物を選択", 0xFFFFFF);
            switch (ItemListMenu.updateAndDraw()) {
            case 2:
                withdraw(ItemListMenu.results[1]);
                break;
            case -1:
                back();
                break;
            }
            break;

        case 5: // Synthesis: results[2] bits 1 and 2 are the two requirements
        case 6:
            Graphics.drawPanelFrame(20, 1, 380, 44, 3, 1.0f);
            Graphics.drawShortText(116, 12, "合成する品物を選択", 0xFFFFFF);
            switch (ItemListMenu.updateAndDraw()) {
            case 2:
                synthesize(ItemListMenu.results[1], ItemListMenu.results[2]);
                break;
            case -1:
                back();
                break;
            }
            break;

        case 20: // Music player: the tracks this game has played (hitFlags)
            Graphics.drawTextureRegionAt(9, 82, 20, 256, 256, 0, 0);
            i = StageRenderer.pollDirectionKey();
            cursors[1] = runTracks(cursors[1], i == 19 ? -1 : (i == 20 ? 1 : 0), GameState2.hitFlags, 290);
            if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                // The music that played before the player comes back.
                if (SoundPlayer.currentBgm != cursors[2]) {
                    if (cursors[2] >= 0) {
                        GameState2.module.postEventWithArg(2, cursors[2]);
                    } else {
                        SoundPlayer.stopBgm();
                    }
                }
                leave();
            }
            break;
        }
    }

    /**
     * The track panel of the music player, shared with the title's sound room: steps index over
     * the tracks of trackTable before its 99 fillers, draws it at y with its title once log holds
     * the track, and plays a heard track on confirm. Returns the new index.
     */
    static int runTracks(int index, int step, byte[] log, int y) {
        index += step;
        if (index < 0) {
            index = 0;
            while (SoundPlayer.trackTable[index + 1] != 99) index++;
        }
        if (SoundPlayer.trackTable[index] == 99) index = 0;
        boolean heard = false;
        for (int i = 0; i < 64; i++) {
            if (log[i] == SoundPlayer.trackTable[index]) heard = true;
        }
        Graphics.drawPanelFrame(40, y, 340, 90, 5, 0.85f);
        Graphics.drawText2(60, y + 14, "NO." + StageRenderer.twoDigits(index + 1), 1, 100);
        Graphics.drawShortText(60, y + 46, heard ? SoundPlayer.trackTitles[index] : "？？？？？", heard ? 0xFFFFFF : 0x686870);
        if (GameState2.consumeFlag(23)) {
            if (heard) {
                SoundPlayer.playBgmLooping(SoundPlayer.trackTable[index], true);
            } else {
                SoundPlayer.playSe(2);
            }
        }
        return index;
    }

    /**
     * Fills the list for the current phase; buying reports the first goods at once.
     */
    private static void loadList() {
        switch (phase) {
        case 2:
            ItemListMenu.loadEntries(mode == 1 ? 3 : 4, 62, 42);
            break;
        case 3:
            ItemListMenu.loadEntries(5, 20, 42);
            break;
        case 4:
            ItemListMenu.loadEntries(11, 130, 42);
            break;
        case 5:
        case 6:
            ItemListMenu.loadEntries(phase + 7, 125, 42);
            break;
        }
        GameState2.clearCounters();
    }

    /**
     * Bottom line type 5: the goods (equipment + 1000), its stock and the owned count.
     */
    private static void showGoods(int id) {
        cursors[4] = id;
        GameState2.keyState[0] = id > 0 ? 5 : 0;
        GameState2.keyState[2] = mode == 1 ? id : id + 1000;
        GameState2.keyState[3] = id > 0 ? stock(id) : 0;
    }

    /**
     * Goods column 1..12 of id in the open shop's row.
     */
    private static int column(int id) {
        for (int i = 1; i < 13; i++) {
            if (itemEffects[frameCounter][i] == id) return i;
        }
        return 0;
    }

    /**
     * 99 means plenty and is never used up.
     */
    private static int stock(int id) {
        short row = itemEffects[frameCounter][13];
        return row == -1 ? 99 : GameState2.bigTable[row][column(id)];
    }

    private static void buy(int id) {
        int price = mode == 1 ? GameTextData.intTable[id][0] : GameTextData.intGrid[id][0];
        int owned = mode == 1 ? GameState2.flags[id] : GameState2.messages[id];
        // The same three refusals the bottom line shows: 99 owned, no stock, too little gold.
        if (owned >= 99 || stock(id) <= 0 || price > GameState2.timeLimit) {
            SoundPlayer.playSe(2);
            return;
        }
        SoundPlayer.playSe(21);
        GameState2.timeLimit -= price;
        if (mode == 1) {
            GameState2.flags[id]++;
        } else {
            GameState2.messages[id]++;
        }
        short row = itemEffects[frameCounter][13];
        if (row != -1 && GameState2.bigTable[row][column(id)] != 99) {
            GameState2.bigTable[row][column(id)]--;
        }
        showGoods(id);
    }

    /**
     * Entries of 1000 and up are equipment (list mode 5). refreshEntries rebuilds the list around
     * the cursor.
     */
    private static void sell(int entry) {
        SoundPlayer.playSe(21);
        if (entry < 1000) {
            GameState2.timeLimit += GameTextData.intTable[entry][0] * 4 / 10;
            GameState2.flags[entry]--;
        } else {
            GameState2.timeLimit += GameTextData.intGrid[entry - 1000][0] * 4 / 10;
            GameState2.messages[entry - 1000]--;
        }
        ItemListMenu.refreshEntries();
    }

    private static void withdraw(int cell) {
        for (int i = 0; i < 12; i++) {
            if (GameState2.players[i].turnState < 0) {
                SoundPlayer.playSe(29);
                GameState2.players[i].loadFrom(cell, -1);
                GameState2.clearCell(cell);
                GameState2.sortPlayers();
                GameState2.updateActivePlayers(1);
                loadList();
                return;
            }
        }
        // All twelve party slots are taken.
        SoundPlayer.playSe(2);
    }

    /**
     * Both requirements of the recipe (levelTable columns 0..3) are used up and its result
     * (column 4) is added; the recipe is then marked as made.
     */
    private static void synthesize(int recipe, int status) {
        int result = GameTextData.levelTable[recipe][4];
        if ((status & 3) != 3 || (result < 1000 ? GameState2.flags[result] : GameState2.messages[result - 1000]) >= 99) {
            SoundPlayer.playSe(2);
            return;
        }
        SoundPlayer.playSe(29);
        take(GameTextData.levelTable[recipe][0], GameTextData.levelTable[recipe][1]);
        take(GameTextData.levelTable[recipe][2], GameTextData.levelTable[recipe][3]);
        if (result < 1000) {
            GameState2.flags[result]++;
        } else {
            GameState2.messages[result - 1000]++;
        }
        StageRenderer.setStatFlag(recipe);
        loadList();
    }

    private static void take(int source, int amount) {
        if (source >= 1000) {
            GameState2.messages[source - 1000] -= amount;
        } else if (source > 0) {
            GameState2.flags[source] -= amount;
        }
    }

    /**
     * From a list back to the counter menu.
     */
    private static void back() {
        SoundPlayer.playSe(2);
        phase = 0;
        GameState2.keyState[0] = 0;
        GameState2.clearCounters();
    }

    private static void leave() {
        SoundPlayer.playSe(2);
        GameState2.keyState[0] = 0;
        if (hasDiscount) {
            GameState2.selectedIndex = 5;
        } else {
            GameState2.selectedIndex = 3;
            FieldMover.resetGame();
        }
        GameState2.clearCounters();
    }

    static {
        for (int i = 0; i < 300; i++) {
            itemEffects[i][13] = -1;
        }
        // Shop 0: items (consumables 1, 5, 9, 19). Shop 1: equipment (1, 2).
        itemEffects[0][0] = 1;
        itemEffects[0][1] = 1;
        itemEffects[0][2] = 5;
        itemEffects[0][3] = 9;
        itemEffects[0][4] = 19;
        itemEffects[1][0] = 2;
        itemEffects[1][1] = 1;
        itemEffects[1][2] = 2;
    }
}
