/*
 * Starts the application with the argument "-7" from a fresh working directory and checks that it
 * reaches the home screen with both buttons enabled, that configuration "7" is active and that its
 * settings file was created. Any option panes shown during start-up are answered with OK. The
 * finally block restores user.dir and the shared configuration identifier "1" for later tests.
 */
package lanrilin.forms;

import static lanrilin.forms.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import lanrilin.ExitTrap;
import lanrilin.NumedIntegrationTool;
import lanrilin.Utils;

class StartScreenTest {

	@Test
	void startShowsTheHomeScreenWithTheSettingsOfTheChosenConfiguration() throws Exception {
		String userDir = System.getProperty("user.dir");
		File wd = new File("target/start-wd").getAbsoluteFile();
		wd.mkdirs();
		File settings = new File(Utils.getAppDataDirectory(), "settings_7.properties");
		// The file is deleted first so that the final exists check proves start-up wrote it.
		settings.delete();
		ExitTrap.install();
		System.setProperty("user.dir", wd.getPath());
		try {
			// main runs on its own thread so that this thread stays free to answer the dialogs it
			// may raise.
			new Thread(() -> NumedIntegrationTool.main(new String[]{"-7"})).start();
			// Start-up may warn (e.g. of a 64-bit Java); each warning is acknowledged.
			for (int i = 0; i < 200 && !(NumedIntegrationTool.startScreen != null && NumedIntegrationTool.startScreen.jButton2.isEnabled()); i++) {
				for (Window window : Window.getWindows()) {
					// Only showing windows are searched, because Window.getWindows() also returns
					// windows that are already closed.
					JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
					if (pane != null)
						answer(pane, JOptionPane.OK_OPTION);
				}
				// 200 rounds of 100 ms give start-up about 20 s; if jButton2 is still disabled by
				// then, the assertions below fail.
				Thread.sleep(100);
			}
			// The start screen must be the first component of the frame's content pane.
			assertSame(NumedIntegrationTool.startScreen, NumedIntegrationTool.frame.getContentPane().getComponent(0));
			assertTrue(NumedIntegrationTool.frame.isShowing());
			assertTrue(NumedIntegrationTool.startScreen.jButton1.isEnabled());
			assertTrue(NumedIntegrationTool.startScreen.jButton2.isEnabled());
			assertEquals("7", NumedIntegrationTool.configFilePathsIdentifier);
			assertTrue(settings.exists());
		} finally {
			closeAll();
			System.setProperty("user.dir", userDir);
			NumedIntegrationTool.configFilePathsIdentifier = "1";
		}
	}
}
