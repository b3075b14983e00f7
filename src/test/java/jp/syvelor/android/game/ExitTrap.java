package jp.syvelor.android.game;

import java.security.Permission;

/**
 * Catches System.exit, which AJ0015.onDestroy calls as a device ends the process: the call throws
 * Exited instead, so a test sees the quit and its JVM goes on.
 */
final class ExitTrap extends SecurityManager {
	static final class Exited extends SecurityException {
		final int status;

		Exited(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	static void install() {
		System.setSecurityManager(new ExitTrap());
	}

	/** Removes the trap if one is installed. */
	static void remove() {
		if (System.getSecurityManager() instanceof ExitTrap) {
			System.setSecurityManager(null);
		}
	}

	@Override
	public void checkExit(int status) {
		throw new Exited(status);
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}
}
