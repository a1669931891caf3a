/*
 * Concrete subclasses must also define AbstractTableModel's getRowCount, getColumnCount and
 * getValueAt besides these two per-column arrays.
 */
package and.swing;

import javax.swing.table.AbstractTableModel;

/**
 * A table model that also gives its columns' tooltips and fixed widths, for
 * JTableExt.createTable.
 */
public abstract class AbstractTableModelEx extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public abstract String[] getColumnTips();

	public abstract int[] getColumnWidths();
}
