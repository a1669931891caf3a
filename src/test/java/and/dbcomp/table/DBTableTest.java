/*
 * Tests DBTable, a JTable over a TableDataSet of an H2 table T with three rows. It covers column
 * widths, the link between row selection and the data set's current row, and keyboard editing.
 * Keyboard tests show the table in a frame on the event thread, send real key presses through a
 * Robot, then read T over the connection to see what was written. The frame is disposed on the
 * event thread after each test.
 */
package and.dbcomp.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import and.dbcomp.TableDataSet;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBTableTest {
	private Connection connection;
	private TableDataSet ds;
	private DBTable table;
	private JFrame frame;

	@Before
	public void createTable() throws SQLException {
		connection = DriverManager.getConnection("jdbc:h2:mem:dbtable");
		try (Statement s = connection.createStatement()) {
			s.execute("create table T(ID integer primary key, NAME varchar(20))");
			s.execute("insert into T values(1,'a'),(2,'b'),(3,'c')");
		}
		ds = new TableDataSet(connection, "T");
		table = new DBTable(ds);
	}

	@After
	public void close() throws Exception {
		if (frame != null)
			SwingUtilities.invokeAndWait(frame::dispose);
		connection.close();
	}

	/** The table is shown and focused, and keys go through the robot, as a user's keys do. */
	private Robot show(int row, int column) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.pack();
			frame.setVisible(true);
			// Focus is requested so the robot's keys reach the table. show asserts that the table
			// holds focus once the event queue is idle.
			table.requestFocusInWindow();
			table.changeSelection(row, column, false, false);
		});
		Robot robot = new Robot();
		// A short delay after each robot event, plus waiting for idle, lets Swing handle each key
		// before the test goes on.
		robot.setAutoDelay(10);
		robot.waitForIdle();
		assertTrue(table.isFocusOwner());
		return robot;
	}

	/**
	 * Presses the keys in order and releases them in reverse, so VK_CONTROL then VK_DELETE acts as
	 * Ctrl+Delete. It then waits until the events are handled.
	 */
	private void press(Robot robot, int... keyCodes) {
		for (int keyCode : keyCodes)
			robot.keyPress(keyCode);
		for (int i = keyCodes.length - 1; i >= 0; i--)
			robot.keyRelease(keyCodes[i]);
		robot.waitForIdle();
	}

	private String rows() throws SQLException {
		StringBuilder result = new StringBuilder();
		try (Statement s = connection.createStatement();
				ResultSet rs = s.executeQuery("select ID, NAME from T order by ID")) {
			while (rs.next())
				result.append(rs.getInt(1)).append(',').append(rs.getString(2)).append(';');
		}
		return result.toString();
	}

	@Test
	public void showsTheRowsWithWidthsFromDisplaySizes() {
		assertEquals(2, table.getColumnCount());
		assertEquals("b", table.getValueAt(1, 1));
		// The average character width comes from a 20-character sample. The expected width is the
		// column's display size plus one, times that width; for example, a size of 20 and a
		// 7-pixel average give 147.
		int charWidth = table.getFontMetrics(table.getFont()).stringWidth("ABCWHabcdw1234567890") / 20;
		assertEquals((ds.getColumnDisplaySize(1) + 1) * charWidth, table.getColumnModel().getColumn(1).getPreferredWidth());
	}

	@Test
	public void selectionMovesTheCurrentRow() {
		table.setRowSelectionInterval(2, 2);
		assertEquals(2, ds.getCurrentRow());
		table.setRowSelectionInterval(0, 0);
		assertEquals(0, ds.getCurrentRow());
	}

	@Test
	public void ctrlDeleteRemovesOnlyTheRow() throws Exception {
		Robot robot = show(0, 1);
		// Ctrl+Delete removes the row without starting a cell edit. The move down follows before
		// the table is read back, which then shows rows 2 and 3.
		press(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_DELETE);
		assertFalse(table.isEditing());
		press(robot, KeyEvent.VK_DOWN);
		assertEquals("2,b;3,c;", rows());
	}

	@Test
	public void downOnTheLastRowAppendsARowThatTakesTyping() throws Exception {
		Robot robot = show(2, 0);
		// Down on the last row appends a fourth row. Typing 9, Tab and x fills ID and NAME, and
		// moving up leaves the row, after which it is found in the database.
		press(robot, KeyEvent.VK_DOWN);
		assertEquals(3, table.getSelectedRow());
		press(robot, KeyEvent.VK_9);
		press(robot, KeyEvent.VK_TAB);
		press(robot, KeyEvent.VK_X);
		press(robot, KeyEvent.VK_UP);
		assertEquals("1,a;2,b;3,c;9,x;", rows());
	}

	@Test
	public void insertSelectsTheNewRow() throws Exception {
		Robot robot = show(1, 0);
		// Insert puts the new row at the selected index 1. The typed 4 and the move up store it
		// with a null NAME, and it sorts last by ID.
		press(robot, KeyEvent.VK_INSERT);
		assertEquals(1, table.getSelectedRow());
		press(robot, KeyEvent.VK_4);
		press(robot, KeyEvent.VK_UP);
		assertEquals("1,a;2,b;3,c;4,null;", rows());
	}
}
