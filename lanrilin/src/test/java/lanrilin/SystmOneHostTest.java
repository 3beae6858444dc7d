/*
 * Runs the clinical-system client against the local server from stubs.hosts on port 40700. The
 * server is started once for the class and closed after all tests. Each test gets fresh settings
 * for clinical system 4 and first goes through device approval, whose message dialogOf closes. The
 * tests then read the current patient and file an ECG by pressing Send. They check either the
 * request the server recorded or the error shown.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.xml.Patient;
import stubs.hosts.SystmOneServer;

/**
 * SystmOne through SystmOneApiNew and the client-integration stand-in on localhost:40700.
 */
class SystmOneHostTest {

	static ServerSocket systmOne;

	@TempDir
	Path dir;

	@BeforeAll
	static void startSystmOne() throws Exception {
		systmOne = SystmOneServer.start(40700);
	}

	@AfterAll
	static void stopSystmOne() throws Exception {
		systmOne.close();
	}

	@BeforeEach
	void setUp() throws Exception {
		Hosts.setUp(dir, 4);
		// the first contact asks for the device's approval
		assertTrue(Hosts.dialogOf(() -> new ProcessExecutor().initNewSystmOneApi()).startsWith("This appears to be the first time"));
	}

	@Test
	void theApprovedDeviceReadsTheCurrentPatientAndFilesAnEcg() throws Exception {
		// Approval stores a device id of 36 characters, which the filing request must carry.
		assertEquals(36, PreferencesManager.getSystmOneDeviceId().length());
		Patient p = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
		assertEquals("4857773456 Anna Smith 1994-12-25 F 172.0 70.5 2023-05-02 10:15 Caucasian NonSmoker", p.getNhsNumber() + " " + p.getFirstName() + " "
				+ p.getSurname() + " " + p.getDOB() + " " + p.getGender() + " " + p.getHeight() + " " + p.getWeight() + " " + p.getWeightRecordDate() + " "
				+ p.getEthnicOrigin() + " " + p.getSmokingStatus());

		assertEquals("Uploading examination results to clinical system has been successful.", Hosts.fileEcg(p));
		String update = Hosts.recorded(dir, "systmone", "UpdatePatientRecord");
		// The recorded request must hold the NHS number, the full path of the ECG PDF in the data
		// folder, and the stored device id.
		assertTrue(update.contains("<NHSNumber>4857773456</NHSNumber>") && update.contains("<DocumentPath>" + dir.resolve("data").resolve("ecg.pdf") + "</DocumentPath>")
				&& update.contains("<DeviceID>" + PreferencesManager.getSystmOneDeviceId() + "</DeviceID>"), update);
	}

	@Test
	void aRefusalIsShownWithTheMessageOfSystmOne() throws Exception {
		Patient p = NumedIntegrationTool.TPPAPI_NEW.getCurrentPatient();
		// The server does not know this NHS number, so it refuses the filing, and its message is
		// shown.
		p.setNhsNumber("9999999999");
		assertEquals("Filing results failed, clinical system returned error: Patient 9999999999 not found", Hosts.fileEcg(p));
	}
}
