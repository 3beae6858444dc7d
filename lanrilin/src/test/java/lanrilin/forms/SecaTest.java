/*
 * Feeds Seca readings through report files dropped into a receiver folder that the settings point
 * at. The first test goes from a GDT session into the Seca filing screen and checks the Send
 * confirmation and the values sent back. The second enables Seca on the patient form and checks
 * that a height is filled and locked, while an unstable weight is refused. setUp and tearDown give
 * each test a fresh JobDriver environment in the temp folder.
 */
package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ExitTrap;
import lanrilin.GdtBridge;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.xml.Patient;

/** Height and weight from Seca scales and measuring rod through the wireless receiver (purejavahidapi stand-in). */
class SecaTest {

	@TempDir
	Path dir;
	Path receiver;

	@BeforeEach
	void setUp() throws Exception {
		JobDriver.setUp(dir);
		receiver = Files.createDirectories(dir.resolve("receiver"));
		PreferencesManager.setPreference("secaReceiverFolder", receiver.toString());
	}

	@AfterEach
	void tearDown() throws Exception {
		JobDriver.tearDown();
	}

	/** One 64-byte report: device (byte 3), type (5), digits (6, 7), mask (8), status (9). */
	private void send(String name, String device, String type, String digits1, String digits2, String mask, String status) throws Exception {
		// Every byte not set below stays "00", and each byte is written as one line.
		String[] report = new String[64];
		Arrays.fill(report, "00");
		report[3] = device;
		report[5] = type;
		report[6] = digits1;
		report[7] = digits2;
		report[8] = mask;
		report[9] = status;
		// Written under a .part name and then moved atomically, so the receiver does not see a
		// half-written .seca file.
		Path part = receiver.resolve(name + ".part");
		Files.write(part, Arrays.asList(report));
		Files.move(part, receiver.resolve(name + ".seca"), StandardCopyOption.ATOMIC_MOVE);
	}

	@Test
	void readingsOfTheRodAndTheScalesAreFiledIntoTheGdtRecord() throws Exception {
		// practice collects what the program sends back into the GDT session, and it stays empty
		// until Send completes.
		List<String> practice = JobDriver.gdtSession(dir, "3000", "4711", "3101", "Smith", "3102", "Ann", "3103", "01021961", "3110", "2");
		NumedIntegrationTool.selectedProductID = 10;
		SwingUtilities.invokeLater(JobDriver.patientForm(GdtBridge.patient)::startExamProcess);
		SecaFilingScreen screen = JobDriver.await(SecaFilingScreen.class);

		send("1", "02", "A4", "17", "24", "01", "01"); // measuring rod: 172.4 cm, valid
		send("2", "01", "A1", "07", "25", "00", "01"); // personal scale: 072.50 kg, stable
		// Waiting for both values shows the readings were taken before any checkbox is changed.
		JobDriver.waitFor("readings taken as shown", () -> GdtBridge.patient.getHeight() == 172.4 && GdtBridge.patient.getWeight() == 72.5);

		// with both readings unticked, Send asks first; No stays on the screen
		List<JCheckBox> file = Arrays.asList(JobDriver.find(screen, JCheckBox.class, c -> c.isSelected()), null);
		// Unticking the first box changes which box is the first ticked one, so the second is
		// found only after that click. file keeps both boxes for re-ticking later.
		SwingUtilities.invokeAndWait(() -> {
			file.get(0).doClick();
			file.set(1, JobDriver.find(screen, JCheckBox.class, c -> c.isSelected()));
			file.get(1).doClick();
		});
		JobDriver.answer = p -> JOptionPane.NO_OPTION;
		JobDriver.click(screen, "Send");
		JobDriver.waitFor("asked", () -> JobDriver.messages.contains("No information will be filed in the patient record. Continue?"));
		// Both boxes are ticked again, so the next Send files the readings without the question.
		SwingUtilities.invokeAndWait(() -> file.forEach(JCheckBox::doClick));
		JobDriver.answer = p -> JOptionPane.YES_OPTION;
		// After No, the screen is still shown and nothing has been sent.
		assertTrue(screen.isShowing() && practice.isEmpty());

		JobDriver.click(screen, "Send");
		assertTrue(ExitTrap.awaitExit(30));
		JobDriver.waitFor("results sent", () -> practice.size() == 1);
		// Each value is checked together with its CRLF line end, so 172.4 and 72.5 must appear
		// exactly as read.
		assertTrue(practice.get(0).contains("3622172.4\r\n") && practice.get(0).contains("362372.5\r\n"));
	}

	@Test
	void theReceiverFillsThePatientFormButAnUnstableWeightIsRefused() throws Exception {
		PreferencesManager.toggleEnableSeca(true);
		NumedIntegrationTool.activeClinicalSystem = 4;
		NumedIntegrationTool.selectedProductID = 1;
		Patient patient = JobDriver.patient("1042", "Jones", "Bob", "1950-04-03", "M", 0, 0);
		patientPanel form = JobDriver.patientForm(patient);

		send("1", "02", "A4", "17", "50", "01", "01");
		// The rod report sets 175.0 and marks the height as changed on the patient.
		JobDriver.waitFor("height taken", () -> patient.getHeight() == 175.0 && patient.hasHeightChanged());
		JTextField height = JobDriver.find(form, JTextField.class, f -> f.getText().equals("175.0"));
		// The field showing the received height is disabled.
		assertTrue(height != null && !height.isEnabled());

		send("2", "01", "A1", "07", "25", "00", "00"); // the scales' value is not stable yet
		JobDriver.waitFor("weight refused", () -> JobDriver.messages.contains("Invalid weight value received, please send data again."));
		// The refused weight leaves the patient's weight at the 0 it was created with.
		assertEquals(0.0, patient.getWeight());
	}
}
