package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.syvelor.android.els3.BattleEvents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The battle: the scripted battle of the field's magic circle, fought from a new game, the
 * other endings of a random battle (escape, defeat), and the rules it rests on, the damage of an
 * attack and the level-up.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest extends HostPlay {
	/** Waits for the battle step, then presses the keys. */
	private void keys(int state, String... keys) throws Exception {
		waitFor(() -> BattleController.screenState == state, 900);
		for (String key : keys) {
			press(key);
		}
	}

	@Test
	public void theMagicCircleBattleIsWonAndItsScriptGoesOn() throws Exception {
		onTheField();
		for (int i = 0; i < 12; i++) { // through the gate to the field, then onto the circle: script 200 asks
			step(DOWN);
		}
		assertEquals(0, GameState2.stage);
		assertEquals(10, leader.gridY);
		closeMessage(); // はい
		// Its battle opcode (35) starts group 2 with the track it names.
		waitFor(() -> GameState2.selectedIndex == 21, 300);
		assertEquals(2, BattleController.stageInfo[0]);
		assertEquals(18, BattleController.stageInfo[1]);
		assertEquals(1, BattleController.storyFlag);
		int gold = GameState2.timeLimit;

		// The first turn 防御: the leader guards while the turn's actions play.
		CombatUnit[] units = BattleController.battleUnits;
		assertEquals(20 + 20 + 12, units[0].knockoutTimer + units[1].knockoutTimer + units[2].knockoutTimer);
		keys(10, "down", "down", "down", "ok");
		waitFor(() -> BattleController.screenState >= 21, 60);
		assertEquals(1, leader.slotIds[0]);
		// The second turn 魔法, the second skill ファイア (3 MP) at the first goblin.
		keys(10, "down", "ok", "down", "ok", "ok");
		waitFor(() -> BattleController.screenState == 10 || GameState2.selectedIndex != 21, 900);
		assertEquals(20 - 3, leader.spCurrent);
		assertTrue(units[0].knockoutTimer < 20);

		// Then each turn 攻撃 and the first enemy; the gold and level-up panels are confirmed too.
		boolean allLeft = false;
		for (int f = 0; f < 12000 && GameState2.selectedIndex == 21; f++) {
			int state = BattleController.screenState;
			if (state == 100) {
				// Every enemy is down and has faded out.
				allLeft = units[0].presence <= 0 && units[1].presence <= 0 && units[2].presence <= 0
						&& units[0].knockoutTimer + units[1].knockoutTimer + units[2].knockoutTimer == 0;
			}
			if (state == 10 || state == 11 || state == 100 && allLeft || state == 102) {
				press("ok");
			} else {
				host.frames(1);
			}
		}
		assertTrue(allLeft);
		assertTrue(leader.knockoutTimer < 80);
		assertEquals(gold + 10 + 10 + 6, GameState2.timeLimit);
		assertEquals(8 + 8 + 6, leader.exp);
		assertEquals(2, leader.level);
		assertTrue(leader.scoreA[0] > 20);

		// Back in script 200 after its battle opcode.
		waitFor(() -> GameState2.selectedIndex == 5, 300);
		waitFor(() -> text().startsWith("戦いが終わった。"), 300);
	}

	/**
	 * A random battle from a new game: one step on the field's grass, from (10, 12) to (10, 13),
	 * with the steps toward an encounter already counted. It waits for the first command.
	 */
	private void randomBattle() throws Exception {
		onTheField();
		FieldMover.teleportTo(0, 10, 12, 0);
		waitFor(HostPlay::fieldIdle, 300);
		GameState2.coins = 99;
		step(DOWN);
		waitFor(() -> BattleController.screenState == 10, 900);
		assertEquals(0, BattleController.storyFlag);
	}

	/** Back on the field, on the tile where the battle began. */
	private void backOnTheField() throws Exception {
		waitFor(HostPlay::fieldIdle, 900);
		assertAt(0, 10, 13);
	}

	/** The 煙玉 (item 19, effect 2019): the party flees a random battle; the item is used up. */
	@Test
	public void theEscapeItemEndsARandomBattle() throws Exception {
		randomBattle();
		GameState2.flags[19] = 1;
		int gold = GameState2.timeLimit;
		keys(10, "down", "down", "ok"); // アイテム
		keys(14, "ok"); // 煙玉, the only item for battle
		keys(13, "ok"); // on the leader
		backOnTheField();
		assertTrue(BattleController.isRetreating);
		assertEquals(0, GameState2.flags[19]);
		assertEquals(gold, GameState2.timeLimit);
	}

	/** No game over: after a defeat a key ends the battle, and the leader stands up with 1 HP. */
	@Test
	public void aDefeatEndsARandomBattleWithTheLeaderStandingAtOneHp() throws Exception {
		randomBattle();
		leader.knockoutTimer = 1;
		int gold = GameState2.timeLimit;
		// 攻撃 at the first enemy each turn, until a hit knocks the leader out.
		boolean down = false;
		for (int f = 0; f < 6000 && GameState2.selectedIndex == 21; f++) {
			int state = BattleController.screenState;
			down |= state == 90 && leader.knockoutTimer == 0;
			if (state == 10 || state == 11 || state == 90) {
				press("ok");
			} else {
				host.frames(1);
			}
		}
		assertTrue(down);
		backOnTheField();
		assertEquals(1, leader.knockoutTimer);
		assertEquals(gold, GameState2.timeLimit);
		assertEquals(0, leader.exp);
	}

	@Test
	public void anAttackDealsItsDamageAndAGuardCutsItToFourNinths() throws Exception {
		newGameAllowed(); // the leader: attack 20, the sword's 8, weapon level 0 (45 %)
		CombatUnit goblin = BattleController.battleUnits[0];
		goblin.load(20); // defence 4
		int[] action = BattleEvents.actionData;
		// (28 * 8 / 9 + 0..2) * 45 % - 4 * 67 % = 8..9, * 105 % for mood 0.
		assertEquals("damage", 8.5, -hit(action, goblin), 0.5);
		goblin.slotIds[0] = 1;
		assertEquals("guarded", 3.5, -hit(action, goblin), 0.5);
	}

	/** The damage (negative) of the leader's plain attack on unit 0, retried past misses and criticals. */
	private static int hit(int[] action, CombatUnit target) {
		for (int i = 0; i < 200; i++) {
			action[0] = 1;
			action[1] = 1;
			BattleAction.performAction(0, 0);
			if (target.matrixTotals[0] == 1) {
				return target.matrixTotals[1];
			}
		}
		throw new AssertionError("no plain hit");
	}

	/** A drain special (weapon column 15 is 2) takes MP from the target and gives the enemy as much. */
	@Test
	public void anEnemysDrainSpecialGivesItTheManaTheTargetLoses() throws Exception {
		newGameAllowed();
		CombatUnit goblin = BattleController.battleUnits[0];
		goblin.load(20);
		goblin.slotAux[0] = 1;
		GameTextData.intGrid[1][15] = 2;
		try {
			int[] action = BattleEvents.actionData;
			for (int i = 0; i < 200 && goblin.matrixTotals[0] != 7; i++) {
				action[0] = 1;
				action[1] = 1;
				BattleAction.performAction(1, 0);
			}
		} finally {
			GameTextData.intGrid[1][15] = 0;
		}
		assertEquals(7, goblin.matrixTotals[0]);
		assertEquals(2, leader.matrixTotals[9]);
		assertTrue(leader.matrixTotals[2] < 0);
		assertEquals(-leader.matrixTotals[2], goblin.matrixTotals[2]);
	}

	@Test
	public void experienceRaisesTheLevelAtEachThresholdAndRampsTheStats() throws Exception {
		newGameAllowed();
		assertFalse(leader.addExp(10)); // level 2 needs 11
		assertEquals(1, leader.level);
		assertTrue(leader.addExp(12));
		assertEquals(2, leader.level);
		assertEquals(25, leader.scoreA[0]); // attack ramps from 20 toward 600
		assertEquals(25 + 8, leader.scoreB[0]); // with the sword
		assertTrue(leader.addExp(62)); // 84: two levels at once
		assertEquals(4, leader.level);
		assertEquals(84, leader.exp);
	}
}
