/*
 * Gives each test a temporary server root holding update/I3.txt, its own working directory and a
 * fresh configuration identifier; serve(version) starts an update server that advertises that
 * version and points the updateServerUrl preference at it. The tests cover four cases: the same
 * build (no update, but the day is recorded), a newer build (the update path ends in exit), an
 * unreachable server (false and noError cleared) and a pending I3Updater.jar.new being put in
 * place. tearDown stops the server and resets the shared statics.
 */
package numed.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ExitTrap;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import stubs.update.UpdateServer;

class UpdaterTest {

	@TempDir
	File root;
	@TempDir
	File wd;
	/**
	 * Set by serve, which every test calls before tearDown stops it.
	 */
	UpdateServer server;

	@BeforeEach
	void setUp() throws Exception {
		FileUtils.write(new File(root, "update/I3.txt"), "new", StandardCharsets.UTF_8);
		// A new identifier per test, so wasDailyUpdatePerformed starts false, as the first test
		// asserts.
		NumedIntegrationTool.configFilePathsIdentifier = String.valueOf(System.nanoTime());
		NumedIntegrationTool.workingDirectory = wd.getPath() + File.separator;
	}

	@AfterEach
	void tearDown() {
		server.stop();
		NumedIntegrationTool.configFilePathsIdentifier = "1";
		// noError is static; without this reset, the false left by the unreachable-server test
		// would carry into later tests.
		Updater.noError = true;
	}

	private void serve(int version) throws Exception {
		server = new UpdateServer(root, String.valueOf(version), 0);
		PreferencesManager.setPreference("updateServerUrl", server.url);
	}

	@Test
	void findsNoUpdateWhenTheServerHasTheInstalledBuild() throws Exception {
		serve(NumedIntegrationTool.buildVersion);
		assertFalse(Updater.wasDailyUpdatePerformed());
		assertFalse(Updater.runUpdate());
		assertTrue(Updater.noError);
		// Even when no update is found, the check is recorded for the day, and updateVersion holds
		// the server's build.
		assertTrue(Updater.wasDailyUpdatePerformed());
		assertEquals(String.valueOf(NumedIntegrationTool.buildVersion), PreferencesManager.getPreference("updateVersion"));
	}

	@Test
	void startsTheUpdaterAndEndsI3WhenTheServerHasANewerVersion() throws Exception {
		serve(NumedIntegrationTool.buildVersion + 1);
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", wd.getPath()); // the updater started finds no classes and ends at once
		ExitTrap.install();
		try {
			// runUpdate ends in an exit, which the trap turns into ExitCalled.
			assertThrows(ExitTrap.ExitCalled.class, Updater::runUpdate);
		} finally {
			System.setProperty("java.class.path", classPath);
		}
		assertTrue(Updater.noError);
	}

	@Test
	void flagsAnErrorWhenTheServerCannotBeAsked() throws Exception {
		serve(NumedIntegrationTool.buildVersion + 1);
		// Stopping the server at once leaves the preference pointing at nothing that answers.
		server.stop();
		assertFalse(Updater.runUpdate());
		assertFalse(Updater.noError);
	}

	@Test
	void putsTheUpdaterDeliveredByTheLastUpdateInPlace() throws Exception {
		serve(NumedIntegrationTool.buildVersion);
		FileUtils.write(new File(wd, "I3Updater.jar"), "old", StandardCharsets.UTF_8);
		FileUtils.write(new File(wd, "I3Updater.jar.new"), "new", StandardCharsets.UTF_8);
		// The .new file must replace I3Updater.jar and then be removed.
		Updater.replaceUpdaterIfNewVersionAvailable();
		assertEquals("new", FileUtils.readFileToString(new File(wd, "I3Updater.jar"), StandardCharsets.UTF_8));
		assertFalse(new File(wd, "I3Updater.jar.new").exists());
	}
}
