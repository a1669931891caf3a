/*
 * Exercises JTableExt together with its column model and header. The tests cover typed cell
 * editors that filter keys, accept a comma as decimal point and reject values the model refuses,
 * as well as per-column text length limits and the Ctrl+Space editing shortcut. They also cover
 * column widths with flags, tool tips by model column, hidden columns, header refresh, number
 * rounding, building a table from an extended model, and cell search. Most tests call the table
 * directly without showing it. The length test shows a frame and types through a Robot so that
 * real key events reach the editors.
 */
package and.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import and.finder.FindParams;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.junit.Test;

public class JTableExtTest {

	/** Double, String and Integer columns; refuses negative numbers. */
	static class Model extends DefaultTableModel implements JTableExt.CheckValueModel {
		private static final long serialVersionUID = 1L;

		Model() {
			super(new Object[][] { { 1.0, "Alpha", 1 }, { 2.0, "beta", 2 }, { 3.0, "Gamma beta", 3 } },
					new Object[] { "Double", "String", "Integer" });
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Double.class : column == 1 ? String.class : Integer.class;
		}

		@Override
		public boolean checkValue(int row, int column, Object value) {
			// The cast means this check expects numeric values; the tests only stop edits in
			// number columns.
			return ((Number) value).doubleValue() >= 0;
		}
	}

