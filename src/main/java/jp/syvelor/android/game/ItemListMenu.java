/*
 * Builds and drives one scrollable, selectable list panel whose state is all static. loadEntries
 * takes a mode from 0 to 19, fills entries with ids filtered from GameState2, GameTextData,
 * ShopScreen and the level tables, sets the row count and places the cursor on a preselected id
 * taken from options. updateAndDraw is then called once per frame with the same mode. It draws the
 * panel, reads at most one key or input flag, moves cursor and scroll, and reports the action and
 * the selected entry through results. refreshEntries rebuilds the mode 5 list in place and keeps
 * the selection near where it was. Callers set options before loading and read results after each
 * frame.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;
import jp.syvelor.android.els3.SpellTable;

/**
 * Only one list exists at a time. Every field is static, so loading a new list replaces the
 * previous one, and all callers share the same cursor and results.
 */
final class ItemListMenu {
    /**
     * The list kind chosen by the last loadEntries call. updateAndDraw switches on the same value
     * to pick its layout, and a value outside 0 to 19 lists nothing and draws nothing.
     */
    private static int mode;

    /**
     * The panel's top-left corner. Every frame, scrollbar, highlight, icon and text position is an
     * offset from originX and originY.
     */
    private static int originX;

    private static int originY;

    /**
     * The highlighted row within the visible window, from 0 to visibleRows - 1. The selected list
     * index is always scroll + cursor.
     */
    private static int cursor;

    /**
     * The index into entries of the first visible row. Key movement keeps it between 0 and count -
     * visibleRows once the list is longer than the window.
     */
    private static int scroll;

    /**
     * How many rows are drawn at once. Each mode sets it between 6 and 10, and it bounds the
     * cursor and limits scrolling.
     */
    private static int visibleRows;

    /**
     * The number of listed rows. After a load, every entries slot from count on still holds -1.
     */
    private static int count;

    // Frames during which input is ignored after the list is (re)loaded.
    private static int waitTicks;

    // Row values; index + 400 holds a per-row status value for the same row.
    private static int[] entries = new int[800];

    /**
     * Names cached at load time. Mode 11 stores cell i at i - 20, so cells 20 to 99 fill all 80
     * slots. Mode 16 stores names by list position.
     */
    private static String[] labels = new String[80];

    /**
     * Inputs the caller fills before loadEntries, and their meaning depends on mode. For example,
     * mode 0 reads a player index from options[0] and a slot from options[1]. Several modes
     * preselect the row whose id equals options[0] or options[2].
     */
    public static int[] options = new int[8];

    /**
     * Outputs rewritten on each load and each frame: [0] is the action code updateAndDraw returns,
     * [1] the selected entry (-1 on an empty row), [2] a per-row status in the modes that fill it,
     * and [3] the selected index scroll + cursor.
     */
    public static int[] results = new int[4];

    /**
     * When set, input is ignored and the highlight uses a fixed alphaStep of 0.5 instead of
     * GameState2.alphas[2]. loadEntries sets it only for mode 7 with options[3] equal to 1.
     */
    public static boolean disabled;

    /**
     * Blocks input like disabled but leaves drawing unchanged. loadEntries clears it, and nothing
     * in this class sets it to true.
     */
    public static boolean hidden;

