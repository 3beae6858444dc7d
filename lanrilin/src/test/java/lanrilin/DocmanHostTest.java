/*
 * Exercises the Docman settings and upload against a local HTTP server that is started before each
 * test and stopped after it. Hosts.setUp gives every test a fresh temporary directory and
 * settings, and the Docman URL, user, password and ODS code are then stored in preferences.
 * testConnection presses the panel's private Test Connection button and returns the dialog text
 * captured by Hosts.dialogOf.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lanrilin.forms.DocmanSettingsPanel;
import stubs.hosts.DocmanServer;

/**
 * Docman against its stand-in: Test Connection of the Docman settings, and the upload of an ECG
 * report filed on EMIS.
 */
class DocmanHostTest {

	@TempDir
	Path dir;

	HttpServer docman;

	@BeforeEach
	void setUp() throws Exception {
		Hosts.setUp(dir, 1);
		// Port 0 lets the system choose a free port, and the URL on the next line is built from
		// the port actually bound.
		docman = DocmanServer.start(0);
		PreferencesManager.setDocmanServerUrl("http://localhost:" + docman.getAddress().getPort());
		PreferencesManager.setDocmanApiUsername("i3api");
		PreferencesManager.setDocmanApiPassword("docman1");
		PreferencesManager.setDocmanOdsCode("A81001");
	}

	@AfterEach
	void tearDown() {
		docman.stop(0);
	}

	private static String testConnection() throws Exception {
		DocmanSettingsPanel settings = new DocmanSettingsPanel();
		// testButton is private, so it is reached by reflection; if the field is renamed,
		// getDeclaredField throws NoSuchFieldException and every connection test fails.
		java.lang.reflect.Field test = DocmanSettingsPanel.class.getDeclaredField("testButton");
		test.setAccessible(true);
		return Hosts.dialogOf(() -> ((AbstractButton) test.get(settings)).doClick());
	}

	@Test
	void testConnectionGetsAToken() throws Exception {
		assertEquals("Connection to Docman server succeeded!", testConnection());
		// The stored token must carry the API username; the token itself is passed as the failure
		// message.
		assertTrue(PreferencesManager.getDocmanToken().contains("\"username\":\"i3api\""), PreferencesManager.getDocmanToken());
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception {
		PreferencesManager.setDocmanApiPassword("wrong");
		assertEquals("Unable to access Docman server.\nUsername/password combination may be incorrect or has been rejected", testConnection());
		// A refused logon must leave the stored token as an empty string and not keep an earlier
		// one.
		assertEquals("", PreferencesManager.getDocmanToken());
	}

	@Test
	void anEcgReportFiledOnEmisIsUploaded() throws Exception {
		// The upload goes through EmisHostTest.currentPatient, which reads from EMIS Web, so the
		// EMIS address and organisation are needed here as well.
		PreferencesManager.setClinicalSystemValue("web", "IP", "127.0.0.1");
		PreferencesManager.setClinicalSystemValue("web", "organisationId", "201");
		PreferencesManager.setDocmanEnabled(true);
		PreferencesManager.setDocmanUploadByDefaultEnabled(true);
		assertEquals("Uploading examination results to clinical system has been successful.\nThe report has been uploaded to Docman.",
				Hosts.fileEcg(EmisHostTest.currentPatient()));
		// The uploaded file is named after the patient's NHS number.
		assertEquals("%PDF-1.4 ECG report", Hosts.recorded(dir, "docman", "Document-4857773456.pdf"));
		String request = Hosts.recorded(dir, "docman", "Document-4857773456.json");
		// The patient's DOB arrives from EMIS as 25/12/1994, so this checks that the upload sends
		// it as 1994-12-25.
		assertTrue(request.contains("\"BirthDate\":\"1994-12-25\"") && request.contains("\"Description\":\"ECG Test. PDF Report\""), request);
	}
}
