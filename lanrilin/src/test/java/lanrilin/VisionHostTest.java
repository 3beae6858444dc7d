/*
 * Logs in, reads the current patient and files an ECG once for each API version, against a link
 * server from stubs.hosts on a free port. Version 1 returns height, weight and weight date, while
 * version 2 leaves them at zero and null. Version 1 files the PDF by its full path and version 2
 * by its bare name. In both versions the server keeps a copy of the PDF.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import lanrilin.xml.Patient;
import stubs.hosts.VisionLinkServer;

/**
 * Vision through VisionAPI: version 1 over the Vision COM stand-in (stubs.hosts.VisionGateway behind
 * the jacob stand-ins), version 2 over the enterprise link stand-in.
 */
class VisionHostTest {

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void logInReadTheCurrentPatientAndFileAnEcg(int version) throws Exception {
		Hosts.setUp(dir, 5);
		PreferencesManager.setVisionVersion(version);
		PreferencesManager.setClinicalSystemLogin("VISION", "jdoe");
		PreferencesManager.setClinicalSystemPassword("VISION", "surgery1");
		// Port 0 lets the system pick a free port, and the preference passes that port on to the
		// API.
		try (ServerSocket link = VisionLinkServer.start(0)) {
			PreferencesManager.setPreference("visionEnterprisePort", String.valueOf(link.getLocalPort()));
			// as the worker of availableProductsPanel logs in and reads the patient
			NumedIntegrationTool.vAPI = new VisionAPI();
			assertTrue(NumedIntegrationTool.vAPI.login());
			Patient p = NumedIntegrationTool.vAPI.getPatientHeightWeight(NumedIntegrationTool.vAPI.getCurrentPatient());
			assertEquals("1001 Anna Smith 25/12/1994 4857773456 " + (version == 1 ? "172.0 70.5 02/05/2023" : "0.0 0.0 null"), p.getId() + " " + p.getFirstName()
					+ " " + p.getSurname() + " " + p.getDOB() + " " + p.getNhsNumber() + " " + p.getHeight() + " " + p.getWeight() + " "
					+ p.getWeightRecordDate());

			assertEquals("Uploading examination results to clinical system has been successful.", Hosts.fileEcg(p));
			String filed = Hosts.recorded(dir, "vision", "FileRecord-1001");
			// The consult id is matched by pattern, as 36 characters of hex digits and dashes.
			assertTrue(filed.contains("<patient_id>1001</patient_id>") && filed.matches(".*<consult_id>[-0-9a-f]{36}</consult_id>.*")
					&& filed.contains("<file>" + (version == 1 ? dir.resolve("data").resolve("ecg.pdf") : "ecg.pdf") + "</file>"), filed);
			// The PDF the server received must match the report that Hosts.setUp wrote into the
			// data folder.
			assertEquals("%PDF-1.4 ECG report", Hosts.recorded(dir, "vision", "ecg.pdf"));
		} finally {
			// a LAN session ends I3 by halting its JVM
			VisionAPI.vlAPI = null;
			NumedIntegrationTool.vAPI.closeAP();
		}
	}
}
