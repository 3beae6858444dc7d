package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.hosts.GdtPracticeSystem;

/**
 * A GDT session against the practice-system stand-in: its patient file read as clistart reads it,
 * height and weight sent back as the Seca screen sends them, and the status file handshake.
 */
class GdtHostTest {

	@TempDir
	Path dir;

	GdtPracticeSystem practice;

	@BeforeEach
	void setUp() throws Exception {
		// Clinical system 6 is the GDT session. Each call gets a new settings identifier, so the
		// GDT ID set next goes into this test's own settings.
		Hosts.setUp(dir, 6);
		PreferencesManager.setExternalSystemGdtId("PRAXIS");
		practice = new GdtPracticeSystem(dir.resolve("exchange").toFile());
		// as NumedIntegrationTool.init does for: clistart <patient.gdt> <output>
		File patient = practice.writePatient();
		GdtBridge.getPatientFromGdt(patient);
		GdtBridge.setOutputPath(practice.output().getPath());
	}

	// The answer of the practice system to the height and weight of the GDT patient
	private boolean sendHeightAndWeight() throws Exception {
		// Only the list is new; the two codes are the manager's own objects. The first carries the
		// height in cm, the second the weight in kg.
		ArrayList<ClinicalCode> codes = new ArrayList<ClinicalCode>(ClinicalCodesManager.getClinicalCodes(2).subList(0, 2));
		codes.get(0).reading = String.valueOf(GdtBridge.patient.getHeight());
		codes.get(0).unit = "cm";
		codes.get(1).reading = String.valueOf(GdtBridge.patient.getWeight());
		codes.get(1).unit = "kg";
		Future<Integer> answer = Executors.newSingleThreadExecutor().submit(practice::answer);
		// Preemptive, so a status that never comes fails after 20 s instead of hanging the run.
		return assertTimeoutPreemptively(Duration.ofSeconds(20), () -> GdtBridge.sendHeightWeightResultsToGdt(codes) && answer.get() == 1);
	}

	@Test
	void thePracticeSystemTakesTheResultsOfItsPatient() throws Exception {
		assertEquals("1001 Smith 1994-12-25 172.0", GdtBridge.patient.getId() + " " + GdtBridge.patient.getSurname() + " " + GdtBridge.patient.getDOB() + " "
				+ GdtBridge.patient.getHeight());
		assertTrue(sendHeightAndWeight());
		String results = Hosts.recorded(dir, "gdt", "results");
		// Each GDT line is a three-digit length, a four-digit field ID, the value and CRLF. For
		// example, "0123622172" is 3 + 4 + 3 characters plus CRLF = 12.
		assertTrue(results.contains("01380006310\r\n") && results.contains("01330001001\r\n") && results.contains("0123622172\r\n")
				&& results.contains("013362370.5\r\n"), results);
		// the status file is taken away, so that the next session waits for a status of its own
		assertFalse(new File(GdtBridge.outputPath + "\\" + GdtBridge.statusFilename).exists());
	}

	@Test
	void aStatusOtherThan1FailsTheFilingWithTheMessage() throws Exception {
		// the practice has opened another record meanwhile
		System.setProperty("stubs.patient", "1002");
		// The send fails, although the results file was written.
		assertFalse(sendHeightAndWeight());
		assertEquals("The results of patient 1001 do not fit the open record", NumedIntegrationTool.globalError.trim());
	}
}
