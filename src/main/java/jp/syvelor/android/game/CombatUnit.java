/*
 * Builds a battle unit from a data record read by byte offset through GameState2, applies buff and
 * ailment modifiers to its values, and draws its body, timed effects and an animated gauge. load
 * reads the record's fixed fields, adjusts the equipped pairs, fills the action tiles, and then
 * runs recalculate, which rebuilds base values and item bonuses. It then seeds knockoutTimer and
 * poisonTimer and calls applyModifiers, which layers ranks and curse or poison penalties onto
 * scoreB. The status methods clear ranks and statusBits and rerun recalculate or applyModifiers.
 * startEffect and startGauge record a code and a start time that draw reads every frame to run its
 * animations.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.Graphics;

/**
 * A battle unit whose values are read by byte offset from the record whose id is held in
 * turnState. Methods treat turnState <= 0 as no unit, and draw skips below 0. presence is -1 when
 * empty or removed, 1 after load, and 0 after a fade. draw and startEffect do nothing while presence
 * <= 0.
 */
public final class CombatUnit extends Card {
    /**
     * Indexed by record byte 93 to give counter. Index 0 yields 99999, and a byte outside 0 to 12
     * throws an index exception.
     */
    private static final int[] waitTable = new int[] {99999, 2, 5, 10, 15, 20, 30, 50, 99, 150, 200, 250, 300};
    /**
     * Four words from record offsets 120 to 126, used as two pairs. load adjusts [1] according to
     * the id in [0] and record bit 0, and [3] according to [2] and bit 1. The fade-out in draw
     * case 30 zeroes all four.
     */
    public int[] equipped = new int[4];
    /**
     * load unpacks indexes 0 to 6 from record byte 7 when storyFlag is positive, and otherwise
     * clears only 0 to 5. Index 7 is never set by load, but attributeFlags still packs it.
     */
    public byte[] flags = new byte[8];
    /**
     * Set at the end of load to a value from 0 to 3. The existing comment there gives the rules.
     */
    public byte kind;
    public byte element;
    /**
     * Record byte 229. When it is 1, draw hides the gauge as soon as one is started.
     */
    public byte gaugeMode;
    /**
     * Record byte 94 times 10, so a stored 7 gives 70.
     */
    public int spRecovery;
    public int critBonus;
    public int resist;
    /**
     * Record byte 97 plus 3.
     */
    public byte speed2;
    /**
     * Word 114, converted in load so that stored values of 1000 and above become negative.
     */
    public int offset;
    public int expTotal;
    public int expNext;
    /**
     * Word 188, or the unit's own record id when that word is 0.
     */
    public int altId;
    /**
     * Words 204 and 206 of the record. For types 62 to 64, recalculate reads them again from the
     * variant record.
     */
    public int attackBonus;
    public int defenseBonus;
    /**
     * Top-left corner of the body texture in draw. This class reads posX and posY but never writes
     * them.
     */
    public int posX;
    public int posY;
    /**
     * Anchor for the gauge: the frame is centred on barX, and barY plus the gauge mode picks the
     * vertical position.
     */
    public int barX;
    public int barY;
    /**
     * Centre point for the hit overlays and the status icon drawn in draw.
     */
    public int effectX;
    public int effectY;
    /**
     * Record byte 92 times 2. When it is 0, recalculate skips the party-level scaling.
     */
    public int levelCap;
    /**
     * activeSlots counts the filled action tiles. totalSlotCount sums their use counts, including
     * single uses whose shown frame is dropped to 0.
     */
    public int activeSlots;
    public int totalSlotCount;
    public byte presence;
    /**
     * [0] is the mode: 0 hidden, 1 placed above barY by showHpBar, 2 placed below by startGauge.
     * [1] is the start value and [2] the end value of the change. [3] is a delay in ms subtracted
     * from the elapsed time.
     */
    public int[] gaugeState = new int[4];
    public long startTime;
    /**
     * Word 118. A value of 0 makes kind 3 and selects the alternate texture rows for the gauge
     * frame and fill.
     */
    public int charged;
    
    /**
     * presence is set after reset so that a fresh unit stays hidden until load.
     */
    public CombatUnit() {
        this.reset();
        this.presence = -1;
        this.gaugeMode = 0;
    }
    
