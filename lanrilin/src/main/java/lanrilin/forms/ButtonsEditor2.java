/*
 * Gives the table's PDF column a button that opens the row's PDF with the desktop's default
 * application. The row is read before editing stops. The file is resolved against the MAC
 * directory setting.
 */
package lanrilin.forms;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import lanrilin.PreferencesManager;

/**
 * The "View" button of the MAC table's PDF column: opens the row's PDF from the MAC folder.
 */
class ButtonsEditor2 extends AbstractCellEditor implements TableCellEditor {

    private final ButtonsPanel2 panel = new ButtonsPanel2();
    private final JTable table;

    ButtonsEditor2(JTable table) {
        this.table = table;
        panel.buttons2.get(0).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Read first, since after fireEditingStopped JTable reports no editing row.
                int row = ButtonsEditor2.this.table.getEditingRow();
                fireEditingStopped();
                // Element 1 of the row is the file name, taken relative to the MAC directory.
                File pdfFile = new File(PreferencesManager.getMACDirectory(), (String) macPdfsFilesPanel.listOfPatients.get(row)[1]);
                if (Desktop.isDesktopSupported()) {
                    try {
                        // Any failure to open is printed and otherwise ignored, leaving the table
                        // as it was.
                        Desktop.getDesktop().open(pdfFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Without desktop support nothing opens; only a console line is printed.
                    System.out.println("Awt Desktop is not supported!");
                }
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        panel.setBackground(table.getSelectionBackground());
        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        // JTable stores this through setValueAt when editing stops, so the cell becomes an empty
        // string.
        return "";
    }
}
