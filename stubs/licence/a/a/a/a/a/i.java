/*
 * Stand-in for the licence library's checker (package a.a.a.a.a). No licence server can be
 * reached from here, so this one always refuses: update answers every request with b(), the
 * "don't allow" callback. There is no key and no path that allows.
 */
package a.a.a.a.a;

import android.content.Context;

public class i {
	public i(Context context, t policy, String publicKey) {
	}

	/** Asks the licence server; the stand-in server refuses. */
	public void update(m callback) {
		callback.b();
	}

	/** Releases the checker. */
	public void a() {
	}
}
