/*
 * Holds the game's global state in static fields, with the helpers that read, write, draw and
 * persist it. saveSlot packs a character into a fixed 256-byte record in cellTable, and loadSlot
 * unpacks it again. saveState lays cellTable and every other table into StageRenderer.mapData at
 * fixed offsets, and loadState reads the same offsets back and then rebuilds the players. The
 * little-endian byte helpers share the loopIndex field and small scratch arrays, so they must run
 * on one thread at a time. resetGame prepares paint, layers and raw data, and resetAll returns the
 * per-game state to its starting values.
 */
package jp.syvelor.android.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.InputStream;

import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.SoundPlayer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every member is static, so all callers share a single copy of this state.
 */
public final class GameState2 {
    public static int score;
    public static long elapsedTime;
    public static short stage;
    public static byte mode;
    public static short bonus;
    public static int timeLimit;
    public static int lives;
    public static int coins;
    public static int rank;
    public static int level;
    public static int combo;
    public static int count;
    public static byte flag;
    public static int selectedIndex;
    public static boolean ready;
    public static AJ0015 activity;
    public static Context context;
    public static boolean paused;
    public static GL10 glContext;
    public static int flashTimer;
    public static int offsetX;
    public static int boardLeft;
    public static StatusListener stateHolder;
    public static int shakeCount;
    public static int boardTop;
    public static int dropCount;
    public static int pendingKey;
    public static int panelCount;
    public static int screenHeight;
    public static int screenMode;
    public static int frameCount;
    public static int spriteX;
    public static int spriteOffset;
    public static int spriteY;
    public static int spriteZ;
    public static short nextPiece;
    public static short nextPieceRot;
    public static short nextPieceType;
    public static byte lastKey;
    public static short tickCounter;
    public static Resources resources;
    public static String packageName;
    public static String sfxName;
    public static String resPrefix;
    public static int pointerX;
    public static int pointerY;
    public static boolean inited;
    public static boolean finished;
    public static int pendingEvent;
    public static int spriteY2;
    public static int bgId;
    public static int fgId;
    public static float scale;
    public static int pendingTime;
    public static EventThread module;
    public static a.a.a.a.a.i gameView;
    public static int menuIndex;
    public static int menuCursor;
    public static int hintCount;
    public static int spareCount;
    /**
     * Loop counter shared by the byte-packing helpers. Each helper sets it to 0 before its loop,
     * so its value means nothing between calls.
     */
    private static int loopIndex;
    public static int touchX;
    public static int touchState;
    public static int touchY;
    public static int activeCount;
    public static long startTime;
    public static int chainCount;
    public static int chainLevel;
    public static byte saveVersion;
    public static boolean muted;
    public static Bitmap numberSprites;
    public static Bitmap emojiSprites;
    public static int cellCount;
    public static int averageLevel;
    public static int cursorX;
    public static int cursorY;
    public static int cursorDir;
    public static int clearCount;
    /**
     * Indexes into players of the present party members, packed from slot 0 by
     * updateActivePlayers. Unused entries hold -1.
     */
    public static byte[] activeSlots = new byte[16];
    public static int[] touchPos = new int[2];
    public static int[] keyState = new int[8];
    public static Bitmap[] layerBitmaps = new Bitmap[4];
    public static Canvas[] layerCanvases = new Canvas[4];
    public static Paint paint = new Paint();
    /**
     * saveState writes entries 0-11 into cellTable records 0-11. Index 0 is treated as the leader
     * throughout this class.
     */
    public static Character[] players = new Character[12];
    /**
     * resetAll configures only the first 128 frames from GameDataTables2.characters, and only
     * those 128 are saved and loaded.
     */
    public static AnimationFrame[] sprites = new AnimationFrame[192];
    /**
     * Read as rows of 256 bytes by getMapByte, getMapShort, getWordAt and getIntAt, so valid rows
     * are 0-511.
     */
    public static byte[] charData = new byte[131072];
    /**
     * Read as rows of 20 bytes (ten little-endian words) by getWordFromBuffer, so valid rows are
     * 0-1023.
     */
    public static byte[] objectData = new byte[20480];
    /**
     * resetGame fills in defaults before Prefs.load runs. Entry 2 picks the alignOffset step,
     * entry 7 turns on the 480-pixel centering in drawBoard and drawSprite, and entry 8 turns
     * timers on or off.
     */
    public static int[] settings = new int[128];
    public static byte[] hitFlags = new byte[64];
    public static byte[] cellAttrs = new byte[128];
    public static byte[] lineBuf = new byte[64];
    public static byte[] wallTypes = new byte[128];
    public static byte[] extraBuf = new byte[64];
    public static byte[] boardFlags = new byte[64];
    public static byte[] moveCounts = new byte[64];
    public static byte[][] pairFlags = new byte[2][64];
    public static byte[] stats = new byte[16];
    public static short[] weights = new short[512];
    public static byte[] flags = new byte[256];
    public static byte[] flagsB = new byte[256];
    public static byte[] messages = new byte[500];
    public static byte[] messagesB = new byte[500];
    /**
     * An entry of -1 means unset, and getTimer reads it as 0. resetAll and resetScores fill every
     * entry with -1.
     */
    public static short[] scores = new short[128];
    /**
     * 112 records in the saveSlot layout. Byte 0 is the presence flag and bytes 1-2 hold the id,
     * where -1 marks a free record for the findFreeSlot helpers.
     */
    public static byte[][] cellTable = new byte[112][256];
    public static byte[] tilesB = new byte[64];
    public static short[] counters = new short[16];
    public static byte[] bigBuffer = new byte[10240];
    public static short[] shortTable = new short[64];
    public static short[] heights = new short[8];
    public static byte[][] bigTable = new byte[32][16];
    public static short[] weightsB = new short[512];
    public static short[] dropTimes = new short[8];
    public static short[] timers = new short[10];
    public static byte[] nameBuf = new byte[48];
    public static boolean busy = false;
    public static boolean redraw = false;
    public static int phase = 0;
    public static float[] alphas = new float[8];
    public static boolean dirty = false;
    public static boolean eventFlag = false;
    public static boolean touchButton = false;
    /**
     * Scratch arrays reused by the byte readers, so a value must be taken from a call before the
     * next call overwrites them.
     */
    private static short[] shortTmp = new short[2];
    private static int[] intTmp = new int[4];
    private static byte[] byteTmp = new byte[4];
    private static long[] longTmp = new long[8];

    // Ascending threshold table, one entry per level
    public static final int[] expTable = {
            0,
            11, 34, 84, 156, 264, 426, 669, 1124, 1779, 2698,
            3727, 5163, 7083, 9483, 12483, 16233, 20920, 26779, 34102, 42340,
            51608, 62034, 73763, 86957, 101801, 118500, 137286, 158421, 182197, 208945,
            239036, 272888, 310972, 353816, 402015, 456239, 517241, 585868, 663073, 749928,
            847639, 945360, 1043061, 1140772, 1238483, 1336194, 1433905, 1531616, 1629327, 1731524,
            1846666, 1965360, 2103355, 2261522, 2430551, 2613915, 2801175, 3000133, 3276757, 3576757,
            3900000, 4240000, 4590000, 4950000, 5331212, 5724100, 6130000, 6550000, 7000000, 7500000,
            8050000, 8630000, 9230000, 9870000, 10550000, 11250000, 11980000, 12750000, 13550000, 14390000,
            15260000, 16160000, 17090000, 18050000, 19050000, 20150000, 21300000, 21420000, 22620000, 24000000,
            25500000, 27100000, 28800000, 30600000, 32500000, 34500000, 36600000, 39000000, 41500000, 44100000,
            46800000, 49600000, 52500000, 55500000, 58700000, 62100000, 65700000, 69500000, 73500000, 77500000,
            81700000, 86000000, 90400000, 94900000, 99500000, 104200000, 109000000, 113900000, 118800000, 123800000,
            128800000, 133800000, 139000000, 144200000, 149400000, 154600000, 159800000, 165000000, 170500000, 176000000,
            181500000, 187000000, 192500000, 198000000, 204000000, 210000000, 216000000, 222000000, 228000000, 234000000,
            240000000, 246000000, 252000000, 258000000, 264000000, 270000000, 276000000, 282000000, 288000000, 294000000,
            300000000, 306000000, 312000000, 318000000, 324000000, 330000000, 336000000, 342000000, 348000000, 354000000,
            360000000, 366000000, 372000000, 378000000, 384000000, 390000000, 397000000, 404000000, 411000000, 418000000,
            425000000, 432000000, 439000000, 446000000, 453000000, 460000000, 467000000, 474000000, 482000000, 499999999
    };

