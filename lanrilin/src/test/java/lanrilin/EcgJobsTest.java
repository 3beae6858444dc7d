package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ecgondemand.ECGOnDemand;
import lanrilin.ecgondemand.InvalidUsernamePasswordException;
import lanrilin.forms.EcgOnDemandSettingsPanel;
import lanrilin.forms.JobDriver;
import lanrilin.forms.PostECGExamPanel;
import lanrilin.forms.SWOPTPanel;
import lanrilin.forms.TouchECGDeviceSelectorPanel;
import lanrilin.forms.patientPanel;
import lanrilin.xml.Patient;
import stubs.eod.EcgOnDemandServer;

/**
 * The ECG jobs under the GDT clinical system: the exam started as patientPanel starts it, the device
 * stand-ins of stubs/devices, the result screen.
 */
class EcgJobsTest {

	static final String DEVICES = System.getenv("STUBS_HOME") + File.separator + "devices" + File.separator;

	/**
	 * JUnit makes a new directory for each test; it becomes the working folder, so files written
	 * by one test never reach another.
	 */
	@TempDir
	Path dir;
	/**
	 * The working folder in force before the test, saved here and put back in tearDown.
	 */
	private String workingDirectory;

	@BeforeEach
	void setUp() {
		// Installed before any exam starts, so that the tests expecting a job to end can wait on
		// ExitTrap.awaitExit.
		ExitTrap.install();
		workingDirectory = NumedIntegrationTool.workingDirectory;
		// The trailing separator is needed because other paths are built by appending file names
		// directly to this folder.
		NumedIntegrationTool.workingDirectory = dir + File.separator;
		// nanoTime gives each test its own config identifier, so configuration saved under one
		// identifier is not read back by the next test.
		NumedIntegrationTool.configFilePathsIdentifier = "ecg" + System.nanoTime();
		NumedIntegrationTool.activeClinicalSystem = 6;
		// Cleared so the Schiller test's exact equality check on globalError sees only messages
		// raised during that test.
		NumedIntegrationTool.globalError = "";
		// The data exchange folder is created up front, because the TouchECG and Schiller results
		// are written and read there.
		new File(Utils.getDataExchangePath()).mkdirs();
	}

