/*
 * Saves and restores games three ways: a slot saved from the save screen and continued from the
 * title, a suspend that exits and is resumed by a fresh host, and the slot file's bytes checked
 * directly. Places follow from the new game's start at (16, 16): two steps down give (16, 18) and
 * two steps left give (14, 16). The file check looks at the encoded header, the sum stored after
 * it and the rejection of one flipped byte.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import jp.syvelor.android.host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveTest extends HostPlay {
	@Test
	public void savedSlotIsListedAndContinuedAtTheSavedPlace() throws Exception {
		onTheField();
		step(DOWN);
		step(DOWN);
		press("s");
		waitFor(() -> GameState2.selectedIndex == 10 && GameSceneController.cursors[4] == 2, 300);
		press("ok");
		// "セーブしました", and the list read back from the file shows slot 1 in the town.
		waitFor(() -> GameSceneController.cursors[6] == 1 && GameSceneController.cursors[4] == 2, 300);
		assertTrue(SaveManager.slotLoaded[0]);
		// A good slot's status is below 8; the slot with a wrong sum scans as 8.
		assertTrue(SaveManager.slotStatus[0] < 8);
		assertEquals(10, SaveManager.slotValue[0]);

		press("back");
		waitFor(HostPlay::fieldIdle, 300);
		// This step leaves the saved cell, so finding (16, 18) after continuing shows the slot was
		// loaded.
		step(RIGHT);
		dataMenu(3);
		press("up");
		press("ok");
		waitFor(HostPlay::titleMenu, 600);
		press("down");
		press("ok");
		waitFor(() -> GameState2.selectedIndex == 11 && GameSceneController.cursors[4] == 2, 300);
		press("ok");
		waitFor(HostPlay::fieldIdle, 300);

		assertEquals(10, GameState2.stage);
		assertEquals(16, GameState2.players[0].gridX);
		assertEquals(18, GameState2.players[0].gridY);
		assertEquals("リオ", GameState2.players[0].name);
		assertEquals(-1, GameState2.players[1].turnState);
	}

	@Test
	public void suspendEndsTheGameAndTheNextLaunchResumesIt() throws Exception {
		onTheField();
		step(LEFT);
		step(LEFT);
		dataMenu(2);
		ExitTrap.install();
		assertThrows(ExitTrap.Exited.class, () -> {
			press("ok");
			host.frames(600);
		});
		ExitTrap.remove();
		// Stopped before a new GameHost replaces it, so the next launch starts over and finds the
		// suspend.
		host.stop();

		host = new GameHost();
		title();
		assertTrue(SaveManager.suspended);
		press("down");
		press("down");
		press("ok");
		waitFor(HostPlay::fieldIdle, 300);
		assertEquals(14, GameState2.players[0].gridX);
		assertEquals(16, GameState2.players[0].gridY);
		assertEquals("リオ", GameState2.players[0].name);
	}

	@Test
	public void slotFileIsEncodedAndChecksummedAndAWrongSumIsRejected() throws Exception {
		onTheField();
		// The steps of EventThread event 8, here on the test thread while the worker is idle.
		GameState2.saveState();
		byte[] plain = StageRenderer.mapData.clone();
		assertTrue(SaveManager.saveSlot(0));

		File slot = new File(Environment.getExternalStorageDirectory(), "GAMESTUDIO/ELS3/els3save.s1");
		byte[] file = Files.readAllBytes(slot.toPath());
		byte[] bin = Files.readAllBytes(Paths.get("src/main/res/raw/bin"));
		int headerSum = 0;
		// Each header byte 0..3067 is the plain byte looked up in the raw bin table; headerSum
		// adds the encoded bytes unsigned.
		for (int i = 0; i <= 3067; i++) {
			assertEquals(bin[plain[i] & 255], file[i]);
			headerSum += file[i] & 255;
		}
		// The sum follows the header as a little-endian int in bytes 3068..3071.
		assertEquals(headerSum, ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(3068));
		assertEquals(plain[17404], file[17404]);

		assertTrue(SaveManager.loadAndVerify(0));
		assertArrayEquals(Arrays.copyOfRange(plain, 20480, 65532), Arrays.copyOfRange(StageRenderer.mapData, 20480, 65532));

		// One changed byte of the party record: only the sums can tell.
		file[20481] ^= 1;
		// Verification then fails, and scanSlots sets slot 0's status to 8.
		Files.write(slot.toPath(), file);
		assertFalse(SaveManager.loadAndVerify(0));
		SaveManager.scanSlots();
		assertEquals(8, SaveManager.slotStatus[0]);
	}
}
