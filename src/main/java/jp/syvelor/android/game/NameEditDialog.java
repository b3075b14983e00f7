/*
 * Shows a rename dialog titled "Change name" that allows 4 full-width or 8 half-width characters.
 * Its EditText starts with displayText and is kept in StageRenderer.inputField for
 * NameConfirmListener. As a Runnable, it can be posted to the UI thread that Android views
 * require.
 */
package jp.syvelor.android.game;

import android.app.AlertDialog;
import android.widget.EditText;

final class NameEditDialog implements Runnable {

	@Override
	public final void run() {
		StageRenderer.inputField = new EditText(GameState2.activity );
		StageRenderer.inputField.setText( StageRenderer.displayText );
		new AlertDialog.Builder( GameState2.activity )
		.setIcon(R.drawable.icon)
		.setTitle("名前の変更")
		.setMessage("全角４文字・半角８文字まで")
		.setView( StageRenderer.inputField )
		.setPositiveButton("OK", new NameConfirmListener(this) )
		.setNegativeButton("Cancel", new NameCancelListener(this) )
		.show();
	}
}
