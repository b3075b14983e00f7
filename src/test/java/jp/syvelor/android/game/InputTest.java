/*
 * Drives input through the host: a key and touches on the pad move the title cursor, and the
 * on-screen OK button starts a game. It then checks each mapped key for the game code it posts,
 * the bit it holds and the paused flag, including two keys held at once and a repeated press.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputTest extends HostPlay {
	@Test
	public void keysAndThePadMoveTheTitleCursorAndTheOkButtonStartsAGame() throws Exception {
		title();
		press("down");
		// One press moves the title cursor, kept in cursors[0], down to row 1.
		assertEquals(1, GameSceneController.cursors[0]);

		// 854 x 480: the pad's centre is at (105, 334), the OK button at (773, 304) 50 x 50.
		hold(touch(105, 274), () -> GameSceneController.cursors[0] == 0, 300);
		// The hold above touched 60 pixels above the pad's centre (334 - 274) until the cursor was
		// back on row 0.
		assertEquals(0, GameSceneController.cursors[0]);
		// (798, 329) is the middle of the OK button: 773 + 25 and 304 + 25.
		hold(touch(798, 329), () -> GameState2.selectedIndex == 5, 300);
		assertEquals(5, GameState2.selectedIndex);
	}

	@Test
	public void eachKeyHoldsItsBitUntilReleasedAndARepeatPostsNothing() throws Exception {
		host.start();
		// key code, game code, held bit
		int[][] keys = { { KeyEvent.KEYCODE_DPAD_UP, 19, 1 }, { KeyEvent.KEYCODE_DPAD_DOWN, 20, 2 },
				{ KeyEvent.KEYCODE_DPAD_LEFT, 21, 4 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 22, 8 },
				{ KeyEvent.KEYCODE_DPAD_CENTER, 23, 16 }, { KeyEvent.KEYCODE_ENTER, 23, 16 }, { KeyEvent.KEYCODE_SPACE, 23, 16 },
				{ KeyEvent.KEYCODE_BACK, 4, 32 }, { KeyEvent.KEYCODE_DEL, 4, 32 }, { KeyEvent.KEYCODE_A, 29, 64 }, { KeyEvent.KEYCODE_BUTTON_Y, 29, 64 },
				{ KeyEvent.KEYCODE_S, 47, 128 }, { KeyEvent.KEYCODE_BUTTON_X, 47, 128 }, { KeyEvent.KEYCODE_BUTTON_L1, 102, 1024 },
				{ KeyEvent.KEYCODE_BUTTON_R1, 103, 2048 }, { KeyEvent.KEYCODE_D, 103, 2048 }, { KeyEvent.KEYCODE_MENU, 82, 4096 } };
		for (int[] k : keys) {
			key(KeyEvent.ACTION_DOWN, k[0]);
			// Each down posts the game code and leaves only its own bit in touchY; Enter, centre
			// and space share code 23 and bit 16.
			assertEquals(k[1], GameState2.pendingEvent);
			assertEquals(k[2], GameState2.touchY);
			assertTrue(GameState2.paused);
			key(KeyEvent.ACTION_UP, k[0]);
			assertEquals(0, GameState2.touchY);
			assertFalse(GameState2.paused);
		}
		// Back and the keys taken as Back stay in the game.
		assertFalse(GameState2.activity.isFinishing());

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(GameState2.consumeFlag(23));
		// A down event with repeat count 1 must not post 23 again.
		GameState2.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), 0, 1));
		assertFalse(GameState2.consumeFlag(23));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		// Releasing centre clears only its bit 16, so left's bit 4 stays and keeps paused set
		// until the last key is up.
		assertEquals(4, GameState2.touchY);
		assertTrue(GameState2.paused);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertFalse(GameState2.paused);
	}
}
