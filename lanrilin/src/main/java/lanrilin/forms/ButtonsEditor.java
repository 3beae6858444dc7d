/*
 * Gives the table's search column a button that opens a search form, queries whichever clinical
 * system is active and lets the user pick one patient from the results. The listener notes the
 * editing row, ends editing, then runs the whole search on the event thread. The search filters
 * results by the entered date of birth. The picked patient and row are handed to the PDFs form
 * through static fields of NumedIntegrationTool and macPdfsFilesPanel.
 */
package lanrilin.forms;

import com.jacob.com.ComThread;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import lanrilin.EmisAPI;
import lanrilin.EmisXMLProcessor;
import lanrilin.NumedIntegrationTool;
import lanrilin.Products;
import lanrilin.xml.Patient;

/**
 * The "Search" button of the MAC table's Patient Search column: looks the patient of a PDF up in the active clinical
 * system by surname, first name and date of birth, and puts the chosen one on the row (macPdfsFilesPanel.updateRow).
 */
class ButtonsEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * One panel serves every row; only its background changes per edit.
     */
    private final ButtonsPanel panel = new ButtonsPanel();
    private final JTable table;

    ButtonsEditor(JTable table) {
        this.table = table;
        panel.buttons.get(0).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The row is read before fireEditingStopped, because once editing stops JTable
                // reports no editing row (-1).
                int row = ButtonsEditor.this.table.getEditingRow();
                fireEditingStopped();
                searchPatient(row);
            }
        });
    }

    /**
     * Each dialog is modal; the method returns with the row untouched on cancel, on a failed
     * search or when nothing matches.
     */
    private void searchPatient(int row) {
        JTextField surname = new JTextField(15);
        JTextField firstName = new JTextField(15);
        JTextField dateOfBirth = new JTextField(15);
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.add(new JLabel("Surname"));
        form.add(surname);
        form.add(new JLabel("First name"));
        form.add(firstName);
        form.add(new JLabel("Date of birth (dd/MM/yyyy)"));
        form.add(dateOfBirth);
        if (JOptionPane.showConfirmDialog(table, form, "Patient Search", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Trimmed twice so a blank first name leaves no trailing space: "Smith" and "" give
        // "Smith".
        String term = (surname.getText().trim() + " " + firstName.getText().trim()).trim();
        String dob = dateOfBirth.getText().trim();
        List<Patient> found = null;
        try {
            // Codes up to Products.CS_EMIS_LV go through EmisAPI; only an outcome of "1" fills
            // found, anything else ends as no match.
            if (NumedIntegrationTool.activeClinicalSystem <= Products.CS_EMIS_LV) {
                try {
                    // EmisAPI works over COM, so this thread becomes an STA first; finally
                    // releases it even when connecting or searching throws.
                    ComThread.InitSTA();
                    EmisAPI api = new EmisAPI(NumedIntegrationTool.activeClinicalSystem);
                    api.requireConnectionToClinicalSystem();
                    api.searchPatient(term);
                    if (api.getOutcome().equals("1")) {
                        found = new EmisXMLProcessor().xml2PatientsList(api.getSearchXML());
                    }
                } finally {
                    ComThread.Release();
                }
            } else if (NumedIntegrationTool.activeClinicalSystem == Products.CS_VISION) {
                // Only the name term is sent; the date is applied by the filter below.
                found = NumedIntegrationTool.vAPI.searchPatientsByTerm(term);
            } else {
                // SystmOne searches all three itself and takes the date of birth as yyyy-MM-dd.
                String[] d = dob.split("/");
                // "01/02/1990" splits into three parts and becomes "1990-02-01"; any other shape
                // sends an empty date.
                found = NumedIntegrationTool.TPPAPI_NEW.searchPatient(firstName.getText().trim(), surname.getText().trim(),
                        d.length == 3 ? d[2] + "-" + d[1] + "-" + d[0] : "");
                // Cleared so the filter below keeps every SystmOne result, the date having gone
                // into the search.
                dob = "";
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(table, "Patient search has failed: " + e.getMessage(), "Patient Search", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<Patient> patients = new ArrayList<>();
        if (found != null) {
            for (Patient p : found) {
                // Exact string comparison, so the entered date must match getDOB's text exactly;
                // an empty date keeps everyone.
                if (dob.isEmpty() || dob.equals(p.getDOB())) {
                    patients.add(p);
                }
            }
        }
        if (patients.isEmpty()) {
            JOptionPane.showMessageDialog(table, "No matching patient has been found.", "Patient Search", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String[] choices = new String[patients.size()];
        for (int i = 0; i < choices.length; i++) {
            Patient p = patients.get(i);
            choices[i] = p.getSurname() + ", " + p.getFirstName() + " (" + p.getDOB() + ") " + p.getPatientIdentifier();
        }
        // Element 1 of the row is the PDF file name, the same value ButtonsEditor2 opens.
        Object choice = JOptionPane.showInputDialog(table, "Patient for " + macPdfsFilesPanel.listOfPatients.get(row)[1] + ":", "Patient Search",
                JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
        if (choice != null) {
            // Both statics are set before updateRow, which takes no arguments, is called.
            macPdfsFilesPanel.sourceRow = row;
            NumedIntegrationTool.selectedPatient = patients.get(Arrays.asList(choices).indexOf(choice));
            NumedIntegrationTool.pdfsForm.updateRow();
        }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The value is ignored; the shared panel just takes the selection colour.
        panel.setBackground(table.getSelectionBackground());
        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        // JTable passes this to setValueAt when editing stops, so the cell is given an empty
        // string.
        return "";
    }
}
