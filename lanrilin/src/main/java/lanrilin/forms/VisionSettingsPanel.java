/*
 * Adds a Vision tab to the settingsPanel tabs and saves its values. The fields are filled from
 * PreferencesManager when the panel is created. The constructor sets the port, makes the version
 * choice enable or disable the port, and adds the tab through EmisSettingsPanel.addTabs.
 * saveSettings checks the port, lets EmisSettingsPanel save its extra tabs, writes the Vision
 * preferences and then calls the base class; it stops and returns false at the first step that
 * fails.
 */
package lanrilin.forms;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import lanrilin.PreferencesManager;

/**
 * Settings of Vision: the tabs of settingsPanel, a tab with what VisionAPI reads (LAN or
 * Enterprise, the login, the CHI number choice and the port of the Enterprise link, NELi), and
 * the ECG On-Demand and Docman tabs.
 */
class VisionSettingsPanel extends settingsPanel {

    JComboBox<String> visionVersion = new JComboBox<String>(new String[]{"Vision LAN", "Vision Enterprise (NELi)"});
    JTextField login = new JTextField(PreferencesManager.getClinicalSystemLogin("VISION"));
    JPasswordField password = new JPasswordField(PreferencesManager.getClinicalSystemPassword("VISION"));
    JCheckBox useCHINumber = new JCheckBox("Use CHI Number instead of NHS Number", PreferencesManager.getUseCHINumber());
    JTextField port = new JTextField();

    VisionSettingsPanel() {
        String storedPort = PreferencesManager.getPreference("visionEnterprisePort");
        port.setText(storedPort == null ? "" : storedPort);
        // The listener is added before the stored version is selected below, and JComboBox fires
        // an action event on that selection. The port field therefore starts enabled only for
        // Enterprise (index 1).
        visionVersion.addActionListener(evt -> port.setEnabled(visionVersion.getSelectedIndex() == 1));
        // A stored version of 1 means LAN, shown at index 0; any other stored value selects
        // Enterprise. Save writes index + 1, so LAN is stored as 1 and Enterprise as 2.
        visionVersion.setSelectedIndex(PreferencesManager.getVisionVersion() == 1 ? 0 : 1);
        EmisSettingsPanel.addTabs(this, "Vision Settings", new JComponent[][]{
            EcgSettingsPanel.label("Vision version"), EcgSettingsPanel.row(visionVersion),
            EcgSettingsPanel.label("Vision login"), EcgSettingsPanel.row(login),
            EcgSettingsPanel.label("Vision password"), EcgSettingsPanel.row(password), EcgSettingsPanel.row(useCHINumber),
            EcgSettingsPanel.label("NELi port"), EcgSettingsPanel.row(port)});
    }

    @Override
    public void hideUnusedPanels() {
        super.hideUnusedPanels();
        // The base class hides its panels first, then EmisSettingsPanel decides which of its added
        // tabs are shown.
        EmisSettingsPanel.showExtraTabs(this);
    }

    @Override
    public void enableDisableEODSettings() {
        // Only the ECG On-Demand settings are toggled here; the base method is not called.
        ecgOnDemandSettingsPanel.enableDisableSettings();
    }

    @Override
    public boolean saveSettings() {
        String portNumber = port.getText().trim();
        // Only digits are allowed, and the empty string also passes. For example, " 8080 " passes
        // after the trim, while "80a" or "-1" fail and nothing is saved.
        if (!portNumber.matches("\\d*")) {
            JOptionPane.showMessageDialog(this, "NELi port must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The extra tabs are saved before any Vision value, so if they fail the Vision preferences
        // stay as they were.
        if (!EmisSettingsPanel.saveExtraTabs(this))
            return false;
        PreferencesManager.setVisionVersion(visionVersion.getSelectedIndex() + 1);
        PreferencesManager.setClinicalSystemLogin("VISION", login.getText().trim());
        PreferencesManager.setClinicalSystemPassword("VISION", new String(password.getPassword()));
        PreferencesManager.setUseCHINumber(useCHINumber.isSelected());
        // An empty port is stored as null, which the constructor reads back as an empty field.
        PreferencesManager.setPreference("visionEnterprisePort", portNumber.isEmpty() ? null : portNumber);
        return super.saveSettings();
    }
}