    /**
     * Rebuilds maxHp, counter, scoreA, scoreB, codes, scoreD, tileFlags and the fill and tint
     * values from the record and the slot items. Anything written into these earlier is
     * overwritten. Types 62 to 64 also repoint turnState to a variant record.
     */
    private void recalculate() {
        // Byte 3 is the same byte load stores in variant, but tier keeps the raw value. So tier 4
        // survives here even after load has replaced variant 4 with a random 0 or 1.
        this.tier = GameState2.getMapByte(this.turnState, 3);
        final byte growthType = GameState2.getMapByte(this.turnState, 6);
        this.flagA = GameState2.getMapByte(this.turnState, 4);
        // When this byte is 1, tiles with exactly one use show frame 0, but their use still counts
        // toward totalSlotCount.
        final byte dropSingleUses = GameState2.getMapByte(this.turnState, 230);
        // scoreB must start from zero because the item loop below adds to index 6, which no base
        // value writes.
        for (int i = 0; i < 8; ++i) {
            this.scoreB[i] = 0;
        }
        // Negative item ids are clamped to 0 so the item bonus loop skips those slots.
        for (int i = 0; i < 6; ++i) {
            this.slotAux[i] = ((0 > this.slotAux[i]) ? 0 : this.slotAux[i]);
        }
        // types 62-64 switch to the record of their style variant
        if (this.typeId >= 62 && this.typeId <= 64) {
            // The key combines type and style, so type 63 with style 1 gives 6301 and record 464.
            // A style outside 0 to 2 leaves turnState unchanged. The repoint is kept, and typeId
            // is unchanged, so later calls resolve to the same variant again.
            switch (this.typeId * 100 + this.styleIndex) {
                case 6200: {
                    this.turnState = 460;
                    break;
                }
                case 6201: {
                    this.turnState = 461;
                    break;
                }
                case 6202: {
                    this.turnState = 462;
                    break;
                }
                case 6300: {
                    this.turnState = 463;
                    break;
                }
                case 6301: {
                    this.turnState = 464;
                    break;
                }
                case 6302: {
                    this.turnState = 465;
                    break;
                }
                case 6400: {
                    this.turnState = 466;
                    break;
                }
                case 6401: {
                    this.turnState = 467;
                    break;
                }
                case 6402: {
                    this.turnState = 468;
                    break;
                }
            }
            // Items, tiles and bonuses are reread from the variant record, repeating the same
            // steps load took on the original record.
            for (int i = 0; i < 6; ++i) {
                this.slotAux[i] = GameState2.getWordAt(this.turnState, 132 + i * 2);
            }
            // All 12 tiles are cleared first so entries from the previous record do not linger
            // past the new activeSlots count.
            for (int i = 0; i < 12; ++i) {
                this.tiles[i].state = 0;
                this.tiles[i].frame = 0;
                this.tiles[i].phase = 0;
            }
            this.totalSlotCount = 0;
            this.activeSlots = 0;
            // Tiles are packed in order. If only codes 2 and 5 have an action with uses, they land
            // in tiles[0] and tiles[1].
            for (int unitCode = 0; unitCode < 12; ++unitCode) {
                final short actionId = GameState2.getMapShort(this.turnState, 44 + unitCode);
                if (actionId > 0) {
                    final byte uses = GameState2.getMapByte(this.turnState, 80 + unitCode);
                    if (uses > 0) {
                        this.tiles[this.activeSlots].state = (short)actionId;
                        // A nonzero byte at 216 plus the code overrides the phase stored at 56
                        // plus the code.
                        if (GameState2.getMapByte(this.turnState, 216 + unitCode) == 0) {
                            this.tiles[this.activeSlots].phase = GameState2.getMapByte(this.turnState, 56 + unitCode);
                        }
                        else {
                            this.tiles[this.activeSlots].phase = GameState2.getMapByte(this.turnState, 216 + unitCode);
                        }
                        this.tiles[this.activeSlots].frame = uses;
                        if (dropSingleUses == 1 && uses == 1) {
                            this.tiles[this.activeSlots].frame = 0;
                        }
                        this.totalSlotCount += uses;
                        ++this.activeSlots;
                    }
                }
            }
            this.attackBonus = GameState2.getWordAt(this.turnState, 204);
            this.defenseBonus = GameState2.getWordAt(this.turnState, 206);
            this.critBonus = GameState2.getMapByte(this.turnState, 96);
            this.resist = GameState2.getMapByte(this.turnState, 231);
        }
        // maxHp is the int at offset 200 before any level scaling.
        this.maxHp = GameState2.getIntAt(this.turnState, 200);
        int levelGap = 0;
        // scale up when the party's average level is above the level cap
        if (this.levelCap > 0) {
            // Slot 0 always counts at its own level. Any other slot below slot 0's level counts as
            // slot 0's level minus 2. For example, levels 20 and 10 sum to 20 + 18 = 38, giving an
            // average of 19. Only slots with turnState of 0 or more count.
            int levelSum = 0;
            int avg = 0;
            for (int slot = 0; slot < 12; ++slot) {
                if (GameState2.players[slot].turnState >= 0) {
                    if (slot == 0 || GameState2.players[slot].level >= GameState2.players[0].level) {
                        levelSum += GameState2.players[slot].level;
                    }
                    else {
                        levelSum += GameState2.players[0].level - 2;
                    }
                    ++avg;
                }
            }
            // With no counted player the sum stays 0 and the division is skipped, so avg is 0 and
            // no scaling happens.
            if (avg != 0) {
                avg = levelSum / avg;
            }
            if (avg > this.levelCap) {
                // Example: average 19 with levelCap 16 gives a gap of 3, so maxHp is multiplied by
                // 106/100. The gap then drops to 2, giving a 2% raise to the scores below. At the
                // cap of 8, maxHp gains 16% and the scores gain 7%.
                levelGap = avg - this.levelCap;
                if (levelGap > 8) {
                    levelGap = 8;
                }
                this.maxHp = this.maxHp * (100 + levelGap * 2) / 100;
                --levelGap;
                if (levelGap < 0) {
                    levelGap = 0;
                }
            }
        }
        // Codes 0 to 11 come from bytes 32 to 43, before the item deltas and clamps below.
        for (int i = 0; i < 12; ++i) {
            this.codes[i] = GameState2.getMapByte(this.turnState, i + 32);
        }
        this.counter = CombatUnit.waitTable[GameState2.getMapByte(this.turnState, 93)];
        // A zero word at 172 means the six base values are taken straight from words 156 to 166.
        // Otherwise each value goes through rampValue with the matching growth word at 176 plus
        // 2i.
        if (GameState2.getWordAt(this.turnState, 172) == 0) {
            for (int i = 0; i < 6; ++i) {
                this.scoreA[i] = this.scoreB[i] = GameState2.getWordAt(this.turnState, 156 + i * 2);
            }
        }
        else {
            // Only tier 4 passes the defaultGauges entry for the unit's variant as the last
            // argument; other tiers pass 100.
            if (this.tier == 4) {
                for (int i = 0; i < 6; ++i) {
                    int basePower = this.power;
                    // The fifth value uses power less a fifteenth. For power 150 that is 150 - 10
                    // = 140.
                    if (i == 4) {
                        basePower -= basePower / 15;
                    }
                    this.scoreA[i] = this.scoreB[i] = rampValue(GameState2.getWordAt(this.turnState, 156 + i * 2), GameState2.getWordAt(this.turnState, 176 + i * 2), growthType, basePower, this.defaultGauges[this.variant][i + 2]);
                }
            }
            else {
                for (int i = 0; i < 6; ++i) {
                    int basePower = this.power;
                    if (i == 4) {
                        basePower -= basePower / 15;
                    }
                    this.scoreA[i] = this.scoreB[i] = rampValue(GameState2.getWordAt(this.turnState, 156 + i * 2), GameState2.getWordAt(this.turnState, 176 + i * 2), growthType, basePower, 100);
                }
            }
            // Byte 98 equal to 1 replaces the first four ramped values with the fixed words 208 to
            // 214.
            if (GameState2.getMapByte(this.turnState, 98) == 1) {
                for (int i = 0; i < 4; ++i) {
                    this.scoreA[i] = this.scoreB[i] = GameState2.getWordAt(this.turnState, 208 + i * 2);
                }
            }
            // random spread on the fifth value
            final int spread = StageRenderer.randomBelow(this.power / 5) - this.power / 8;
            this.scoreA[4] += spread;
            this.scoreB[4] += spread;
            if (this.scoreA[4] < 0 || this.scoreB[4] < 0) {
                this.scoreA[4] = (this.scoreB[4] = 0);
            }
        }
        // Scaling starts from scoreB and writes both arrays. For example, 50 with a gap of 2
        // becomes 51.
        if (levelGap > 0) {
            for (int i = 0; i < 6; ++i) {
                this.scoreA[i] = this.scoreB[i] * (100 + levelGap) / 100;
                this.scoreB[i] = this.scoreA[i];
            }
        }
        // Negative values are clamped to 0 across indexes 0 to 6, after the spread and the
        // scaling.
        for (int i = 0; i < 7; ++i) {
            if (this.scoreA[i] < 0) {
                this.scoreA[i] = (this.scoreB[i] = 0);
            }
        }
        // Index 4 of scoreD is not written here.
        this.scoreD[0] = GameState2.getWordAt(this.turnState, 144);
        this.scoreD[2] = GameState2.getWordAt(this.turnState, 148);
        this.scoreD[3] = GameState2.getWordAt(this.turnState, 150);
        this.scoreD[1] = GameState2.getWordAt(this.turnState, 146);
        this.scoreD[5] = GameState2.getWordAt(this.turnState, 190);
        // tileFlags are summed over the items below, so they must start from 0 on each rebuild.
        for (int i = 0; i < 4; ++i) {
            this.tileFlags[i] = 0;
        }
        // add the bonuses of the equipped items; nibbles are stored with an offset of 5
        for (int i = 0; i < 6; ++i) {
            if (this.slotAux[i] > 0) {
                // Columns 2 to 7 of the item row add to scoreB indexes 0 to 3, 5 and 6; index 4
                // gets no item bonus here.
                this.scoreB[0] += GameTextData.intGrid[this.slotAux[i]][2];
                this.scoreB[1] += GameTextData.intGrid[this.slotAux[i]][3];
                this.scoreB[2] += GameTextData.intGrid[this.slotAux[i]][4];
                this.scoreB[3] += GameTextData.intGrid[this.slotAux[i]][5];
                this.scoreB[5] += GameTextData.intGrid[this.slotAux[i]][6];
                this.scoreB[6] += GameTextData.intGrid[this.slotAux[i]][7];
                // Each of columns 13, 14 and 18 packs four codes, most significant nibble first. A
                // nibble of 7 adds 2, 3 subtracts 2, and 0 subtracts 5.
                this.codes[0] += (byte)((GameTextData.intGrid[this.slotAux[i]][13] & 0xF000) >> 12) - 5;
                this.codes[1] += (byte)((GameTextData.intGrid[this.slotAux[i]][13] & 0xF00) >> 8) - 5;
                this.codes[2] += (byte)((GameTextData.intGrid[this.slotAux[i]][13] & 0xF0) >> 4) - 5;
                this.codes[3] += (byte)((GameTextData.intGrid[this.slotAux[i]][13] & 0xF) >> 0) - 5;
                this.codes[4] += (byte)((GameTextData.intGrid[this.slotAux[i]][14] & 0xF000) >> 12) - 5;
                this.codes[5] += (byte)((GameTextData.intGrid[this.slotAux[i]][14] & 0xF00) >> 8) - 5;
                this.codes[6] += (byte)((GameTextData.intGrid[this.slotAux[i]][14] & 0xF0) >> 4) - 5;
                this.codes[7] += (byte)((GameTextData.intGrid[this.slotAux[i]][14] & 0xF) >> 0) - 5;
                this.codes[8] += (byte)((GameTextData.intGrid[this.slotAux[i]][18] & 0xF000) >> 12) - 5;
                this.codes[9] += (byte)((GameTextData.intGrid[this.slotAux[i]][18] & 0xF00) >> 8) - 5;
                this.codes[10] += (byte)((GameTextData.intGrid[this.slotAux[i]][18] & 0xF0) >> 4) - 5;
                this.codes[11] += (byte)((GameTextData.intGrid[this.slotAux[i]][18] & 0xF) >> 0) - 5;
                // Only tileFlags[0] is capped, at 16, and the cap is checked after each item. The
                // other three accumulate without a cap.
                this.tileFlags[0] += (byte)((GameTextData.intGrid[this.slotAux[i]][23] & 0xF000) >> 12);
                if (this.tileFlags[0] > 16) {
                    this.tileFlags[0] = 16;
                }
                this.tileFlags[1] += (byte)((GameTextData.intGrid[this.slotAux[i]][23] & 0xF00) >> 8);
                this.tileFlags[2] += (byte)((GameTextData.intGrid[this.slotAux[i]][23] & 0xF0) >> 4);
                this.tileFlags[3] += (byte)((GameTextData.intGrid[this.slotAux[i]][23] & 0xF) >> 0);
            }
        }
        // Only the first slot's item sets these. fillTop is taken from bits 8 to 14 of column 1,
        // so a column value of 0x0405 gives fillTop 4.
        if (this.slotAux[0] > 0) {
            this.fillTop = (byte) ((GameTextData.intGrid[this.slotAux[0]][1] & 0x7F00) >> 8);
            this.tintBlue = (byte)GameTextData.intGrid[this.slotAux[0]][21];
            this.tintMode = (byte)GameTextData.intGrid[this.slotAux[0]][22];
            this.fillBias = 0;
            // Fill types 5 and 6 take their bias from column 17; every other type leaves it 0.
            if (this.fillTop == 5) {
                this.fillBias = (byte)GameTextData.intGrid[this.slotAux[0]][17];
            }
            if (this.fillTop == 6) {
                this.fillBias = (byte)GameTextData.intGrid[this.slotAux[0]][17];
            }
        }
        else {
            // Without a first-slot item every fill and tint value is zeroed, including tintRed,
            // which the other branch never sets.
            this.fillTop = 0;
            this.tintRed = 0;
            this.fillBias = 0;
            this.tintMode = 0;
            this.tintBlue = 0;
        }
        // Codes are clamped only after all item deltas. Codes 0 to 3 stay within 0 to 16, and
        // codes 4 to 11 within 0 to 11.
        for (int i = 0; i < 4; ++i) {
            if (this.codes[i] < 0) {
                this.codes[i] = 0;
            }
            if (this.codes[i] > 16) {
                this.codes[i] = 16;
            }
        }
        for (int i = 4; i < 12; ++i) {
            if (this.codes[i] < 0) {
                this.codes[i] = 0;
            }
            if (this.codes[i] > 11) {
                this.codes[i] = 11;
            }
        }
    }

