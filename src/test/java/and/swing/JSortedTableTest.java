/*
 * Tests JSortedTable's header clicks. A click on a header asks a model that implements SortedModel
 * to sort, and a second click on the same column reverses the order. The nested model sorts its
 * own data vector and reports where the selected row moved, and the table uses that index to keep
 * the selection. A plain model is never sorted.
 */
package and.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class JSortedTableTest {

	/** Sorts its rows by a column, as the library's caller would. */
	static class SortedTableModel extends DefaultTableModel implements SortedModel {
		private static final long serialVersionUID = 1L;

		SortedTableModel() {
			super(new Object[][] { { "b", 2 }, { "c", 1 }, { "a", 3 } }, new Object[] { "Name", "Number" });
		}

		/**
		 * Sorts the rows in place by the given column and returns the new index of the previously
		 * selected row. When no row was selected, it returns -1, because indexOf(null) finds
		 * nothing among the row vectors.
		 */
		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int sort(int column, boolean descent, int selectedRow) {
			List<Vector> rows = (List<Vector>) (List<?>) getDataVector();
			Object selected = selectedRow >= 0 ? rows.get(selectedRow) : null;
			Comparator<Vector> order = Comparator.comparing(row -> (Comparable) row.get(column));
			Collections.sort(rows, descent ? order.reversed() : order);
			fireTableDataChanged();
			return rows.indexOf(selected);
		}
	}

	/**
	 * With the default column widths, a click at x 10 lands on the first header and a click at x
	 * 80 on the second.
	 */
	private static void click(JSortedTable table, int x) {
		JTableHeader header = table.getTableHeader();
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void headerClicksSortAndReverse() {
		JSortedTable table = new JSortedTable(new SortedTableModel());
		table.setRowSelectionInterval(0, 0);
		// Ascending by Name moves row b from index 0 to 1, and the selection follows it to row 1.
		click(table, 10);
		assertEquals("a", table.getValueAt(0, 0));
		assertEquals(1, table.getSelectedRow());
		click(table, 10);
		assertTrue(table.isDescent());
		assertEquals("c", table.getValueAt(0, 0));
		click(table, 80);
		assertEquals(1, table.getSortedColumn());
		// The third click switches to the Number column but keeps descending order, so the largest
		// number, 3, comes first.
		assertEquals(3, table.getValueAt(0, 1));
	}

	@Test
	public void modelWithoutSortedModelIsLeftAlone() {
		JSortedTable table = new JSortedTable(new DefaultTableModel(new Object[][] { { "b" }, { "a" } }, new Object[] { "N" }));
		click(table, 10);
		assertEquals(-1, table.getSortedColumn());
		assertEquals("b", table.getValueAt(0, 0));
	}

	@Test
	public void headerCanBeRemoved() {
		JSortedTable table = new JSortedTable(new SortedTableModel());
		table.setTableHeader(null);
		assertNull(table.getTableHeader());
	}
}
