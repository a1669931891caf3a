/*
 * Tests how a row-action set tied to a DBTable over an in-memory H2 table T builds its tool bar,
 * turns its actions on and off, moves the selection and edits the data set. Each test starts from
 * the three committed rows that createTable makes. The action set is registered as a load listener
 * of the data set, so fetch events reach it and drive its progress panel. Actions are fired
 * through run, and results are checked in the data set, in the table selection or with a fresh
 * query.
 */
package and.dbcomp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import and.dbcomp.TableDataSet;
import and.dbcomp.table.DBTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TableActionsTest {
	private Connection connection;
	private TableDataSet ds;
	private DBTable table;
	private TableActions actions;

	@Before
	public void createTable() throws SQLException {
		connection = DriverManager.getConnection("jdbc:h2:mem:actions");
		connection.setAutoCommit(false);
		try (Statement s = connection.createStatement()) {
			s.execute("create table T(ID integer primary key, NAME varchar(20))");
			s.execute("insert into T values(1,'a'),(2,'b'),(3,'c')");
		}
		// With auto-commit off, this commit ends the setup transaction, so a rollback issued later
		// on this connection cannot undo the three rows.
		connection.commit();
		ds = new TableDataSet(connection, "T");
		table = new DBTable(ds);
		// The action set gets null as its first argument; everything these tests check goes
		// through the table and its data set.
		actions = new TableActions(null, table);
		// Without this registration the action set would not receive the START_FETCH and load
		// events that progressBarShownWhileFetching depends on.
		ds.addLoadListener(actions);
	}

	@After
	public void close() throws SQLException {
		connection.close();
	}

	/**
	 * Fires the action at the given index constant as a click would, with the table as the event
	 * source.
	 */
	private void run(int id) {
		actions.getActionAt(id).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, ""));
	}

	/**
	 * Renders the tool bar as text, with each item followed by a space. A button shows its text
	 * plus + when enabled or - when disabled, a separator shows as |, a panel as [] and anything
	 * else as ?. For example, a disabled first-row button followed by a separator gives
	 * "row_first- | ".
	 */
	private String toolBarText(JToolBar bar) {
		StringBuilder result = new StringBuilder();
		for (Component c : bar.getComponents()) {
			if (c instanceof AbstractButton)
				result.append(((AbstractButton) c).getText()).append(c.isEnabled() ? "+" : "-");
			else
				result.append(c instanceof JSeparator ? "|" : c instanceof JPanel ? "[]" : "?");
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * Reads NAME directly from the connection in ID order, each value ending in ';', so applied
	 * changes are checked apart from the data set's own rows.
	 */
	private String names() throws SQLException {
		StringBuilder result = new StringBuilder();
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("select NAME from T order by ID")) {
			while (rs.next())
				result.append(rs.getString(1)).append(';');
		}
		return result.toString();
	}

	@Test
	public void toolBarButtonsInOrderDisabledUntilEnabled() {
		// The full bar groups navigation, row edits, apply and cancel, and close, with a separator
		// after each group and the progress panel last. Every action starts disabled.
		JToolBar bar = actions.createToolBar();
		assertEquals("row_first- row_prior- row_next- row_last- | row_insert- row_delete- row_revert- | "
				+ "table_apply- table_cancel- | table_close- | [] ", toolBarText(bar));
		actions.setEnabled(true);
		assertTrue(toolBarText(bar).startsWith("row_first+ row_prior+"));
		// Asking the same action set for a tool bar again returns the bar it already built, even
		// with a narrower mask.
		assertEquals(bar, actions.createToolBar(TableActions.ACTION_NAVIGATE));

		// A fresh action set builds only the groups named in the bitmask, here navigation and
		// close.
		TableActions other = new TableActions(null, table);
		assertEquals("row_first- row_prior- row_next- row_last- | table_close- | [] ",
				toolBarText(other.createToolBar(TableActions.ACTION_NAVIGATE | TableActions.ACTION_TABLE_CLOSE)));
	}

	@Test
	public void navigationMovesTheSelection() {
		JFrame frame = new JFrame();
		frame.getContentPane().add(actions.createToolBar(), BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(table));
		frame.pack();
		frame.setVisible(true);
		actions.setEnabled(true);
		// With three rows the indexes run from 0 to 2. The last row becomes both the table
		// selection and the data set's current row, and each later move steps from there.
		run(TableActions.TABLE_LAST);
		assertEquals(2, table.getSelectedRow());
		assertEquals(2, ds.getCurrentRow());
		run(TableActions.TABLE_PRIOR);
		assertEquals(1, ds.getCurrentRow());
		run(TableActions.TABLE_FIRST);
		assertEquals(0, ds.getCurrentRow());
		run(TableActions.TABLE_NEXT);
		assertEquals(1, ds.getCurrentRow());
		frame.dispose();
	}

	@Test
	public void editActionsWorkOnTheModel() throws SQLException {
		// Cached updates hold deletes, edits and inserts in the data set until apply or cancel.
		// fetchAll loads all three rows first, so the loaded count starts at 3.
		ds.setCachedUpdates(true);
		ds.fetchAll();
		// The delete drops the loaded count from 3 to 2, and cancel brings it back to 3.
		run(TableActions.TABLE_DELETE);
		assertEquals(2, ds.getLoadedRow());
		run(TableActions.TABLE_CANCEL);
		assertEquals(3, ds.getLoadedRow());

		ds.setValueAt("x", 0, 1);
		// Revert undoes the pending edit on row 0, so NAME reads a again.
		run(TableActions.TABLE_REVERT);
		assertEquals("a", ds.getValueAt(0, 1));

		// The new row is row 0 here. Its ID and NAME are filled in before apply writes it, so the
		// table then holds a, b, c and d.
		run(TableActions.TABLE_INSERT);
		ds.setValueAt(4, 0, 0);
		ds.setValueAt("d", 0, 1);
		run(TableActions.TABLE_APPLY);
		assertEquals("a;b;c;d;", names());

		// The tool bar is built and the actions are enabled before close. The check that FIRST is
		// disabled afterwards therefore shows that close turned it off.
		actions.createToolBar();
		actions.setEnabled(true);
		run(TableActions.TABLE_CLOSE);
		assertFalse(ds.isOpen());
		assertFalse(actions.getActionAt(TableActions.TABLE_FIRST).isEnabled());
	}

	@Test
	public void progressBarShownWhileFetching() throws SQLException {
		JToolBar bar = actions.createToolBar();
		// The progress panel is the last tool bar item, as the expected text in the first test
		// shows.
		JPanel progress = (JPanel) bar.getComponent(bar.getComponentCount() - 1);
		// A START_FETCH event from the data set shows the panel, and the bar's maximum is expected
		// to equal the three rows of T.
		actions.actionPerformed(new ActionEvent(ds, TableDataSet.START_FETCH, "load"));
		assertTrue(progress.isVisible());
		assertEquals(3, ((JProgressBar) progress.getComponent(0)).getMaximum());
		// Reopening and then fetching everything is expected to hide the panel and remove its bar.
		ds.reopen();
		ds.fetchAll();
		assertFalse(progress.isVisible());
		assertEquals(0, progress.getComponentCount());
	}
}
