package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The equipment submenu's 名前を変更する opens NameEditDialog (StageRenderer.showMessage);
 * OK sets the member's name, Cancel keeps it. Only a member of record 12 and up may be renamed, so
 * the goblin of the town joins first. Behind the licence check: the test sets pendingKey 0.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameTest extends HostPlay {
	@Test
	public void okSetsTheNameAndCancelKeepsIt() throws Exception {
		Character goblin = goblinJoins();
		confirm(1);
		choose("right", 1, 10);       // the goblin's equipment
		press("menu");                // its submenu
		assertEquals(13, GameMenu.screen);
		press("down");                // 名前を変更する

		AlertDialog dialog = rename();
		assertEquals("ゴブリン", StageRenderer.inputField.getText().toString());
		StageRenderer.inputField.setText("ゴブ太");
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("ゴブ太", goblin.name);

		dialog = rename();
		StageRenderer.inputField.setText("ゴブ次郎");
		answer(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("ゴブ太", goblin.name);
		assertEquals(13, GameMenu.screen);
	}

	/** Enter on the rename row: the dialog comes up on the UI thread, filled with the name. */
	private AlertDialog rename() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		press("ok");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A button of the dialog; the menu takes the answer on its next frame. */
	private void answer(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> StageRenderer.textPos == 0, 30);
	}
}
