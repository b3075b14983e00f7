package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private final HostPlay play = new HostPlay();

	@After
	public void stop() throws Exception {
		play.host.stop();
	}

	@Test
	public void refusedLicenceEndsTheGameWhenTheMenuOpens() throws Exception {
		play.title();
		// The title waits for the check: the stand-in refused and StatusListener kept its answer.
		assertEquals(1, GameState2.pendingKey);
		play.newGame();
		play.toField();

		ExitTrap.install();
		try {
			ExitTrap.Exited exit = assertThrows(ExitTrap.Exited.class, () -> {
				play.press("back");
				play.host.frames(60);
			});
			assertEquals(0, exit.status);
			assertEquals(-1, GameState2.selectedIndex);
		} finally {
			ExitTrap.remove();
		}
	}
}
