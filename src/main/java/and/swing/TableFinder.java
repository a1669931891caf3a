/*
 * Walks the cells as one row-major sequence, where a cell's index is row * columns + column,
 * compares the lower-cased shown text, and selects and scrolls to the first match.
 */
package and.swing;

import and.finder.FindParams;
import and.finder.Finder;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Looks through the shown text of the table's cells row by row, ignoring case. find starts at the
 * cell after the selected one, incrementalFind at the selected cell itself, so a growing text
 * stays on its match.
 */
public class TableFinder implements Finder {
	private JTableExt table;

	public TableFinder(JTableExt table) {
		this.table = table;
	}

	@Override
	public boolean find(FindParams findParams) {
		return find(findParams.getText(), 1);
	}

	@Override
	public boolean incrementalFind(FindParams findParams) {
		return find(findParams.getText(), 0);
	}

	private boolean find(String text, int step) {
		int columns = table.getColumnCount();
		int cells = table.getRowCount() * columns;
		int start = 0;
		if (table.getSelectedRow() >= 0)
			start = table.getSelectedRow() * columns + Math.max(table.getSelectedColumn(), 0) + step;
		String lower = text.toLowerCase();
		// The search stops at the last cell without wrapping, and then returns false with the
		// selection unchanged.
		for (int cell = start; cell < cells; cell++) {
			int row = cell / columns;
			int column = cell % columns;
			if (getCellText(row, column).toLowerCase().contains(lower)) {
				table.changeSelection(row, column, false, false);
				table.scrollRectToVisible(table.getCellRect(row, column, true));
				return true;
			}
		}
		return false;
	}

	private String getCellText(int row, int column) {
		// A JLabel renderer gives the formatted text the user sees; otherwise the raw value is
		// used, and null becomes "null".
		Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
		if (c instanceof JLabel)
			return String.valueOf(((JLabel) c).getText());
		return String.valueOf(table.getValueAt(row, column));
	}
}
