package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lanrilin.forms.PostECGExamPanel;
import lanrilin.xml.Patient;

/**
 * Test support for the clinical-system jobs: fresh settings and folders, Send of the ECG result
 * screen, dialogs, and what a stand-in in stubs.hosts recorded.
 */
final class Hosts {

	/**
	 * Fresh settings and records for the clinical system, and a TouchECG report in the data folder.
	 */
	static void setUp(Path dir, int clinicalSystem) throws Exception {
		// A new identifier on every call gives every test its own settings file.
		NumedIntegrationTool.configFilePathsIdentifier = "hosts" + System.nanoTime();
		PreferencesManager.setActiveClinicalSystem(clinicalSystem);
		NumedIntegrationTool.selectedProductID = 8;
		NumedIntegrationTool.workingDirectory = dir + File.separator;
		NumedIntegrationTool.sentXmls = new ArrayList<String>();
		NumedIntegrationTool.globalError = "";
		System.setProperty("stubs.records", dir.resolve("records").toString());
		System.clearProperty("stubs.patient");
		Files.createDirectories(dir.resolve("data"));
		// The report the filing sends; the Vision test compares the recorded copy with these
		// bytes.
		Files.write(dir.resolve("data").resolve("ecg.pdf"), "%PDF-1.4 ECG report".getBytes());
		TouchECG.pdfFilename = "ecg.pdf";
	}

	/**
	 * Sends the ECG result screen of the patient; the message shown before I3 ends.
	 */
	static String fileEcg(Patient patient) throws Exception {
		PostECGExamPanel screen = new PostECGExamPanel(patient, null);
		JDialog dialog = new JDialog();
		dialog.add(screen);
		// The Send button is the private field jButton3, so it is reached through reflection.
		java.lang.reflect.Field send = PostECGExamPanel.class.getDeclaredField("jButton3");
		send.setAccessible(true);
		// Installed before the click because filing ends I3, and awaitExit expects that exit
		// within 20 s.
		ExitTrap.install();
		try {
			String message = dialogOf(() -> ((AbstractButton) send.get(screen)).doClick());
			assertTrue(ExitTrap.awaitExit(20));
			return message;
		} finally {
			dialog.dispose();
		}
	}

	/**
	 * Like Runnable, but it may throw, so callers can pass code with checked exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs the action on its own thread, closes the first message it shows and waits for it to end;
	 * the message.
	 */
	static String dialogOf(Action action) throws Exception {
		// The action gets its own thread because a modal message blocks its caller until the
		// message closes. Exceptions end only that thread and never reach the test.
		Thread thread = new Thread(() -> {
			try {
				action.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		// 200 polls of 100 ms give the message about 20 s to show.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponentCount() > 0
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// The value is set on the event thread, and setting it closes the option
					// pane's dialog.
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
					// The message is returned after 20 s even if the action has not finished.
					thread.join(20000);
					return String.valueOf(pane.getMessage());
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no message shown");
	}

	/**
	 * The text of the one file a stand-in recorded in records/host whose name contains part.
	 */
	static String recorded(Path dir, String host, String part) throws Exception {
		try (Stream<Path> files = Files.list(dir.resolve("records").resolve(host))) {
			List<Path> found = files.filter(f -> f.getFileName().toString().contains(part)).collect(Collectors.toList());
			// Exactly one match is required; otherwise the failure lists what was found.
			assertEquals(1, found.size(), found.toString());
			return new String(Files.readAllBytes(found.get(0)), StandardCharsets.UTF_8);
		}
	}
}
