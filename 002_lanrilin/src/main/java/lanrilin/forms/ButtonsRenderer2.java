package lanrilin.forms;
import java.awt.Component;
import javax.swing.*;
import javax.swing.table.TableCellRenderer;
// Compile skeleton: not written yet. Replaced by the real class.
class ButtonsRenderer2 implements TableCellRenderer {
 public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) { return new JLabel(); }
}
