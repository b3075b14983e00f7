package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.host.GameHost;
import org.junit.After;

/**
 * The tests play the game through the host as a player would: the title, a new game (in the town
 * of stage 10 at (16, 16)), steps by keys or the touch pad, the messages and choices of a script,
 * the field menu. Each wait has a frame limit, so a broken job fails its test instead of hanging it.
 */
public abstract class HostPlay {
	static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Sends an input's action: 0 down, 1 up (KeyEvent and MotionEvent agree). */
	interface Input {
		void send(int action) throws Exception;
	}

	GameHost host = new GameHost();
	Character leader;

	/** Removes ExitTrap if a test installed it, and stops the worker of a started game. */
	@After
	public void stopGame() throws Exception {
		ExitTrap.remove();
		if (GameState2.module != null) {
			host.stop();
		}
	}

	void waitFor(Condition condition, int limit) throws Exception {
		for (int i = 0; i < limit && !condition.holds(); i++) {
			host.frames(1);
		}
		assertTrue("condition not reached in " + limit + " frames", condition.holds());
	}

	/** Holds the input until done holds, for limit frames at most, then lets go. */
	void hold(Input input, Condition done, int limit) throws Exception {
		input.send(0);
		for (int i = 0; i < limit; i++) {
			host.frames(1);
			if (done.holds()) {
				break;
			}
		}
		input.send(1);
	}

	void press(String key) throws Exception {
		host.key(key, 3);
	}

