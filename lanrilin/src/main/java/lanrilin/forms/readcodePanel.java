/*
 * Shows the ECG and BP clinical codes in one table, switches between Read v2 and SNOMED CT views
 * of the same ClinicalCode objects, and saves the chosen type with both lists. The table model
 * puts ecgCodes rows first and bpCodes rows after them. Each text column maps to a Read field or a
 * SNOMED field depending on the static useSnomedCodes flag. The File check box can always be
 * edited; the text columns can be edited only after Amend Codes accepts the password. Save commits
 * any edit in progress, stores the code type and both lists through ClinicalCodesManager, and
 * closes the window.
 */
package lanrilin.forms;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;

/**
 * "Manage Clinical Codes": Read v2 or SNOMED CT codes, which ECG and BP codes are filed and, after
 * the amendment password, the codes themselves. The spirometry codes have their own screen.
 */
class readcodePanel extends JPanel {

    // The kind of codes shown and edited, here and in spiroReadCodesPanel.
    static boolean useSnomedCodes;

    // The ECG codes (shared by every ECG product, stored under product 1) and the BP codes.
    private final ArrayList<ClinicalCode> ecgCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_CARDIOSOFT);
    private final ArrayList<ClinicalCode> bpCodes = ClinicalCodesManager.getClinicalCodes(Products.PR_IEM_OGRAPH);
    /**
     * Only a correct password sets this flag, and nothing here resets it while the panel exists.
     */
    private boolean codesEditable = false;
    JRadioButton readCodesButton = new JRadioButton("Read v2 codes"), snomedCodesButton = new JRadioButton("SNOMED CT codes");
    JTable codesTable;

    /**
     * The model reads the ClinicalCode objects in the two lists directly, so edits change those
     * objects in place until save writes them. With 4 ECG codes and 3 BP codes there are 7 rows,
     * and row 5 is bpCodes.get(1).
     */
    private final AbstractTableModel codesModel = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return ecgCodes.size() + bpCodes.size();
        }

        @Override
        public int getColumnCount() {
            // The five columns are: module, File check box, then three text columns whose meaning
            // follows the code type.
            return 5;
        }

        @Override
        public String getColumnName(int column) {
            // The headers depend on the flag, so they update only after fireTableStructureChanged,
            // which the radio button listener calls.
            String[] names = useSnomedCodes ? new String[]{"Module", "File", "Description", "DescriptionID", "ConceptID"}
                    : new String[]{"Module", "File", "Term", "EMIS/Vision Code", "TPP Code"};
            return names[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring Boolean makes JTable draw column 1 as a check box and pass Boolean values
            // to setValueAt.
            return column == 1 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Column 0, the module name, is never editable; column 1 always is.
            return column == 1 || (column > 1 && codesEditable);
        }

        private ClinicalCode code(int row) {
            // Row indices past the ECG list are shifted back by its size to index the BP list.
            return row < ecgCodes.size() ? ecgCodes.get(row) : bpCodes.get(row - ecgCodes.size());
        }

        @Override
        public Object getValueAt(int row, int column) {
            ClinicalCode code = code(row);
            switch (column) {
                case 0:
                    // The module comes from which list the row falls in, not from the code itself.
                    return Products.getProductName(row < ecgCodes.size() ? Products.PR_CARDIOSOFT : Products.PR_IEM_OGRAPH);
                case 1:
                    return code.active;
                case 2:
                    return useSnomedCodes ? code.snomedDescriptionText : code.term;
                case 3:
                    return useSnomedCodes ? code.snomedDescriptionID : code.read2Code;
                default:
                    return useSnomedCodes ? code.snomedConceptID : code.ctv3Code;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            ClinicalCode code = code(row);
            // Text cells are trimmed before they are stored. The File column receives a Boolean,
            // as declared in getColumnClass, and is not trimmed.
            String text = column == 1 ? null : ((String) value).trim();
            // Each edit goes to the field of the code type shown at that moment, so the fields of
            // the other type keep their values.
            if (column == 1)
                code.active = (Boolean) value;
            else if (column == 2 && useSnomedCodes)
                code.snomedDescriptionText = text;
            else if (column == 2)
                code.term = text;
            else if (column == 3 && useSnomedCodes)
                code.snomedDescriptionID = text;
            else if (column == 3)
                code.read2Code = text;
            else if (useSnomedCodes)
                code.snomedConceptID = text;
            else
                code.ctv3Code = text;
        }
    };

    readcodePanel() {
        // The static flag is reset from the stored preference each time a panel is built.
        useSnomedCodes = PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED;
        JLabel jLabel1 = new JLabel("Manage Clinical Codes");
        jLabel1.setFont(new Font("Utsaah", Font.BOLD, 24));
        ButtonGroup codesType = new ButtonGroup();
        codesType.add(readCodesButton);
        codesType.add(snomedCodesButton);
        (useSnomedCodes ? snomedCodesButton : readCodesButton).setSelected(true);
        // Only the SNOMED button has a listener. In a ButtonGroup, this button gets an item event
        // both when it is selected and when it is deselected, so switching either way updates the
        // flag.
        snomedCodesButton.addItemListener(evt -> {
            // Any open edit is committed first, so the typed value goes to the field of the type
            // it was typed in, before the flag changes.
            stopEditing();
            useSnomedCodes = snomedCodesButton.isSelected();
            // A structure change rebuilds the columns, so both the headers and the cell values
            // follow the new type.
            codesModel.fireTableStructureChanged();
        });

        codesTable = new JTable(codesModel);
        JScrollPane codesPane = new JScrollPane(codesTable);
        codesPane.setPreferredSize(new Dimension(640, 200));

        JButton spiroButton = new JButton("Spirometry Codes");
        spiroButton.addActionListener(evt -> openSpiroCodes());
        JButton editButton = new JButton("Amend Codes");
        editButton.addActionListener(evt -> {
            PasswordPanel pp = new PasswordPanel();
            pp.jTextPane1.setText("Code amendment is password protected. Please contact Example Technical Support on 01632 960000 for assistance.");
            // Editing is enabled only when OK is pressed and Utils.isValidCSAPassword accepts the
            // text. A wrong password leaves the codes read-only and shows no message.
            if (JOptionPane.showConfirmDialog(null, pp, "Enter Administration Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
                    && Utils.isValidCSAPassword(new String(pp.pf.getPassword())))
                codesEditable = true;
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> SwingUtilities.getWindowAncestor(this).dispose());
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(evt -> save());

        EcgSettingsPanel.layoutRows(this, EcgSettingsPanel.row(jLabel1), EcgSettingsPanel.label("Clinical codes used by your practice"),
                EcgSettingsPanel.row(readCodesButton, snomedCodesButton), EcgSettingsPanel.label("ECG and BP codes"),
                EcgSettingsPanel.row(codesPane), EcgSettingsPanel.row(spiroButton, editButton, cancelButton, saveButton));
    }

    private void stopEditing() {
        // Commits any cell edit in progress so its value reaches the ClinicalCode before the flag
        // changes or the lists are saved.
        if (codesTable != null && codesTable.isEditing())
            codesTable.getCellEditor().stopCellEditing();
    }

    /**
     * The spirometry codes, in their own dialog (their Save closes it), in the kind chosen here.
     */
    private void openSpiroCodes() {
        // The dialog is application-modal, so this method returns only after the spirometry dialog
        // closes. The code type chosen here is stored as a preference only by this panel's Save.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(new spiroReadCodesPanel());
        dialog.pack();
        dialog.setResizable(false);
        dialog.setIconImage(NumedIntegrationTool.iconImage);
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(NumedIntegrationTool.applicationName);
        dialog.setVisible(true);
    }

    private void save() {
        stopEditing();
        // Save stores the type shown at that moment, together with both full lists, including
        // edits made in either view.
        PreferencesManager.setSelectedClinicalCodesType(useSnomedCodes ? ClinicalCodesManager.CLINICAL_CODES_SNOMED : ClinicalCodesManager.CLINICAL_CODES_READ_CODES);
        ClinicalCodesManager.saveClinicalCodes(Products.PR_CARDIOSOFT, ecgCodes);
        ClinicalCodesManager.saveClinicalCodes(Products.PR_IEM_OGRAPH, bpCodes);
        // The window closes only after the preference and both lists have been written.
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
