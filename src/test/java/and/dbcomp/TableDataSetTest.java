/*
 * Drives TableDataSet and DataSet against a small H2 table and checks both the data set's rows
 * and, through names, what the database holds. The tests cover browsing, direct and posted edits,
 * insert, append and delete, cancel, cached updates with apply and cancel, refresh, error routing
 * and named query parameters. The rows of T are inserted out of key order, so reading them back as
 * a, b, c shows ordering by ID.
 */
package and.dbcomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TableDataSetTest {
	private Connection connection;
	/**
	 * Collects whatever the data sets pass to their error handler.
	 */
	private final List<Throwable> errors = new ArrayList<Throwable>();

	@Before
	public void createTable() throws SQLException {
		// Each test gets a fresh database, since closing its only connection in close drops the
		// in-memory one.
		connection = DriverManager.getConnection("jdbc:h2:mem:dataset");
		exec("create table T(ID integer primary key, NAME varchar(20))");
		exec("insert into T values(3,'c'),(1,'a'),(2,'b')");
	}

	@After
	public void close() throws SQLException {
		connection.close();
	}

	private void exec(String sql) throws SQLException {
		try (Statement s = connection.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * Reads the stored NAMEs in ID order, each followed by ';', such as "a;b;c;".
	 */
	private String names(String table) throws SQLException {
		StringBuilder result = new StringBuilder();
		try (Statement s = connection.createStatement();
				ResultSet rs = s.executeQuery("select NAME from " + table + " order by ID")) {
			while (rs.next())
				result.append(rs.getString(1)).append(';');
		}
		return result.toString();
	}

	private TableDataSet open(String table) throws SQLException {
		TableDataSet ds = new TableDataSet(connection, table);
		ds.setErrorHandler(errors::add);
		return ds;
	}

	/** Rows are edited once loaded, as a table loads them when it shows them. */
	private TableDataSet load(String table) throws SQLException {
		TableDataSet ds = open(table);
		ds.fetchAll();
		return ds;
	}

	@Test
	public void opensAndBrowsesInKeyOrder() throws SQLException {
		TableDataSet ds = open("T");
		// open fetches nothing, yet getRowCount is already 3 while getLoadedRow is 0.
		assertEquals(3, ds.getRowCount());
		assertEquals(0, ds.getLoadedRow());
		assertEquals("c", ds.getValueAt(2, 1));
		assertEquals(1, ds.getValueAt(0, 0));
		assertTrue(ds.last());
		assertEquals(2, ds.getCurrentRow());
		assertTrue(ds.prior());
		assertEquals("b", ds.getValue("NAME"));
		assertTrue(ds.first());
		// prior at the first row returns false and leaves the position there, as the next() that
		// follows reaches row 1.
		assertFalse(ds.prior());
		assertTrue(ds.next());
		assertEquals(1, ds.getCurrentRow());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void tableWithoutKeyUsesEveryColumn() throws SQLException {
		exec("create table N(A integer, B varchar(5))");
		exec("insert into N values(1,'x'),(2,'y')");
		TableDataSet ds = open("N");
		ds.fetchAll();
		// Without a key, every column identifies the row through its old value.
		assertEquals(" where A=:OLD_A and B=:OLD_B", ds.getDeleteSQL().substring(ds.getDeleteSQL().indexOf(" where")));
		ds.next();
		// The two-argument setValueAt edits the current row, which is written when first() leaves
		// it.
		ds.setValueAt("z", 1);
		ds.first();
		try (Statement s = connection.createStatement();
				ResultSet rs = s.executeQuery("select B from N where A=2")) {
			rs.next();
			assertEquals("z", rs.getString(1));
		}
	}

	@Test
	public void editsAreWrittenWhenTheRowIsLeft() throws SQLException {
		TableDataSet ds = load("T");
		ds.setValueAt("A", 0, 1);
		// The edit is pending: the row is ROW_UPDATE and the database still holds "a" until next()
		// leaves the row.
		assertEquals(ResultSetModel.ROW_UPDATE, ds.getRowState());
		assertEquals("a;b;c;", names("T"));
		ds.next();
		assertEquals("A;b;c;", names("T"));
		assertEquals("A", ds.getValueAt(0, 1));
	}

	@Test
	public void insertAppendPostAndDelete() throws SQLException {
		TableDataSet ds = open("T");
		ds.last();
		ds.append();
		ds.setValueAt(4, 0);
		ds.setValueAt("d", 1);
		// post writes the appended row at once, without leaving it.
		ds.post();
		assertEquals("a;b;c;d;", names("T"));

		ds.first();
		// insert at the first row adds the new row there, and next() writes it by leaving it.
		ds.insert();
		ds.setValueAt(0, 0);
		ds.setValueAt("z", 1);
		ds.next();
		assertEquals("z;a;b;c;d;", names("T"));

		ds.first();
		// delete removes the row from the database at once, and row 0 shows ID 1 again.
		ds.delete();
		assertEquals("a;b;c;d;", names("T"));
		assertEquals(1, ds.getValueAt(0, 0));
	}

	@Test
	public void untouchedNewRowIsDroppedWhenLeft() throws SQLException {
		TableDataSet ds = open("T");
		ds.fetchAll();
		ds.insert();
		// fetchAll loaded 3 rows and insert adds a fourth; leaving it untouched drops it without a
		// write.
		assertEquals(4, ds.getLoadedRow());
		ds.next();
		assertEquals(3, ds.getLoadedRow());
		assertEquals("a;b;c;", names("T"));
	}

	@Test
	public void cancelRevertsTheCurrentRow() throws SQLException {
		TableDataSet ds = load("T");
		ds.setValueAt("x", 0, 1);
		ds.setValueAt("y", 0, 1);
		// cancel goes back to the stored "a", not to the first edit "x".
		ds.cancel();
		assertEquals("a", ds.getValueAt(0, 1));
		assertEquals(ResultSetModel.ROW_UNMODIFY, ds.getRowState());
		ds.next();
		assertEquals("a;b;c;", names("T"));
	}

	@Test
	public void cachedUpdatesAreAppliedTogether() throws SQLException {
		connection.setAutoCommit(false);
		TableDataSet ds = load("T");
		ds.setCachedUpdates(true);
		ds.setValueAt("A", 0, 1);
		ds.next();
		ds.delete();
		ds.append();
		ds.setValueAt(9, 0);
		ds.setValueAt("i", 1);
		// Nothing has reached the database yet: the edit of row 0, the delete of "b" and the
		// appended ID 9 all wait for applyUpdates, after which the table reads "A;c;i;".
		ds.first();
		assertEquals("a;b;c;", names("T"));
		ds.applyUpdates();
		assertEquals("A;c;i;", names("T"));
		assertEquals(ResultSetModel.ROW_UNMODIFY, ds.getRowState());
	}

	@Test
	public void cachedUpdatesCanBeCancelled() throws SQLException {
		TableDataSet ds = open("T");
		ds.setCachedUpdates(true);
		ds.fetchAll();
		ds.setCurrentRow(1);
		ds.delete();
		ds.setValueAt("X", 0, 1);
		ds.append();
		ds.setValueAt(7, 0);
		// cancelUpdates undoes the delete, the edit and the append together, leaving 3 loaded rows
		// in their first order.
		ds.cancelUpdates();
		assertEquals(3, ds.getLoadedRow());
		assertEquals("a", ds.getValueAt(0, 1));
		assertEquals("b", ds.getValueAt(1, 1));
		assertEquals("c", ds.getValueAt(2, 1));
		assertEquals("a;b;c;", names("T"));
	}

	@Test
	public void cancelledDeletesReturnToTheirPlaces() throws SQLException {
		TableDataSet ds = load("T");
		ds.setCachedUpdates(true);
		ds.setCurrentRow(1);
		// After the first delete, "c" moves to row 1, so the second delete removes it; cancel must
		// put "b" back at 1 and "c" at 2.
		ds.delete();
		ds.delete();
		ds.cancelUpdates();
		assertEquals("b", ds.getValueAt(1, 1));
		assertEquals("c", ds.getValueAt(2, 1));
	}

	@Test
	public void cancelledDeleteIsCountedAgain() throws SQLException {
		TableDataSet ds = open("T");
		ds.setCachedUpdates(true);
		// Only row 2 is read, with no fetchAll, before the delete; after cancelling, getRowCount
		// must be 3 again.
		ds.getValueAt(2, 0);
		ds.setCurrentRow(2);
		ds.delete();
		ds.cancelUpdates();
		assertEquals(3, ds.getRowCount());
	}

	@Test
	public void cancelDropsEveryAppendedRow() throws SQLException {
		connection.setAutoCommit(false);
		TableDataSet ds = load("T");
		ds.setCachedUpdates(true);
		ds.append();
		ds.setValueAt(7, 0);
		ds.append();
		ds.setValueAt(8, 0);
		// Both appended rows are dropped, so the later applyUpdates has nothing to write.
		ds.cancelUpdates();
		assertEquals(3, ds.getLoadedRow());
		ds.applyUpdates();
		assertEquals("a;b;c;", names("T"));
	}

	@Test
	public void postedRowIsNotWrittenAgainWhenLeft() throws SQLException {
		TableDataSet ds = load("T");
		ds.setRefreshSQL("select * from T where ID=:OLD_ID");
		ds.setValueAt("A", 0, 1);
		ds.post();
		assertEquals(ResultSetModel.ROW_UNMODIFY, ds.getRowState());
		// The database changes behind the posted row; leaving it must not write "A" over the "z".
		exec("update T set NAME='z' where ID=1");
		ds.next();
		assertEquals("z;b;c;", names("T"));
	}

	@Test
	public void refreshReadsTheDatabase() throws SQLException {
		TableDataSet ds = load("T");
		ds.setRefreshSQL("select * from T where ID=:OLD_ID");
		exec("update T set NAME='z' where ID=1");
		// refresh runs the refresh SQL with OLD_ID taken from the current row and shows the stored
		// "z".
		ds.refresh();
		assertEquals("z", ds.getValueAt(0, 1));
	}

	@Test
	public void untouchedNewRowStaysNewAfterApply() throws SQLException {
		connection.setAutoCommit(false);
		TableDataSet ds = load("T");
		ds.setCachedUpdates(true);
		ds.append();
		// An untouched new row is skipped by applyUpdates and stays new, so it is inserted once it
		// is edited and applied again.
		ds.applyUpdates();
		ds.setValueAt(4, 0);
		ds.setValueAt("d", 1);
		ds.applyUpdates();
		assertEquals("a;b;c;d;", names("T"));
	}

	@Test
	public void failedPostGoesToTheErrorHandler() throws SQLException {
		TableDataSet ds = load("T");
		ds.setPostAfterEdit(true);
		// With postAfterEdit, setting ID 2 posts at once and breaks the primary key; the error
		// goes to the handler and the cell returns to 1.
		ds.setValueAt(2, 0, 0);
		assertEquals(1, errors.size());
		assertEquals(1, ds.getValueAt(0, 0));
	}

	@Test
	public void keysMissingBeforeOpenAreReadAfterItAndTheirErrorsGoToTheCaller() throws SQLException {
		exec("create table N(A integer, B varchar(5))");
		// An empty PrimaryKey makes the update SQL match every column by its old value.
		TableDataSet noKey = new TableDataSet(connection, "N", false) {
			@Override
			public PrimaryKey extractPrimaryKeys(String tableName) {
				return new PrimaryKey();
			}
		};
		noKey.open();
		assertTrue(noKey.getUpdateSQL().endsWith(" where A=:OLD_A and B=:OLD_B"));

		TableDataSet failing = new TableDataSet(connection, "N", false) {
			@Override
			public PrimaryKey extractPrimaryKeys(String tableName) throws SQLException {
				// A failure while reading the keys reaches the caller of open, not the error
				// handler.
				throw new SQLException("no keys");
			}
		};
		try {
			failing.open();
			fail();
		} catch (SQLException e) {
			assertEquals("no keys", e.getMessage());
		}
	}

	@Test
	public void correctedSelectOpensAfterAFailedOpen() throws SQLException {
		DataSet ds = new DataSet();
		ds.setConnection(connection);
		// Casting the NAME letters to integer fails in H2, so open throws; the data set must still
		// open with the corrected SQL.
		ds.setSelectSQL("select cast(NAME as integer) from T");
		try {
			ds.open();
			fail();
		} catch (SQLException e) {
			// the names are no numbers
		}
		ds.setSelectSQL("select NAME from T order by ID");
		ds.open();
		assertEquals("a", ds.getValueAt(0, 0));
	}

	@Test
	public void queryWithNamedParameters() throws SQLException {
		DataSet ds = new DataSet();
		ds.setConnection(connection);
		ds.setSelectSQL("select NAME from T where ID=:ID");
		try {
			// Parameter values need prepareSelect first; before it, setParamValue throws.
			ds.setParamValue(0, 1);
			fail();
		} catch (SQLException e) {
			assertEquals("Params unprepare", e.getMessage());
		}
		ds.prepareSelect();
		assertEquals("ID", ds.getParams().getName(0));
		ds.setParamValue(0, 2);
		ds.open();
		assertEquals("b", ds.getValueAt(0, 0));
		ds.setParamValue(0, 3);
		// reopen binds the new value 3; the query then has one row, and row 1 reads as null.
		ds.reopen();
		assertEquals("c", ds.getValueAt(0, 0));
		assertNull(ds.getValueAt(1, 0));
	}
}
