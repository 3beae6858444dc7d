package lanrilin;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support: Utils.exit() ends every job with System.exit. With this security manager, System.exit
 * throws in the calling thread instead and is recorded, so a test can wait for the job's end. Surefire
 * starts the test JVM with it (-Djava.security.manager=lanrilin.ExitTrap), so it stays for the whole run:
 * a job's thread that reaches Utils.exit() after its test has ended cannot end the test JVM. Only
 * surefire's own exit at the end of the run passes.
 */
@SuppressWarnings("removal")
public final class ExitTrap extends SecurityManager {

	public static final class ExitCalled extends SecurityException {
		ExitCalled() {
			super("System.exit called");
		}
	}

	/**
	 * Volatile because job threads count down the latch that install replaces.
	 */
	private static volatile CountDownLatch exited = new CountDownLatch(1);

	/** Starts a new wait for Utils.exit(); sets the trap where the JVM was started without it. */
	public static synchronized void install() {
		// A new latch per test, so an exit from an earlier test is not counted.
		exited = new CountDownLatch(1);
		if (!(System.getSecurityManager() instanceof ExitTrap))
			System.setSecurityManager(new ExitTrap());
	}

	public static boolean awaitExit(int seconds) throws InterruptedException {
		return exited.await(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		// Swing asks too, when a frame is set to EXIT_ON_CLOSE: only Runtime.exit counts
		StackTraceElement[] callers = new Throwable().getStackTrace();
		// Finds Runtime, then walks past the java.lang frames to the code that asked for the exit.
		for (int i = 0; i < callers.length; i++)
			if (callers[i].getClassName().equals("java.lang.Runtime")) {
				// Stops at the last frame so the index stays in range.
				while (i < callers.length - 1 && callers[i].getClassName().startsWith("java.lang."))
					i++;
				if (callers[i].getClassName().startsWith("org.apache.maven.surefire."))
					return;
				// Counted before the throw, so awaitExit sees the exit even where the exception is
				// caught.
				exited.countDown();
				throw new ExitCalled();
			}
	}
}
