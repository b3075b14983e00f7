package jp.syvelor.android.game;

/**
 * 戦闘アクション処理.
 */
public final class BattleAction {
public static int phase;
public static boolean enabled;
public static int counter;
private static Actor[] actors;
public static int spawnEffects;
private static Enemy[] enemies;
private static int timer;
private static int[] battleState;
private static final int[] triggerFramesA;
private static final int[] triggerFramesB;
private static final int[] triggerFramesC;
private static final int[] triggerFramesD;
    private static final int[][] levelFrameTable;
private static final int[] leftOffsets;
    private static final int[] centerOffsets;
    private static final int[] resistTableC;
    
    static {
        // These share the array objects held by the other classes rather than copying them, so
        // writes through either name are seen by both. The binding is made once at class load; a
        // later reassignment of those source fields is not followed here.
        BattleAction.actors = GameState.players;
        BattleAction.enemies = BattleController.battleUnits;
        BattleAction.battleState = BattleSystem.actionData;
        // Each trigger table holds three ascending values.
        triggerFramesA = new int[] { 67, 74, 87 };
        triggerFramesB = new int[] { 92, 95, 104 };
        triggerFramesC = new int[] { 75, 89, 96 };
        triggerFramesD = new int[] { 83, 91, 99 };
        // Eight rows of 28 entries; every row begins 45, 64, 83, 95, 100 and rows differ only from
        // the sixth entry on.
        levelFrameTable = new int[][] { { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 132, 133, 135, 136, 137, 138, 140, 141, 143, 144, 145, 146, 148, 150, 152, 152, 152, 152 }, { 45, 64, 83, 95, 100, 108, 113, 117, 128, 131, 134, 137, 138, 139, 141, 142, 145, 146, 147, 148, 149, 150, 152, 154, 156, 156, 156, 156 }, { 45, 64, 83, 95, 100, 107, 112, 116, 125, 128, 130, 132, 133, 134, 135, 136, 139, 141, 142, 143, 144, 145, 147, 148, 150, 150, 150, 150 }, { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144, 145, 146, 148, 146, 146, 146 }, { 45, 64, 83, 95, 100, 105, 107, 110, 116, 118, 120, 121, 122, 124, 125, 127, 128, 130, 131, 132, 133, 134, 135, 136, 138, 138, 138, 138 }, { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144, 145, 146, 148, 148, 148, 148 }, { 45, 64, 83, 95, 100, 104, 106, 108, 114, 116, 118, 120, 121, 123, 124, 126, 128, 129, 130, 131, 132, 133, 134, 136, 138, 138, 138, 138 }, { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144, 145, 146, 148, 148, 148, 148 } };
        // 13 entries each; the last two stay zero
        leftOffsets = new int[] { 112, 100, 92, 80, 68, 56, 44, 34, 22, 12, 6, 0, 0 };
        centerOffsets = new int[] { 108, 98, 88, 78, 67, 54, 42, 30, 20, 9, 5, 0, 0 };
        // Same 13-entry shape as the two offset tables, counting down from 100 to zero.
        resistTableC = new int[] { 100, 92, 87, 75, 63, 52, 38, 27, 16, 7, 3, 0, 0 };
    }

}
