/*
 * Tests reading and filing through EMIS Web. setUp gives each test a fresh directory and settings
 * for product 1, plus the EMIS address and organisation. currentPatient repeats the calls that
 * read the current patient and is shared with DocmanHostTest. Filed records are read back from the
 * directory with Hosts.recorded.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.xml.Patient;

/**
 * EMIS Web through EmisAPI and the EMIS Partner API stand-in (stubs.hosts.EmisPartnerApi behind the
 * jacob stand-ins).
 */
class EmisHostTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		Hosts.setUp(dir, 1);
		PreferencesManager.setClinicalSystemValue("web", "IP", "127.0.0.1");
		PreferencesManager.setClinicalSystemValue("web", "organisationId", "201");
	}

	// The current patient as the worker of availableProductsPanel reads it
	static Patient currentPatient() {
		// The calls follow the worker's order: connect, current patient id, demographics, user and
		// organisation, then height and weight. An outcome of "1" after getCurrentPatientId is
		// required before the later calls.
		EmisAPI api = new EmisAPI(1);
		api.requireConnectionToClinicalSystem();
		api.getCurrentPatientId();
		assertEquals("1", api.getOutcome());
		api.getPatientDemographics();
		Patient patient = api.getPatientDemographicsObject();
		api.getCurrentUser();
		api.getOrganisation();
		// The user and organisation data are attached before the height and weight are read into
		// the same Patient.
		patient.setUserOrganisationData(api.getUserOrganisationData());
		api.getPatientHeightWeight();
		return patient;
	}

	@Test
	void theCurrentPatientIsReadAndAnEcgIsFiledIntoTheRecord() throws Exception {
		Patient p = currentPatient();
		// All fields are compared as one joined string, so a mismatch shows every value at once.
		// The DOB keeps EMIS's dd/MM/yyyy form.
		assertEquals("1001 Anna Smith 25/12/1994 F 4857773456 172.0 70.5 02/05/2023", p.getId() + " " + p.getFirstName() + " " + p.getSurname() + " "
				+ p.getDOB() + " " + p.getGender() + " " + p.getNhsNumber() + " " + p.getHeight() + " " + p.getWeight() + " " + p.getHeightRecordDate());
		assertEquals("Riverside Surgery Main Surgery 3", p.getUserOrganisationData().get("organisationName") + " "
				+ p.getUserOrganisationData().get("locationDescription") + " " + p.getUserOrganisationData().get("locationID"));

		// a CardioSoft report, named the Windows way where CardioSoft puts it: its folder string, a backslash, the name
		NumedIntegrationTool.selectedProductID = 1;
		CardioSoft.pdfPath = dir + File.separator;
		CardioSoft.finalPdfFilename = "254857773456.pdf";
		// Where the separator is a forward slash, the backslash stays part of the file name inside
		// dir, matching the name the filing code builds.
		Files.write(Paths.get(CardioSoft.pdfPath + "\\" + CardioSoft.finalPdfFilename), "%PDF-1.4 ECG report".getBytes());
		assertEquals("Uploading examination results to clinical system has been successful.", Hosts.fileEcg(p));
		String filed = Hosts.recorded(dir, "emis", "FileRecord-1001");
		// The filed record must carry the patient id, the report's file name and the text 321B.
		assertTrue(filed.contains("PatientID=\"1001\"") && filed.contains("<Address>254857773456.pdf</Address>") && filed.contains("321B"), filed);
	}

	@Test
	void aRecordEmisDoesNotFileIsReportedAsFailed() throws Exception {
		Patient p = currentPatient();
		// EMIS does not file a record for id 1009, so the upload must report failure and must not
		// create the records directory.
		p.setId("1009");
		assertEquals("Uploading examination results to clinical system has failed.", Hosts.fileEcg(p));
		assertFalse(dir.resolve("records").resolve("emis").toFile().exists());
	}
}
