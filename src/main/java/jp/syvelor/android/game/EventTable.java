package jp.syvelor.android.game;

/**
 * Holds the event sprites (the recovery facilities of GameDataTables2) that StageRenderer places
 * in sprite slots 128 and up.
 */
public final class EventTable
{
	/*
	 * 64 rows of 4 values: [0] image (the sprite's sub-index is image + 100), [1] stage (-1 none),
	 * [2] x, [3] y. None are in use.
	 */
	public static final short[][] rangeTable = new short[64][4];

	static {
		for (int i = 0; i < 64; i++) {
			rangeTable[i][1] = -1;
		}
	}
}
