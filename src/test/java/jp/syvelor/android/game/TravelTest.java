package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Travel, reached from a new game: トラエリア (skill 14, known by the leader) warps to a
 * destination that a warp into its stage unlocked (bit 0 the field by the gate, bit 1 the town;
 * before the gate none is, and the list chooses nothing), the 世界地図 (36) of the town's second
 * chest opens the map view, and with the 転送の宝珠 (44) of the third chest a monster goes to the
 * storage and the storage counter gives it back. Behind the licence check: the test sets pendingKey
 * 0.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelTest extends HostPlay {
	/** Bumps the chest at (x, y) from the cell below or above it (dy 1 or -1) and closes its message. */
	private void openChest(int x, int y, int dy, int item) throws Exception {
		FieldMover.teleportTo(10, x, y + dy, dy > 0 ? 1 : 0);
		step(dy > 0 ? UP : DOWN);
		closeMessages();
		assertEquals(1, GameState2.flags[item]);
	}

	/** From the field: the menu, 魔法, the leader (ヒール, ファイア, トラエリア), トラエリア's destinations. */
	private void castTraeria() throws Exception {
		openMenu();
		choose("down", 3, 4);
		confirm(40);
		press("down");
		press("down");
		confirm(60);
	}

	@Test
	public void traeriaWarpsToAnUnlockedDestination() throws Exception {
		onTheField();
		int x = leader.gridX, y = leader.gridY;
		castTraeria();               // before the gate: nothing unlocked
		press("ok");                 // nothing to choose: no travel, no MP
		assertEquals(60, GameMenu.screen);
		assertAt(10, x, y);
		assertEquals(20, leader.spCurrent);
		press("back");
		waitFor(() -> GameMenu.screen == 40, 100);
		press("back");
		press("back");
		press("back");
		waitFor(HostPlay::fieldIdle, 100);
		for (int i = 0; i < 6; i++) {
			step(DOWN);
		}
		waitFor(() -> GameState2.stage == 0 && fieldIdle(), 300);
		step(UP);                    // back through the gate
		waitFor(() -> GameState2.stage == 10 && fieldIdle(), 300);
		assertEquals(3, GameState2.lives);
		castTraeria();               // the destinations, on the field's
		press("ok");
		waitFor(() -> GameState2.stage == 0 && fieldIdle(), 300);
		assertAt(0, 15, 4);
		assertEquals(8, leader.spCurrent);
	}

	@Test
	public void theWorldMapOpensTheMapView() throws Exception {
		onTheField();
		openChest(24, 9, 1, 36);
		openMenu();
		choose("down", 4, 5);        // 道具
		choose("down", 1, 52);       // 貴重品, on the map
		assertEquals(36, GameMenu.cursors[4]);
		confirm(61);
	}

	@Test
	public void aMonsterGoesToTheStorageAndComesBack() throws Exception {
		goblinJoins();
		press("back");
		openChest(8, 21, -1, 44);
		openMenu();
		confirm(1);
		choose("right", 1, 10);      // the goblin's equipment
		press("menu");               // its submenu
		press("down");
		press("down");
		press("ok");                 // 魔湘殿へ転送する: the dialog, on 中止する
		press("down");
		confirm(1);                  // 転送実行
		assertTrue(GameState2.players[1].turnState < 0);
		assertEquals(20, GameState2.getCellShort(20, 1));
		press("back");
		press("back");
		FieldMover.teleportTo(10, 9, 20, 1);
		step(UP);                    // the storage counter
		press("ok");
		assertEquals(4, ShopScreen.phase);
		press("ok");
		assertEquals(20, GameState2.players[1].turnState);
		assertEquals(-1, GameState2.getCellShort(20, 1));
	}
}
