package jp.syvelor.android.game;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.SpellTable;

/**
 * A party member held in GameState2.players. It is made from a ch record, stored in a cell of
 * GameState2.cellTable by GameState2.saveSlot and read back by loadFrom. The Card fields keep
 * their meaning: turnState is the record id (-1 = empty slot), knockoutTimer the current HP,
 * tiles the skill slots, ranks the buffs, statusBits the ailments (1 poison, 2 curse, 4 mark, 8
 * seal), matrixTotals the 16-slot action result, slotAux the six equipped item ids, scoreA the
 * stored base stats, scoreB the stats with the equipment added, slotIds the battle flags as on
 * CombatUnit (0 guard, 1 seal turns, 2 charge, 3 magic curtain) and scoreD the rate table.
 */
public class Character extends Card {

    /**
     * Battery bar colours for Graphics.drawSplitRect, top r, g, b then bottom r, g, b. Rows 0 and
     * 1 are the bar backgrounds; rows 2 to 6 are the fills from low to full charge.
     */
    public static final float[][] BAR_COLORS = {
            { 0.10f, 0.10f, 0.10f, 0.25f, 0.25f, 0.25f },
            { 0.10f, 0.20f, 0.25f, 0.20f, 0.35f, 0.45f },
            { 0.20f, 0.55f, 0.20f, 0.40f, 0.90f, 0.40f },
            { 0.55f, 0.55f, 0.10f, 0.90f, 0.90f, 0.30f },
            { 0.65f, 0.35f, 0.10f, 1.00f, 0.60f, 0.20f },
            { 0.60f, 0.10f, 0.10f, 1.00f, 0.30f, 0.30f },
            { 0.20f, 0.50f, 0.70f, 0.40f, 0.80f, 1.00f }
    };

    // Saved by GameState2.saveSlot, in cell order.
    public short exp;
    public short[] statGrowth = new short[6];
    /** Weapon-type levels, indexed by weaponType. */
    public byte[] equipSlots = new byte[8];
    /** Progress toward the next weapon-type level, indexed by weaponType. */
    public short[] skillExp = new short[8];
    public byte element;
    public int spCurrent;
    public int spMax;
    public byte rankIndex;
    /** Auto-battle mode. */
    public short tacticsPoints;
    /** Small icon, label row (+7) and equip class bit. */
    public byte classId;
    public byte faceId;
    public byte weaponType;
    /** Index into the three-entry attack rate tables. */
    public byte stance;
    public byte mood;
    public short[] spellLevels = new short[8];
    /** Battle row: 0 front, 1 middle, 2 back. */
    public byte formation;
    /** 1 keeps the member in party slot 1. */
    public byte frontRow;
    public short[] itemIds = new short[12];
    public byte[] spells = new byte[8];

    // Field position: tile, facing (sprite column), queued facing (-1 none) and the sub-tile step.
    public int gridX;
    public int gridY;
    public int gridZ;
    public int pendingAction = -1;
    public float moveOffsetX;
    public float moveOffsetY;
    public boolean hidden;
    public byte altStyle;
    public short token;
    public int growth;

    // Battle.
    public int screenX;
    public int screenY;
    public int[] queuedActions = new int[8];
    public int critBonus;
    public byte[] resist = new byte[12];
    public short[] slotExp = new short[12];
    public int skillUses;
    public int downed;
    public short guard;
    public int attackEffect;
    public int weaponKind;
    public int attackCount;
    public int counterCharge;
    public int evadeCount;
    public int specialGauge;
    public int bonusJob;
    public int bonusLevel;
    public int[] aptitude = new int[8];
    public int[] statusIds = new int[8];
    public int[] skillCounts = new int[12];

    // Menu.
    public short[] pendingEquip = new short[6];
    public int[] currentStats = new int[8];
    public int weight;
    public int accuracy;
    public int evasion;
    public int[] effectFlags = new int[16];
    private final short[] cursorMemory = new short[4];

    public Character() {
        this.reset();
    }

