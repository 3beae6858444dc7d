/*
 * Lets the user pick a serial from TouchECG's device list, add a new serial or remove the selected
 * one. The constructor builds the combo box and a right-aligned Add/Remove/OK row, then loads the
 * list with TouchECG.lastUsedDevice preselected. Add and Remove change the stored list through
 * TouchECG, show any IOException in an error dialog, and then reload through loadDevices, so the
 * combo box shows the list as TouchECG reports it after each change. The error and input dialogs
 * are sized by swapping the OptionPane.minimumSize UI default for the duration of each dialog.
 */
package lanrilin.forms;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lanrilin.TouchECG;
import lanrilin.exceptions.TouchECGException;

/**
 * Chooses the TouchECG HD+ device by serial number from the devices list, where serials can be
 * added and removed. The option pane showing it has no buttons: OK closes the dialog.
 */
public class TouchECGDeviceSelectorPanel extends JPanel {

    /**
     * loadDevices replaces this box's whole model on each reload instead of editing it.
     */
    public JComboBox<String> selectedDevice = new JComboBox<>();
    // The usual option pane size, for the dialogs this panel opens itself.
    private final Dimension optionPaneSize;

    public TouchECGDeviceSelectorPanel(Dimension optionPaneSize) {
        super(new BorderLayout(0, 8));
        this.optionPaneSize = optionPaneSize;
        JButton addButton = new JButton("Add...");
        JButton removeButton = new JButton("Remove");
        JButton okButton = new JButton("OK");
        addButton.addActionListener(e -> addDevice());
        removeButton.addActionListener(e -> removeDevice());
        // OK disposes whatever window holds the panel; the null check covers the panel not being
        // inside a window.
        okButton.addActionListener(e -> {
            Window dialog = SwingUtilities.getWindowAncestor(this);
            if (dialog != null) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(okButton);
        add(selectedDevice, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        loadDevices(TouchECG.lastUsedDevice);
    }

    /**
     * Puts TouchECG's current list into a new model and selects device if one is given. If the
     * list cannot be read, the error is shown and the previous model stays. A device that is not
     * in the model leaves the selection unchanged, because a non-editable JComboBox ignores
     * unknown items.
     */
    private void loadDevices(String device) {
        try {
            selectedDevice.setModel(new DefaultComboBoxModel<>(TouchECG.getListOfTouchECGDevices().toArray(new String[0])));
        } catch (TouchECGException ex) {
            showMessage(ex.getMessage());
        }
        // Null keeps the default selection of the new model, which is its first entry when the
        // list is not empty.
        if (device != null) {
            selectedDevice.setSelectedItem(device);
        }
    }

    private void showMessage(String message) {
        // The global default is saved and restored after the modal dialog returns, so only this
        // dialog uses optionPaneSize.
        Dimension size = UIManager.getDimension("OptionPane.minimumSize");
        UIManager.put("OptionPane.minimumSize", optionPaneSize);
        JOptionPane.showMessageDialog(this, message, "Error occurred", JOptionPane.ERROR_MESSAGE);
        UIManager.put("OptionPane.minimumSize", size);
    }

    private void addDevice() {
        Dimension size = UIManager.getDimension("OptionPane.minimumSize");
        UIManager.put("OptionPane.minimumSize", optionPaneSize);
        String serial = JOptionPane.showInputDialog(this, "HD+ serial number:", "Add device", JOptionPane.PLAIN_MESSAGE);
        UIManager.put("OptionPane.minimumSize", size);
        // Cancel returns null and blank input is ignored. Otherwise the trimmed serial is stored
        // and reselected, so " 1234 " becomes "1234".
        if (serial == null || serial.trim().isEmpty()) {
            return;
        }
        try {
            TouchECG.addDeviceToList(serial.trim());
        } catch (IOException ex) {
            showMessage("Cannot add the device: " + ex.getMessage());
        }
        // The list reloads even after a failed add, and the serial is then selected only if it was
        // already listed.
        loadDevices(serial.trim());
    }

    private void removeDevice() {
        // This is null when the list is empty, and nothing is removed.
        String device = (String) selectedDevice.getSelectedItem();
        if (device == null) {
            return;
        }
        try {
            TouchECG.removeDeviceFromList(device);
        } catch (IOException ex) {
            showMessage("Cannot remove the device: " + ex.getMessage());
        }
        // Nothing is reselected after a removal, so the first remaining serial is shown.
        loadDevices(null);
    }
}
