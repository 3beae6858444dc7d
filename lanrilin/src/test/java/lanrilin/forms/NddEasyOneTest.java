/*
 * Runs a two-part spirometry exam for a Vision patient. An anonymous VisionAPI records each filed
 * XML, its path and whether that file exists at filing. A device folder is configured with an ini
 * that points GDT output at dir/data, and a sessions file holding a relaxed reading and then a
 * forced one for the patient. Each Yes on the patient form starts a session, and File on the
 * post-exam panel files it. The first filing must leave the form open and the program running; the
 * second must exit.
 */
package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.ExitTrap;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.VisionAPI;
import lanrilin.xml.Patient;

/**
 * Spirometry with NDD EasyOne Connect (EasyWarePro.exe stand-in) on Vision, filed up to VisionAPI.fileRecord:
 * a relaxed blow keeps the patient form open for the forced test.
 */
class NddEasyOneTest {

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() throws Exception {
		JobDriver.tearDown();
	}

	@Test
	void aRelaxedBlowIsFiledAndThePatientFormStaysForTheForcedTest() throws Exception {
		JobDriver.setUp(dir);
		NumedIntegrationTool.activeClinicalSystem = 5;
		NumedIntegrationTool.selectedProductID = 9;
		PreferencesManager.setVisionVersion(2);
		List<String[]> filed = Collections.synchronizedList(new ArrayList<String[]>());
		NumedIntegrationTool.vAPI = new VisionAPI() {
			@Override
			public boolean fileRecord(String xml, String fileNamePath) {
				filed.add(new String[] { xml, fileNamePath, String.valueOf(new File(fileNamePath).isFile()) });
				return true;
			}
		};
		Path ndd = JobDriver.device("easyone", dir);
		Files.write(ndd.resolve("EasyWarePro.ini"), Arrays.asList("GdtPath=" + dir.resolve("data")));
		// Both lines are for the same NHS number and are taken in order, one per session: first VC
		// alone, then FVC, FEV1 and PEF.
		Files.write(ndd.resolve("sessions.txt"), Arrays.asList("9434765919 VC=4.10", "9434765919 FVC=3.90 FEV1=3.10 PEF=8.2"));
		PreferencesManager.setEasyOneConnectDirectory(ndd + File.separator);
		Patient patient = JobDriver.patient("1042", "Jones", "Bob", "03/04/1950", "M", 175, 70);
		// Written with spaces while the device lines use the bare digits, so the matching must
		// ignore the spacing.
		patient.setNhsNumber("943 476 5919");
		patientPanel form = JobDriver.patientForm(patient);

		JobDriver.click(form, "Yes");
		JobDriver.click(JobDriver.await(PostSpiroExamPanel.class), "File");
		// Waiting for the glass pane to hide as well means the form is usable again before the
		// second Yes.
		JobDriver.waitFor("relaxed blow filed", () -> filed.size() == 1 && !form.thisFrame.getGlassPane().isVisible());
		assertTrue(filed.get(0)[0].contains("SVC Spirometry Test") && filed.get(0)[0].contains("<read_code>3386</read_code>"));
		assertTrue(filed.get(0)[0].contains("<value>4.10</value>") && filed.get(0)[2].equals("true"));
		// awaitExit(0) checks, without waiting, that the first filing did not end the program.
		assertFalse(ExitTrap.awaitExit(0));

		JobDriver.click(form, "Yes");
		JobDriver.click(JobDriver.await(PostSpiroExamPanel.class), "File");
		assertTrue(ExitTrap.awaitExit(30));
		String forced = filed.get(1)[0];
		// The second filing holds only the forced test, not the relaxed one.
		assertFalse(forced.contains("SVC"));
		// FVC 3.90 and FEV1 3.10 (code 339O: no post bronchodilator readings); FEV1/FVC 0.79 is worked out by I3
		for (String code : new String[] { "3396", "339O", "339M" })
			assertTrue(forced.contains("<read_code>" + code + "</read_code>"), code);
		assertTrue(forced.contains("<value>3.90</value>") && forced.contains("<value>3.10</value>") && forced.contains("<value>0.79</value>"));
		assertTrue(filed.get(1)[2].equals("true"));
		// The GDT folder named in the ini must be emptied after filing.
		assertTrue(new File(dir.toFile(), "data").list().length == 0);
	}
}