	/** A key event straight to the Activity, without frames. */
	static void key(int action, int code) {
		GameState2.activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** A touch at (x, y) on the game's view. */
	static Input touch(float x, float y) {
		View view = ((ViewGroup) GameState2.activity.findViewById(android.R.id.content)).getChildAt(0);
		long down = SystemClock.uptimeMillis();
		return action -> view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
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
		leader = GameState2.players[0];
	}

	/** The title, then a new game, behind the licence check: the test leaves the state the checker's allowing answer leaves. */
	void newGameAllowed() throws Exception {
		title();
		GameState2.pendingKey = 0;
		newGame();
	}

	/** A new game behind the licence check, its opening closed: the field takes input. */
	void onTheField() throws Exception {
		newGameAllowed();
		closeMessages();
	}

	/** The field takes input: no fade, step, script, shop or menu is running. */
	static boolean fieldIdle() throws Exception {
		Field phase = FieldMover.class.getDeclaredField("phase");
		phase.setAccessible(true);
		return GameState2.selectedIndex == 3 && phase.getInt(null) == 0;
	}

	/** The leader stands on (x, y) of stage. */
	void assertAt(int stage, int x, int y) {
		assertEquals("stage", stage, GameState2.stage);
		assertEquals("x", x, leader.gridX);
		assertEquals("y", y, leader.gridY);
	}

	/** One step (or a bump) by a direction key. */
	void step(int code) throws Exception {
		walk(action -> key(action, code), code == DOWN ? 0 : code == UP ? 1 : code == LEFT ? 2 : 3);
	}

	/** One step by touching the middle of the pad's arrow (pad rows 0..3: up, down, left, right). */
	void touchStep(int arrow) throws Exception {
		int[] r = Graphics.spriteRects[GameState2.screenMode * 8 + arrow];
		walk(touch(Graphics.mapBaseX + (r[0] + r[2] / 2) * Graphics.unitScale / 1000, (r[1] + r[3] / 2) * Graphics.unitScale / 1000),
				new int[] {1, 0, 2, 3}[arrow]);
	}

	/**
	 * From the idle field, holds the input until the leader's step starts (or a script or another
	 * scene takes over, or the way is blocked: the held direction reached the field, which only
	 * turned him), then lets go and lets the step end. Facings 0..3 are down, up, left, right.
	 */
	private void walk(Input input, int facing) throws Exception {
		waitFor(HostPlay::fieldIdle, 300);
		int x = leader.gridX, y = leader.gridY, held = new int[] {2, 1, 4, 8}[facing];
		int[] turned = {0};
		hold(input, () -> leader.moveOffsetX != 0 || leader.moveOffsetY != 0 || leader.gridX != x || leader.gridY != y
				|| !fieldIdle() || (leader.gridZ == facing && (GameState2.touchX & held) != 0 && ++turned[0] > 2), 120);
		waitFor(() -> GameState2.selectedIndex != 3 || fieldIdle(), 120);
	}

	/** The slot of the script's open message (kind 3) or yes/no choice (8), or -1. */
	static int messageSlot() {
		for (int i = 0; i < 8; i++) {
			if (ScriptRunner.slotState[i][0] == 3 || ScriptRunner.slotState[i][0] == 8) {
				return i;
			}
		}
		return -1;
	}

	static boolean messageOpen() {
		return messageSlot() >= 0;
	}

	/** The text of the last message, as the worker drew it. */
	static String text() throws Exception {
		Field text = EventThread.class.getDeclaredField("text");
		text.setAccessible(true);
		return ((String) text.get(GameState2.module)).split("~")[0];
	}

	/** Waits for the script's message or choice and answers it with Enter (the first may only show the whole text). */
	void closeMessage() throws Exception {
		waitFor(HostPlay::messageOpen, 600);
		int slot = messageSlot();
		int kind = ScriptRunner.slotState[slot][0];
		long opened = ScriptRunner.slotTime[slot][0];
		for (int i = 0; i < 20 && ScriptRunner.slotState[slot][0] == kind && ScriptRunner.slotTime[slot][0] == opened; i++) {
			press("ok");
			host.frames(3);
		}
	}

	/** Closes the messages of the running script until it hands over to the field or another scene. */
	void closeMessages() throws Exception {
		waitFor(() -> GameState2.selectedIndex == 5, 300);
		while (GameState2.selectedIndex == 5) {
			waitFor(() -> messageOpen() || GameState2.selectedIndex != 5, 600);
			if (messageOpen()) {
				closeMessage();
			}
		}
		waitFor(() -> GameState2.selectedIndex != 3 || fieldIdle(), 300);
	}

	/** Moves the cursor of the open yes/no choice to no (a key counts once the text is fully shown). */
	void chooseNo() throws Exception {
		waitFor(HostPlay::messageOpen, 600);
		for (int i = 0; i < 20 && choice() != 1; i++) {
			press("down");
			host.frames(3);
		}
	}

	/** The cursor of the open yes/no choice: 0 yes, 1 no; -1 without a choice. */
	private static int choice() {
		int slot = messageSlot();
		return slot >= 0 && ScriptRunner.slotState[slot][0] == 8 ? ScriptRunner.slotState[slot][6] : -1;
	}

	/** Back on the field opens the menu on its command list. */
	void openMenu() throws Exception {
		press("back");
		waitFor(() -> GameState2.selectedIndex == 4 && GameMenu.screen == 0, 100);
	}

	/** Moves the menu's cursor with key n times and confirms: the menu shows screen. */
	void choose(String key, int n, int screen) throws Exception {
		for (int i = 0; i < n; i++) {
			press(key);
		}
		confirm(screen);
	}

	/** Enter: the menu shows screen. */
	void confirm(int screen) throws Exception {
		press("ok");
		waitFor(() -> GameMenu.screen == screen, 100);
	}

	/** From the field: the menu (behind the licence check), its data command, then that command's entry. */
	void dataMenu(int entry) throws Exception {
		openMenu();
		choose("up", 1, 7);
		choose("down", entry, 70 + entry);
	}

	/**
	 * A new game in which the goblin joins: from the start (16,16) to (23,20), then into the goblin
	 * at (24,20), which asks to join; Enter answers yes. Then the menu opens. Gives the goblin.
	 */
	Character goblinJoins() throws Exception {
		onTheField();
		for (int i = 0; i < 4; i++) {
			step(DOWN);
		}
		for (int i = 0; i < 8; i++) {
			step(RIGHT);
		}
		closeMessages();
		assertEquals(20, GameState2.players[1].turnState);
		openMenu();
		return GameState2.players[1];
	}
}
