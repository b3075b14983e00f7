package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.syvelor.android.els3.SoundPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shop: the town's item counter (shop 0: 回復薬 8 G, 魔力の薬 20 G, 毒消し草 6 G,
 * 煙玉 10 G), the arms merchant's script shop (shop 1) and the counters of synthesis and the music
 * player. Gold is GameState2.timeLimit (200 in a new game); consumables are counted in
 * GameState2.flags, equipment in GameState2.messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest extends HostPlay {
	@Before
	public void start() throws Exception {
		onTheField();
	}

	/** Walks up to the counter cell above (x, y + 1) and opens it. */
	private void openCounter(int x, int y) throws Exception {
		FieldMover.teleportTo(10, x, y + 1, 1);
		step(UP);
		assertEquals(6, GameState2.selectedIndex);
	}

	@Test
	public void buyingListsTheGoodsTakesThePriceAndAddsTheItemUnlessGoldIsShort() throws Exception {
		openCounter(20, 10);
		press("ok");
		assertEquals(2, ShopScreen.phase);
		assertEquals(1, ShopScreen.cursors[4]);
		press("down");
		assertEquals(5, ShopScreen.cursors[4]);
		press("down");
		assertEquals(9, ShopScreen.cursors[4]);
		press("down");
		assertEquals(19, ShopScreen.cursors[4]);
		// A fresh press at the end wraps to the top: four goods.
		press("down");
		assertEquals(1, ShopScreen.cursors[4]);
		press("ok");
		assertEquals(192, GameState2.timeLimit);
		assertEquals(1, GameState2.flags[1]);

		// The price is more than the gold: nothing is bought.
		GameState2.timeLimit = 7;
		press("ok");
		assertEquals(7, GameState2.timeLimit);
		assertEquals(1, GameState2.flags[1]);
	}

	@Test
	public void sellingGivesFortyPercentAndRemovesTheItem() throws Exception {
		GameState2.flags[1] = 2;
		openCounter(20, 10);
		press("down");
		press("ok");
		assertEquals(3, ShopScreen.phase);
		press("ok");
		assertEquals(203, GameState2.timeLimit);
		assertEquals(1, GameState2.flags[1]);
		press("back");
		press("back");
		waitFor(HostPlay::fieldIdle, 120);
	}

	/** Script 102 opens shop 1 (opcode 44); leaving the shop goes back into the script. */
	@Test
	public void aShopOpenedByAScriptSellsEquipmentAndReturnsToIt() throws Exception {
		FieldMover.teleportTo(10, 22, 13, 3);
		step(RIGHT);
		closeMessage();
		waitFor(() -> GameState2.selectedIndex == 6, 300);
		assertEquals(2, ShopScreen.mode);
		press("ok");
		press("down");
		press("ok");
		assertEquals(150, GameState2.timeLimit);
		assertEquals(1, GameState2.messages[2]);
		press("back");
		press("back");
		waitFor(() -> messageOpen() && text().startsWith("まいどあり"), 300);
		closeMessages();
		assertTrue(fieldIdle());
	}

	@Test
	public void synthesisUsesUpTheRecipeAndAddsItsResult() throws Exception {
		GameState2.flags[1] = 2;
		GameState2.flags[5] = 99;
		openCounter(10, 19);
		assertEquals(6, ShopScreen.mode);
		press("ok");
		assertEquals(5, ShopScreen.phase);
		// With 99 of the result held, nothing is made and nothing is used up.
		press("ok");
		assertEquals(2, GameState2.flags[1]);
		assertEquals(99, GameState2.flags[5]);

		GameState2.flags[5] = 0;
		press("ok");
		assertEquals(0, GameState2.flags[1]);
		assertEquals(1, GameState2.flags[5]);
		assertTrue(StageRenderer.isStatFlag(0));
	}

	/** Only heard tracks play; on leaving, the music that played before comes back. */
	@Test
	public void theMusicPlayerPlaysAHeardTrackThenRestoresTheMusic() throws Exception {
		// Heard so far: the town's track (10), and as if the field had been visited, the field's (11).
		GameState2.hitFlags[1] = 11;
		openCounter(11, 19);
		assertEquals(20, ShopScreen.phase);
		press("ok");
		assertEquals(10, SoundPlayer.currentBgm);
		for (int i = 0; i < 5; i++) {
			press("down");
		}
		press("ok");
		assertEquals(11, SoundPlayer.currentBgm);
		press("back");
		waitFor(() -> SoundPlayer.currentBgm == 10 && fieldIdle(), 300);
	}
}
