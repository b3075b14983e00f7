package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import jp.syvelor.android.els3.BattleEvents;
import jp.syvelor.android.host.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8, the battle: the scripted battle of the field's magic circle, fought from a new game, and
 * the rules it rests on, the damage of an attack and the level-up.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	private final GameHost host = new GameHost();

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Runs frames until done holds or max frames have run. */
	private boolean until(BooleanSupplier done, int max) throws Exception {
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			host.frames(1);
		}
		return done.getAsBoolean();
	}

	/** Presses the key again while the game is not ready for it, until done holds. */
	private void pressUntil(String key, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			host.key(key, 3);
			until(done, 40);
		}
		assertTrue(key, done.getAsBoolean());
	}

	/** Waits for the battle step, then presses the keys. */
	private void keys(int state, String... keys) throws Exception {
		assertTrue(until(() -> BattleController.screenState == state, 900));
		for (String key : keys) {
			host.key(key, 3);
		}
	}

	/**
	 * Starts the game, waits for the licence check's answer (the test goes on as if it allowed) and
	 * starts a new game from the title. Returns its leader.
	 */
	private Character newGame() throws Exception {
		host.start();
		assertTrue(until(() -> GameState2.pendingKey == 1, 1800));
		GameState2.pendingKey = 0;
		pressUntil("ok", () -> GameState2.selectedIndex == 5);
		return GameState2.players[0];
	}

	@Test
	public void theMagicCircleBattleIsWonAndItsScriptGoesOn() throws Exception {
		Character leader = newGame();
		pressUntil("ok", () -> GameState2.selectedIndex == 3); // the opening messages
		for (int y = 17; y <= 21; y++) {
			int to = y;
			pressUntil("down", () -> leader.gridY == to);
		}
		pressUntil("down", () -> GameState2.stage == 0 && leader.gridY == 4); // the gate
		for (int y = 5; y <= 10; y++) { // the last step is onto the circle: script 200 asks
			int to = y;
			pressUntil("down", () -> leader.gridY == to);
		}
		pressUntil("ok", () -> GameState2.selectedIndex == 21); // はい
		int gold = GameState2.timeLimit;

		// The first turn 防御: the leader guards while the turn's actions play.
		CombatUnit[] units = BattleController.battleUnits;
		assertEquals(20 + 20 + 12, units[0].knockoutTimer + units[1].knockoutTimer + units[2].knockoutTimer);
		keys(10, "down", "down", "down", "ok");
		assertTrue(until(() -> BattleController.screenState >= 21, 60));
		assertEquals(1, leader.slotIds[0]);
		// The second turn 魔法, the second skill ファイア (3 MP) at the first goblin.
		keys(10, "down", "ok", "down", "ok", "ok");
		assertTrue(until(() -> BattleController.screenState == 10 || GameState2.selectedIndex != 21, 900));
		assertEquals(20 - 3, leader.spCurrent);
		assertTrue(units[0].knockoutTimer < 20);

		// Then each turn 攻撃 and the first enemy; the gold and level-up panels are confirmed too.
		boolean allLeft = false;
		for (int f = 0; f < 12000 && GameState2.selectedIndex == 21; f++) {
			int state = BattleController.screenState;
			if (state == 100) {
				// Every enemy is down and has faded out.
				allLeft = units[0].phase2 <= 0 && units[1].phase2 <= 0 && units[2].phase2 <= 0
						&& units[0].knockoutTimer + units[1].knockoutTimer + units[2].knockoutTimer == 0;
			}
			if (state == 10 || state == 11 || state == 100 && allLeft || state == 102) {
				host.key("ok", 3);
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
		Field text = EventThread.class.getDeclaredField("text");
		text.setAccessible(true);
		assertTrue(until(() -> GameState2.selectedIndex == 5, 300));
		assertTrue(until(() -> {
			try {
				return ((String) text.get(GameState2.module)).startsWith("戦いが終わった。");
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 300));
	}

	@Test
	public void anAttackDealsItsDamageAndAGuardCutsItToFourNinths() throws Exception {
		newGame(); // the leader: attack 20, the sword's 8, weapon level 0 (45 %)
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

	@Test
	public void experienceRaisesTheLevelAtEachThresholdAndRampsTheStats() throws Exception {
		Character leader = newGame();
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
