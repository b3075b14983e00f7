package jp.syvelor.android.game;

import static jp.syvelor.android.game.MenuSteps.choose;
import static jp.syvelor.android.game.MenuSteps.confirm;
import static jp.syvelor.android.game.MenuSteps.newGame;
import static jp.syvelor.android.game.MenuSteps.openMenu;
import static jp.syvelor.android.game.MenuSteps.recruitGoblin;
import static jp.syvelor.android.game.MenuSteps.until;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import jp.syvelor.android.host.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5: the equipment submenu's 名前を変更する opens NameEditDialog (StageRenderer.showMessage);
 * OK sets the member's name, Cancel keeps it. Only a member of record 12 and up may be renamed, so
 * the goblin of the town joins first. Behind the licence check: the test sets pendingKey 0.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {
	private final GameHost host = new GameHost();

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void okSetsTheNameAndCancelKeepsIt() throws Exception {
		host.start();
		newGame(host);
		recruitGoblin(host);
		Character goblin = GameState2.players[1];
		openMenu(host);
		confirm(host, 1);
		choose(host, "right", 1, 10); // the goblin's equipment
		host.key("menu", 3);          // its submenu
		assertEquals(13, GameMenu.screen);
		host.key("down", 3);          // 名前を変更する

		AlertDialog dialog = rename(host);
		assertEquals("ゴブリン", StageRenderer.inputField.getText().toString());
		StageRenderer.inputField.setText("ゴブ太");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		until(host, "the answer", () -> StageRenderer.textPos == 0, 30);
		assertEquals("ゴブ太", goblin.name);

		dialog = rename(host);
		StageRenderer.inputField.setText("ゴブ次郎");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		until(host, "the answer", () -> StageRenderer.textPos == 0, 30);
		assertEquals("ゴブ太", goblin.name);
		assertEquals(13, GameMenu.screen);
	}

	/** Enter on the rename row: the dialog comes up on the UI thread, filled with the name. */
	private static AlertDialog rename(GameHost host) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		host.key("ok", 3);
		until(host, "the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
