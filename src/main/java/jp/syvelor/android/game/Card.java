/*
 * Holds one card's state and turns it into textures and panels on screen. reset releases any
 * textures with ids of 100 or more, clears the state and sets turnState to -1, which drawFrame and
 * drawDetail treat as an empty slot. resetName reads the name from a map record, and loadTextures
 * renders whatever name is current, so a new name appears only if loadTextures runs after
 * resetName. loadTextures also recolors the sprites by statusBits, isGray and knockoutTimer, and
 * drawName and drawLabel then pick one 25-pixel row of the label sheet it built. rampValue and
 * rampValueAlt are static helpers that interpolate between two values by level.
 */
package jp.syvelor.android.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import jp.syvelor.android.els3.Graphics;

public class Card {

    /**
     * Indexed by styleIndex to form the last character of a drawable name in loadTextures, so
     * styleIndex must stay within 0..13.
     */
    private static final String[] letterSuffixes = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n"
    };

    /**
     * Per-band increments for rampValue, one row per num. Every row sums to 1000, and rows 0 to 6
     * end in 0, so for those rows the accumulated step reaches 1000 by level 181.
     */
    private static final short[][] rampTable1 = {
            { 180, 170, 170, 140, 130,  80,  70, 40, 20,  0 },
            { 150, 150, 140, 130, 120, 100,  90, 70, 50,  0 },
            { 130, 130, 120, 120, 120, 110, 100, 90, 80,  0 },
            {  90, 100, 110, 140, 200, 110, 100, 80, 70,  0 },
            {  70,  80,  80,  90, 100, 180, 170,160, 70,  0 },
            {  50,  50,  60,  60,  60, 230, 230,180, 80,  0 },
            { 110, 110, 120, 140, 180, 120, 100, 80, 40,  0 },
            { 100, 100, 100, 100, 100, 100, 100,100,100,100 }
    };

    /**
     * Same layout as rampTable1, used by rampValueAlt; each row here also sums to 1000.
     */
    private static final short[][] rampTable2 = {
            { 200, 190, 180, 150, 130,  70,  40, 20, 20,  0 },
            { 170, 170, 160, 130, 100,  90,  70, 60, 50,  0 },
            { 150, 150, 130, 110, 110, 100,  90,  80,80,  0 },
            { 110, 110, 120, 160, 180, 100,  80, 70, 70,  0 },
            {  80,  90,  90, 100,100,  150, 160,160, 70,  0 },
            {  60,  60,  70,  70, 70,  100, 200,260,110,  0 },
            { 120, 130, 130, 130, 130, 130, 130, 70, 30,  0 },
            { 100, 100, 100, 100,100,  100, 100,100,100,100 }
    };

    public static final int[][] defaultGauges = {
            { 100, 100, 100, 100, 100, 100, 100, 100 },
            { 100, 100, 100, 100, 100, 100, 100, 100 }
    };

    public int typeId;
    public byte styleIndex;
    public String name;
    public byte mode;
    public boolean isGray;
    public byte phase;

    public int hitCount;
    public int counter;
    public int cooldown;
    public byte statusFlags;

    public short power;
    public short speed;
    public short range;
    public byte spriteIndex;
    public byte variant;
    public byte fxIndex;

    public int skillLevel;
    public byte tier;
    public short level;
    public byte rarity;

    public int lastDamage;
    public int poisonTimer;
    public int curseTimer;
    public int knockoutTimer;
    public int maxHp;
    public short shieldTimer;
    public int nameWidth;

    public short[] slotFrames = new short[8];
    public byte[] slotKinds = new byte[8];
    /**
     * Item ids read by sumItemStats as rows of GameTextData.intGrid; 0 marks an empty slot.
     */
    public short[] slotAux = new short[6];
    public byte[] slotLevels = new byte[8];
    public short[] slotIds = new short[8];
    public short[] slotTimes = new short[8];
    public int[][] matrix;
    public byte flagA;
    public byte eventCode;
    public byte flagB;
    public byte fillTop;
    public byte tintRed;
    public int tintGreen;
    public byte tintBlue;
    public byte fillBias;
    public short statusBits;
    public int tintMode;
    public int extraR;
    public int extraN;
    public int[] matrixTotals;
    public int[] scoreA;
    public int[] scoreB;
    public int[] scoreC;
    public int[] scoreD;
    public int[] scoreE;
    public byte[] codes;
    public byte[] codeLevels;
    public int[] stats;
    public short[] counts;
    public byte[] tileFlags;
    public int[] tileCounts;
    public long[] tileTimes;
    public byte[] tileKinds;
    public int[] ranks;
    public int[] rowCounts;
    /**
     * Filled with a fresh GameState per entry by reset; every entry is null until reset first
     * runs.
     */
    public GameState[] tiles = new GameState[12];
    /**
     * Texture ids where 0 means none; reset and loadTextures release only ids of 100 or more.
     */
    public int frameTexture = 0;
    public int bodyTexture = 0;
    public int labelTexture = 0;

    /**
     * Record id passed to GameState2.getMapByte by resetName; reset sets it to -1, which the draw
     * methods take as an empty card.
     */
    public short turnState;
    public int boxWidth;
    public int boxHeight;
    public int bodyFrames;

    /**
     * Moves from dst toward src by a step in thousandths taken from row num of rampTable1. Each
     * whole 20-level band below lvl adds its full entry, the current band adds its entry pro rata,
     * and tier then scales the move as a percentage. Example: dst 0, src 1000, num 0, lvl 45, tier
     * 100 gives bands 0 and 1 (180 + 170 = 350) plus 170 * 4 / 20 = 34, so step is 384 and the
     * result is 384. lvl must be 1..200 to keep the column index within 0..9.
     */
    public static final int rampValue(int dst, int src, int num, int lvl, int tier) {
        int step = 0;
        int row = (lvl - 1) / 20;
        for (int i = 0; i < row; i++) {
            step += rampTable1[num][i];
        }
        int col = (lvl - 1) % 20;
        step += rampTable1[num][(lvl - 1) / 20] * col / 20;
        // Division by 1000 happens before the tier scaling, so small spans truncate early: with
        // src - dst = 10 and step 384 the move is 3, not 3.84.
        return dst + (src - dst) * step / 1000 * tier / 100;
    }

    /**
     * Same interpolation as rampValue but with rampTable2 increments, so the same arguments can
     * follow a different curve.
     */
    public static final int rampValueAlt(int dst, int src, int num, int lvl, int tier) {
        int step = 0;
        int row = (lvl - 1) / 20;
        for (int i = 0; i < row; i++) {
            step += rampTable2[num][i];
        }
        int col = (lvl - 1) % 20;
        step += rampTable2[num][(lvl - 1) / 20] * col / 20;
        return dst + (src - dst) * step / 1000 * tier / 100;
    }

    /**
     * Draws row gray of the label sheet, 128x25 pixels, at x, y and returns the name width
     * measured in loadTextures; while labelTexture is 0 nothing is drawn, but the width is still
     * returned.
     */
    public final int drawName(int x, int y, int gray) {
        if (this.labelTexture > 0) {
            Graphics.drawTextureRegion(this.labelTexture, x, y, 128.0F, 25.0F, 0.0F, gray * 25);
        }
        return this.nameWidth;
    }

    /**
     * Builds name from record bytes 100..107 of the record whose id is in turnState.
     */
    final void resetName() {
        this.name = "";
        // name bytes index into the half-width katakana range
        for (int i = 0; i < 8; ++i) {
            // A zero byte is skipped rather than ending the name, and a nonzero byte b picks the
            // character at index b - 1.
            if (GameState2.getMapByte(this.turnState, i + 100) != 0) {
                this.name += "\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f".charAt(GameState2.getMapByte(this.turnState, i + 100) - 1);
            }
        }
        // When the first two name bytes are both 13 or both 14, a preset picked by byte 102
        // replaces the built name: 13/13 uses index byte102 - 13 and 14/14 adds 35, so byte 102 =
        // 15 gives index 2 or 37.
        if (GameState2.getMapByte(this.turnState, 100) == 13 && GameState2.getMapByte(this.turnState, 101) == 13) {
            this.name = GameDataTables2.presetNames[GameState2.getMapByte(this.turnState, 102) - 13];
        }
        else if (GameState2.getMapByte(this.turnState, 100) == 14 && GameState2.getMapByte(this.turnState, 101) == 14) {
            this.name = GameDataTables2.presetNames[GameState2.getMapByte(this.turnState, 102) - 13 + 35];
        }
    }

    /**
     * Rebuilds stats, the item-percent table, from the equipped items of kind 90, each capped at
     * -90..90.
     */
    final void sumItemStats() {
        // Zeroed first so that repeated calls do not accumulate.
        for (int i = 0; i < 10; ++i) {
            this.stats[i] = 0;
        }
        // items of kind 90 add a row of the stat table
        for (int i = 0; i < 6; ++i) {
            // Column 15 of an item's intGrid row holds its kind and column 16 its statTable row.
            if (this.slotAux[i] != 0 && GameTextData.intGrid[this.slotAux[i]][15] == 90) {
                final int row = GameTextData.intGrid[this.slotAux[i]][16];
                for (int j = 0; j < 10; ++j) {
                    this.stats[j] += GameTextData.statTable[row][j];
                }
            }
        }
        // Clamping happens after summing, so two items giving 60 and 50 to one stat yield 90, not
        // 110.
        for (int i = 0; i < 10; ++i) {
            if (this.stats[i] < -90) {
                this.stats[i] = -90;
            }
            if (this.stats[i] > 90) {
                this.stats[i] = 90;
            }
        }
    }

    /**
     * Allocates the per-card arrays whose sizes the loops in reset rely on; tiles is left holding
     * nulls until reset runs.
     */
    Card() {
        this.scoreA = new int[8];
        this.scoreB = new int[8];
        this.scoreC = new int[8];
        this.scoreD = new int[8];
        this.scoreE = new int[8];
        this.codes = new byte[12];
        this.codeLevels = new byte[12];
        this.stats = new int[10];
        this.counts = new short[6];
        this.tileFlags = new byte[4];
        this.tileCounts = new int[4];
        this.tileTimes = new long[4];
        this.tileKinds = new byte[8];
        this.ranks = new int[16];
        this.rowCounts = new int[8];
        this.matrix = new int[4][8];
        this.matrixTotals = new int[16];
    }

    /**
     * Textures are released before their ids are zeroed, because afterwards the ids would be lost.
     */
    public final void reset() {
        if (this.frameTexture >= 100) {
            Graphics.releaseTexture(this.frameTexture);
        }
        if (this.bodyTexture >= 100) {
            Graphics.releaseTexture(this.bodyTexture);
        }
        if (this.labelTexture >= 100) {
            Graphics.releaseTexture(this.labelTexture);
        }
        this.name = "";
        // -1 is the empty marker that drawFrame and drawDetail check.
        this.turnState = -1;
        this.tier = 0;
        this.fxIndex = 0;
        this.statusBits = 0;
        this.range = 0;
        this.speed = 0;
        this.counter = 0;
        this.tintMode = 0;
        this.curseTimer = 0;
        this.knockoutTimer = 0;
        this.skillLevel = 0;
        this.power = 0;
        this.spriteIndex = 0;
        this.lastDamage = 0;
        this.isGray = false;
        this.mode = 0;
        this.phase = 0;
        this.variant = 0;
        this.labelTexture = 0;
        this.bodyTexture = 0;
        this.frameTexture = 0;
        this.typeId = 0;
        this.boxHeight = 0;
        this.boxWidth = 0;
        this.bodyFrames = 0;
        this.extraR = 0;
        this.hitCount = 0;
        this.statusFlags = 0;
        this.fillBias = 0;
        this.tintBlue = 0;
        this.tintGreen = 0;
        this.tintRed = 0;
        this.fillTop = 0;
        this.flagB = 0;
        this.flagA = 0;
        for (int a = 0; a < 8; a++) {
            this.tileKinds[a] = 0;
            this.slotFrames[a] = 0;
            this.slotKinds[a] = 0;
            this.slotLevels[a] = 0;
            this.slotIds[a] = 0;
            this.scoreE[a] = 0;
            this.scoreD[a] = 0;
            this.rowCounts[a] = 0;
            this.scoreC[a] = 0;
            this.scoreB[a] = 0;
            this.slotTimes[a] = 0;
            for (int b = 0; b < 4; b++) {
                this.matrix[b][a] = 0;
            }
        }
        for (int a = 0; a < 10; a++) {
            this.stats[a] = 0;
        }
        for (int a = 0; a < 6; a++) {
            this.counts[a] = 0;
            this.slotAux[a] = 0;
        }
        for (int a = 0; a < 4; a++) {
            this.tileCounts[a] = 0;
            this.tileTimes[a] = 0;
        }
        for (int a = 0; a < 12; a++) {
            this.codeLevels[a] = 0;
            this.codes[a] = 0;
        }
        for (int a = 0; a < 16; a++) {
            this.ranks[a] = 0;
        }
        // Each slot gets a new GameState, so no GameState object is shared with the card's
        // previous contents.
        for (int a = 0; a < 12; a++) {
            this.tiles[a] = null;
            this.tiles[a] = new GameState();
        }
    }

    /**
     * Rebuilds the card's textures from the current typeId, styleIndex, name and status. With mode
     * 1 it builds a 256x64 small sprite into frameTexture. In every mode it builds a recolored
     * large sprite into bodyTexture and a sheet of 20 name rows into labelTexture. Old textures
     * are released first so each call replaces them; with any other mode frameTexture is not
     * rebuilt.
     */
    public final void loadTextures(int mode) {
        // Bitmap rows are read and written one at a time through this buffer, so the large
        // sprite's width must not exceed 512.
        int[] pixels = new int[512];
        Bitmap src;
        Bitmap dst;
        Canvas dCanvas;
        int w;
        int g;

        if (this.frameTexture >= 100) {
            Graphics.releaseTexture(this.frameTexture);
            this.frameTexture = 0;
        }
        if (this.bodyTexture >= 100) {
            Graphics.releaseTexture(this.bodyTexture);
            this.bodyTexture = 0;
        }
        if (this.labelTexture >= 100) {
            Graphics.releaseTexture(this.labelTexture);
            this.labelTexture = 0;
        }

        /* A: small sprite */
        if (mode == 1) {
            int id = GameState2.resources.getIdentifier(
                    "w" + StageRenderer.padThree(this.typeId) + letterSuffixes[this.styleIndex],
                    "drawable", GameState2.packageName);
            src = BitmapFactory.decodeResource(GameState2.resources, id);
            dst = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
            dCanvas = new Canvas(dst);
            // Clearing to transparent first keeps any area the source does not cover transparent
            // in the texture.
            dCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            dCanvas.drawBitmap(src, 0.0f, 0.0f, GameState2.paint);

            // Only the top 48 of the 64 rows are recolored; rows 48 to 63 keep the drawn pixels.
            for (int y = 0; y < 48; y++) {
                dst.getPixels(pixels, 0, 256, 0, y, 256, 1);
                for (int p = 0; p < 256; p++) {
                    // Alpha is kept and only RGB changes. The first matching branch wins, so bit
                    // 256 (inversion) overrides knockout gray, which overrides bits 8, 2 and 1 in
                    // that order.
                    int a = pixels[p] & 0xFF000000;
                    if ((this.statusBits & 256) != 0) {
                        pixels[p] = a
                                | (0xFF - ((pixels[p] & 0x00FF0000) >> 16)) << 16
                                | (0xFF - ((pixels[p] & 0x0000FF00) >> 8)) << 8
                                | (0xFF - (pixels[p] & 0x000000FF));
                    } else if (this.knockoutTimer <= 0 && mode == 1) {
                        // Weighted luminance, then darkened to two thirds: white gives 73 + 147 +
                        // 30 = 250, then 166.
                        g = (((pixels[p] & 0x00FF0000) >> 16) * 29 / 100
                                + ((pixels[p] & 0x0000FF00) >> 8) * 58 / 100
                                + (pixels[p] & 0x000000FF) * 12 / 100) * 2 / 3;
                        pixels[p] = a | g << 16 | g << 8 | g;
                    } else if ((this.statusBits & 8) != 0) {
                        // Each channel is halved before its offset is added, so the largest result
                        // is 127 + 112 = 239 and no channel spills into its neighbour; the same
                        // holds for the next two branches.
                        pixels[p] = a
                                | (((pixels[p] & 0x00FF0000) >> 16) / 2 + 112) << 16
                                | (((pixels[p] & 0x0000FF00) >> 8) / 2 + 88) << 8
                                | ((pixels[p] & 0x000000FF) / 2 + 48);
                    } else if ((this.statusBits & 2) != 0) {
                        pixels[p] = a
                                | (((pixels[p] & 0x00FF0000) >> 16) / 2 + 36) << 16
                                | (((pixels[p] & 0x0000FF00) >> 8) / 2) << 8
                                | ((pixels[p] & 0x000000FF) / 2 + 80);
                    } else if ((this.statusBits & 1) != 0) {
                        pixels[p] = a
                                | (((pixels[p] & 0x00FF0000) >> 16) / 2) << 16
                                | (((pixels[p] & 0x0000FF00) >> 8) / 2 + 48) << 8
                                | ((pixels[p] & 0x000000FF) / 2);
                    }
                }
                dst.setPixels(pixels, 0, 256, 0, y, 256, 1);
            }
            this.frameTexture = Graphics.createTexture(dst);
        }

        /* B: large sprite */
        int id = GameState2.resources.getIdentifier(
                "f" + StageRenderer.padThree(this.typeId) + letterSuffixes[this.styleIndex],
                "drawable", GameState2.packageName);
        src = BitmapFactory.decodeResource(GameState2.resources, id);
        w = src.getWidth();
        int h = src.getHeight();
        dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        dCanvas = new Canvas(dst);
        dCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        dCanvas.drawBitmap(src, 0.0f, 0.0f, GameState2.paint);

        for (int y = 0; y < h; y++) {
            dst.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int p = 0; p < w; p++) {
                int a = pixels[p] & 0xFF000000;
                if ((this.statusBits & 256) != 0) {
                    pixels[p] = a
                            | (0xFF - ((pixels[p] & 0x00FF0000) >> 16)) << 16
                            | (0xFF - ((pixels[p] & 0x0000FF00) >> 8)) << 8
                            | (0xFF - (pixels[p] & 0x000000FF));
                } else if (this.knockoutTimer <= 0 && mode == 1) {
                    g = (((pixels[p] & 0x00FF0000) >> 16) * 29 / 100
                            + ((pixels[p] & 0x0000FF00) >> 8) * 58 / 100
                            + (pixels[p] & 0x000000FF) * 12 / 100) * 2 / 3;
                    pixels[p] = a | g << 16 | g << 8 | g;
                } else if ((this.statusBits & 8) != 0) {
                    pixels[p] = a
                            | (((pixels[p] & 0x00FF0000) >> 16) / 2 + 112) << 16
                            | (((pixels[p] & 0x0000FF00) >> 8) / 2 + 88) << 8
                            | ((pixels[p] & 0x000000FF) / 2 + 48);
                } else if ((this.statusBits & 2) != 0) {
                    pixels[p] = a
                            | (((pixels[p] & 0x00FF0000) >> 16) / 2 + 36) << 16
                            | (((pixels[p] & 0x0000FF00) >> 8) / 2) << 8
                            | ((pixels[p] & 0x000000FF) / 2 + 80);
                } else if ((this.statusBits & 1) != 0) {
                    pixels[p] = a
                            | (((pixels[p] & 0x00FF0000) >> 16) / 2) << 16
                            | (((pixels[p] & 0x0000FF00) >> 8) / 2 + 48) << 8
                            | ((pixels[p] & 0x000000FF) / 2);
                } else if (this.isGray) {
                    // isGray turns luminance g into red g, green g / 2 and blue g * 6 / 7: white
                    // gives g = 250 and channels 250, 125 and 214.
                    g = ((pixels[p] & 0x00FF0000) >> 16) * 29 / 100
                            + ((pixels[p] & 0x0000FF00) >> 8) * 58 / 100
                            + (pixels[p] & 0x000000FF) * 12 / 100;
                    pixels[p] = a | g << 16 | g / 2 << 8 | g * 6 / 7;
                } else if ((this.statusBits & 16384) != 0) {
                    // ORing 0x68 into each channel can only raise channel values and never carries
                    // into the next channel.
                    pixels[p] = a | 0x00686868;
                }
            }
            dst.setPixels(pixels, 0, w, 0, y, w, 1);
        }
        this.bodyTexture = Graphics.createTexture(dst);

        /* C: name labels, one row per color scheme */
        dst = Bitmap.createBitmap(128, 512, Bitmap.Config.ARGB_8888);
        dCanvas = new Canvas(dst);
        dCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Only the first row's return value is kept as nameWidth; the other rows draw the same
        // string.
        this.nameWidth = GameState2.drawMixedText(dCanvas, 0, 0, this.name, 16777215, 0);
        GameState2.drawMixedText(dCanvas, 0, 25, this.name, 7368816, 0);
        GameState2.drawMixedText(dCanvas, 0, 50, this.name, 15229024, 0);
        GameState2.drawMixedText(dCanvas, 0, 75, this.name, 5292112, 0);
        GameState2.drawMixedText(dCanvas, 0, 100, this.name, 9969848, 0);
        GameState2.drawMixedText(dCanvas, 0, 125, this.name, 7348256, 0);
        GameState2.drawMixedText(dCanvas, 0, 150, this.name, 9455616, 16306312);
        GameState2.drawMixedText(dCanvas, 0, 175, this.name, 1061024, 12644607);
        GameState2.drawMixedText(dCanvas, 0, 200, this.name, 10498224, 15778047);
        GameState2.drawMixedText(dCanvas, 0, 225, this.name, 6299792, 13150448);
        GameState2.drawMixedText(dCanvas, 0, 250, this.name, 4210752, 14211288);
        GameState2.drawMixedText(dCanvas, 0, 275, this.name, 16777088, 7344128);
        GameState2.drawMixedText(dCanvas, 0, 300, this.name, 8454143, 4224);
        GameState2.drawMixedText(dCanvas, 0, 325, this.name, 3158240, 8446207);
        GameState2.drawMixedText(dCanvas, 0, 350, this.name, 2125856, 7917688);
        GameState2.drawMixedText(dCanvas, 0, 375, this.name, 0, 0);
        GameState2.drawMixedText(dCanvas, 0, 400, this.name, 0, 0);
        GameState2.drawMixedText(dCanvas, 0, 425, this.name, 0, 0);
        GameState2.drawMixedText(dCanvas, 0, 450, this.name, 0, 0);
        GameState2.drawMixedText(dCanvas, 0, 475, this.name, 0, 0);
        this.labelTexture = Graphics.createTexture(dst);
    }

    /**
     * Draws the 178x156 panel with a 5-pixel margin around x, y, then the body sprite and the
     * status words; an empty card (turnState < 0) gets frame 0 and nothing else.
     */
    public final void drawFrame(int x, int y) {
        if (this.turnState < 0) {
            Graphics.drawPanelFrame(x - 5, y - 5, 178.0f, 156.0f, 0, 1.0f);
            return;
        }
        // Later checks override earlier ones: curse beats poison, and both beat the knockout frame
        // 6, so a knocked-out cursed card uses frame 4.
        int frameIdx = this.knockoutTimer <= 0 ? 6 : 1;
        if ((this.statusBits & 1) != 0) {
            frameIdx = 3;
        }
        if ((this.statusBits & 2) != 0) {
            frameIdx = 4;
        }
        Graphics.drawPanelFrame(x - 5, y - 5, 178.0f, 156.0f, frameIdx, 1.0f);

        int cw, cx, ch, cy;
        // A body wider than the 168-pixel inner area is cropped around its centre: boxWidth 200
        // gives cx 16 and cw 168.
        if (this.boxWidth > 168) {
            cx = (this.boxWidth - 168) / 2;
            cw = 168;
        } else {
            cx = 0;
            cw = this.boxWidth;
        }
        // Heights are cropped the same way to the 146-pixel inner area.
        if (this.boxHeight > 146) {
            cy = (this.boxHeight - 146) / 2;
            ch = 146;
        } else {
            cy = 0;
            ch = this.boxHeight;
        }
        // Narrow bodies are centred horizontally and every body is bottom-aligned: ch 100 draws at
        // y + 46.
        Graphics.drawTextureRegion(this.bodyTexture, (float) ((168 - cw) / 2 + x), (float) (146 - ch + y),
                (float) cw, (float) ch, (float) cx, (float) cy);

        int indent = 0;
        if (this.knockoutTimer <= 0) {
            Graphics.drawText2(x + 6, y + 128, "KNOCK OUT", 2, 85);
        }
        // POIZON is drawn at the same spot as KNOCK OUT; indent then lifts CURSE 16 pixels so that
        // poison and curse do not overlap.
        if ((this.statusBits & 1) != 0) {
            Graphics.drawText2(x + 6, y + 128, "POIZON", 3, 85);
            indent = 1;
        }
        if ((this.statusBits & 2) != 0) {
            Graphics.drawText2(x + 6, (y + 128) - indent * 16, "CURSE", 7, 85);
        }
    }

    /**
     * Uses frame 9 when sel is true and frame 4 otherwise. Then it draws the small sprite
     * (selected) or the centred name (not selected), a faded KNOCKOUT label, five status icons and
     * six badges, all from texture 3 apart from the card's own textures.
     */
    public final void drawDetail(int x, int y, boolean sel, int cursor) {
        if (this.turnState < 0) {
            Graphics.drawPanelFrame(x - 5, y - 5, 178.0f, 156.0f, 0, 1.0f);
            return;
        }
        Graphics.drawPanelFrame(x - 5, y - 5, 178.0f, 156.0f, sel ? 9 : 4, 1.0f);

        // Only frame ids of 100 or more are drawn. A knocked-out card shows source column 0
        // centred; otherwise the source column is GameState2.cursorX, and a second 32x48 piece of
        // texture 3 chosen by cursor sits beside it.
        if (sel && this.frameTexture >= 100) {
            if (this.knockoutTimer <= 0) {
                Graphics.drawTextureRegionAt(this.frameTexture, x + 68, y + 3, 32, 48, 0, 0);
            } else {
                Graphics.drawTextureRegionAt(this.frameTexture, x + 48, y + 3, 32, 48, GameState2.cursorX, 0);
                Graphics.drawTextureRegionAt(3, x + 88, y + 3, 32, 48, cursor * 32, 224);
            }
        }

        if (!sel) {
            drawName((168 - this.nameWidth) / 2 + x, y + 12, 0);
        }

        if (this.knockoutTimer <= 0) {
            // The label is drawn at alpha 176, and alpha goes straight back to 255 for the icons.
            Graphics.setAlpha(176);
            Graphics.drawText2(x + 36, y + 26, "KNOCKOUT", 2, 75);
            Graphics.setAlpha(255);
        }

        // Each icon uses source column 256 when its bit is clear and its own column when the bit
        // is set: bits 1, 2, 8 and 4 in that order. The fifth slot always shows column 256.
        Graphics.drawTextureRegionAt(3, x + 13, y + 58, 24, 24, (this.statusBits & 1) != 0 ? 288 : 256, 144);
        Graphics.drawTextureRegionAt(3, x + 43, y + 58, 24, 24, (this.statusBits & 2) != 0 ? 320 : 256, 144);
        Graphics.drawTextureRegionAt(3, x + 73, y + 58, 24, 24, (this.statusBits & 8) != 0 ? 384 : 256, 144);
        Graphics.drawTextureRegionAt(3, x + 103, y + 58, 24, 24, (this.statusBits & 4) != 0 ? 352 : 256, 144);
        Graphics.drawTextureRegionAt(3, x + 133, y + 58, 24, 24, 256, 144);

        // A badge lights when ranks[0], [1], [2], [3], [6] or shieldTimer is positive; ranks[4]
        // and [5] are not shown.
        Graphics.drawTextureRegionAt(3, x + 13, y + 86, 70, 18, this.ranks[0] > 0 ? 72 : 0, 200);
        Graphics.drawTextureRegionAt(3, x + 87, y + 86, 70, 18, this.ranks[1] > 0 ? 144 : 0, 200);
        Graphics.drawTextureRegionAt(3, x + 13, y + 106, 70, 18, this.ranks[2] > 0 ? 216 : 0, 200);
        Graphics.drawTextureRegionAt(3, x + 87, y + 106, 70, 18, this.ranks[3] > 0 ? 288 : 0, 200);
        Graphics.drawTextureRegionAt(3, x + 13, y + 126, 70, 18, this.ranks[6] > 0 ? 360 : 0, 200);
        Graphics.drawTextureRegionAt(3, x + 87, y + 126, 70, 18, this.shieldTimer > 0 ? 432 : 0, 200);

        // Resets the shared alpha and tint so that draws after this panel are not affected by it.
        Graphics.setAlpha(255);
        Graphics.setTintFixed(65536, 65536, 65536);
    }

    /**
     * Draws this card's name row at x 46. The tone is checked in the order knockout (row 2), curse
     * (row 4), poison (row 3), and row 0 otherwise; the method returns nameWidth.
     */
    public final int drawLabel(int y) {
        int tone = 0;
        if (this.knockoutTimer <= 0) {
            tone = 2;
        } else if (isCursed()) {
            tone = 4;
        } else if (isPoisoned()) {
            tone = 3;
        }
        if (this.labelTexture > 0) {
            Graphics.drawTextureRegion(this.labelTexture, 46.0f, y, 128.0f, 25.0f, 0.0f, tone * 25);
        }
        return this.nameWidth;
    }

    /**
     * Zeroes only rowCounts and the 4x8 matrix, the same entries reset clears for them, and leaves
     * every other field as is.
     */
    public final void clearRows() {
        for (int c = 0; c < 8; c++) {
            this.rowCounts[c] = 0;
            for (int r = 0; r < 4; r++) {
                this.matrix[r][c] = 0;
            }
        }
    }

    /**
     * Status bits are 1 poisoned, 2 cursed, 4 marked and 8 sealed; hasStatus tests all four
     * through mask 15, while bits 256 and 16384 only affect recoloring in loadTextures.
     */
    public final boolean isSealed() {
        return (this.statusBits & 8) != 0;
    }

    public final boolean isMarked() {
        return (this.statusBits & 4) != 0;
    }

    public final boolean isPoisoned() {
        return (this.statusBits & 1) != 0;
    }

    public final boolean isCursed() {
        return (this.statusBits & 2) != 0;
    }

    public final boolean hasStatus() {
        return (this.statusBits & 15) != 0;
    }
}
