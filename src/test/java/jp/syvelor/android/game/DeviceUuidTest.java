/*
 * Checks that DeviceUuid.getUuid returns a non-null id, that the id is stored under "UUID_KEY" in
 * the private preferences of the same name, and that the same id comes back after the static
 * cachedUuid field is cleared by reflection.
 */
package jp.syvelor.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUuidTest {

	@Test
	public void keepsOneIdForTheInstallInItsPreferences() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String first = DeviceUuid.getUuid(context);
		assertNotNull(first);
		assertEquals(first, context.getSharedPreferences("UUID_KEY", Context.MODE_PRIVATE).getString("UUID_KEY", null));

		// A new launch has lost the static copy; the id comes back from the preferences.
		Field cached = DeviceUuid.class.getDeclaredField("cachedUuid");
		cached.setAccessible(true);
		// The null receiver works only because cachedUuid is static.
		cached.set(null, null);
		assertEquals(first, DeviceUuid.getUuid(context));
	}
}