    /**
     * Mode 2 places the bar below barY. draw animates the bar from the first argument to the
     * second, scaled against maxHp. The delay is 0, so the change starts animating on the next
     * frame.
     */
    public final void startGauge(final int gaugeMaxValue, final int gaugeCurrentValue) {
        this.gaugeState[0] = 2;
        this.gaugeState[1] = gaugeMaxValue;
        this.gaugeState[2] = gaugeCurrentValue;
        this.gaugeState[3] = 0;
        this.startTime = GameState2.now();
    }

    /**
     * Resets the unit and reads record id into turnState, then derives every field. The order
     * matters: recalculate needs power, typeId, styleIndex, levelCap and slotAux already set.
     * knockoutTimer must be set before applyModifiers, because a value of 0 or less sends
     * applyModifiers down its reset branch. A record with maxHp 0 therefore loads with ranks,
     * statusBits and slotIds cleared.
     */
    public final void load(final int id) {
        this.reset();
        this.presence = 1;
        this.turnState = (short)id;
        this.power = GameState2.getWordAt(this.turnState, 112);
        this.typeId = GameState2.getWordAt(this.turnState, 0);
        this.styleIndex = GameState2.getMapByte(this.turnState, 2);
        this.resetName();
        this.boxWidth = GameState2.getWordAt(this.turnState, 128);
        this.boxHeight = GameState2.getWordAt(this.turnState, 130);
        this.spRecovery = GameState2.getMapByte(this.turnState, 94) * 10;
        this.attackBonus = GameState2.getWordAt(this.turnState, 204);
        this.defenseBonus = GameState2.getWordAt(this.turnState, 206);
        this.critBonus = GameState2.getMapByte(this.turnState, 96);
        this.resist = GameState2.getMapByte(this.turnState, 231);
        this.element = GameState2.getMapByte(this.turnState, 99);
        this.speed2 = (byte)(GameState2.getMapByte(this.turnState, 97) + 3);
        this.offset = GameState2.getWordAt(this.turnState, 114);
        this.eventCode = GameState2.getMapByte(this.turnState, 228);
        this.gaugeMode = GameState2.getMapByte(this.turnState, 229);
        final byte dropSingleUses = GameState2.getMapByte(this.turnState, 230);
        this.levelCap = GameState2.getMapByte(this.turnState, 92) * 2;
        this.flagB = GameState2.getMapByte(this.turnState, 5);
        // values from 1000 up are stored negative
        if (this.offset >= 1000) {
            this.offset = (this.offset - 1000) * -1;
        }
        if (BattleController.storyFlag > 0) {
            final byte bits = GameState2.getMapByte(this.turnState, 7);
            for (int i = 0; i < 7; ++i) {
                this.flags[i] = (byte)(((1 << i & bits) != 0x0) ? 1 : 0);
            }
        }
        else {
            for (int i = 0; i < 6; ++i) {
                this.flags[i] = 0;
            }
        }
        // A stored 0 picks a random level from randomBelow(12). Any other value is stored one
        // higher, so 5 means level 4.
        int level = GameState2.getMapByte(this.turnState, 95);
        if (level == 0) {
            this.level = (byte)StageRenderer.randomBelow(12);
        }
        else {
            --level;
            this.level = (byte)level;
        }
        this.variant = GameState2.getMapByte(this.turnState, 3);
        // Variant 4 is replaced by randomBelow(2), while recalculate still sees the raw 4 as tier.
        if (this.variant == 4) {
            this.variant = (byte)StageRenderer.randomBelow(2);
        }
        this.statusBits = 0;
        for (int i = 0; i < 6; ++i) {
            this.slotAux[i] = GameState2.getWordAt(this.turnState, 132 + i * 2);
        }
        this.totalSlotCount = 0;
        this.activeSlots = 0;
        for (int unitCode = 0; unitCode < 12; ++unitCode) {
            final short actionId = GameState2.getMapShort(this.turnState, 44 + unitCode);
            if (actionId > 0) {
                final byte uses = GameState2.getMapByte(this.turnState, 80 + unitCode);
                if (uses > 0) {
                    this.tiles[this.activeSlots].state = (short)actionId;
                    if (GameState2.getMapByte(this.turnState, 216 + unitCode) == 0) {
                        this.tiles[this.activeSlots].phase = GameState2.getMapByte(this.turnState, 56 + unitCode);
                    }
                    else {
                        this.tiles[this.activeSlots].phase = GameState2.getMapByte(this.turnState, 216 + unitCode);
                    }
                    this.tiles[this.activeSlots].frame = uses;
                    if (dropSingleUses == 1 && uses == 1) {
                        this.tiles[this.activeSlots].frame = 0;
                    }
                    this.totalSlotCount += uses;
                    ++this.activeSlots;
                }
            }
        }
        this.expTotal = GameState2.getIntAt(this.turnState, 192);
        this.expNext = GameState2.getIntAt(this.turnState, 196);
        this.charged = GameState2.getWordAt(this.turnState, 118);
        this.altId = GameState2.getWordAt(this.turnState, 188);
        if (this.altId == 0) {
            this.altId = this.turnState;
        }
        this.equipped[0] = GameState2.getWordAt(this.turnState, 120);
        this.equipped[1] = GameState2.getWordAt(this.turnState, 122);
        this.equipped[2] = GameState2.getWordAt(this.turnState, 124);
        this.equipped[3] = GameState2.getWordAt(this.turnState, 126);
        // When the id in [0] has an intTable type of 2, a value of 20 or more is lowered by twice
        // that id's flag, with a floor of 5. For example, 24 with flag 3 becomes 18.
        if (this.equipped[1] >= 20 && GameTextData.intTable[this.equipped[0]][1] == 2) {
            this.equipped[1] -= GameState2.flags[this.equipped[0]] * 2;
            if (this.equipped[1] < 5) {
                this.equipped[1] = 5;
            }
        }
        if (this.equipped[0] > 0 && this.equipped[1] <= 8) {
            if (!StageRenderer.isBitSet(this.turnState, 0)) {
                this.equipped[1] += 3;
            }
        }
        else if (this.equipped[0] > 0 && this.equipped[1] >= 10 && StageRenderer.isBitSet(this.turnState, 0)) {
            this.equipped[1] -= 2;
        }
        if (this.equipped[2] > 0 && this.equipped[3] <= 8) {
            if (!StageRenderer.isBitSet(this.turnState, 1)) {
                this.equipped[3] += 3;
            }
        }
        else if (this.equipped[2] > 0 && this.equipped[3] >= 10 && StageRenderer.isBitSet(this.turnState, 1)) {
            this.equipped[3] -= 2;
        }
        // Ids 96 to 103 gain 2 for each point their flag is below 4. A flag of 1 adds 6.
        if (this.equipped[0] >= 96 && this.equipped[0] <= 103) {
            if (GameState2.flags[this.equipped[0]] < 4) {
                this.equipped[1] += (4 - GameState2.flags[this.equipped[0]]) * 2;
            }
        }
        // Fixed overrides of [3] for particular record ids, applied after the general adjustments
        // above.
        if (this.turnState == 39 && !StageRenderer.isBitSet(this.turnState, 1)) {
            this.equipped[3] = 20;
        }
        if (this.turnState == 146 && !StageRenderer.isBitSet(this.turnState, 1)) {
            this.equipped[3] = 18;
        }
        // Ids 22 to 30 read timers[id - 22]. Timer 5 adds 4, timer 20 adds 2, timers 48 to 64
        // change nothing, timer 100 subtracts 1, and timer 300 subtracts 4. The result never goes
        // below 2.
        if (this.equipped[0] >= 22 && this.equipped[0] <= 30) {
            final short timer = GameState2.timers[this.equipped[0] - 22];
            if (timer < 10) {
                this.equipped[1] += 4;
            }
            else if (timer < 18) {
                this.equipped[1] += 3;
            }
            else if (timer < 32) {
                this.equipped[1] += 2;
            }
            else if (timer < 48) {
                ++this.equipped[1];
            }
            if (timer > 256) {
                this.equipped[1] -= 4;
            }
            else if (timer > 160) {
                this.equipped[1] -= 3;
            }
            else if (timer > 128) {
                this.equipped[1] -= 2;
            }
            else if (timer > 64) {
                --this.equipped[1];
            }
            if (this.equipped[1] < 2) {
                this.equipped[1] = 2;
            }
        }
        if (this.turnState == 470 && StageRenderer.isBitSet(this.turnState, 1)) {
            this.equipped[3] = 3;
        }
        else if (this.turnState == 470) {
            this.equipped[3] = 24;
        }
        if (this.turnState == 471 && StageRenderer.isBitSet(this.turnState, 1)) {
            this.equipped[3] = 3;
        }
        else if (this.turnState == 471) {
            this.equipped[3] = 24;
        }
        // Id 223 is cleared unless randomBelow(4) returns 2.
        if (StageRenderer.randomBelow(4) != 2 && this.equipped[0] == 223) {
            this.equipped[1] = 0;
            this.equipped[0] = 0;
        }
        if (this.turnState == 186) {
            this.equipped[3] = 1;
            this.flags[3] = 1;
            this.flags[2] = 1;
            this.flags[1] = 1;
            this.flags[0] = 1;
        }
        // kind is 3 when word 118 is 0. Otherwise kind is 0, or 1 when its move-count flag is set,
        // or 2 when the id also sits in a player slot or in cells 12 to 99. The value 2 wins over 1.
        this.kind = (byte)((this.charged == 0) ? 3 : 0);
        if (this.kind == 0) {
            if (StageRenderer.isMoveCountFlag(this.turnState)) {
                this.kind = 1;
            }
            int matches = 0;
            // All 12 player slots and map cells 12 to 99 are scanned. Any match at all sets kind
            // 2.
            for (int slot = 0; slot < 12; ++slot) {
                if (GameState2.players[slot].turnState == this.turnState) {
                    ++matches;
                }
            }
            for (int index = 12; index < 100; ++index) {
                if (GameState2.getCellId(index) == this.turnState) {
                    ++matches;
                }
            }
            if (matches > 0) {
                this.kind = 2;
            }
        }
        // Stage-specific overrides of flagB, taken from stageInfo[0] after the record value was
        // read.
        if (BattleController.stageInfo[0] == 793) {
            this.flagB = 0;
        }
        if (BattleController.stageInfo[0] == 796) {
            this.flagB = 0;
        }
        if (BattleController.stageInfo[0] == 858) {
            this.flagB = 12;
        }
        this.recalculate();
        // Starts the unit at full maxHp and with poisonTimer at the wait value from waitTable.
        this.knockoutTimer = this.maxHp;
        this.poisonTimer = this.counter;
        this.applyModifiers();
        this.loadTextures(0);
    }