    /**
     * Returns the signed byte, so stored values 128-255 come back negative; getMapShort gives the
     * unsigned form.
     */
    public static byte getMapByte(int row, int col) {
        return charData[row * 256 + col];
    }

    /**
     * Adds 4 when settings[2] is 2, 2 when it is 1, and 1 for any other value. For example, an
     * offset of 10 with settings[2] = 1 gives 12.
     */
    public static int alignOffset(int offset) {
        return settings[2] == 2 ? offset + 4 : settings[2] == 1 ? offset + 2 : offset + 1;
    }

    /**
     * Draws one character at a time so that each can get its own size and step. Returns the total
     * advance in pixels, for example 20 for two ASCII characters.
     */
    public static int drawMixedText(Canvas canvas, int x, int y, String text, int fill, int outline) {
        char[] chars = text.toCharArray();
        int advance = 0;
        for (int i = 0; i < chars.length; i++) {
            String s = "" + chars[i];
            // String.getBytes uses the platform charset, which is UTF-8 on Android, so a length of
            // 3 means a character from U+0800 upward.
            byte[] bytes = s.getBytes();
            int step;
            if (bytes.length == 3) {
                // Halfwidth forms (UTF-8 EF BD xx / EF BE xx) are drawn narrow
                if (bytes[0] == -17 && (bytes[1] == -66 || bytes[1] == -67)) {
                    paint.setTextSize(21.0f);
                    step = 10;
                } else {
                    paint.setTextSize(21.0f);
                    step = 20;
                }
            } else {
                // One- and two-byte characters use the smaller size and a 10-pixel step.
                paint.setTextSize(17.0f);
                step = 10;
            }
            drawText(canvas, x + advance, y, s, fill, outline);
            advance += step;
        }
        // Puts the size back to the 21 that resetGame sets, because later drawText calls share
        // this paint.
        paint.setTextSize(21.0f);
        return advance;
    }

