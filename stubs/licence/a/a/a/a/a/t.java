/*
 * Stand-in for the licence library's policy (package a.a.a.a.a). It holds the context and the
 * obfuscator the checker is built with; it grants nothing.
 */
package a.a.a.a.a;

import android.content.Context;

public class t {
	final Context context;
	final a_2 obfuscator;

	public t(Context context, a_2 obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