    /**
     * Only the listed codes restart the timer. Codes such as 2 or 15 keep the previous timestamp,
     * so the 600 ms limit of case 15 counts from the last listed event. Code 2 never times out in
     * draw.
     */
    public final void startEffect(final int event) {
        if (this.turnState <= 0 || this.presence <= 0) {
            return;
        }
        this.tileCounts[0] = event;
        switch (event) {
            case 1:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 20:
            case 30: {
                this.tileTimes[0] = GameState2.now();
                break;
            }
        }
    }

    /**
     * Clears the same state as restore but calls only recalculate. scoreB returns to base values
     * while scoreC and codeLevels keep what the last applyModifiers call left.
     */
    public final void clearStatus() {
        if (this.turnState <= 0) {
            return;
        }
        this.statusBits = 0;
        this.isGray = false;
        for (int i = 0; i < 8; ++i) {
            this.slotIds[i] = 0;
        }
        for (int j = 0; j < 16; ++j) {
            this.ranks[j] = 0;
        }
        this.recalculate();
    }

    /**
     * After clearing, applyModifiers rebuilds the values, the textures are reloaded, and event 1
     * starts the fade-in in draw.
     */
    public final void restore() {
        if (this.turnState <= 0) {
            return;
        }
        this.statusBits = 0;
        this.isGray = false;
        for (int i = 0; i < 8; ++i) {
            this.slotIds[i] = 0;
        }
        for (int j = 0; j < 16; ++j) {
            this.ranks[j] = 0;
        }
        this.applyModifiers();
        this.loadTextures(0);
        this.startEffect(1);
    }

