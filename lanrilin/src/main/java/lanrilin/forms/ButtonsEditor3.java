/*
 * Gives the table's comment column a button that edits one comment per row. The dialog shows the
 * row's current comment, or empty if none is kept yet. Confirming stores the text at the row's
 * index, growing the comment list as needed; cancelling changes nothing.
 */
package lanrilin.forms;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * The "Add" button of the MAC table's Comment column: asks for the comment filed with the row's PDF and keeps it at
 * the row's index of macPdfsFilesPanel.listOfComments, which starts empty.
 */
class ButtonsEditor3 extends AbstractCellEditor implements TableCellEditor {

    private final ButtonsPanel3 panel = new ButtonsPanel3();
    private final JTable table;

    ButtonsEditor3(JTable table) {
        this.table = table;
        panel.buttons3.get(0).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Taken before fireEditingStopped, after which JTable reports no editing row.
                int row = ButtonsEditor3.this.table.getEditingRow();
                fireEditingStopped();
                List<String> comments = macPdfsFilesPanel.listOfComments;
                // Rows past the list's end show an empty default instead of throwing.
                Object comment = JOptionPane.showInputDialog(ButtonsEditor3.this.table, "Comment for " + macPdfsFilesPanel.listOfPatients.get(row)[1] + ":",
                        "Comment", JOptionPane.PLAIN_MESSAGE, null, null, row < comments.size() ? comments.get(row) : "");
                // A null result means the dialog was cancelled, so the stored comment stays.
                if (comment != null) {
                    // Pads with empty strings so set has an index to replace: size 1 and row 3 add
                    // three entries.
                    while (comments.size() <= row) {
                        comments.add("");
                    }
                    comments.set(row, (String) comment);
                }
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Same shared panel for every row, painted in the selection colour.
        panel.setBackground(table.getSelectionBackground());
        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        return "";
    }
}
