/*
 * Returns a random per-install UUID. It comes from the static cache if set, else from private
 * preferences, else it is generated and committed synchronously so later launches read the same
 * value.
 */
package jp.syvelor.android.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceUuid {

	private static String cachedUuid = null;
	
	public static String getUuid(Context ct) {
		
		if(cachedUuid!=null) {
			return cachedUuid;
		}
		
		SharedPreferences sp = ct.getSharedPreferences("UUID_KEY", Context.MODE_PRIVATE);
		cachedUuid = sp.getString( "UUID_KEY", null );
		if(cachedUuid==null) {
			// create random uuid
			cachedUuid = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = sp.edit();
			edit.putString( "UUID_KEY", cachedUuid );
			edit.commit();
		}
		return cachedUuid;
	}
}
