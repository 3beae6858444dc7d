package lanrilin.forms;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the "Search" button of the MAC table's Patient Search column; it is enabled on rows still without a patient.
 */
class ButtonsRenderer implements TableCellRenderer {

    /**
     * One panel is reused for every cell, so its state is set on each call.
     */
    private final ButtonsPanel panel = new ButtonsPanel();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        // Follows the model's isCellEditable, so rows it marks read-only draw a disabled button.
        panel.buttons.get(0).setEnabled(table.isCellEditable(row, column));
        return panel;
    }
}
