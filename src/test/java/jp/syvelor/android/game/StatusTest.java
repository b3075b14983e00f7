/*
 * Checks SystemStatus and BatteryReceiver. After the host starts, storage and network figures are
 * read. A battery broadcast then updates Graphics.gaugeValue and SystemStatus.batteryState, and a
 * lost network shows up after a pause and resume. The second test calls the receiver directly over
 * a table of levels, then sends an intent with no extras. battery() builds each
 * ACTION_BATTERY_CHANGED intent.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import jp.syvelor.android.els3.Graphics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusTest extends HostPlay {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Intent battery(int level, int status) {
		// scale is fixed at 100, so level reads as a percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", status);
	}

	@Test
	public void theBatteryBroadcastSetsTheGaugeAndTheStatusReadsStorageAndNetwork() throws Exception {
		host.start();
		// The host's storage: 4 GiB, 1 GiB of it free; Robolectric's default network.
		assertEquals(4096, SystemStatus.storageTotalMb);
		assertEquals(1024, SystemStatus.storageFreeMb);
		assertTrue(SystemStatus.networkConnected);

		// The broadcast is queued; the frame after it lets the main looper deliver it before the
		// asserts.
		context.sendBroadcast(battery(50, BatteryManager.BATTERY_STATUS_CHARGING));
		host.frames(1);
		// For level 50 the gauge is 16, and the charging status gives batteryState 1.
		assertEquals(16, Graphics.gaugeValue);
		assertEquals(1, SystemStatus.batteryState);

		// The network goes; the next surface lays the screen out and reads the status again.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.pause();
		host.resume();
		assertFalse(SystemStatus.networkConnected);
	}

	@Test
	public void theGaugeFollowsTheLevelBandsAndAnUnknownStatusKeepsTheState() {
		BatteryReceiver receiver = new BatteryReceiver();
		// Each pair is a battery level and the gauge value expected for it. They run from high to
		// low, with every level sent under the FULL status.
		int[][] levelToGauge = { { 98, 36 }, { 97, 31 }, { 20, 7 }, { 15, 6 }, { 10, 5 }, { 6, 4 }, { 5, 3 } };
		for (int[] band : levelToGauge) {
			receiver.onReceive(context, battery(band[0], BatteryManager.BATTERY_STATUS_FULL));
			assertEquals(band[1], Graphics.gaugeValue);
		}
		// After FULL reports, batteryState is 4.
		assertEquals(4, SystemStatus.batteryState);

		receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED)); // no extras
		// The gauge stays at 3, the value from the last band (level 5), and batteryState keeps its
		// 4.
		assertEquals(3, Graphics.gaugeValue);
		assertEquals(4, SystemStatus.batteryState);
	}
}
