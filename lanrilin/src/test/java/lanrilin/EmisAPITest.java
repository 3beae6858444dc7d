/*
 * Runs the EMIS logon on a background thread, because it can open modal dialogs. Meanwhile the
 * test thread polls the open windows, records each option pane message and presses OK. ExitTrap
 * turns a program exit into ExitCalled, which is recorded as "exit". The test passes only when no
 * dialog appeared, no exit happened, and the outcome was "1".
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EMIS PCS logged off: I3 logs on again with the credentials the user chose to remember, against
 * the EMIS Partner API stand-in.
 */
class EmisAPITest {

	@TempDir
	Path dir;

	@Test
	void theRememberedCredentialsLogOnAgainAndKeepTheSession() throws Exception {
		Hosts.setUp(dir, 2);
		PreferencesManager.setClinicalSystemLogin("PCS", "jdoe");
		PreferencesManager.setClinicalSystemPassword("PCS", "surgery1");
		// Clearing the static login forces a fresh logon with the remembered credentials.
		EmisAPI.PCSuserLogin = null;
		List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		ExitTrap.install();
		Thread job = new Thread(() -> {
			try {
				EmisAPI api = new EmisAPI(2);
				api.requireConnectionToClinicalSystem();
				api.getCurrentPatientId();
				shown.add("patient " + api.getOutcome());
			} catch (ExitTrap.ExitCalled e) {
				shown.add("exit");
			}
		});
		try {
			job.start();
			// Polling stops when the job ends or after 100 rounds of a 100 ms join, about ten
			// seconds.
			for (int i = 0; job.isAlive() && i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog) {
						// This assumes the first component of each dialog's content pane is a
						// JOptionPane; any other dialog makes this cast throw.
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						shown.add(String.valueOf(pane.getMessage()));
						SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
					}
				job.join(100);
			}
		} finally {
			// Every window is disposed even when the test fails, so no dialog is left over for
			// later tests.
			for (Window w : Window.getWindows())
				SwingUtilities.invokeAndWait(w::dispose);
		}
		assertEquals(Collections.singletonList("patient 1"), shown);
		// After the logon the session is kept in the static PCSuserLogin field.
		assertFalse(EmisAPI.PCSuserLogin.isEmpty());
	}
}
