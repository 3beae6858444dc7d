package lanrilin.forms;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.exceptions.DocmanException;

/**
 * Settings of EMIS Web: the tabs of settingsPanel, a tab with the connection details EmisAPI
 * reads (the clinical system values of "web"), and the ECG On-Demand and Docman tabs, which
 * settingsPanel leaves out. PcsSettingsPanel and LvSettingsPanel are this panel with the details
 * of their system; VisionSettingsPanel shares the static parts.
 */
class EmisSettingsPanel extends settingsPanel {

    private final String system;
    private final String[] keys;
    final JTextField[] fields;
    // Only on systems that can show the CHI number instead of the NHS number.
    JCheckBox useCHINumber;

    EmisSettingsPanel() {
        // The EMIS Web defaults. saveSettings relies on organisationId being key 1 for "web".
        this("Emis Web", "web", new String[]{"IP", "organisationId"}, new String[]{"EMIS Web server IP address", "Organisation ID"}, false);
    }

    EmisSettingsPanel(String title, String system, String[] keys, String[] labels, boolean chiNumber) {
        this.system = system;
        this.keys = keys;
        // keys and labels are parallel. labels needs at least as many entries as keys.
        fields = new JTextField[keys.length];
        ArrayList<JComponent[]> rows = new ArrayList<JComponent[]>();
        for (int i = 0; i < keys.length; i++) {
            // Values are read once, at construction. Later changes to the stored values are not
            // shown.
            fields[i] = new JTextField(PreferencesManager.getClinicalSystemValue(system, keys[i]));
            rows.add(EcgSettingsPanel.label(labels[i]));
            rows.add(EcgSettingsPanel.row(fields[i]));
        }
        if (chiNumber) {
            useCHINumber = new JCheckBox("Use CHI Number instead of NHS Number", PreferencesManager.getUseCHINumber());
            rows.add(EcgSettingsPanel.row(useCHINumber));
        }
        addTabs(this, title + " Settings", rows.toArray(new JComponent[0][]));
    }

    /**
     * Adds the tab of the clinical system's details after the General tab and loads the ECG
     * On-Demand tab.
     */
    static void addTabs(settingsPanel panel, String title, JComponent[][] rows) {
        JPanel systemPanel = new JPanel();
        EcgSettingsPanel.layoutRows(systemPanel, rows);
        JScrollPane systemPane = new JScrollPane(systemPanel);
        systemPane.setBorder(null);
        // Index 1 puts the tab directly after the first (General) tab.
        panel.tabsPane.insertTab(title, null, systemPane, null, 1);
        panel.ecgOnDemandSettingsPanel.initForm();
    }

    @Override
    public void hideUnusedPanels() {
        super.hideUnusedPanels();
        showExtraTabs(this);
    }

    static void showExtraTabs(settingsPanel panel) {
        // Appended, so these two tabs come after every other tab.
        panel.tabsPane.addTab(Products.getProductName(Products.PR_ECG_ON_DEMAND), panel.ecgOnDemandPane);
        panel.tabsPane.addTab("Docman", panel.docmanPane);
    }

    @Override
    public void enableDisableEODSettings() {
        ecgOnDemandSettingsPanel.enableDisableSettings();
    }

    /**
     * Saves the ECG On-Demand and Docman tabs; false, with the reason shown, when one is not
     * complete.
     */
    static boolean saveExtraTabs(settingsPanel panel) {
        // ECG On-Demand is saved first. If it fails, Docman is not saved.
        if (!panel.ecgOnDemandSettingsPanel.saveForm())
            return false;
        try {
            panel.docmanSettingsPanel.saveForm();
        } catch (DocmanException e) {
            JOptionPane.showMessageDialog(panel, e.getMessage(), "Docman", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    @Override
    public boolean saveSettings() {
        // EmisAPI sends the EMIS Web organisation as a number.
        if (system.equals("web") && !fields[1].getText().trim().matches("\\d*")) {
            JOptionPane.showMessageDialog(this, "Organisation ID must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The extra tabs are saved first. If either fails, no system value or CHI choice is
        // stored.
        if (!saveExtraTabs(this))
            return false;
        for (int i = 0; i < keys.length; i++)
            PreferencesManager.setClinicalSystemValue(system, keys[i], fields[i].getText().trim());
        // Null when the panel was built without the CHI option, so the stored choice is left
        // alone.
        if (useCHINumber != null)
            PreferencesManager.setUseCHINumber(useCHINumber.isSelected());
        return super.saveSettings();
    }
}
