package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;

/**
 * Steps of the menu tests, played through HostPlay: a new game behind the licence check, the field
 * menu, moves between its screens, and the goblin of the town joining the party (script 103).
 */
final class MenuSteps {
	private MenuSteps() {
	}

	/** The title, then a new game on the field, behind the licence check: the test leaves the state an allowing answer leaves. */
	static void newGame(HostPlay play) throws Exception {
		play.title();
		GameState2.pendingKey = 0;
		play.newGame();
		play.toField();
	}

	/** Back on the field opens the menu on its command list. */
	static void openMenu(HostPlay play) throws Exception {
		play.press("back");
		play.waitFor(() -> GameState2.selectedIndex == 4 && GameMenu.screen == 0, 100);
	}

	/** Moves the cursor with key n times and confirms: the menu shows screen. */
	static void choose(HostPlay play, String key, int n, int screen) throws Exception {
		for (int i = 0; i < n; i++) {
			play.press(key);
		}
		confirm(play, screen);
	}

	/** Enter: the menu shows screen. */
	static void confirm(HostPlay play, int screen) throws Exception {
		play.press("ok");
		assertEquals(screen, GameMenu.screen);
	}

	/**
	 * A new game in which the goblin joins: from the start (16,16) to (23,20), then into the goblin
	 * at (24,20), which asks to join; Enter answers yes. Then the menu opens. Gives the goblin.
	 */
	static Character goblinJoins(HostPlay play) throws Exception {
		newGame(play);
		for (int i = 0; i < 4; i++) {
			play.step(20);
		}
		for (int i = 0; i < 7; i++) {
			play.step(22);
		}
		play.press("right");
		play.waitFor(() -> GameState2.selectedIndex == 5, 100);
		// Enter every 30 frames while the script runs: yes, then its message. Facing the goblin,
		// one more Enter on the field would ask again.
		for (int i = 0; i < 20 && GameState2.selectedIndex == 5; i++) {
			play.host.frames(30);
			if (GameState2.selectedIndex == 5) {
				play.press("ok");
			}
		}
		play.waitFor(HostPlay::fieldIdle, 300);
		assertEquals(20, GameState2.players[1].turnState);
		openMenu(play);
		return GameState2.players[1];
	}
}
