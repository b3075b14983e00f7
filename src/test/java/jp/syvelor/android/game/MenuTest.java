package jp.syvelor.android.game;

import static jp.syvelor.android.game.MenuSteps.choose;
import static jp.syvelor.android.game.MenuSteps.confirm;
import static jp.syvelor.android.game.MenuSteps.newGame;
import static jp.syvelor.android.game.MenuSteps.openMenu;
import static jp.syvelor.android.game.MenuSteps.press;
import static jp.syvelor.android.game.MenuSteps.recruitGoblin;
import static jp.syvelor.android.game.MenuSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import java.util.Arrays;
import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.host.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 9, the field menu (GameMenu) and the catalogs of the title (GameSceneController). The menu
 * lies behind the licence check: once it has answered, the test sets pendingKey 0.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final GameHost host = new GameHost();

	@After
	public void stop() throws Exception {
		ExitTrap.remove();
		host.stop();
	}

	/** A new game, then the menu opened in the town. */
	private void menu() throws Exception {
		host.start();
		newGame(host);
		openMenu(host);
	}

	/** The menu's システム command: 0 information, 1 message log, 2 suspend, 3 title, 4 quit. */
	private void system(String key, int n, int screen) throws Exception {
		choose(host, "up", 1, 7);
		choose(host, key, n, screen);
	}

	/** Enter ends the game: AJ0015.onDestroy's System.exit comes within maxFrames. */
	private void enterEndsTheGame(int maxFrames) throws Exception {
		ExitTrap.install();
		try {
			host.key("ok", 3);
			until(host, "the exit", () -> false, maxFrames);
		} catch (ExitTrap.Exited e) {
			assertEquals(0, e.status);
		}
		assertEquals(-1, GameState2.selectedIndex);
	}

	@Test
	public void aHealingItemIsUsedOnTheLeader() throws Exception {
		menu();
		Character leader = GameState2.players[0];
		leader.knockoutTimer = 30;  // hurt in a fight
		GameState2.flags[1] = 2;    // two 回復薬 in the bag
		choose(host, "down", 4, 5);  // 道具
		confirm(host, 51);           // 消耗品, on 回復薬
		confirm(host, 55);           // whom?
		GameState2.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 23));
		host.frames(1);
		assertEquals(56, GameMenu.screen);
		assertTrue("the heal burst shows", Arrays.stream(EffectManager.effects).anyMatch(e -> e.kind != 0 && e.ticks == 9));
		GameState2.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 23));
		assertTrue(leader.knockoutTimer >= 75 && leader.knockoutTimer <= 80);  // 50, spread 5, up to max HP
		assertEquals(1, GameState2.flags[1]);
		host.frames(10);             // keys count 100 ms after the use
		confirm(host, 55);           // one left: whom next?
		press(host, "back", 3);
		assertEquals(0, GameMenu.screen);
		host.key("back", 3);
		assertEquals(3, GameState2.selectedIndex);
	}

	@Test
	public void theLeaderCastsHealOnHimself() throws Exception {
		menu();
		Character leader = GameState2.players[0];
		leader.knockoutTimer = 30;
		choose(host, "down", 3, 4);  // 魔法: who casts
		confirm(host, 40);           // the leader: ヒール
		confirm(host, 41);           // whom?
		confirm(host, 42);
		assertEquals(17, leader.spCurrent);
		assertTrue(leader.knockoutTimer > 30);
		host.frames(10);
		confirm(host, 41);           // MP left for another cast
		press(host, "back", 3);
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void equippingArmourRaisesDefence() throws Exception {
		menu();
		Character leader = GameState2.players[0];
		GameState2.messages[2] = 1;  // a レザーアーマー from the shop
		confirm(host, 1);            // 装備: whose
		confirm(host, 10);           // the leader's status and equipment
		int defence = leader.scoreB[1];
		choose(host, "down", 1, 11); // the armour row
		choose(host, "down", 1, 10); // from 装備を外す to the armour
		assertEquals(2, leader.slotAux[1]);
		assertEquals(defence + 4, leader.scoreB[1]);
		assertEquals(0, GameState2.messages[2]);
		press(host, "back", 2);
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void partyOrderSwapsAndFormationCycles() throws Exception {
		host.start();
		newGame(host);
		recruitGoblin(host);
		Character goblin = GameState2.players[1];
		openMenu(host);
		choose(host, "down", 1, 2);  // 並び替え, on slot 1
		press(host, "ok", 2);        // the goblin, then the empty slot 2
		until(host, "the swap", () -> GameMenu.screen == 2 && GameState2.players[2] == goblin, 120);
		assertTrue(GameState2.players[1].turnState < 0);
		host.key("back", 3);
		choose(host, "down", 1, 3);  // 隊列, on the leader
		host.key("ok", 3);
		assertEquals(2, GameState2.players[0].formation);  // front -> back
		host.key("back", 3);
		assertEquals(0, GameMenu.screen);
	}

	@Test
	public void optionsChangeSettingsAndAreSaved() throws Exception {
		menu();
		choose(host, "down", 5, 6);  // 設定
		press(host, "down", 3);      // 移動速度, MID
		host.key("right", 3);
		assertEquals(2, GameState2.settings[3]);
		host.key("back", 3);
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
	public void informationShowsBatteryAndStorage() throws Exception {
		menu();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
		battery.putExtra("level", 50);
		battery.putExtra("scale", 100);
		GameState2.activity.sendBroadcast(battery);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 17, 1 << 17);
		system("down", 0, 70);
		assertEquals(50, SystemStatus.batteryLevel);
		assertEquals(1, SystemStatus.batteryState);
		assertEquals(16, Graphics.gaugeValue);
		assertEquals(512, SystemStatus.storageFreeMb);  // read again on opening
		host.key("back", 3);
		assertEquals(7, GameMenu.screen);
	}

	@Test
	public void messageLogKeepsTheLineSavedWithA() throws Exception {
		host.start();
		until(host, "title menu", () -> GameSceneController.sceneId == 10, 1200);
		host.key("ok", 3);
		for (int i = 1; GameState2.touchPos[0] != 15; i++) {  // the leader's line, shown in full
			if (i > 1200) {
				throw new AssertionError("the leader did not speak");
			}
			host.frames(1);
			if (i % 30 == 0 && GameState2.touchPos[0] != 15) {
				host.key("ok", 3);
			}
		}
		host.key("a", 3);
		MenuSteps.closeMessages(host);
		openMenu(host);
		system("down", 1, 71);
		assertEquals(1, GameMenu.cursors[5]);
		assertEquals(0, GameState2.shortTable[1]);  // spoken by the leader
		host.key("back", 3);
		assertEquals(7, GameMenu.screen);
	}

	@Test
	public void suspendSavesAndEndsTheGame() throws Exception {
		menu();
		system("down", 2, 72);
		enterEndsTheGame(600);       // after the save of the worker
		assertTrue(GameState2.context.getFileStreamPath("aj0015suspend.bin").length() > 1);
	}

	@Test
	public void quitEndsTheGame() throws Exception {
		menu();
		system("up", 1, 74);         // 終了, on いいえ
		host.key("up", 3);
		enterEndsTheGame(60);
	}

	@Test
	public void catalogsOpenFromTheTitle() throws Exception {
		host.start();
		until(host, "title menu", () -> GameSceneController.sceneId == 10, 1200);
		press(host, "down", 3);
		host.key("ok", 3);           // 仲間魔物図鑑: goblin, bat
		until(host, "the merged saves", () -> GameSceneController.cursors[4] == 1, 120);
		press(host, "right", 2);
		assertEquals(1, GameSceneController.cursors[2]);
		host.key("back", 3);
		assertEquals(10, GameSceneController.sceneId);
		host.key("down", 3);
		host.key("ok", 3);           // 合成アイテム図鑑
		until(host, "the merged saves", () -> GameSceneController.cursors[4] == 1, 120);
		assertEquals(70, GameSceneController.sceneId);
		host.key("back", 3);
		assertEquals(10, GameSceneController.sceneId);
	}
}
