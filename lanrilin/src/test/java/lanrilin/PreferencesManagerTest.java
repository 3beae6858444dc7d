/*
 * Checks that settings are kept per configuration identifier. Values saved under 501 are absent
 * under 502, and they come back when 501 is selected again.
 */
package lanrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PreferencesManagerTest {

	@AfterEach
	void restore() {
		NumedIntegrationTool.configFilePathsIdentifier = "1";
	}

	@Test
	void eachConfigurationIdentifierKeepsItsOwnSettingsFile() {
		NumedIntegrationTool.configFilePathsIdentifier = "501";
		PreferencesManager.setDocmanOdsCode("A81001");
		PreferencesManager.addProductToActive(new java.util.ArrayList<>(java.util.Arrays.asList("2", "6")));
		// The settings file path depends on the identifier current at the time of the call, so it
		// is captured before switching.
		String firstFile = PreferencesManager.getSettingsFile().getPath();

		NumedIntegrationTool.configFilePathsIdentifier = "502";
		assertNotEquals(firstFile, PreferencesManager.getSettingsFile().getPath());
		assertEquals("", PreferencesManager.getDocmanOdsCode());
		assertNull(PreferencesManager.getPreference("docmanOdsCode"));
		assertEquals(0, PreferencesManager.getActiveProducts().length);

		NumedIntegrationTool.configFilePathsIdentifier = "501";
		assertEquals("A81001", PreferencesManager.getDocmanOdsCode());
		// Two products were added under 501, so the count read back is 2.
		assertEquals(2, PreferencesManager.getActiveProducts().length);
	}
}
