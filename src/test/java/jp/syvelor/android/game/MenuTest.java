package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import java.util.Arrays;
import jp.syvelor.android.els3.EffectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The field menu (GameMenu) and the catalogs of the title (GameSceneController). The menu
 * lies behind the licence check: once it has answered, the test sets pendingKey 0. Suspend (72,
 * 77) is SaveTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends HostPlay {
	/** A new game, then the menu opened in the town. */
	private void menu() throws Exception {
		onTheField();
		openMenu();
	}

	/** The menu, with the leader hurt in a fight (30 of 80 HP). */
	private void hurtLeader() throws Exception {
		menu();
		leader.knockoutTimer = 30;
	}

	@Test
	public void aHealingItemIsUsedOnTheLeader() throws Exception {
		hurtLeader();
		GameState2.flags[1] = 2;     // two 回復薬 in the bag
		choose("down", 4, 5);        // 道具
		confirm(51);                 // 消耗品, on 回復薬
		confirm(55);                 // whom?
		key(KeyEvent.ACTION_DOWN, 23);
		host.frames(1);
		assertEquals(56, GameMenu.screen);
		assertTrue("the heal burst shows", Arrays.stream(EffectManager.effects).anyMatch(e -> e.kind != 0 && e.ticks == 9));
		key(KeyEvent.ACTION_UP, 23);
		assertTrue(leader.knockoutTimer >= 75 && leader.knockoutTimer <= 80);  // 50, spread 5, up to max HP
		assertEquals(1, GameState2.flags[1]);
		host.frames(10);             // keys count 100 ms after the use
		confirm(55);                 // one left: whom next?
		for (int i = 0; i < 3; i++) {
			press("back");
		}
		assertEquals(0, GameMenu.screen);
		press("back");
		assertEquals(3, GameState2.selectedIndex);
	}

	@Test
	public void theLeaderCastsHealOnHimself() throws Exception {
		hurtLeader();
		choose("down", 3, 4);        // 魔法: who casts
		confirm(40);                 // the leader: ヒール
		confirm(41);                 // whom?
		confirm(42);
		assertEquals(17, leader.spCurrent);
		assertTrue(leader.knockoutTimer > 30);
		host.frames(10);
		confirm(41);                 // MP left for another cast
		press("back");
		press("back");
		assertEquals(4, GameMenu.screen);
	}

	@Test
	public void equippingArmourRaisesDefence() throws Exception {
		menu();
		GameState2.messages[2] = 1;  // a レザーアーマー from the shop
		confirm(1);                  // 装備: whose
		confirm(10);                 // the leader's status and equipment
		int defence = leader.scoreB[1];
		choose("down", 1, 11);       // the armour row
		choose("down", 1, 10);       // from 装備を外す to the armour
		assertEquals(2, leader.slotAux[1]);
		assertEquals(defence + 4, leader.scoreB[1]);
		assertEquals(0, GameState2.messages[2]);
		press("back");
		press("back");
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void partyOrderSwapsAndFormationCycles() throws Exception {
		Character goblin = goblinJoins();
		choose("down", 1, 2);        // 並び替え, on slot 1
		press("ok");                 // the goblin, then the empty slot 2
		press("ok");
		waitFor(() -> GameMenu.screen == 2 && GameState2.players[2] == goblin, 120);
		assertTrue(GameState2.players[1].turnState < 0);
		press("back");
		choose("down", 1, 3);        // 隊列, on the leader
		press("ok");
		assertEquals(2, GameState2.players[0].formation);  // front -> back
		press("back");
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void optionsChangeSettingsAndAreSaved() throws Exception {
		menu();
		choose("down", 5, 6);        // 設定
		for (int i = 0; i < 3; i++) {
			press("down");           // 移動速度, MID
		}
		press("right");
		assertEquals(2, GameState2.settings[3]);
		press("back");
		assertEquals(0, GameMenu.screen);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameState2.activity);
		assertEquals(2, prefs.getInt("003", -1));
	}

	@Test
	public void settingsRoundTripThroughPreferences() throws Exception {
		host.start();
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
		onTheField();
		// Half of the free space is taken meanwhile. (The battery it shows: StatusTest.)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 17, 1 << 17);
		dataMenu(0);
		assertEquals(512, SystemStatus.storageFreeMb);
		press("back");
		assertEquals(7, GameMenu.screen);
	}

	@Test
	public void messageLogKeepsTheLineSavedWithA() throws Exception {
		newGameAllowed();
		// Enter every 30 frames until the leader's line is shown in full, then A keeps it.
		for (int i = 0; GameState2.touchPos[0] != 15; i++) {
			assertTrue("the leader speaks", i < 40);
			host.frames(30);
			if (GameState2.touchPos[0] != 15) {
				press("ok");
			}
		}
		press("a");
		closeMessages();
		dataMenu(1);
		assertEquals(1, GameMenu.cursors[5]);
		assertEquals(0, GameState2.shortTable[1]);  // spoken by the leader
		press("back");
		assertEquals(7, GameMenu.screen);
	}

	@Test
	public void quitEndsTheGame() throws Exception {
		onTheField();
		dataMenu(4);                 // 終了, on いいえ
		press("up");
		ExitTrap.install();
		assertThrows(ExitTrap.Exited.class, () -> {
			press("ok");
			host.frames(60);
		});
		assertEquals(-1, GameState2.selectedIndex);
	}

	@Test
	public void catalogsOpenFromTheTitle() throws Exception {
		title();
		for (int i = 0; i < 3; i++) {
			press("down");
		}
		press("ok");                 // 仲間魔物図鑑: goblin, bat
		waitFor(() -> GameSceneController.cursors[4] == 1, 120);
		press("right");
		press("right");
		assertEquals(1, GameSceneController.cursors[2]);
		press("back");
		assertEquals(10, GameSceneController.sceneId);
		press("down");
		press("ok");                 // 合成アイテム図鑑
		waitFor(() -> GameSceneController.sceneId == 70 && GameSceneController.cursors[4] == 1, 120);
		press("back");
		assertEquals(10, GameSceneController.sceneId);
	}
}
