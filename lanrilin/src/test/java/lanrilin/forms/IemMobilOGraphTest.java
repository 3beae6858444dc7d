/*
 * Runs a 24-hour blood-pressure monitor job against a device program copied into the test folder,
 * which reads four readings from readings.txt. The first test prepares the monitor in one job and
 * reads it in a second. Each job ends in System.exit, which ExitTrap catches. The test then checks
 * the two GDT records the practice-system thread receives. The second test prepares the monitor
 * for one patient, runs it for another, and expects the reading to be refused.
 */
package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ExitTrap;
import lanrilin.GdtBridge;
import lanrilin.IEMOGraph;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.ProcessExecutor;
import lanrilin.Utils;

/** 24-hour ambulatory BP with the IEM Mobil-O-Graph (HMS_GDT.exe stand-in), prepared on one visit, read on the next. */
class IemMobilOGraphTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		JobDriver.setUp(dir);
		Path iem = JobDriver.device("iem", dir);
		// These are two day readings (09:00 and 15:00) and two night readings (23:00 and 03:00),
		// which give the averages checked below.
		Files.write(iem.resolve("readings.txt"), Arrays.asList("09:00 140 90", "15:00 130 80", "23:00 110 70", "03:00 120 60"));
		PreferencesManager.setIEMOGRAPHDirectory(iem + File.separator);
		NumedIntegrationTool.selectedProductID = 6;
	}

	@AfterEach
	void tearDown() throws Exception {
		JobDriver.tearDown();
	}

	@Test
	void theMonitorIsPreparedThenReadAndItsAveragesAndReportAreFiledIntoTheGdtRecord() throws Exception {
		// Fields are passed as code and value pairs. gdtSession gives each line a length of 9 plus
		// the value's length, so Smith gets 014.
		List<String> practice = JobDriver.gdtSession(dir, "3000", "4711", "3101", "Smith", "3102", "Ann", "3103", "01021961", "3110", "2");
		assertTrue(Utils.updateHmsPdfExportConf());

		IEMOGraph.iemActionId = 0;
		SwingUtilities.invokeLater(JobDriver.patientForm(GdtBridge.patient)::startExamProcess);
		// The preparing job ends in System.exit, which the trap turns into the latch counting
		// down.
		assertTrue(ExitTrap.awaitExit(30));
		assertTrue(JobDriver.messages.contains("Preparing device has been finished"));
		JobDriver.waitFor("preparation sent", () -> practice.size() == 1);
		assertTrue(practice.get(0).contains("6227BP Device Preparation Complete"));

		// A new latch is needed because the first one has already counted down for the preparing
		// job.
		ExitTrap.install();
		IEMOGraph.iemActionId = 1;
		SwingUtilities.invokeLater(JobDriver.patientForm(GdtBridge.patient)::startExamProcess);
		JobDriver.click(JobDriver.await(PostBPExamPanel.class), "File");
		assertTrue(ExitTrap.awaitExit(30));
		JobDriver.waitFor("results sent", () -> practice.size() == 2);
		// Each average's name is expected on its own line after code 8410, and its number on its
		// own line after 8420.
		String results = practice.get(1);
		// overall 125/75, day (09:00, 15:00) 135/85, night (23:00, 03:00) 115/65
		for (String average : new String[] { "SysAvOverall", "125", "DiaAvOverall", "75", "SysAvDay", "135", "DiaAvDay", "85", "SysAvNight", "115", "DiaAvNight", "65" })
			assertTrue(results.contains(average.matches("\\d+") ? "8420" + average + "\r\n" : "8410" + average + "\r\n"), average);
		assertTrue(results.contains("8402BDM01") && results.contains("6305" + GdtBridge.outputPath + "\\" + GdtBridge.outputPdfFilename));
		assertTrue(new File(GdtBridge.outputPath + "\\" + GdtBridge.outputPdfFilename).length() > 0);
	}

	@Test
	void aMonitorPreparedForAnotherPatientIsNotTakenAsThisPatientsReading() throws Exception {
		NumedIntegrationTool.activeClinicalSystem = 6;
		assertTrue(Utils.updateHmsPdfExportConf());
		ProcessExecutor exec = new ProcessExecutor();
		assertTrue(exec.prepareIEMOgraph(JobDriver.patient("4711", "Smith", "Ann", "1961-02-01", "F", 0, 0)));

		// The monitor still holds the preparation for 4711, so reading it for 4712 returns null.
		assertNull(exec.runIEMOgraph(JobDriver.patient("4712", "Jones", "Bob", "1950-04-03", "M", 0, 0)));
		assertTrue(JobDriver.messages.get(0).startsWith("Patient ID from GDT file doesn't match Current Patient ID"));
		assertEquals("No GDT or PDF file is present!", NumedIntegrationTool.globalError);
	}
}