    /**
     * Makes the member from ch record id. mode - 1 becomes frontRow (mode 2 keeps the member in
     * slot 1). The level comes from record byte 95 (level + 1), the base stats from words 156..
     * ramped toward words 176.. by growth type byte 6, unless word 172 is 0.
     */
    public final void initialize(int id, int mode) {
        this.reset();
        this.turnState = (short) id;
        this.typeId = GameState2.getWordAt(id, 0);
        this.styleIndex = GameState2.getMapByte(id, 2);
        this.resetName();
        this.boxWidth = GameState2.getWordAt(id, 128);
        this.boxHeight = GameState2.getWordAt(id, 130);
        this.level = (short) (GameState2.getMapByte(id, 95) > 1 ? GameState2.getMapByte(id, 95) - 1 : 1);
        this.frontRow = (byte) (mode > 0 ? mode - 1 : 0);
        byte growthType = GameState2.getMapByte(id, 6);
        for (int i = 0; i < 6; i++) {
            this.statGrowth[i] = GameState2.getWordAt(id, 176 + i * 2);
            this.scoreA[i] = GameState2.getWordAt(id, 156 + i * 2);
            if (GameState2.getWordAt(id, 172) != 0) {
                this.scoreA[i] = rampValue(this.scoreA[i], this.statGrowth[i], growthType, this.level, 100);
            }
            this.slotAux[i] = GameState2.getWordAt(id, 132 + i * 2);
        }
        // Skills with id > 0 and uses > 0 are packed from slot 0, as CombatUnit.load does.
        int n = 0;
        for (int i = 0; i < 12; i++) {
            if (GameState2.getMapShort(id, 44 + i) > 0 && GameState2.getMapByte(id, 80 + i) > 0) {
                this.tiles[n].state = GameState2.getMapShort(id, 44 + i);
                this.tiles[n].phase = GameState2.getMapByte(id, GameState2.getMapByte(id, 216 + i) == 0 ? 56 + i : 216 + i);
                n++;
            }
        }
        for (int i = 0; i < 12; i++) {
            this.codes[i] = GameState2.getMapByte(id, 32 + i);
        }
        this.element = GameState2.getMapByte(id, 99);
        this.critBonus = GameState2.getMapByte(id, 96);
        this.readRates();
        this.maxHp = GameState2.getIntAt(id, 200);
        this.spMax = GameState2.getMapByte(id, 94) * 10;
        this.knockoutTimer = this.maxHp;
        this.spCurrent = this.spMax;
        this.recalculate();
        this.loadTextures(1);
    }

    /**
     * Loads the member stored in cell. A style of 0 or more replaces the record's style letter
     * (the leader's is saved apart from the cell). An empty cell leaves the slot empty.
     */
    public final void loadFrom(int cell, int style) {
        this.reset();
        GameState2.loadSlot(this, cell);
        if (this.turnState < 0) {
            return;
        }
        this.typeId = GameState2.getWordAt(this.turnState, 0);
        this.styleIndex = style >= 0 ? (byte) style : GameState2.getMapByte(this.turnState, 2);
        this.boxWidth = GameState2.getWordAt(this.turnState, 128);
        this.boxHeight = GameState2.getWordAt(this.turnState, 130);
        for (int i = 0; i < 12; i++) {
            this.codes[i] = GameState2.getMapByte(this.turnState, 32 + i);
        }
        this.critBonus = GameState2.getMapByte(this.turnState, 96);
        this.readRates();
        this.recalculate();
        this.loadTextures(1);
    }

    /**
     * The rate table from the record, as CombatUnit reads it: scoreD[0] hit, [1] evade and counter,
     * [2] critical, [3] instant, [5] magic evade. A hit rate of 0 misses every attack.
     */
    private void readRates() {
        this.scoreD[0] = GameState2.getWordAt(this.turnState, 144);
        this.scoreD[1] = GameState2.getWordAt(this.turnState, 146);
        this.scoreD[2] = GameState2.getWordAt(this.turnState, 148);
        this.scoreD[3] = GameState2.getWordAt(this.turnState, 150);
        this.scoreD[5] = GameState2.getWordAt(this.turnState, 190);
    }

