/*
 * Static battery, network and storage status. BatteryReceiver fills the battery fields, and
 * refresh recomputes storage and network. refresh reads GameState2.context, so AJ0015.onCreate
 * must have run first.
 */
package jp.syvelor.android.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

public final class SystemStatus {
	public static int batteryStatus;
	public static int batteryState = 0; // 0:?, 1:charging, 2:discharging, 3:not charging, 4:full
	public static int batteryLevel;
	public static int batteryScale;
	public static boolean networkConnected = false;
	public static int storageTotalMb = 0;
	public static int storageFreeMb = 0;
	public static BroadcastReceiver batteryReceiver = new BatteryReceiver();

	public static void refresh() {

		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs fs = new StatFs( rootPath );
		// Multiplying as long avoids int overflow: 4096-byte blocks times 1,000,000 blocks is
		// 4,096,000,000 bytes, which gives 3906 MB.
		storageTotalMb = (int)( (long)fs.getBlockSize()*fs.getBlockCount()/1048576 );
		{
			long blockSize = fs.getBlockSize();
			// Counts only blocks available to apps, not every free block.
			long availableBlocks = fs.getAvailableBlocks();
			storageFreeMb = (int)( blockSize*availableBlocks/1048576 );
		}
		
		final ConnectivityManager connectivityManager = (ConnectivityManager)GameState2.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Connected means only that an active network exists. Its connection state is not checked.
		if( networkInfo!=null ) {
			networkConnected = true;
		} else {
			networkConnected = false;
		}
	}
}
