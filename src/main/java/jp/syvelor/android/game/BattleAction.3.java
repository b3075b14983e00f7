package jp.syvelor.android.game;

public final class BattleAction {
	public static int state;

	public static int work;

	/**
	 * These keep the array references read at class load. If GameState.players or
	 * BattleData.enemies is later given a new array, this class still uses the old one.
	 */
	private static Actor[] players = GameState.players;
	private static Enemy[] enemies = BattleData.enemies;

	/** 対象のユニットの属性に応じたエフェクトを発生させる。
	 *
	 * @param team 0:players それ以外:enemies
	 * @param unit ユニットの番号
	 * @param delay エフェクトの開始までの遅延
	 * @return params[5] が 1 なら 1、2 なら 0、それ以外は 2
	 */
	private static int spawnEffects(int team, int unit, int delay) {
		// Stays 2 unless the params[5] branch for 1 or 2 is reached.
		int result = 2;

		if (team == 0) {
            // x == (x | 2) holds only when bit 2 of params[3] is set. This flag is checked first,
            // so it wins over bit 1 and params[5], and the result stays 2.
            if (players[unit].params[3] == (players[unit].params[3] | 2)) {
                EffectManager.spawn(51, new Rect2(players[unit].posX, players[unit].posY, 0, 0), 0, 0, delay);
            } else if (players[unit].params[3] == (players[unit].params[3] | 1)) {
                for (int i = 0; i < 5; i++) {
                    int size = 16 + Random2.randomSigned(2);
                    // Five effects start 70 apart: with delay 100 they start at 100, 170, 240, 310
                    // and 380.
                    EffectManager.spawn(49, new Rect2(players[unit].posX + Random2.randomSigned(26), players[unit].posY + 8 + Random2.randomBelow(12), size, size), 448, 128, delay + i * 70);
                }
            } else if (players[unit].params[5] == 1) {
                EffectManager.spawn(21, new Rect2(players[unit].posX, players[unit].posY, 56, 56), 1, 0, delay);
                result = 1;
            } else if (players[unit].params[5] == 2) {
                EffectManager.spawn(21, new Rect2(players[unit].posX, players[unit].posY, 56, 56), 2, 0, delay);
                result = 0;
            } else if (players[unit].params[5] == 3) {
                for (int i = 0; i < 3; i++) {
                    // Three effects start 50 apart: with delay 0 they start at 0, 50 and 100.
                    EffectManager.spawn(20, new Rect2(players[unit].posX + Random2.randomSigned(14), players[unit].posY + Random2.randomSigned(14), 40, 40), 5, 1, i * 50 + delay);
                }
            } else if (players[unit].params[5] == 4)
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new Rect2(players[unit].posX + Random2.randomSigned(14), players[unit].posY + Random2.randomSigned(14), 40, 40), 6, 0, i * 50 + delay);
                }
        } else {
            // Enemies are placed by effectX/effectY, not posX/posY, and get larger boxes than
            // players (72 against 56).
            if (enemies[unit].params[3] == (enemies[unit].params[3] | 2)) {
                EffectManager.spawn(51, new Rect2(enemies[unit].effectX, enemies[unit].effectY, 0, 0), 0, 0, delay);
            } else if (enemies[unit].params[3] == (enemies[unit].params[3] | 1)) {
                for (int i = 0; i < 5; i++) {
                    int size = 18 + Random2.randomSigned(2);
                    EffectManager.spawn(49, new Rect2(enemies[unit].effectX + Random2.randomSigned(34), enemies[unit].effectY + Random2.randomBelow(20), size, size), 448, 128, delay + i * 70);
                }
            } else if (enemies[unit].params[5] == 1) {
                EffectManager.spawn(21, new Rect2(enemies[unit].effectX, enemies[unit].effectY, 72, 72), 1, 0, delay);
                result = 1;
            } else if (enemies[unit].params[5] == 2) {
                EffectManager.spawn(21, new Rect2(enemies[unit].effectX, enemies[unit].effectY, 72, 72), 2, 0, delay);
                result = 0;
            } else if (enemies[unit].params[5] == 3) {
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new Rect2(enemies[unit].effectX + Random2.randomSigned(14), enemies[unit].effectY + Random2.randomSigned(14), 40, 40), 5, 1, i * 50 + delay);
                }
            } else if (enemies[unit].params[5] == 4) {
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new Rect2(enemies[unit].effectX + Random2.randomSigned(14), enemies[unit].effectY + Random2.randomSigned(14), 40, 40), 6, 0, i * 50 + delay);
                }
            }
        }

		return result;
	}

    private final static int[] table;

}
