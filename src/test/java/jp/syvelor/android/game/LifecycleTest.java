/*
 * Takes the activity through pause, resume and destroy. Pause must end every sound-effect player
 * the first resume made and set every texture id to -1, and resume must make one new player per
 * effect and reload textures. Destroy must exit with status 0, stop the worker and leave no music
 * playing.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.SoundPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest extends HostPlay {
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Test
	public void pauseReleasesSoundsAndTexturesResumeReloadsThemDestroyStopsTheWorker() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host.start();
		// Copied now, so the players resume makes later are not counted among these.
		List<ShadowMediaPlayer> effects = List.copyOf(players); // loaded by the first onResume
		assertEquals(SoundPlayer.seIds.length, effects.size());
		waitFor(() -> SoundPlayer.currentBgm == 12, 600);

		host.pause();
		assertTrue(effects.stream().allMatch(p -> p.getState() == State.END));
		assertTrue(Arrays.stream(Graphics.textureIds).allMatch(id -> id == -1));

		// Counted before resume, so the check after it sees exactly one new player per effect.
		int made = players.size();
		host.resume(); // the next frame has a new surface
		assertEquals(made + effects.size(), players.size());
		assertNotEquals(-1, Graphics.textureIds[2]); // digits
		assertNotEquals(-1, Graphics.textureIds[9]); // the title picture

		EventThread worker = GameState2.module;
		ExitTrap.install();
		try {
			host.destroy();
			fail("onDestroy ends the process");
		} catch (ExitTrap.Exited exit) {
			assertEquals(0, exit.status);
		} finally {
			ExitTrap.remove();
		}
		// Joined with a 2000 ms limit, so a worker that does not stop fails the test instead of
		// hanging it.
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertEquals(-1, SoundPlayer.currentBgm);
	}
}
