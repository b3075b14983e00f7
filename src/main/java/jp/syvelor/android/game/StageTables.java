package jp.syvelor.android.game;

/**
 * Holds the map patch rows that StageRenderer applies after a stage is loaded.
 */
public final class StageTables
{
	/*
	 * 384 rows of 10 values: [0] stage (-1 none), [1] flag (1000 and up: flag - 1000 must be
	 * clear), [2] x, [3] y, [4] kind, [5] value, [6] decor, [7..9] cell data slots 0-2 (-1 keeps
	 * the slot). None are in use.
	 */
	public static final short[][] stagePatches = new short[384][10];

	static {
		for (int i = 0; i < 384; i++) {
			stagePatches[i][0] = -1;
		}
	}
}
