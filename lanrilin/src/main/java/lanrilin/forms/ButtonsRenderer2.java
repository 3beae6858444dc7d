/*
 * Renders every cell of its column with one shared ButtonsPanel2. Each call only switches the
 * panel's background between the table's selection colour and its normal colour; the value and
 * focus are not used.
 */
package lanrilin.forms;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the "View" button of the MAC table's PDF column.
 */
class ButtonsRenderer2 implements TableCellRenderer {

    private final ButtonsPanel2 panel = new ButtonsPanel2();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return panel;
    }
}
