/*
 * a, b and c set GameState2.pendingKey to 0, 1 and 2. AJ0015 stores an instance in
 * GameState2.stateHolder.
 */
package jp.syvelor.android.game;

public final class StatusListener implements a.a.a.a.a.m {
	@Override
	public final void a() {
		GameState2.pendingKey = 0;
	}
	@Override
	public final void b() {
		GameState2.pendingKey = 1;
	}
	@Override
	public final void c() {
		GameState2.pendingKey = 2;
	}
}
