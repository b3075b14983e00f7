/*
 * Cancel button of the name dialog. It sets StageRenderer.textPos to 1 and leaves displayText
 * unchanged.
 */
package jp.syvelor.android.game;

import android.content.DialogInterface;

final class NameCancelListener implements DialogInterface.OnClickListener {
	final NameEditDialog owner;

	NameCancelListener( NameEditDialog owner ) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		StageRenderer.textPos = 1;
	}
}
