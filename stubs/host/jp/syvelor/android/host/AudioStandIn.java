/*
 * Stand-in for the device's audio: Robolectric's MediaPlayer plays nothing and MediaPlayer.create
 * answers null for sources it was not told about. This tells ShadowMediaPlayer about every raw
 * sound the app ships (se###, z##), so create gives a player in the states a device would.
 */
package jp.syvelor.android.host;

import android.content.Context;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class AudioStandIn {
	private AudioStandIn() {
	}

	/** Registers each sound of R.raw, with a one-second length. */
	public static void install(Context context, Class<?> rawIds) throws IllegalAccessException {
		for (Field f : rawIds.getFields()) {
			if (f.getName().matches("se\\d+|z\\d+")) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + f.getInt(null)),
						new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
		}
	}
}
