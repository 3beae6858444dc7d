package lanrilin.forms;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lanrilin.PreferencesManager;
import lanrilin.SwoptManager;

/**
 * Chooses the device whose SWOPT option codes CardioSoft runs with. The dialog showing it has only
 * an OK button; the device chosen last time is preselected.
 */
public class SWOPTPanel extends JPanel {

    /**
     * Public so the code that shows the dialog can read the choice after OK. With an empty device
     * list, the selection is null.
     */
    public JComboBox<String> selectedDevice;

    public SWOPTPanel() {
        super(new BorderLayout(0, 8));
        // Items keep the order in which getDevices returns them.
        selectedDevice = new JComboBox<>(SwoptManager.getDevices().toArray(new String[0]));
        // A device no longer in the list leaves the first one selected.
        selectedDevice.setSelectedItem(PreferencesManager.getLastSelectedSWOPT());
        add(new JLabel("Choose the device the ECG is recorded with:"), BorderLayout.NORTH);
        add(selectedDevice, BorderLayout.CENTER);
    }
}
