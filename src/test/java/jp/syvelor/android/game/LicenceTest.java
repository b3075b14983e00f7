/*
 * Plays to the field with the licence check's refusing answer, pendingKey 1, left in place, then
 * shows that pressing Back to open the menu exits the process with status 0 and selectedIndex -1.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends HostPlay {
	@Test
	public void refusedLicenceEndsTheGameWhenTheMenuOpens() throws Exception {
		title();
		// The title waits for the check: the stand-in refused and StatusListener kept its answer.
		assertEquals(1, GameState2.pendingKey);
		newGame();
		closeMessages();

		ExitTrap.install();
		ExitTrap.Exited exit = assertThrows(ExitTrap.Exited.class, () -> {
			press("back");
			host.frames(60);
		});
		assertEquals(0, exit.status);
		assertEquals(-1, GameState2.selectedIndex);
	}
}