    /**
     * Rebuilds scoreB (and its copy scoreC) from scoreA and the equipped items, the item-percent
     * stats, codeLevels from codes, the weapon's targeting mode and each skill slot's MP cost.
     */
    public final void recalculate() {
        for (int i = 0; i < 8; i++) {
            this.scoreB[i] = this.scoreA[i];
        }
        addEquipment(this.slotAux, this.scoreB);
        for (int i = 0; i < 8; i++) {
            this.scoreC[i] = this.scoreB[i];
        }
        this.sumItemStats();
        for (int i = 0; i < 12; i++) {
            this.codeLevels[i] = this.codes[i];
            this.tiles[i].active = this.tiles[i].state > 0;
            this.tiles[i].counter = SpellTable.entryTable[this.tiles[i].state][4];
        }
        this.tintBlue = this.slotAux[0] > 0 ? (byte) GameTextData.intGrid[this.slotAux[0]][21] : 0;
    }

    /**
     * Previews pendingEquip: currentStats gets the stats with it equipped and weight its total
     * weight (column 8).
     */
    public final void refreshEquip() {
        this.weight = 0;
        for (int i = 0; i < 8; i++) {
            this.currentStats[i] = this.scoreA[i];
        }
        addEquipment(this.pendingEquip, this.currentStats);
        for (int i = 0; i < 6; i++) {
            if (this.pendingEquip[i] > 0) {
                this.weight += GameTextData.intGrid[this.pendingEquip[i]][8];
            }
        }
    }

    /** Adds the stat columns 2..7 of each item, as CombatUnit's recalculate does. */
    private static void addEquipment(short[] equip, int[] stat) {
        for (int i = 0; i < 6; i++) {
            if (equip[i] > 0) {
                stat[0] += GameTextData.intGrid[equip[i]][2];
                stat[1] += GameTextData.intGrid[equip[i]][3];
                stat[2] += GameTextData.intGrid[equip[i]][4];
                stat[3] += GameTextData.intGrid[equip[i]][5];
                stat[5] += GameTextData.intGrid[equip[i]][6];
                stat[6] += GameTextData.intGrid[equip[i]][7];
            }
        }
    }

    /** Unequips everything; each item goes back to the stock in GameState2.messages (max 99). */
    public final void applyChanges() {
        for (int i = 0; i < 6; i++) {
            if (this.slotAux[i] != 0) {
                GameState2.messages[this.slotAux[i]]++;
                if (GameState2.messages[this.slotAux[i]] > 99) {
                    GameState2.messages[this.slotAux[i]] = 99;
                }
                this.slotAux[i] = 0;
            }
        }
    }

    /** A scripted member: max HP, max MP and the stored stats 0 to 3. */
    public final void setHpValues(int hp, int mp, int s0, int s1, int s2, int s3) {
        this.maxHp = hp;
        this.spMax = mp;
        this.scoreA[0] = s0;
        this.scoreA[1] = s1;
        this.scoreA[2] = s2;
        this.scoreA[3] = s3;
    }

    public final void setStatValues(int g0, int g1, int g2, int g3, int g4, int g5) {
        this.statGrowth[0] = (short) g0;
        this.statGrowth[1] = (short) g1;
        this.statGrowth[2] = (short) g2;
        this.statGrowth[3] = (short) g3;
        this.statGrowth[4] = (short) g4;
        this.statGrowth[5] = (short) g5;
    }

    /** Changes the unit type (the graphic id) and rebuilds the textures. */
    public final void setClass(int type) {
        this.typeId = type;
        this.loadTextures(1);
    }

    /**
     * Cursor memory per menu (0 equip row, 2 skill, 3 target), kept like GameState2.setTimer: with
     * settings[8] == 0 it stays unset and findSlot gives 0.
     */
    public final int findSlot(int key) {
        return this.cursorMemory[key] == -1 ? 0 : this.cursorMemory[key];
    }

