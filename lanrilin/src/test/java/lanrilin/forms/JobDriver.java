package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lanrilin.ExitTrap;
import lanrilin.GdtBridge;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.xml.Patient;

/**
 * Test support for the device and filing jobs: own settings and working directory per test, the user's answers to
 * message dialogs, the practice system of a GDT session, the device programs of stubs/devices, windows and buttons.
 */
public final class JobDriver {

	/** Texts of the message dialogs shown, in order. */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/** The user's answer to a message dialog (the value it closes with); by default OK, Yes or the first option. */
	static volatile Function<JOptionPane, Object> answer;
	/**
	 * Weak keys let closed panes be collected; the set keeps each pane from being answered twice.
	 */
	private static final Set<JOptionPane> answered = Collections.newSetFromMap(new WeakHashMap<JOptionPane, Boolean>());
	/**
	 * The counter keeps identifiers apart even if nanoTime repeats.
	 */
	private static int configurations;
	private static volatile boolean answering;

	static {
		// The "user" polls every 100 ms and answers only between setUp and tearDown. Any failure
		// is swallowed so answering goes on, and as a daemon it never keeps the JVM alive.
		Thread user = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					// Windows are read and answered on the event thread.
					if (answering)
						SwingUtilities.invokeAndWait(JobDriver::answerDialogs);
				} catch (Exception e) {
					// keep answering
				}
			}
		}, "user");
		user.setDaemon(true);
		user.start();
	}

	private JobDriver() {
	}

	static void setUp(Path dir) {
		NumedIntegrationTool.configFilePathsIdentifier = "devices2-" + System.nanoTime() + "-" + configurations++;
		NumedIntegrationTool.workingDirectory = dir + File.separator;
		NumedIntegrationTool.globalError = "";
		NumedIntegrationTool.sentXmls = new ArrayList<String>();
		// A new frame per test owns the dialogs, such as the patient form.
		NumedIntegrationTool.frame = new JFrame();
		messages.clear();
		// A pane with options closes with its first option; otherwise it closes with YES_OPTION,
		// which has the same value as OK_OPTION.
		answer = p -> p.getOptions() != null ? p.getOptions()[0] : (Object) JOptionPane.YES_OPTION;
		ExitTrap.install();
		// Set last, so nothing is answered before the settings above are in place.
		answering = true;
	}

	static void tearDown() throws Exception {
		// Answering stops first, so the user thread does not touch windows while they are
		// disposed.
		answering = false;
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		NumedIntegrationTool.configFilePathsIdentifier = "1";
	}

	private static void answerDialogs() {
		for (Window window : Window.getWindows()) {
			JOptionPane pane = window.isShowing() && window instanceof JDialog ? find(window, JOptionPane.class, p -> true) : null;
			// add() is false for a pane already answered, so a pane still showing is neither
			// recorded nor answered again.
			if (pane != null && answered.add(pane)) {
				messages.add(String.valueOf(pane.getMessage()));
				pane.setValue(answer.apply(pane));
			}
		}
	}

	/**
	 * Depth-first and the component itself first, giving the first match in component order; null
	 * when none matches.
	 */
	public static <T> T find(Component component, Class<T> type, Predicate<T> test) {
		if (type.isInstance(component) && test.test(type.cast(component)))
			return type.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 300 polls of 100 ms (about 30 s). The last check lets a condition that turns
		// true at the end still pass.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			fail(what + " (messages: " + messages + ")");
	}

	/** The screen of that type once it shows. */
	static <T extends Component> T await(Class<T> type) throws InterruptedException {
		List<T> screen = new ArrayList<T>();
		// The list carries the result out of the lambda, and isEmpty() keeps the first screen
		// found.
		waitFor(type.getSimpleName() + " shows", () -> {
			for (Window window : Window.getWindows())
				if (window.isShowing() && screen.isEmpty() && find(window, type, c -> true) != null)
					screen.add(find(window, type, c -> true));
			return !screen.isEmpty();
		});
		return screen.get(0);
	}

	/** Presses the enabled button with that text, as the user does. */
	static void click(Component screen, String text) throws InterruptedException {
		// Waits until the button is enabled. The click then runs later on the event thread, so a
		// modal dialog it opens does not block the test.
		waitFor(text + " can be pressed", () -> find(screen, AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()) != null);
		AbstractButton button = find(screen, AbstractButton.class, b -> text.equals(b.getText()));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The patient form ("Is this patient correct?") in its dialog, as availableProductsPanel shows it. */
	static patientPanel patientForm(Patient patient) throws Exception {
		// The array carries the form out of the event-thread block.
		patientPanel[] form = new patientPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			form[0] = new patientPanel(patient);
			JDialog dialog = new JDialog(NumedIntegrationTool.frame);
			dialog.add(form[0]);
			dialog.setGlassPane(new GlassPane());
			dialog.pack();
			// A JDialog is modeless by default, so invokeAndWait returns once it shows.
			dialog.setVisible(true);
			form[0].setParent();
		});
		return form[0];
	}

	/** A copy of the device program of stubs/devices/&lt;device&gt; in its own folder, as if installed there. */
	static Path device(String device, Path dir) throws Exception {
		Path folder = Files.createDirectories(dir.resolve(device));
		// STUBS_HOME must be set. Only the top level of the device folder is copied, keeping the
		// files' attributes.
		try (java.util.stream.Stream<Path> files = Files.list(Paths.get(System.getenv("STUBS_HOME"), "devices", device))) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, folder.resolve(file.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
		}
		return folder;
	}

	static Patient patient(String id, String surname, String firstName, String dob, String sex, double height, double weight) {
		Patient p = new Patient();
		p.setId(id);
		p.setSurname(surname);
		p.setFirstName(firstName);
		p.setDOB(dob);
		p.setGender(sex);
		p.setHeight(height);
		p.setWeight(weight);
		return p;
	}

	/**
	 * A GDT session (clinical system 6) for the patient of the given fields (id, value, ...) as the practice system
	 * starts it; it answers each result record with status 1 and keeps what it received.
	 */
	static List<String> gdtSession(Path dir, String... fields) throws Exception {
		Path practice = Files.createDirectories(dir.resolve("practice"));
		StringBuilder gdt = new StringBuilder("01380006302\r\n0208315numed-I3\r\n");
		// Length is 9 + value length (3 length digits, 4 ID digits, CRLF). For example, 3101 with
		// "Smith" gives "0143101Smith".
		for (int i = 0; i < fields.length; i += 2)
			gdt.append(String.format("%03d", 9 + fields[i + 1].length())).append(fields[i]).append(fields[i + 1]).append("\r\n");
		File in = practice.resolve("patient.gdt").toFile();
		// GDT text is written and read as ISO-8859-1.
		Files.write(in.toPath(), gdt.toString().getBytes(StandardCharsets.ISO_8859_1));
		GdtBridge.patient = GdtBridge.getPatientFromGdt(in);
		// The output path is derived from the patient just read.
		GdtBridge.generateOutputPath();
		NumedIntegrationTool.activeClinicalSystem = 6;
		PreferencesManager.setExternalSystemGdtId("PRAXIS");
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		File results = new File(GdtBridge.outputPath + "\\" + GdtBridge.outputFilename);
		File status = new File(GdtBridge.outputPath + "\\" + GdtBridge.statusFilename);
		// Polls every 200 ms and waits 300 ms more so the results file is complete. It deletes the
		// file and writes status 1 ("0176228Status=1" is 15 characters + CRLF = 17). It stops once
		// the practice folder is gone or on any error.
		Thread system = new Thread(() -> {
			try {
				while (Files.isDirectory(practice)) {
					Thread.sleep(200);
					if (results.exists()) {
						Thread.sleep(300);
						received.add(new String(Files.readAllBytes(results.toPath()), StandardCharsets.ISO_8859_1));
						results.delete();
						Files.write(status.toPath(), "0176228Status=1\r\n".getBytes(StandardCharsets.ISO_8859_1));
					}
				}
			} catch (Exception e) {
				// the session is over
			}
		}, "practice system");
		system.setDaemon(true);
		system.start();
		return received;
	}
}
