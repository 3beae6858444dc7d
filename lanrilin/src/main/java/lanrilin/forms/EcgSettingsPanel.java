/*
 * Builds the ECG tab as a single column of heading, label and field rows. initForm loads the
 * stored values into the controls, and saveSettings writes them back, passing every directory
 * through directory() first. Three buttons act straight away: the Office Medic registry setup,
 * creating the default TouchECG folder, and pushing the TouchECG settings after storing them. The
 * static helpers layoutRows, row and label also lay out the system tab of EmisSettingsPanel.
 */
package lanrilin.forms;

import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lanrilin.CardioSoft;
import lanrilin.CardioView;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.TouchECG;
import lanrilin.exceptions.CardioViewException;
import lanrilin.exceptions.TouchECGException;

/**
 * ECG tab of the settings: where each ECG program is and how I3 works with it (plus the EasyOne
 * Connect directory). Directories are stored with a trailing separator.
 */
class EcgSettingsPanel extends JPanel {

    /**
     * These fields start empty and are filled only by initForm, and saveSettings reads them back.
     * They are package-visible, so other forms code can reach them.
     */
    JTextField cardioSoftDirectory = new JTextField(), cardioViewDirectory = new JTextField(), macDirectory = new JTextField(),
            touchECGDirectory = new JTextField(), schillerDirectory = new JTextField(), schillerUsername = new JTextField(),
            easyOneConnectDirectory = new JTextField();
    /**
     * saveSettings turns the password field's char array into a String before storing it.
     */
    JPasswordField schillerPassword = new JPasswordField();
    JCheckBox chooseSWOPT = new JCheckBox("Choose the SWOPT option code device before each ECG"),
            touchECGSimpleUI = new JCheckBox("Use the simple user interface");
    /**
     * The package combo is used by index, so its order has to match the numbers stored as the QRS
     * software package. The two MAC combos hold the CardioSoft constants themselves and are
     * selected by value.
     */
    JComboBox<String> qrsSoftwarePackage = new JComboBox<String>(new String[]{"CardioView", "Office Medic"}),
            macPdfFilesSource = new JComboBox<String>(new String[]{CardioSoft.MAC_FILES_SOURCE_SD_CARD, CardioSoft.MAC_FILES_SOURCE_CARDIOSOFT}),
            macEmisPatientIdType = new JComboBox<String>(new String[]{CardioSoft.MAC_EMIS_PAT_ID_TYPE_EMIS, CardioSoft.MAC_EMIS_PAT_ID_TYPE_NHS});

