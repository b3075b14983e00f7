package jp.syvelor.android.game;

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
import org.junit.Before;

/**
 * The tests of the field, its scripts and shops begin here: each test plays a new game, from the
 * town of stage 10 at (16, 16), through the host as a player would. The helpers step by keys or
 * the touch pad and answer the messages and choices of a script; each wait has a frame limit, so a
 * broken job fails its test instead of hanging it.
 */
public abstract class FieldPlay {
	static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22, OK = 23, BACK = 4;

	interface Condition {
		boolean holds() throws Exception;
	}

	interface Input {
		void send(int action) throws Exception;
	}

	final GameHost host = new GameHost();
	Character leader;

	/** Starts the game and, from the title (the licence check has answered), a new game. */
	@Before
	public void newGame() throws Exception {
		host.start();
		waitFor(() -> GameSceneController.sceneId == 10, 3000);
		// The state the checker's allowing answer leaves; the stand-in has refused.
		GameState2.pendingKey = 0;
		press(OK);
		closeMessages();
		leader = GameState2.players[0];
	}

	@After
	public void stopGame() throws Exception {
		host.stop();
	}

	void waitFor(Condition condition, int limit) throws Exception {
		for (int i = 0; i < limit && !condition.holds(); i++) {
			host.frames(1);
		}
		assertTrue("not reached in " + limit + " frames", condition.holds());
	}

	/** Presses a key and gives the game a few frames to take it. */
	void press(int code) throws Exception {
		host.key(Integer.toString(code), 3);
		host.frames(5);
	}

	/** The field takes input: no fade, step, script, shop or menu is running. */
	static boolean fieldIdle() throws Exception {
		Field phase = FieldMover.class.getDeclaredField("phase");
		phase.setAccessible(true);
		return GameState2.selectedIndex == 3 && phase.getInt(null) == 0;
	}

	/** One step (or a bump) by a direction key. */
	void step(int code) throws Exception {
		walk(action -> GameState2.activity.dispatchKeyEvent(new KeyEvent(action, code)),
				code == DOWN ? 0 : code == UP ? 1 : code == LEFT ? 2 : 3);
	}

	/** One step by touching the middle of the pad's arrow (pad rows 0..3: up, down, left, right). */
	void touchStep(int arrow) throws Exception {
		int[] r = Graphics.spriteRects[GameState2.screenMode * 8 + arrow];
		float x = Graphics.mapBaseX + (r[0] + r[2] / 2) * Graphics.unitScale / 1000;
		float y = (r[1] + r[3] / 2) * Graphics.unitScale / 1000;
		View view = ((ViewGroup) GameState2.activity.findViewById(android.R.id.content)).getChildAt(0);
		long down = SystemClock.uptimeMillis();
		walk(action -> view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)),
				new int[] {1, 0, 2, 3}[arrow]);
	}

	/**
	 * From the idle field, holds the input until the leader's step starts (or a script or another
	 * scene takes over, or the way is blocked: the held direction reached the field, which only
	 * turned him), then lets go and lets the step end. Input actions: 0 down, 1 up (KeyEvent and
	 * MotionEvent agree). Facings 0..3 are down, up, left, right.
	 */
	private void walk(Input input, int facing) throws Exception {
		waitFor(FieldPlay::fieldIdle, 300);
		int x = leader.gridX, y = leader.gridY, held = new int[] {2, 1, 4, 8}[facing];
		input.send(0);
		for (int i = 0, turned = 0; i < 120; i++) {
			host.frames(1);
			if (leader.moveOffsetX != 0 || leader.moveOffsetY != 0 || leader.gridX != x || leader.gridY != y
					|| !fieldIdle() || (leader.gridZ == facing && (GameState2.touchX & held) != 0 && ++turned > 2)) {
				break;
			}
		}
		input.send(1);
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
		waitFor(FieldPlay::messageOpen, 600);
		int slot = messageSlot();
		int kind = ScriptRunner.slotState[slot][0];
		long opened = ScriptRunner.slotTime[slot][0];
		for (int i = 0; i < 20 && ScriptRunner.slotState[slot][0] == kind && ScriptRunner.slotTime[slot][0] == opened; i++) {
			press(OK);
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
		waitFor(FieldPlay::messageOpen, 600);
		for (int i = 0; i < 20 && choice() != 1; i++) {
			press(DOWN);
			host.frames(3);
		}
	}

	/** The cursor of the open yes/no choice: 0 yes, 1 no; -1 without a choice. */
	private static int choice() {
		int slot = messageSlot();
		return slot >= 0 && ScriptRunner.slotState[slot][0] == 8 ? ScriptRunner.slotState[slot][6] : -1;
	}
}
