/*
 * Keeps a patient table whose column 0 checkbox value is copied into the shared list
 * macPdfsFilesPanel.listOfPatients, and tracks which cells may be edited in a nested map. The
 * model listens to its own events, so each edit to column 0 updates the list entry at the same row
 * index. Only columns 0, 5, 6 and 7 can ever be editable.
 */
package lanrilin.forms;

import java.util.HashMap;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

class PatientsTableModel extends DefaultTableModel implements TableModelListener {

    /**
     * Maps a row index to a map from column index to Boolean; a cell not yet in it counts as
     * editable.
     */
    private HashMap editable_cells = new HashMap();

    public PatientsTableModel(Object[][] rows, String[] cols) {
        super(rows, cols);
        this.addTableModelListener(this);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int col = e.getColumn();

        // Events that span all columns report -1 here, so they are skipped.
        if (col == 0) {
            int row = e.getFirstRow();
            // unused yet
            String columnName = getColumnName(col);

            Boolean status = (Boolean) getValueAt(row, col);

            // Relies on listOfPatients being in the same order as the table rows.
            Object[] rowset = macPdfsFilesPanel.listOfPatients.get(row);
            rowset[0] = status;
        }
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Reads row 0 so that Boolean columns render as checkboxes; this needs at least one row.
        return getValueAt(0, col).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int column) {

        if (column != 5 && column != 0 && column != 6 && column != 7) {
            return false;
        }
        if (this.editable_cells.containsKey(row)) {
            HashMap colvals = (HashMap) editable_cells.get(row);
            if (colvals.containsKey(column)) {
                return (Boolean) colvals.get(column);
            } else {
                // The first lookup records the cell as editable, so later calls find it in the
                // map.
                colvals.put(column, true);
                return true;
            }
        } else {
            HashMap colvals = new HashMap();
            colvals.put(column, true);
            editable_cells.put(row, colvals);
            return true;
        }
    }

    public void setCellEditable(int row, int col, boolean val) {
        if (col != 5 && col != 0 && col != 6 && col != 7) {
            return;
        }
        if (editable_cells.containsKey(row)) {
            HashMap colvals = (HashMap) editable_cells.get(row);
            colvals.put(col, val);
        } else {
            HashMap colvals = new HashMap();
            colvals.put(col, val);
            editable_cells.put(row, colvals);
        }
        // For example, setCellEditable(2, 5, false) stores false, and isCellEditable(2, 5) then
        // returns false.
        this.fireTableCellUpdated(row, col);
    }

}