    /**
     * The buttons are built first so the layout call below can place them. Their listeners run on
     * the event thread and report the result in a dialog.
     */
    EcgSettingsPanel() {
        JButton officeMedicButton = new JButton("Set up Office Medic PDF export");
        officeMedicButton.addActionListener(evt -> {
            try {
                CardioView.createUpdateOfficeMedicRegistryKey();
                JOptionPane.showMessageDialog(this, "Office Medic PDF export has been set up.", "Office Medic", JOptionPane.PLAIN_MESSAGE);
            } catch (CardioViewException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Office Medic", JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton touchECGDefaultButton = new JButton("Create default folder");
        touchECGDefaultButton.addActionListener(evt -> {
            // An empty result means the default folder could not be made. In that case the field
            // keeps its current text.
            String directory = TouchECG.createDefaultDir();
            if (directory.isEmpty())
                JOptionPane.showMessageDialog(this, "Could not create the folder " + TouchECG.DEFAULT_DIR, "TouchECG", JOptionPane.ERROR_MESSAGE);
            else
                touchECGDirectory.setText(directory);
        });
        JButton touchECGConfigButton = new JButton("Update TouchECG configuration");
        touchECGConfigButton.addActionListener(evt -> {
            // TouchECG reads the stored settings, so the ones shown are stored first.
            PreferencesManager.setTouchECGDirectory(directory(touchECGDirectory));
            PreferencesManager.setTouchECGSimpleUIEnabled(touchECGSimpleUI.isSelected());
            try {
                // Any TouchECGException message is shown as given, and the settings stored just
                // above are not rolled back.
                TouchECG.updateConfigurationSettings();
                JOptionPane.showMessageDialog(this, "TouchECG configuration has been updated.", "TouchECG", JOptionPane.PLAIN_MESSAGE);
            } catch (TouchECGException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "TouchECG", JOptionPane.ERROR_MESSAGE);
            }
        });
        JLabel macEmisPatientIdLabel = new JLabel("Find EMIS Web patients in the file names by");
        // Only EMIS Web patients are looked up by this choice.
        macEmisPatientIdLabel.setVisible(NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB);
        macEmisPatientIdType.setVisible(NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB);

        // Each argument is one row. Heading and label rows hold one component, and row() puts a
        // field on the same line as its Change button, plus the default-folder button for
        // TouchECG. changeButton ties each button to the field passed here.
        layoutRows(this,
                heading("GE CAM-USB (CardioSoft)"), label("CardioSoft directory"), row(cardioSoftDirectory, changeButton(cardioSoftDirectory)),
                row(chooseSWOPT),
                heading("Universal ECG and Biolog"), label("Software"), row(qrsSoftwarePackage), label("CardioView / Office Medic directory"),
                row(cardioViewDirectory, changeButton(cardioViewDirectory)), row(officeMedicButton),
                heading("MAC PDF filer"), label("MAC PDF files directory"), row(macDirectory, changeButton(macDirectory)),
                label("File names as written by"), row(macPdfFilesSource), row(macEmisPatientIdLabel), row(macEmisPatientIdType),
                heading("TouchECG HD+"), label("TouchECG database directory"),
                row(touchECGDirectory, changeButton(touchECGDirectory), touchECGDefaultButton), row(touchECGSimpleUI), row(touchECGConfigButton),
                heading("Schiller CS-104"), label("Schiller program directory"), row(schillerDirectory, changeButton(schillerDirectory)),
                label("Schiller username"), row(schillerUsername), label("Schiller password"), row(schillerPassword),
                heading("NDD EasyOne Connect (spirometry)"), label("EasyWare Pro directory"),
                row(easyOneConnectDirectory, changeButton(easyOneConnectDirectory)));
    }

    /**
     * Lays the rows out top to bottom and the components of a row side by side, text fields 270
     * wide, as on the other settings tabs.
     */
    static void layoutRows(JPanel panel, JComponent[]... rows) {
        // Each row becomes a sequential horizontal group inside one leading-aligned parallel
        // group, and a baseline-aligned parallel group inside one sequential vertical group. Rows
        // therefore stack downwards, and the components of a row line up on their text baselines.
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        GroupLayout.ParallelGroup horizontal = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        for (JComponent[] row : rows) {
            GroupLayout.SequentialGroup rowHorizontal = layout.createSequentialGroup();
            GroupLayout.ParallelGroup rowVertical = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
            for (JComponent component : row) {
                // A text field's minimum and maximum are its preferred size, so it stays exactly
                // 270 wide. Other components may shrink to their default size but never grow past
                // their preferred width, so buttons keep their natural width.
                if (component instanceof JTextField)
                    rowHorizontal.addComponent(component, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE);
                else
                    rowHorizontal.addComponent(component, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
                // Every component keeps its preferred height, so rows do not stretch when the
                // panel is taller than its content.
                rowVertical.addComponent(component, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
            }
            horizontal.addGroup(rowHorizontal);
            vertical.addGroup(rowVertical);
        }
        layout.setHorizontalGroup(horizontal);
        layout.setVerticalGroup(vertical);
    }

    /**
     * The varargs array itself is returned as the row, in the order the components were passed.
     */
    static JComponent[] row(JComponent... components) {
        return components;
    }

    static JComponent[] label(String text) {
        return row(new JLabel(text));
    }

    /**
     * The bold 14-point text and the 8 pixels of empty space above it set each section apart from
     * the rows before it.
     */
    private static JComponent[] heading(String text) {
        JLabel heading = new JLabel(text);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 14f));
        heading.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        return row(heading);
    }

    /**
     * A "Change" button choosing the directory of the field.
     */
    private JButton changeButton(JTextField field) {
        JButton button = new JButton("Change");
        button.addActionListener(evt -> {
            JFileChooser chooser = new JFileChooser();
            // Only directories can be chosen, and the all-files filter is removed.
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setApproveButtonText("Choose");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser opens at the field's current path when that path exists, otherwise at
            // its default directory.
            if (new File(field.getText()).exists())
                chooser.setCurrentDirectory(new File(field.getText()));
            // The chosen path gets a trailing separator here as well, the same as directory(). For
            // example, C:\CardioSoft becomes C:\CardioSoft\.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                field.setText(chooser.getSelectedFile().getAbsolutePath() + File.separator);
        });
        return button;
    }

    /**
     * The directory of the field with a trailing separator; "" when empty.
     */
    static String directory(JTextField field) {
        // The text is trimmed first. For example, " C:\Data " becomes "C:\Data\" on Windows,
        // "C:\Data\" is kept as it is, and a blank field stays "".
        String directory = field.getText().trim();
        if (!directory.isEmpty() && !directory.endsWith(File.separator))
            directory += File.separator;
        return directory;
    }

    @Override
    public void addNotify() {
        // super.addNotify runs first so the panel is already in its parent hierarchy when the
        // enclosing scroll pane is looked up. If there is no scroll pane, the scroll step is left
        // unchanged.
        super.addNotify();
        // The tab scrolls; a wheel step of one pixel would be too slow for this long panel.
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollPane != null)
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    }

    /**
     * Call this before the tab is shown, because the constructor leaves every control empty. The
     * MAC combos are selected by value, so a stored value that is not in their list leaves the
     * current selection unchanged.
     */
    void initForm() {
        cardioSoftDirectory.setText(PreferencesManager.getCardioSoftDirectory());
        chooseSWOPT.setSelected(PreferencesManager.getChooseSWOPT());
        // The stored package must be -1, 0 or 1, because JComboBox.setSelectedIndex throws
        // IllegalArgumentException for any index outside the list.
        qrsSoftwarePackage.setSelectedIndex(PreferencesManager.getQRSSofwarePackage());
        String cardioViewDir = PreferencesManager.getCardioViewDirectory();
        // A null CardioView directory is shown as an empty field rather than the text "null".
        cardioViewDirectory.setText(cardioViewDir == null ? "" : cardioViewDir);
        macDirectory.setText(PreferencesManager.getMACDirectory());
        macPdfFilesSource.setSelectedItem(CardioSoft.getMacPdfFilesSource());
        macEmisPatientIdType.setSelectedItem(CardioSoft.getMacEmisPatientIdType());
        touchECGDirectory.setText(PreferencesManager.getTouchECGDirectory());
        touchECGSimpleUI.setSelected(PreferencesManager.isTouchECGSimpleUIEnabled());
        schillerDirectory.setText(PreferencesManager.getSchillerCS104Directory());
        schillerUsername.setText(PreferencesManager.getSchillerCS104Username());
        schillerPassword.setText(PreferencesManager.getSchillerCS104Password());
        easyOneConnectDirectory.setText(PreferencesManager.getEasyOneConnectDirectory());
    }

    /**
     * Writes every control back, normalising each directory through directory(). No check here can
     * fail, so the method always returns true.
     */
    boolean saveSettings() {
        PreferencesManager.setCardioSoftDirectory(directory(cardioSoftDirectory));
        PreferencesManager.setChooseSWOPT(chooseSWOPT.isSelected());
        PreferencesManager.setQRSSofwarePackage(qrsSoftwarePackage.getSelectedIndex());
        // CardioView keeps the package it read; it uses the new one from now on.
        CardioView.setSelectedSoftwarePackage(qrsSoftwarePackage.getSelectedIndex());
        PreferencesManager.setCardioViewDirectory(directory(cardioViewDirectory));
        PreferencesManager.setMACDirectory(directory(macDirectory));
        CardioSoft.setMacPdfFilesSource((String) macPdfFilesSource.getSelectedItem());
        CardioSoft.setMacEmisPatientIdType((String) macEmisPatientIdType.getSelectedItem());
        PreferencesManager.setTouchECGDirectory(directory(touchECGDirectory));
        PreferencesManager.setTouchECGSimpleUIEnabled(touchECGSimpleUI.isSelected());
        PreferencesManager.setSchillerCS104Directory(directory(schillerDirectory));
        PreferencesManager.setSchillerCS104Username(schillerUsername.getText());
        // getPassword returns a char array, which is turned into a String for PreferencesManager.
        PreferencesManager.setSchillerCS104Password(new String(schillerPassword.getPassword()));
        PreferencesManager.setEasyOneConnectDirectory(directory(easyOneConnectDirectory));
        return true;
    }
}
