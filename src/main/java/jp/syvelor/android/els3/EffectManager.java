/*
 * Runs a fixed pool of 256 timed visual effects for battle and story screens, and decides when
 * those effects apply a queued battle action. spawn claims the first slot whose kind is 0, copies
 * its arguments and the shared side and targetIndex into it, does per-type setup such as drawing
 * text into an offscreen bitmap or splitting a number into digits, and stamps the start time. Each
 * frame the caller runs drawLayer with a layer value; it visits every slot whose kind equals that
 * layer, switches on the slot's ticks value to draw the stage that matches its elapsed time, and
 * resets the slot when the last stage ends. Many types spawn further effects or call BattleAction
 * through consumePendingSound, triggerReadyHits and triggerReadyShots, so one spawn can fan out
 * into dozens of slots. init has to run before anything else because it creates the slots, the
 * shared Paint and both bitmaps; clean and releaseAll reset slots.
 */
package jp.syvelor.android.els3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import jp.syvelor.android.game.BattleAction;
import jp.syvelor.android.game.BattleController;
import jp.syvelor.android.game.ElapsedSlot;
import jp.syvelor.android.game.GameState2;
import jp.syvelor.android.game.IntRect;
import jp.syvelor.android.game.StageRenderer;

public final class EffectManager {

    /**
     * Number of slot visits made by drawLayer since the last call with layer 1. Each matching slot
     * is counted once in the main pass and once more in the damage-number pass, so one live slot
     * adds 2 per call.
     */
    public static int drawCount;
    /**
     * Shared target side that spawn copies into phase. 0 means the GameState2.players side; any
     * other value means the BattleController.battleUnits side.
     */
    public static int side;
    /**
     * Index of the target in that side's array. spawn copies it into frame, and it is handed to
     * the BattleAction calls.
     */
    public static int targetIndex;

    /**
     * The pool. spawn treats a slot with kind 0 as free and gives a claimed slot the layer it is
     * drawn on (1 or 2) as its kind; drawLayer ends an effect by calling reset on its slot. The
     * elements are created only by init, so any spawn, clean or drawLayer call before init throws
     * NullPointerException on the first element.
     */
    public static ElapsedSlot[] effects = new ElapsedSlot[256];

    /**
     * Static loop counter used by init, clean and releaseAll. drawLayer and spawn use their own
     * locals, so a spawn made while drawing never moves it.
     */
    private static int loopIndex;
    /**
     * Scan position of spawn's free-slot search; its value matters only during that search.
     */
    private static int freeSlot;

    /**
     * 512×256 target that kinds 1, 100 and 102 clear and redraw on every spawn before handing it
     * to setBitmap, so those three share one drawing surface.
     */
    private static Bitmap mainBitmap;
    /**
     * 512×128 target used only by kind 101, which draws a single line into it.
     */
    private static Bitmap subBitmap;
    private static Canvas mainCanvas;
    private static Canvas subCanvas;

    /**
     * One Paint shared by all text drawing. Its typeface, size and colour carry over from one
     * spawn call to the next, so each text block sets size and colour before it measures or draws,
     * and each path that switches to the italic serif face switches back to monospace before it
     * returns.
     */
    private static Paint textPaint = new Paint();

    // x offset followed by the y positions of each key frame
    private static final int[][] OFFSET_TABLE = {
        { -20, -32, 0, -4, 0 },
        { -10,  32, 0,  4, 0 },
        {   0, -64, 0, -8, 0 },
        {  10,  32, 0,  4, 0 },
        {  20, -32, 0, -4, 0 }
    };

    // four RGB tints for the stripes of a pillar effect
    private static final float[][] GRADIENT_COLORS = {
        { 0.00f, 0.00f, 0.50f, 0.00f, 0.20f, 0.50f, 0.00f, 0.35f, 0.65f, 0.80f, 0.90f, 1.00f },
        { 0.50f, 0.00f, 0.00f, 0.50f, 0.10f, 0.10f, 0.70f, 0.20f, 0.20f, 1.00f, 0.60f, 0.60f },
        { 0.10f, 0.00f, 0.40f, 0.20f, 0.00f, 0.50f, 0.35f, 0.05f, 0.65f, 0.70f, 0.40f, 1.00f },
        { 0.00f, 0.40f, 0.00f, 0.10f, 0.40f, 0.10f, 0.15f, 0.50f, 0.25f, 0.30f, 0.70f, 0.40f },
    };

    /**
     * RGB tint for kind 82, picked by that slot's delay, so kind 82 needs a delay of 0, 1 or 2.
     */
    private static final float[][] TINT_COLORS = {
        { 0.65f, 0.45f, 0.40f },
        { 0.80f, 0.20f, 0.20f },
        { 0.00f, 0.40f, 1.00f }
    };

    /**
     * Three lines per row for kind 100, indexed by the spawn delay: a heading in 23 px monospace,
     * a subtitle in 20 px italic serif and a last line in 27 px monospace. With 14 rows the delay,
     * and the row 12 it may be swapped to, must lie in 0 to 13.
     */
    private static final String[][] CREDIT_TABLE = {
        { "企画・原作・脚本",         "～Direction～",          "山田太郎" },
        { "キャラクタデザイン",       "～Characters～",         "佐藤花子" },
        { "キャラクタデザイン",       "～Characters～",         "鈴木一郎" },
        { "作曲・編曲",               "～Music Compose～",      "Kenji Tanaka" },
        { "グラフィックデザイン",     "～Graphics Design～",    "佐藤花子" },
        { "プログラム",               "～System Design～",      "山田太郎" },
        { "スタッフ",                 "～Development～",        "高橋健二" },
        { "スタッフ",                 "～Management～",         "伊藤美咲" },
        { "スペシャルサンクス",       "～Special Thanks～",     "渡辺誠" },
        { "スペシャルサンクス",       "～Special Thanks～",     "中村翔" },
        { "スペシャルサンクス",       "～Special Thanks～",     "小林葵" },
        { "ｴﾝﾃﾞｨﾝｸﾞﾃｰﾏ", "～Ending Theme～", "ETERNAL LIFE" },
        { "ｴﾝﾃﾞｨﾝｸﾞﾃｰﾏ『ETERNAL LIFE』", "作詞:山田太郎", "歌手:初音ミク" },
        { "制作・著作",                         "～Produced By～",            "ＥＸＡＭＰＬＥ" }
    };

    /**
     * One line per entry for kind 101, indexed by the spawn delay, so the delay must be 0 to 13.
     */
    private static final String[] POEM_LINES = {
        "失くしかけた夢が今　この胸で",
        "幾千の欠片を集めるように",
        "その姿を変える",
        "旅立った友の影　時空に翼広げて",
        "出逢えた奇跡は輝く永遠の光",
        "巡り来るその未来にきっと届く",
        "消え行く命も必ずあの時空を越えて",
        "安らかな刻の中で生まれ変わる",
        "星の瞬きが　繰り返すように",
        "枯れた大地にもまた希望は芽生えて",
        "傷ついた心　涙も深い哀しみも",
        "永遠の刻の中で消え行く Eternity",
        "出逢えた奇跡が時空を創り変えてゆく",
        "変わらないこの想いが　続く限り"
    };

    /**
     * Two lines per entry for kind 102, a title and a subtitle, indexed by the spawn delay 0 to 2;
     * the same index picks the colour scheme and the banner's originY.
     */
    private static final String[][] CLASS_NAMES = {
        { "ノービスクラス",           "～Novice Class～" },
        { "エキスパートクラス",       "～Expert Class～" },
        { "マスタークラス",           "～Master Class～" }
    };

    /**
     * Forty full-width numerals for the battle line of kind 102, indexed by the spawn alpha from
     * 0, so alpha 0 shows the first entry and the index must stay below 40.
     */
    private static final String[] BATTLE_NUMBERS = {
        "１","２","３","４","５","６","７","８","９","１０","１１","１２","１３","１４","１５",
        "１６","１７","１８","１９","２０","２１","２２","２３","２４","２５","２６","２７","２８","２９",
        "３０","３１","３２","３３","３４","３５","３６","３７","３８","３９","４０"
    };


