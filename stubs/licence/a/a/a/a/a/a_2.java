/*
 * Stand-in for the licence library's obfuscator (package a.a.a.a.a). It only keeps what it is
 * given; the stand-in checker never caches an answer, so nothing is ever obfuscated.
 */
package a.a.a.a.a;

public class a_2 {
	final byte[] salt;
	final String packageName;
	final String deviceId;

	public a_2(byte[] salt, String packageName, String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
