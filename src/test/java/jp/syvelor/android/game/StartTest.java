/*
 * Starts the game to its title with saved preferences in place, then checks what the Activity set
 * up: orientation, full screen, a battery receiver, the loaded setting, the phase, the data, the
 * content view and the worker thread. A second test starts a new game, waits for the opening
 * message, and checks the stage, position and name of the first player.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostPlay {
	@Test
	public void startShowsTheTitle() throws Exception {
		// Settings an earlier run saved: BGM volume 2, last slot 3.
		Application app = RuntimeEnvironment.getApplication();
		// commit writes the preferences synchronously, so they are in place before title() starts
		// the Activity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sprefver", 2).putInt("000", 2).putInt("lastslot", 3).commit();
		title();

		AJ0015 activity = (AJ0015) GameState2.activity;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// FLAG_FULLSCREEN is one bit of the window flags, so it is masked out rather than
		// compared.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(Shadows.shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		// The saved "000" value of 2 appears in settings[0].
		assertEquals(2, GameState2.settings[0]);
		assertEquals(3, GameState2.phase);
		// The raw data: ch holds the two monsters of the catalog.
		assertEquals(2, GameState2.cellCount);
		// The game's view is the first child of the Activity's content frame.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GameView);
		assertTrue(GameState2.module.isAlive());
	}

	@Test
	public void newGameRunsTheOpeningScript() throws Exception {
		title();
		newGame();
		// Waits for both the shown flag and the message prefix, with 300 as the limit.
		waitFor(() -> GameState2.module.textShown && text().startsWith("ここはラゼルの街。"), 300);

		closeMessages();
		assertEquals(10, GameState2.stage);
		// After the opening, the first player stands at (16, 16) on stage 10.
		assertEquals(16, GameState2.players[0].gridX);
		assertEquals(16, GameState2.players[0].gridY);
		assertEquals("リオ", GameState2.players[0].name);
	}
}
