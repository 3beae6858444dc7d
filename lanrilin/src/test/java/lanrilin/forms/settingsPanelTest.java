/*
 * Builds a settingsPanel in a bare dialog with the configuration "settings-no-gdt-id" and active
 * system 6, then selects entry 3 of its clinical-system combo box. The save must be refused with a
 * message about the missing GDT id. After that message is answered, the dialog must still be
 * displayable, homePanel.settingsDialog must still be null and the stored active system must read
 * 0.
 */
package lanrilin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;

class settingsPanelTest {

	@Test
	void aRefusedSaveKeepsTheCurrentScreen() throws Exception {
		// a GDT set-up without the GDT id; its clinical system is chosen for the first time
		NumedIntegrationTool.configFilePathsIdentifier = "settings-no-gdt-id";
		// The static system is saved here so that finally can restore it.
		int system = NumedIntegrationTool.activeClinicalSystem;
		NumedIntegrationTool.activeClinicalSystem = 6;
		// It is cleared so that the later assertNull shows the refused save left it unset.
		homePanel.settingsDialog = null;
		JDialog dialog = new JDialog();
		try {
			SwingUtilities.invokeAndWait(() -> {
				dialog.add(new settingsPanel());
				dialog.setVisible(true);
			});
			// jComboBox1 is private, so it is read by reflection.
			Field combo = settingsPanel.class.getDeclaredField("jComboBox1");
			combo.setAccessible(true);
			JComboBox<?> systems = (JComboBox<?>) combo.get(dialog.getContentPane().getComponent(0));
			// invokeLater rather than invokeAndWait: the selection opens a modal message, which
			// would block invokeAndWait until the message was answered.
			SwingUtilities.invokeLater(() -> systems.setSelectedIndex(3));
			JOptionPane refused = null;
			// Polls every 100 ms with no limit; any showing window other than the dialog is taken
			// to be the message's JDialog, whose first content component is the JOptionPane.
			while (refused == null) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w.isShowing() && w != dialog)
						refused = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			}
			assertTrue(String.valueOf(refused.getMessage()).startsWith("No value has been specified for External System GDT ID!"));
			JOptionPane pane = refused;
			// Setting the value closes the option pane and lets the panel go on.
			SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
			// The empty task returns only after the event thread has handled everything queued
			// before it.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(dialog.isDisplayable());
			assertNull(homePanel.settingsDialog);
			assertEquals(0, PreferencesManager.getActiveClinicalSystem());
		} finally {
			NumedIntegrationTool.activeClinicalSystem = system;
			NumedIntegrationTool.configFilePathsIdentifier = "1";
			for (Window w : Window.getWindows())
				SwingUtilities.invokeAndWait(w::dispose);
		}
	}
}