    /**
     * Returns true when any of status bits 4 to 7 is set or any rank is positive. It then clears
     * those four bits and all 16 ranks, buffs included, and reapplies modifiers. Otherwise it
     * changes nothing and returns false.
     */
    public final boolean cureAilments() {
        int n = 0;
        for (int i = 0; i < 16; ++i) {
            if (this.ranks[i] > 0) {
                ++n;
            }
        }
        if ((this.statusBits & 0xF0) != 0x0 || n > 0) {
            this.statusBits &= 0xFFFFFF0F;
            for (int j = 0; j < 16; ++j) {
                this.ranks[j] = 0;
            }
            this.applyModifiers();
            return true;
        }
        return false;
    }

    public final void clearAllEffects() {
        // Only slotIds 1 to 3 are cleared. The guard flag in slotIds[0] and indexes 4 to 7 are
        // kept.
        this.slotIds[3] = (this.slotIds[2] = (this.slotIds[1] = 0));
        this.statusBits = 0;
        for (int i = 0; i < 16; ++i) {
            this.ranks[i] = 0;
        }
        this.applyModifiers();
    }

    /**
     * flags 0 to 7 packed one bit each, as record byte 7 stores them before load unpacks it.
     */
    public final int attributeFlags() {
        // Example: flags 0 and 2 set gives 1 + 4 = 5.
        int bits = 0;
        for (int i = 0; i < 8; ++i) {
            if (this.flags[i] != 0) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    /**
     * True while the guard flag slotIds[0] is set; a guarding unit takes 4/9 of a normal hit.
     */
    public final boolean isProtected() {
        return this.slotIds[0] > 0;
    }

    /**
     * Ranks 0 to 6 fall by 2 while they are 5 or more and by 1 below that, so 6 goes 4, 3, 2, 1,
     * 0. Ranks 7 to 15 are not ticked here.
     */
    public final void tickBuffs() {
        for (int i = 0; i < 7; ++i) {
            if (this.ranks[i] > 0) {
                this.ranks[i] -= ((this.ranks[i] >= 5) ? 2 : 1);
                if (this.ranks[i] <= 0) {
                    this.ranks[i] = 0;
                    // expired buffs drop their status bit
                    switch (i) {
                        // Expiry of rank 1 clears bit 5 (0x20), rank 2 clears bit 7 (0x80), and
                        // rank 3 clears bit 4 (0x10). continue skips nothing else since the loop
                        // body ends here.
                        case 1: {
                            this.statusBits &= 0xFFFFFFDF;
                            continue;
                        }
                        case 2: {
                            this.statusBits &= 0xFFFFFF7F;
                            continue;
                        }
                        case 3: {
                            this.statusBits &= 0xFFFFFFEF;
                            continue;
                        }
                    }
                }
            }
        }
        // Bit 6 (0x40) is cleared on every call once both rank 5 and rank 0 are zero, whether or
        // not they expired on this tick.
        if (this.ranks[5] <= 0 && this.ranks[0] <= 0) {
            this.statusBits &= 0xFFFFFFBF;
        }
        this.applyModifiers();
    }

    public final void applyModifiers() {
        // A knocked-out unit gets only its base values. Ranks, statusBits and slotIds are wiped,
        // and scoreC, codeLevels and sumItemStats are not updated.
        if (this.knockoutTimer <= 0) {
            this.recalculate();
            for (int i = 0; i < 16; ++i) {
                this.ranks[i] = 0;
            }
            this.statusBits = 0;
            for (int j = 0; j < 8; ++j) {
                this.slotIds[j] = 0;
            }
            return;
        }
        // Every call starts from a fresh recalculate, so bonuses and penalties never stack across
        // calls. The same holds for the code reductions further down, since codes are reread from
        // the record.
        this.recalculate();
        for (int k = 0; k < 8; ++k) {
            // scoreC keeps the values with item bonuses but before buffs and ailments.
            this.scoreC[k] = this.scoreB[k];
        }
        int bonus0 = 0;
        int bonus1 = 0;
        int bonus2 = 0;
        int bonus3 = 0;
        int bonus4 = 0;
        if (this.ranks[0] > 0) {
            if (this.fillTop == 4) {
                // Example: scoreB[0] of 100 at rank 4 with fillTop other than 4 gives 100 * 28 /
                // 100 = 28. A scoreB[0] of 40 gives 11, which is raised to 15 because the rank is
                // above 3.
                bonus0 = this.scoreB[0] * (12 + this.ranks[0] * 3 / 2) / 100;
                if (this.ranks[0] > 3 && bonus0 < 15) {
                    bonus0 = 15;
                }
            }
            else {
                bonus0 = this.scoreB[0] * (20 + this.ranks[0] * 2) / 100;
                if (this.ranks[0] > 3 && bonus0 < 15) {
                    bonus0 = 15;
                }
            }
        }
        if (this.ranks[1] > 0) {
            bonus1 = this.scoreB[1] * (40 + this.ranks[1] * 3) / 100;
            if (this.ranks[1] > 3 && bonus1 < 12) {
                bonus1 = 12;
            }
        }
        if (this.ranks[2] > 0) {
            bonus2 = this.scoreB[2] * (40 + this.ranks[2] * 2) / 100;
            if (this.ranks[2] > 3 && bonus2 < 15) {
                bonus2 = 15;
            }
        }
        if (this.ranks[3] > 0) {
            bonus3 = this.scoreB[3] * (30 + this.ranks[3] * 4) / 100;
            if (this.ranks[3] > 3 && bonus3 < 20) {
                bonus3 = 20;
            }
        }
        if (this.ranks[6] > 0) {
            // Rank 6 drives the bonus to scoreB[4], not rank 4.
            bonus4 = this.scoreB[4] * (10 + this.ranks[6] * 3) / 100;
            if (this.ranks[6] > 3 && bonus4 < 15) {
                bonus4 = 15;
            }
        }
        // rank 5 raises the first value and lowers the next three
        if (this.ranks[5] > 0) {
            if (this.fillTop == 4) {
                bonus0 += this.scoreB[0] * (40 + this.ranks[5] * 4) / 100;
            }
            else {
                bonus0 += this.scoreB[0] * (90 + this.ranks[5] * 4) / 100;
            }
            // Example: scoreB[1] of 100 with rank 5 at 5 subtracts 60. These negative bonuses are
            // not limited by the caps below.
            bonus1 -= this.scoreB[1] * (55 + this.ranks[5]) / 100;
            bonus2 -= this.scoreB[2] * (55 + this.ranks[5]) / 100;
            bonus3 -= this.scoreB[3] * (55 + this.ranks[5]) / 100;
        }
        // Caps apply to the upward side only, after rank 5 has been folded in.
        if (bonus1 > 320) {
            bonus1 = 320;
        }
        if (bonus2 > 192) {
            bonus2 = 192;
        }
        if (bonus3 > 240) {
            bonus3 = 240;
        }
        // Fill types 0 to 2 cap bonus0 at 224, types 3, 5 and 7 at 180, and types 4 and 6 at 144.
        // Any other fill type leaves it uncapped.
        switch (this.fillTop) {
            case 0:
            case 1:
            case 2: {
                if (bonus0 > 224) {
                    bonus0 = 224;
                    break;
                }
                break;
            }
            case 3:
            case 5:
            case 7: {
                if (bonus0 > 180) {
                    bonus0 = 180;
                    break;
                }
                break;
            }
            case 4:
            case 6: {
                if (bonus0 > 144) {
                    bonus0 = 144;
                    break;
                }
                break;
            }
        }
        this.scoreB[0] += bonus0;
        this.scoreB[1] += bonus1;
        this.scoreB[2] += bonus2;
        this.scoreB[3] += bonus3;
        this.scoreB[4] += bonus4;
        for (int i = 0; i < 12; ++i) {
            this.codeLevels[i] = this.codes[i];
        }
        // Rank 3 of 4 to 11 raises only codes 0 to 3 by one. Ranks 12, 18 and 24 and above raise
        // all twelve by 1, 2 and 3.
        if (this.ranks[3] >= 24) {
            for (int i = 0; i < 12; ++i) {
                this.codeLevels[i] += 3;
            }
        }
        else if (this.ranks[3] >= 18) {
            for (int i = 0; i < 12; ++i) {
                this.codeLevels[i] += 2;
            }
        }
        else if (this.ranks[3] >= 12) {
            for (int i = 0; i < 12; ++i) {
                this.codeLevels[i] += 1;
            }
        }
        else if (this.ranks[3] >= 4) {
            for (int i = 0; i < 4; ++i) {
                this.codeLevels[i] += 1;
            }
        }
        // codeLevels are clamped with the same upper limits as codes: 16 for the first four and 11
        // for the rest.
        for (int i = 0; i < 4; ++i) {
            if (this.codeLevels[i] > 16) {
                this.codeLevels[i] = 16;
            }
        }
        for (int i = 4; i < 12; ++i) {
            if (this.codeLevels[i] > 11) {
                this.codeLevels[i] = 11;
            }
        }
        this.sumItemStats();
        // Curse and poison together take the heaviest cut. For example, scoreB[0] of 200 becomes
        // 66 and scoreB[4] of 200 becomes 30. Each branch lowers codes and codeLevels, stopping at
        // 0.
        if (this.isCursed() && this.isPoisoned()) {
            this.scoreB[0] = this.scoreB[0] * 33 / 100;
            this.scoreB[1] = this.scoreB[1] * 33 / 100;
            this.scoreB[2] = this.scoreB[2] * 33 / 100;
            this.scoreB[3] = this.scoreB[3] * 33 / 100;
            this.scoreB[4] = this.scoreB[4] * 15 / 100;
            for (int i = 0; i < 12; ++i) {
                this.codes[i] -= 3;
                if (this.codes[i] < 0) {
                    this.codes[i] = 0;
                }
                this.codeLevels[i] -= 2;
                if (this.codeLevels[i] < 0) {
                    this.codeLevels[i] = 0;
                }
            }
        }
        else if (this.isCursed()) {
            this.scoreB[0] = this.scoreB[0] * 47 / 100;
            this.scoreB[1] = this.scoreB[1] * 47 / 100;
            this.scoreB[2] = this.scoreB[2] * 40 / 100;
            this.scoreB[3] = this.scoreB[3] * 50 / 100;
            this.scoreB[4] = this.scoreB[4] * 40 / 100;
            for (int i = 0; i < 12; ++i) {
                this.codes[i] -= 2;
                if (this.codes[i] < 0) {
                    this.codes[i] = 0;
                }
                this.codeLevels[i] -= 2;
                if (this.codeLevels[i] < 0) {
                    this.codeLevels[i] = 0;
                }
            }
        }
        else if (this.isPoisoned()) {
            this.scoreB[0] = this.scoreB[0] * 66 / 100;
            this.scoreB[1] = this.scoreB[1] * 66 / 100;
            this.scoreB[2] = this.scoreB[2] * 66 / 100;
            this.scoreB[3] = this.scoreB[3] * 72 / 100;
            this.scoreB[4] = this.scoreB[4] * 65 / 100;
            for (int i = 0; i < 12; ++i) {
                --this.codes[i];
                if (this.codes[i] < 0) {
                    this.codes[i] = 0;
                }
                --this.codeLevels[i];
                if (this.codeLevels[i] < 0) {
                    this.codeLevels[i] = 0;
                }
            }
        }
        else if (this.ranks[5] > 0) {
            for (int i = 0; i < 12; ++i) {
                --this.codes[i];
                if (this.codes[i] < 0) {
                    this.codes[i] = 0;
                }
                --this.codeLevels[i];
                if (this.codeLevels[i] < 0) {
                    this.codeLevels[i] = 0;
                }
            }
        }
        // Stage 174 sets status bit 2 and zeroes poisonTimer. Stage 175 zeroes the first four
        // scoreD values and sets poisonTimer to 8.
        if (GameState2.stage == 174) {
            this.statusBits |= 4;
            this.poisonTimer = 0;
        }
        if (GameState2.stage == 175) {
            this.scoreD[0] = (this.scoreD[1] = (this.scoreD[2] = (this.scoreD[3] = 0)));
            this.poisonTimer = 8;
        }
    }

    /**
     * Draws the body according to the effect code in tileCounts[0]. Several cases reset that code,
     * or presence, once their time runs out. The gauge is drawn last.
     */
    public final void draw() {
        if (this.turnState < 0 || this.presence <= 0) {
            return;
        }
        int w = 0;
        int h = 0;
        switch (this.tileCounts[0]) {
            // Draws the body plus a 30 by 30 overlay from texture 3 centred on the effect point.
            // The effect ends 800 ms after the stamped time.
            case 11: {
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.drawTextureRegionAt(3, this.effectX - 15, this.effectY - 15, 30, 30, 449, 65);
                if (GameState2.now() - this.tileTimes[0] > 800L) {
                    this.tileCounts[0] = 0;
                }
                break;
            }
            
            case 15: {
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.drawTextureRegionAt(3, this.effectX - 15, this.effectY - 15, 30, 30, 449, 65);
                // A second additive pass of the overlay, with alpha 0.4 plus a fifth of alphas[1].
                Graphics.setAlpha(0.4f + GameState2.alphas[1] * 0.2f);
                Graphics.setBlendMode(1);
                Graphics.drawTextureRegionAt(3, this.effectX - 15, this.effectY - 15, 30, 30, 449, 65);
                Graphics.setAlpha(1.0f);
                Graphics.setBlendMode(0);
                if (GameState2.now() - this.tileTimes[0] > 600L) {
                    this.tileCounts[0] = 0;
                }
                break;
            }
            
            case 10: {
                // shake with a tinted flash every other 50 ms
                final long step = (GameState2.now() - this.tileTimes[0]) / 50L;
                w = StageRenderer.randomSigned(2);
                h = StageRenderer.randomSigned(2);
                // matrixTotals[5] of 1 or 2 picks one of two tinted palettes, and any other value
                // picks a neutral one. The additive flash is drawn in even 50 ms steps only, so it
                // shows for 0 to 49 ms, hides for 50 to 99 ms, and so on until 400 ms.
                if (this.matrixTotals[5] == 1) {
                    Graphics.setTintFixed(65536, 24576, 24576);
                }
                else if (this.matrixTotals[5] == 2) {
                    Graphics.setTintFixed(16384, 24576, 65536);
                }
                else {
                    Graphics.setTintFixed(32768, 32768, 32768);
                }
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX + w, this.posY + h, this.boxWidth, this.boxHeight, 0, 0);
                if (step % 2L == 0L) {
                    if (this.matrixTotals[5] == 1) {
                        Graphics.setTintFixed(65536, 32768, 32768);
                    }
                    else if (this.matrixTotals[5] == 2) {
                        Graphics.setTintFixed(24576, 32768, 65536);
                    }
                    else {
                        Graphics.setTintFixed(65536, 65536, 65536);
                    }
                    Graphics.setBlendMode(1);
                    Graphics.setAlpha(0.8f);
                    Graphics.drawTextureRegionAt(this.bodyTexture, this.posX + w, this.posY + h, this.boxWidth, this.boxHeight, 0, 0);
                }
                Graphics.setTintFixed(65536, 65536, 65536);
                Graphics.setAlpha(1.0f);
                Graphics.setBlendMode(0);
                if (GameState2.now() - this.tileTimes[0] > 400L) {
                    this.tileCounts[0] = 0;
                }
                break;
            }
            
            case 20: {
                int elapsed = (int)(GameState2.now() - this.tileTimes[0]);
                if (elapsed > 500) {
                    elapsed = 500;
                }
                // Alpha falls from 255 to 0 over 500 ms, so at 250 ms it is 255 - 127 = 128.
                // slotIds[3] is cleared on every frame so its overlay stays hidden, and at the end
                // presence 0 stops further drawing.
                final int alpha = 255 - elapsed * 255 / 500;
                this.slotIds[3] = 0;
                Graphics.setAlpha(alpha);
                Graphics.setBlendMode(1);
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.setAlpha(1.0f);
                Graphics.setBlendMode(0);
                if (elapsed >= 500) {
                    this.tileCounts[0] = 0;
                    this.presence = 0;
                }
                break;
            }
            
            case 1: {
                // fade in
                int elapsed = (int)(GameState2.now() - this.tileTimes[0]);
                // A timestamp later than now draws nothing on this frame instead of a negative
                // alpha.
                if (elapsed < 0) {
                    break;
                }
                if (elapsed > 500) {
                    elapsed = 500;
                }
                // Example: 250 ms gives alpha 0.5. At 500 ms both tileCounts[0] and tileCounts[1]
                // return to 0.
                Graphics.setAlpha(elapsed / 500.0f);
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.setAlpha(1.0f);
                if (elapsed >= 500) {
                    this.tileCounts[0] = 0;
                    this.tileCounts[1] = 0;
                }
                break;
            }
            
            case 2: {
                // pulsing glow around the body
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                // phase runs 0 to 35 every 360 ms. Alpha drops from 0.667 to about 0.02 while the
                // copy grows by up to 8 pixels on each side. No timeout ends this effect; only a
                // new event does.
                final int phase = (int)(GameState2.now() / 10L % 36L);
                Graphics.setAlpha(0.667f - phase / 54.0f);
                Graphics.setBlendMode(1);
                final int grow = phase / 4;
                Graphics.drawTextureRect(this.bodyTexture, new IntRect(this.posX - grow, this.posY - grow, this.boxWidth + grow * 2, grow * 2 + this.boxHeight), new IntRect(0, 0, this.boxWidth, this.boxHeight));
                Graphics.setAlpha(1.0f);
                Graphics.setBlendMode(0);
                break;
            }
            
            case 30: {
                // fade out while rising, then the unit is removed
                int elapsed = (int)(GameState2.now() - this.tileTimes[0]);
                if (elapsed > 700) {
                    elapsed = 700;
                }
                // Example: at 350 ms the body is 48 pixels up with alpha 128.
                final int alpha = 255 - elapsed * 255 / 700;
                this.slotIds[3] = 0;
                Graphics.setAlpha(alpha);
                Graphics.setBlendMode(1);
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY - elapsed * 96 / 700, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.setAlpha(1.0f);
                Graphics.setBlendMode(0);
                // At the end the unit becomes empty, with presence and turnState both -1, so a new
                // load is needed before it can draw or take status calls again.
                if (elapsed >= 700) {
                    this.tileCounts[0] = 0;
                    this.presence = -1;
                    this.turnState = -1;
                    this.isGray = false;
                    this.charged = 0;
                    this.equipped[0] = (this.equipped[1] = (this.equipped[2] = (this.equipped[3] = 0)));
                }
                break;
            }
            
            case 3: {
                // small hop
                int elapsed = (int)(GameState2.now() - this.tileTimes[0]);
                if (elapsed > 500) {
                    elapsed = 500;
                }
                // h rises by one pixel every 25 ms to 10 at 250 ms and returns to 0 at 500 ms. For
                // example, 400 ms gives 20 - 16 = 4.
                if (elapsed < 250) {
                    h = elapsed / 25;
                }
                else {
                    h = 20 - elapsed / 25;
                }
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY + h, this.boxWidth, this.boxHeight, 0, 0);
                if (elapsed >= 500) {
                    this.tileCounts[0] = 0;
                }
                break;
            }
            
            case 4: {
                final int elapsed = (int)(GameState2.now() - this.tileTimes[0]);
                // Two 200 ms flash cycles. At 100 ms the flash alpha is 0.5, the grown copy's
                // alpha is 0.6 - 0.3 = 0.3, and it grows by 8 pixels. From 400 ms only the plain
                // body is drawn before the code resets.
                final int cycle = elapsed % 200;
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                if (elapsed >= 400) {
                    this.tileCounts[0] = 0;
                    break;
                }
                Graphics.setAlpha(1.0f - cycle / 200.0f);
                Graphics.setBlendMode(1);
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.setAlpha(0.6f - cycle / 334.0f);
                final int grow = cycle / 12;
                Graphics.drawTextureRectDirect(this.bodyTexture, new IntRect(this.posX - grow, this.posY - grow, this.boxWidth + grow * 2, this.boxHeight + grow * 2), new IntRect(0, 0, this.boxWidth, this.boxHeight));
                Graphics.setAlpha(1.0f);
                Graphics.setBlendMode(0);
                break;
            }
            
            case 12: {
                int elapsed = (int)(GameState2.now() - this.tileTimes[0]);
                if (elapsed > 500) {
                    elapsed = 500;
                }
                // A plain fade over 500 ms without additive blending, ending with presence 0 like
                // case 20.
                Graphics.setAlpha(255 - elapsed * 255 / 500);
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                Graphics.setAlpha(1.0f);
                if (elapsed >= 500) {
                    this.tileCounts[0] = 0;
                    this.presence = 0;
                }
                break;
            }
            
            default: {
                Graphics.drawTextureRegionAt(this.bodyTexture, this.posX, this.posY, this.boxWidth, this.boxHeight, 0, 0);
                break;
            }
        }
        if (this.hasStatus()) {
            // The status icon shows for the first 240 ms of every 1200 ms, stepping through 8
            // frames of 30 ms each across texture 11, 32 pixels apart.
            final long tick = GameState2.now() % 1200L;
            if (tick < 240L) {
                Graphics.drawTextureRectDirect(11, new IntRect(this.effectX - 24, this.effectY - 12, 48, 48), new IntRect((int)(tick / 30L) * 32, 160, 32, 32));
            }
        }
        if (this.slotIds[3] > 0) {
            // Eight 50 ms frames played in reverse order. The overlay is stretched horizontally to
            // boxWidth / 32 + 0.2, so a 64 pixel body gives 2.2.
            final long frame = GameState2.now() / 50L % 8L;
            Graphics.setAlpha(0.6f);
            Graphics.drawTextureRegionScaled(11, this.effectX - 16 + w, this.barY - 28 + h, 32.0f, 32.0f, (int)(7L - frame) * 32, 256.0f, 180.0f, this.boxWidth / 32.0f + 0.2f, 1.25f);
            Graphics.setAlpha(1.0f);
        }
        if (this.gaugeState[0] <= 0) {
            return;
        }
        if (this.gaugeMode == 1) {
            this.hideGauge();
            return;
        }
        // The delay in gaugeState[3] holds elapsed at 0 until it has passed, and the 20000 cap
        // keeps the int from growing without bound.
        int elapsed = (int)(GameState2.now() - this.startTime) - this.gaugeState[3];
        if (elapsed > 20000) {
            elapsed = 20000;
        }
        if (elapsed < 0) {
            elapsed = 0;
        }
        // bar is 40 pixels wide; the changed part fades while the rest stays
        if (this.gaugeState[2] <= this.gaugeState[1]) {
            int newWidth = this.gaugeState[2] * 40 / ((this.maxHp == 0) ? 100 : this.maxHp);
            // A positive value too small to reach one pixel is still shown as one pixel.
            if (newWidth == 0 && this.gaugeState[2] > 0) {
                newWidth = 1;
            }
            int deltaWidth = (this.gaugeState[1] - this.gaugeState[2]) * 40 / ((this.maxHp == 0) ? 100 : this.maxHp);
            int barTop;
            // Mode 1 from showHpBar sits 16 pixels above barY; mode 2 from startGauge sits 2
            // pixels below it.
            if (this.gaugeState[0] == 1) {
                barTop = this.barY - 16;
            }
            else {
                barTop = this.barY + 2;
            }
            // Until 600 ms the lost part fades out. Until 1100 ms the bar holds still. Until 1350
            // ms the whole gauge fades, and after that hideGauge ends it.
            if (elapsed < 600) {
                // charged of 0 selects the frame at source row 16 and the fill at row 46 instead
                // of rows 0 and 34.
                Graphics.drawTextureRegionAt(3, this.barX - 24, barTop - 4, 48, 16, 416, (this.charged == 0) ? 16 : 0);
                if (newWidth > 0) {
                    Graphics.drawTextureRegionAt(3, this.barX - 20, barTop, newWidth, 8, 416, ((this.charged == 0) ? 12 : 0) + 34);
                }
                if (deltaWidth > 0) {
                    Graphics.setAlpha((600 - elapsed) / 600.0f);
                    Graphics.setBlendMode(1);
                    Graphics.drawTextureRegionAt(3, this.barX - 20 + newWidth, barTop, deltaWidth, 8, newWidth + 416, ((this.charged == 0) ? 12 : 0) + 34);
                    Graphics.setAlpha(1.0f);
                    Graphics.setBlendMode(0);
                }
            }
            else if (elapsed < 1100) {
                Graphics.drawTextureRegionAt(3, this.barX - 24, barTop - 4, 48, 16, 416, (this.charged == 0) ? 16 : 0);
                if (newWidth > 0) {
                    Graphics.drawTextureRegionAt(3, this.barX - 20, barTop, newWidth, 8, 416, ((this.charged == 0) ? 12 : 0) + 34);
                }
            }
            else if (elapsed < 1350) {
                Graphics.setAlpha((1350 - elapsed) / 250.0f);
                Graphics.drawTextureRegionAt(3, this.barX - 24, barTop - 4, 48, 16, 416, (this.charged == 0) ? 16 : 0);
                if (newWidth > 0) {
                    Graphics.drawTextureRegionAt(3, this.barX - 20, barTop, newWidth, 8, 416, ((this.charged == 0) ? 12 : 0) + 34);
                }
                Graphics.setAlpha(1.0f);
            }
            else {
                this.hideGauge();
            }
        }
        else {
            // A rise. Example: maxHp 200 going from 90 to 150 draws the old 18 pixels while the
            // gained 12 pixels fade in over 600 ms. After that the full 30 pixel bar is drawn.
            int oldWidth = this.gaugeState[1] * 40 / ((this.maxHp == 0) ? 100 : this.maxHp);
            if (oldWidth == 0 && this.gaugeState[1] > 0) {
                oldWidth = 1;
            }
            int deltaWidth = (this.gaugeState[2] - this.gaugeState[1]) * 40 / ((this.maxHp == 0) ? 100 : this.maxHp);
            int newWidth = this.gaugeState[2] * 40 / ((this.maxHp == 0) ? 100 : this.maxHp);
            int barTop;
            if (this.gaugeState[0] == 1) {
                barTop = this.barY - 16;
            }
            else {
                barTop = this.barY + 2;
            }
            if (elapsed < 600) {
                Graphics.drawTextureRegionAt(3, this.barX - 24, barTop - 4, 48, 16, 416, (this.charged == 0) ? 16 : 0);
                if (oldWidth > 0) {
                    Graphics.drawTextureRegionAt(3, this.barX - 20, barTop, oldWidth, 8, 416, ((this.charged == 0) ? 12 : 0) + 34);
                }
                if (deltaWidth > 0) {
                    Graphics.setAlpha(elapsed / 600.0f);
                    Graphics.setBlendMode(1);
                    Graphics.drawTextureRegionAt(3, this.barX - 20 + oldWidth, barTop, deltaWidth, 8, oldWidth + 416, ((this.charged == 0) ? 12 : 0) + 34);
                    Graphics.setAlpha(1.0f);
                    Graphics.setBlendMode(0);
                }
            }
            else if (elapsed < 1100) {
                Graphics.drawTextureRegionAt(3, this.barX - 24, barTop - 4, 48, 16, 416, (this.charged == 0) ? 16 : 0);
                if (newWidth > 0) {
                    Graphics.drawTextureRegionAt(3, this.barX - 20, barTop, newWidth, 8, 416, ((this.charged == 0) ? 12 : 0) + 34);
                }
            }
            else if (elapsed < 1350) {
                Graphics.setAlpha((1350 - elapsed) / 250.0f);
                Graphics.drawTextureRegionAt(3, this.barX - 24, barTop - 4, 48, 16, 416, (this.charged == 0) ? 16 : 0);
                if (newWidth > 0) {
                    Graphics.drawTextureRegionAt(3, this.barX - 20, barTop, newWidth, 8, 416, ((this.charged == 0) ? 12 : 0) + 34);
                }
                Graphics.setAlpha(1.0f);
            }
            else {
                this.hideGauge();
            }
        }
    }

    public final void showHpBar() {
        // Both values are the current knockoutTimer, so no changing segment is drawn. The 100 ms
        // delay plus the 1350 ms timeline keeps the bar up for about 1.45 seconds before draw
        // hides it.
        this.gaugeState[0] = 1;
        this.gaugeState[1] = this.knockoutTimer;
        this.gaugeState[2] = this.knockoutTimer;
        this.gaugeState[3] = 100;
        this.startTime = GameState2.now();
    }

    public final void hideGauge() {
        // Mode 0 is what stops draw from drawing the gauge. draw calls this itself when the
        // timeline ends or when gaugeMode is 1.
        this.gaugeState[0] = 0;
        this.gaugeState[1] = 0;
        this.gaugeState[2] = 0;
        this.gaugeState[3] = 0;
    }
}
