/*
 * Runs SpiroConnect spirometry for a patient read from a GDT session and checks what is sent back
 * to the practice. setUp gives each test a JobDriver environment, a session with the patient's
 * details, height and weight, and product 2 selected. The first test goes from the patient form
 * through the post-exam panel to exit. The second parses a result GDT file on its own. The third
 * files a result whose PDF does not exist.
 */
package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ExitTrap;
import lanrilin.GdtBridge;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.SpiroConnect;

/** Spirometry with SpiroConnect (SpiroConnectPcSoftware.exe stand-in), results filed into a GDT record. */
class SpiroConnectTest {

	@TempDir
	Path dir;
	List<String> practice;

	@BeforeEach
	void setUp() throws Exception {
		JobDriver.setUp(dir);
		practice = JobDriver.gdtSession(dir, "3000", "4711", "3101", "Smith", "3102", "Ann", "3103", "01021961", "3110", "2", "3622", "165",
				"3623", "60");
		NumedIntegrationTool.selectedProductID = 2;
	}

	@AfterEach
	void tearDown() throws Exception {
		JobDriver.tearDown();
	}

	@Test
	void spirometryBeforeAndAfterBronchodilatorIsFiledWithItsReport() throws Exception {
		Path spiro = JobDriver.device("spiroconnect", dir);
		// A single session line, for the patient id 4711 from the GDT session, holds readings from
		// before and after the bronchodilator.
		Files.write(spiro.resolve("sessions.txt"), Arrays.asList("4711 FVC=3.20 FEV1=2.40 FEV6=3.00 PEF=6.5 FVC_Post=3.30 FEV1_Post=2.60 PEF_Post=7.0"));
		PreferencesManager.setSpiroConnectDirectory(spiro + File.separator);

		SwingUtilities.invokeLater(JobDriver.patientForm(GdtBridge.patient)::startExamProcess);
		JobDriver.click(JobDriver.await(PostSpiroExamPanel.class), "File");
		assertTrue(ExitTrap.awaitExit(30));
		JobDriver.waitFor("results sent", () -> practice.size() == 1);
		String results = practice.get(0);
		// measured, then derived by I3: FEV1/FVC ratio 0.75, FEV1 change after bronchodilator 8 %, PEF 6.5 L/s = 390 L/min
		for (String reading : new String[] { "Actual_FVC", "3.20", "Post_Actual_FEV1", "2.60", "FEV1/FVC_ratio", "0.75", "FEV1_Change", "8",
				"Actual_PEF", "390.00" })
			assertTrue(results.contains(reading.matches("[\\d.]+") ? "8420" + reading + "\r\n" : reading + "\r\n"), reading);
		// The result must name the report PDF, and that file must exist with content.
		assertTrue(results.contains("8402LUFU00") && results.contains("6305" + GdtBridge.outputPath + "\\" + GdtBridge.outputPdfFilename));
		assertTrue(new File(GdtBridge.outputPath + "\\" + GdtBridge.outputPdfFilename).length() > 0);
		// The device's data folder is left empty after filing.
		assertEquals(0, new File(dir.toFile(), "data").list().length);
	}

	@Test
	void eachTestBlockKeepsItsOwnValuesUpToTheLastBlock() throws Exception {
		// FEV1 came without its predicted value, and FVC after the bronchodilator is the file's last block
		SpiroConnect.importGdtFileLocation = Files.write(dir.resolve("result.gdt"), String.join("\r\n", "0138410FEV1", "01384202.40", "0128410PEF",
				"01384206.50", "01384607.90", "0178410FVC_Post", "01384203.30", "").getBytes()).toString();
		HashMap<?, ?> values = (HashMap<?, ?>) SpiroConnect.getValuesFromGdt().get("examValues");
		// RCID5 and RCID7 must hold 2.40 and 3.30, and RCID4 must stay null rather than take a
		// value from PEF's block.
		assertEquals("2.40 null 3.30", values.get("RCID5") + " " + values.get("RCID4") + " " + values.get("RCID7"));
	}

	@Test
	void aResultWhoseReportIsMissingIsFiledWithoutIt() throws Exception {
		// A hand-built result in the shape PostSpiroExamPanel takes: exam values, a date, and a
		// PDF path that points at no file.
		HashMap<String, Object> examValues = new HashMap<>();
		examValues.put("RCID2", "3.20");
		examValues.put("RCID21", false);
		HashMap<String, Object> result = new HashMap<>();
		result.put("examValues", examValues);
		result.put("examDate", "05/03/2024");
		result.put("pdfFile", dir.resolve("gone.pdf").toString());
		SwingUtilities.invokeLater(() -> {
			JDialog dialog = new JDialog(NumedIntegrationTool.frame);
			dialog.add(new PostSpiroExamPanel(result, GdtBridge.patient));
			dialog.setGlassPane(new GlassPane());
			dialog.pack();
			dialog.setVisible(true);
		});
		JobDriver.click(JobDriver.await(PostSpiroExamPanel.class), "File");
		assertTrue(ExitTrap.awaitExit(30));
		// The missing report is announced, yet the values are still sent. The 6305 entry that
		// named the PDF in the first test is left out.
		assertTrue(JobDriver.messages.contains("PDF report specified cannot be found"));
		JobDriver.waitFor("results sent", () -> practice.size() == 1);
		assertTrue(practice.get(0).contains("8420" + "3.20"));
		assertFalse(practice.get(0).contains("6305"));
	}
}
