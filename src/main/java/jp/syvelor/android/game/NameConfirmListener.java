/*
 * OK button of the name dialog. displayText receives the EditText contents before textPos becomes
 * 2, so the new text is already in place when the flag changes.
 */
package jp.syvelor.android.game;

import android.content.DialogInterface;

final class NameConfirmListener implements DialogInterface.OnClickListener {
	final NameEditDialog owner;

	NameConfirmListener( NameEditDialog owner ) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		StageRenderer.displayText = StageRenderer.inputField.getText().toString();
		StageRenderer.textPos = 2;
	}
}