    public final void setSlot(int key, int value) {
        this.cursorMemory[key] = (short) (GameState2.settings[8] == 0 ? -1 : value);
    }

    /** Clears the cursor memory (GameState2.resetScores). */
    public final void refresh() {
        for (int i = 0; i < 4; i++) {
            this.cursorMemory[i] = -1;
        }
    }

    /** The level of skill id in the skill slots, 0 when the member has not got it. */
    public final int spellLevel(int id) {
        int i = this.findEffect(id);
        return i < 0 ? 0 : this.tiles[i].phase;
    }

    /** The skill slot holding skill id, or -1. */
    public final int findEffect(int id) {
        for (int i = 0; i < 12; i++) {
            if (this.tiles[i].state == id) {
                return i;
            }
        }
        return -1;
    }

    /** Skill experience of slot, capped at 10 as in battle. */
    public final void addSkillExp(int slot, int amount) {
        this.slotExp[slot] += amount;
        if (this.slotExp[slot] > 10) {
            this.slotExp[slot] = 10;
        }
    }

    /** One use of skill id (its slot gains 1). */
    public final void applyBuff(int id) {
        this.addSkillExp(this.findEffect(id), 1);
    }

    /** The growth a battle gave skill slot. */
    public final void setGain(int slot, int gain) {
        this.slotExp[slot] = (short) gain;
    }

    /** Points toward the next level of the current weapon type. */
    public final void addGain(int points) {
        this.skillExp[this.weaponType] += points;
    }

    /**
     * Battle experience (BattleEvents.rewardPoints). The level rises while exp reaches
     * GameState2.expTable[level], up to 200; exp is saved as a short, so it stops at 32767. Each
     * level ramps the stored stats from record words 156.. toward statGrowth by growth type byte
     * 6, as initialize does. True when the level rose.
     */
    public final boolean addExp(int points) {
        int oldLevel = this.level;
        int total = this.exp + points;
        this.exp = (short) (total > 32767 ? 32767 : total);
        while (this.level < 200 && this.exp >= GameState2.expTable[this.level]) {
            this.level++;
        }
        if (this.level == oldLevel) {
            return false;
        }
        if (GameState2.getWordAt(this.turnState, 172) != 0) {
            byte growthType = GameState2.getMapByte(this.turnState, 6);
            for (int i = 0; i < 6; i++) {
                int base = GameState2.getWordAt(this.turnState, 156 + i * 2);
                this.scoreA[i] += rampValue(base, this.statGrowth[i], growthType, this.level, 100)
                        - rampValue(base, this.statGrowth[i], growthType, oldLevel, 100);
            }
        }
        this.recalculate();
        return true;
    }

    /** Copies what the level-up panels compare into c (BattleEvents.baseStats). */
    public final void copyStatsTo(Character c) {
        c.level = this.level;
        c.maxHp = this.maxHp;
        c.spMax = this.spMax;
        for (int i = 0; i < 8; i++) {
            c.scoreA[i] = this.scoreA[i];
            c.equipSlots[i] = this.equipSlots[i];
        }
        for (int i = 0; i < 12; i++) {
            c.tiles[i].state = this.tiles[i].state;
            c.tiles[i].phase = this.tiles[i].phase;
            c.tiles[i].active = this.tiles[i].active;
        }
    }

