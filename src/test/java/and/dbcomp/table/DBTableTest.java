package and.dbcomp.table;

import static org.junit.Assert.assertEquals;

import and.dbcomp.TableDataSet;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBTableTest {
	private Connection connection;
	private TableDataSet ds;
	private DBTable table;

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
	public void close() throws SQLException {
		connection.close();
	}

	private void press(int keyCode, int modifiers) {
		KeyEvent e = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : table.getKeyListeners())
			l.keyPressed(e);
	}

	private int count() throws SQLException {
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("select count(*) from T")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void showsTheRowsWithWidthsFromDisplaySizes() {
		assertEquals(2, table.getColumnCount());
		assertEquals("b", table.getValueAt(1, 1));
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
	public void keysInsertDeleteAndAppendRows() throws SQLException {
		table.getValueAt(2, 0);
		table.setRowSelectionInterval(2, 2);
		press(KeyEvent.VK_DOWN, 0);
		assertEquals(4, ds.getLoadedRow());
		assertEquals(3, ds.getCurrentRow());

		table.setRowSelectionInterval(1, 1);
		assertEquals(3, ds.getLoadedRow());
		press(KeyEvent.VK_INSERT, 0);
		assertEquals(4, ds.getLoadedRow());
		assertEquals(null, ds.getValueAt(1, 0));

		table.setRowSelectionInterval(0, 0);
		press(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK);
		assertEquals(2, count());
		assertEquals(2, ds.getValueAt(0, 0));
	}
}