    /**
     * Resets all list state, fills entries for the given mode and returns the number of rows
     * listed, which is 0 for an empty list. Modes that preselect a row find it while filling. If
     * it lies below the window, scroll moves so that row sits on the bottom line. For example,
     * with 7 rows and a match at index 10, scroll becomes 4 and cursor 6.
     */
    public static int loadEntries(int mode, int originX, int originY) {
        ItemListMenu.mode = mode;
        ItemListMenu.originX = originX;
        ItemListMenu.originY = originY;
        // Results are cleared first. Modes that do not prime results[1] or results[2] therefore
        // report 0 there until updateAndDraw runs.
        results[3] = 0;
        results[2] = 0;
        results[1] = 0;
        results[0] = 0;
        cursor = 0;
        scroll = 0;
        visibleRows = 0;
        count = 0;
        // Two frames of held-off input. updateAndDraw counts this down and returns action 1 on
        // each of those frames before it reads any key.
        waitTicks = 2;
        // Both halves of entries are set to -1, which the draw loops treat as an empty row. Rows
        // past count, and statuses a mode never writes, therefore read as -1.
        for (int i = 0; i < 800; i++) {
            entries[i] = -1;
        }
        disabled = false;
        hidden = false;
        // GameState2.finished is set here. updateAndDraw sets it again whenever scroll changes or
        // action 10 or 11 is reported.
        GameState2.finished = true;

        switch (mode) {
        case 0:
            // Row 0 is the fixed entry 0, drawn with its own icon and a fixed text, so real
            // matches start at index 1. If no preselection matches, the cursor stays on this row.
            entries[0] = 0;
            count = 1;
            int i;
            for (i = 0; i < 500; i++) {
                // An entry is listed when it is held, the low byte of its column 1 equals the slot
                // in options[1], and the player's classId bit is set in the low four bits of column
                // 19. For record ids below 12, entries 430 to 432 are also left out. Shift binds tighter
                // than &, so the test is (1 << classId) & mask, and classIds 4 to 31 never pass.
                if (GameState2.messages[i] == 0 || (GameTextData.intGrid[i][1] & 255) != options[1]
                        || (1 << GameState2.players[options[0]].classId & (GameTextData.intGrid[i][19] & 15)) == 0
                        || (GameState2.players[options[0]].turnState < 12 && i >= 430 && i <= 432)) {
                    continue;
                }
                entries[count++] = i;
                // Preselects the id the player already holds in slotAux for slot options[1]. Here
                // cursor briefly holds the absolute index until the window adjustment below.
                if (GameState2.players[options[0]].slotAux[options[1]] == i) {
                    cursor = count - 1;
                }
            }
            visibleRows = 7;
            // Only the cursor is tested against the window. Shifting scroll by cursor - 6 puts the
            // preselected row on the bottom line, and scroll + cursor still equals its index.
            if (cursor > visibleRows - 1) {
                scroll = cursor - 6;
                cursor = visibleRows - 1;
            }
            break;
        case 1:
            // The loop starts at 1, so id 0 is not listed here, unlike in mode 0. The preselected
            // id comes from options[2].
            for (i = 1; i < 500; i++) {
                if (GameState2.messages[i] == 0) {
                    continue;
                }
                entries[count++] = i;
                if (options[2] == i) {
                    cursor = count - 1;
                }
            }
            visibleRows = 7;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 6;
                cursor = visibleRows - 1;
            }
            break;
        case 2:
            for (i = 1; i < 240; i++) {
                // Lists held flag ids whose intTable column 1 equals options[0]. The draw code for
                // this mode also picks its frame, icon and palette by whether options[0] is 0.
                if (GameState2.flags[i] == 0 || GameTextData.intTable[i][1] != options[0]) {
                    continue;
                }
                entries[count++] = i;
                if (options[2] == i) {
                    cursor = count - 1;
                }
            }
            visibleRows = 8;
            if (cursor > visibleRows - 1) {
                // Eight rows here, so the shift is cursor - 7.
                scroll = cursor - 7;
                cursor = visibleRows - 1;
            }
            break;
        case 3:
            for (i = 1; i < 13; i++) {
                // Reads slots 1 to 12 of the ShopScreen.itemEffects row chosen by
                // ShopScreen.frameCounter. Each nonzero value is itself the listed id, not the
                // loop index.
                if (ShopScreen.itemEffects[ShopScreen.frameCounter][i] == 0) {
                    continue;
                }
                entries[count] = ShopScreen.itemEffects[ShopScreen.frameCounter][i];
                // Status 0 marks a normal row. It becomes 1 when column 13 names a bigTable row
                // whose value for this slot is 0 or less, and a column 13 of -1 skips that check.
                // A status of 1 shows -- instead of the price and keeps the label unhighlighted
                // even under the cursor.
                entries[count + 400] = 0;
                short v = ShopScreen.itemEffects[ShopScreen.frameCounter][13];
                if (v != -1 && GameState2.bigTable[v][i] <= 0) {
                    entries[count + 400] = 1;
                }
                count++;
            }
            // Modes 3 and 4 have no preselection, so cursor and scroll stay at 0.
            visibleRows = 8;
            break;
        case 4:
            for (i = 1; i < 13; i++) {
                // Fills exactly as mode 3 does. Only the row count and the tables used for drawing
                // differ.
                if (ShopScreen.itemEffects[ShopScreen.frameCounter][i] == 0) {
                    continue;
                }
                entries[count] = ShopScreen.itemEffects[ShopScreen.frameCounter][i];
                entries[count + 400] = 0;
                short v = ShopScreen.itemEffects[ShopScreen.frameCounter][13];
                if (v != -1 && GameState2.bigTable[v][i] <= 0) {
                    entries[count + 400] = 1;
                }
                count++;
            }
            visibleRows = 7;
            break;
        case 5:
            // Two ranges share one list. Flag ids 1 to 239 with bit 256 of intTable column 2 come
            // first, then held message ids with bit 16 of intGrid column 19 clear, stored as id +
            // 1000. The drawing and the group jump in updateAndDraw split the two ranges at 1000,
            // and refreshEntries repeats these filters.
            for (i = 1; i < 240; i++) {
                if (GameState2.flags[i] == 0 || (GameTextData.intTable[i][2] & 256) == 0) {
                    continue;
                }
                entries[count++] = i;
            }
            for (i = 1; i < 500; i++) {
                if (GameState2.messages[i] == 0 || (GameTextData.intGrid[i][19] & 16) != 0) {
                    continue;
                }
                entries[count++] = i + 1000;
            }
            // Nine rows and no preselection, so cursor and scroll stay at 0.
            visibleRows = 9;
            break;
        case 6:
            // Only players 4 to 11 with a positive record id are candidates.
            for (i = 4; i < 12; i++) {
                if (GameState2.players[i].turnState <= 0) {
                    continue;
                }
                entries[count++] = i;
            }
            visibleRows = 7;
            break;
        case 7:
            for (i = 0; i < 12; i++) {
                // Entries are the skill slot indexes 0 to 11 of player options[0]. A slot needs a
                // nonzero skill id and must be learned. When options[1] is 1, it also needs bit 1
                // of column 0 and must not be finished.
                short v = GameState2.players[options[0]].tiles[i].state;
                if (v == 0 || !GameState2.players[options[0]].tiles[i].active
                        || (options[1] == 1
                                && ((SpellTable.entryTable[v][0] & 1) == 0 || GameState2.players[options[0]].tiles[i].finished))) {
                    continue;
                }
                entries[count++] = i;
                // Preselects skill slot options[2].
                if (options[2] == i) {
                    cursor = count - 1;
                }
            }
            // Six rows, so the shift is cursor - 5.
            visibleRows = 6;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 5;
                cursor = visibleRows - 1;
            }
            // With options[3] equal to 1, the list is drawn but takes no input. The draw code also
            // fixes the highlight alpha at 0.3 and uses frame style 1000.
            if (options[3] == 1) {
                disabled = true;
            }
            break;
        case 8:
            for (i = 1; i < 240; i++) {
                // Lists held flags whose intTable column 2 has bit 2. This mode preselects
                // options[0] rather than options[2].
                if (GameState2.flags[i] != 0 && (GameTextData.intTable[i][2] & 2) != 0) {
                    entries[count++] = i;
                    if (options[0] == i) {
                        cursor = count - 1;
                    }
                }
            }
            visibleRows = 6;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 5;
                cursor = visibleRows - 1;
            }
            break;
        case 9:
            for (i = 0; i < 32; i++) {
                // Bit i of GameState2.lives stands for elementRows row i. A set bit lists the row
                // when its column 0 matches column 1 of the current stage's commandRows row, or in
                // every case when flags[56] is nonzero. For example, lives of 5 can list only rows
                // 0 and 2.
                if (PartyData.commandRows[GameState2.stage][1] == PartyData.elementRows[i][0]
                        || GameState2.flags[56] != 0) {
                    if ((GameState2.lives & 1 << i) != 0) {
                        entries[count++] = i;
                        if (options[2] == i) {
                            cursor = count - 1;
                        }
                    }
                }
            }
            // Ten rows, so the shift is cursor - 9.
            visibleRows = 10;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 9;
                cursor = visibleRows - 1;
            }
            break;
        case 10:
            for (i = 0; i < 12; i++) {
                // options[2] picks the filter. 0 lists record ids 12 to 399; 1 lists the same range
                // minus 15, 354, 357 and 358. Only one of the two tests can pass, so no player is
                // listed twice.
                if (options[2] == 0 && GameState2.players[i].turnState >= 12 && GameState2.players[i].turnState <= 399) {
                    entries[count++] = i;
                }
                if (options[2] == 1 && GameState2.players[i].turnState >= 12 && GameState2.players[i].turnState <= 399
                        && GameState2.players[i].turnState != 15 && GameState2.players[i].turnState != 354
                        && GameState2.players[i].turnState != 357 && GameState2.players[i].turnState != 358) {
                    entries[count++] = i;
                }
            }
            visibleRows = 7;
            break;
        case 11:
            // Keeps cells 20 to 99 whose getCellId is at least 12. The name is cached in labels at
            // i - 20, so drawing reads it from there.
            for (i = 20; i < 100; i++) {
                if (GameState2.getCellId(i) < 12) {
                    continue;
                }
                entries[count++] = i;
                labels[i - 20] = GameState2.getCellName(i);
            }
            visibleRows = 7;
            break;
        case 12:
            for (i = 0; i < 100; i++) {
                // Rows with column 4 from 0 to 999 belong to this mode, rows with 1000 or more to
                // mode 13, and negative rows to neither. Mode 17 takes every row with column 4 of
                // 0 or more.
                if (GameTextData.levelTable[i][4] < 0 || GameTextData.levelTable[i][4] >= 1000) {
                    continue;
                }
                // Status bits: 4 when isStatFlag holds, 1 when the first requirement (columns 0 and
                // 1) is met, and 2 when the second (columns 2 and 3) is met. A source of 1000 or
                // more compares messages[source - 1000]; a positive source compares flags[source];
                // 0 is always met; a negative source is never met. Example: source 1005 with
                // threshold 2 is met once messages[5] >= 2.
                int pass = 0;
                if (StageRenderer.isStatFlag(i)) {
                    pass = 4;
                }
                if (GameTextData.levelTable[i][0] >= 1000) {
                    if (GameState2.messages[GameTextData.levelTable[i][0] - 1000] >= GameTextData.levelTable[i][1]) {
                        pass |= 1;
                    }
                } else if (GameTextData.levelTable[i][0] > 0) {
                    if (GameState2.flags[GameTextData.levelTable[i][0]] >= GameTextData.levelTable[i][1]) {
                        pass |= 1;
                    }
                } else if (GameTextData.levelTable[i][0] == 0) {
                    pass |= 1;
                }
                if (GameTextData.levelTable[i][2] >= 1000) {
                    if (GameState2.messages[GameTextData.levelTable[i][2] - 1000] >= GameTextData.levelTable[i][3]) {
                        pass |= 2;
                    }
                } else if (GameTextData.levelTable[i][2] > 0) {
                    if (GameState2.flags[GameTextData.levelTable[i][2]] >= GameTextData.levelTable[i][3]) {
                        pass |= 2;
                    }
                } else if (GameTextData.levelTable[i][2] == 0) {
                    pass |= 2;
                }
                // The status is stored before count is bumped, so both halves of entries use the
                // same row index.
                entries[count + 400] = pass;
                entries[count++] = i;
            }
            visibleRows = 10;
            // results[1] and results[2] are primed with the first row and its status, so the
            // caller has them before the first frame. With no rows, both read -1.
            results[1] = entries[0];
            results[2] = entries[400];
            break;
        case 13:
            for (i = 0; i < 100; i++) {
                // Only rows with column 4 of 1000 or more pass, and their names come from
                // GameTextData.names at column 4 - 1000. The status bits are computed as in mode
                // 12.
                if (GameTextData.levelTable[i][4] < 0 || GameTextData.levelTable[i][4] < 1000) {
                    continue;
                }
                int pass = 0;
                if (StageRenderer.isStatFlag(i)) {
                    pass = 4;
                }
                if (GameTextData.levelTable[i][0] >= 1000) {
                    if (GameState2.messages[GameTextData.levelTable[i][0] - 1000] >= GameTextData.levelTable[i][1]) {
                        pass |= 1;
                    }
                } else if (GameTextData.levelTable[i][0] > 0) {
                    if (GameState2.flags[GameTextData.levelTable[i][0]] >= GameTextData.levelTable[i][1]) {
                        pass |= 1;
                    }
                } else if (GameTextData.levelTable[i][0] == 0) {
                    pass |= 1;
                }
                if (GameTextData.levelTable[i][2] >= 1000) {
                    if (GameState2.messages[GameTextData.levelTable[i][2] - 1000] >= GameTextData.levelTable[i][3]) {
                        pass |= 2;
                    }
                } else if (GameTextData.levelTable[i][2] > 0) {
                    if (GameState2.flags[GameTextData.levelTable[i][2]] >= GameTextData.levelTable[i][3]) {
                        pass |= 2;
                    }
                } else if (GameTextData.levelTable[i][2] == 0) {
                    pass |= 2;
                }
                entries[count + 400] = pass;
                entries[count++] = i;
            }
            visibleRows = 10;
            results[1] = entries[0];
            results[2] = entries[400];
            break;
        case 14:
            for (i = 0; i < 12; i++) {
                // Lists players 0 to 11 whose record id turnState is 12 or more, and preselects
                // player options[0].
                if (GameState2.players[i].turnState < 12) {
                    continue;
                }
                entries[count++] = i;
                if (options[0] == i) {
                    cursor = count - 1;
                }
            }
            visibleRows = 7;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 6;
                cursor = visibleRows - 1;
            }
            break;
        case 15:
            // Lists held flag ids 96 to 107. The draw code maps each id to icon id - 35, so id 96
            // uses icon 61.
            for (i = 96; i < 108; i++) {
                if (GameState2.flags[i] == 0) {
                    continue;
                }
                entries[count++] = i;
            }
            visibleRows = 7;
            break;
        case 16:
            for (i = 0; i < 32; i++) {
                // Each of the 32 slots is a pair in shortTable at i * 2 and i * 2 + 1. A slot is
                // listed when either value is nonzero, and its label comes from the second value.
                // labels is indexed by list position, not by slot.
                if (GameState2.shortTable[i * 2] != 0 || GameState2.shortTable[i * 2 + 1] != 0) {
                    labels[count] = GameState2.getNameOf(GameState2.shortTable[i * 2 + 1]);
                    entries[count++] = i;
                }
                // This test sits outside the if. When slot options[2] is empty, the cursor
                // therefore lands on the last listed slot before it. For example, with slots 0 and
                // 3 listed and options[2] of 2, cursor becomes 0.
                if (options[2] == i && count > 0) {
                    cursor = count - 1;
                }
            }
            visibleRows = 9;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 8;
                cursor = visibleRows - 1;
            }
            // Primes results[1] with the selected slot index, which is -1 when nothing was listed.
            results[1] = entries[scroll + cursor];
            break;
        case 17:
            for (i = 0; i < 100; i++) {
                // Every row with column 4 of 0 or more is listed, so this list covers the rows of
                // modes 12 and 13 together. Its status is a single value from SaveManager.isFlagC
                // rather than the bit set those modes use.
                if (GameTextData.levelTable[i][4] < 0) {
                    continue;
                }
                int pass = 0;
                if (SaveManager.isFlagC(i)) {
                    pass = 1;
                }
                entries[count + 400] = pass;
                entries[count++] = i;
            }
            visibleRows = 10;
            results[1] = entries[0];
            results[2] = entries[400];
            break;
        case 18:
            // Only flag ids 175 to 177 can appear, so the list has at most three rows.
            for (i = 175; i <= 177; i++) {
                if (GameState2.flags[i] == 0) {
                    continue;
                }
                entries[count++] = i;
                if (options[0] == i) {
                    cursor = count - 1;
                }
            }
            visibleRows = 6;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 5;
                cursor = visibleRows - 1;
            }
            break;
        case 19:
            for (i = 1; i < 240; i++) {
                // Same as mode 8 but tests bit 4 of intTable column 2. It is drawn with its own
                // scrollbar and highlight palette.
                if (GameState2.flags[i] != 0 && (GameTextData.intTable[i][2] & 4) != 0) {
                    entries[count++] = i;
                    if (options[0] == i) {
                        cursor = count - 1;
                    }
                }
            }
            visibleRows = 6;
            if (cursor > visibleRows - 1) {
                scroll = cursor - 5;
                cursor = visibleRows - 1;
            }
            break;
        }
        // Records the preselected absolute index. In modes without preselection this is 0.
        results[3] = scroll + cursor;
        return count;
    }

    /**
     * Rebuilds the mode 5 list from current counts. Mode, origin, visibleRows and waitTicks are
     * kept from the earlier load. It then pulls the selection and window back onto listed rows
     * when rows near the end have gone. Results are zeroed here and refilled by the next
     * updateAndDraw.
     */
    public static void refreshEntries() {
        int i;
        for (i = 0; i < 500; i++) {
            entries[i] = -1;
        }
        count = 0;
        results[3] = 0;
        results[2] = 0;
        results[1] = 0;
        results[0] = 0;
        for (i = 1; i < 240; i++) {
            if (GameState2.flags[i] == 0 || (GameTextData.intTable[i][2] & 256) == 0) {
                continue;
            }
            entries[count++] = i;
        }
        for (i = 1; i < 500; i++) {
            if (GameState2.messages[i] == 0 || (GameTextData.intGrid[i][19] & 16) != 0) {
                continue;
            }
            entries[count++] = i + 1000;
        }
        // If the selected row is now empty, the cursor steps up one line, or, when it is already
        // on the top line, the window scrolls up one. For example, with 5 rows left and index 5
        // selected at scroll 0, cursor goes from 5 to 4.
        if (entries[scroll + cursor] == -1) {
            if (cursor > 0) {
                cursor--;
            } else if (scroll > 0) {
                scroll--;
            }
        }
        // While the window is scrolled and the row five lines below the cursor is empty, the
        // window moves up one and the cursor down one, so the selected entry stays the same. For
        // example, scroll 3 and cursor 2 with entry 10 empty become scroll 2, cursor 3, then
        // scroll 1, cursor 4, then scroll 0, cursor 5.
        while (scroll > 0 && cursor <= 4 && entries[scroll + cursor + 5] == -1) {
            scroll--;
            cursor++;
        }
    }

    /**
     * Draws the current list for one frame, then handles at most one input and returns the action
     * code also stored in results[0]. The codes are 0 for none, 1 for a cursor key or held-off
     * input, -1 for cancel, 2 for confirm, and 9, 10 and 11 for the other input flags. Afterwards
     * it stores the selected entry and index in results.
     */
    public static int updateAndDraw() {
        float alphaStep;
        // alphaStep scales the highlight pulse, whose alpha is 0.15 * alphaStep + 0.75. A disabled
        // list therefore sits at 0.825, while an enabled one follows GameState2.alphas[2].
        if (disabled) {
            alphaStep = 0.5F;
        } else {
            alphaStep = GameState2.alphas[2];
        }
        // results[3] is not cleared here because it is written again at the end of every call.
        results[0] = 0;
        results[1] = 0;
        results[2] = 0;
        int frameStyle;
        int i;
        short v;
        short cellId;
        int w;
        switch (mode) {
        case 0:
            // Each mode draws the same pieces: a frame, a dark scrollbar track, a thumb, and then
            // up to visibleRows rows spaced 26 units apart from originY + 10. A row is skipped
            // when its entry is -1, or -2 in mode 9.
            Graphics.drawPanelFrame(originX, originY, 172.0F, 204.0F, 3, 1.0F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 156, originY + 12, 6.0F, 180.0F);
            // The thumb height is the visible share of the 178-unit track, 178 * 7 / count, with 7
            // as the divisor when count is 6 or less. For example, 14 rows give 89, and the offset
            // (178 - 89) * scroll / 7 reaches 89 at scroll 7, the last position.
            int barHeight = 178 * 7 / (count <= 6 ? 7 : count);
            // With 7 or fewer rows the offset stays 0, which also keeps count - 7 from being used
            // as a zero divisor.
            int barOffset = count - 7 <= 0 ? 0 : (178 - barHeight) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 158, originY + 13 + barOffset, 2.0F, barHeight);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        // The highlight is drawn at the pulsing alpha, and alpha is set back to
                        // 255 before the icon and text.
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 148.0F, 26.0F, 0.15F, 0.28F,
                                0.45F, 0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // Entry 0 is the fixed first row added by loadEntries. It gets small icon 20
                    // and a fixed text instead of a name lookup.
                    if (entries[scroll + i] == 0) {
                        Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, 20);
                        Graphics.drawShortText(originX + 40, originY + 11 + i * 26, "装備を外す", 12615808);
                    } else {
                        Graphics.drawElementIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i], -1);
                        Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.names[entries[scroll + i]],
                                i == cursor ? 8454143 : 9474192, i == cursor ? 2117832 : 0);
                    }
                }
            }
            break;
        case 1:
            Graphics.drawPanelFrame(originX, originY, 240.0F, 204.0F, 3, 1.0F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 224, originY + 12, 6.0F, 180.0F);
            int barHeightb = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffsetb = count - 7 <= 0 ? 0 : (178 - barHeightb) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 226, originY + 13 + barOffsetb, 2.0F, barHeightb);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            // An empty list shows -EMPTY- in place of rows. Modes 2 and 15 do the same, while the
            // other modes draw only the frame and scrollbar.
            if (count <= 0) {
                Graphics.drawText2(originX + 64, originY + 96, "-EMPTY-", 5, 100);
            } else {
                for (i = 0; i < visibleRows; i++) {
                    if (entries[scroll + i] != -1) {
                        if (i == cursor) {
                            Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                            Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 216.0F, 26.0F, 0.15F, 0.28F,
                                    0.45F, 0.35F, 0.55F, 0.75F);
                            Graphics.setAlpha(255);
                        }
                        Graphics.drawElementIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i], -1);
                        Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.names[entries[scroll + i]],
                                i == cursor ? 8454143 : 9474192, i == cursor ? 2117832 : 0);
                        // The number after * is GameState2.messages for the id, the same array
                        // loadEntries tested for nonzero.
                        Graphics.drawText2(originX + 170, originY + 19 + i * 26, "*", 1, 88);
                        Graphics.drawNumber(originX + 188, originY + 19 + i * 26,
                                GameState2.messages[entries[scroll + i]], 0, 2, 88);
                    }
                }
            }
            break;
        case 2:
            // An options[0] of 0 picks frame style 1 and one highlight and label palette. Any
            // other value picks style 2, swaps the highlight's first and third weights in each
            // group of three, and uses another label palette.
            frameStyle = options[0] == 0 ? 1 : 2;
            Graphics.drawPanelFrame(originX, originY, 240.0F, 230.0F, frameStyle, 1.0F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 224, originY + 12, 6.0F, 206.0F);
            // This is the eight-row version of the thumb formula on a 204-unit track, so 16 rows
            // give a thumb of 102.
            int barHeightc = 204 * 8 / (count <= 7 ? 8 : count);
            int barOffsetc = count - 8 <= 0 ? 0 : (204 - barHeightc) * scroll / (count - 8);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 226, originY + 13 + barOffsetc, 2.0F, barHeightc);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            if (count <= 0) {
                Graphics.drawText2(originX + 64, originY + 96, "-EMPTY-", 5, 100);
            } else {
                for (i = 0; i < visibleRows; i++) {
                    if (entries[scroll + i] != -1) {
                        if (i == cursor) {
                            Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                            if (options[0] == 0) {
                                Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 216.0F, 26.0F, 0.15F, 0.28F,
                                        0.45F, 0.35F, 0.55F, 0.75F);
                            } else {
                                Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 216.0F, 26.0F, 0.45F, 0.28F,
                                        0.15F, 0.75F, 0.55F, 0.35F);
                            }
                            Graphics.setAlpha(255);
                        }
                        // Ids 96 to 107 get their own icon, id - 35. All other ids share the
                        // category icon options[0] + 40.
                        if (entries[scroll + i] < 96 || entries[scroll + i] > 107) {
                            Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, options[0] + 40);
                        } else {
                            Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i] - 35);
                        }
                        if (options[0] == 0) {
                            Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                                    i == cursor ? 8454143 : 9474192, i == cursor ? 2117832 : 0);
                        } else {
                            Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                                    i == cursor ? 16777088 : 9474192, i == cursor ? 13127712 : 0);
                        }
                        Graphics.drawText2(originX + 170, originY + 19 + i * 26, "*", 1, 88);
                        Graphics.drawNumber(originX + 188, originY + 19 + i * 26, GameState2.flags[entries[scroll + i]],
                                0, 2, 88);
                    }
                }
            }
            break;
        case 3:
            Graphics.drawPanelFrame(originX, originY, 296.0F, 230.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 280, originY + 12, 6.0F, 206.0F);
            int barHeightd = 204 * 8 / (count <= 7 ? 8 : count);
            int barOffsetd = count - 8 <= 0 ? 0 : (204 - barHeightd) * scroll / (count - 8);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 282, originY + 13 + barOffsetd, 2.0F, barHeightd);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 272.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    if (entries[scroll + i] < 96 || entries[scroll + i] > 107) {
                        Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, 40);
                    } else {
                        Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i] - 35);
                    }
                    Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                            i == cursor && entries[scroll + i + 400] == 0 ? 8454143 : 9474192,
                            i == cursor && entries[scroll + i + 400] == 0 ? 2117832 : 0);
                    // Status 1 replaces the price with -- at a different x. Otherwise the intTable
                    // column 0 price is drawn in style 2 when it exceeds GameState2.timeLimit.
                    if (entries[scroll + i + 400] == 1) {
                        Graphics.drawText2(originX + 220, originY + 18 + i * 26, "--", 5, 88);
                    } else {
                        Graphics.drawNumber(originX + 164, originY + 19 + i * 26, GameTextData.intTable[entries[scroll + i]][0],
                                GameTextData.intTable[entries[scroll + i]][0] > GameState2.timeLimit ? 2 : 0, 6, 88);
                    }
                    Graphics.drawText2(originX + 258, originY + 19 + i * 26, "G", 1, 88);
                }
            }
            break;
        case 4:
            // Mode 4 matches mode 3 row for row, but it reads names from GameTextData.names,
            // prices from intGrid column 0, and element icons, in a seven-row panel.
            Graphics.drawPanelFrame(originX, originY, 296.0F, 204.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 280, originY + 12, 6.0F, 180.0F);
            int barHeighte = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffsete = count - 7 <= 0 ? 0 : (178 - barHeighte) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 282, originY + 13 + barOffsete, 2.0F, barHeighte);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 272.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    Graphics.drawElementIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i], -1);
                    Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.names[entries[scroll + i]],
                            i == cursor && entries[scroll + i + 400] == 0 ? 8454143 : 9474192,
                            i == cursor && entries[scroll + i + 400] == 0 ? 2117832 : 0);
                    if (entries[scroll + i + 400] == 1) {
                        Graphics.drawText2(originX + 220, originY + 18 + i * 26, "--", 5, 88);
                    } else {
                        Graphics.drawNumber(originX + 164, originY + 19 + i * 26, GameTextData.intGrid[entries[scroll + i]][0],
                                GameTextData.intGrid[entries[scroll + i]][0] > GameState2.timeLimit ? 2 : 0, 6, 88);
                    }
                    Graphics.drawText2(originX + 258, originY + 19 + i * 26, "G", 1, 88);
                }
            }
            break;
        case 5:
            Graphics.drawPanelFrame(originX, originY, 380.0F, 256.0F, 2, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 364, originY + 12, 6.0F, 232.0F);
            int barHeightf = 230 * 8 / (count <= 7 ? 8 : count);
            int barOffsetf = count - 8 <= 0 ? 0 : (230 - barHeightf) * scroll / (count - 8);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 366, originY + 13 + barOffsetf, 2.0F, barHeightf);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 356.0F, 26.0F, 0.45F, 0.28F, 0.15F,
                                0.75F, 0.55F, 0.35F);
                        Graphics.setAlpha(255);
                    }
                    // Values below 1000 are flag ids drawn from texts and intTable. Values of 1000
                    // and above are message ids, drawn after subtracting 1000.
                    if (entries[scroll + i] < 1000) {
                        // The shown value is 40 percent of intTable column 0 with integer
                        // division, capped at 99999. For example, 1234 gives 4936 / 10 = 493.
                        int price = GameTextData.intTable[entries[scroll + i]][0] * 4 / 10;
                        if (price > 99999) {
                            price = 99999;
                        }
                        // Uses the same icon rule as mode 2, except the category comes from
                        // intTable column 1 + 40.
                        if (entries[scroll + i] < 96 || entries[scroll + i] > 107) {
                            Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26,
                                    GameTextData.intTable[entries[scroll + i]][1] + 40);
                        } else {
                            Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i] - 35);
                        }
                        Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                                i == cursor ? 16777088 : 9474192, i == cursor ? 13127712 : 0);
                        Graphics.drawText2(originX + 168, originY + 19 + i * 26, "*", 1, 88);
                        Graphics.drawNumber(originX + 186, originY + 19 + i * 26, GameState2.flags[entries[scroll + i]],
                                0, 2, 88);
                        Graphics.drawShortText(originX + 250, originY + 11 + i * 26, "@", 12640511);
                        Graphics.drawNumber(originX + 264, originY + 19 + i * 26, price, 0, 5, 88);
                        Graphics.drawText2(originX + 339, originY + 19 + i * 26, "G", 1, 88);
                    } else {
                        // Message rows take their value from intGrid column 0 with the same 40
                        // percent rule and cap, and their count from GameState2.messages.
                        int price = GameTextData.intGrid[entries[scroll + i] - 1000][0] * 4 / 10;
                        if (price > 99999) {
                            price = 99999;
                        }
                        Graphics.drawElementIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i] - 1000, -1);
                        Graphics.drawLabel(originX + 40, originY + 11 + i * 26,
                                GameTextData.names[entries[scroll + i] - 1000], i == cursor ? 16777088 : 9474192,
                                i == cursor ? 13127712 : 0);
                        Graphics.drawText2(originX + 168, originY + 19 + i * 26, "*", 1, 88);
                        Graphics.drawNumber(originX + 186, originY + 19 + i * 26,
                                GameState2.messages[entries[scroll + i] - 1000], 0, 2, 88);
                        Graphics.drawShortText(originX + 250, originY + 11 + i * 26, "@", 12640511);
                        Graphics.drawNumber(originX + 264, originY + 19 + i * 26, price, 0, 5, 88);
                        Graphics.drawText2(originX + 339, originY + 19 + i * 26, "G", 1, 88);
                    }
                }
            }
            break;
        case 6:
            Graphics.drawPanelFrame(originX, originY, 160.0F, 204.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 144, originY + 12, 6.0F, 180.0F);
            int barHeight2 = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffset2 = count - 7 <= 0 ? 0 : (178 - barHeight2) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 146, originY + 13 + barOffset2, 2.0F, barHeight2);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 136.0F, 26.0F, 0.15F, 0.28F,
                                0.45F, 0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // Rows are player indexes. The icon is the player's classId, and the player
                    // draws its own name, with style classId + 7 on the cursor row and 1
                    // elsewhere.
                    Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26,
                            GameState2.players[entries[scroll + i]].classId);
                    GameState2.players[entries[scroll + i]].drawName(originX + 40, originY + 11 + i * 26,
                            i == cursor ? GameState2.players[entries[scroll + i]].classId + 7 : 1);
                }
            }
            break;
        case 7:
            frameStyle = options[3] == 1 ? 1000 : 303;
            Graphics.drawPanelFrame(originX, originY, 266.0F, 178.0F, frameStyle, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 250, originY + 12, 6.0F, 154.0F);
            // Six rows on a 152-unit track, so 12 rows give a thumb of 76. This mode uses its own
            // thumb tint.
            int barHeight3 = 152 * 6 / (count <= 5 ? 6 : count);
            int barOffset3 = count - 6 <= 0 ? 0 : (152 - barHeight3) * scroll / (count - 6);
            Graphics.setTintRgb(0.5F, 0.95F, 0.5F);
            Graphics.fillRect(originX + 252, originY + 13 + barOffset3, 2.0F, barHeight3);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    // Each entry is a skill slot of player options[0]. The slot supplies the skill
                    // id in state, the level in phase and the cost in counter.
                    v = GameState2.players[options[0]].tiles[entries[scroll + i]].state;
                    byte lv = GameState2.players[options[0]].tiles[entries[scroll + i]].phase;
                    int mpCost = GameState2.players[options[0]].tiles[entries[scroll + i]].counter;
                    if (i == cursor) {
                        // The highlight pulses only when options[3] is 0. The input-blocked
                        // variant stays at 0.3.
                        Graphics.setAlpha(options[3] == 0 ? 0.15F * alphaStep + 0.75F : 0.3F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 242.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    Graphics.drawCommandIcon(originX + 12, originY + 12 + i * 26, SpellTable.entryTable[v][2]);
                    // Finished slots use a separate label palette, both on and off the cursor.
                    if (GameState2.players[options[0]].tiles[entries[scroll + i]].finished) {
                        Graphics.drawLabel(originX + 37, originY + 11 + i * 26, SpellTable.names[v],
                                i == cursor ? 16748688 : 9461856, i == cursor ? 12582912 : 0);
                    } else {
                        Graphics.drawLabel(originX + 37, originY + 11 + i * 26, SpellTable.names[v],
                                i == cursor ? 12648384 : 9474192, i == cursor ? 2121760 : 0);
                    }
                    // The level is drawn only for skills whose SpellTable column 7 is 0 or more.
                    if (SpellTable.entryTable[v][7] >= 0) {
                        Graphics.drawText2(originX + 150, originY + 24 + i * 26, "LV", 1, 50);
                        Graphics.drawNumber(originX + 167, originY + 22 + i * 26, lv, 0, 1, 66);
                    }
                    // The cost is drawn in style 2 when the player's spCurrent is below it.
                    Graphics.drawNumber(originX + 188, originY + 22 + i * 26, mpCost,
                            GameState2.players[options[0]].spCurrent < mpCost ? 2 : 0, 3, 66);
                    Graphics.drawText2(originX + 219, originY + 22 + i * 26, "MP", 3, 66);
                }
            }
            break;
        case 8:
            Graphics.drawPanelFrame(originX, originY, 246.0F, 178.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 230, originY + 12, 6.0F, 154.0F);
            int barHeight4 = 152 * 6 / (count <= 5 ? 6 : count);
            int barOffset4 = count - 6 <= 0 ? 0 : (152 - barHeight4) * scroll / (count - 6);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 232, originY + 13 + barOffset4, 2.0F, barHeight4);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 222.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // The icon is the category from intTable column 1 plus 40, as for flag rows in
                    // mode 5.
                    Graphics.drawSmallIcon(originX + 12, originY + 12 + i * 26,
                            GameTextData.intTable[entries[scroll + i]][1] + 40);
                    Graphics.drawLabel(originX + 37, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                            i == cursor ? 8454143 : 9474192, i == cursor ? 2109584 : 0);
                    Graphics.drawText2(originX + 164, originY + 17 + i * 26, "*", 1, 100);
                    Graphics.drawNumber(originX + 183, originY + 17 + i * 26, GameState2.flags[entries[scroll + i]],
                            0, 2, 100);
                }
            }
            break;
        case 9:
            Graphics.drawPanelFrame(originX, originY, 246.0F, 282.0F, 3, 0.8F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 230, originY + 12, 6.0F, 258.0F);
            int barHeight5 = 256 * 9 / (count <= 8 ? 9 : count);
            int barOffset5 = count - 9 <= 0 ? 0 : (256 - barHeight5) * scroll / (count - 9);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 232, originY + 13 + barOffset5, 2.0F, barHeight5);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                // This test compares with -2, so rows past count (-1) still enter the body. They
                // get cellId -1, which draws the highlight if the cursor is there but no name.
                if (entries[scroll + i] != -2) {
                    if (entries[scroll + i] == -1) {
                        cellId = -1;
                    } else {
                        cellId = PartyData.elementRows[entries[scroll + i]][5];
                    }
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 222.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    if (cellId >= 0) {
                        // The name is centered in 230 units, so a width of 100 puts it at originX
                        // + 65.
                        w = GameState2.measureText(PartyData.locationNames[cellId]);
                        Graphics.drawLabel(originX + (230 - w) / 2, originY + 11 + i * 26,
                                PartyData.locationNames[cellId], i == cursor ? 8454143 : 9474192, i == cursor ? 2109584 : 0);
                    }
                }
            }
            break;
        case 10:
            Graphics.drawPanelFrame(originX, originY, 160.0F, 204.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 144, originY + 12, 6.0F, 180.0F);
            int barHeight6 = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffset6 = count - 7 <= 0 ? 0 : (178 - barHeight6) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 146, originY + 13 + barOffset6, 2.0F, barHeight6);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 136.0F, 26.0F, 0.15F, 0.28F,
                                0.45F, 0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // Drawn the same way as mode 6, with classId icons and player-drawn names.
                    Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26,
                            GameState2.players[entries[scroll + i]].classId);
                    GameState2.players[entries[scroll + i]].drawName(originX + 40, originY + 11 + i * 26,
                            i == cursor ? GameState2.players[entries[scroll + i]].classId + 7 : 1);
                }
            }
            break;
        case 11:
            Graphics.drawPanelFrame(originX, originY, 160.0F, 204.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 144, originY + 12, 6.0F, 180.0F);
            int barHeight7 = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffset7 = count - 7 <= 0 ? 0 : (178 - barHeight7) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 146, originY + 13 + barOffset7, 2.0F, barHeight7);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 136.0F, 26.0F, 0.15F, 0.28F,
                                0.45F, 0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // getCellType picks the icon and, on the cursor row, one of four label
                    // palettes, with types above 2 sharing the default one. Other rows use plain
                    // text in one color, read from labels at entry - 20 as loadEntries stored
                    // them.
                    int cellType = GameState2.getCellType(entries[scroll + i]);
                    Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, cellType);
                    if (i == cursor) {
                        switch (cellType) {
                        case 0:
                            Graphics.drawLabel(originX + 40, originY + 11 + i * 26,
                                    labels[entries[scroll + i] - 20], 1061024, 12644607);
                            break;
                        case 1:
                            Graphics.drawLabel(originX + 40, originY + 11 + i * 26,
                                    labels[entries[scroll + i] - 20], 10498224, 15778047);
                            break;
                        case 2:
                            Graphics.drawLabel(originX + 40, originY + 11 + i * 26,
                                    labels[entries[scroll + i] - 20], 6299792, 13150448);
                            break;
                        default:
                            Graphics.drawLabel(originX + 40, originY + 11 + i * 26,
                                    labels[entries[scroll + i] - 20], 4210752, 14211288);
                        }
                    } else {
                        Graphics.drawShortText(originX + 40, originY + 11 + i * 26, labels[entries[scroll + i] - 20],
                                5263440);
                    }
                }
            }
            break;
        case 12:
            Graphics.drawPanelFrame(originX, originY, 170.0F, 282.0F, 3, 0.8F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 154, originY + 12, 6.0F, 258.0F);
            // Ten visible rows on a 256-unit track, so 20 rows give a thumb of 128 that moves (256
            // - 128) * scroll / 10.
            int barHeight8 = 256 * 10 / (count <= 9 ? 10 : count);
            int barOffset8 = count - 10 <= 0 ? 0 : (256 - barHeight8) * scroll / (count - 10);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 156, originY + 13 + barOffset8, 2.0F, barHeight8);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 146.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // Bit 4 of the status, from isStatFlag, adds the row's icon from levelTable
                    // column 5, dimmed to alpha 112 off the cursor.
                    if ((entries[scroll + i + 400] & 4) != 0) {
                        Graphics.setAlpha(i == cursor ? 255 : 112);
                        v = GameTextData.levelTable[entries[scroll + i]][5];
                        Graphics.drawSmallIcon(originX + 8, originY + 12 + i * 26, v);
                        Graphics.setAlpha(255);
                    }
                    // The color is ranked: all three bits set first, then both requirement bits,
                    // then anything else. Status 3 and status 7 differ only in color, and status 4
                    // gets the third color.
                    int pass = (entries[scroll + i + 400] & 7) == 7
                            ? (i == cursor ? 10551295 : 7389376)
                            : ((entries[scroll + i + 400] & 3) == 3 ? (i == cursor ? 16777088 : 12632144)
                                    : (i == cursor ? 8417392 : 5259328));
                    // The name shows for status 3 or more, meaning both requirements are met or
                    // bit 4 is set. Status 0 to 2 shows the placeholder. For example, status 5
                    // shows the name in the third color, since 5 & 3 is 1.
                    Graphics.drawShortText(originX + 34, originY + 11 + i * 26,
                            entries[scroll + i + 400] <= 2 ? "？？？？？" : GameTextData.texts[GameTextData.levelTable[entries[scroll + i]][4]],
                            pass);
                }
            }
            break;
        case 13:
            // Same as mode 12 except that the name comes from GameTextData.names at column 4 -
            // 1000, and the frame style differs.
            Graphics.drawPanelFrame(originX, originY, 170.0F, 282.0F, 1, 0.8F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 154, originY + 12, 6.0F, 258.0F);
            int barHeight9 = 256 * 10 / (count <= 9 ? 10 : count);
            int barOffset9 = count - 10 <= 0 ? 0 : (256 - barHeight9) * scroll / (count - 10);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 156, originY + 13 + barOffset9, 2.0F, barHeight9);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] == -1) {
                    continue;
                }
                if (i == cursor) {
                    Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                    Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 146.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                            0.35F, 0.55F, 0.75F);
                    Graphics.setAlpha(255);
                }
                if ((entries[scroll + i + 400] & 4) != 0) {
                    Graphics.setAlpha(i == cursor ? 255 : 112);
                    v = GameTextData.levelTable[entries[scroll + i]][5];
                    Graphics.drawSmallIcon(originX + 8, originY + 12 + i * 26, v);
                    Graphics.setAlpha(255);
                }
                int pass = (entries[scroll + i + 400] & 7) == 7
                        ? (i == cursor ? 10551295 : 7389376)
                        : ((entries[scroll + i + 400] & 3) == 3 ? (i == cursor ? 16777088 : 12632144)
                                : (i == cursor ? 8417392 : 5259328));
                Graphics.drawShortText(originX + 34, originY + 11 + i * 26,
                        entries[scroll + i + 400] <= 2 ? "？？？？？"
                                : GameTextData.names[GameTextData.levelTable[entries[scroll + i]][4] - 1000],
                        pass);
            }
            break;
        case 14:
            Graphics.drawPanelFrame(originX, originY, 160.0F, 204.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 144, originY + 12, 6.0F, 180.0F);
            int barHeight10 = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffset10 = count - 7 <= 0 ? 0 : (178 - barHeight10) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 146, originY + 13 + barOffset10, 2.0F, barHeight10);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 136.0F, 26.0F, 0.15F, 0.28F,
                                0.45F, 0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26,
                            GameState2.players[entries[scroll + i]].classId);
                    // Players of rankIndex below 8 use fixed face styles, 5 under the cursor and 2
                    // otherwise, instead of the classId-based one.
                    if (GameState2.players[entries[scroll + i]].rankIndex >= 8) {
                        GameState2.players[entries[scroll + i]].drawName(originX + 40, originY + 11 + i * 26,
                                i == cursor ? GameState2.players[entries[scroll + i]].classId + 7 : 1);
                    } else {
                        GameState2.players[entries[scroll + i]].drawName(originX + 40, originY + 11 + i * 26, i == cursor ? 5 : 2);
                    }
                }
            }
            break;
        case 15:
            Graphics.drawPanelFrame(originX, originY, 240.0F, 204.0F, 2, 1.0F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 224, originY + 12, 6.0F, 180.0F);
            int barHeight11 = 178 * 7 / (count <= 6 ? 7 : count);
            int barOffset11 = count - 7 <= 0 ? 0 : (178 - barHeight11) * scroll / (count - 7);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 226, originY + 13 + barOffset11, 2.0F, barHeight11);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            if (count <= 0) {
                Graphics.drawText2(originX + 64, originY + 83, "-EMPTY-", 5, 100);
            } else {
                for (i = 0; i < visibleRows; i++) {
                    if (entries[scroll + i] != -1) {
                        if (i == cursor) {
                            Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                            Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 216.0F, 26.0F, 0.45F, 0.28F,
                                    0.15F, 0.75F, 0.55F, 0.35F);
                            Graphics.setAlpha(255);
                        }
                        // Every id here lies in 96 to 107, so each icon is id - 35.
                        Graphics.drawSmallIcon(originX + 14, originY + 12 + i * 26, entries[scroll + i] - 35);
                        Graphics.drawLabel(originX + 40, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                                i == cursor ? 16777088 : 9474192, i == cursor ? 13127712 : 0);
                        Graphics.drawText2(originX + 170, originY + 19 + i * 26, "*", 1, 88);
                        Graphics.drawNumber(originX + 188, originY + 19 + i * 26, GameState2.flags[entries[scroll + i]],
                                0, 2, 88);
                    }
                }
            }
            break;
        case 16:
            Graphics.drawPanelFrame(originX, originY, 326.0F, 256.0F, 3, 0.8F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 310, originY + 12, 6.0F, 232.0F);
            int barHeight12 = 230 * 8 / (count <= 7 ? 8 : count);
            int barOffset12 = count - 8 <= 0 ? 0 : (230 - barHeight12) * scroll / (count - 8);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 312, originY + 13 + barOffset12, 2.0F, barHeight12);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 304.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    // The number shown is the list position scroll + i in two digits, not the slot
                    // index. labels is read by that same position.
                    Graphics.drawText2(originX + 14, originY + 16 + i * 26, StageRenderer.twoDigits(scroll + i),
                            0, 100);
                    Graphics.drawText2(originX + 54, originY + 16 + i * 26, ":", 0, 100);
                    Graphics.drawLabel(originX + 78, originY + 11 + i * 26, labels[scroll + i],
                            i == cursor ? 16777088 : 8421472, i == cursor ? 13127712 : 0);
                    // A first value of 10000 or more names a region at value - 10000. Smaller
                    // values index commandRows, whose column 7 gives the location name. For
                    // example, 10003 shows regionNames[3].
                    if (GameState2.shortTable[(scroll + i) * 2] >= 10000) {
                        int regionIdx = GameState2.shortTable[(scroll + i) * 2] - 10000;
                        Graphics.drawLabel(originX + 172, originY + 14 + i * 26,
                                "(" + PartyData.regionNames[regionIdx] + ")", i == cursor ? 8454143 : 4223088, 0, 75);
                    } else {
                        cellId = PartyData.commandRows[GameState2.shortTable[(scroll + i) * 2]][7];
                        Graphics.drawLabel(originX + 172, originY + 14 + i * 26,
                                "(" + PartyData.locationNames[cellId] + ")", i == cursor ? 9502608 : 5271632, 0, 75);
                    }
                }
            }
            break;
        case 17:
            Graphics.drawPanelFrame(originX, originY, 170.0F, 282.0F, 3, 0.8F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 154, originY + 12, 6.0F, 258.0F);
            int barHeight13 = 256 * 10 / (count <= 9 ? 10 : count);
            int barOffset13 = count - 10 <= 0 ? 0 : (256 - barHeight13) * scroll / (count - 10);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 156, originY + 13 + barOffset13, 2.0F, barHeight13);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] == -1) {
                    continue;
                }
                if (i == cursor) {
                    Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                    Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 146.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                            0.35F, 0.55F, 0.75F);
                    Graphics.setAlpha(255);
                }
                // Status here is only 0 or 1, from SaveManager.isFlagC. A status of 1 shows
                // the icon and the name; 0 shows the placeholder.
                if (entries[scroll + i + 400] == 1) {
                    Graphics.setAlpha(i == cursor ? 255 : 112);
                    v = GameTextData.levelTable[entries[scroll + i]][5];
                    Graphics.drawSmallIcon(originX + 8, originY + 12 + i * 26, v);
                    Graphics.setAlpha(255);
                }
                int pass = entries[scroll + i + 400] == 1 ? (i == cursor ? 10551295 : 7389376)
                        : (i == cursor ? 8417392 : 5259328);
                // Column 4 below 1000 takes the name from texts, and 1000 or more takes it from
                // names at column 4 - 1000. This covers both kinds that modes 12 and 13 split
                // between them.
                if (GameTextData.levelTable[entries[scroll + i]][4] < 1000) {
                    Graphics.drawShortText(originX + 34, originY + 11 + i * 26,
                            entries[scroll + i + 400] == 0 ? "？？？？？"
                                    : GameTextData.texts[GameTextData.levelTable[entries[scroll + i]][4]],
                            pass);
                } else {
                    Graphics.drawShortText(originX + 34, originY + 11 + i * 26,
                            entries[scroll + i + 400] == 0 ? "？？？？？"
                                    : GameTextData.names[GameTextData.levelTable[entries[scroll + i]][4] - 1000],
                            pass);
                }
            }
            break;
        case 18:
            // Drawn like mode 8, in a wider frame with the count placed further right.
            Graphics.drawPanelFrame(originX, originY, 266.0F, 178.0F, 1, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 250, originY + 12, 6.0F, 154.0F);
            int barHeight14 = 152 * 6 / (count <= 5 ? 6 : count);
            int barOffset14 = count - 6 <= 0 ? 0 : (152 - barHeight14) * scroll / (count - 6);
            Graphics.setTintRgb(0.45F, 0.75F, 0.85F);
            Graphics.fillRect(originX + 252, originY + 13 + barOffset14, 2.0F, barHeight14);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 242.0F, 26.0F, 0.15F, 0.28F, 0.45F,
                                0.35F, 0.55F, 0.75F);
                        Graphics.setAlpha(255);
                    }
                    Graphics.drawSmallIcon(originX + 12, originY + 12 + i * 26,
                            GameTextData.intTable[entries[scroll + i]][1] + 40);
                    Graphics.drawLabel(originX + 37, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                            i == cursor ? 8454143 : 9474192, i == cursor ? 2109584 : 0);
                    Graphics.drawText2(originX + 184, originY + 17 + i * 26, "*", 1, 100);
                    Graphics.drawNumber(originX + 203, originY + 17 + i * 26, GameState2.flags[entries[scroll + i]],
                            0, 2, 100);
                }
            }
            break;
        case 19:
            Graphics.drawPanelFrame(originX, originY, 266.0F, 178.0F, 3, 0.85F);
            Graphics.setTintRgb(0.12F, 0.12F, 0.12F);
            Graphics.fillRect(originX + 250, originY + 12, 6.0F, 154.0F);
            int barHeight15 = 152 * 6 / (count <= 5 ? 6 : count);
            int barOffset15 = count - 6 <= 0 ? 0 : (152 - barHeight15) * scroll / (count - 6);
            // Same layout as mode 18, with its own thumb tint, highlight weights and label shadow
            // color.
            Graphics.setTintRgb(0.45F, 0.9F, 0.45F);
            Graphics.fillRect(originX + 252, originY + 13 + barOffset15, 2.0F, barHeight15);
            Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
            for (i = 0; i < visibleRows; i++) {
                if (entries[scroll + i] != -1) {
                    if (i == cursor) {
                        Graphics.setAlpha(0.15F * alphaStep + 0.75F);
                        Graphics.drawSplitRect(originX + 4, originY + 10 + i * 26, 242.0F, 26.0F, 0.15F, 0.4F, 0.15F,
                                0.35F, 0.8F, 0.35F);
                        Graphics.setAlpha(255);
                    }
                    Graphics.drawSmallIcon(originX + 12, originY + 12 + i * 26,
                            GameTextData.intTable[entries[scroll + i]][1] + 40);
                    Graphics.drawLabel(originX + 37, originY + 11 + i * 26, GameTextData.texts[entries[scroll + i]],
                            i == cursor ? 8454143 : 9474192, i == cursor ? 4231232 : 0);
                    Graphics.drawText2(originX + 184, originY + 17 + i * 26, "*", 1, 100);
                    Graphics.drawNumber(originX + 203, originY + 17 + i * 26, GameState2.flags[entries[scroll + i]],
                            0, 2, 100);
                }
            }
            break;
        }

        // No key or flag is read while waitTicks is above 0. GameState2.clearCounters runs on each
        // such frame unless the list is disabled or hidden.
        if (waitTicks > 0) {
            results[0] = 0;
            if (!disabled && !hidden) {
                GameState2.clearCounters();
            }
        } else if (count > 0) {
            if (!disabled && !hidden) {
                // oldScroll lets the end of this block tell whether any branch moved the window.
                int oldScroll = scroll;
                // pollKey gives one code per frame. Codes 19 and 20 move up and down and stop at
                // the ends, 117 and 119 move the same way but wrap around, and any other code
                // falls through to the flag checks.
                switch (StageRenderer.pollKey()) {
                case 19:
                    cursor--;
                    // On the top line the window scrolls up instead. At index 0 nothing moves, but
                    // results[0] is still 1.
                    if (cursor < 0) {
                        cursor = 0;
                        scroll--;
                        if (scroll < 0) {
                            scroll = 0;
                        }
                    }
                    results[0] = 1;
                    break;
                case 20:
                    // The cursor advances only while a row exists below it. Passing the bottom
                    // line scrolls, and scroll is capped at count - visibleRows so the last row
                    // ends on the bottom line. For example, count 12 with 7 rows caps scroll at 5.
                    if (cursor + scroll < count - 1) {
                        cursor++;
                    }
                    if (cursor > visibleRows - 1) {
                        cursor = visibleRows - 1;
                        scroll++;
                        if (scroll >= count - visibleRows) {
                            scroll = count - visibleRows;
                        }
                    }
                    results[0] = 1;
                    break;
                case 117:
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                        scroll--;
                        if (scroll < 0) {
                            // Wrapping up from the first row goes to the last: scroll becomes
                            // count - visibleRows, or 0 if that is negative, and cursor points at
                            // count - 1. For example, count 12 with 7 rows gives scroll 5 and
                            // cursor 6, and count 3 gives scroll 0 and cursor 2.
                            scroll = count - visibleRows;
                            if (scroll < 0) {
                                scroll = 0;
                            }
                            cursor = count - scroll - 1;
                        }
                    }
                    results[0] = 1;
                    break;
                case 119:
                    if (cursor + scroll < count - 1) {
                        cursor++;
                        if (cursor > visibleRows - 1) {
                            cursor = visibleRows - 1;
                            scroll++;
                            if (scroll >= count - visibleRows) {
                                scroll = count - visibleRows;
                            }
                        }
                    } else {
                        // Past the last row, the list wraps back to index 0.
                        cursor = 0;
                        scroll = 0;
                    }
                    results[0] = 1;
                    break;
                default:
                    // Flags are tried in this order, and the chain stops at the first consumeFlag
                    // call that returns true, so at most one action is reported per frame. Flag 4
                    // or 29 cancels, 23 confirms and 47 gives action 9.
                    if (GameState2.consumeFlag(4) || GameState2.consumeFlag(29)) {
                        results[0] = -1;
                    } else if (GameState2.consumeFlag(23)) {
                        // Confirm and action 9 are ignored on an empty row, which leaves
                        // results[0] at 0.
                        if (entries[scroll + cursor] != -1) {
                            results[0] = 2;
                        }
                    } else if (GameState2.consumeFlag(47)) {
                        if (entries[scroll + cursor] != -1) {
                            results[0] = 9;
                        }
                    } else if (GameState2.consumeFlag(21)) {
                        // Actions 10 and 11 are reported only in modes 0, 1 and 4, and both also
                        // set GameState2.finished.
                        if (mode == 0 || mode == 1 || mode == 4) {
                            results[0] = 10;
                            GameState2.finished = true;
                        }
                    } else if (GameState2.consumeFlag(22)) {
                        if (mode == 0 || mode == 1 || mode == 4) {
                            results[0] = 11;
                            GameState2.finished = true;
                        }
                        if (mode == 5) {
                            // Jump to the next row whose group differs from the current one.
                            if (entries[scroll + cursor] < 1000) {
                                // Group 0 is any flag id. A message id gets group (intGrid column
                                // 1 & 15) + 1, which lies from 1 to 16 and is never 0. For
                                // example, a message whose column 1 ends in nibble 3 is group 4.
                                v = 0;
                            } else {
                                v = (short) (GameTextData.intGrid[entries[scroll + cursor] - 1000][1] & 15);
                                v++;
                            }
                            // Each pass steps one row down, wrapping to the top as key 119 does,
                            // and stops at the first row of another group. The 800-step limit ends
                            // the loop when every row shares the group, leaving the cursor
                            // wherever the steps end.
                            for (i = 0; i < 800; i++) {
                                if (cursor + scroll < count - 1) {
                                    cursor++;
                                    if (cursor > visibleRows - 1) {
                                        cursor = visibleRows - 1;
                                        scroll++;
                                        if (scroll >= count - visibleRows) {
                                            scroll = count - visibleRows;
                                        }
                                    }
                                } else {
                                    cursor = 0;
                                    scroll = 0;
                                }
                                // A flag row ends the jump only when leaving a message group. A
                                // message row ends it when its group differs, which includes any
                                // jump that started on a flag row.
                                if (entries[scroll + cursor] < 1000 && v != 0) {
                                    break;
                                }
                                if (entries[scroll + cursor] >= 1000
                                        && v != (GameTextData.intGrid[entries[scroll + cursor] - 1000][1] & 15) + 1) {
                                    break;
                                }
                            }
                            results[0] = 1;
                        }
                    }
                    break;
                }
                // Any change of scroll, whether from keys or from the group jump, sets
                // GameState2.finished.
                if (oldScroll != scroll) {
                    GameState2.finished = true;
                }
            }
        } else if (!disabled && !hidden && (GameState2.consumeFlag(4) || GameState2.consumeFlag(29))) {
            results[0] = -1;
        }

        // Written on every frame, including waitTicks frames: the selected entry, or -1 for an
        // empty row, and its index.
        results[1] = entries[scroll + cursor];
        results[3] = scroll + cursor;
        // Only modes 12 and 13 refresh results[2] here. In other modes it stays 0 from the reset
        // at the top of this method.
        if (mode == 12 || mode == 13) {
            results[2] = entries[scroll + cursor + 400];
        }
        // results[0] is 0 on every waitTicks frame, so this branch counts down and returns 1, the
        // same code a cursor key gives.
        if (waitTicks > 0 && results[0] == 0) {
            waitTicks--;
            results[0] = 1;
        }
        return results[0];
    }
}
