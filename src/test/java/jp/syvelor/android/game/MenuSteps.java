package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;
import jp.syvelor.android.host.GameHost;

/**
 * Steps the menu tests share: a new game from the title, the goblin of the town joining the party
 * (script 103), and the field menu opened from behind the licence check.
 */
final class MenuSteps {
	private MenuSteps() {
	}

	/** Runs frames until done holds; fails after maxFrames. */
	static void until(GameHost host, String what, BooleanSupplier done, int maxFrames) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == maxFrames) {
				throw new AssertionError("no " + what + " within " + maxFrames + " frames");
			}
			host.frames(1);
		}
	}

	/** Presses Enter every 30 frames until the script has ended and the field runs again. */
	static void closeMessages(GameHost host) throws Exception {
		for (int i = 0; GameState2.selectedIndex != 3; i++) {
			if (i == 40) {
				throw new AssertionError("the script did not end");
			}
			host.frames(30);
			if (GameState2.selectedIndex != 3) {
				host.key("ok", 3);
			}
		}
	}

	/** Waits for the title behind the loading bar (the licence check has answered), starts a new game and closes the opening. */
	static void newGame(GameHost host) throws Exception {
		until(host, "title menu", () -> GameSceneController.sceneId == 10, 1200);
		host.key("ok", 3);
		closeMessages(host);
	}

	/** One step on the field: the leader ends on (x, y). */
	static void walk(GameHost host, String key, int x, int y) throws Exception {
		host.key(key, 3);
		until(host, "step to " + x + "," + y, () -> GameState2.players[0].gridX == x && GameState2.players[0].gridY == y, 120);
	}

	/** From the start (16,16) to (9,19), then into the goblin at (8,19): it asks to join, Enter answers yes. */
	static void recruitGoblin(GameHost host) throws Exception {
		for (int y = 17; y <= 19; y++) {
			walk(host, "down", 16, y);
		}
		for (int x = 15; x >= 9; x--) {
			walk(host, "left", x, 19);
		}
		host.key("left", 3);
		until(host, "the goblin's question", () -> GameState2.selectedIndex == 5, 120);
		for (int i = 0; GameState2.players[1].turnState != 20; i++) {
			if (i == 20) {
				throw new AssertionError("the goblin did not join");
			}
			host.frames(30);
			host.key("ok", 3);
		}
		closeMessages(host);
	}

	/** The licence check has answered; the test leaves the state an allowing answer leaves, and Back opens the menu. */
	static void openMenu(GameHost host) throws Exception {
		GameState2.pendingKey = 0;
		host.key("back", 3);
		until(host, "menu", () -> GameState2.selectedIndex == 4 && GameMenu.screen == 0, 60);
	}

	/** Presses key n times. */
	static void press(GameHost host, String key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			host.key(key, 3);
		}
	}

	/** Moves the cursor with key n times and confirms: the menu shows screen. */
	static void choose(GameHost host, String key, int n, int screen) throws Exception {
		press(host, key, n);
		confirm(host, screen);
	}

	/** Enter: the menu shows screen. */
	static void confirm(GameHost host, int screen) throws Exception {
		host.key("ok", 3);
		assertEquals(screen, GameMenu.screen);
	}
}
