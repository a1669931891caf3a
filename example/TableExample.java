/*
 * Builds an in-memory H2 database with one four-row table and shows that table in a window. The
 * TableDataSet is made on the main thread, while the DBTable, its TableActions and the frame are
 * made on the Swing event thread. The actions listen to the data set's loads, and their toolbar
 * sits above the scrolled table.
 */
import and.dbcomp.TableDataSet;
import and.dbcomp.actions.TableActions;
import and.dbcomp.table.DBTable;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A table of an in-memory H2 database, shown in a DBTable with the toolbar of its TableActions.
 */
public class TableExample {

	public static void main(String[] args) throws Exception {
		// The connection is never closed, which keeps the in-memory database alive for the whole
		// run.
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:example");
		try (Statement s = connection.createStatement()) {
			s.execute("create table CITY(ID integer primary key, NAME varchar(40), PEOPLE integer)");
			s.execute("insert into CITY values(1, 'Moscow', 13010112), (2, 'Kazan', 1308660),"
					+ " (3, 'Omsk', 1125695), (4, 'Tver', 424969)");
		}
		TableDataSet dataSet = new TableDataSet(connection, "CITY");
		SwingUtilities.invokeLater(() -> {
			try {
				DBTable table = new DBTable(dataSet);
				TableActions actions = new TableActions(null, table);
				dataSet.addLoadListener(actions);
				JFrame frame = new JFrame("CITY");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(actions.createToolBar(), BorderLayout.NORTH);
				frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
				// The toolbar actions start enabled only when the data set is already open.
				actions.setEnabled(dataSet.isOpen());
				frame.setSize(900, 240);
				frame.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
}
