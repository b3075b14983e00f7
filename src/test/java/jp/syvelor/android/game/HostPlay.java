package jp.syvelor.android.game;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import jp.syvelor.android.host.GameHost;

/**
 * Plays the game through the host as a player would: the title, a new game, steps and the field
 * menu by keys. Each wait has a frame limit, so a broken job fails its test instead of hanging it.
 */
final class HostPlay {
	final GameHost host = new GameHost();

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(Condition condition, int limit) throws Exception {
		for (int i = 0; i < limit && !condition.holds(); i++) {
			host.frames(1);
		}
		assertTrue("condition not reached in " + limit + " frames", condition.holds());
	}

	void press(String key) throws Exception {
		host.key(key, 3);
	}

	/** Starts the game; the title menu shows once the loading bar ends (the licence check has answered). */
	void title() throws Exception {
		host.start();
		waitFor(HostPlay::titleMenu, 2000);
	}

	static boolean titleMenu() {
		return GameState2.selectedIndex == 1 && GameSceneController.sceneId == 10;
	}

	/** はじめから on the title: the opening script runs. */
	void newGame() throws Exception {
		press("ok");
		waitFor(() -> GameState2.selectedIndex == 5, 100);
	}

	/** Enter through the script's messages until the field takes input. */
	void toField() throws Exception {
		for (int i = 0; i < 20 && !fieldIdle(); i++) {
			host.frames(20);
			press("ok");
		}
		waitFor(HostPlay::fieldIdle, 300);
	}

	/** The field takes input: no fade, step, script or menu is running. */
	static boolean fieldIdle() throws Exception {
		Field phase = FieldMover.class.getDeclaredField("phase");
		phase.setAccessible(true);
		return GameState2.selectedIndex == 3 && phase.getInt(null) == 0;
	}

	/**
	 * One step from the idle field: the direction key (19 up, 20 down, 21 left, 22 right) is held
	 * until the step starts and released before it ends, whatever the worker's pace.
	 */
	void step(int code) throws Exception {
		waitFor(HostPlay::fieldIdle, 300);
		GameState2.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitFor(() -> !fieldIdle(), 100);
		GameState2.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		for (int i = 0; i < 1000 && GameState2.touchX != 0; i++) {
			Thread.sleep(1);
		}
		waitFor(HostPlay::fieldIdle, 300);
	}

	/** From the field: the menu (behind the licence check), its data command, then that command's entry. */
	void dataMenu(int entry) throws Exception {
		press("back");
		waitFor(() -> GameState2.selectedIndex == 4 && GameMenu.screen == 0, 100);
		press("up");
		press("ok");
		waitFor(() -> GameMenu.screen == 7, 100);
		for (int i = 0; i < entry; i++) {
			press("down");
		}
		press("ok");
		waitFor(() -> GameMenu.screen == 70 + entry, 100);
	}

	/** The text of the message the worker drew last. */
	static String shownText() throws Exception {
		Field text = EventThread.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(GameState2.module);
	}
}
