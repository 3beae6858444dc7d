package lanrilin.forms;
import java.awt.Component;
import javax.swing.*;
import javax.swing.table.TableCellEditor;
// Compile skeleton: not written yet. Replaced by the real class.
class ButtonsEditor2 extends AbstractCellEditor implements TableCellEditor {
 ButtonsEditor2(JTable t) { }
 public Object getCellEditorValue() { return ""; }
 public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) { throw new UnsupportedOperationException("not written yet"); }
}
