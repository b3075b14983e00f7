/*
 * Stand-in for the licence library's policy (package a.a.a.a.a). The checker is built with it;
 * it keeps nothing and grants nothing.
 */
package a.a.a.a.a;

import android.content.Context;

public class t {
	public t(Context context, a_2 obfuscator) {
	}
}
