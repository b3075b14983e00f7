package jp.syvelor.android.game;

import java.util.Arrays;

/**
 * Holds the fixed tables of the people on the maps: their rows, the names of speakers with ids of
 * 1000 and up, the preset unit names, and the recovery facilities.
 */
public final class GameDataTables2
{
	/*
	 * One row of 9 values per id 0-999: [0] graphic id and [1] its letter index (the map sprite
	 * w### and the face f###), [2] the stage the sprite stands on (-1 none), [3] x, [4] y, [5]
	 * direction (the sprite defaults of ids 0-127), [6] name id (below 1000 a unit, else nameTable
	 * + 1000), [7] message window style 0-3, [8] above 0 when the face is shown. Speakers 12-14 are
	 * the innkeeper, the arms merchant and a villager.
	 */
	public static final short[][] characters = new short[1000][9];

	/* Names of ids 1000 and up, at id - 1000, in four blocks of 40 by window style. */
	public static final String[] nameTable = new String[160];

	/*
	 * Unit names chosen by the name bytes 13, 13, b (entry b - 13) and 14, 14, b (entry b - 13 +
	 * 35).
	 */
	public static final String[] presetNames = new String[70];

	/*
	 * One row of 5 values per recovery facility, indexed like EventTable.rangeTable: [0] heal kind
	 * (1 HP of all, 2 HP and MP of all, 3 HP and MP of the front four), [4] the state it leaves in
	 * GameState2.tilesB. Row 0 is the inn.
	 */
	public static final short[][] facilities = new short[64][5];

	static {
		Arrays.fill(nameTable, "");
		Arrays.fill(presetNames, "");
		for (int i = 0; i < 128; i++) {
			characters[i][2] = -1;
		}
		nameTable[0] = "宿屋の主人";
		nameTable[1] = "武具屋";
		nameTable[2] = "村人";
		characters[12][6] = 1000;
		characters[13][6] = 1001;
		characters[14][6] = 1002;
		presetNames[0] = "ゴブリン";
		presetNames[1] = "大コウモリ";
		presetNames[2] = "リオ";
		facilities[0][0] = 2;
	}
}
