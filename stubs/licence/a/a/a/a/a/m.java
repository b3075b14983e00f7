/*
 * Stand-in for the licence library's callback interface (package a.a.a.a.a), which the program
 * links but the build cannot get. StatusListener implements it: a() allows, b() refuses, c()
 * reports an error.
 */
package a.a.a.a.a;

public interface m {
	void a();

	void b();

	void c();
}
