package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.syvelor.android.els3.PartyData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The field: the town of a new game (stage 10, from (16, 16)) and the field outside it (stage 0). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldTest extends HostPlay {
	@Before
	public void start() throws Exception {
		onTheField();
	}

	@Test
	public void keysWalkTileByTileUntilTheWall() throws Exception {
		step(LEFT);
		assertAt(10, 15, 16);
		for (int i = 0; i < 8; i++) {
			step(UP);
		}
		// Row 9 is the last paving row; the eighth step bumps the wall of row 8 and only turns him.
		assertAt(10, 15, 9);
		assertEquals(1, leader.gridZ);
		assertEquals(3, GameState2.selectedIndex);
	}

	@Test
	public void theTouchPadWalks() throws Exception {
		touchStep(1);
		assertAt(10, 16, 17);
		touchStep(2);
		assertAt(10, 15, 17);
		assertEquals(2, leader.gridZ);
	}

	@Test
	public void aChestGivesItsItemOnce() throws Exception {
		for (int i = 0; i < 6; i++) {
			step(RIGHT);
		}
		for (int i = 0; i < 7; i++) {
			step(UP);
		}
		step(RIGHT);
		assertEquals(5, GameState2.selectedIndex);
		closeMessages();
		assertEquals(1, GameState2.flags[1]);
		assertTrue(StageRenderer.isWallTypeFlag(1));
		// Opened, the chest blocks; so it stays when the stage is loaded again.
		step(RIGHT);
		FieldMover.teleportTo(10, 22, 9, 3);
		step(RIGHT);
		assertAt(10, 22, 9);
		assertEquals(3, GameState2.selectedIndex);
		assertEquals(1, GameState2.flags[1]);
	}

	@Test
	public void talkingAndSteppingOnACellRunTheirScripts() throws Exception {
		step(LEFT);
		step(LEFT);
		press("ok");
		waitFor(HostPlay::messageOpen, 300);
		assertEquals(5, GameState2.selectedIndex);
		waitFor(() -> messageOpen() && text().startsWith("やあ、旅の人。"), 300);
		chooseNo();
		closeMessages();

		FieldMover.teleportTo(0, 15, 9, 0);
		step(DOWN);
		assertAt(0, 15, 10);
		waitFor(() -> messageOpen() && text().startsWith("魔物の気配がする"), 300);
	}

	@Test
	public void theGateWarpsToTheFieldWhereTreesBlockAndStepsStartARandomBattle() throws Exception {
		for (int i = 0; i < 6; i++) {
			step(DOWN);
		}
		waitFor(HostPlay::fieldIdle, 300);
		assertAt(0, 15, 4);
		step(LEFT);
		step(UP);
		assertAt(0, 14, 4);
		for (int i = 0; i < 30 && GameState2.selectedIndex == 3; i++) {
			step(i % 2 == 0 ? LEFT : RIGHT);
		}
		// Scene 20 sets the battle up (21 runs it) with a group of the field's table.
		assertTrue(GameState2.selectedIndex == 20 || GameState2.selectedIndex == 21);
		assertEquals(PartyData.mapIndexTable[0][0], BattleController.stageInfo[0]);
	}
}
