/*
 * Checks that each clinical system's settings screen saves what it shows and reopens with it, and
 * that changing the clinical system needs the amendment password. Each test uses its own settings
 * identifier. restore closes every window, clears homePanel.settingsOpened and resets the
 * identifier. The save helper presses Save and requires both the dialog to close and the
 * settings-opened flag to be false.
 */
package lanrilin.forms;

import static lanrilin.forms.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Utils;

class SettingsScreensTest {

	@AfterEach
	void restore() throws Exception {
		closeAll();
		homePanel.settingsOpened = false;
		NumedIntegrationTool.configFilePathsIdentifier = "1";
	}

	private static void save(settingsPanel panel) throws Exception {
		JDialog dialog = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(panel);
		edt(find(panel, JButton.class, "Save")::doClick);
		assertFalse(dialog.isDisplayable(), "saved and closed");
		assertFalse(homePanel.settingsOpened);
	}

	@Test
	void eachClinicalSystemsSettingsScreenSavesWhatItShows() throws Exception {
		freshSettings("411");
		PreferencesManager.setActiveClinicalSystem(1);
		PreferencesManager.setActiveProducts(new int[]{1, 6});
		homePanel home = new homePanel(null);
		// The settings button is enabled by hand and pressed through invokeLater, so the modal
		// dialog it opens does not block the test.
		edt(() -> home.jButton2.setEnabled(true));
		click(home.jButton2);
		EmisSettingsPanel emis = await(EmisSettingsPanel.class, null);
		// The EMIS screen must be the first component of homePanel.settingsDialog. With products 1
		// and 6 active, its last tab is Docman.
		assertSame(emis, homePanel.settingsDialog.getContentPane().getComponent(0));
		assertEquals("Docman", emis.tabsPane.getTitleAt(emis.tabsPane.getTabCount() - 1));
		edt(() -> {
			emis.fields[0].setText("127.0.0.1");
			emis.fields[1].setText("29390");
			EcgSettingsPanel ecg = find(emis, EcgSettingsPanel.class, null);
			ecg.cardioSoftDirectory.setText("stubs" + File.separator + "cardio");
			ecg.qrsSoftwarePackage.setSelectedIndex(1);
			ecg.schillerUsername.setText("ecg-user");
			ecg.macPdfFilesSource.setSelectedIndex(1);
		});
		save(emis);
		assertEquals("29390", PreferencesManager.getClinicalSystemValue("web", "organisationId"));
		// The saved directory gains a trailing separator.
		assertEquals("stubs" + File.separator + "cardio" + File.separator, PreferencesManager.getCardioSoftDirectory());
		assertEquals(1, (int) PreferencesManager.getQRSSofwarePackage());
		assertEquals("ecg-user", PreferencesManager.getSchillerCS104Username());
		// Index 1 of the source list is saved as CardioSoft.
		assertEquals("CardioSoft", PreferencesManager.getPreference("macPdfFilesSource"));
		// A new panel reads its fields from the settings, which shows the values were stored.
		EmisSettingsPanel reopened = new EmisSettingsPanel();
		assertEquals("127.0.0.1", reopened.fields[0].getText());
		assertEquals(1, find(reopened, EcgSettingsPanel.class, null).qrsSoftwarePackage.getSelectedIndex());

		// Each further screen is built after its own clinical system is made active.
		PreferencesManager.setActiveClinicalSystem(2);
		PcsSettingsPanel pcs = new PcsSettingsPanel();
		show(pcs);
		edt(() -> {
			pcs.fields[0].setText("10.0.0.2");
			pcs.fields[1].setText("PRACTICE");
			pcs.useCHINumber.setSelected(true);
		});
		save(pcs);
		assertEquals("PRACTICE", PreferencesManager.getClinicalSystemValue("pcs", "databaseName"));
		assertTrue(PreferencesManager.getUseCHINumber());

		PreferencesManager.setActiveClinicalSystem(3);
		LvSettingsPanel lv = new LvSettingsPanel();
		show(lv);
		edt(() -> {
			lv.fields[0].setText("10.0.0.3");
			lv.fields[1].setText("UCI1");
			lv.fields[2].setText("VG2");
		});
		save(lv);
		assertEquals("VG2", PreferencesManager.getClinicalSystemValue("lv", "VG"));
		assertEquals("UCI1", new LvSettingsPanel().fields[1].getText());

		PreferencesManager.setActiveClinicalSystem(5);
		VisionSettingsPanel vision = new VisionSettingsPanel();
		show(vision);
		edt(() -> {
			vision.visionVersion.setSelectedIndex(1);
			vision.login.setText("gp1");
			vision.password.setText("pw1");
			vision.port.setText("port?");
		});
		// A port that is not a number is refused with a modal message, so the click goes through
		// invokeLater. Answering with 0 closes the message, and the corrected port then saves.
		click(find(vision, JButton.class, "Save"));
		answer(await(javax.swing.JOptionPane.class, "NELi port must be a number"), 0);
		edt(() -> vision.port.setText("40800"));
		save(vision);
		assertEquals(2, PreferencesManager.getVisionVersion());
		// The password is read back through its own getter under "VISION".
		assertEquals("pw1", PreferencesManager.getClinicalSystemPassword("VISION"));
		assertEquals("40800", PreferencesManager.getPreference("visionEnterprisePort"));
		assertEquals("gp1", new VisionSettingsPanel().login.getText());
	}

	@Test
	void clinicalSystemChangeNeedsTheAmendmentPassword(@TempDir Path dir) throws Exception {
		freshSettings("412");
		PreferencesManager.setActiveClinicalSystem(4);
		Utils.createClinicalSystemSelectionFiles();
		settingsPanel panel = new settingsPanel();
		show(panel);
		JComboBox<?> system = find(panel, JComboBox.class, null);

		// invokeLater is used because the selection opens a modal password prompt.
		javax.swing.SwingUtilities.invokeLater(() -> system.setSelectedIndex(0));
		PasswordPanel password = await(PasswordPanel.class, null);
		edt(() -> password.pf.setText("wrong"));
		answer(password, 0);
		// A wrong password puts the selection back at index 3 and leaves system 4 active.
		while (system.getSelectedIndex() != 3)
			Thread.sleep(50);
		assertEquals(4, PreferencesManager.getActiveClinicalSystem());

		// EMIS PCS registers the EM_PACC.dll that I3's installer put in dlls\pcs
		String workingDirectory = NumedIntegrationTool.workingDirectory;
		// workingDirectory is shared static state, so it is pointed at the temp folder that holds
		// the dll and restored in finally.
		NumedIntegrationTool.workingDirectory = dir + File.separator;
		Files.write(Files.createDirectories(dir.resolve("dlls").resolve("pcs")).resolve("EM_PACC.dll"), new byte[1]);
		// Stores the SHA-256 hex of "amend" as the amendment password's hash.
		PreferencesManager.setPreference("csaPasswordHash", DigestUtils.sha256Hex("amend"));
		try {
			javax.swing.SwingUtilities.invokeLater(() -> system.setSelectedIndex(1));
			PasswordPanel password2 = await(PasswordPanel.class, null);
			edt(() -> password2.pf.setText("amend"));
			answer(password2, 0);
			// The right password accepts index 1, which opens the PCS settings screen and makes
			// system 2 active in both the settings and the static.
			assertNotNull(await(PcsSettingsPanel.class, null));
		} finally {
			NumedIntegrationTool.workingDirectory = workingDirectory;
		}
		assertEquals(2, PreferencesManager.getActiveClinicalSystem());
		assertEquals(2, NumedIntegrationTool.activeClinicalSystem);
	}
}
