package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.syvelor.android.els3.SoundPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Scripted events: the scripts the town's people and the sign run (the magic circle's battle: BattleTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest extends HostPlay {
	@Before
	public void start() throws Exception {
		onTheField();
	}

	/** The villager's script (100) asks yes or no and answers each in its own words. */
	@Test
	public void aYesNoChoiceBranches() throws Exception {
		step(LEFT);
		step(LEFT);
		step(LEFT);
		chooseNo();
		closeMessage();
		waitFor(() -> messageOpen() && text().startsWith("宿屋は西"), 300);
		closeMessages();

		step(LEFT);
		closeMessage();
		waitFor(() -> messageOpen() && text().startsWith("平原には魔物が出るよ"), 300);
		closeMessages();
		assertEquals(3, GameState2.selectedIndex);
	}

	/** The innkeeper's script (101): yes takes 10 G and heals HP and MP, then hands back to the field. */
	@Test
	public void theInnHealsAndTakesGold() throws Exception {
		leader.knockoutTimer = 5;
		leader.spCurrent = 0;
		FieldMover.teleportTo(10, 9, 11, 1);
		step(UP);
		closeMessages();
		assertEquals(190, GameState2.timeLimit);
		assertEquals(leader.maxHp, leader.knockoutTimer);
		assertEquals(leader.spMax, leader.spCurrent);
		assertTrue(fieldIdle());
	}

	/** The sign's script (201) warps to the town (opcode 37) and plays the stage's music (13). */
	@Test
	public void aScriptWarpsAndSetsTheMusic() throws Exception {
		for (int i = 0; i < 6; i++) {
			step(DOWN);
		}
		waitFor(() -> SoundPlayer.currentBgm == 11, 300);
		step(RIGHT);
		step(RIGHT);
		closeMessages();
		assertEquals(10, GameState2.stage);
		assertEquals(16, leader.gridX);
		assertEquals(21, leader.gridY);
		waitFor(() -> SoundPlayer.currentBgm == 10, 300);
	}
}
