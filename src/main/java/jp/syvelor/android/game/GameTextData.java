package jp.syvelor.android.game;

import java.util.Arrays;

/**
 * Holds fixed item data as parallel tables: consumables (ids 1-249) in texts and intTable,
 * equipment (ids 1-499) in names and intGrid, and the synthesis recipes in levelTable.
 */
public final class GameTextData
{
	/* Consumable names (0-249), followed by their descriptions in the same order (250-499). */
	public static final String[] texts = new String[500];

	/*
	 * One row of 6 values per consumable: [0] price, [1] category (0 consumable, 1 valuable,
	 * 2 material), [2] flags (bit 0 usable on the field, bit 1 in battle, bit 2 as bait, bits 4-7
	 * consumption kind, 0x100 sellable), [3] effect kind, [4] power, [5] bit 0 boss limit and
	 * bits 4-7 whole front row.
	 */
	public static final int[][] intTable = new int[250][6];

	/* Equipment names (0-499), followed by their descriptions in the same order (500-999). */
	public static final String[] names = new String[1000];

	/*
	 * One row of 24 values per equipment item: [0] price, [1] slot in the low byte (0 weapon) and
	 * weapon type in the high byte, [2..7] stat bonuses, [13], [14], [18] four nibbles each
	 * stored with an offset of 5, [15] kind, [16] its argument, [19] bits 0-3 allowed levels and
	 * bit 4 not sellable, [21] icon, [23] four nibbles.
	 */
	public static final int[][] intGrid = new int[500][24];

	/*
	 * One row of 6 values per synthesis recipe: two requirements as source and count ([0], [1]
	 * and [2], [3]), [4] result (below 1000 a consumable, else equipment + 1000, -1 no recipe),
	 * [5] icon.
	 */
	public static final short[][] levelTable = new short[100][6];

	/* Weapon types, indexed like the high byte of intGrid[id][1]. */
	public static final String[] labels = {
		"格闘", "剣", "槌", "槍", "弓", "杖", "砲", "牙",
	};

	/* Stat bonus rows for equipment of kind 90, added to stats[0..9]. */
	public static final short[][] statTable = new short[1][10];

	static {
		Arrays.fill(texts, "");
		Arrays.fill(names, "");
		for (int i = 0; i < 100; i++) {
			levelTable[i][4] = -1;
		}
		// Recipe 0: two 回復薬 make a 魔力の薬.
		levelTable[0] = new short[] {1, 2, 0, 0, 5, 40};
		texts[1] = "回復薬";
		texts[1 + 250] = "ＨＰを５０回復する";
		intTable[1] = new int[] {8, 0, 0x113, 1, 50, 0};
		texts[5] = "魔力の薬";
		texts[5 + 250] = "ＭＰを２０回復する";
		intTable[5] = new int[] {20, 0, 0x113, 2, 20, 0};
		texts[9] = "毒消し草";
		texts[9 + 250] = "毒を治す";
		intTable[9] = new int[] {6, 0, 0x113, 10, 0, 0};
		// Used in battle (effect 2019, as item 19): the party flees a random battle.
		texts[19] = "煙玉";
		texts[19 + 250] = "戦闘から逃げる";
		intTable[19] = new int[] {10, 0, 0x112, 0, 0, 0};
		// Valuables found in the town's chests: the map (36) opens the map view and marks the
		// unlocked destinations; the orb (44) unlocks the transfer to the storage.
		texts[36] = "世界地図";
		texts[36 + 250] = "訪れた場所が記された地図";
		intTable[36] = new int[] {0, 1, 0, 0, 0, 0};
		texts[40] = "紋章盤";
		texts[40 + 250] = "紋章をはめる盤";
		intTable[40] = new int[] {0, 1, 0, 0, 0, 0};
		texts[44] = "転送の宝珠";
		texts[44 + 250] = "仲間の魔物を魔湘殿へ送る";
		intTable[44] = new int[] {0, 1, 0, 0, 0, 0};
		names[1] = "ショートソード";
		names[1 + 500] = "攻撃力＋８の剣";
		intGrid[1] = new int[] {60, 0x100, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x5555, 0x5555, 0, 0, 0, 0x5555, 15, 0, 0, 0, 0};
		names[2] = "レザーアーマー";
		names[2 + 500] = "防御力＋４の鎧";
		intGrid[2] = new int[] {50, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x5555, 0x5555, 0, 0, 0, 0x5555, 15, 0, 0, 0, 0};
	}
}
