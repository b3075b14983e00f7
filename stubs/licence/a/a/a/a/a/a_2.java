/*
 * Stand-in for the licence library's obfuscator (package a.a.a.a.a). It keeps nothing: the
 * stand-in checker never caches an answer, so nothing is ever obfuscated.
 */
package a.a.a.a.a;

public class a_2 {
	public a_2(byte[] salt, String packageName, String deviceId) {
	}
}
