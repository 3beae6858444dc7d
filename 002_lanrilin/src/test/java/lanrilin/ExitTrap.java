package lanrilin;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support: Utils.exit() ends every job with System.exit. While installed, System.exit throws
 * in the calling thread instead and is recorded, so a test can wait for the job's end.
 */
public final class ExitTrap {

	public static final class ExitCalled extends SecurityException {
		ExitCalled() {
			super("System.exit called");
		}
	}

	private static volatile CountDownLatch exited = new CountDownLatch(1);

	@SuppressWarnings("removal")
	public static void install() {
		exited = new CountDownLatch(1);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Swing asks too, when a frame is set to EXIT_ON_CLOSE: only Runtime.exit counts
				for (StackTraceElement caller : new Throwable().getStackTrace()) {
					if (caller.getClassName().equals("java.lang.Runtime")) {
						exited.countDown();
						throw new ExitCalled();
					}
				}
			}
		});
	}

	@SuppressWarnings("removal")
	public static void uninstall() {
		System.setSecurityManager(null);
	}

	public static boolean awaitExit(int seconds) throws InterruptedException {
		return exited.await(seconds, TimeUnit.SECONDS);
	}
}