	/**
	 * Calls every key listener of the component directly, so filters installed on the editor run
	 * without focus or a shown window.
	 */
	private static KeyEvent typed(Component c, char ch) {
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch);
		for (KeyListener l : c.getKeyListeners())
			l.keyTyped(e);
		return e;
	}

	/**
	 * Starts an edit, replaces the editor's text and returns whether stopCellEditing accepted it.
	 * When it returns false the editor stays open, and the caller must cancel it before the next
	 * edit.
	 */
	private static boolean stopEditing(JTableExt table, int row, int column, String text) {
		table.editCellAt(row, column);
		((JTextField) table.getEditorComponent()).setText(text);
		return table.getCellEditor().stopCellEditing();
	}

	@Test
	public void doubleEditorTakesACommaAndRefusesBadValues() {
		JTableExt table = new JTableExt(new Model());
		// A comma is read as a decimal point, so "3,5" stores 3.5.
		assertTrue(stopEditing(table, 0, 0, "3,5"));
		assertEquals(3.5, table.getValueAt(0, 0));

		assertFalse(stopEditing(table, 1, 0, "abc"));
		JComponent editor = (JComponent) table.getEditorComponent();
		// A refused value leaves the editor open with a red line border.
		assertEquals(Color.red, ((LineBorder) editor.getBorder()).getLineColor());
		table.getCellEditor().cancelCellEditing();

		assertFalse(stopEditing(table, 1, 0, "-1"));
		table.getCellEditor().cancelCellEditing();
		// -1 parses as a number but the model refuses it, so the old value 2.0 is kept.
		assertEquals(2.0, table.getValueAt(1, 0));
	}

	@Test
	public void modelChecksTheValueOfAMovedColumn() {
		JTableExt table = new JTableExt(new Model() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean checkValue(int row, int column, Object value) {
				// Refuses negative values only in model column 0.
				return column != 0 || super.checkValue(row, column, value);
			}
		});
		// After the move, the view order is String, Integer, Double. View column 2 is model column
		// 0, so -1 there is refused, while view column 1 is model column 2 and accepts -1. This
		// shows checkValue receives the model index, not the view index.
		table.moveColumn(0, 2);
		assertFalse(stopEditing(table, 0, 2, "-1"));
		table.getCellEditor().cancelCellEditing();
		assertTrue(stopEditing(table, 0, 1, "-1"));
	}

	@Test
	public void editorsFilterAndLimitTyping() {
		JTableExt table = new JTableExt(new Model());
		table.editCellAt(0, 0);
		Component numberEditor = table.getEditorComponent();
		assertTrue(typed(numberEditor, 'a').isConsumed());
		assertFalse(typed(numberEditor, '7').isConsumed());
		assertEquals('.', typed(numberEditor, ',').getKeyChar());
		table.getCellEditor().cancelCellEditing();

		// The second column gets a limit of five characters.
		table.setColumnLengths(new int[] { 0, 5 });
		table.editCellAt(1, 1);
		JTextField text = (JTextField) table.getEditorComponent();
		text.setText("abcde");
		text.setCaretPosition(5);
		// At the limit, a new character is consumed and refused.
		assertTrue(typed(text, 'f').isConsumed());
		// With one character selected, typing would replace it rather than lengthen the text, so
		// the character is allowed.
		text.select(0, 1);
		assertFalse(typed(text, 'f').isConsumed());

		// The editor carries its own context popup; the doClick below shows that item 4 selects
		// the whole text.
		JPopupMenu menu = text.getComponentPopupMenu();
		assertEquals("Вырезать", ((JMenuItem) menu.getComponent(0)).getText());
		assertEquals("Выделить все", ((JMenuItem) menu.getComponent(4)).getText());
		text.select(0, 0);
		((JMenuItem) menu.getComponent(4)).doClick();
		assertEquals("abcde", text.getSelectedText());
		table.getCellEditor().cancelCellEditing();
	}

	/** Opens the cell's editor with Ctrl+Space, types the text and ends the edit with Enter. */
	private static void type(Robot robot, JTableExt table, int column, String text) throws Exception {
		// Selects row 0 of the column first, so the shortcut edits that cell.
		SwingUtilities.invokeAndWait(() -> table.changeSelection(0, column, false, false));
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		for (char c : (text + "\n").toCharArray()) {
			// Enter stops the edit; every other character is sent as its extended key code.
			int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
			robot.keyPress(code);
			robot.keyRelease(code);
		}
		// Waits until all typed events are handled before the next cell or the asserts.
		robot.waitForIdle();
	}

	@Test
	public void eachTextColumnTakesItsOwnLengthAfterANumberColumn() throws Exception {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "", 0, "" } }, new Object[] { "A", "N", "B" }) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int column) {
				return column == 1 ? Integer.class : String.class;
			}
		};
		JTableExt table = new JTableExt(model);
		// Limits are 2, 5 and 6 by column. The number column between the two text columns must not
		// shift them, so column A keeps 2 characters and column B keeps 6.
		table.setColumnLengths(new int[] { 2, 5, 6 });
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(table);
				frame.pack();
				frame.setVisible(true);
				table.requestFocusInWindow();
			});
			Robot robot = new Robot();
			robot.setAutoDelay(10);
			// Lets the frame appear and take focus before the Robot types.
			robot.waitForIdle();
			type(robot, table, 0, "abc");
			type(robot, table, 1, "1");
			type(robot, table, 2, "abcdefgh");
			assertEquals("ab", model.getValueAt(0, 0));
			assertEquals(1, model.getValueAt(0, 1));
			assertEquals("abcdef", model.getValueAt(0, 2));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void ctrlSpaceOpensTheEditor() {
		JTableExt table = new JTableExt(new Model());
		table.changeSelection(1, 1, false, false);
		// Looks up the action bound to Ctrl+Space in the table's input map and fires it while row
		// 1, column 1 is selected.
		Object name = table.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK));
		table.getActionMap().get(name).actionPerformed(new ActionEvent(table, 0, ""));
		assertTrue(table.isEditing());
		assertEquals(1, table.getEditingRow());
	}

	@Test
	public void columnWidthsWithTheirFlags() {
		JTableExt table = new JTableExt(new Model());
		// A plain width of 50 fixes both the minimum and the maximum width of the first column at
		// 50.
		table.setColumnWidths(new int[] { 50, -1 });
		TableColumn first = table.getColumnModel().getColumn(0);
		assertEquals(50, first.getMinWidth());
		assertEquals(50, first.getMaxWidth());

		table.setPreferredColumnWidths(new int[] { -1, 60 });
		TableColumn second = table.getColumnModel().getColumn(1);
		assertEquals(60, second.getPreferredWidth());
		// Setting a preferred width leaves the minimum width at 15, the TableColumn default.
		assertEquals(15, second.getMinWidth());

		// With flags, wpMin makes 70 only the minimum and leaves the maximum unbounded, while
		// wpHeader makes the third column's minimum and maximum equal.
		table.setColumnWidths(new int[] { -1, 70, -1 }, new int[] { 0, JTableExt.wpMin, JTableExt.wpHeader });
		assertEquals(70, second.getMinWidth());
		assertEquals(Integer.MAX_VALUE, second.getMaxWidth());
		TableColumn third = table.getColumnModel().getColumn(2);
		assertEquals(third.getMinWidth(), third.getMaxWidth());
	}

	@Test
	public void toolTipsFollowTheModelColumn() {
		JTableExt table = new JTableExt(new Model());
		table.setColumnToolTips(new String[] { "double", null, "integer" });
		// Tool tips are kept by model column, so the tip moves along with model column 2 to view
		// 0. View column 2, now model column 1, has no tip.
		table.getColumnModel().moveColumn(2, 0);
		assertEquals("integer", table.getColumnToolTip(0));
		assertNull(table.getColumnToolTip(2));
		table.getColumnModel().getColumn(0).setWidth(75);
		JTableHeaderExt header = (JTableHeaderExt) table.getTableHeader();
		header.setSize(300, 20);
		// Point x 10 falls inside the 75 px first column, so the header resolves the tip of the
		// moved Integer column.
		MouseEvent e = new MouseEvent(header, MouseEvent.MOUSE_MOVED, 0, 0, 10, 5, 0, false);
		assertEquals("integer", header.getToolTipText(e));
	}

	@Test
	public void hiddenColumnsAndTheVisibleString() {
		JTableExt table = new JTableExt(new Model());
		// The column model keeps hidden columns: getFullColumn indexes every column, while the
		// table's column count covers only the shown ones.
		DefaultTableColumnModelExt model = (DefaultTableColumnModelExt) table.getColumnModel();
		int width = model.getTotalColumnWidth();
		table.setColumnVisible(1, false);
		assertEquals(width - model.getFullColumn(1).getWidth(), model.getTotalColumnWidth());
		assertFalse(table.isColumnVisible(1));
		assertEquals(2, table.getColumnCount());
		// The visible string has one digit per column, 1 for shown and 0 for hidden.
		assertEquals("101", model.getVisibleStr());
		// A shorter string sets only the leading columns and the third stays shown, so "01" yields
		// "011" and String becomes the first shown column.
		model.setVisibleStr("01");
		assertEquals("011", model.getVisibleStr());
		assertEquals("String", table.getColumnName(0));
	}

	@Test
	public void movingBesideAHiddenColumnMovesTheShownColumn() {
		JTableExt table = new JTableExt(new Model());
		table.setColumnVisible(0, false);
		// With model column 0 hidden, moving view 0 to 1 swaps String and Integer, and the hidden
		// column keeps full position 0.
		table.moveColumn(0, 1);
		assertEquals("Integer", table.getColumnName(0));
		assertEquals("String", table.getColumnName(1));
		assertEquals(0, ((DefaultTableColumnModelExt) table.getColumnModel()).getFullColumn(0).getModelIndex());
	}

	@Test
	public void headersFollowTheirModelColumns() {
		JTableExt table = new JTableExt(new Model());
		table.moveColumn(0, 2);
		// updateColumnHeaders resets each header from the model name of its column, so the moved
		// Double column keeps its own header at view 2.
		table.updateColumnHeaders();
		assertEquals("Double", table.getColumnModel().getColumn(2).getHeaderValue());
	}

	@Test
	public void maxFractionDigitsRoundsTheShownNumber() {
		JTableExt table = new JTableExt(new Model());
		table.setValueAt(3.14159, 0, 0);
		// With two fraction digits, 3.14159 is shown as the default locale's formatting of 3.14.
		table.setMaxFractionDigits(2);
		JLabel label = (JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
		assertEquals(java.text.NumberFormat.getInstance().format(3.14), label.getText());
	}

	@Test
	public void createTableFromAnExtendedModel() {
		AbstractTableModelEx model = new AbstractTableModelEx() {
			private static final long serialVersionUID = 1L;

			@Override
			public String[] getColumnTips() {
				return new String[] { "first", "second" };
			}

			@Override
			public int[] getColumnWidths() {
				return new int[] { 40, 80 };
			}

			@Override
			public int getRowCount() {
				return 1;
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public Object getValueAt(int row, int column) {
				return column;
			}
		};
		// createTable takes the header height of 48 and the tips and widths from the model; a
		// width of 80 becomes the column's maximum width.
		JTableExt table = JTableExt.createTable(model, 48);
		assertEquals(48, table.getTableHeader().getPreferredSize().height);
		assertEquals("second", table.getColumnToolTip(1));
		assertEquals(80, table.getColumnModel().getColumn(1).getMaxWidth());
		// Row -1 asks the default header renderer for a header cell, which must wrap lines and use
		// the header's font.
		Component header = table.getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(table, "A long column title", false, false, -1, 0);
		assertTrue(header instanceof JTableHeaderRendererExt);
		assertTrue(((JTableHeaderRendererExt) header).getLineWrap());
		assertEquals(table.getTableHeader().getFont(), header.getFont());
	}

	@Test
	public void findSelectsTheNextMatchingCell() {
		JTableExt table = new JTableExt(new Model());
		// Search ignores case and starts after the current cell. "BETA" first finds row 1, column
		// 1, and the next find moves on to "Gamma beta" in row 2.
		assertTrue(table.find(new FindParams("BETA")));
		assertEquals(1, table.getSelectedRow());
		assertEquals(1, table.getSelectedColumn());
		assertTrue(table.find(new FindParams("beta")));
		assertEquals(2, table.getSelectedRow());
		// Incremental find stays on the current cell while it still matches, so lengthening the
		// text to "gamma b" keeps row 2.
		assertTrue(table.incrementalFind(new FindParams("gamma")));
		assertEquals(2, table.getSelectedRow());
		assertTrue(table.incrementalFind(new FindParams("gamma b")));
		assertEquals(2, table.getSelectedRow());
		// Row 1 still holds "beta", yet find returns false here, so the search does not wrap
		// around past the last match.
		assertFalse(table.find(new FindParams("beta")));
		assertFalse(table.incrementalFind(new FindParams("delta")));
	}
}