    public final void setDrawPos(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    /** Starts a panel effect (10 hit, 11 guard), timed from now as CombatUnit.startEffect does. */
    public final void setAction(int event) {
        this.tileCounts[0] = event;
        this.tileTimes[0] = GameState2.now();
    }

    /** A downed member brought back above 0 HP stands up again. */
    public final void onHealed() {
        if (this.downed != 0 && this.knockoutTimer > 0) {
            this.downed = 0;
            this.loadTextures(1);
        }
    }

    /**
     * Clears status bits 4 to 7 and every rank, as CombatUnit.cureAilments. True only when one of
     * them was set.
     */
    public final boolean cureAilments() {
        int n = 0;
        for (int i = 0; i < 16; i++) {
            if (this.ranks[i] > 0) {
                n++;
            }
        }
        if ((this.statusBits & 0xF0) == 0 && n == 0) {
            return false;
        }
        this.statusBits &= 0xFFFFFF0F;
        for (int i = 0; i < 16; i++) {
            this.ranks[i] = 0;
        }
        this.recalculate();
        return true;
    }

    /** Keeps slotIds[0] and [4..7], clears the rest, every status bit and every rank. */
    public final void clearAllEffects() {
        this.slotIds[3] = this.slotIds[2] = this.slotIds[1] = 0;
        this.statusBits = 0;
        for (int i = 0; i < 16; i++) {
            this.ranks[i] = 0;
        }
        this.recalculate();
    }

    /** The bottom status panel: name, level and MP. */
    public final void drawMini(int x, int y) {
        Graphics.drawPanelFrame(x, y, 101.0f, 96.0f, this.turnState < 0 ? 0 : this.knockoutTimer <= 0 ? 6 : 1, 0.85f);
        if (this.turnState < 0) {
            return;
        }
        drawName(x + 4, y + 6, this.knockoutTimer <= 0 ? 2 : 0);
        this.drawLevelInfo(x + 6, y + 36);
    }

    /** A party cell: panel, sprite tinted by shade, and name. */
    public final void drawPortrait(int x, int y, float shade, float alpha, int style) {
        Graphics.drawPanelFrame(x + 2, y + 13, 101.0f, 90.0f, style, alpha);
        if (this.turnState < 0) {
            return;
        }
        Graphics.setTintFixed((int) (shade * 65536), (int) (shade * 65536), (int) (shade * 65536));
        Graphics.drawTextureRegionAt(this.frameTexture, x + 36, y + 20, 32, 48, this.knockoutTimer > 0 ? GameState2.cursorX : 0, 0);
        Graphics.setTintFixed(65536, 65536, 65536);
        drawName(x + 4, y + 72, this.knockoutTimer <= 0 ? 2 : 0);
    }

    /** A party cell on the formation screen: the portrait and the battle row. */
    public final void drawSelectable(int x, int y, float shade, float alpha, int style) {
        this.drawPortrait(x, y, shade, alpha, style);
        if (this.turnState >= 0) {
            Graphics.drawText2(x + 8, y + 18, this.formation == 0 ? "FRONT" : this.formation == 1 ? "MIDDLE" : "BACK", 1, 50);
        }
    }

    /**
     * The member card above the equipment list: level, HP, MP and the six stats. While choosing
     * an item (sel) the stats show the preview of refreshEquip.
     */
    public final void drawCard(int index, int cursor, boolean sel) {
        Graphics.drawPanelFrame(-2, -2, 172, 188, index <= 3 ? 1 : 0, 1.0f);
        if (this.turnState < 0) {
            return;
        }
        drawName(8, 6, this.knockoutTimer <= 0 ? 2 : 0);
        this.drawLevelInfo(8, 36);
        Graphics.drawText2(8, 84, "HP", 3, 75);
        Graphics.drawNumber(60, 82, this.maxHp, 0, 4, 75);
        for (int i = 0; i < 6; i++) {
            Graphics.drawNumber(8 + i % 2 * 80, 108 + i / 2 * 24, sel && cursor >= 0 ? this.currentStats[i] : this.scoreB[i], 0, 3, 75);
        }
    }

    /** Level and MP, as the magic-user panel shows them. */
    public final void drawLevelInfo(int x, int y) {
        Graphics.drawText2(x, y, "LV", 1, 75);
        Graphics.drawNumber(x + 30, y - 2, this.level, 0, 3, 75);
        Graphics.drawText2(x, y + 24, "MP", 3, 75);
        Graphics.drawNumber(x + 30, y + 22, this.spCurrent, 0, 4, 75);
    }
}
