package jp.syvelor.android.game;

import static jp.syvelor.android.game.MenuSteps.choose;
import static jp.syvelor.android.game.MenuSteps.confirm;
import static jp.syvelor.android.game.MenuSteps.goblinJoins;
import static jp.syvelor.android.game.MenuSteps.newGame;
import static jp.syvelor.android.game.MenuSteps.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import java.util.Arrays;
import jp.syvelor.android.els3.EffectManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 9, the field menu (GameMenu) and the catalogs of the title (GameSceneController). The menu
 * lies behind the licence check: once it has answered, the test sets pendingKey 0. Suspend (72,
 * 77) is SaveTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final HostPlay play = new HostPlay();

	@After
	public void stop() throws Exception {
		ExitTrap.remove();
		play.host.stop();
	}

	/** A new game, then the menu opened in the town. */
	private void menu() throws Exception {
		newGame(play);
		openMenu(play);
	}

	/** The menu, with the leader hurt in a fight (30 of 80 HP). */
	private Character hurtLeader() throws Exception {
		menu();
		GameState2.players[0].knockoutTimer = 30;
		return GameState2.players[0];
	}

	@Test
	public void aHealingItemIsUsedOnTheLeader() throws Exception {
		Character leader = hurtLeader();
		GameState2.flags[1] = 2;     // two 回復薬 in the bag
		choose(play, "down", 4, 5);  // 道具
		confirm(play, 51);           // 消耗品, on 回復薬
		confirm(play, 55);           // whom?
		GameState2.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 23));
		play.host.frames(1);
		assertEquals(56, GameMenu.screen);
		assertTrue("the heal burst shows", Arrays.stream(EffectManager.effects).anyMatch(e -> e.kind != 0 && e.ticks == 9));
		GameState2.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 23));
		assertTrue(leader.knockoutTimer >= 75 && leader.knockoutTimer <= 80);  // 50, spread 5, up to max HP
		assertEquals(1, GameState2.flags[1]);
		play.host.frames(10);        // keys count 100 ms after the use
		confirm(play, 55);           // one left: whom next?
		for (int i = 0; i < 3; i++) {
			play.press("back");
		}
		assertEquals(0, GameMenu.screen);
		play.press("back");
		assertEquals(3, GameState2.selectedIndex);
	}

	@Test
	public void theLeaderCastsHealOnHimself() throws Exception {
		Character leader = hurtLeader();
		choose(play, "down", 3, 4);  // 魔法: who casts
		confirm(play, 40);           // the leader: ヒール
		confirm(play, 41);           // whom?
		confirm(play, 42);
		assertEquals(17, leader.spCurrent);
		assertTrue(leader.knockoutTimer > 30);
		play.host.frames(10);
		confirm(play, 41);           // MP left for another cast
		play.press("back");
		play.press("back");
		assertEquals(4, GameMenu.screen);
	}

	@Test
	public void equippingArmourRaisesDefence() throws Exception {
		menu();
		Character leader = GameState2.players[0];
		GameState2.messages[2] = 1;  // a レザーアーマー from the shop
		confirm(play, 1);            // 装備: whose
		confirm(play, 10);           // the leader's status and equipment
		int defence = leader.scoreB[1];
		choose(play, "down", 1, 11); // the armour row
		choose(play, "down", 1, 10); // from 装備を外す to the armour
		assertEquals(2, leader.slotAux[1]);
		assertEquals(defence + 4, leader.scoreB[1]);
		assertEquals(0, GameState2.messages[2]);
		play.press("back");
		play.press("back");
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void partyOrderSwapsAndFormationCycles() throws Exception {
		Character goblin = goblinJoins(play);
		choose(play, "down", 1, 2);  // 並び替え, on slot 1
		play.press("ok");            // the goblin, then the empty slot 2
		play.press("ok");
		play.waitFor(() -> GameMenu.screen == 2 && GameState2.players[2] == goblin, 120);
		assertTrue(GameState2.players[1].turnState < 0);
		play.press("back");
		choose(play, "down", 1, 3);  // 隊列, on the leader
		play.press("ok");
		assertEquals(2, GameState2.players[0].formation);  // front -> back
		play.press("back");
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void optionsChangeSettingsAndAreSaved() throws Exception {
		menu();
		choose(play, "down", 5, 6);  // 設定
		for (int i = 0; i < 3; i++) {
			play.press("down");      // 移動速度, MID
		}
		play.press("right");
		assertEquals(2, GameState2.settings[3]);
		play.press("back");
		assertEquals(0, GameMenu.screen);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameState2.activity);
		assertEquals(2, prefs.getInt("003", -1));
	}

	@Test
	public void settingsRoundTripThroughPreferences() throws Exception {
		play.host.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameState2.activity);
		GameState2.settings[0] = 7;
		GameState2.settings[8] = 1;
		GameState2.phase = 5;
		Prefs.save();
		Arrays.fill(GameState2.settings, 0);
		GameState2.phase = 0;
		Prefs.load();
		assertEquals(7, GameState2.settings[0]);
		assertEquals(1, GameState2.settings[8]);
		assertEquals(5, GameState2.phase);

		// A store of another layout is not read: the settings in memory replace it.
		prefs.edit().putInt("sprefver", 1).putInt("000", 2).commit();
		Prefs.load();
		assertEquals(7, GameState2.settings[0]);
		assertEquals(7, prefs.getInt("000", -1));
		assertEquals(2, prefs.getInt("sprefver", -1));
	}

	@Test
	public void informationReadsTheStorageAgain() throws Exception {
		newGame(play);
		// Half of the free space is taken meanwhile. (The battery it shows: StatusTest.)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 17, 1 << 17);
		play.dataMenu(0);
		assertEquals(512, SystemStatus.storageFreeMb);
		play.press("back");
		assertEquals(7, GameMenu.screen);
	}

	@Test
	public void messageLogKeepsTheLineSavedWithA() throws Exception {
		play.title();
		GameState2.pendingKey = 0;
		play.newGame();
		// Enter every 30 frames until the leader's line is shown in full, then A keeps it.
		for (int i = 0; GameState2.touchPos[0] != 15; i++) {
			assertTrue("the leader speaks", i < 40);
			play.host.frames(30);
			if (GameState2.touchPos[0] != 15) {
				play.press("ok");
			}
		}
		play.press("a");
		play.toField();
		play.dataMenu(1);
		assertEquals(1, GameMenu.cursors[5]);
		assertEquals(0, GameState2.shortTable[1]);  // spoken by the leader
		play.press("back");
		assertEquals(7, GameMenu.screen);
	}

	@Test
	public void quitEndsTheGame() throws Exception {
		newGame(play);
		play.dataMenu(4);            // 終了, on いいえ
		play.press("up");
		ExitTrap.install();
		assertThrows(ExitTrap.Exited.class, () -> {
			play.press("ok");
			play.host.frames(60);
		});
		assertEquals(-1, GameState2.selectedIndex);
	}

	@Test
	public void catalogsOpenFromTheTitle() throws Exception {
		play.title();
		for (int i = 0; i < 3; i++) {
			play.press("down");
		}
		play.press("ok");            // 仲間魔物図鑑: goblin, bat
		play.waitFor(() -> GameSceneController.cursors[4] == 1, 120);
		play.press("right");
		play.press("right");
		assertEquals(1, GameSceneController.cursors[2]);
		play.press("back");
		assertEquals(10, GameSceneController.sceneId);
		play.press("down");
		play.press("ok");            // 合成アイテム図鑑
		play.waitFor(() -> GameSceneController.sceneId == 70 && GameSceneController.cursors[4] == 1, 120);
		play.press("back");
		assertEquals(10, GameSceneController.sceneId);
	}
}
