/*
 * Checks that the products and clinical codes screens write their choices into the settings. Each
 * test has its own settings identifier, and restore closes every window and resets the identifier
 * to "1". Changes are made on the event thread through the Screens helpers. They are then read
 * back through PreferencesManager and ClinicalCodesManager.
 */
package lanrilin.forms;

import static lanrilin.forms.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lanrilin.ClinicalCodesManager;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;

class ProductsAndCodesTest {

	@AfterEach
	void restore() throws Exception {
		closeAll();
		NumedIntegrationTool.configFilePathsIdentifier = "1";
	}

	@Test
	void chosenProductsAreSavedAsTheActiveOnes() throws Exception {
		freshSettings("421");
		// From the active set 7 and 1, the saved set becomes 2, 7 and 8. The unticked box drops 1,
		// the two ticked boxes add 2 and 8, and 7 stays because it has no box here.
		PreferencesManager.setActiveProducts(new int[]{7, 1});
		productsPanel panel = new productsPanel();
		JDialog dialog = show(panel);
		assertTrue(find(panel, JCheckBox.class, "GE CAM-USB").isSelected());
		edt(() -> {
			find(panel, JCheckBox.class, "GE CAM-USB").setSelected(false);
			find(panel, JCheckBox.class, "TouchECG HD+").setSelected(true);
			find(panel, JCheckBox.class, "SpiroConnect").setSelected(true);
			find(panel, JButton.class, "Save").doClick();
		});
		// Save also disposes the hosting dialog.
		assertFalse(dialog.isDisplayable());
		int[] active = PreferencesManager.getActiveProducts();
		Arrays.sort(active);
		assertArrayEquals(new int[]{2, 7, 8}, active); // the hidden ECG On-Demand keeps its state
	}

	@Test
	void clinicalCodesScreenSavesTheCodesTypeAndTheFiledCodes() throws Exception {
		freshSettings("422");
		PreferencesManager.setSelectedClinicalCodesType(ClinicalCodesManager.CLINICAL_CODES_SNOMED);
		readcodePanel panel = new readcodePanel();
		show(panel);
		assertTrue(readcodePanel.useSnomedCodes);
		assertEquals("ConceptID", panel.codesTable.getColumnName(4));
		edt(() -> {
			panel.readCodesButton.setSelected(true);
			panel.codesTable.setValueAt(false, 1, 1); // the first BP code
		});
		// Choosing the Read codes button switches the shared static flag at once, before any Save.
		assertFalse(readcodePanel.useSnomedCodes);
		assertEquals("321B", panel.codesTable.getValueAt(0, 3));

		click(find(panel, JButton.class, "Spirometry Codes"));
		spiroReadCodesPanel spiro = await(spiroReadCodesPanel.class, null);
		// The spirometry codes window is only opened and closed. Disposing it first lets this
		// panel's Save run.
		edt(() -> javax.swing.SwingUtilities.getWindowAncestor(spiro).dispose());
		edt(find(panel, JButton.class, "Save")::doClick);
		assertEquals(ClinicalCodesManager.CLINICAL_CODES_READ_CODES, PreferencesManager.getSelectedClinicalCodesType());
		// The unticked row is stored as inactive among group 6's codes, while group 1's first code
		// stays active.
		assertFalse(ClinicalCodesManager.getClinicalCodes(6).get(0).active);
		assertTrue(ClinicalCodesManager.getClinicalCodes(1).get(0).active);
	}
}
