/*
 * Drives the licence screens and the static state of Licensing through the Screens helpers. Each
 * test first points the settings at its own identifier through freshSettings. restore then closes
 * every window and sets the identifier back to "1". The tests cover refused activation codes, the
 * developer-mode key, expiry and grace warnings, warning suppression, and the recorded date that
 * keeps a turned-back clock from restoring days.
 */
package lanrilin.forms;

import static lanrilin.forms.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import numed.licensing.LicenceMessage;
import numed.licensing.LicenceMessageFactory;
import numed.licensing.Licensing;
import numed.licensing.TelephoneActivation;

class LicenceTest {

	@AfterEach
	void restore() throws Exception {
		closeAll();
		NumedIntegrationTool.configFilePathsIdentifier = "1";
	}

	/**
	 * Formats a date offset from today in the yyyy/MM/dd form the stored licences use, so messages
	 * can be compared exactly. For example, day(-5) is five days before today.
	 */
	private static String day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, fromToday);
		return new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
	}

	@Test
	void licenceDialogRefusesAKeyAndTogglesDeveloperMode() throws Exception {
		freshSettings("401");
		// Cleared so the panel starts with no settings dialog recorded in the shared static.
		homePanel.settingsDialog = null;
		licensePanel panel = new licensePanel();
		show(panel);
		JTextField key = find(panel, JTextField.class, null);
		JButton activate = find(panel, JButton.class, "Internet Activation");

		edt(() -> key.setText("ABCD-EFGH-IJKL-MNOP"));
		click(activate);
		// A key the licence server refuses shows this message and leaves the reason in
		// Licensing.activationError.
		answer(await(JOptionPane.class, "Incorrect licence code"), JOptionPane.OK_OPTION);
		assertTrue(Licensing.activationError.contains("licence server"));

		// The panel empties the key field after the refusal. Waiting for that keeps the developer
		// key from being typed in first and then wiped.
		while (!key.getText().isEmpty())
			Thread.sleep(50);
		edt(() -> key.setText(NumedIntegrationTool.devModeKey));
		click(activate);
		answer(await(JOptionPane.class, "Developer mode has been enabled!"), JOptionPane.OK_OPTION);
		assertTrue(PreferencesManager.devModeActive());
	}

	@Test
	void telephoneActivationRefusesTheResponseCode() throws Exception {
		freshSettings("402");
		boolean[] result = {true};
		// startWithActivationDialog blocks until its dialog is answered, so it runs on its own
		// thread while this one fills in the response code. The array lets the lambda hand back
		// the result. It starts as true, so a call that never returns fails the assertion.
		Thread dialog = new Thread(() -> result[0] = TelephoneActivation.startWithActivationDialog(1, "ABCD-EFGH-IJKL-MNOP"));
		dialog.start();
		JTextField responseCode = await(JTextField.class, null);
		edt(() -> responseCode.setText("1234-ABCD"));
		answer(responseCode, JOptionPane.OK_OPTION);
		// The timeout keeps a dialog that stays open from stalling the test.
		dialog.join(5000);
		assertFalse(result[0]);
		assertTrue(Licensing.activationError.contains("response code"));
	}

	@Test
	void storedLicencesWarnBeforeExpiryAndInTheGraceDaysButAreNeverValid() throws Exception {
		freshSettings("403");
		// Licence 1 ends in 10 days, and licence 6 ended 5 days ago but is inside its grace days.
		// Licence 2 is 60 days out, and licence 7 ended 30 days ago, past 21 grace days. So only 1
		// and 6 should be reported.
		PreferencesManager.setPreference("licence_1", "ABCD-EFGH-IJKL-MNOP," + day(10) + ",21");
		PreferencesManager.setPreference("licence_6", "ABCD-EFGH-IJKL-MNOQ," + day(-5)); // default 21 grace days
		PreferencesManager.setPreference("licence_2", "ABCD-EFGH-IJKL-MNOR," + day(60) + ",21");
		PreferencesManager.setPreference("licence_7", "ABCD-EFGH-IJKL-MNOS," + day(-30) + ",21");

		HashMap<Integer, ArrayList<Object>> expiring = Licensing.getAllExpiringLicenses();
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 6)), expiring.keySet());
		LicenceMessage ecg = LicenceMessageFactory.createLicenceMessage(1, expiring.get(1));
		LicenceMessage bp = LicenceMessageFactory.createLicenceMessage(6, expiring.get(6));
		assertEquals("Licence expiring", ecg.getTitle());
		assertTrue(ecg.getMessage().contains("expires on " + day(10) + ", in 10 day(s)"));
		assertEquals("Licence expired", bp.getTitle());
		// 21 grace days minus the 5 already gone leaves 16, ending on day(16).
		assertTrue(bp.getMessage().contains("16 more day(s), until " + day(16)));

		// Suppressing warnings under "bp" hides licence 6's message but not licence 1's.
		PreferencesManager.setSuppressLicenseWarnings("bp", true);
		assertFalse(bp.shouldBeDisplayed());
		assertTrue(ecg.shouldBeDisplayed());

		// Even the unexpired licence 2 fails, because the licence server check fails, so no stored
		// licence counts as valid.
		assertFalse(Licensing.validLicensePresent(2, true));
		assertTrue(Licensing.activationError.contains("licence server"));
		assertFalse(Licensing.isAnyLicenseValid());

		// A clock turned back does not give the licences their days again.
		PreferencesManager.setPreference("lastRecordedDate", day(20));
		// The recorded date is 20 days ahead, so saving must keep it rather than write today.
		// Measured from day(20), licence 1 is 10 days past and inside its grace. Licence 6 is 25
		// days past, beyond 21. So only licence 1 is still expiring.
		Licensing.saveLastRecordedDate();
		assertEquals(day(20), PreferencesManager.getPreference("lastRecordedDate"));
		assertEquals(new HashSet<Integer>(Arrays.asList(1)), Licensing.getAllExpiringLicenses().keySet());
		assertFalse(Licensing.isDemoStillValid(Calendar.getInstance()));
	}
}
