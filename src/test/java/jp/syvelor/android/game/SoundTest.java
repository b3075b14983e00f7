/*
 * Checks, through Robolectric's ShadowMediaPlayer, that the title music and a sound effect play at
 * the volumes in the saved options and that the music pauses and resumes with the activity. A
 * create listener collects every shadow player into players, and player(rawId) finds the one made
 * for a given raw sound. A second test checks that an EventThread stops taking requests once its
 * slots are full.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest extends HostPlay {
	/**
	 * A copy-on-write list lets the listener add a player while player() is iterating, with no
	 * ConcurrentModificationException.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	/** The newest player made for the raw sound, or null. */
	private ShadowMediaPlayer player(int rawId) {
		// The same android.resource URI form that AudioStandIn registers, so equals matches a
		// player created from that raw id.
		DataSource source = DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + rawId);
		ShadowMediaPlayer newest = null;
		// Later matches overwrite earlier ones, so if a sound is created twice, its newest player
		// is the one returned.
		for (ShadowMediaPlayer player : players) {
			if (source.equals(player.getDataSource())) {
				newest = player;
			}
		}
		return newest;
	}

	@Test
	public void musicAndEffectsPlayAtTheVolumeSettingsAndMusicPausesWithTheActivity() throws Exception {
		// Saved options: music at level 7 (100 %), effects at level 2 (21 %).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("sprefver", 2).putInt("000", 7).putInt("001", 2).commit();
		// Set before host.start() so the title music's player, created during start, is recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host.start();
		// The null check comes first because the music may not exist yet.
		waitFor(() -> player(R.raw.z12) != null && player(R.raw.z12).getState() == State.STARTED, 600);
		ShadowMediaPlayer title = player(R.raw.z12);
		assertEquals(1.0f, title.getLeftVolume(), 0.001f);

		host.pause();
		assertEquals(State.PAUSED, title.getState());
		host.resume();
		assertEquals(State.STARTED, title.getState());

		press("ok"); // new game
		assertEquals(State.STARTED, player(R.raw.se003).getState());
		assertEquals(0.21f, player(R.raw.se003).getLeftVolume(), 0.001f);
	}

	@Test
	public void theWorkerQueuesARequestOnlyWhileASlotIsFree() {
		// Never started, so posted requests only fill its slots and nothing consumes them.
		EventThread worker = new EventThread();
		worker.postEventWithArg(2, 12);
		assertFalse(worker.hasNoEvent(2));
		// One request of event 2 plus these 29 make 30 queued requests before event 3 is posted.
		for (int i = 1; i < 30; i++) {
			worker.postEventWithArg(1, 3);
		}
		worker.postEventWithArg(3, 18); // every slot is taken: dropped
		assertTrue(worker.hasNoEvent(3));
	}
}