    /**
     * Must run once before spawn, drawLayer, clean or releaseAll. It creates and resets all 256
     * slots, sets the shared Paint to antialiased black 21 px monospace at full alpha, and
     * allocates the two ARGB bitmaps with a Canvas each.
     */
    public static void init() {
        for (loopIndex = 0; loopIndex < 256; loopIndex++) {
            effects[loopIndex] = new ElapsedSlot();
            effects[loopIndex].reset();
        }

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(21);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setAlpha(0xff);

        mainBitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        mainCanvas = new Canvas(mainBitmap);
        // PorterDuff CLEAR sets every pixel to fully transparent whatever colour is given, so the
        // bitmap starts with no content; spawn uses the same call before each redraw.
        mainCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        subBitmap = Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888);
        subCanvas = new Canvas(subBitmap);
        subCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
    }

    /**
     * The shorter overloads fill the missing arguments with zeros: an empty IntRect, delay 0, alpha
     * 0 and timeOffset 0.
     */
    public static void spawn(int targetTicks) {
        // An empty IntRect puts the effect at (0, 0) with zero size, and delay 0 and alpha 0 give
        // row 0 and blend mode 0 for the types that read those fields that way.
        spawn(targetTicks, new IntRect(0, 0, 0, 0), 0, 0, 0);
    }

    public static void spawn(int targetTicks, IntRect u) {
        spawn(targetTicks, u, 0, 0, 0);
    }

    public static void spawn(int targetTicks, IntRect u, int targetDelay, int targetAlpha) {
        spawn(targetTicks, u, targetDelay, targetAlpha, 0);
    }

    /**
     * Claims a slot and sets it up, in this order: the settings[6] filter may drop the request,
     * the first slot with kind 0 is taken, the common fields are copied, the switch does per-type
     * work, and startTime is stamped last. Callers that want the new effect to run a battle action
     * must set side and targetIndex before calling, because their values are copied into the slot
     * here and consumePendingSound later reads only the copies.
     */
    public static void spawn(int targetTicks, IntRect u, int targetDelay, int targetAlpha, int hitAlpha) {
        // lower effect settings skip some decorative effects
        if (GameState2.settings[6] == 2) {
            // With settings[6] at 2 six types are dropped, otherwise (when nonzero) only 61, 67
            // and 80. None of these six types calls BattleAction or spawns children in drawLayer,
            // so dropping them changes only what is drawn; a dropped kind 10 means that no damage
            // number appears.
            if (targetTicks == 10
                    || targetTicks == 46
                    || targetTicks == 61
                    || targetTicks == 63
                    || targetTicks == 80
                    || targetTicks == 67) return;
        } else if (GameState2.settings[6] != 0) {
            if (targetTicks == 61
                    || targetTicks == 80
                    || targetTicks == 67) return;
        }
        freeSlot = 0;
        int j = -1;
        // Linear scan, so a new effect takes the lowest free index. drawLayer visits slots by
        // index, so a slot claimed during a drawLayer pass at an index above the slot being drawn
        // is visited later in that same pass if its kind matches.
        for (freeSlot = 0; freeSlot < 256; freeSlot++) {
            if (effects[freeSlot].kind == 0) {
                j = freeSlot;
                break;
            }
        }
        // j stays -1 when all 256 slots are busy; the request is then dropped without any sign,
        // together with the pending action it would have carried.
        if (j >= 0) {
            effects[j].reset();
            // Layer 2 is the default; cases 1, 63, 82 and 98 below move the slot to layer 1, and
            // drawLayer(1) or drawLayer(2) picks which slots a call draws.
            effects[j].kind = 2;
            effects[j].ticks = targetTicks;
            // The IntRect fields land shifted: left goes to count, top to originX, right to originY and
            // bottom to width. Every case in drawLayer reads them under these field names, so
            // count is the x position, originX the y position, and originY by width the size.
            effects[j].count = u.left;
            effects[j].originX = u.top;
            effects[j].originY = u.right;
            effects[j].width = u.bottom;
            effects[j].delay = targetDelay;
            effects[j].alpha = targetAlpha;
            // timeOffset takes the last spawn argument; spawners in drawLayer pass growing values
            // such as i * 100 or i * 40 here for successive children of one burst.
            effects[j].timeOffset = hitAlpha;

            // phase and frame record the action target; consumePendingSound reads both, and
            // triggerReadyHits and triggerReadyShots read phase to choose between players and
            // battle units.
            effects[j].phase = side;
            effects[j].frame = targetIndex;
            // animation 1 marks the slot's queued action as not yet run. The first
            // consumePendingSound call on this slot runs it and clears the flag; the sweep types
            // reset it to 0 below because they use the field differently.
            effects[j].animation = 1;

            switch (targetTicks) {
                case 1: {
                    // Every other slot of type 1 is reset, so at most one location banner stays
                    // alive; the new banner is then moved to layer 1 and the shared bitmap is
                    // cleared for its text.
                    for (int i = 0; i < 256; i += 1) {
                        if (j != i && effects[i].ticks == 1) {
                            effects[i].reset();
                        }
                    }
                    effects[j].kind = 1;
                    // Clears all of mainBitmap, which also wipes text drawn there by an earlier
                    // credit or title card.
                    mainCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

                    int p;
                    int n;
                    String name;
                    String sub;
                    String area;
                    // Bit 0 of commandRows[stage][4] picks the first colour scheme. Otherwise a nonzero
                    // commandRows[stage][5] picks the region banner, and the last branch covers the rest.
                    // p is the fill colour and n the outline colour of each line.
                    if ((PartyData.commandRows[GameState2.stage][4] & 1) != 0) {
                        // drawLayer passes originY unchanged to drawPanelFrame. Its value goes
                        // with the colour scheme chosen in each branch.
                        effects[j].originY = 202;
                        p = 0xF0D070;
                        name = PartyData.locationNames[PartyData.commandRows[GameState2.stage][7]];
                        // The locationNames entry 100 places after the name supplies the subtitle
                        // for the same commandRows[stage][7] index.
                        sub = "～" + PartyData.locationNames[PartyData.commandRows[GameState2.stage][7] + 100] + "～";
                        // A commandRows[stage][8] of 0 means no area line.
                        if (PartyData.commandRows[GameState2.stage][8] == 0) {
                            area = "";
                        } else {
                            area = PartyData.regionNames[PartyData.commandRows[GameState2.stage][8]];
                        }
                        n = 0x803010;
                    } else if (PartyData.commandRows[GameState2.stage][5] != 0) {
                        effects[j].originY = 309;
                        p = 0xC8F8FF;
                        n = 0x102050;
                        // The region banner takes both of its lines from GameState2.mode, not from
                        // the stage row.
                        name = PartyData.regionNames[GameState2.mode];
                        area = "";
                        sub = "～" + PartyData.regionNamesEnglish[GameState2.mode] + "～";
                    } else {
                        effects[j].originY = 303;
                        p = 0xFFFFFF;
                        name = PartyData.locationNames[PartyData.commandRows[GameState2.stage][7]];
                        sub = "～" + PartyData.locationNames[PartyData.commandRows[GameState2.stage][7] + 100] + "～";
                        if (PartyData.commandRows[GameState2.stage][8] == 0) {
                            area = "";
                        } else {
                            area = PartyData.regionNames[PartyData.commandRows[GameState2.stage][8]];
                        }
                        n = 0x006000;
                    }
                    // originX is the y at which drawLayer's case 1 draws the bitmap: 22 when an
                    // area line is present and 34 when there are only two lines, a 12 px shift
                    // between the two layouts.
                    if (area.equals("")) {
                        effects[j].originX = 34;
                    } else {
                        effects[j].originX = 22;
                    }
                    // Every path that changes the Paint's typeface ends by setting it back to
                    // monospace, so the name line is always drawn in 28 px monospace.
                    textPaint.setTextSize(28f);
                    // Centres the text in a 420 px band, counting 2 px for the outline spread. For
                    // a name 200 px wide, pz = (420 - 202) / 2 = 109.
                    int pz = (int) ((420f - (textPaint.measureText(name) + 2f)) / 2f);
                    textPaint.setColor(0xFF000000 | n);
                    // Nine draws at x offsets xx % 3 and y offsets xx / 3, both 0 to 2, build a
                    // 3×3 outline in the outline colour; the fill is then drawn one pixel right
                    // and down, at the middle of that block, leaving a 1 px border on every side.
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(name, xx % 3 + pz, xx / 3 + 30, textPaint);
                    }
                    textPaint.setColor(0xFF000000 | p);
                    pz++;
                    mainCanvas.drawText(name, pz, 31f, textPaint);

                    textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
                    textPaint.setTextSize(22f);
                    pz = (int) ((420f - (textPaint.measureText(sub) + 2f)) / 2f);
                    // The subtitle's outline and fill both carry alpha 0x7F, so this line is about
                    // half transparent while the name line above is opaque.
                    textPaint.setColor(n | 0x7F000000);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(sub, xx % 3 + pz, xx / 3 + 52, textPaint);
                    }
                    textPaint.setColor(p | 0x7F000000);
                    pz++;
                    mainCanvas.drawText(sub, pz, 53f, textPaint);

                    textPaint.setTypeface(Typeface.MONOSPACE);
                    textPaint.setTextSize(22f);
                    // An empty area string measures 0, giving pz = (420 - 2) / 2 = 209, and
                    // drawText with an empty string puts nothing on the bitmap, so the two-line
                    // layout needs no separate path.
                    pz = (int) ((420f - (textPaint.measureText(area) + 2f)) / 2f);
                    textPaint.setColor(Color.BLACK);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(area, xx % 3 + pz, xx / 3 + 77, textPaint);
                    }
                    textPaint.setColor(0xFFA8A8A8);
                    pz++;
                    mainCanvas.drawText(area, pz, 78f, textPaint);

                    effects[j].setBitmap(mainBitmap);
                    break;
                }
                // Splits the absolute value of alpha into decimal digits in hitState, most
                // significant first, and then replaces alpha with the digit count. For 1050: 1
                // (rest 50), then 0 for the hundreds because a higher digit exists, then 5 (rest
                // 0), then the ones 0, giving 1, 0, 5, 0 and alpha 4. For 7 only hitState[0] = 7
                // is written and alpha becomes 1.
                case 10: {
                    // split the value into decimal digits
                    int digits = 0;
                    // Math.abs drops the sign, so -1205 shows the same digits as 1205. A value of
                    // 10000 or more keeps everything above the hundreds in one entry: 12345
                    // becomes 12, 3, 4, 5.
                    int rest = Math.abs(targetAlpha);
                    if (rest >= 1000) {
                        effects[j].hitState[0] = rest / 1000;
                        rest = rest % 1000;
                        digits = 1;
                    }
                    if (rest >= 100) {
                        effects[j].hitState[digits] = rest / 100;
                        rest = rest % 100;
                        digits += 1;
                    } else if (digits != 0) {
                        effects[j].hitState[1] = 0;
                        digits += 1;
                    }
                    if (rest >= 10) {
                        effects[j].hitState[digits] = rest / 10;
                        rest = rest % 10;
                        digits += 1;
                    } else if (digits != 0) {
                        effects[j].hitState[digits] = 0;
                        digits += 1;
                    }
                    // The ones digit is written in every case, so 0 yields a single 0 digit and
                    // alpha 1.
                    effects[j].hitState[digits] = rest;
                    // The second pass of drawLayer loops alpha times over hitState and centres the
                    // row by it; delay is left untouched as the digit row selector.
                    effects[j].alpha = digits + 1;
                    break;
                }
                // drawLayer's case 49 reads hitState[0] as the period in ms of a 12 px sideways
                // sway and hitState[1] as the rise in px over 600 ms; both get a random part so
                // bubbles from one burst drift differently.
                case 49:
                    effects[j].hitState[0] = StageRenderer.randomBelow(90) + 180;
                    effects[j].hitState[1] = StageRenderer.randomSigned(8) + 72;
                    break;
                // The sweep types start with animation 0 because triggerReadyHits and
                // triggerReadyShots use that field as a bitmask of struck targets; the usual value
                // 1 would read as target 0 already struck.
                case 53:
                case 54:
                case 55:
                case 90:
                case 91:
                    effects[j].animation = 0;
                    break;
                // These three types are drawn by drawLayer(1) instead of drawLayer(2).
                case 63:
                case 82:
                case 98:
                    effects[j].kind = 1;
                    break;
                // Starting at -1 makes drawLayer's case 77 fire its first round at once, because
                // elapsed / 320 is 0 during the first 320 ms and 0 > -1.
                case 77:
                    effects[j].hitState[0] = -1;
                    break;
                case 100: {
                    // When delay is 11 and StageRenderer.chance(250) returns true, the text comes
                    // from row 12 instead. Only the local targetDelay changes: the colour bands
                    // and timings below read effects[j].delay, which keeps 11, so row 12 is drawn
                    // in the style of rows 11 and above.
                    if (targetDelay == 11 && StageRenderer.chance(250)) {
                        targetDelay = 12;
                    }
                    // Every other credit slot is reset, leaving only this one alive before
                    // mainBitmap is cleared and redrawn.
                    for (int i = 0; i < 256; i += 1) {
                        if (j != i && effects[i].ticks == 100) {
                            effects[i].reset();
                        }
                    }
                    effects[j].kind = 2;
                    mainCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

                    int p;
                    int n;
                    textPaint.setTypeface(Typeface.MONOSPACE);
                    textPaint.setTextSize(23f);
                    // Each line is measured in the typeface and size it will be drawn with, so the
                    // centring formula (420 - (width + 2)) / 2 is applied to its real width.
                    int px = (int) ((420f - (textPaint.measureText(CREDIT_TABLE[targetDelay][0]) + 2f)) / 2f);
                    // Three colour bands follow the row number: rows up to 5, rows 11 and above,
                    // and the rows between. The same split picks the subtitle colours and the
                    // timings at the end of this case.
                    if (effects[j].delay <= 5) {
                        p = 0x505080;
                        n = 0x9090B0;
                    } else if (effects[j].delay >= 11) {
                        p = 0x606050;
                        n = 0x909080;
                    } else {
                        p = 0x506050;
                        n = 0x90A090;
                    }
                    textPaint.setColor(p | 0xFF000000);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(CREDIT_TABLE[targetDelay][0], xx % 3 + px, xx / 3 + 25, textPaint);
                    }
                    textPaint.setColor(n | 0xFF000000);
                    px++;
                    mainCanvas.drawText(CREDIT_TABLE[targetDelay][0], px, 26f, textPaint);

                    textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
                    textPaint.setTextSize(20f);
                    px = (int) ((420f - (textPaint.measureText(CREDIT_TABLE[targetDelay][1]) + 2f)) / 2f);
                    if (effects[j].delay <= 5) {
                        p = 0x005050;
                        n = 0x50C0F0;
                    } else if (effects[j].delay >= 11) {
                        p = 0xC0C030;
                        n = 0x805010;
                    } else {
                        p = 0x207020;
                        n = 0x80D090;
                    }
                    textPaint.setColor(p | 0xFF000000);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(CREDIT_TABLE[targetDelay][1], xx % 3 + px, xx / 3 + 46, textPaint);
                    }
                    textPaint.setColor(n | 0xFF000000);
                    px++;
                    mainCanvas.drawText(CREDIT_TABLE[targetDelay][1], px, 47f, textPaint);

                    textPaint.setTypeface(Typeface.MONOSPACE);
                    textPaint.setTextSize(27f);
                    // The last line is the largest, 27 px, in the dark-grey outline and light-grey
                    // fill that the poem and battle lines also use.
                    px = (int) ((420f - (textPaint.measureText(CREDIT_TABLE[targetDelay][2]) + 2f)) / 2f);
                    textPaint.setColor(0xFF202020);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(CREDIT_TABLE[targetDelay][2], xx % 3 + px, xx / 3 + 80, textPaint);
                    }
                    textPaint.setColor(0xFFD0D0D0);
                    px++;
                    mainCanvas.drawText(CREDIT_TABLE[targetDelay][2], px, 81f, textPaint);

                    // hitState[0] becomes the end of the hold and hitState[1] the end of the
                    // fade-out in drawLayer's case 100: rows up to 5 hold until 5600 ms and fade
                    // by 6400 ms, rows 6 to 10 until 3600 and 4400, rows 11 and above until 7600
                    // and 8400. originY is handed to drawPanelFrame.
                    if (effects[j].delay <= 5) {
                        effects[j].hitState[0] = 5600;
                        effects[j].hitState[1] = 6400;
                        effects[j].originY = 308;
                    } else if (effects[j].delay >= 11) {
                        effects[j].hitState[0] = 7600;
                        effects[j].hitState[1] = 8400;
                        effects[j].originY = 205;
                    } else {
                        effects[j].hitState[0] = 3600;
                        effects[j].hitState[1] = 4400;
                        effects[j].originY = 303;
                    }

                    effects[j].setBitmap(mainBitmap);
                    break;
                }
                case 101: {
                    // Every other poem slot is reset, so only the newest line is shown. The alpha
                    // argument is left unchanged and drawLayer's case 101 uses it as the display
                    // time in ms.
                    for (int i = 0; i < 256; i += 1) {
                        if (j != i && effects[i].ticks == 101) {
                            effects[i].reset();
                        }
                    }
                    effects[j].kind = 2;
                    subCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

                    textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
                    textPaint.setTextSize(23f);
                    // Same centring rule in the 420 px band as the other text, with a dark-grey
                    // outline and a light-grey fill one pixel in.
                    int px = (int) ((420f - (textPaint.measureText(POEM_LINES[targetDelay]) + 2f)) / 2f);
                    textPaint.setColor(0xFF202020);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        subCanvas.drawText(POEM_LINES[targetDelay], xx % 3 + px, xx / 3 + 25, textPaint);
                    }
                    textPaint.setColor(0xFFD0D0D0);
                    px++;
                    subCanvas.drawText(POEM_LINES[targetDelay], px, 26f, textPaint);

                    // The Paint goes back to monospace; its size stays at 23 for the next text
                    // block.
                    textPaint.setTypeface(Typeface.MONOSPACE);
                    effects[j].setBitmap(subBitmap);
                    break;
                }
                case 102: {
                    // Every other title card slot is reset before mainBitmap is cleared, so one
                    // title card at a time is shown.
                    for (int i = 0; i < 256; i += 1) {
                        if (j != i && effects[i].ticks == 102) {
                            effects[i].reset();
                        }
                    }
                    effects[j].kind = 2;
                    mainCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

                    int p;
                    int n;
                    textPaint.setTypeface(Typeface.MONOSPACE);
                    textPaint.setTextSize(28f);
                    int px = (int) ((420f - (textPaint.measureText(CLASS_NAMES[targetDelay][0]) + 2f)) / 2f);
                    // Class 2 takes the first colour scheme of the location banner, class 1 the
                    // second and class 0 the third, each with the same originY as there: 202, 309
                    // and 303.
                    if (targetDelay == 2) {
                        effects[j].originY = 202;
                        p = 0xF0D070;
                        n = 0x803010;
                    } else if (targetDelay == 1) {
                        effects[j].originY = 309;
                        p = 0xC8F8FF;
                        n = 0x102050;
                    } else {
                        effects[j].originY = 303;
                        p = 0xFFFFFF;
                        n = 0x006000;
                    }
                    textPaint.setColor(0xFF000000 | n);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(CLASS_NAMES[targetDelay][0], xx % 3 + px, xx / 3 + 30, textPaint);
                    }
                    textPaint.setColor(0xFF000000 | p);
                    px++;
                    mainCanvas.drawText(CLASS_NAMES[targetDelay][0], px, 31f, textPaint);

                    textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
                    textPaint.setTextSize(22f);
                    px = (int) ((420f - (textPaint.measureText(CLASS_NAMES[targetDelay][1]) + 2f)) / 2f);
                    textPaint.setColor(n | 0xFF000000);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(CLASS_NAMES[targetDelay][1], xx % 3 + px, xx / 3 + 52, textPaint);
                    }
                    textPaint.setColor(p | 0xFF000000);
                    px++;
                    mainCanvas.drawText(CLASS_NAMES[targetDelay][1], px, 53f, textPaint);

                    textPaint.setTypeface(Typeface.MONOSPACE);
                    String battle;
                    // The last battle of each class uses a fixed label: battle 15 for class 0, 19
                    // for class 1 and 23 for class 2, all counted from 0. Every other value goes
                    // through BATTLE_NUMBERS, so alpha 0 gives the first numeral.
                    if (targetDelay == 0 && targetAlpha == 15 || targetDelay == 1 && targetAlpha == 19
                            || targetDelay == 2 && targetAlpha == 23) {
                        battle = "最終決戦";
                    } else {
                        battle = "第" + BATTLE_NUMBERS[targetAlpha] + "戦";
                    }
                    textPaint.setTextSize(22f);
                    px = (int) ((420f - (textPaint.measureText(battle) + 2f)) / 2f);
                    textPaint.setColor(0xFF202020);
                    for (int xx = 0; xx < 3 * 3; xx += 1) {
                        mainCanvas.drawText(battle, xx % 3 + px, xx / 3 + 77, textPaint);
                    }
                    textPaint.setColor(0xFFD0D0D0);
                    px++;
                    mainCanvas.drawText(battle, px, 78f, textPaint);

                    effects[j].setBitmap(mainBitmap);
                    break;
                }
                case 103:
                    // Loads the texture named item5 and stores its handle directly, drawing
                    // nothing; drawLayer's case 103 takes regions from it chosen by delay.
                    effects[j].bitmapHandle = Graphics.createTextureFromResource("item5");
                    break;
                default:
                    break;
            }

            effects[j].startTime = System.currentTimeMillis();
        }
    }

    /**
     * Resets every slot whatever its kind or layer, without running any queued action, so pending
     * actions on live effects are dropped. The offscreen bitmaps and the Paint are kept.
     */
    public static void clean() {
        for (loopIndex = 0; loopIndex < 256; loopIndex++) {
            effects[loopIndex].reset();
        }
    }

    /**
     * Draws and ages every slot whose kind equals targetLayer in two passes over the pool: the
     * first handles all types except the damage number, the second draws only type 10, so numbers
     * land above the rest of the layer. Each slot's elapsedMillis picks its stage, and each type
     * ends itself by calling reset, except type 11, which has no ending in this method and stays
     * until another call resets it.
     */
    public static void drawLayer(int targetLayer) {

        // drawCount restarts only on layer 1, so a call for any other layer adds to the count
        // begun by the most recent layer-1 call.
        if (targetLayer == 1) {
            drawCount = 0;
        }
        for (int loopIndex = 0; loopIndex < 256; loopIndex++) {
            if (effects[loopIndex].kind == targetLayer) {
                // elapsedMillis is read once per slot per pass, so every stage test inside one
                // case sees the same time.
                int elapsed = effects[loopIndex].elapsedMillis();
                float elapsedF = (float) elapsed;
                drawCount += 1;

                // A negative elapsed leaves the slot as it is for this call: no drawing, no reset,
                // no action and no children.
                if (elapsed >= 0) {
                    switch (effects[loopIndex].ticks) {
                        // Banner timeline: nothing before 200 ms; from 200 to 1000 ms a fade-in in
                        // which the black band reaches 0.5, the frame alpha 0.666 and the frame's
                        // last argument 0.3636 exactly at 1000 ms, the constants used during the
                        // hold; hold until 3600 ms; mirror fade-out until 4400 ms; reset after
                        // that.
                        case 1: {
                            if (elapsed >= 200) {
                                if (elapsed < 1000) {
                                    Graphics.fillRectBlack(0f, 20f, 420f, 90f, (elapsedF - 200f) / 1600f);
                                    // The panel frame appears only when settings[6] is 0; the band
                                    // and the text are drawn at every setting.
                                    if (GameState2.settings[6] == 0) {
                                        Graphics.setAlpha((elapsedF - 200f) / 1200f);
                                        Graphics.drawPanelFrame(-16f, 16f, 452f, 98f, effects[loopIndex].originY,
                                                (elapsedF - 200f) / 2200f);
                                    }
                                    // Text alpha reaches only 0.8 at 1000 ms, after which the hold
                                    // draws it at full alpha.
                                    Graphics.setAlpha((elapsedF - 200f) / 1000f);
                                    // Two copies of the text slide in from opposite sides and
                                    // meet: at 200 ms the x offsets are -100 and +100 (800 / 8),
                                    // at 600 ms -50 and +50, and 0 at 1000 ms, all in integer
                                    // division.
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (1000 - elapsed) / -8, effects[loopIndex].originX, 420f, 90f,
                                            0f, 0f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (1000 - elapsed) / 8, effects[loopIndex].originX, 420f, 90f,
                                            0f, 0f);
                                    Graphics.setAlpha(1f);
                                } else if (elapsed < 3600) {
                                    Graphics.fillRectBlack(0f, 20f, 420f, 90f, 0.5f);
                                    if (GameState2.settings[6] == 0) {
                                        Graphics.setAlpha(0.666f);
                                        Graphics.drawPanelFrame(-16f, 16f, 452f, 98f, effects[loopIndex].originY,
                                                0.3636f);
                                    }
                                    Graphics.setAlpha(1f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            0f, effects[loopIndex].originX, 420f, 90f,
                                            0f, 0f);
                                } else if (elapsed < 4400) {
                                    // (4400 - elapsed) runs the fade-in values backwards: at 3600
                                    // ms the band is 0.5 and both copies start at offset 0, moving
                                    // apart to -100 and +100 at 4400 ms while fading.
                                    Graphics.fillRectBlack(0f, 20f, 420f, 90f, (4400f - elapsedF) / 1600f);
                                    if (GameState2.settings[6] == 0) {
                                        Graphics.setAlpha((4400f - elapsedF) / 1200f);
                                        Graphics.drawPanelFrame(-16f, 16f, 452f, 98f, effects[loopIndex].originY,
                                                (4400f - elapsedF) / 2200f);
                                    }
                                    Graphics.setAlpha((4400f - elapsedF) / 1000f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (elapsed - 3600) / -8, effects[loopIndex].originX, 420f, 90f,
                                            0f, 0f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (elapsed - 3600) / 8, effects[loopIndex].originX, 420f, 90f,
                                            0f, 0f);
                                    Graphics.setAlpha(1f);
                                } else {
                                    effects[loopIndex].reset();
                                }
                            }
                            break;
                        }
                        // Two copies of a 176×56 region of texture 3 converge on x 122: one moves
                        // from -78 by elapsed * 200 / 500, the other from 322, while alpha rises
                        // to 1 at 500 ms. At 250 ms they are at 22 and 222.
                        case 3: {
                            if (elapsed < 500) {
                                Graphics.setAlpha(2f * elapsedF / 1000f);
                                Graphics.drawTextureRegionAt(3, elapsed * 200 / 500 - 78, 140, 176, 56, 256, 344);
                                Graphics.drawTextureRegionAt(3, 322 - elapsed * 200 / 500, 140, 176, 56, 256, 344);
                                Graphics.setAlpha(1f);
                            } else if (elapsed < 1500) {
                                // Hold from 500 to 1500 ms with a single copy at the meeting
                                // point.
                                Graphics.drawTextureRegionAt(3, 122, 140, 176, 56, 256, 344);
                            } else if (elapsed < 2000) {
                                Graphics.setBlendMode(1);
                                Graphics.setAlpha((2000f - elapsedF) / 500f);
                                Graphics.drawTextureRegionAt(3, 122 - (elapsed - 1500) * 224 / 500, 140, 176, 56, 256, 344);
                                Graphics.drawTextureRegionAt(3, (elapsed - 1500) * 224 / 500 + 122, 140, 176, 56, 256, 344);
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Same converge, hold and split pattern as type 3 with a longer hold:
                        // copies travel 228 px from -150 and 306 to meet at x 78 at 500 ms, hold
                        // until 2000 ms, then split 240 px each way until 2500 ms.
                        case 4: {
                            if (elapsed < 500) {
                                Graphics.setAlpha(2f * elapsedF / 1000f);
                                int ps = elapsed * 228 / 500 - 150;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(ps, 120, 264, 84),
                                        new IntRect(256, 400, 176, 56));
                                ps = 306 - elapsed * 228 / 500;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(ps, 120, 264, 84),
                                        new IntRect(256, 400, 176, 56));
                                Graphics.setAlpha(1f);
                            } else if (elapsed < 2000) {
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(78, 120, 264, 84),
                                        new IntRect(256, 400, 176, 56));
                            } else if (elapsed < 2500) {
                                Graphics.setAlpha((2500f - elapsedF) / 500f);
                                int ps = (elapsed - 2000) * 240 / 500;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(78 - ps, 120, 264, 84),
                                        new IntRect(256, 400, 176, 56));
                                ps = (elapsed - 2000) * 240 / 500;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(ps + 78, 120, 264, 84),
                                        new IntRect(256, 400, 176, 56));
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Same timing and positions as type 4; only the source row differs, y 456
                        // instead of 400.
                        case 5: {
                            if (elapsed < 500) {
                                Graphics.setAlpha(2f * elapsedF / 1000f);
                                int ps = elapsed * 228 / 500 - 150;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(ps, 120, 264, 84),
                                        new IntRect(256, 456, 176, 56));
                                ps = 306 - elapsed * 228 / 500;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(ps, 120, 264, 84),
                                        new IntRect(256, 456, 176, 56));
                                Graphics.setAlpha(1f);
                            } else if (elapsed < 2000) {
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(78, 120, 264, 84),
                                        new IntRect(256, 456, 176, 56));
                            } else if (elapsed < 2500) {
                                Graphics.setAlpha((2500f - elapsedF) / 500f);
                                int ps = (elapsed - 2000) * 240 / 500;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(78 - ps, 120, 264, 84),
                                        new IntRect(256, 456, 176, 56));
                                ps = (elapsed - 2000) * 240 / 500;
                                Graphics.drawTextureRectDirect(3,
                                        new IntRect(ps + 78, 120, 264, 84),
                                        new IntRect(256, 456, 176, 56));
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Flash of a plain rectangle at (count, originX) sized originY by width in
                        // blend mode 1: alpha climbs from 0 to 0.5 over 180 ms and falls back to 0
                        // at 360 ms.
                        case 9: {
                            if (elapsed < 180) {
                                Graphics.setBlendMode(1);
                                Graphics.setAlpha(elapsedF / 360f);
                                Graphics.fillRect((float) effects[loopIndex].count, (float) effects[loopIndex].originX,
                                        (float) effects[loopIndex].originY, (float) effects[loopIndex].width);
                            } else if (elapsed < 360) {
                                Graphics.setBlendMode(1);
                                Graphics.setAlpha(0.5f - (elapsedF - 180f) / 360f);
                                Graphics.fillRect((float) effects[loopIndex].count, (float) effects[loopIndex].originX,
                                        (float) effects[loopIndex].originY, (float) effects[loopIndex].width);
                            } else {
                                effects[loopIndex].reset();
                            }
                            // Blend mode and alpha are restored on every path, including the one
                            // that resets the slot.
                            Graphics.setBlendMode(0);
                            Graphics.setAlpha(1f);
                            break;
                        }
                        case 11: {
                            // Looping animation: the frame comes from wall-clock time, 40 ms per
                            // frame over 8 frames, so every type-11 slot shows the same frame at
                            // the same moment. alpha is used as the blend mode, delay picks the 32
                            // px source row, and the destination is centred on (count, originX)
                            // with size originY by width.
                            int pa = (int) (currentTime() / 40L % 8L);
                            Graphics.setBlendMode(effects[loopIndex].alpha);
                            Graphics.drawTextureRectDirect(5, new IntRect(
                                            effects[loopIndex].count - (effects[loopIndex].originY / 2),
                                            effects[loopIndex].originX - (effects[loopIndex].width / 2),
                                            effects[loopIndex].originY, effects[loopIndex].width),
                                    new IntRect((pa * 32),
                                            effects[loopIndex].delay * 32,
                                            32, 32));
                            Graphics.setBlendMode(0);
                            break;
                        }
                        // Rising spark over 480 ms: alpha falls from 1 to 0, the radius r grows
                        // from 8 to 88 (480 / 6 + 8) and hitState[0] lifts it by up to 64 px. At
                        // 240 ms r is 48 and the lift 32. The size comes from r alone, so spawners
                        // pass zero width and height.
                        case 12: {
                            if (elapsed < 480) {
                                Graphics.setAlpha(1f - elapsedF / 480f);
                                float r = elapsedF / 6f + 8f;
                                effects[loopIndex].hitState[0] = elapsed * 64 / 480;
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - r,
                                                effects[loopIndex].originX - r -
                                                        effects[loopIndex].hitState[0],
                                                2f * r, r * 2f),
                                        new IntRect(
                                                ((elapsed / 40) * 32),
                                                224,
                                                32, 32));
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // 400 ms puff: full alpha for 200 ms, then a linear fade to 0; the radius
                        // grows from 6 to 56 (400 / 8 + 6) and the source frame advances every 50
                        // ms along row 352.
                        case 13: {
                            if (elapsed < 400) {
                                float alp = 1f;
                                if (elapsed > 200) {
                                    alp = 1f - (elapsedF - 200f) / 200f;
                                }
                                Graphics.setAlpha(alp);
                                float r = elapsedF / 8f + 6f;
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - r,
                                                effects[loopIndex].originX - r,
                                                2f * r, r * 2f),
                                        new IntRect(
                                                (elapsed / 50) * 32,
                                                352,
                                                32, 32));
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Same as type 13 but reads source row 384.
                        case 14: {
                            if (elapsed < 400) {
                                float alp = 1f;
                                if (elapsed > 200) {
                                    alp = 1f - (elapsedF - 200f) / 200f;
                                }
                                Graphics.setAlpha(alp);
                                float r = elapsedF / 8f + 6f;
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - r,
                                                effects[loopIndex].originX - r,
                                                2f * r, r * 2f),
                                        new IntRect(
                                                (elapsed / 50) * 32,
                                                384,
                                                32, 32));
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Burst at the fixed point (194, 194) that ignores the slot's coordinates.
                        // For 120 ms in blend mode 1 alpha drops from 1 toward 0.6 while the last
                        // argument grows from 1 to about 18 (1 + 120 / 7).
                        case 19: {
                            if (elapsed < 120) {
                                Graphics.setBlendMode(1);
                                float dpt = elapsedF / 300f;
                                Graphics.setAlpha(1f - dpt);
                                Graphics.drawTextureRegionRotated(
                                        5,
                                        194f,
                                        194f,
                                        32f,
                                        32f,
                                        192f,
                                        160f,
                                        0f,
                                        1f + elapsedF / 7f);
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Generic eight-frame burst used by most spawners: 320 ms at 40 ms per
                        // frame, centred on (count, originX) with size originY by width, from
                        // texture 5, with source row delay * 32 and alpha as the blend mode.
                        // spawn(20, new IntRect(x, y, 54, 54), 2, 1, ...) thus draws row 64 in
                        // blend mode 1.
                        case 20: {
                            if (elapsed < 320) {
                                Graphics.setBlendMode(effects[loopIndex].alpha);
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - effects[loopIndex].originY / 2,
                                                effects[loopIndex].originX - effects[loopIndex].width / 2,
                                                effects[loopIndex].originY,
                                                effects[loopIndex].width),
                                        new IntRect(
                                                (elapsed / 40) * 32,
                                                effects[loopIndex].delay * 32,
                                                32, 32));
                                Graphics.setBlendMode(0);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Same as type 20 but from texture 11.
                        case 21: {
                            if (elapsed < 320) {
                                Graphics.setBlendMode(effects[loopIndex].alpha);
                                Graphics.drawTextureRectDirect(11, new IntRect(
                                                effects[loopIndex].count - effects[loopIndex].originY / 2,
                                                effects[loopIndex].originX - effects[loopIndex].width / 2,
                                                effects[loopIndex].originY,
                                                effects[loopIndex].width),
                                        new IntRect(
                                                (elapsed / 40) * 32,
                                                effects[loopIndex].delay * 32,
                                                32, 32));
                                Graphics.setBlendMode(0);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Single strike. consumePendingSound is called on each frame but acts only
                        // on the first one drawn, so the queued action runs as the strike appears.
                        // Scale and offset follow four segments: 0 to 30 ms small start, 30 to 120
                        // ms growth to full size while px goes from 0 to -17, 120 to 240 ms
                        // narrowing with px to -31, 240 to 270 ms shrinking with px to -37; py
                        // mirrors px with the opposite sign. At 75 ms scaleX is 0.672 and px -8.5.
                        case 22: {
                            float px = 0f;
                            consumePendingSound(loopIndex);
                            float scaleX;
                            float scaleY;
                            float py;
                            if (elapsed < 30) {
                                scaleX = 0.265f + 0.079f * elapsedF / 30f;
                                px = 0f;
                                scaleY = 0.531f + 0.157f * elapsedF / 30f;
                                py = 0f;
                            } else if (elapsed < 120) {
                                scaleX = 0.344f + 0.656f * (elapsedF - 30f) / 90f;
                                px = (elapsedF - 30f) * 17f / -90f;
                                scaleY = 0.688f + 0.312f * (elapsedF - 30f) / 90f;
                                py = -1f * px;
                            } else if (elapsed < 240) {
                                scaleX = 1f - 0.547f * (elapsedF - 120f) / 120f;
                                px = -17f - (elapsedF - 120f) * 14f / 120f;
                                scaleY = 1f;
                                py = -1f * px;
                            } else if (elapsed < 270) {
                                scaleX = 0.453f - 0.156f * (elapsedF - 240f) / 30f;
                                px = -31f - (elapsedF - 240f) * 6f / 30f;
                                scaleY = 1f - 0.344f * (elapsedF - 240f) / 30f;
                                py = -1f * px;
                            } else {
                                // From 270 ms scaleX is 0, so the sx > 0.1 check skips the draw on
                                // the frame that resets the slot.
                                scaleX = 0f;
                                effects[loopIndex].reset();
                                scaleY = 0f;
                                py = 0f;
                            }
                            // The drawn scale is 1.1 times scaleX by 1.2 times scaleY, so the peak
                            // at 120 ms is 1.1 by 1.2.
                            float sx = scaleX * 1.1f;
                            float sy = scaleY * 1.2f;
                            if (sx > 0.1f) {
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        px + effects[loopIndex].count,
                                        py + effects[loopIndex].originX - 48f,
                                        32f,
                                        64f,
                                        effects[loopIndex].delay * 32 + 256,
                                        0f,
                                        45f,
                                        sx,
                                        sy);
                            }
                            break;
                        }
                        // Five falling pieces from OFFSET_TABLE, each at its own x offset from -20
                        // to 20. Each piece's y offset is interpolated between keyframes at 0,
                        // 150, 180 and 210 ms and then held until 270 ms. For the middle piece it
                        // goes from -64 to 0 (at 75 ms -32), bounces to -8 by 180 ms and settles
                        // at 0 by 210 ms. The queued action runs on the first frame drawn.
                        case 23: {
                            consumePendingSound(loopIndex);
                            for (int i = 0; i < 5; i += 1) {
                                float px = OFFSET_TABLE[i][0];
                                float py;
                                float scale;
                                if (elapsed < 150) {
                                    py = OFFSET_TABLE[i][1] + (OFFSET_TABLE[i][2] - OFFSET_TABLE[i][1]) * elapsedF / 150f;
                                    scale = 1f;
                                } else if (elapsed < 180) {
                                    py = OFFSET_TABLE[i][2] + (OFFSET_TABLE[i][3] - OFFSET_TABLE[i][2]) * (elapsedF - 150f) / 30f;
                                    scale = 1f;
                                } else if (elapsed < 210) {
                                    py = OFFSET_TABLE[i][3] + (OFFSET_TABLE[i][4] - OFFSET_TABLE[i][3]) * (elapsedF - 180f) / 30f;
                                    scale = 1f;
                                } else if (elapsed < 270) {
                                    py = OFFSET_TABLE[i][4];
                                    scale = 1f;
                                } else {
                                    // The reset is reached inside the loop, once for each piece;
                                    // scale 0 then skips every draw on that frame.
                                    effects[loopIndex].reset();
                                    py = 0f;
                                    scale = 0f;
                                }
                                if (scale > .1f) {
                                    Graphics.drawTextureRegionScaled(
                                            11,
                                            effects[loopIndex].count + px - 16f,
                                            py + effects[loopIndex].originX - 30f,
                                            32f,
                                            64f,
                                            effects[loopIndex].delay * 32 + 256,
                                            0f,
                                            0f,
                                            0.55f,
                                            0.75f);
                                }
                            }
                            break;
                        }
                        // Three copies of the type-22 curve: a main one at 0.7 by 1.1 of the
                        // curve's scale and two smaller ones at 0.45 by 0.8, offset by (-10, -6)
                        // and (10, 6). The queued action runs on the first frame drawn.
                        case 24: {
                            consumePendingSound(loopIndex);
                            for (int i = 0; i < 3; i += 1) {
                                // scaleY starts at 0, and the last branch sets only scaleX, py and
                                // px, so from 270 ms every copy has zero scale and is skipped.
                                float scaleY = 0f;
                                float px;
                                float scaleX;
                                float py;
                                if (elapsed < 30) {
                                    px = 0f;
                                    scaleX = 0.265f + 0.079f * elapsedF / 30f;
                                    py = 0f;
                                    scaleY = 0.531f + 0.157f * elapsedF / 30f;
                                } else if (elapsed < 120) {
                                    float shift = (elapsedF - 30f) * 17f / -90f;
                                    px = shift;
                                    scaleX = 0.344f + 0.656f * (elapsedF - 30f) / 90f;
                                    py = -1f * shift;
                                    scaleY = 0.688f + 0.312f * (elapsedF - 30f) / 90f;
                                } else if (elapsed < 240) {
                                    float shift = -17f - (elapsedF - 120f) * 14f / 120f;
                                    px = shift;
                                    scaleX = 1f - 0.547f * (elapsedF - 120f) / 120f;
                                    py = -1f * shift;
                                    scaleY = 1f;
                                } else if (elapsed < 270) {
                                    float shift = -31f - (elapsedF - 240f) * 6f / 30f;
                                    px = shift;
                                    scaleX = 0.453f - 0.156f * (elapsedF - 240f) / 30f;
                                    py = -1f * shift;
                                    scaleY = 1f - 0.344f * (elapsedF - 240f) / 30f;
                                } else {
                                    scaleX = 0f;
                                    py = 0f;
                                    px = 0f;
                                }
                                float sx;
                                float sy;
                                int ox;
                                int oy;
                                if (i == 0) {
                                    sx = scaleX * 0.7f;
                                    sy = scaleY * 1.1f;
                                    ox = 0;
                                    oy = 0;
                                } else if (i == 1) {
                                    sx = scaleX * 0.45f;
                                    sy = scaleY * 0.8f;
                                    ox = -10;
                                    oy = -6;
                                } else {
                                    sx = scaleX * 0.45f;
                                    sy = scaleY * 0.8f;
                                    ox = 10;
                                    oy = 6;
                                }
                                if (sx > 0.1f) {
                                    Graphics.drawTextureRegionScaled(
                                            11,
                                            ox + (px + effects[loopIndex].count),
                                            oy + (py + effects[loopIndex].originX - 48f),
                                            32f,
                                            64f,
                                            effects[loopIndex].delay * 32 + 256,
                                            0f,
                                            45f,
                                            sx,
                                            sy);
                                }
                            }
                            // The slot is freed after the loop so all three copies see the same
                            // state on the final frame.
                            if (elapsed >= 270) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // One-shot: when the queued action is still pending it runs now and three
                        // type-20 bursts (32 px, row 1, blend mode 0) appear within
                        // randomSigned(18) of the centre, with last arguments 0, 100 and 200. The
                        // slot resets on this same frame whether or not anything was spawned.
                        case 25: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 3; i += 1) {
                                    int px = effects[loopIndex].count + StageRenderer.randomSigned(18);
                                    int py = effects[loopIndex].originX + StageRenderer.randomSigned(18);
                                    spawn(20,
                                            new IntRect(px, py, 32, 32),
                                            1, 0, i * 100);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // One-shot like type 25: two type-21 flashes at the same point, 52 px in
                        // blend mode 1 with last argument 80 and 44 px in blend mode 0 with 0,
                        // spawned only while the action is pending.
                        case 26: {
                            if (consumePendingSound(loopIndex)) {
                                spawn(21,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                52, 52),
                                        0, 1, 80);
                                spawn(21,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                44, 44),
                                        0, 0, 0);
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // Projectile moving 0.666 px per ms from originX. It goes down toward a
                        // player when side is 0, otherwise up toward a battle unit. It stops 54 px
                        // above the player's screenY or 8 px above the unit's posY. It reads the
                        // shared side and targetIndex as they are at draw time, not the phase and
                        // frame captured at spawn.
                        case 27: {
                            // hitState[0] counts the frames since the projectile reached its
                            // limit; the impact burst spawns only on the first of them, when the
                            // count is 1, and the slot resets once elapsed passes 600 ms with the
                            // projectile landed. For side 0 with originX 100 and screenY 300 the
                            // limit is 246, first passed at 221 ms (221 * 666 / 1000 = 147).
                            int py;
                            int landY;
                            if (side == 0) {
                                // Integer maths at 666 / 1000 px per ms: after 300 ms the
                                // projectile has moved 199 px.
                                py = effects[loopIndex].originX + elapsed * 666 / 1000;
                                // For players py keeps growing past the limit and only landY is
                                // clamped; for battle units py itself is clamped below, and landY
                                // copies it.
                                if (py > GameState2.players[targetIndex].screenY - 54) {
                                    int limit = GameState2.players[targetIndex].screenY - 54;
                                    consumePendingSound(loopIndex);
                                    effects[loopIndex].hitState[0]++;
                                    landY = limit;
                                } else {
                                    landY = py;
                                }
                            } else {
                                py = effects[loopIndex].originX - elapsed * 666 / 1000;
                                if (py < BattleController.battleUnits[targetIndex].posY - 8) {
                                    py = BattleController.battleUnits[targetIndex].posY - 8;
                                    consumePendingSound(loopIndex);
                                    effects[loopIndex].hitState[0]++;
                                }
                                landY = py;
                            }
                            // Alpha fades in over the first 85 ms and then stays at 1.
                            float alpha = elapsedF / 85f;
                            if (alpha > 1f) alpha = 1f;
                            Graphics.setAlpha(alpha);
                            // Rotation 0 for side 0 and 180 otherwise matches the direction of
                            // travel; originY * 32 + 256 picks the source column, so spawners pass
                            // the sprite number as the IntRect's third value.
                            Graphics.drawTextureRegionRotated(
                                    11,
                                    effects[loopIndex].count - 16,
                                    landY,
                                    32f,
                                    64f,
                                    effects[loopIndex].originY * 32 + 256,
                                    64f,
                                    side == 0 ? 0 : 180,
                                    1.2f);
                            Graphics.setAlpha(1f);
                            // For players the 54 px impact is centred 56 px past the clamped y,
                            // which is 2 px past screenY; for battle units it is centred on the
                            // clamped y, 8 px before posY.
                            if (effects[loopIndex].hitState[0] == 1) {
                                if (side == 0) {
                                    spawn(20,
                                            new IntRect(
                                                    effects[loopIndex].count,
                                                    landY + 56,
                                                    54, 54),
                                            1, 0, 0);
                                } else {
                                    spawn(20,
                                            new IntRect(
                                                    effects[loopIndex].count,
                                                    landY,
                                                    54, 54),
                                            1, 0, 0);
                                }
                            }
                            if (elapsed > 600 && effects[loopIndex].hitState[0] > 0) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // While the action is pending: runs it and spawns four 48 px type-21
                        // flashes on row 3 in blend mode 0, scattered by randomSigned(24) and
                        // given last arguments 0, 80, 160 and 240. The slot resets on this frame.
                        case 28: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 4; i += 1) {
                                    spawn(21,
                                            new IntRect(
                                                    effects[loopIndex].count + StageRenderer.randomSigned(24),
                                                    effects[loopIndex].originX + StageRenderer.randomSigned(24),
                                                    48, 48),
                                            3, 0, i * 80);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // 160 ms burst of four pieces flying out diagonally in blend mode 1 while
                        // fading. r grows from 16 to 64 (40 at 80 ms); i 0 and 1 take x -r, i 2
                        // and 3 take +r, and even i take y -r, so the pieces reach the four
                        // corners, each at its own multiple of 45 degrees.
                        case 40: {
                            // Nothing has been changed on the Graphics state yet on this path, so
                            // the early exit has nothing to restore.
                            if (elapsed >= 160) {
                                effects[loopIndex].reset();
                                break;
                            }
                            Graphics.setAlpha(1f - elapsedF / 160f);
                            Graphics.setBlendMode(1);

                            for (int i = 0; i < 4; i += 1) {
                                float r = 16f + 48f * elapsedF / 160f;
                                float px = i <= 1 ? -1f * r : r;
                                float py = r;
                                if (i % 2 == 0) {
                                    py *= -1f;
                                }
                                float angle;
                                if (i == 0) angle = 45 * 3;
                                else if (i == 1) angle = 45;
                                else if (i == 2) angle = 45 * 5;
                                else angle = 45 * 7;
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        px + effects[loopIndex].count - 16f,
                                        py + effects[loopIndex].originX - 30f,
                                        32f,
                                        64f,
                                        effects[loopIndex].delay * 32 + 256,
                                        0f,
                                        angle,
                                        0.3f,
                                        1.1f);
                            }

                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            break;
                        }
                        // 400 ms fading flash whose last argument grows from 1 to 3 (1 + 400 /
                        // 200).
                        case 41: {
                            if (elapsed < 400) {
                                Graphics.setAlpha(1f - elapsedF / 400f);
                                Graphics.drawTextureRegionRotated(
                                        11,
                                        effects[loopIndex].count - 64f,
                                        effects[loopIndex].originX - 32f,
                                        64f,
                                        32f,
                                        448f,
                                        0f,
                                        0f,
                                        1f + elapsedF / 200f);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Label from texture 3 centred on (count, originX): full alpha for 600 ms,
                        // then over 200 ms it fades while shifting by up to 10 px ((elapsed - 600)
                        // / 20). From 800 ms it draws once at alpha 0 and resets.
                        case 42: {
                            int py;
                            if (elapsed < 600) {
                                Graphics.setAlpha(1f);
                                py = 0;
                            } else if (elapsed < 800) {
                                Graphics.setAlpha(1f - (elapsedF - 600f) / 200f);
                                py = (elapsed - 600) / 20;
                            } else {
                                Graphics.setAlpha(0f);
                                py = 0;
                            }
                            Graphics.drawTextureRegionAt(3, effects[loopIndex].count - 19,
                                    effects[loopIndex].originX - 7 - py,
                                    38, 13,
                                    245, 130);
                            Graphics.setAlpha(1f);
                            if (elapsed >= 800) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Timing of type 42 without the shift, using a 47 px region. On its first
                        // frame drawn hitState[0] goes to 1 and a type-40 burst spawns at the same
                        // point, so the burst appears only once.
                        case 43: {
                            if (effects[loopIndex].hitState[0] == 0) {
                                effects[loopIndex].hitState[0] = 1;
                                spawn(40, new IntRect(effects[loopIndex].count, effects[loopIndex].originX, 0, 0));
                            }
                            if (elapsed < 600) {
                                Graphics.setAlpha(1f);
                            } else if (elapsed < 800) {
                                Graphics.setAlpha(1f - (elapsedF - 600f) / 200f);
                            } else {
                                Graphics.setAlpha(0f);
                            }
                            Graphics.drawTextureRegionAt(3, effects[loopIndex].count - 23,
                                    effects[loopIndex].originX - 7,
                                    47, 13,
                                    289, 130);
                            Graphics.setAlpha(1f);
                            if (elapsed >= 800) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Timing of type 42 with a 44 px region, no shift and no burst.
                        case 44: {
                            if (elapsed < 600) {
                                Graphics.setAlpha(1f);
                            } else if (elapsed < 800) {
                                Graphics.setAlpha(1f - (elapsedF - 600f) / 200f);
                            } else {
                                Graphics.setAlpha(0f);
                            }
                            Graphics.drawTextureRegionAt(3, effects[loopIndex].count - 22,
                                    effects[loopIndex].originX - 7,
                                    44, 13,
                                    338, 130);
                            Graphics.setAlpha(1f);
                            if (elapsed >= 800) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // While the action is pending: runs it and scatters eight 54 px type-20
                        // bursts on row 9 in blend mode 1, within randomSigned(originY) and
                        // randomSigned(width) of the centre, with last arguments 0 to 350 in steps
                        // of 50. The slot resets on this frame.
                        case 45: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 8; i += 1) {
                                    int px = effects[loopIndex].count;
                                    int py = effects[loopIndex].originX;
                                    spawn(20,
                                            new IntRect(
                                                    px + (StageRenderer.randomSigned(effects[loopIndex].originY)),
                                                    py + (StageRenderer.randomSigned(effects[loopIndex].width)),
                                                    54, 54),
                                            9, 1, i * 50);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // 180 ms drift of a 64×32 region of texture 5 while fading out: alpha 0
                        // moves it 84 px toward smaller y, any other alpha moves it from 84 px
                        // before originX back to originX. At 90 ms the first case is 42 px from
                        // its start; delay picks the source column at delay * 64 + 256.
                        case 46: {
                            float alpha = 1f - elapsedF / 180f;
                            if (alpha < 0f) alpha = 0f;
                            Graphics.setAlpha(alpha);
                            float py;
                            if (effects[loopIndex].alpha == 0) {
                                py = effects[loopIndex].originX -
                                        (84f * elapsedF / 180f) - effects[loopIndex].width / 2;
                            } else {
                                py = effects[loopIndex].originX - 84f +
                                        (84f * elapsedF / 180f) - effects[loopIndex].width / 2;
                            }
                            Graphics.drawTextureRectDirect(5, new IntRect(
                                            effects[loopIndex].count - effects[loopIndex].originY / 2,
                                            py,
                                            effects[loopIndex].originY,
                                            effects[loopIndex].width),
                                    new IntRect(
                                            effects[loopIndex].delay * 64 + 256, 32, 64, 32));
                            if (elapsed >= 180) effects[loopIndex].reset();
                            break;
                        }
                        // Jitters by randomSigned(2) each frame at the opacity in
                        // GameState2.alphas[6], and ends after 550 ms.
                        case 47: {
                            // The source column is delay * 32 + 256 on row 0 of texture 5.
                            Graphics.setAlpha(GameState2.alphas[6]);
                            Graphics.drawTextureRectDirect(5, new IntRect(
                                            effects[loopIndex].count - effects[loopIndex].originY / 2 +
                                            StageRenderer.randomSigned(2),
                                    effects[loopIndex].originX + StageRenderer.randomSigned(2),
                                    effects[loopIndex].originY,
                                    effects[loopIndex].width),
                                    new IntRect(
                                            effects[loopIndex].delay * 32 + 256, 0, 32, 32));
                            Graphics.setAlpha(1f);
                            if (elapsed > 550)
                                effects[loopIndex].reset();
                            break;
                        }
                        // Pulsing ring: a 48 px base at alpha alphas[2] * 0.08 + 0.9, plus a copy
                        // that grows by pp on each side every 200 ms while fading. At 100 ms pp is
                        // 12, so the copy is 72 px wide at alpha 0.5.
                        case 48: {
                            Graphics.setAlpha(GameState2.alphas[2] * .08f + .9f);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 24,
                                            effects[loopIndex].originX - 24,
                                            24 * 2,
                                            24 * 2),
                                    new IntRect(448, 160, 32, 32));
                            Graphics.setAlpha(1f - elapsed % 200 / 200f);
                            int pp = elapsed % 200 * 24 / 200;
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 24 - pp,
                                            effects[loopIndex].originX - 24 - pp,
                                            pp * 2 + 24 * 2,
                                            pp * 2 + 24 * 2),
                                    new IntRect(448, 160, 32, 32));

                            Graphics.setAlpha(1f);
                            // After 580 ms the action runs once. The later test at 900 ms calls
                            // consumePendingSound again; the call after 580 ms has always cleared
                            // the flag by then, so that test sees false and the slot resets on the
                            // first frame past 900 ms.
                            if (elapsed > 580) {
                                consumePendingSound(loopIndex);
                            }

                            if (elapsed > 900 && !consumePendingSound(loopIndex)) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Bubble: dx sways up to 12 px either way with a period of hitState[0] ms,
                        // and dy rises hitState[1] px over 600 ms. With a period of 200, elapsed
                        // 50 gives 50 * 360 / 200 = 90 degrees, so dx = 12. From 500 ms alpha is 6
                        // - elapsed / 100, going from 1 to 0 by 600 ms, when the slot resets.
                        case 49: {
                            if (elapsed > 500) {
                                float alpha = 6f - elapsedF / 100f;
                                if (alpha < 0f) alpha = 0f;
                                Graphics.setAlpha(alpha);
                            }
                            float dx = (float) (Math.sin(elapsed % effects[loopIndex].hitState[0] * 360
                                    / effects[loopIndex].hitState[0] / 180f * Math.PI) * 12.0);
                            float dy = effects[loopIndex].hitState[1] * elapsedF / 600f;
                            Graphics.drawTextureRectDirect(11,
                                    new IntRect(
                                            dx + (effects[loopIndex].count - effects[loopIndex].originY / 2),
                                            effects[loopIndex].originX - effects[loopIndex].width / 2 - dy,
                                            effects[loopIndex].originY,
                                            effects[loopIndex].width),
                                    new IntRect(
                                            effects[loopIndex].delay,
                                            effects[loopIndex].alpha,
                                            32,
                                            32));
                            Graphics.setAlpha(1f);
                            if (elapsed >= 600) effects[loopIndex].reset();
                            break;
                        }
                        // Layered form of type 48: two static backs of 60 and 72 px from (480,
                        // 160), an opaque 40 px core from (480, 128), and a copy of the core
                        // growing up to 24 px per side every 200 ms in blend mode 1. The action
                        // and reset follow type 48: once after 580 ms, reset after 900 ms.
                        case 50: {
                            Graphics.setAlpha(GameState2.alphas[2] * .06f + .94f);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 30,
                                            effects[loopIndex].originX - 30,
                                            30 * 2,
                                            30 * 2),
                                    new IntRect(480, 160, 32, 32));
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 36,
                                            effects[loopIndex].originX - 36,
                                            36 * 2,
                                            36 * 2),
                                    new IntRect(480, 160, 32, 32));
                            Graphics.setAlpha(1f);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 20,
                                            effects[loopIndex].originX - 20,
                                            20 * 2,
                                            20 * 2),
                                    new IntRect(480, 128, 32, 32));
                            Graphics.setAlpha(1f - elapsed % 200 / 200f);
                            int pp = elapsed % 200 * 24 / 200;
                            Graphics.setBlendMode(1);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 20 - pp,
                                            effects[loopIndex].originX - 20 - pp,
                                            pp * 2 + 20 * 2,
                                            pp * 2 + 20 * 2),
                                    new IntRect(480, 128, 32, 32));

                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            if (elapsed > 580) {
                                consumePendingSound(loopIndex);
                            }

                            if (elapsed > 900 && !consumePendingSound(loopIndex)) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // While the action is pending: runs it and releases eight type-49 bubbles,
                        // up to 34 px either side of count and randomBelow(20) from originX, sized
                        // 18 + randomSigned(2), taking source (480, 192), with last arguments 0 to
                        // 490 in steps of 70.
                        case 52: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 8; i += 1) {
                                    int pz = StageRenderer.randomSigned(2);
                                    int px = effects[loopIndex].count + StageRenderer.randomSigned(34);
                                    int py = effects[loopIndex].originX + StageRenderer.randomBelow(20);
                                    spawn(49, new IntRect(px, py, pz + 18, pz + 18),
                                            480, 192, i * 70);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        case 53: {
                            // Sweep: hitState[0] is the leading x, moving 520 px in 720 ms from
                            // -originY / 2. With originY 120 it runs from -60 to 460, and
                            // triggerReadyHits, reading the same value, strikes player 0
                            // (threshold 35) at 133 ms, the first time the x reaches 96 - 60 = 36.
                            effects[loopIndex].hitState[0] = elapsed * 520 / 720 - effects[loopIndex].originY / 2;
                            // Rotation follows wall-clock time, 4 degrees per ms over a 90 ms
                            // cycle, so it is not tied to the slot's start.
                            float timeDegree = currentTime() % 90L * 4f;
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].hitState[0],
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY,
                                    timeDegree,
                                    1f,
                                    0.3f,
                                    new IntRect(448, 64, 64, 64));
                            // Two trailing copies sit originY / 2 and originY behind the leading
                            // one at alpha 0.4 and 0.2, smaller each time.
                            Graphics.setBlendMode(1);
                            Graphics.setAlpha(0.4f);
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].hitState[0] - effects[loopIndex].originY / 2,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY,
                                    timeDegree + 64f,
                                    0.9f,
                                    0.25f,
                                    new IntRect(448, 64, 64, 64));
                            Graphics.setAlpha(0.2f);
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].hitState[0] - effects[loopIndex].originY,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY,
                                    timeDegree + 64f,
                                    0.7f,
                                    0.2f,
                                    new IntRect(448, 64, 64, 64));
                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            // Called after drawing on every frame, so a target is struck in the
                            // same frame the sweep passes it.
                            triggerReadyHits(loopIndex);
                            if (elapsed >= 720) effects[loopIndex].reset();
                            break;
                        }
                        case 54: {
                            // Longer sweep: over 1100 ms hitState[0] goes from 0 to 520, so the
                            // leading x reaches 260 at 550 ms.
                            effects[loopIndex].hitState[0] = elapsed * 520 / 1100;

                            // Eleven layers are drawn from i = 10 down to 0, so the largest,
                            // brightest layer is drawn last. Each step of i moves a layer 9 px
                            // along y, shrinks it and takes 1/16 off its alpha, while fi adds a
                            // sine wobble of 19 - 1.5 * i px driven by the clock.
                            for (int i = 10; i >= 0; i -= 1) {
                                Graphics.setAlpha(GameState2.alphas[1] * 0.1f + 0.9f - i / 16f);
                                // The two layer sets turn at different rates: 2 degrees per ms
                                // over a 180 ms cycle and 4 degrees per ms over a 90 ms cycle,
                                // each layer offset by 32 degrees.
                                float timeDegree = currentTime() % 180L * 2f + i * 32;
                                float fi = (float) (Math.sin(((float) (currentTime() % 360L) + i * 64) / 180f
                                        * Math.PI) * (19f - i * 1.5f));
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].hitState[0] + fi,
                                        effects[loopIndex].originX + i * 9,
                                        120f,
                                        timeDegree,
                                        1.1f - i / 11f,
                                        0.22f - i / 88f,
                                        new IntRect(448, 64, 64, 64));

                                float timeDegree2 = currentTime() % 90L * 4f + i * 32;
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].hitState[0] + fi,
                                        effects[loopIndex].originX + 4 + i * 9,
                                        112f,
                                        timeDegree2,
                                        1.1f - i / 11f,
                                        0.22f - i / 88f,
                                        new IntRect(448, 64, 64, 64));
                            }
                            // hitState[1] holds the previous elapsed / 6; a type-12 spark spawns
                            // only when that value has advanced, at most one per frame and only
                            // when settings[6] is 0, near the leading x at originX + 98.
                            if (GameState2.settings[6] == 0 && effects[loopIndex].hitState[1] < elapsed / 6) {
                                spawn(12, new IntRect(
                                                effects[loopIndex].hitState[0] + StageRenderer.randomSigned(12),
                                                effects[loopIndex].originX + 98 + StageRenderer.randomSigned(12),
                                                0, 0),
                                        0, 0, 0);
                            }
                            // Stored every frame, whether or not a spark was made.
                            effects[loopIndex].hitState[1] = elapsed / 6;

                            Graphics.setAlpha(1f);

                            triggerReadyHits(loopIndex);

                            if (elapsed >= 1100) effects[loopIndex].reset();
                            break;
                        }
                        // Larger type 54: layers 16 px apart, sizes 180 and 144, a wobble of 28 -
                        // 2 * i px and sparks at originX + 168; timing and strikes are the same.
                        case 55: {
                            effects[loopIndex].hitState[0] = elapsed * 520 / 1100;

                            for (int i = 10; i >= 0; i -= 1) {
                                Graphics.setAlpha(GameState2.alphas[1] * 0.1f + 0.9f - i / 16f);
                                float timeDegree = currentTime() % 180L * 2f + i * 32;
                                float fi = (float) (Math.sin(((float) (currentTime() % 360L) + i * 64) / 180f
                                        * Math.PI) * (28f - i * 2f));
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].hitState[0] + fi,
                                        effects[loopIndex].originX + i * 16,
                                        180f,
                                        timeDegree,
                                        1.1f - i / 11f,
                                        0.22f - i / 88f,
                                        new IntRect(448, 64, 64, 64));

                                float timeDegree2 = currentTime() % 90L * 4f + i * 32;
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].hitState[0] + fi,
                                        effects[loopIndex].originX + 6 + i * 16,
                                        144f,
                                        timeDegree2,
                                        1.1f - i / 11f,
                                        0.22f - i / 88f,
                                        new IntRect(448, 64, 64, 64));
                            }
                            if (GameState2.settings[6] == 0 && effects[loopIndex].hitState[1] < elapsed / 6) {
                                spawn(12, new IntRect(
                                                effects[loopIndex].hitState[0] + StageRenderer.randomSigned(12),
                                                effects[loopIndex].originX + 168 + StageRenderer.randomSigned(12),
                                                0, 0),
                                        0, 0, 0);
                            }
                            effects[loopIndex].hitState[1] = elapsed / 6;

                            Graphics.setAlpha(1f);

                            triggerReadyHits(loopIndex);

                            if (elapsed >= 1100) effects[loopIndex].reset();
                            break;
                        }
                        // Fourteen 64 px type-20 bursts on row 2 in blend mode 1, scattered by
                        // originY and width, with last arguments 0 to 520 in steps of 40. This
                        // type never calls consumePendingSound, so the slot's queued action does
                        // not run before the reset.
                        case 56: {
                            for (int i = 0; i < 14; i += 1) {
                                spawn(20,
                                        new IntRect(
                                                effects[loopIndex].count + StageRenderer.randomSigned(effects[loopIndex].originY),
                                                effects[loopIndex].originX + StageRenderer.randomSigned(effects[loopIndex].width),
                                                64, 64),
                                        2, 1,
                                        i * 40);
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // Column of seven steps, each 8 px further from originX toward smaller y:
                        // a type-12 spark jittered by up to 6 px in x and a type-59 flame whose
                        // width shrinks from 120 to 30 while its height grows from 100 to 124,
                        // both with last argument i * 36. The action runs only when delay is 1.
                        case 57: {
                            for (int i = 0; i < 7; i += 1) {
                                int px = effects[loopIndex].count;
                                int py = effects[loopIndex].originX;
                                spawn(12, new IntRect(
                                                px + StageRenderer.randomSigned(6),
                                                py - i * 8,
                                                0, 0),
                                        0, 0,
                                        i * 36);
                                spawn(59, new IntRect(
                                                px,
                                                py - i * 8,
                                                120 - i * 15,
                                                i * 4 + 100),
                                        0, 0,
                                        i * 36);
                            }
                            if (effects[loopIndex].delay == 1)
                                consumePendingSound(loopIndex);
                            effects[loopIndex].reset();
                            break;
                        }
                        // While the action is pending: runs it and spawns six pairs, a 72 px
                        // type-20 burst (row 2, blend mode 1) and a 60 px type-21 flash (row 6,
                        // blend mode 0), each pair with last argument i * 60.
                        case 58: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 6; i += 1) {
                                    spawn(20,
                                            new IntRect(
                                                    effects[loopIndex].count + StageRenderer.randomSigned(20),
                                                    effects[loopIndex].originX + StageRenderer.randomSigned(20),
                                                    72, 72),
                                            2, 1, i * 60);
                                    spawn(21,
                                            new IntRect(
                                                    effects[loopIndex].count + StageRenderer.randomSigned(14),
                                                    effects[loopIndex].originX + StageRenderer.randomSigned(14),
                                                    60, 60),
                                            6, 0, i * 60);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // 240 ms flame at 30 ms per frame along row 256 of texture 5, fading out
                        // between 170 and 240 ms.
                        case 59: {
                            if (elapsed < 240) {
                                if (elapsed > 170) {
                                    Graphics.setAlpha(1f - (elapsedF - 170f) / 70f);
                                }
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - effects[loopIndex].originY / 2,
                                                effects[loopIndex].originX - effects[loopIndex].width / 2,
                                                effects[loopIndex].originY,
                                                effects[loopIndex].width),
                                        new IntRect(
                                                (elapsed / 30) * 32,
                                                8 * 32,
                                                32, 32));
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Eight 54 px type-20 bursts on row 2 in blend mode 0, scattered by
                        // originY and width, with last arguments 0 to 350; no action runs.
                        case 60: {
                            for (int i = 0; i < 8; i += 1) {
                                int px = effects[loopIndex].count;
                                int py = effects[loopIndex].originX;
                                int pz = StageRenderer.randomSigned(effects[loopIndex].originY);
                                int pw = StageRenderer.randomSigned(effects[loopIndex].width);
                                spawn(20,
                                        new IntRect(
                                                px + pz,
                                                py + pw,
                                                54, 54),
                                        2, 0, i * 50);
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        case 61: {
                            // Spark thrown from (count, originX) in direction originY degrees. The
                            // angle r goes from 90 to 180 degrees over 500 ms, so a1 = cos(r) *
                            // width runs from 0 to -width, fast at first and slow at the end. With
                            // originY 0 and width 50, x stays put and y changes by -35 at 250 ms
                            // (cos 135 is about -0.707).
                            if (elapsed < 500) {
                                float r = 90f + 90f * elapsedF / 500f;
                                float a1 = (float) Math.cos(r / 180f * Math.PI) *
                                        effects[loopIndex].width;
                                effects[loopIndex].hitState[1] = effects[loopIndex].count
                                        + (int) (Math.sin(effects[loopIndex].originY / 180f * Math.PI) * a1);
                                effects[loopIndex].hitState[2] = (int) (Math.cos(effects[loopIndex].originY / 180f * Math.PI) * a1)
                                        + effects[loopIndex].originX;
                                // delay is the blend mode and alpha the source y; the size
                                // hitState[0] grows from 16 to 56, and alpha fades from 200 ms.
                                Graphics.setBlendMode(effects[loopIndex].delay);
                                effects[loopIndex].hitState[0] = elapsed * 40 / 500 + 16;
                                if (elapsed > 200) Graphics.setAlpha(1f -
                                        (elapsedF - 200f) / 300f);

                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].hitState[1] - effects[loopIndex].hitState[0] / 2,
                                                effects[loopIndex].hitState[2] - effects[loopIndex].hitState[0] / 2,
                                                effects[loopIndex].hitState[0],
                                                effects[loopIndex].hitState[0]),
                                        new IntRect(
                                                0,
                                                effects[loopIndex].alpha,
                                                32, 32));
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Column with sparks: after 150 ms, while the action is pending, it runs
                        // and 16 type-61 sparks leave the base, with last arguments 0 to 450.
                        // delay 0 gives sparks in blend mode 1 on source row 96, any other delay
                        // blend mode 0 on row 192.
                        case 62: {
                            if (elapsed < 400) {
                                if (elapsed > 150 && consumePendingSound(loopIndex)) {
                                    if (effects[loopIndex].delay == 0) {
                                        for (int i = 0; i < 16; i += 1) {
                                            int px = effects[loopIndex].count;
                                            // Sparks start at (count, originY), so originY here is
                                            // the base of the column and not a size.
                                            int py = effects[loopIndex].originY;
                                            // randomSigned(84) spreads the launch angle up to 84
                                            // degrees either side, and randomSigned(16) + 50 sets
                                            // the distance.
                                            int ph = StageRenderer.randomSigned(84);
                                            spawn(61,
                                                    new IntRect(
                                                            px, py,
                                                            ph, StageRenderer.randomSigned(16) + 50),
                                                    1, 96, i * 30);
                                        }
                                    } else {
                                        for (int i = 0; i < 16; i += 1) {
                                            int px = effects[loopIndex].count;
                                            int py = effects[loopIndex].originY;
                                            int ph = StageRenderer.randomSigned(84);
                                            spawn(61,
                                                    new IntRect(
                                                            px, py,
                                                            ph, StageRenderer.randomSigned(16) + 50),
                                                    0, 96 * 2, i * 30);
                                        }
                                    }
                                }
                                // A new random frame 0 to 3 is picked only when elapsed / 32 has
                                // advanced, so the frame changes at most once per 32 ms instead of
                                // on every draw.
                                int pz = elapsed / 32;
                                if (pz > effects[loopIndex].hitState[0]) {
                                    effects[loopIndex].hitState[0] = pz;
                                    effects[loopIndex].hitState[1] = StageRenderer.randomBelow(4);
                                }
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.5f,
                                        2.5f);
                                // A second, slightly larger draw in blend mode 1 with tint (1, 1,
                                // 0.65) during the first 400 ms; the fade stage picks that tint or
                                // (0.75, 0.3, 1) by delay.
                                Graphics.setTintRgb(1f, 1f, 0.65f);

                                Graphics.setBlendMode(1);
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.75f,
                                        2.6f);
                                Graphics.setTintRgb(1f, 1f, 1f);
                                Graphics.setBlendMode(0);
                            } else if (elapsed < 1100) {
                                // Fade-out between 400 and 1100 ms: alpha goes from 1 to 0 over
                                // 700 ms.
                                Graphics.setAlpha(1f - (elapsedF - 400f) / 700f);

                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.5f,
                                        2.5f);
                                if (effects[loopIndex].delay == 0) {
                                    Graphics.setTintRgb(1f, 1f, 0.65f);
                                } else {
                                    Graphics.setTintRgb(0.75f, 0.3f, 1f);
                                }

                                Graphics.setBlendMode(1);
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.75f,
                                        2.6f);
                                Graphics.setTintRgb(1f, 1f, 1f);
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 63: {
                            // Layer-1 screen flash: a black overlay at 0.55 fading to 0 over 1000
                            // ms, plus a full-screen fill in blend mode 1, tinted by delay, at
                            // 0.32 fading to 0 by 400 ms; the pa > 0 test skips that fill
                            // afterwards. At 200 ms the overlay is 0.44 and the fill 0.16.
                            if (elapsed < 1000) {
                                Graphics.fillRectBlack(0f, 0f, 420f, 462f, 0.55f - 0.55f * elapsedF / 1000f);
                                float pa = 0.32f - 0.32f * elapsedF / 400f;
                                Graphics.setBlendMode(1);

                                if (effects[loopIndex].delay == 0) {
                                    Graphics.setTintRgb(1f, 1f, 0.6f);
                                } else {
                                    Graphics.setTintRgb(0.6f, 0.25f, 0.8f);
                                }
                                if (pa > 0f) {
                                    Graphics.setAlpha(pa);
                                    Graphics.fillRect(0f, 0f, 420f, 462f);
                                }

                                Graphics.setAlpha(1f);
                                Graphics.setTintRgb(1.0f, 1.0f, 1.0f);
                                Graphics.setBlendMode(0);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        // Same as type 45 but on row 2 in blend mode 0.
                        case 64: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 8; i += 1) {
                                    int px = effects[loopIndex].count;
                                    int py = effects[loopIndex].originX;
                                    spawn(20,
                                            new IntRect(
                                                    px + (StageRenderer.randomSigned(effects[loopIndex].originY)),
                                                    py + (StageRenderer.randomSigned(effects[loopIndex].width)),
                                                    54, 54),
                                            2, 0, i * 50);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        // Twelve type-61 sparks in blend mode 0 on source row 192, with last
                        // arguments 0 to 660; the action then runs unconditionally and the slot
                        // resets on this frame.
                        case 65: {
                            for (int i = 0; i < 12; i += 1) {
                                int px = effects[loopIndex].count;
                                int py = effects[loopIndex].originX;
                                int pz = StageRenderer.randomSigned(84);
                                spawn(61, new IntRect(
                                                px,
                                                py,
                                                pz,
                                                StageRenderer.randomSigned(16) + 50),
                                        0,
                                        96 * 2,
                                        i * 60);
                            }
                            consumePendingSound(loopIndex);
                            effects[loopIndex].reset();
                            break;
                        }
                        case 66: {
                            // Falling object whose speed is alpha percent: x decreases by elapsed
                            // / 2 and y increases by elapsed, both times alpha / 100, from (count
                            // - 14, originX - 32). With alpha 100, at 200 ms it is 100 px left and
                            // 200 px along y from there.
                            float px = effects[loopIndex].count - 14f - elapsedF / 2f * (effects[loopIndex].alpha / 100f);
                            float py = effects[loopIndex].originX - 32f + 1f * elapsedF * (effects[loopIndex].alpha / 100f);
                            // Frame index from GameState2.now(): 40 ms per frame over 8 frames.
                            int frameNo = (int) (GameState2.now() / 40L % 8L);
                            Graphics.setAlpha(1f);
                            Graphics.drawTextureRegionScaled(5, 33f + px, py - 60f, 32f, 32f,
                                    frameNo * 32, 256f, 30f, 2.5f, 6.5f);
                            Graphics.setAlpha(1f);
                            Graphics.setAlpha(0.8f);
                            Graphics.drawTextureRegionRotated(5, 12f + px, py - 20f, 32f, 32f,
                                    frameNo * 32, 256f, 30f, 3f);
                            Graphics.setAlpha(1f);
                            Graphics.drawTextureRegionRotated(11, px, py, 32f, 32f, 448f, 224f, 0f, 0.9f);
                            Graphics.setAlpha(0.15f);
                            Graphics.drawTextureRegionRotated(5, 12f + px, py - 20f, 32f, 32f,
                                    frameNo * 32, 256f, 30f, 3f);
                            Graphics.setAlpha(1f);
                            // width is the landing line; once py + 48 passes it, three type-20
                            // bursts appear, StageRenderer.initScroll(1, 160) is called, and the
                            // action runs when delay is 1 or sound 8 plays otherwise, before the
                            // reset. A slot whose width is never passed is not reset here.
                            if (48f + py > effects[loopIndex].width) {
                                spawn(20, new IntRect((int) px + 5, (int) py + 30, 72, 72), 0, 0, 0);
                                spawn(20, new IntRect((int) px + 14, (int) py + 18, 80, 80), 0, 0, 60);
                                spawn(20, new IntRect((int) px + 24, (int) py + 24, 64, 64), 0, 0, 120);
                                StageRenderer.initScroll(1, 160);
                                if (effects[loopIndex].delay == 1) {
                                    consumePendingSound(loopIndex);
                                } else {
                                    SoundPlayer.playSe(8);
                                }
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 67: {
                            // Streak with the motion of type 66 at speed delay percent, y scale 1
                            // + width / 100, alpha 0.65 until 200 ms and fading to 0 at 280 ms,
                            // when the slot resets.
                            float px = effects[loopIndex].count - 16f - elapsedF / 2f * (effects[loopIndex].delay / 100f);
                            float py = effects[loopIndex].originX - 32f;
                            py = 1f * elapsedF * (effects[loopIndex].delay / 100f) + py;
                            if (elapsedF >= 280f) {
                                effects[loopIndex].reset();
                            } else if (elapsedF > 200f) {
                                Graphics.setAlpha(0.65f * (280f - elapsedF) / 80f);
                                Graphics.drawTextureRegionScaled(11, px, py, 32f, 64f,
                                        288f, 0f, 30f, 0.5f, 1f + effects[loopIndex].width / 100f);
                                Graphics.setAlpha(1f);
                            } else {
                                Graphics.setAlpha(0.65f);
                                Graphics.drawTextureRegionScaled(11, px, py, 32f, 64f,
                                        288f, 0f, 30f, 0.5f, 1f + effects[loopIndex].width / 100f);
                                Graphics.setAlpha(1f);
                            }
                            break;
                        }
                        case 68: {
                            if (consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 3; i += 1) {
                                    int size = StageRenderer.randomBelow(16);
                                    spawn(20,
                                            new IntRect(
                                                    effects[loopIndex].count + StageRenderer.randomSigned(12),
                                                    effects[loopIndex].originX + StageRenderer.randomSigned(12),
                                                    size + 56, size + 56),
                                            0, 0, i * 60);
                                }
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        case 69:
                        case 89: {
                            // Shared by types 69 and 89, which differ only in source y, 256 and
                            // 288. Over 360 ms the sprite moves 0.8 px per ms toward larger y
                            // (rotated 180 degrees) when phase is 0 and toward smaller y
                            // otherwise, its scale grows from 1 by 0.5 to 5.5 by about 2.17, and
                            // alpha fades after 240 ms.
                            if (elapsedF >= 360f) {
                                effects[loopIndex].reset();
                                break;
                            }
                            float scaleX = 1f + elapsedF / 80f;
                            float scaleY = 0.5f + elapsedF / 216f;
                            float px = effects[loopIndex].count - 16f;
                            if (effects[loopIndex].phase == 0) {
                                float py = 0.8f * elapsedF + (effects[loopIndex].originX - 16f);
                                // When delay is 1 the action runs once the sprite passes width,
                                // used here as a y limit.
                                if (py > effects[loopIndex].width && effects[loopIndex].delay == 1) {
                                    consumePendingSound(loopIndex);
                                }
                                if (elapsedF >= 240f) {
                                    Graphics.setAlpha((360f - elapsedF) / 120f);
                                } else {
                                    Graphics.setAlpha(1f);
                                }
                                Graphics.drawTextureRegionScaled(11, px, py, 32f, 32f, 64f,
                                        effects[loopIndex].ticks == 89 ? 288 : 256, 180f, scaleX, scaleY);
                                Graphics.setAlpha(1f);
                                break;
                            }
                            float py = effects[loopIndex].originX - 16f - 0.8f * elapsedF;
                            if (py < effects[loopIndex].width && effects[loopIndex].delay == 1) {
                                consumePendingSound(loopIndex);
                            }
                            if (elapsedF >= 240f) {
                                Graphics.setAlpha((360f - elapsedF) / 120f);
                            } else {
                                Graphics.setAlpha(1f);
                            }
                            Graphics.drawTextureRegionScaled(11, px, py, 32f, 32f, 64f,
                                    effects[loopIndex].ticks == 89 ? 288 : 256, 0f, scaleX, scaleY);
                            Graphics.setAlpha(1f);
                            break;
                        }
                        // Type 50 with the core taken from (480, 224).
                        case 70: {
                            Graphics.setAlpha(GameState2.alphas[2] * .06f + .94f);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 30,
                                            effects[loopIndex].originX - 30,
                                            30 * 2,
                                            30 * 2),
                                    new IntRect(480, 160, 32, 32));
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 36,
                                            effects[loopIndex].originX - 36,
                                            36 * 2,
                                            36 * 2),
                                    new IntRect(480, 160, 32, 32));
                            Graphics.setAlpha(1f);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 20,
                                            effects[loopIndex].originX - 20,
                                            20 * 2,
                                            20 * 2),
                                    new IntRect(480, 224, 32, 32));
                            Graphics.setAlpha(1f - elapsed % 200 / 200f);
                            int pp = elapsed % 200 * 24 / 200;
                            Graphics.setBlendMode(1);
                            Graphics.drawTextureRectDirect(11, new IntRect(
                                            effects[loopIndex].count - 20 - pp,
                                            effects[loopIndex].originX - 20 - pp,
                                            pp * 2 + 20 * 2,
                                            pp * 2 + 20 * 2),
                                    new IntRect(480, 224, 32, 32));

                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            if (elapsed > 580) {
                                consumePendingSound(loopIndex);
                            }

                            if (elapsed > 900 && !consumePendingSound(loopIndex)) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 71: {
                            // Ring lasting delay ms: elapsed % 720 / 2 turns it once every 720 ms,
                            // and the last 200 ms fade it out. With delay 960, as types 73 and 74
                            // use, fading starts at 760 ms and alpha is 0.5 at 860 ms.
                            if (elapsed > effects[loopIndex].delay - 200) {
                                int alpha = effects[loopIndex].delay - elapsed;
                                if (alpha < 0) alpha = 0;
                                Graphics.setAlpha(alpha / 200f);
                            }
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].count,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY / 2f,
                                    elapsed % 720 / 2,
                                    1f, 1f,
                                    new IntRect(256, 256, 96, 96));
                            // While not fading, a pulse copy in blend mode 1 scales from 1 to
                            // about 1.36 every 250 ms and fades each time.
                            if (elapsed <= effects[loopIndex].delay - 200) {
                                Graphics.setBlendMode(1);
                                Graphics.setAlpha(1f - elapsed % 250 / 250f);
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].count,
                                        effects[loopIndex].originX,
                                        effects[loopIndex].originY / 2f,
                                        elapsed % 720 / 2,
                                        1f + elapsed % 250 / 700f,
                                        1f + elapsed % 250 / 700f,
                                        new IntRect(256, 256, 96, 96));
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            }
                            if (elapsed >= effects[loopIndex].delay) effects[loopIndex].reset();
                            break;
                        }
                        // Type 71 without the fade, from source (352, 256), ending at delay ms.
                        case 72: {
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].count,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY / 2f,
                                    elapsed % 720 / 2,
                                    1f, 1f,
                                    new IntRect(352, 256, 96, 96));
                            Graphics.setBlendMode(1);
                            Graphics.setAlpha(1f - elapsed % 250 / 250f);
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].count,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY / 2f,
                                    elapsed % 720 / 2,
                                    1f + elapsed % 250 / 700f,
                                    1f + elapsed % 250 / 700f,
                                    new IntRect(352, 256, 96, 96));
                            Graphics.setBlendMode(0);
                            Graphics.setAlpha(1f);
                            if (elapsed >= effects[loopIndex].delay) effects[loopIndex].reset();
                            break;
                        }
                        case 73: {
                            // Two stages in hitState[0]: on the first frame drawn it spawns twenty
                            // 72 px type-20 bursts (row 3, blend mode 1, last arguments 0 to 760)
                            // and a type-71 ring. After 650 ms it runs the action, throws twelve
                            // type-61 sparks in any direction (angle within 180 either way, blend
                            // mode 1, row 96, last arguments 100 to 430) and resets.
                            if (effects[loopIndex].hitState[0] == 0) {
                                effects[loopIndex].hitState[0] = 1;
                                for (int i = 0; i < 20; i += 1) {
                                    int px = effects[loopIndex].count +
                                            StageRenderer.randomSigned(40);
                                    int py = effects[loopIndex].originX +
                                            StageRenderer.randomSigned(40);
                                    spawn(20,
                                            new IntRect(px, py, 72, 72),
                                            3, 1, i * 40);
                                }
                                // IntRect(count, originX, 108, 0) gives the ring originY 108 and
                                // width 0, and 960 in the delay slot is its lifetime.
                                spawn(71,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                108, 0),
                                        960, 0, 0);
                            } else if (effects[loopIndex].hitState[0] == 1 &&
                                    elapsed > 650) {
                                consumePendingSound(loopIndex);
                                for (int i = 0; i < 12; i += 1) {
                                    int px = effects[loopIndex].count;
                                    int py = effects[loopIndex].originX;
                                    int ph = StageRenderer.randomSigned(180);
                                    spawn(61,
                                            new IntRect(
                                                    px, py,
                                                    ph, StageRenderer.randomSigned(16) + 50),
                                            1, 96, i * 30 + 100);
                                }
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 74: {
                            // Three stages in hitState[0]: the opening of type 73; at 500 ms a
                            // type-76 beam whose y comes from this slot's width, since the
                            // IntRect's second value lands in originX; at 650 ms the action, a
                            // type-40 burst on row 2, sound 8 and the same twelve sparks, then the
                            // reset.
                            if (effects[loopIndex].hitState[0] == 0) {
                                effects[loopIndex].hitState[0] = 1;
                                for (int i = 0; i < 20; i += 1) {
                                    int px = effects[loopIndex].count +
                                            StageRenderer.randomSigned(40);
                                    int py = effects[loopIndex].originX +
                                            StageRenderer.randomSigned(40);
                                    spawn(20,
                                            new IntRect(px, py, 72, 72),
                                            3, 1, i * 40);
                                }
                                spawn(71,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                108, 0),
                                        960, 0, 0);
                            } else if (effects[loopIndex].hitState[0] == 1 &&
                                    elapsed > 500) {
                                spawn(76,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].width,
                                                0, 0),
                                        0, 0, 0);
                                effects[loopIndex].hitState[0] = 2;
                            } else if (effects[loopIndex].hitState[0] == 2 &&
                                    elapsed > 650) {
                                consumePendingSound(loopIndex);
                                spawn(40,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                0, 0),
                                        2, 0, 0);
                                SoundPlayer.playSe(8);
                                for (int i = 0; i < 12; i += 1) {
                                    int px = effects[loopIndex].count;
                                    int py = effects[loopIndex].originX;
                                    int ph = StageRenderer.randomSigned(180);
                                    spawn(61,
                                            new IntRect(
                                                    px, py,
                                                    ph, StageRenderer.randomSigned(16) + 50),
                                            1, 96, i * 30 + 100);
                                }
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 75: {
                            // Type 74 with other parts: 40 px type-20 bursts on row 6 in blend
                            // mode 0, a type-72 ring, a type-76 beam with delay 1, a type-40 burst
                            // on row 1, and sparks in blend mode 0 on row 192 at distance 40 plus
                            // randomSigned(16).
                            if (effects[loopIndex].hitState[0] == 0) {
                                effects[loopIndex].hitState[0] = 1;
                                for (int i = 0; i < 20; i += 1) {
                                    int px = effects[loopIndex].count +
                                            StageRenderer.randomSigned(40);
                                    int py = effects[loopIndex].originX +
                                            StageRenderer.randomSigned(40);
                                    spawn(20,
                                            new IntRect(px, py, 40, 40),
                                            6, 0, i * 40);
                                }
                                spawn(72,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                108, 0),
                                        960, 0, 0);
                            } else if (effects[loopIndex].hitState[0] == 1 &&
                                    elapsed > 500) {
                                spawn(76,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].width,
                                                0, 0),
                                        1, 0, 0);
                                effects[loopIndex].hitState[0] = 2;
                            } else if (effects[loopIndex].hitState[0] == 2 &&
                                    elapsed > 650) {
                                consumePendingSound(loopIndex);
                                spawn(40,
                                        new IntRect(
                                                effects[loopIndex].count,
                                                effects[loopIndex].originX,
                                                0, 0),
                                        1, 0, 0);
                                SoundPlayer.playSe(8);
                                for (int i = 0; i < 12; i += 1) {
                                    int px = effects[loopIndex].count;
                                    int py = effects[loopIndex].originX;
                                    int ph = StageRenderer.randomSigned(180);
                                    spawn(61,
                                            new IntRect(
                                                    px, py,
                                                    ph, StageRenderer.randomSigned(16) + 40),
                                            0, 192, i * 30 + 100);
                                }
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 76: {
                            float alpha;
                            float py;
                            // Beam 40 by 160 whose bottom edge sits at originX - py. In the first
                            // 160 ms it slides in from 320 px away (py = 320 - 2 * elapsed) while
                            // alpha climbs from 0.25 to about 1; it holds at py 0 until 1000 ms,
                            // fades in blend mode 1 until 1200 ms and resets.
                            if (elapsed < 160) {
                                alpha = elapsedF / 214f + 0.25f;
                                py = 320f - 2f * elapsedF;
                            } else {
                                if (elapsed >= 1200) {
                                    effects[loopIndex].reset();
                                    break;
                                }
                                if (elapsed >= 1000) {
                                    alpha = 1f - (elapsedF - 1000f) / 200f;
                                    py = 0f;
                                    Graphics.setBlendMode(1);
                                } else {
                                    alpha = 1f;
                                    py = 0f;
                                }
                            }
                            Graphics.setAlpha(alpha);
                            Graphics.drawTextureRectDirect(11,
                                    new IntRect(
                                            effects[loopIndex].count - 20,
                                            effects[loopIndex].originX - 160 - py,
                                            40f, 160f),
                                    new IntRect(
                                            effects[loopIndex].delay * 32 + 448,
                                            256,
                                            32, 96));

                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            break;
                        }
                        // Repeating attack. Every 320 ms it asks BattleAction for a target
                        // using originY and width and stores it in the shared side and
                        // targetIndex. It then spawns the strike, which captures that target in
                        // phase and frame. count chooses the strike: 0 gives kind 24, 1 or 2 give
                        // kind 22, 7 gives kind 23, and any other value gives none. originX is the
                        // number of rounds.
                        case 77: {
                            // hitState[0] holds the last round index elapsed / 320 already
                            // handled, so this block runs once per 320 ms window; hitState[1]
                            // counts rounds. With originX 3, rounds fire at 0, 320 and 640 ms and
                            // the third resets the slot.
                            if (elapsed / 320 > effects[loopIndex].hitState[0]) {
                                int i;
                                // Phase 0 asks attackEnemy for an index into GameState2.players
                                // and sets side 0; any other phase asks attackPartyMember for an
                                // index into BattleController.battleUnits and sets side 1.
                                if (effects[loopIndex].phase == 0) {
                                    i = BattleAction.attackEnemy(effects[loopIndex].originY, effects[loopIndex].width);
                                    side = 0;
                                } else {
                                    i = BattleAction.attackPartyMember(effects[loopIndex].originY, effects[loopIndex].width);
                                    side = 1;
                                }

                                // -1 from BattleAction ends the attack at once; side has already
                                // been overwritten by that point.
                                if (i == -1) {
                                    effects[loopIndex].reset();
                                    break;
                                }
                                targetIndex = i;

                                // Strikes get delay 2 and alpha 0, and spawn copies the side and
                                // targetIndex just stored into their phase and frame, so each
                                // strike's consumePendingSound applies the action to this round's
                                // target.
                                if (effects[loopIndex].phase == 0) {
                                    if (effects[loopIndex].count == 0) {
                                        spawn(24, new IntRect(
                                                GameState2.players[i].screenX,
                                                GameState2.players[i].screenY, 0, 0), 2, 0);
                                    } else if (effects[loopIndex].count == 1) {
                                        spawn(22, new IntRect(
                                                GameState2.players[i].screenX,
                                                GameState2.players[i].screenY, 0, 0), 2, 0);
                                    } else if (effects[loopIndex].count == 2) {
                                        spawn(22, new IntRect(
                                                GameState2.players[i].screenX,
                                                GameState2.players[i].screenY, 0, 0), 2, 0);
                                    } else if (effects[loopIndex].count == 7) {
                                        spawn(23, new IntRect(
                                                GameState2.players[i].screenX,
                                                GameState2.players[i].screenY, 0, 0), 2, 0);
                                    }
                                } else {
                                    if (effects[loopIndex].count == 0) {
                                        spawn(24, new IntRect(
                                                BattleController.battleUnits[i].posX,
                                                BattleController.battleUnits[i].posY, 0, 0), 2, 0);
                                    } else if (effects[loopIndex].count == 1) {
                                        spawn(22, new IntRect(
                                                BattleController.battleUnits[i].posX,
                                                BattleController.battleUnits[i].posY, 0, 0), 2, 0);
                                    } else if (effects[loopIndex].count == 2) {
                                        spawn(22, new IntRect(
                                                BattleController.battleUnits[i].posX,
                                                BattleController.battleUnits[i].posY, 0, 0), 2, 0);
                                    } else if (effects[loopIndex].count == 7) {
                                        spawn(23, new IntRect(
                                                BattleController.battleUnits[i].posX,
                                                BattleController.battleUnits[i].posY, 0, 0), 2, 0);
                                    }
                                }

                                effects[loopIndex].hitState[1]++;
                                if (effects[loopIndex].hitState[1] >= effects[loopIndex].originX) {
                                    effects[loopIndex].reset();
                                    break;
                                }
                            }
                            // Stored on every frame, so a gap of several windows between frames
                            // fires only one round.
                            effects[loopIndex].hitState[0] = elapsed / 320;
                            break;
                        }
                        case 78: {
                            // Past 1200 ms with no pending action the slot resets. If the action
                            // were still pending there, this call runs it, the next test then
                            // finds nothing pending so no bursts appear, and the reset comes on
                            // the following frame.
                            if (elapsedF >= 1200f && !consumePendingSound(loopIndex)) {
                                effects[loopIndex].reset();
                                break;
                            } else if (elapsed > 100 && consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 8; i += 1) {
                                    int px = effects[loopIndex].count + StageRenderer.randomSigned(16);
                                    int py = effects[loopIndex].originX - 10 + StageRenderer.randomSigned(16);
                                    spawn(20, new IntRect(px, py,
                                            effects[loopIndex].alpha * 20 + 28,
                                            effects[loopIndex].alpha * 20 + 28),
                                            effects[loopIndex].delay + 4, 0,
                                            i * 90);
                                }
                                for (int i = 0; i < 8; i += 1) {
                                    int px = effects[loopIndex].count + StageRenderer.randomSigned(8);
                                    int py = effects[loopIndex].originX + 20 + StageRenderer.randomBelow(60);
                                    spawn(80, new IntRect(px, py,
                                            effects[loopIndex].alpha * 16 + 54,
                                            effects[loopIndex].alpha * 16 + 54),
                                            0, 0,
                                            i * 70);
                                }
                            }

                            float alpha;
                            // Pillar height: 90 px from originX, fading in over 100 ms.
                            int py = 90;
                            if (elapsed < 100) {
                                alpha = elapsedF / 100f;
                            } else if (elapsed >= 800) {
                                alpha = (1000f - elapsedF) / 200f;
                                if (alpha < 0f) alpha = 0f;
                            } else {
                                alpha = 1f;
                            }
                            if (elapsed >= 800) {
                                // From 800 ms the height shrinks as (1000 - elapsed) * 90 / 200:
                                // 45 at 900 ms and 0 at 1000 ms, while alpha falls at the same
                                // rate.
                                py = (1000 - elapsed) * 90 / 200;
                            }
                            Graphics.setBlendMode(1);
                            Graphics.setAlpha(alpha);

                            // Four nested rectangles, widths alpha * 2 + 15, + 11, + 7 and + 3,
                            // each starting at count - 7 - alpha, count - 5 - alpha and so on, so
                            // all share the centre count + 0.5. Each GRADIENT_COLORS row holds
                            // four RGB triples from outer to inner, so delay must be 0 to 3.
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][0], GRADIENT_COLORS[effects[loopIndex].delay][1], GRADIENT_COLORS[effects[loopIndex].delay][2]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 7 - effects[loopIndex].alpha, effects[loopIndex].originX,
                                    effects[loopIndex].alpha * 2 + 15, py);
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][3], GRADIENT_COLORS[effects[loopIndex].delay][4], GRADIENT_COLORS[effects[loopIndex].delay][5]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 5 - effects[loopIndex].alpha, effects[loopIndex].originX,
                                    effects[loopIndex].alpha * 2 + 11, py);
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][6], GRADIENT_COLORS[effects[loopIndex].delay][7], GRADIENT_COLORS[effects[loopIndex].delay][8]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 3 - effects[loopIndex].alpha, effects[loopIndex].originX,
                                    effects[loopIndex].alpha * 2 + 7, py);
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][9], GRADIENT_COLORS[effects[loopIndex].delay][10], GRADIENT_COLORS[effects[loopIndex].delay][11]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 1 - effects[loopIndex].alpha, effects[loopIndex].originX,
                                    effects[loopIndex].alpha * 2 + 3, py);
                            Graphics.setBlendMode(0);
                            Graphics.setAlpha(1f);
                            Graphics.setTintRgb(1f, 1f, 1f);
                            break;
                        }
                        case 79: {
                            // Type 78 pointing the other way: the rectangles span from originX -
                            // py to originX, the bursts gather around originX, and the type-80
                            // pieces sit 10 px plus randomBelow(60) before originX.
                            if (elapsedF >= 1200f && !consumePendingSound(loopIndex)) {
                                effects[loopIndex].reset();
                                break;
                            } else if (elapsed > 100 && consumePendingSound(loopIndex)) {
                                for (int i = 0; i < 8; i += 1) {
                                    int px = effects[loopIndex].count + StageRenderer.randomSigned(16);
                                    int py = effects[loopIndex].originX + StageRenderer.randomSigned(16);
                                    spawn(20, new IntRect(px, py,
                                            effects[loopIndex].alpha * 20 + 28,
                                            effects[loopIndex].alpha * 20 + 28),
                                            effects[loopIndex].delay + 4, 0,
                                            i * 90);
                                }
                                for (int i = 0; i < 8; i += 1) {
                                    int px = effects[loopIndex].count + StageRenderer.randomSigned(8);
                                    int py = effects[loopIndex].originX - 10 - StageRenderer.randomBelow(60);
                                    spawn(80, new IntRect(px, py,
                                            effects[loopIndex].alpha * 16 + 54,
                                            effects[loopIndex].alpha * 16 + 54),
                                            0, 0,
                                            i * 70);
                                }
                            }

                            float alpha;
                            int py = 90;
                            if (elapsed < 100) {
                                alpha = elapsedF / 100f;
                            } else if (elapsed >= 800) {
                                alpha = (1000f - elapsedF) / 200f;
                                if (alpha < 0f) alpha = 0f;
                            } else {
                                alpha = 1f;
                            }
                            if (elapsed >= 800) {
                                py = (1000 - elapsed) * 90 / 200;
                            }
                            Graphics.setBlendMode(1);
                            Graphics.setAlpha(alpha);

                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][0], GRADIENT_COLORS[effects[loopIndex].delay][1], GRADIENT_COLORS[effects[loopIndex].delay][2]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 7 - effects[loopIndex].alpha, effects[loopIndex].originX - py,
                                    effects[loopIndex].alpha * 2 + 15, py);
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][3], GRADIENT_COLORS[effects[loopIndex].delay][4], GRADIENT_COLORS[effects[loopIndex].delay][5]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 5 - effects[loopIndex].alpha, effects[loopIndex].originX - py,
                                    effects[loopIndex].alpha * 2 + 11, py);
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][6], GRADIENT_COLORS[effects[loopIndex].delay][7], GRADIENT_COLORS[effects[loopIndex].delay][8]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 3 - effects[loopIndex].alpha, effects[loopIndex].originX - py,
                                    effects[loopIndex].alpha * 2 + 7, py);
                            Graphics.setTintRgb(GRADIENT_COLORS[effects[loopIndex].delay][9], GRADIENT_COLORS[effects[loopIndex].delay][10], GRADIENT_COLORS[effects[loopIndex].delay][11]);
                            Graphics.fillRect(
                                    effects[loopIndex].count - 1 - effects[loopIndex].alpha, effects[loopIndex].originX - py,
                                    effects[loopIndex].alpha * 2 + 3, py);
                            Graphics.setBlendMode(0);
                            Graphics.setAlpha(1f);
                            Graphics.setTintRgb(1f, 1f, 1f);
                            break;
                        }
                        case 80: {
                            // 160 ms eight-frame burst at 20 ms per frame on row 160 of texture
                            // 11.
                            if (elapsed < 160) {
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - effects[loopIndex].originY / 2,
                                                effects[loopIndex].originX - effects[loopIndex].width / 2,
                                                effects[loopIndex].originY,
                                                effects[loopIndex].width),
                                        new IntRect(
                                                (elapsed / 20) * 32,
                                                5 * 32,
                                                32, 32));
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 81: {
                            // Plays sound delay once on the first frame drawn (delay 0 plays
                            // nothing), then steps through five frames at 40, 85, 140 and 210 ms
                            // on row 320 before ending at 300 ms.
                            if (effects[loopIndex].hitState[0] == 0) {
                                effects[loopIndex].hitState[0] = 1;
                                if (effects[loopIndex].delay != 0) {
                                    SoundPlayer.playSe(effects[loopIndex].delay);
                                }
                            }
                            if (elapsed < 300) {
                                int m;
                                if (elapsed < 40) m = 0;
                                else if (elapsed < 85) m = 1;
                                else if (elapsed < 140) m = 2;
                                else if (elapsed < 210) m = 3;
                                else m = 4;
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - effects[loopIndex].originY / 2,
                                                effects[loopIndex].originX - effects[loopIndex].width / 2,
                                                effects[loopIndex].originY,
                                                effects[loopIndex].width),
                                        new IntRect(
                                                m * 32,
                                                10 * 32,
                                                32, 32));
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 82: {
                            float alpha;

                            // Layer-1 overlay: alpha ramps in over 160 ms, holds, and fades out
                            // between 800 and 960 ms.
                            if (elapsed < 160) {
                                alpha = elapsedF / 160f;
                            } else if (elapsed > 800) {
                                alpha = (960f - elapsedF) / 160f;
                            } else {
                                alpha = 1f;
                            }
                            if (alpha < 0f) alpha = 0f;
                            // Unless delay is 2, alpha is capped at 0.8, so delays 0 and 1 never
                            // draw fully opaque.
                            if (effects[loopIndex].delay != 2 && alpha > 0.8f) {
                                alpha = 0.8f;
                            }

                            Graphics.setBlendMode(1);
                            Graphics.setTintRgb(TINT_COLORS[effects[loopIndex].delay][0], TINT_COLORS[effects[loopIndex].delay][1], TINT_COLORS[effects[loopIndex].delay][2]);
                            Graphics.setAlpha(alpha);
                            // Rotation follows GameState2.now(): one degree every 3 ms, wrapping at
                            // 360.
                            int ec = (int) (GameState2.now() / 3L % 360L);
                            // Drawn at x 210 and y originX with the TINT_COLORS tint; the slot's
                            // count is not used.
                            Graphics.drawRotatedEffect(
                                    210f,
                                    effects[loopIndex].originX,
                                    210f,
                                    ec,
                                    1.4f,
                                    0.12f,
                                    new IntRect(256, 256, 96, 96));
                            Graphics.setTintRgb(1f, 1f, 1f);
                            Graphics.setBlendMode(0);
                            Graphics.setAlpha(1f);
                            if (elapsed > 960)
                                effects[loopIndex].reset();
                            break;
                        }
                        case 83: {
                            float alpha;

                            // 1600 ms rotating ring with 160 ms fade-in and fade-out; its x and y
                            // scales are originY / 1000 and width / 1000, so 1500 means 1.5, and
                            // delay picks the source at delay * 96 + 256 on row 160.
                            if (elapsed < 160) {
                                alpha = elapsedF / 160f;
                            } else if (elapsed > 1440) {
                                alpha = (1600f - elapsedF) / 160f;
                            } else {
                                alpha = 1f;
                            }
                            if (alpha < 0f) alpha = 0f;

                            Graphics.setBlendMode(1);
                            Graphics.setAlpha(alpha);
                            int ec = (int) (GameState2.now() / 3L % 360L);
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].count,
                                    effects[loopIndex].originX,
                                    96f,
                                    ec,
                                    effects[loopIndex].originY / 1000f,
                                    effects[loopIndex].width / 1000f,
                                    new IntRect(
                                            effects[loopIndex].delay * 96 + 256,
                                            160,
                                            96,
                                            96));
                            Graphics.setBlendMode(0);
                            Graphics.setAlpha(1f);
                            if (elapsed > 1600) effects[loopIndex].reset();
                            break;
                        }
                        case 84: {
                            // Sprite fading in over 240 ms, 112 px when delay is 0 and 80 px
                            // otherwise, ending after 1200 ms.
                            Graphics.setAlpha(elapsed < 240 ? elapsedF / 240f : 1f);
                            if (effects[loopIndex].delay == 0) {
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - 56,
                                                effects[loopIndex].originX - 56,
                                                112,
                                                112),
                                        new IntRect(256, 352, 96, 96));
                            } else {
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - 40,
                                                effects[loopIndex].originX - 40,
                                                80,
                                                80),
                                        new IntRect(256, 352, 96, 96));
                            }

                            Graphics.setAlpha(1f);
                            if (elapsed > 1200) effects[loopIndex].reset();
                            break;
                        }
                        case 85: {
                            // Type 84 with a pulse behind it: every 200 ms a copy grows by pp / 8
                            // (delay 0, up to 24 px per side on 160) or pp / 12 (up to 16 on 112)
                            // while alpha drops from 1 to about 0.11. At 100 ms with delay 0 the
                            // copy is 184 px at about 0.55.
                            int pp = elapsed % 200;
                            Graphics.setAlpha(1f - pp / 224f);
                            if (effects[loopIndex].delay == 0) {
                                int grow = pp / 8;
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - 80 - grow,
                                                effects[loopIndex].originX - 80 - grow,
                                                grow * 2 + 160,
                                                grow * 2 + 160),
                                        new IntRect(352, 352, 96, 96));
                            } else {
                                int grow = pp / 12;
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - 56 - grow,
                                                effects[loopIndex].originX - 56 - grow,
                                                grow * 2 + 112,
                                                grow * 2 + 112),
                                        new IntRect(352, 352, 96, 96));
                            }
                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            // The solid 128 or 96 px sprite is drawn last, over the pulse.
                            Graphics.setAlpha(elapsed < 240 ? elapsedF / 240f : 1f);
                            if (effects[loopIndex].delay == 0) {
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - 64,
                                                effects[loopIndex].originX - 64,
                                                128,
                                                128),
                                        new IntRect(256, 352, 96, 96));
                            } else {
                                Graphics.drawTextureRectDirect(11,
                                        new IntRect(
                                                effects[loopIndex].count - 48,
                                                effects[loopIndex].originX - 48,
                                                96,
                                                96),
                                        new IntRect(256, 352, 96, 96));
                            }
                            if (elapsed > 1200) effects[loopIndex].reset();
                            break;
                        }
                        case 86: {
                            // Plays sound number delay and frees the slot on the first frame
                            // drawn.
                            SoundPlayer.playSe(effects[loopIndex].delay);
                            effects[loopIndex].reset();
                            break;
                        }
                        case 87: {
                            // Type 57 scaled up: flames shrink from 180 to 60 wide and grow from
                            // 120 to 156 tall.
                            for (int i = 0; i < 7; i += 1) {
                                int px = effects[loopIndex].count;
                                int py = effects[loopIndex].originX;
                                spawn(12, new IntRect(
                                                px + StageRenderer.randomSigned(6),
                                                py - i * 8,
                                                0, 0),
                                        0, 0,
                                        i * 36);
                                spawn(59, new IntRect(
                                                px,
                                                py - i * 8,
                                                180 - i * 20,
                                                i * 6 + 120),
                                        0, 0,
                                        i * 36);
                            }
                            if (effects[loopIndex].delay == 1)
                                consumePendingSound(loopIndex);
                            effects[loopIndex].reset();
                            break;
                        }
                        case 88: {
                            if (elapsed >= 400) {
                                effects[loopIndex].reset();
                                break;
                            }
                            // 400 ms full-screen tint chosen by delay 0 to 2 in blend mode 1.
                            // level rises as elapsed * 4 / 3 to 266 at 200 ms and falls back as
                            // (400 - elapsed) * 4 / 3, 133 at 300 ms.
                            int level = elapsed >= 200 ? (400 - elapsed) * 4 / 3 : elapsed * 4 / 3;
                            if (effects[loopIndex].delay == 0) {
                                Graphics.setTintRgb(0.7f, 0f, 0f);
                            } else if (effects[loopIndex].delay == 1) {
                                Graphics.setTintRgb(0.5f, 0.5f, 0f);
                            } else if (effects[loopIndex].delay == 2) {
                                Graphics.setTintRgb(0.3f, 0f, 0.7f);
                            }
                            Graphics.setAlpha(level);
                            Graphics.setBlendMode(1);
                            Graphics.fillRect(-2f, -2f, 424f, 424f);
                            Graphics.setAlpha(255);
                            Graphics.setTintRgb(1f, 1f, 1f);
                            Graphics.setBlendMode(0);
                            break;
                        }
                        case 90: {
                            // Type 53 with source (448, 320); the leading x and strikes follow the
                            // same formula.
                            effects[loopIndex].hitState[0] = elapsed * 520 / 720 - effects[loopIndex].originY / 2;
                            float timeDegree = currentTime() % 90L * 4f;
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].hitState[0],
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY,
                                    timeDegree,
                                    1f,
                                    0.3f,
                                    new IntRect(448, 320, 64, 64));
                            Graphics.setBlendMode(1);
                            Graphics.setAlpha(0.4f);
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].hitState[0] - effects[loopIndex].originY / 2,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY,
                                    timeDegree + 64f,
                                    0.9f,
                                    0.25f,
                                    new IntRect(448, 320, 64, 64));
                            Graphics.setAlpha(0.2f);
                            Graphics.drawRotatedEffect(
                                    effects[loopIndex].hitState[0] - effects[loopIndex].originY,
                                    effects[loopIndex].originX,
                                    effects[loopIndex].originY,
                                    timeDegree + 64f,
                                    0.7f,
                                    0.2f,
                                    new IntRect(448, 320, 64, 64));
                            Graphics.setAlpha(1f);
                            Graphics.setBlendMode(0);
                            triggerReadyHits(loopIndex);
                            if (elapsed >= 720) effects[loopIndex].reset();
                            break;
                        }
                        case 91: {
                            // Type 55, except that strikes go through triggerReadyShots, so each
                            // struck target gets a type-92 column instead of a flash.
                            effects[loopIndex].hitState[0] = elapsed * 520 / 1100;

                            for (int i = 10; i >= 0; i -= 1) {
                                Graphics.setAlpha(GameState2.alphas[1] * 0.1f + 0.9f - i / 16f);
                                float timeDegree = currentTime() % 180L * 2f + i * 32;
                                float fi = (float) (Math.sin(((float) (currentTime() % 360L) + i * 64) / 180f
                                        * Math.PI) * (28f - i * 2f));
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].hitState[0] + fi,
                                        effects[loopIndex].originX + i * 16,
                                        180f,
                                        timeDegree,
                                        1.1f - i / 11f,
                                        0.22f - i / 88f,
                                        new IntRect(448, 64, 64, 64));

                                float timeDegree2 = currentTime() % 90L * 4f + i * 32;
                                Graphics.drawRotatedEffect(
                                        effects[loopIndex].hitState[0] + fi,
                                        effects[loopIndex].originX + 6 + i * 16,
                                        144f,
                                        timeDegree2,
                                        1.1f - i / 11f,
                                        0.22f - i / 88f,
                                        new IntRect(448, 64, 64, 64));
                            }
                            if (GameState2.settings[6] == 0 && effects[loopIndex].hitState[1] < elapsed / 6) {
                                spawn(12, new IntRect(
                                                effects[loopIndex].hitState[0] + StageRenderer.randomSigned(12),
                                                effects[loopIndex].originX + 168 + StageRenderer.randomSigned(12),
                                                0, 0),
                                        0, 0, 0);
                            }
                            effects[loopIndex].hitState[1] = elapsed / 6;

                            Graphics.setAlpha(1f);

                            triggerReadyShots(loopIndex);

                            if (elapsed >= 1100) effects[loopIndex].reset();
                            break;
                        }
                        case 92: {
                            // Type 62's column without the sparks and without any action;
                            // triggerReadyShots spawns it with delay 0.
                            if (elapsed < 400) {
                                int pz = elapsed / 32;
                                if (pz > effects[loopIndex].hitState[0]) {
                                    effects[loopIndex].hitState[0] = pz;
                                    effects[loopIndex].hitState[1] = StageRenderer.randomBelow(4);
                                }
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.5f,
                                        2.5f);
                                Graphics.setTintRgb(1f, 1f, 0.65f);

                                Graphics.setBlendMode(1);
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.75f,
                                        2.6f);
                                Graphics.setTintRgb(1f, 1f, 1f);
                                Graphics.setBlendMode(0);
                            } else if (elapsed < 1100) {
                                Graphics.setAlpha(1f - (elapsedF - 400f) / 700f);

                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.5f,
                                        2.5f);
                                if (effects[loopIndex].delay == 0) {
                                    Graphics.setTintRgb(1f, 1f, 0.65f);
                                } else {
                                    Graphics.setTintRgb(0.75f, 0.3f, 1f);
                                }

                                Graphics.setBlendMode(1);
                                Graphics.drawTextureRegionScaled(
                                        11,
                                        effects[loopIndex].count - 32,
                                        effects[loopIndex].originX - 16,
                                        64f,
                                        32f,
                                        effects[loopIndex].hitState[1] * 64,
                                        effects[loopIndex].delay * 96 + 128,
                                        -90f,
                                        3.75f,
                                        2.6f);
                                Graphics.setTintRgb(1f, 1f, 1f);
                                Graphics.setBlendMode(0);
                                Graphics.setAlpha(1f);
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 93: {
                            // Six-second loop at 100 ms per frame over 8 frames of row 416, then
                            // reset.
                            if (elapsed < 6000) {
                                Graphics.drawTextureRectDirect(5, new IntRect(
                                                effects[loopIndex].count - effects[loopIndex].originY / 2,
                                                effects[loopIndex].originX - effects[loopIndex].width / 2,
                                                effects[loopIndex].originY,
                                                effects[loopIndex].width),
                                        new IntRect(
                                                elapsed / 100 % 8 * 32,
                                                416,
                                                32, 32));
                            } else {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 94: {
                            // Spawns forty type-95 slices at (210, 180) with this slot's delay and
                            // last arguments 0 to 1248 in steps of 32, then frees itself.
                            for (int i = 0; i < 40; i += 1) {
                                spawn(95, new IntRect(210, 180, 80, 40), effects[loopIndex].delay, 0, i * 32);
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        case 95: {
                            // Each slice grows from scale 0 to 9.6 by 4.8 over 200 ms while moving
                            // 150 px in y from originX, at the fixed x 178; alpha reaches 0.75 at
                            // 160 ms. At 100 ms the scale is 4.8 by 2.4 and y is originX + 75.
                            float scaleX = 9.6f * elapsedF / 200f;
                            float scaleY = 4.8f * elapsedF / 200f;
                            float py = 150f * elapsedF / 200f;
                            float alpha = 0.75f * elapsedF / 160f;
                            if (alpha > 0.75f) {
                                alpha = 0.75f;
                            }
                            Graphics.setAlpha(alpha);
                            Graphics.drawTextureRegionScaled(5, 178f, py + effects[loopIndex].originX, 64f, 32f,
                                    effects[loopIndex].delay * 64 + 256, 32f, 0f, scaleX, scaleY);
                            Graphics.setAlpha(1f);
                            if (elapsedF >= 200f) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                        case 96: {
                            // Twenty rounds of four 88 px bursts on rows 2, 4, 5 and 6, spread up
                            // to 300 px in x and 64 in y, with last arguments i * 60 plus 0, 15,
                            // 30 and 45, so 80 bursts cover 0 to 1185.
                            for (int i = 0; i < 20; i += 1) {
                                spawn(20, new IntRect(
                                                effects[loopIndex].count + StageRenderer.randomSigned(300),
                                                effects[loopIndex].originX + StageRenderer.randomSigned(64),
                                                88, 88),
                                        2, 1, i * 60);
                                spawn(20, new IntRect(
                                                effects[loopIndex].count + StageRenderer.randomSigned(300),
                                                effects[loopIndex].originX + StageRenderer.randomSigned(64),
                                                88, 88),
                                        4, 1, i * 60 + 15);
                                spawn(20, new IntRect(
                                                effects[loopIndex].count + StageRenderer.randomSigned(300),
                                                effects[loopIndex].originX + StageRenderer.randomSigned(64),
                                                88, 88),
                                        5, 1, i * 60 + 30);
                                spawn(20, new IntRect(
                                                effects[loopIndex].count + StageRenderer.randomSigned(300),
                                                effects[loopIndex].originX + StageRenderer.randomSigned(64),
                                                88, 88),
                                        6, 1, i * 60 + 45);
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        case 97: {
                            // Runs the pending action and frees the slot without drawing.
                            consumePendingSound(loopIndex);
                            effects[loopIndex].reset();
                            break;
                        }
                        case 98: {
                            if (elapsedF >= 1000f) {
                                effects[loopIndex].reset();
                                break;
                            }
                            // Layer-1 particle moving in direction delay degrees from (count - 10,
                            // originX - 10): x speed is sin * alpha / 1000 px per ms and y speed
                            // cos * alpha / 1800. With delay 90 and alpha 200 it moves 0.2 px per
                            // ms in x, 100 px by 500 ms, and y barely changes.
                            float px = (float) (Math.sin(Math.toRadians(effects[loopIndex].delay)) * elapsedF
                                    * effects[loopIndex].alpha / 1000.0 + (float) (effects[loopIndex].count - 10));
                            // Leaving 0 to 420 on either axis frees the slot at once, as does
                            // reaching 1000 ms.
                            if (!(px < 0f) && !(px > 420f)) {
                                float py = (float) (Math.cos(Math.toRadians(effects[loopIndex].delay)) * elapsedF
                                        * effects[loopIndex].alpha / 1800.0 + (float) (effects[loopIndex].originX - 10));
                                if (!(py < 0f) && !(py > 420f)) {
                                    float alpha = elapsedF / 450f;
                                    if (alpha > 1f) {
                                        alpha = 1f;
                                    }
                                    Graphics.setAlpha(alpha);
                                    Graphics.setBlendMode(1);
                                    Graphics.drawTextureRectDirect(5, new IntRect(px, py, 20f, 20f),
                                            new IntRect(0, 96, 32, 32));
                                    Graphics.setAlpha(1f);
                                    Graphics.setBlendMode(0);
                                    break;
                                }
                                effects[loopIndex].reset();
                                break;
                            }
                            effects[loopIndex].reset();
                            break;
                        }
                        case 100: {
                            // Credit timeline with per-row timing: fade-in from 200 to 1000 ms,
                            // hold until hitState[0], fade-out until hitState[1], both set by
                            // spawn. Band and bitmap are placed 4 px past originX and the frame at
                            // originX, so the card's y comes from the slot instead of the banner's
                            // fixed 20.
                            if (elapsed >= 200) {
                                if (elapsed < 1000) {
                                    Graphics.fillRectBlack(0f, effects[loopIndex].originX + 4,
                                            420f, 90f, (elapsedF - 200f) / 1600f);

                                    Graphics.setAlpha((elapsedF - 200f) / 1200f);
                                    Graphics.drawPanelFrame(-16f, effects[loopIndex].originX,
                                            452f, 98f, effects[loopIndex].originY,
                                            (elapsedF - 200f) / 2200f);

                                    Graphics.setAlpha((elapsedF - 200f) / 1000f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (1000 - elapsed) / -8, effects[loopIndex].originX + 4, 420f, 110f,
                                            0f, 0f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (1000 - elapsed) / 8, effects[loopIndex].originX + 4, 420f, 110f,
                                            0f, 0f);

                                    Graphics.setAlpha(1f);
                                } else if (elapsed < effects[loopIndex].hitState[0]) {
                                    Graphics.fillRectBlack(0f, effects[loopIndex].originX + 4,
                                            420f, 90f, 0.5f);

                                    Graphics.setAlpha(0.666f);
                                    Graphics.drawPanelFrame(-16f, effects[loopIndex].originX,
                                            452f, 98f, effects[loopIndex].originY, 0.3636f);

                                    Graphics.setAlpha(1f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            0f, effects[loopIndex].originX + 4, 420f, 110f,
                                            0f, 0f);
                                } else if (elapsed < effects[loopIndex].hitState[1]) {
                                    // The fade-out divides by the same 1600, 1200, 2200 and 1000
                                    // as the fade-in, so its starting values match the hold only
                                    // when hitState[1] - hitState[0] is 800, which all three rows'
                                    // timings give.
                                    Graphics.fillRectBlack(0f, effects[loopIndex].originX + 4,
                                            420f, 90f, (effects[loopIndex].hitState[1] - elapsedF) / 1600f);

                                    Graphics.setAlpha((effects[loopIndex].hitState[1] - elapsedF) / 1200f);
                                    Graphics.drawPanelFrame(-16f, effects[loopIndex].originX,
                                            452f, 98f, effects[loopIndex].originY,
                                            (effects[loopIndex].hitState[1] - elapsedF) / 2200f);

                                    Graphics.setAlpha((effects[loopIndex].hitState[1] - elapsedF) / 1000f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (elapsed - effects[loopIndex].hitState[0]) / -8, effects[loopIndex].originX + 4, 420f, 110f,
                                            0f, 0f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (elapsed - effects[loopIndex].hitState[0]) / 8, effects[loopIndex].originX + 4, 420f, 110f,
                                            0f, 0f);

                                    Graphics.setAlpha(1f);
                                } else {
                                    effects[loopIndex].reset();
                                }
                            }
                            break;
                        }
                        case 101: {
                            Graphics.setAlpha(224);
                            Graphics.drawTextureRegion(
                                    effects[loopIndex].bitmapHandle,
                                    0f, effects[loopIndex].originX + 4, 420f, 36f,
                                    0f, 0f);
                            Graphics.setAlpha(255);
                            if (elapsed >= effects[loopIndex].alpha)
                                effects[loopIndex].reset();
                            break;
                        }
                        case 102: {
                            // Title card timeline: fade-in from 200 to 600 ms with copies sliding
                            // from 100 px apart ((600 - 200) * 2 / 8), hold until 2400 ms, mirror
                            // fade-out until 2800 ms. The band reaches 0.5 and both frame values
                            // 0.666 at 600 ms, the values used in the hold.
                            if (elapsed >= 200) {
                                if (elapsed < 600) {
                                    Graphics.fillRectBlack(0f, 20f,
                                            420f, 90f, (elapsedF - 200f) / 800f);
                                    Graphics.setAlpha((elapsedF - 200f) / 600f);
                                    Graphics.drawPanelFrame(-16f, 16f,
                                            452f, 98f, effects[loopIndex].originY,
                                            (elapsedF - 200f) / 600f);
                                    Graphics.setAlpha((elapsedF - 200f) / 500f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (600 - elapsed) * 2 / -8, 22f, 420f, 90f,
                                            0f, 0f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (600 - elapsed) * 2 / 8, 22f, 420f, 90f,
                                            0f, 0f);
                                    Graphics.setAlpha(1f);
                                } else if (elapsed < 2400) {
                                    Graphics.fillRectBlack(0f, 20f,
                                            420f, 90f, 0.5f);

                                    Graphics.setAlpha(0.666f);
                                    Graphics.drawPanelFrame(-16f, 16f,
                                            452f, 98f, effects[loopIndex].originY, 0.666f);

                                    Graphics.setAlpha(1f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            0f, 22f, 420f, 90f,
                                            0f, 0f);
                                } else if (elapsed < 2800) {
                                    Graphics.fillRectBlack(0f, 20f,
                                            420f, 90f, (2800f - elapsedF) / 800f);

                                    Graphics.setAlpha((2800f - elapsedF) / 600f);
                                    Graphics.drawPanelFrame(-16f, 16f,
                                            452f, 98f, effects[loopIndex].originY,
                                            (2800f - elapsedF) / 600f);

                                    Graphics.setAlpha((2800f - elapsedF) / 500f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (elapsed - 2400) * 2 / -8, 22f, 420f, 90f,
                                            0f, 0f);
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            (elapsed - 2400) * 2 / 8, 22f, 420f, 90f,
                                            0f, 0f);

                                    Graphics.setAlpha(1f);
                                } else {
                                    effects[loopIndex].reset();
                                }
                            }
                            break;
                        }
                        case 103: {
                            // Card timeline: fade-in from 200 to 800 ms, hold until 6400 ms,
                            // fade-out until 7000 ms; the band reaches 0.6 at 800 ms, the hold
                            // value.
                            if (elapsed >= 200) {
                                if (elapsed < 800) {
                                    Graphics.fillRectBlack(0f, 50f,
                                            420f, 144f, (elapsedF - 200f) / 1000f);
                                    Graphics.setAlpha((elapsedF - 200f) / 600f);

                                    // The left 128 px square comes from x delay * 128 + 128 of the
                                    // loaded texture; the 256 by 128 region on the right is chosen
                                    // by delay, with delays 1 and 2 each having their own and any
                                    // other value using (256, 256).
                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            18f, 58f, 128f, 128f, effects[loopIndex].delay * 128 + 128, 0f);
                                    switch (effects[loopIndex].delay) {
                                        case 1:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 0f, 384f);
                                            break;
                                        case 2:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 256f, 384f);
                                            break;
                                        default:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 256f, 256f);
                                            break;
                                    }

                                    Graphics.setAlpha(1f);
                                } else if (elapsed < 6400) {
                                    Graphics.fillRectBlack(0f, 50f,
                                            420f, 144f, 0.6f);
                                    Graphics.setAlpha(1f);

                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            18f, 58f, 128f, 128f, effects[loopIndex].delay * 128 + 128, 0f);
                                    switch (effects[loopIndex].delay) {
                                        case 1:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 0f, 384f);
                                            break;
                                        case 2:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 256f, 384f);
                                            break;
                                        default:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 256f, 256f);
                                            break;
                                    }
                                } else if (elapsed < 7000) {
                                    Graphics.fillRectBlack(0f, 50f,
                                            420f, 144f, (7000f - elapsedF) / 1000f);
                                    Graphics.setAlpha((7000f - elapsedF) / 600f);

                                    Graphics.drawTextureRegion(
                                            effects[loopIndex].bitmapHandle,
                                            18f, 58f, 128f, 128f, effects[loopIndex].delay * 128 + 128, 0f);
                                    switch (effects[loopIndex].delay) {
                                        case 1:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 0f, 384f);
                                            break;
                                        case 2:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 256f, 384f);
                                            break;
                                        default:
                                            Graphics.drawTextureRegion(
                                                    effects[loopIndex].bitmapHandle,
                                                    146f, 58f, 256f, 128f, 256f, 256f);
                                            break;
                                    }

                                    Graphics.setAlpha(1f);
                                } else {
                                    effects[loopIndex].reset();
                                }
                            }
                            break;
                        }
                        // Any ticks value without a case here is reset on its first frame drawn,
                        // except 10, which only the second pass draws.
                        default: {
                            if (effects[loopIndex].ticks != 10) {
                                effects[loopIndex].reset();
                            }
                            break;
                        }
                    }
                }
            }
        }

        // damage numbers are drawn on top of every other effect
        for (int loopIndex = 0; loopIndex < 256; loopIndex++) {
            if (effects[loopIndex].kind == targetLayer) {
                int elapsed = effects[loopIndex].elapsedMillis();
                float elapsedF = (float) elapsed;
                drawCount += 1;
                if (elapsed >= 0) {
                    switch (effects[loopIndex].ticks) {
                        case 10: {
                            // Bouncing number: r shrinks from 27 to 0 over 400 ms, alpha stays 1
                            // until 1100 ms and fades to 0 at 1400 ms, when the slot resets.
                            float r = 27f - elapsedF / 400f * 27f;
                            if (r < 0f) r = 0f;
                            float alp = 1f - (elapsedF - 1100f) / 300f;
                            if (alp > 1f) alp = 1f;
                            if (alp < 0f) alp = 0f;
                            Graphics.setAlpha(alp);

                            for (int i = 0; i < effects[loopIndex].alpha; i += 1) {
                                // Each digit bobs by sin(elapsed * 5 / 4 % 360 + i * 90 degrees) *
                                // r, a 288 ms cycle with neighbouring digits a quarter cycle
                                // apart.
                                int py = (int) (Math.sin((elapsed * 5 / 4 % 360 + i * 90) / 180f * Math.PI) * r);
                                // Digits are 10 px apart and start at count - digits * 5 + 1, so
                                // the row is centred on count + 1; four digits start at count -
                                // 19. Digit i takes source x hitState[i] * 10 + 400 and row delay
                                // * 32 + 16 of texture 2.
                                Graphics.drawTextureRegionAt(2,
                                        effects[loopIndex].count -
                                                effects[loopIndex].alpha * 5 + i * 10 + 1,
                                        py + effects[loopIndex].originX,
                                        10, 16,
                                        effects[loopIndex].hitState[i] * 10 + 400,
                                        effects[loopIndex].delay * 32 + 16);
                            }
                            Graphics.setAlpha(1f);
                            if (alp <= 0f) effects[loopIndex].reset();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resets only slots whose bitmapHandle is positive, leaving the other effects running.
     */
    public static void releaseAll() {
        for (loopIndex = 0; loopIndex < 256; loopIndex++) {
            if (effects[loopIndex].bitmapHandle > 0) {
                effects[loopIndex].reset();
            }
        }
    }

    // runs the action queued with the effect once; true if it ran now
    private static boolean consumePendingSound(int targetIndex) {
        // The parameter is a slot index and hides the static targetIndex inside this method; the
        // action's target is the slot's frame.
        boolean executed = false;

        // Phase 0 sends frame to applyToPartyMember; any other phase sends it to applyToEnemy.
        // Clearing animation makes later calls return false, and several kinds use that to tell
        // whether the action has already run. The sweep kinds never call this, because their
        // animation field holds a hit bitmask.
        if (effects[targetIndex].animation != 0) {
            if (effects[targetIndex].phase == 0) {
                BattleAction.applyToPartyMember(effects[targetIndex].frame);
            } else {
                BattleAction.applyToEnemy(effects[targetIndex].frame);
            }
            effects[targetIndex].animation = 0;
            executed = true;
        }
        return executed;
    }

    /**
     * Wall-clock milliseconds, used by the rotating and looping types so their phase follows the
     * clock instead of the slot's start.
     */
    private static final long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Strikes each live target the sweep has passed, once per slot. Players need turnState >= 0 and a
     * nonzero knockoutTimer. Battle units need turnState > 0, presence > 0 and a nonzero knockoutTimer. Each
     * strike runs the action for that index and adds a 40 px kind-21 flash.
     */
    private static boolean triggerReadyHits(int slotIndex) {
        boolean triggered = false;

        if (effects[slotIndex].phase == 0) {
            // Players sit on fixed 105 px columns: player i is struck when hitState[0] exceeds i *
            // 105 + 35, so at 35, 140, 245 and 350, and its flash is placed at x i * 105 + 36.
            for (int i = 0; i < 4; i += 1) {
                if (GameState2.players[i].turnState >= 0
                        && GameState2.players[i].knockoutTimer != 0) {
                    // Bit i of animation records the strike, so each target is struck at most once
                    // per sweep slot; bits 0 to 15 cover all 16 battle units.
                    if (effects[slotIndex].hitState[0] > (i * 105 + 35) && (effects[slotIndex].animation & (1 << i)) == 0) {
                        effects[slotIndex].animation |= (1 << i);
                        BattleAction.applyToPartyMember(i);
                        EffectManager.spawn(21, new IntRect(i * 105 + 36, GameState2.players[i].screenY,
                                40, 40), 0, 0);
                        triggered = true;
                    }
                }
            }
        } else {
            // Battle units are struck when the sweep's x passes posX + 10, and their flash is
            // centred on (posX, posY).
            for (int i = 0; i < 16; i += 1) {
                if (BattleController.battleUnits[i].turnState > 0 && BattleController.battleUnits[i].presence > 0 && BattleController.battleUnits[i].knockoutTimer != 0) {
                    if (effects[slotIndex].hitState[0] > (BattleController.battleUnits[i].posX + 10) && (effects[slotIndex].animation & (1 << i)) == 0) {
                        effects[slotIndex].animation |= (1 << i);
                        BattleAction.applyToEnemy(i);

                        EffectManager.spawn(21, new IntRect(BattleController.battleUnits[i].posX,
                                BattleController.battleUnits[i].posY, 40, 40), 0, 0);
                        triggered = true;
                    }
                }
            }
        }

        // The sweep cases ignore this result; it reports whether anything was struck on this
        // frame.
        return triggered;
    }

    /**
     * As triggerReadyHits, but each strike drops a kind-92 column instead of a flash. The IntRect
     * puts the column's originX at screenY - 54 for players and at posY - 76 for battle units.
     */
    private static boolean triggerReadyShots(int slotIndex) {
        // Thresholds, bitmask and liveness tests are the same as in triggerReadyHits, so one
        // target is never both flashed and shot by the same slot.
        boolean triggered = false;

        if (effects[slotIndex].phase == 0) {
            for (int i = 0; i < 4; i += 1) {
                if (GameState2.players[i].turnState >= 0
                        && GameState2.players[i].knockoutTimer != 0) {
                    if (effects[slotIndex].hitState[0] > (i * 105 + 35)
                            && (effects[slotIndex].animation & (1 << i)) == 0) {
                        effects[slotIndex].animation |= (1 << i);
                        BattleAction.applyToPartyMember(i);
                        EffectManager.spawn(92,
                                new IntRect(
                                        GameState2.players[i].screenX,
                                        GameState2.players[i].screenY - 54,
                                        GameState2.players[i].screenY + 8,
                                        0), 0, 0, 0);
                        triggered = true;
                    }
                }
            }
        } else {
            for (int i = 0; i < 16; i += 1) {
                if (BattleController.battleUnits[i].turnState > 0 && BattleController.battleUnits[i].presence > 0
                        && BattleController.battleUnits[i].knockoutTimer != 0) {
                    if (effects[slotIndex].hitState[0] > (BattleController.battleUnits[i].posX + 10) && (effects[slotIndex].animation & (1 << i)) == 0) {
                        effects[slotIndex].animation |= (1 << i);
                        BattleAction.applyToEnemy(i);

                        EffectManager.spawn(92,
                                new IntRect(
                                        BattleController.battleUnits[i].posX,
                                        BattleController.battleUnits[i].posY - 76,
                                        BattleController.battleUnits[i].posY - 8,
                                        0), 0, 0, 0);
                        triggered = true;
                    }
                }
            }
        }

        return triggered;
    }
}