	@AfterEach
	void tearDown() throws InterruptedException {
		// The latch lets the test thread wait until the event thread has actually disposed the
		// windows. The wait is capped at 10 s and its result is ignored, so teardown always goes
		// on.
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
			closed.countDown();
		});
		closed.await(10, TimeUnit.SECONDS);
		// GDT test mode is switched off after every test, so a test file path set in one test
		// cannot feed results into the next.
		GdtBridge.testMode = false;
		NumedIntegrationTool.workingDirectory = workingDirectory;
	}

	/**
	 * Builds the same patient each time apart from the ID and also publishes it as
	 * GdtBridge.patient, so the most recent call decides the bridge's patient.
	 */
	private static Patient patient(String id) {
		Patient p = new Patient();
		p.setId(id);
		p.setFirstName("Ann");
		p.setSurname("Smith");
		p.setDOB("1994-12-25");
		p.setGender("F");
		p.setHeight(172);
		p.setWeight(70.5);
		p.setRace("White");
		GdtBridge.patient = p;
		return p;
	}

	// As patientPanel's Yes does once availableProductsPanel has checked the product
	private static void startExam(int product, Patient p) throws Exception {
		NumedIntegrationTool.selectedProductID = product;
		// invokeAndWait builds the panel on the event thread. The JDialog is never shown but gives
		// the panel a window ancestor. The call returns once startExamProcess returns, so later
		// dialogs must be found with await.
		SwingUtilities.invokeAndWait(() -> {
			patientPanel panel = new patientPanel(p);
			new JDialog().add(panel);
			panel.startExamProcess();
		});
	}

	/**
	 * Polls every 100 ms until the deadline and returns the first match found in a showing window.
	 * With 30 s that is about 300 rounds. On timeout, fail throws, so the null return is never
	 * reached.
	 */
	private static <T> T await(Class<T> type, Predicate<T> test, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window window : Window.getWindows()) {
				T found = window.isShowing() ? JobDriver.find(window, type, test) : null;
				if (found != null)
					return found;
			}
		fail("no " + type.getSimpleName() + " shown");
		return null;
	}

	// Answers the message or question shown and returns its text
	private static String answer(Object value) throws InterruptedException {
		// Panes whose message is a Component, such as the one wrapping SWOPTPanel, are skipped,
		// leaving only plain messages and questions; the wait lasts up to 20 s.
		return answer(await(JOptionPane.class, p -> !(p.getMessage() instanceof Component), 20), value);
	}

	private static String answer(JOptionPane pane, Object value) throws InterruptedException {
		// The value is set on the event thread, and a JOptionPane's dialog closes when its value
		// changes. The loop waits for the pane to hide before its message is read.
		SwingUtilities.invokeLater(() -> pane.setValue(value));
		while (pane.isShowing())
			Thread.sleep(50);
		return String.valueOf(pane.getMessage());
	}

	private static void click(Component panel, String text) {
		// If no button carries exactly this text, button is null, and the method reference throws
		// NullPointerException on the test thread.
		AbstractButton button = JobDriver.find(panel, AbstractButton.class, b -> text.equals(b.getText()));
		SwingUtilities.invokeLater(button::doClick);
	}

	// The texts of the result screen shown, which is then closed
	private static List<String> resultScreen(int seconds) throws InterruptedException {
		PostECGExamPanel screen = await(PostECGExamPanel.class, s -> true, seconds);
		List<String> texts = new ArrayList<>();
		// ArrayList.add always returns true, so the predicate records each label's text and
		// answers false. No label matches, and the texts of every label visited are collected.
		JobDriver.find(screen, JLabel.class, label -> !texts.add(label.getText()));
		// The screen is disposed so that no later await can find it again.
		SwingUtilities.getWindowAncestor(screen).dispose();
		return texts;
	}

	private static String today() {
		// Same yyyy-MM-dd form that the checked exam date strings start with.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	void cardioSoftRecordsTheEcgAndTheResultScreenShowsItsReport() throws Exception {
		PreferencesManager.setCardioSoftDirectory(DEVICES + "cardiosoft" + File.separator);
		// The answer file is named after the patient ID plus HELL.GDT in the start folder. It is
		// removed in finally whether or not the test passes.
		File answerInStartFolder = new File(System.getProperty("user.dir") + "\\9434765919HELL.GDT");
		try {
			startExam(1, patient("9434765919"));
			List<String> screen = resultScreen(30);
			String pdf = CardioSoft.pdfPath + "\\" + CardioSoft.finalPdfFilename;
			assertTrue(screen.contains(pdf) && new File(pdf).isFile(), screen.toString());
			assertTrue(CardioSoft.examDateString.startsWith(today()), CardioSoft.examDateString);
		} finally {
			answerInStartFolder.delete();
		}
	}

	@Test
	void aCardioSoftResultForAnotherPatientIsRefused() throws Exception {
		File pdf = new File(dir + File.separator + "\\other.pdf");
		pdf.createNewFile();
		File result = dir.resolve("result.gdt").toFile();
		// Each GDT line is a three-digit length that counts itself, a four-digit field ID, the
		// content and CR LF; for example "0126303PDF\r\n" has 3+4+3+2 = 12 characters. The patient
		// number field 3000 holds OTHER1, not the exam patient's ID.
		Files.write(result.toPath(), ("01380006310\r\n0153000OTHER1\r\n017843225121994\r\n0158439101500\r\n" + "0126303PDF\r\n"
				+ String.format("%03d", 9 + pdf.getPath().length()) + "6305" + pdf.getPath() + "\r\n").getBytes());
		GdtBridge.setTestFilePath(result.getPath());
		startExam(1, patient("9434765919"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("patient ID number exported from Cardiosoft does not match"));
		// After the mismatch message, the job is expected to end and to delete the PDF the foreign
		// result points at.
		assertTrue(ExitTrap.awaitExit(10));
		assertFalse(pdf.exists());
	}

	@Test
	void theChosenSwoptDeviceGivesCardioSoftItsOptionCodes() throws Exception {
		Files.createDirectories(dir.resolve("SWOPT"));
		// Each SWOPT/<device>.txt file holds that device's option codes; after selection, MAC
		// 5500's codes must end up in SWOPT_FILE.
		Files.write(dir.resolve("SWOPT/MAC 5500.txt"), "12SL,ST".getBytes());
		Files.write(dir.resolve("SWOPT/MAC 2000.txt"), "12SL".getBytes());
		PreferencesManager.setChooseSWOPT(true);
		CardioSoft.setConfigDirectory(dir + File.separator);
		// invokeLater is used rather than invokeAndWait because the selection shows a modal dialog
		// that would block until answered.
		SwingUtilities.invokeLater(CardioSoft::runSWOPTSelection);
		SWOPTPanel panel = await(SWOPTPanel.class, p -> true, 10);
		SwingUtilities.invokeAndWait(() -> panel.selectedDevice.setSelectedItem("MAC 5500"));
		answer((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, panel), "OK");
		File codes = dir.resolve(SwoptManager.SWOPT_FILE).toFile();
		// Polls for up to 5 s (50 rounds of 100 ms) for the codes file to be written.
		for (int i = 0; i < 50 && !codes.exists(); i++)
			Thread.sleep(100);
		assertEquals("12SL,ST", Utils.readFile(codes));
		assertEquals("MAC 5500", PreferencesManager.getLastSelectedSWOPT());
	}

	@Test
	void officeMedicRecordsAndPrintsTheEcgForTheResultScreen() throws Exception {
		String exchange = CardioView.getDataExchangeDirectory();
		// The test is skipped, not failed, when the exchange folder's parent cannot be written.
		assumeTrue(new File(exchange).getParentFile().canWrite(), "Office Medic's folder lies beside the home folder");
		// files[3] is the report expected on the result screen. All four files are deleted in
		// finally, since they live outside the temporary folder.
		String[] files = {"\\command.txt", "\\ECG\\SCP\\QRSPTNT.txt", "\\ECG\\ECGTest.txt", "\\ECG\\SCP\\ECG.pdf"};
		PreferencesManager.setCardioViewDirectory(DEVICES + "officemedic" + File.separator);
		CardioView.setSelectedSoftwarePackage(CardioView.SOFTWARE_OFFICE_MEDIC);
		try {
			assertTrue(CardioView.canProcess());
			startExam(4, patient("9434765919"));
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Report Options"));
			List<String> screen = resultScreen(30);
			assertTrue(screen.contains(exchange + files[3]), screen.toString());
			assertTrue(Utils.readFile(exchange + files[0]).contains("SessionCommand:PrintToFile"));
		} finally {
			// Puts back the CardioView package so later tests see the default software package.
			CardioView.setSelectedSoftwarePackage(CardioView.SOFTWARE_CARDIOVIEW);
			for (String file : files)
				new File(exchange + file).delete();
		}
	}

	@Test
	void cardioViewIsCheckedAndRecordsTheEcgThroughTheBridgeI3Ships() throws Exception {
		// a CardioView 6 install, and beside I3 (user.dir) the bridge it copies in, as stubs/run lays them out
		Path install = Files.createDirectories(dir.resolve("cardioview"));
		for (String file : new String[] {"CardioView.exe", "ECG.dll"})
			Files.copy(Paths.get(DEVICES + "cardioview", file), install.resolve(file));
		String[] bridge = {"QNIntegrator2.exe", "QNIntegrator2.exe.config"};
		for (String file : bridge)
			Files.copy(Paths.get(DEVICES + "qnintegrator", file), Paths.get(System.getProperty("user.dir") + "\\" + file), StandardCopyOption.COPY_ATTRIBUTES);
		// I3 starts "<folder>\QNIntegrator2.exe" in literal quotes: here a path in the working folder
		Path start = Paths.get("\"" + install + File.separator + "\\QNIntegrator2.exe\"");
		Files.createSymbolicLink(Files.createDirectories(start.getParent()).resolve(start.getFileName()), install.resolve(bridge[0]));
		PreferencesManager.setCardioViewDirectory(install + File.separator);
		CardioView.setSelectedSoftwarePackage(CardioView.SOFTWARE_CARDIOVIEW);
		try {
			assertTrue(CardioView.canProcess());
			startExam(4, patient("9434765919"));
			List<String> screen = resultScreen(30);
			assertTrue(screen.contains(CardioView.outputPdfFull) && new File(CardioView.outputPdfJava).isFile(), screen.toString());
		} finally {
			for (String file : bridge)
				new File(System.getProperty("user.dir") + "\\" + file).delete();
			FileUtils.deleteDirectory(new File("\""));
		}
	}

	@Test
	void touchEcgRecordsWithTheDeviceChosenAndTheResultScreenShowsItsReport() throws Exception {
		Files.copy(Paths.get(DEVICES + "touchecg", "touchECG.appref-ms"), Paths.get(TouchECG.getTouchECGFilePath()), StandardCopyOption.COPY_ATTRIBUTES);
		Files.write(Paths.get(TouchECG.getTouchECGLocalConfigFilePath()), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><configuration><userSettings>"
				+ "<Cardioline.Properties.Settings><setting name=\"HDPLUS_SN\" serializeAs=\"String\"><value>DEMO</value></setting>"
				+ "</Cardioline.Properties.Settings></userSettings></configuration>").getBytes());
		SwingUtilities.invokeLater(() -> {
			try {
				TouchECG.runDeviceSelection();
			} catch (Exception e) {
				// fail here throws on the event thread, not in the test, so a failure shows up as
				// the await below timing out.
				fail(e);
			}
		});
		TouchECGDeviceSelectorPanel selector = await(TouchECGDeviceSelectorPanel.class, p -> true, 10);
		click(selector, "Add...");
		JOptionPane input = await(JOptionPane.class, p -> p.getWantsInput(), 10);
		SwingUtilities.invokeLater(() -> {
			// The input value is set before setValue because setting the value closes the dialog.
			input.setInputValue("HD12345");
			input.setValue(JOptionPane.OK_OPTION);
		});
		// Waits up to 5 s for the combo box to show the added device before OK is pressed.
		for (int i = 0; i < 50 && !"HD12345".equals(selector.selectedDevice.getSelectedItem()); i++)
			Thread.sleep(100);
		click(selector, "OK");
		for (int i = 0; i < 50 && !Utils.readFile(TouchECG.getTouchECGLocalConfigFilePath()).contains("<value>HD12345</value>"); i++)
			Thread.sleep(100);
		// DEMO comes from the seeded config and HD12345 was added after it.
		assertEquals("[DEMO, HD12345]", TouchECG.getListOfTouchECGDevices().toString());

		startExam(8, patient("9434765919"));
		List<String> screen = resultScreen(40);
		String pdf = Utils.getDataExchangePath() + TouchECG.pdfFilename;
		assertTrue(screen.contains(pdf) && new File(pdf).isFile(), screen.toString());
	}

	@Test
	void aTouchEcgShortcutThatStartsNothingEndsTheExamWithAnError() throws Exception {
		// A shell script that exits at once stands in for the shortcut, so no touchECG process
		// ever appears.
		Path shortcut = Files.write(Paths.get(TouchECG.getTouchECGFilePath()), "#!/bin/sh\nexit 0\n".getBytes());
		shortcut.toFile().setExecutable(true);
		Files.write(Paths.get(TouchECG.getTouchECGLocalConfigFilePath()), "<configuration/>".getBytes());
		startExam(8, patient("9434765919"));
		// touchECG.exe is looked for every 3 s, 20 times
		assertEquals("TouchECG HD+ software did not start! Please contact Numed Support Team.",
				answer(await(JOptionPane.class, p -> true, 75), JOptionPane.OK_OPTION));
		assertTrue(ExitTrap.awaitExit(10));
	}

	@Test
	void schillerResultsAreCheckedAgainstThePatientAndShownWithTheirExamDate() throws Exception {
		PreferencesManager.setSchillerCS104Directory(DEVICES + "schiller" + File.separator);
		PreferencesManager.setSchillerCS104Username("nurse");
		PreferencesManager.setSchillerCS104Password("cs104");
		assertTrue(Schiller.canProcess());
		Patient other = patient("1111111111");
		// Called second, so GdtBridge.patient holds p when the exam starts.
		Patient p = patient("9434765919");
		Schiller.createPatientInfoGdtFile(p, 1);
		// ProcessExecutor gives the program's path in literal quotes, which only Windows takes: it is
		// started here as Windows would, from I3's folder
		Process cs104 = new ProcessBuilder(Schiller.getExecutablePath(), "-user", "nurse", "-password", "cs104", "-import").directory(dir.toFile()).start();
		assertEquals(0, cs104.waitFor());
		File result = new File(Utils.getDataExchangePath() + Schiller.getOutputGdtFilename());

		// The steps below run in order: a wrong patient fails, the right one passes, a missing PDF
		// fails, and the PDF is put back before the exam is run through the UI.
		assertFalse(Schiller.getDataFromGdtFile(other, result));
		assertEquals("Patient data from GDT file doesn't match current Patient data!", NumedIntegrationTool.globalError);
		assertTrue(Schiller.getDataFromGdtFile(p, result));
		File pdf = new File(Utils.getDataExchangePath() + Schiller.getPdfFilename());
		File away = dir.resolve("away.pdf").toFile();
		assertTrue(pdf.renameTo(away));
		assertFalse(Schiller.getDataFromGdtFile(p, result));
		assertTrue(NumedIntegrationTool.globalError.contains("PDF report cannot be found"));

		assertTrue(away.renameTo(pdf));

		// GDT test mode reads the results from the test GDT
		GdtBridge.setTestFilePath(result.getPath());
		startExam(11, p);
		List<String> screen = resultScreen(30);
		assertTrue(screen.contains(pdf.getPath()) && pdf.isFile(), screen.toString());
		assertTrue(screen.contains(Schiller.getFormattedExamDate()) && Schiller.getFormattedExamDate().startsWith(today()), screen.toString());
	}

	@Test
	void confirmDetailsGetsTheSiteIdOfTheAccountThroughTheChosenNetwork() throws Exception {
		// Port 0 lets the stub take any free port, which it reports through server.url.
		EcgOnDemandServer server = new EcgOnDemandServer(new File(System.getenv("STUBS_HOME"), "eod"), 0);
		try {
			// The normal URL points at a loopback port the stub does not use. After N3 is switched
			// off, the lookup must therefore fail with IOException.
			PreferencesManager.setPreference("eodServerUrl", "http://127.0.0.1:1/");
			PreferencesManager.setPreference("eodN3ServerUrl", server.url);
			// as the Confirm Details button does
			ECGOnDemand.setUseN3Connection(true);
			assertEquals("SITE-40721", ECGOnDemand.getMySiteID("surgery.north", "Ecg-2024!"));
			assertEquals("The username or password is incorrect.",
					assertThrows(InvalidUsernamePasswordException.class, () -> ECGOnDemand.getMySiteID("surgery.north", "ecg")).getMessage());
			// The stored account is set before retrieveSymptoms, which is expected to succeed
			// through the N3 stub.
			PreferencesManager.setEODUsername("health.centre");
			PreferencesManager.setEODPassword("Centre#77");
			assertTrue(ECGOnDemand.retrieveSymptoms());
			ECGOnDemand.setUseN3Connection(false);
			assertThrows(IOException.class, () -> ECGOnDemand.getMySiteID("surgery.north", "Ecg-2024!"));
		} finally {
			server.stop();
		}
	}

	@Test
	void withoutTheEcgOnDemandLicenceItsSettingsStayLocked() {
		EcgOnDemandSettingsPanel panel = new EcgOnDemandSettingsPanel();
		panel.initForm();
		assertFalse(ECGOnDemand.checkIfLicenceValid(false, true));
		// With no valid licence, the Confirm Details button stays disabled after initForm.
		assertFalse(JobDriver.find(panel, AbstractButton.class, b -> "Confirm Details".equals(b.getText())).isEnabled());
	}
}