    /**
     * Uses the same byte-length test as drawMixedText without drawing anything: 10 pixels for the
     * narrow three-byte forms, 20 for other three-byte characters and 12 for the rest. For
     * example, "AB" measures 24.
     */
    public static int measureText(String text) {
        char[] chars = text.toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            String s = "" + chars[i];
            byte[] bytes = s.getBytes();
            if (bytes.length == 3) {
                if (bytes[0] == -17 && (bytes[1] == -66 || bytes[1] == -67)) {
                    width += 10;
                } else {
                    width += 20;
                }
            } else {
                width += 12;
            }
        }
        return width;
    }

    /**
     * Needs resources and packageName to be set before it runs, since the bitmaps and raw data are
     * looked up by name through them.
     */
    public static void resetGame() {
        // Marks every texture slot as not loaded, with id -1 and zero size.
        for (int i = 0; i < Graphics.textureIds.length; i++) {
            Graphics.textureIds[i] = -1;
            Graphics.textureHeights[i] = Graphics.textureWidths[i] = 0.0f;
        }

        paint.setAntiAlias(true);
        paint.setTextSize(21.0f);
        // -16777216 is 0xFF000000, which is opaque black.
        paint.setColor(-16777216);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAlpha(255);

        for (int i = 0; i < 8; i++) {
            keyState[i] = 0;
        }

        selectedIndex = 0;
        redraw = false;
        touchPos[0] = -1;
        touchPos[1] = -1;
        lastKey = 0;
        hintCount = 0;
        bonus = 0;

        // Clears all 128 settings, then sets the defaults, so any setting not listed here starts
        // at 0.
        for (int i = 0; i < 128; i++) {
            settings[i] = 0;
        }

        settings[0] = 4;
        settings[1] = 4;
        settings[2] = 0;
        settings[3] = 1;
        settings[4] = 1;
        settings[5] = 1;
        settings[6] = 0;
        settings[7] = 0;
        settings[8] = 0;
        settings[16] = 0;
        settings[17] = 0;
        phase = 0;
        // Prefs.load runs after the defaults so that stored values can replace them, and the
        // volume is applied only after that.
        Prefs.load();
        SoundPlayer.setVolumeLevels(settings[0], settings[1]);

        // Four 512x512 ARGB layers, each cleared to fully transparent before first use.
        layerBitmaps[0] = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        layerCanvases[0] = new Canvas(layerBitmaps[0]);
        layerCanvases[0].drawColor(0, PorterDuff.Mode.CLEAR);

        layerBitmaps[1] = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        layerCanvases[1] = new Canvas(layerBitmaps[1]);
        layerCanvases[1].drawColor(0, PorterDuff.Mode.CLEAR);

        layerBitmaps[2] = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        layerCanvases[2] = new Canvas(layerBitmaps[2]);
        layerCanvases[2].drawColor(0, PorterDuff.Mode.CLEAR);

        layerBitmaps[3] = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        layerCanvases[3] = new Canvas(layerBitmaps[3]);
        layerCanvases[3].drawColor(0, PorterDuff.Mode.CLEAR);

        int numberId = resources.getIdentifier("number", "drawable", packageName);
        numberSprites = BitmapFactory.decodeResource(resources, numberId);
        int emojiId = resources.getIdentifier("emoji", "drawable", packageName);
        emojiSprites = BitmapFactory.decodeResource(resources, emojiId);

        // Each buffer is filled up to its own length. A shorter resource leaves the rest of the
        // buffer as it was.
        loadRawResource("ev", ScriptRunner.scriptData);
        loadRawResource("evo", ScriptRunner.startTable);
        loadRawResource("ch", charData);
        loadRawResource("et", objectData);
        loadRawResource("bin", SaveManager.decodeTable);

        // Counts the charData rows 12-399 whose word at column 118 is positive. Words at 0x8000 or
        // above read as negative shorts and are not counted.
        cellCount = 0;
        for (int i = 12; i < 400; i++) {
            if (getWordAt(i, 118) > 0) {
                cellCount++;
            }
        }

        EffectManager.init();
    }

    private static void setCellByte(int cell, int offset, byte value) {
        cellTable[cell][offset] = value;
    }

    /**
     * Writes the value low byte first. For example, 0x01020304 becomes 04 03 02 01 at offsets
     * offset to offset+3.
     */
    private static void setCellInt(int cell, int offset, int value) {
        loopIndex = 0;
        while (loopIndex < 4) {
            cellTable[cell][loopIndex + offset] = (byte) (value >> loopIndex * 8 & 0xFF);
            loopIndex++;
        }
    }

    /**
     * Writes two bytes low first, so -1 is stored as FF FF and getCellShort reads it back as -1.
     */
    private static void setCellShort(int cell, int offset, short value) {
        loopIndex = 0;
        while (loopIndex < 2) {
            cellTable[cell][loopIndex + offset] = (byte) (value >> loopIndex * 8 & 0xFF);
            loopIndex++;
        }
    }

    /**
     * Same two-byte little-endian layout as setCellShort, but written into StageRenderer.mapData.
     */
    private static void setSaveShort(int offset, short value) {
        loopIndex = 0;
        while (loopIndex < 2) {
            StageRenderer.mapData[loopIndex + offset] = (byte) (value >> loopIndex * 8 & 0xFF);
            loopIndex++;
        }
    }

    /**
     * The emoji sheet is a grid 20 icons wide with a 24-pixel pitch, and each icon is copied as
     * 22x22. For example, index 45 is column 5, row 2, with source (120,48)-(142,70).
     */
    public static final void drawIcon(Canvas canvas, int x, int y, int index) {
        canvas.drawBitmap(emojiSprites, new Rect(index % 20 * 24, index / 20 * 24, index % 20 * 24 + 22, index / 20 * 24 + 22), new Rect(x, y, x + 22, y + 22), paint);
    }

    /**
     * Passing outline 0 selects the shadow style in the full drawText.
     */
    public static void drawText(Canvas canvas, int x, int y, String text, int fill) {
        drawText(canvas, x, y, text, fill, 0);
    }

    /**
     * The resource is read into the caller's buffer until it is full or the stream ends. On an
     * exception the stream is closed and the error is dropped, so the caller gets no signal.
     */
    public static void loadRawResource(String name, byte[] buffer) {
        // getIdentifier resolves the name in the raw folder of packageName.
        int id = resources.getIdentifier(name, "raw", packageName);
        InputStream is = null;
        try {
            is = resources.openRawResource(id);
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the loop keeps going until the buffer is
            // full or read returns 0 or -1. Bytes beyond the buffer length are never read.
            while (off < buffer.length && (n = is.read(buffer, off, buffer.length - off)) > 0) {
                off += n;
            }
            is.close();
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Clears all 256 bytes first, so fields this version does not write stay zero. Layout,
     * little-endian: flag at 0, shorts at 1-8, scoreA at 9-24, statGrowth at 25-36, equipSlots at
     * 37-44, skillExp at 45-60, ints at 62-73, spellLevels at 82-97, itemIds at 100-123, tile
     * phases at 124-135, tile states at 136-159, spells at 192-199 and the name from 200.
     */
    public static void saveSlot(Character character, int cell) {
        for (int i = 0; i < 256; i++) {
            cellTable[cell][i] = 0;
        }
        // A turnState of -1 marks an empty party position. It is written as an empty record
        // instead of a character.
        if (character.turnState != -1) {
            setCellByte(cell, 0, (byte) 1);
            setCellShort(cell, 1, character.turnState);
            setCellShort(cell, 3, character.level);
            // maxHp and the scoreA entries are cast to short, so values outside -32768 to 32767
            // wrap when stored.
            setCellShort(cell, 5, (short) character.maxHp);
            setCellShort(cell, 7, character.exp);

            for (int i = 0; i < 8; i++) {
                setCellShort(cell, i * 2 + 9, (short) character.scoreA[i]);
            }
            for (int i = 0; i < 6; i++) {
                setCellShort(cell, i * 2 + 25, character.statGrowth[i]);
            }
            for (int i = 0; i < 8; i++) {
                setCellByte(cell, i + 37, character.equipSlots[i]);
            }
            for (int i = 0; i < 8; i++) {
                setCellShort(cell, i * 2 + 45, character.skillExp[i]);
            }
            setCellByte(cell, 61, character.element);
            setCellInt(cell, 62, character.knockoutTimer);
            setCellInt(cell, 66, character.spCurrent);
            setCellInt(cell, 70, character.spMax);
            setCellByte(cell, 74, character.rankIndex);
            setCellShort(cell, 75, character.tacticsPoints);
            setCellByte(cell, 77, character.classId);
            setCellByte(cell, 78, character.faceId);
            setCellByte(cell, 79, character.weaponType);
            setCellByte(cell, 80, character.stance);
            setCellByte(cell, 81, character.mood);

            for (int i = 0; i < 8; i++) {
                setCellShort(cell, i * 2 + 82, character.spellLevels[i]);
            }

            setCellByte(cell, 98, character.formation);
            setCellByte(cell, 99, character.frontRow);

            for (int i = 0; i < 12; i++) {
                setCellShort(cell, i * 2 + 100, character.itemIds[i]);
            }
            for (int i = 0; i < 12; i++) {
                setCellByte(cell, i + 124, character.tiles[i].phase);
            }
            for (int i = 0; i < 12; i++) {
                setCellShort(cell, i * 2 + 136, character.tiles[i].state);
            }
            for (int i = 0; i < 8; i++) {
                setCellByte(cell, i + 192, character.spells[i]);
            }

            // The name is stored as raw bytes and cut to 44, so bytes 244-255 always stay zero.
            // loadSlot and getCellName count on that zero padding.
            byte[] bytes = character.name.getBytes();
            int length = bytes.length;
            if (length > 44) {
                length = 44;
            }
            for (int i = 0; i < length; i++) {
                setCellByte(cell, i + 200, bytes[i]);
            }
        } else {
            // Same empty marker as clearCell: a flag of 0 and an id of -1.
            setCellByte(cell, 0, (byte) 0);
            setCellShort(cell, 1, (short) -1);
        }
    }

    /**
     * Averages the word at column 112 of charData over the positive ids found in the first 7 words
     * of objectData row cell. Integer division truncates the result, and it is 0 when no id is
     * positive.
     */
    public static int averageCellValue(int cell) {
        int specialCell = 999;
        // The listed stages are 168, 174, 175, 160-162, 176-179 and 228-232. For these the fixed
        // value 999 is returned without looking at the row.
        if (stage == 168 || stage == 174 || stage == 175 || (stage >= 0xE4 && stage <= 0xE8) || (stage >= 0xB0 && stage <= 0xB3) || (stage >= 0xA0 && stage <= 0xA2)) {
            return specialCell;
        }
        int sum = 0;
        int count = 0;
        for (int i = 0; i < 7; i++) {
            short id = getWordFromBuffer(cell, i);
            if (id > 0) {
                count++;
                sum += getWordAt(id, 112);
            }
        }
        // For example, ids 5, 0 and 8 whose values are 10 and 21 give count 2 and (10 + 21) / 2 =
        // 15.
        return count > 0 ? sum / count : 0;
    }

    /**
     * Adds 256 to negative bytes, so the result is always 0-255.
     */
    public static short getMapShort(int row, int col) {
        int value = charData[row * 256 + col];
        if (value < 0) {
            value += 256;
        }
        return (short) value;
    }

    /**
     * Releases every texture slot that Graphics tracks, from 0 to textureIds.length - 1.
     */
    public static void updateWindows() {
        for (int i = 0; i < Graphics.textureIds.length; i++) {
            Graphics.releaseTexture(i);
        }
    }

    /**
     * Draws three 3x3 squares 6 pixels apart. A black copy comes first, shifted one pixel right
     * and down, and then the colored copy on top, which makes a drop shadow.
     */
    public static void drawOutlineBox(Canvas canvas, int x, int y, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-16777216);
        for (int i = 0; i < 3; i++) {
            canvas.drawRect(new Rect(i * 6 + x + 3, y + 9, i * 6 + x + 6, y + 12), paint);
        }
        // The color is taken as 24-bit RGB and forced to full alpha by OR-ing in 0xFF000000.
        paint.setColor(-16777216 | color);
        for (int i = 0; i < 3; i++) {
            canvas.drawRect(new Rect(i * 6 + x + 2, y + 8, i * 6 + x + 5, y + 11), paint);
        }
    }

    /**
     * Draws ASCII text from the number sheet, which is 32 sprites of 16 pixels per row. row picks
     * a 32-pixel band of that sheet, so several styles of the same glyphs can share it.
     */
    public static final void drawBitmapText(Canvas canvas, int x, int y, String text, int row) {
        byte[] bytes = text.getBytes();
        for (int i = 0; i < text.length(); i++) {
            int spriteIndex = -1;
            int advance = 16;
            // Digits map to sprites 0-9 and A-Z to 10-35, so 'C' (67) becomes 12. The listed
            // punctuation takes 36-50, and any other byte, lowercase letters included, gets no
            // sprite.
            if (bytes[i] >= 48 && bytes[i] <= 57) {
                spriteIndex = bytes[i] - 48;
            } else if (bytes[i] >= 65 && bytes[i] <= 90) {
                spriteIndex = bytes[i] - 55;
            } else if (bytes[i] == 47) {
                spriteIndex = 36;
            } else if (bytes[i] == 45) {
                spriteIndex = 37;
            } else if (bytes[i] == 63) {
                spriteIndex = 38;
            } else if (bytes[i] == 126) {
                spriteIndex = 39;
            } else if (bytes[i] == 42) {
                spriteIndex = 40;
            } else if (bytes[i] == 43) {
                spriteIndex = 41;
            } else if (bytes[i] == 60) {
                spriteIndex = 42;
            } else if (bytes[i] == 62) {
                spriteIndex = 43;
            } else if (bytes[i] == 46) {
                // The full stop is the only glyph with an 8-pixel advance.
                spriteIndex = 44;
                advance = 8;
            } else if (bytes[i] == 37) {
                spriteIndex = 45;
            } else if (bytes[i] == 40) {
                spriteIndex = 46;
            } else if (bytes[i] == 41) {
                spriteIndex = 47;
            } else if (bytes[i] == 58) {
                spriteIndex = 48;
            } else if (bytes[i] == 94) {
                spriteIndex = 49;
            } else if (bytes[i] == 33) {
                spriteIndex = 50;
            }
            // A character with no sprite leaves a 12-pixel gap and draws nothing.
            if (spriteIndex < 0) {
                x += 12;
            } else {
                // For example, sprite 12 with row 1 reads source (192,32)-(208,48).
                int srcX = spriteIndex % 32 * 16;
                int srcY = spriteIndex / 32 * 16 + row * 32;
                canvas.drawBitmap(numberSprites, new Rect(srcX, srcY, srcX + 16, srcY + 16), new Rect(x, y, x + 16, y + 16), paint);
                x += advance * 100 / 100;
            }
        }
    }

    /**
     * y is the top of the text, and the baseline is about 20 pixels lower. Colors are 24-bit RGB
     * made opaque here.
     */
    public static void drawText(Canvas canvas, int x, int y, String text, int fill, int outline) {
        if (outline != 0) {
            paint.setColor(-16777216 | outline);
            // Nine copies at x to x+2 and baseline y+20 to y+22 build a one-pixel outline around
            // the fill, which is drawn at the center (x+1, y+21).
            for (int i = 0; i < 9; i++) {
                canvas.drawText(text, i % 3 + x, y + 20 + i / 3, paint);
            }
            paint.setColor(-16777216 | fill);
            canvas.drawText(text, x + 1, y + 21, paint);
        } else {
            // With no outline, three black copies to the right and below form a shadow, and the
            // fill is drawn last at (x, y+20) so it sits on top.
            paint.setColor(-16777216);
            canvas.drawText(text, x + 1, y + 20, paint);
            canvas.drawText(text, x + 1, y + 21, paint);
            canvas.drawText(text, x, y + 21, paint);
            paint.setColor(-16777216 | fill);
            canvas.drawText(text, x, y + 20, paint);
        }
    }

    /**
     * Reads back the saveSlot layout. Flag byte 0 decides whether the character exists. If it is
     * zero, only turnState is set to -1 and the other fields keep their old values.
     */
    public static void loadSlot(Character character, int cell) {
        // Matches the 48 bytes read from offset 200, which saveSlot limits to 44 bytes followed by
        // zeros.
        byte[] nameBytes = new byte[48];
        if (cellTable[cell][0] != 0) {
            character.turnState = getCellShort(cell, 1);
            character.level = getCellShort(cell, 3);
            character.maxHp = getCellShort(cell, 5);
            character.exp = getCellShort(cell, 7);
            for (int i = 0; i < 8; i++) {
                character.scoreA[i] = getCellShort(cell, i * 2 + 9);
            }
            for (int i = 0; i < 6; i++) {
                character.statGrowth[i] = getCellShort(cell, i * 2 + 25);
            }
            for (int i = 0; i < 8; i++) {
                character.equipSlots[i] = cellTable[cell][i + 37];
            }
            for (int i = 0; i < 8; i++) {
                character.skillExp[i] = getCellShort(cell, i * 2 + 45);
            }
            character.element = cellTable[cell][61];
            character.knockoutTimer = getCellInt(cell, 62);
            character.spCurrent = getCellInt(cell, 66);
            character.spMax = getCellInt(cell, 70);
            character.rankIndex = cellTable[cell][74];
            character.tacticsPoints = getCellShort(cell, 75);
            character.classId = cellTable[cell][77];
            character.faceId = cellTable[cell][78];
            character.weaponType = cellTable[cell][79];
            character.stance = cellTable[cell][80];
            character.mood = cellTable[cell][81];
            for (int i = 0; i < 8; i++) {
                character.spellLevels[i] = getCellShort(cell, i * 2 + 82);
            }
            character.formation = cellTable[cell][98];
            character.frontRow = cellTable[cell][99];
            for (int i = 0; i < 12; i++) {
                character.itemIds[i] = getCellShort(cell, i * 2 + 100);
            }
            for (int i = 0; i < 12; i++) {
                character.tiles[i].phase = cellTable[cell][i + 124];
            }
            for (int i = 0; i < 12; i++) {
                character.tiles[i].state = getCellShort(cell, i * 2 + 136);
            }
            for (int i = 0; i < 8; i++) {
                character.spells[i] = cellTable[cell][i + 192];
            }
            // The name length is the count of non-zero bytes. Because saveSlot pads the name with
            // zeros, this equals the stored byte length.
            int loopCount = 0;
            for (int i = 0; i < 48; i++) {
                nameBytes[i] = cellTable[cell][i + 200];
                if (nameBytes[i] != 0) {
                    loopCount++;
                }
            }
            character.name = new String(nameBytes, 0, loopCount);
        } else {
            character.turnState = -1;
        }
    }

    /**
     * Wall-clock milliseconds.
     */
    public static final long now() {
        return System.currentTimeMillis();
    }

    /**
     * Reads two unsigned bytes low first. For example, 0x2C then 0x01 gives 300, while FF FF gives
     * -1 after the short cast.
     */
    public static short getWordAt(int row, int col) {
        shortTmp[0] = charData[row * 256 + col];
        if (shortTmp[0] < 0) {
            shortTmp[0] += 256;
        }
        shortTmp[1] = charData[row * 256 + col + 1];
        if (shortTmp[1] < 0) {
            shortTmp[1] += 256;
        }
        return (short) (shortTmp[1] << 8 | shortTmp[0]);
    }

    /**
     * Clears pendingEvent and returns true only when id matches, so each pending event is consumed
     * once. An id of 0 also matches when nothing is pending.
     */
    public static boolean consumeFlag(int id) {
        boolean matched = false;
        if (id == pendingEvent) {
            pendingEvent = 0;
            matched = true;
        }
        return matched;
    }

    /**
     * Four unsigned bytes low first, the same layout that setCellInt writes.
     */
    public static int getIntAt(int row, int col) {
        loopIndex = 0;
        while (loopIndex < 4) {
            intTmp[loopIndex] = charData[row * 256 + col + loopIndex];
            if (intTmp[loopIndex] < 0) {
                intTmp[loopIndex] += 256;
            }
            loopIndex++;
        }
        return intTmp[0] | intTmp[1] << 8 | intTmp[2] << 16 | intTmp[3] << 24;
    }

    /**
     * Call before a new game. It sets counters to zero, tables to their fresh values, and all
     * players, battle units and sprites to new objects.
     */
    public static void resetAll() {
        int i;

        shakeCount = 0;
        dropCount = 0;
        stage = 0;
        mode = 0;
        coins = 0;
        activeCount = 0;
        chainCount = 0;
        chainLevel = 0;
        lives = 0;
        // 13 is the same value that saveState writes as the first byte of the save image.
        saveVersion = 13;
        rank = 0;
        level = 0;
        combo = 0;
        nextPiece = 0;
        nextPieceRot = 0;
        nextPieceType = 0;
        elapsedTime = 0L;
        lastKey = 0;
        hintCount = 0;
        tickCounter = 0;
        // The score starts from StageRenderer.randomBelow(16777216), not from zero.
        score = StageRenderer.randomBelow(16777216);
        spareCount = 0;
        flag = 0;
        count = 0;
        averageLevel = 0;
        bonus = 0;

        for (i = 0; i < 16; i++) {
            activeSlots[i] = -1;
            stats[i] = 0;
        }

        // Each of the 32 rows is zeroed, then bytes 0-12 are copied from ShopScreen.byteTable, so
        // bytes 13-15 stay zero.
        for (i = 0; i < 32; i++) {
            int j;

            for (j = 0; j < 16; j++) {
                bigTable[i][j] = 0;
            }

            for (j = 0; j < 13; j++) {
                bigTable[i][j] = ShopScreen.byteTable[i][j];
            }
        }

        for (i = 0; i < 64; i++) {
            byte[] pBuf = lineBuf;
            byte[] tBuf = moveCounts;
            byte[] rBuf = extraBuf;
            boardFlags[i] = 0;
            rBuf[i] = 0;
            tBuf[i] = 0;
            pBuf[i] = 0;
        }

        for (i = 0; i < 64; i++) {
            for (int j = 0; j < 2; j++) {
                pairFlags[j][i] = 0;
            }
        }

        for (i = 0; i < 256; i++) {
            byte[] wBuf = flags;
            flagsB[i] = 0;
            wBuf[i] = 0;
        }

        for (i = 0; i < 500; i++) {
            byte[] mBuf = messages;
            messagesB[i] = 0;
            mBuf[i] = 0;
        }

        // weightsB starts at 1 while weights starts at 0.
        for (i = 0; i < 512; i++) {
            weights[i] = 0;
            weightsB[i] = 1;
        }

        for (i = 0; i < 128; i++) {
            scores[i] = -1;
            cellAttrs[i] = 0;
            wallTypes[i] = 0;
        }

        // Puts every record in cellTable, 0-111, into the empty state with id -1.
        for (i = 0; i < 112; i++) {
            clearCell(i);
        }

        for (i = 0; i < 16; i++) {
            counters[i] = 0;
        }

        for (i = 0; i < 64; i++) {
            shortTable[i] = 0;
            hitFlags[i] = 0;
            tilesB[i] = 0;
        }

        for (i = 0; i < 10240; i++) {
            bigBuffer[i] = 0;
        }

        for (i = 0; i < 8; i++) {
            heights[i] = 0;
        }

        for (i = 0; i < 10; i++) {
            timers[i] = 0;
        }

        for (i = 0; i < 48; i++) {
            nameBuf[i] = 0;
        }

        // Only texture slots 100-319 are released here.
        for (i = 100; i < 320; i++) {
            Graphics.releaseTexture(i);
        }

        // The old objects are dropped and System.gc is requested before the new ones are built.
        // Each pass does this for one array.
        for (i = 0; i < 12; i++) {
            players[i] = null;
        }

        System.gc();

        for (i = 0; i < 12; i++) {
            players[i] = new Character();
        }

        for (i = 0; i < 16; i++) {
            BattleController.battleUnits[i] = null;
        }

        System.gc();

        for (i = 0; i < 16; i++) {
            BattleController.battleUnits[i] = new CombatUnit();
        }

        for (i = 0; i < 192; i++) {
            sprites[i] = null;
        }

        System.gc();

        for (i = 0; i < 192; i++) {
            sprites[i] = new AnimationFrame();
        }

        // timeLimit restarts at 200, and flags[40] is the only flag set to 1.
        timeLimit = 200;
        flags[40] = 1;
        Graphics.clearCaches();
        EffectManager.clean();

        // Only sprites 0-127 get a configuration from GameDataTables2.characters columns 0-5.
        // Sprites 128-191 keep what the AnimationFrame constructor gives them.
        for (i = 0; i < 128; i++) {
            sprites[i].configure(GameDataTables2.characters[i][0], GameDataTables2.characters[i][1], GameDataTables2.characters[i][2], GameDataTables2.characters[i][3], GameDataTables2.characters[i][4], GameDataTables2.characters[i][5]);
        }

        System.gc();
        // Start of the interval that saveState adds to elapsedTime.
        startTime = System.currentTimeMillis();
    }

    /**
     * Rebuilds activeSlots from the first four players whose turnState is at least 0, in index
     * order, and then updates averageLevel. action 1 gathers the party on the leader's spot and
     * action 99 places it in a row behind the leader; any other value only rebuilds.
     */
    public static void updateActivePlayers(int action) {
        int i;

        for (i = 0; i < 16; i++) {
            activeSlots[i] = -1;
        }

        int slot = 0;

        for (i = 0; i < 4; i++) {
            if (players[i].turnState >= 0) {
                activeSlots[slot] = (byte) i;
                slot++;
            }
        }

        activeCount = slot;

        updateAverage();

        // Needs at least one present player, because activeSlots[0] is used as an index into
        // players.
        if (action == 1) {
            players[activeSlots[0]].pendingAction = -1;

            for (i = 1; i < activeCount; i++) {
                // Every other member takes the first active member's grid position, so the party
                // stands on one tile.
                players[activeSlots[i]].gridX = players[activeSlots[0]].gridX;
                players[activeSlots[i]].gridY = players[activeSlots[0]].gridY;
                players[activeSlots[i]].gridZ = players[activeSlots[0]].gridZ;
                players[activeSlots[i]].pendingAction = -1;
            }
        } else if (action == 99) {
            // These checks use turnState > 0, so a member with turnState 0 keeps its position. For
            // example, a leader at (5,7) puts players 1, 2 and 3 at (4,8), (5,8) and (6,8), all
            // with gridZ 1.
            if (players[1].turnState > 0) {
                players[1].gridX = players[0].gridX - 1;
                players[1].gridY = players[0].gridY + 1;
                players[1].gridZ = 1;
            }

            if (players[2].turnState > 0) {
                players[2].gridX = players[0].gridX;
                players[2].gridY = players[0].gridY + 1;
                players[2].gridZ = 1;
            }

            if (players[3].turnState > 0) {
                players[3].gridX = players[0].gridX + 1;
                players[3].gridY = players[0].gridY + 1;
                players[3].gridZ = 1;
            }

            for (i = 0; i < 4; i++) {
                if (players[i].turnState >= 0) {
                    players[i].pendingAction = -1;
                }
            }
        }

        i = 0;

        int j;

        // Counts present members whose knockoutTimer is positive.
        for (j = 0; j < 4; j++) {
            if (players[j].turnState >= 0 && players[j].knockoutTimer > 0) {
                i++;
            }
        }

        // Nobody left standing: revive the leader with 1 HP
        if (i == 0) {
            players[0].knockoutTimer = 1;
            players[0].loadTextures(1);
        }
    }

    /**
     * Id rules: 0 is the leader, a negative id gives "", and an id of 1000 or more indexes
     * nameTable at id - 1000. Any other id goes through characters[id][6], and that result follows
     * the same 1000 split.
     */
    public static String getNameOf(int id) {
        new String();
        byte[] nameBytes = new byte[48];
        String name;
        if (id == 0) {
            name = players[0].name;
        } else if (id < 0) {
            name = "";
        } else if (id >= 1000) {
            name = GameDataTables2.nameTable[id - 1000];
        } else {
            // Column 6 of characters gives the id that the name is looked up by.
            short statId = GameDataTables2.characters[id][6];
            if (statId < 1000) {
                // First choice is a party member whose turnState equals statId.
                for (int i = 0; i < 12; i++) {
                    if (players[i].turnState == statId) {
                        return players[i].name;
                    }
                }

                // Next choice is a stored record in cellTable rows 12-111 whose id short equals
                // statId. Its name is read in the same way as in getCellName.
                for (int i = 12; i < 112; i++) {
                    if (getCellShort(i, 1) == statId) {
                        int loopCount = 0;
                        for (int bi = 0; bi < 48; bi++) {
                            nameBytes[bi] = cellTable[i][bi + 200];
                            if (nameBytes[bi] != 0) {
                                loopCount++;
                            }
                        }
                        return new String(nameBytes, 0, loopCount);
                    }
                }

                // Failing both, the name is built from the eight charData bytes at columns 100-107
                // of row statId. Each non-zero byte b adds character b - 1 of the fixed string, so
                // a byte of 3 adds its third character.
                name = "";
                for (int k = 0; k < 8; k++) {
                    if (getMapByte(statId, k + 100) != 0) {
                        name = new StringBuilder(String.valueOf(name)).append("\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f".charAt(getMapByte(statId, k + 100) - 1)).toString();
                    }
                }

                // The marker pair 13, 13 replaces the built name with presetNames entry
                // (third byte - 13). For example, a third byte of 15 gives entry 2.
                if (getMapByte(statId, 100) == 13 && getMapByte(statId, 101) == 13) {
                    name = GameDataTables2.presetNames[getMapByte(statId, 102) - 13];
                }

                return name;
            }
            // An id of 1000 or more from column 6 indexes nameTable, as a direct id does.
            name = GameDataTables2.nameTable[statId - 1000];
        }
        return name;
    }

    /**
     * Row r and word c start at byte r * 20 + c * 2. For example, row 3, word 2 is bytes 64-65,
     * read low first.
     */
    public static short getWordFromBuffer(int row, int col) {
        shortTmp[0] = objectData[row * 20 + col * 2];
        if (shortTmp[0] < 0) {
            shortTmp[0] += 256;
        }
        shortTmp[1] = objectData[row * 20 + col * 2 + 1];
        if (shortTmp[1] < 0) {
            shortTmp[1] += 256;
        }
        return (short) (shortTmp[1] << 8 | shortTmp[0]);
    }

    /**
     * With centering on, a screen taller than 480 gets a 480-pixel band centered in it. For
     * example, a height of 800 gives a margin of 160, so the parameters are (bgId, 1.0, 0, 640, 0,
     * 160).
     */
    public static void drawBoard() {
        if (settings[7] == 1 && screenMode == 2 && screenHeight > 480) {
            Graphics.setScreenParams(bgId, 1.0f, 0, screenHeight - (screenHeight - 480) / 2, 0, (screenHeight - 480) / 2);
        } else {
            Graphics.setScreenParams(bgId, 1.0f, 0, screenHeight, 0, 0);
        }
    }

    /**
     * Turns the unset marker -1 into 0. Any other value is returned as it is.
     */
    public static short getTimer(int id) {
        return scores[id] == -1 ? 0 : scores[id];
    }

    /**
     * Applies the same 480-pixel centering as drawBoard, here to the foreground sprite's position
     * and offset.
     */
    public static void drawSprite() {
        if (settings[7] == 1 && screenMode == 2 && screenHeight > 480) {
            Graphics.setScreenParams(fgId, scale, spriteX, screenHeight - spriteOffset - (screenHeight - 480) / 2, spriteY, spriteZ + (screenHeight - 480) / 2);
        } else {
            Graphics.setScreenParams(fgId, scale, spriteX, screenHeight - spriteOffset, spriteY, spriteZ);
        }
    }

    /**
     * Swaps only the references in players, so both objects keep all their data.
     */
    public static void swapPlayers(int a, int b) {
        Character temp = new Character();
        temp = players[a];
        players[a] = players[b];
        players[b] = temp;
    }

    public static byte getSaveByte(int offset) {
        return StageRenderer.mapData[offset];
    }

    public static void clearCounters() {
        touchX = 0;
        touchY = 0;
        pendingEvent = 0;
    }

    /**
     * Called by ScriptRunner.startScript at the start of every script. It changes no state.
     */
    public static void beginEvent() {
    }

    /**
     * When settings[8] is 0 every write stores -1, so getTimer reads 0 while timers are off.
     * Values are cast to short.
     */
    public static void setTimer(int id, int value) {
        scores[id] = (short) (settings[8] == 0 ? -1 : value);
    }

    /**
     * Two unsigned bytes from StageRenderer.mapData, low first, the inverse of setSaveShort.
     */
    public static short getSaveShort(int offset) {
        loopIndex = 0;
        while (loopIndex < 2) {
            shortTmp[loopIndex] = StageRenderer.mapData[loopIndex + offset];
            if (shortTmp[loopIndex] < 0) {
                shortTmp[loopIndex] += 256;
            }
            loopIndex++;
        }
        return (short) (shortTmp[0] | shortTmp[1] << 8);
    }

    /**
     * Averages the level of present, non-knocked-out members among the first four, with integer
     * division. For example, levels 10 and 13 give 11. The result is 0 when nobody qualifies.
     */
    public static void updateAverage() {
        averageLevel = 0;
        int i = 0;
        for (int j = 0; j < 4; j++) {
            if (players[j].turnState >= 0 && players[j].knockoutTimer > 0) {
                averageLevel += players[j].level;
                i++;
            }
        }
        if (i > 0) {
            averageLevel /= i;
            return;
        }
        averageLevel = 0;
    }

    /**
     * Writes four bytes low first into StageRenderer.mapData.
     */
    public static void setSaveInt(int offset, int value) {
        loopIndex = 0;
        while (loopIndex < 4) {
            StageRenderer.mapData[loopIndex + offset] = (byte) (value >> loopIndex * 8 & 0xFF);
            loopIndex++;
        }
    }

    /**
     * Reads back the layout of setSaveInt.
     */
    public static int getSaveInt(int offset) {
        loopIndex = 0;
        while (loopIndex < 4) {
            intTmp[loopIndex] = StageRenderer.mapData[loopIndex + offset];
            if (intTmp[loopIndex] < 0) {
                intTmp[loopIndex] += 256;
            }
            loopIndex++;
        }
        return intTmp[0] | intTmp[1] << 8 | intTmp[2] << 16 | intTmp[3] << 24;
    }

    /**
     * Reads two bytes low first. FF FF comes back as -1, which the free-slot searches use as the
     * empty marker.
     */
    public static short getCellShort(int cell, int offset) {
        loopIndex = 0;
        while (loopIndex < 2) {
            shortTmp[loopIndex] = cellTable[cell][loopIndex + offset];
            if (shortTmp[loopIndex] < 0) {
                shortTmp[loopIndex] += 256;
            }
            loopIndex++;
        }
        return (short) (shortTmp[0] | shortTmp[1] << 8);
    }

    /**
     * Moves present members, those with turnState at least 0, ahead of absent ones among the first
     * four. For example, [absent, A, B, C] becomes [A, B, C, absent] after three swaps. When any
     * swap happens, updateActivePlayers(1) rebuilds activeSlots and regroups the party.
     */
    public static void sortPlayers() {
        Character temp = new Character();
        int reorders = 0;

        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (players[i].turnState < 0
                        && players[j].turnState >= 0) {
                    temp = players[i];
                    players[i] = players[j];
                    players[j] = temp;
                    reorders++;
                }
            }
        }

        if (reorders > 0) {
            updateActivePlayers(1);
        }
    }

    /**
     * Runs only when position 1 is empty or not in the front row. It swaps the first present
     * front-row member of all 12, searching from index 0 upward (so possibly the leader), into
     * position 1, and updates the average after the swap.
     */
    public static void selectActivePlayer() {
        if (players[1].turnState < 0 || players[1].frontRow != 1) {
            Character temp = new Character();

            int swapIndex = -1;
            for (int i = 0; i < 12; i++) {
                if (players[i].turnState >= 0 && players[i].frontRow == 1) {
                    swapIndex = i;

                    break;
                }
            }

            if (swapIndex != -1) {
                temp = players[swapIndex];
                players[swapIndex] = players[1];
                players[1] = temp;
                updateAverage();
            }

        }
    }

    /**
     * Leaves the record empty: flag 0, id FF FF (read as -1) and zeros in bytes 3-255.
     */
    public static void clearCell(int cell) {
        setCellByte(cell, 0, (byte) 0);
        setCellShort(cell, 1, (short) -1);
        for (int offset = 3; offset <= 255; offset++) {
            setCellByte(cell, offset, (byte) 0);
        }
    }

    /**
     * Builds a new character with Character.initialize(slot, 0), stores it in record cell and then
     * resets the temporary object. Only the record bytes remain, since the object is not put into
     * players.
     */
    public static void loadPlayer(int slot, int cell) {
        Character character = new Character();
        character.initialize(slot, 0);
        saveSlot(character, cell);
        character.reset();
        System.gc();
    }

    /**
     * The id short at bytes 1-2, which is -1 for an empty record.
     */
    public static int getCellId(int cell) {
        return getCellShort(cell, 1);
    }

    /**
     * Four bytes low first from a cell record, the inverse of setCellInt.
     */
    private static int getCellInt(int cell, int offset) {
        loopIndex = 0;
        while (loopIndex < 4) {
            intTmp[loopIndex] = cellTable[cell][loopIndex + offset];
            if (intTmp[loopIndex] < 0) {
                intTmp[loopIndex] += 256;
            }
            loopIndex++;
        }
        return intTmp[0] | intTmp[1] << 8 | intTmp[2] << 16 | intTmp[3] << 24;
    }

    /**
     * Marks all 128 timer entries unset and then calls refresh on each present member of all 12
     * players.
     */
    public static void resetScores() {
        for (int i = 0; i < 128; i++) {
            scores[i] = -1;
        }

        for (int i = 0; i < 12; i++) {
            if (players[i].turnState >= 0) {
                players[i].refresh();
            }
        }
    }

    /**
     * Byte 77 is where saveSlot stores classId.
     */
    public static int getCellType(int cell) {
        return cellTable[cell][77];
    }

    /**
     * Reads the eight bytes at offsets 10-17 that saveState fills with elapsedTime. The scratch
     * values are longs, so the shifts of 32 and above keep their bits; with int values those
     * shifts would wrap.
     */
    public static long getSaveLong() {
        loopIndex = 0;
        while (loopIndex < 8) {
            longTmp[loopIndex] = StageRenderer.mapData[loopIndex + 10];
            if (longTmp[loopIndex] < 0L) {
                longTmp[loopIndex] += 256L;
            }
            loopIndex++;
        }
        return longTmp[0] | longTmp[1] << 8 | longTmp[2] << 16 | longTmp[3] << 24 | longTmp[4] << 32 | longTmp[5] << 40 | longTmp[6] << 48 | longTmp[7] << 56;
    }

    /**
     * Reads bytes 200-247 of a record, with the length taken as the count of non-zero bytes.
     */
    public static String getCellName(int cell) {
        byte[] nameBytes = new byte[48];
        int loopCount = 0;
        for (int i = 0; i < 48; i++) {
            nameBytes[i] = cellTable[cell][i + 200];
            if (nameBytes[i] != 0) {
                loopCount++;
            }
        }
        return new String(nameBytes, 0, loopCount);
    }

    /**
     * Builds the whole save image in StageRenderer.mapData, which needs at least 65536 bytes
     * because that is how many are cleared. Offsets that are not written stay zero.
     */
    public static void saveState() {
        for (int i = 0; i < 65536; i++) {
            StageRenderer.mapData[i] = 0;
        }

        // Adds the time since startTime and restarts the interval. For example, a startTime of
        // 1000, a current time of 4000 and an elapsedTime of 500 give an elapsedTime of 3500.
        elapsedTime += System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();

        // Players 0-11 are packed into cellTable records 0-11 first, so the later copy of
        // cellTable holds the current party.
        for (int i = 0; i < 12; i++) {
            saveSlot(players[i], i);
        }

        // Header: the first byte holds 13 and the second holds the leader's classId. The leader's
        // grid position goes in the shorts at 4-9.
        StageRenderer.mapData[0] = 13;
        byte classId = players[0].classId;
        StageRenderer.mapData[1] = classId;

        setSaveShort(2, stage);
        setSaveShort(4, (short) players[0].gridX);
        setSaveShort(6, (short) players[0].gridY);
        setSaveShort(8, (short) players[0].gridZ);

        long timeTotal = elapsedTime;
        loopIndex = 0;
        while (loopIndex < 8) {
            StageRenderer.mapData[loopIndex + 10] = (byte) (timeTotal >> loopIndex * 8 & 0xFF);
            loopIndex++;
        }

        setSaveInt(18, lives);
        setSaveInt(22, timeLimit);
        setSaveInt(26, coins);
        setSaveInt(30, rank);
        setSaveInt(34, level);

        // flags is split: entries 0-79 go to 166-245, and entries 80-255 go to 2304-2479.
        for (int i = 0; i < 80; i++) {
            byte value = flags[i];
            StageRenderer.mapData[i + 166] = value;
        }
        for (int i = 0; i < 500; i++) {
            byte value = messages[i];
            StageRenderer.mapData[i + 246] = value;
        }
        for (int i = 0; i < 16; i++) {
            setSaveShort(i * 2 + 746, counters[i]);
        }
        for (int i = 0; i < 128; i++) {
            byte value = cellAttrs[i];
            StageRenderer.mapData[i + 778] = value;
        }

        byte modeValue = mode;
        StageRenderer.mapData[906] = modeValue;

        // Bytes 907-1000 are never written and stay zero.
        setSaveInt(1001, score);

        byte extraValue = players[0].styleIndex;
        StageRenderer.mapData[1005] = extraValue;

        setSaveShort(1006, nextPiece);
        setSaveShort(1008, nextPieceRot);
        setSaveShort(1010, nextPieceType);
        setSaveInt(1012, combo);

        byte lastKeyValue = lastKey;
        StageRenderer.mapData[1016] = lastKeyValue;

        byte flagValue = flag;
        StageRenderer.mapData[1017] = flagValue;

        setSaveInt(1018, count);
        setSaveShort(1022, bonus);

        // Four 256-byte blocks at 1024, 1280, 1536 and 1792 hold the short fields of sprites
        // 0-127, followed by one byte each at 2048 and 2176.
        for (int i = 0; i < 128; i++) {
            setSaveShort(i * 2 + 1024, (short) sprites[i].animId);
        }
        for (int i = 0; i < 128; i++) {
            setSaveShort(i * 2 + 1280, (short) sprites[i].countY);
        }
        for (int i = 0; i < 128; i++) {
            setSaveShort(i * 2 + 1536, (short) sprites[i].countX);
        }
        for (int i = 0; i < 128; i++) {
            setSaveShort(i * 2 + 1792, (short) sprites[i].spriteId);
        }
        for (int i = 0; i < 128; i++) {
            byte frameValue = sprites[i].frameIndex;
            StageRenderer.mapData[i + 2048] = frameValue;
        }
        for (int i = 0; i < 128; i++) {
            byte value = (byte) sprites[i].direction;
            StageRenderer.mapData[i + 2176] = value;
        }
        for (int i = 0; i < 176; i++) {
            byte value = flags[i + 80];
            StageRenderer.mapData[i + 2304] = value;
        }
        for (int i = 0; i < 8; i++) {
            setSaveShort(i * 2 + 2480, heights[i]);
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 16; j++) {
                byte value = bigTable[i][j];
                StageRenderer.mapData[i * 16 + 2496 + j] = value;
            }
        }
        for (int i = 0; i < 64; i++) {
            byte value = lineBuf[i];
            StageRenderer.mapData[i + 3072] = value;
        }
        for (int i = 0; i < 64; i++) {
            byte value = wallTypes[i];
            StageRenderer.mapData[i + 3136] = value;
        }
        for (int i = 0; i < 64; i++) {
            byte value = moveCounts[i];
            StageRenderer.mapData[i + 3200] = value;
        }
        for (int i = 0; i < 16; i++) {
            byte value = stats[i];
            StageRenderer.mapData[i + 3264] = value;
        }
        for (int i = 0; i < 64; i++) {
            byte value = extraBuf[i];
            StageRenderer.mapData[i + 3328] = value;
        }
        for (int i = 0; i < 64; i++) {
            byte value = pairFlags[0][i];
            StageRenderer.mapData[i + 3392] = value;
        }
        for (int i = 0; i < 64; i++) {
            byte value = pairFlags[1][i];
            StageRenderer.mapData[i + 3456] = value;
        }
        // weights fills 3520-4543, and bigBuffer follows directly at 4544-14783.
        for (int i = 0; i < 512; i++) {
            setSaveShort(i * 2 + 3520, weights[i]);
        }
        for (int i = 0; i < 10240; i++) {
            byte value = bigBuffer[i];
            StageRenderer.mapData[i + 4544] = value;
        }
        for (int i = 0; i < 64; i++) {
            setSaveShort(i * 2 + 14784, shortTable[i]);
        }
        for (int i = 0; i < 64; i++) {
            byte value = boardFlags[i];
            StageRenderer.mapData[i + 14912] = value;
        }
        for (int i = 0; i < 512; i++) {
            setSaveShort(i * 2 + 14976, weightsB[i]);
        }
        for (int i = 0; i < 64; i++) {
            byte value = hitFlags[i];
            StageRenderer.mapData[i + 16000] = value;
        }
        for (int i = 0; i < 64; i++) {
            byte value = tilesB[i];
            StageRenderer.mapData[i + 16064] = value;
        }

        setSaveShort(16128, tickCounter);

        for (int i = 0; i < 10; i++) {
            setSaveShort(i * 2 + 16130, timers[i]);
        }
        for (int i = 0; i < 256; i++) {
            byte value = flagsB[i];
            StageRenderer.mapData[i + 16150] = value;
        }
        for (int i = 0; i < 500; i++) {
            byte value = messagesB[i];
            StageRenderer.mapData[i + 16406] = value;
        }
        // wallTypes is split: entries 0-63 are saved at 3136 and entries 64-127 here at 16906.
        for (int i = 0; i < 64; i++) {
            byte value = wallTypes[i + 64];
            StageRenderer.mapData[i + 16906] = value;
        }
        for (int i = 0; i < 48; i++) {
            byte value = nameBuf[i];
            StageRenderer.mapData[i + 16970] = value;
        }
        for (int i = 0; i < 128; i++) {
            setSaveShort(i * 2 + 17018, scores[i]);
        }
        // Copy of the first 3068 bytes of the save image
        for (int i = 0; i <= 3067; i++) {
            // 17404 + 3068 = 20472, so the copy ends just below the cellTable area that begins at
            // 20480.
            StageRenderer.mapData[i + 17404] = StageRenderer.mapData[i];
        }
        // cellTable fills 20480-49151, 112 records of 256 bytes each.
        for (int i = 0; i < 112; i++) {
            for (int j = 0; j < 256; j++) {
                byte value = cellTable[i][j];
                StageRenderer.mapData[i * 256 + 20480 + j] = value;
            }
        }
    }

    /**
     * Reads back the offsets that saveState writes. The classId byte at offset 1 and the copy at
     * 17404 are not read here.
     */
    public static void loadState() {
        // saveVersion takes the header byte, which saveState sets to 13.
        saveVersion = StageRenderer.mapData[0];
        stage = getSaveShort(2);
        short gridX = getSaveShort(4);
        short gridY = getSaveShort(6);
        short gridZ = getSaveShort(8);
        elapsedTime = getSaveLong();

        lives = getSaveInt(18);
        timeLimit = getSaveInt(22);
        coins = getSaveInt(26);
        rank = getSaveInt(30);
        level = getSaveInt(34);

        for (int i = 0; i < 80; i++) {
            flags[i] = StageRenderer.mapData[i + 166];
        }
        for (int i = 0; i < 500; i++) {
            messages[i] = StageRenderer.mapData[i + 246];
        }
        for (int i = 0; i < 16; i++) {
            counters[i] = getSaveShort(i * 2 + 746);
        }
        for (int i = 0; i < 128; i++) {
            cellAttrs[i] = StageRenderer.mapData[i + 778];
        }

        mode = StageRenderer.mapData[906];
        score = getSaveInt(1001);
        // The byte at 1005 is passed only to the leader's loadFrom. The other players get -1.
        byte extraByte = StageRenderer.mapData[1005];
        nextPiece = getSaveShort(1006);
        nextPieceRot = getSaveShort(1008);
        nextPieceType = getSaveShort(1010);
        combo = getSaveInt(1012);
        lastKey = StageRenderer.mapData[1016];
        flag = StageRenderer.mapData[1017];
        count = getSaveInt(1018);
        bonus = getSaveShort(1022);

        for (int i = 0; i < 128; i++) {
            sprites[i].animId = getSaveShort(i * 2 + 1024);
        }
        for (int i = 0; i < 128; i++) {
            sprites[i].countY = getSaveShort(i * 2 + 1280);
        }
        for (int i = 0; i < 128; i++) {
            sprites[i].countX = getSaveShort(i * 2 + 1536);
        }
        for (int i = 0; i < 128; i++) {
            sprites[i].spriteId = getSaveShort(i * 2 + 1792);
        }
        for (int i = 0; i < 128; i++) {
            sprites[i].frameIndex = StageRenderer.mapData[i + 2048];
        }
        for (int i = 0; i < 128; i++) {
            sprites[i].direction = StageRenderer.mapData[i + 2176];
        }
        for (int i = 0; i < 176; i++) {
            flags[i + 80] = StageRenderer.mapData[i + 2304];
        }
        for (int i = 0; i < 8; i++) {
            heights[i] = getSaveShort(i * 2 + 2480);
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 16; j++) {
                bigTable[i][j] = StageRenderer.mapData[i * 16 + 2496 + j];
            }
        }
        // A saved animId of -9 is treated as an unset slot. The slot is rebuilt from its characters
        // defaults unless the default itself is -9.
        for (int i = 0; i < 128; i++) {
            if (sprites[i].animId == -9 && GameDataTables2.characters[i][1] != -9) {
                sprites[i].configure(GameDataTables2.characters[i][0], GameDataTables2.characters[i][1], GameDataTables2.characters[i][2], GameDataTables2.characters[i][3], GameDataTables2.characters[i][4], GameDataTables2.characters[i][5]);
            }
        }
        // Rows that were saved empty but have a non-zero default in ShopScreen.byteTable get their
        // first 13 bytes back from it.
        for (int i = 0; i < 32; i++) {
            if (bigTable[i][0] == 0 && ShopScreen.byteTable[i][0] != 0) {
                for (int j = 0; j < 13; j++) {
                    bigTable[i][j] = ShopScreen.byteTable[i][j];
                }
            }
        }
        for (int i = 0; i < 64; i++) {
            lineBuf[i] = StageRenderer.mapData[i + 3072];
        }
        for (int i = 0; i < 64; i++) {
            wallTypes[i] = StageRenderer.mapData[i + 3136];
        }
        for (int i = 0; i < 64; i++) {
            moveCounts[i] = StageRenderer.mapData[i + 3200];
        }
        for (int i = 0; i < 16; i++) {
            stats[i] = StageRenderer.mapData[i + 3264];
        }
        for (int i = 0; i < 64; i++) {
            extraBuf[i] = StageRenderer.mapData[i + 3328];
        }
        for (int i = 0; i < 64; i++) {
            pairFlags[0][i] = StageRenderer.mapData[i + 3392];
        }
        for (int i = 0; i < 64; i++) {
            pairFlags[1][i] = StageRenderer.mapData[i + 3456];
        }
        for (int i = 0; i < 512; i++) {
            weights[i] = getSaveShort(i * 2 + 3520);
        }
        for (int i = 0; i < 10240; i++) {
            bigBuffer[i] = StageRenderer.mapData[i + 4544];
        }
        for (int i = 0; i < 64; i++) {
            shortTable[i] = getSaveShort(i * 2 + 14784);
        }
        for (int i = 0; i < 64; i++) {
            boardFlags[i] = StageRenderer.mapData[i + 14912];
        }
        for (int i = 0; i < 512; i++) {
            weightsB[i] = getSaveShort(i * 2 + 14976);
        }
        for (int i = 0; i < 64; i++) {
            hitFlags[i] = StageRenderer.mapData[i + 16000];
        }
        for (int i = 0; i < 64; i++) {
            tilesB[i] = StageRenderer.mapData[i + 16064];
        }

        tickCounter = getSaveShort(16128);

        for (int i = 0; i < 10; i++) {
            timers[i] = getSaveShort(i * 2 + 16130);
        }
        for (int i = 0; i < 256; i++) {
            flagsB[i] = StageRenderer.mapData[i + 16150];
        }
        for (int i = 0; i < 500; i++) {
            messagesB[i] = StageRenderer.mapData[i + 16406];
        }
        for (int i = 0; i < 64; i++) {
            wallTypes[i + 64] = StageRenderer.mapData[i + 16906];
        }
        for (int i = 0; i < 48; i++) {
            nameBuf[i] = StageRenderer.mapData[i + 16970];
        }
        for (int i = 0; i < 128; i++) {
            scores[i] = getSaveShort(i * 2 + 17018);
        }
        for (int i = 0; i < 112; i++) {
            for (int j = 0; j < 256; j++) {
                cellTable[i][j] = StageRenderer.mapData[i * 256 + 20480 + j];
            }
        }
        // Players are rebuilt only after cellTable and every other table have been restored.
        for (int i = 0; i < 12; i++) {
            players[i].loadFrom(i, i == 0 ? (int) extraByte : -1);
        }

        // The saved leader position is set after loadFrom runs, so these values are the ones that
        // stay.
        players[0].gridX = gridX;
        players[0].gridY = gridY;
        players[0].gridZ = gridZ;
        // Action 1 places every party member on the leader's restored tile.
        updateActivePlayers(1);

        // With timers off, every timer is cleared to unset and present players are refreshed.
        if (settings[8] == 0) {
            resetScores();
        }
    }

    /**
     * Searches records 12-19 for the -1 id. When none is free it returns 19, the last index of
     * that range, and not a failure value.
     */
    public static int findFreeSlot() {
        for (int i = 12; i < 20; i++) {
            if (getCellShort(i, 1) == -1) {
                return i;
            }
        }

        return 19;
    }

    /**
     * Searches records 20-99 and returns -1 when all are taken.
     */
    public static int findFreeSlotB() {
        for (int i = 20; i < 100; i++) {
            if (getCellShort(i, 1) == -1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts records 20-99 whose id is -1.
     */
    public static int countFreeSlots() {
        int count = 0;

        for (int i = 20; i < 100; i++) {
            if (getCellShort(i, 1) == -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts the occupied records in 20-99. It returns true while that count is under 20 when
     * flags[43] is 0, and under 80 otherwise.
     */
    public static boolean hasFreeSlots() {
        int count = 0;

        for (int i = 20; i < 100; i++) {
            if (getCellShort(i, 1) != -1) {
                count++;
            }
        }

        return flags[43] == 0 ? count < 20 : count < 80;
    }
}
