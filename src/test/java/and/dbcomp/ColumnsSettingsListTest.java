/*
 * Checks that ColumnsSettingsList round-trips through a DOM element and that TableDataSet builds a
 * column model from it. The first test stores two settings and loads them into a list that already
 * holds one; it expects the old entry replaced and every field kept. The second test runs on an
 * in-memory H2 table and expects only settings that are visible and name a real column.
 */
package and.dbcomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.table.TableColumnModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColumnsSettingsListTest {

	/**
	 * Every setting made here has index 1 and is read-only, so the round trip also checks the
	 * read-only flag.
	 */
	private static ColumnSettings settings(String name, int width, String label, boolean visible) {
		ColumnSettings s = new ColumnSettings();
		s.setName(name);
		s.setIndex(1);
		s.setWidth(width);
		s.setLabel(label);
		s.setVisible(visible);
		s.setReadOnly(true);
		return s;
	}

	@Test
	public void storeAndLoadRoundTrip() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("root");
		doc.appendChild(root);
		ColumnsSettingsList list = new ColumnsSettingsList();
		list.addSettings(settings("ID", 40, "Код", true));
		list.addSettings(settings("NAME", 120, "Имя", false));
		list.store(root);

		ColumnsSettingsList loaded = new ColumnsSettingsList();
		// The stale entry must be dropped: two settings come back, not three.
		loaded.addSettings(settings("OLD", 1, "", true));
		loaded.load(root);
		assertEquals(2, loaded.getCountSettings());
		ColumnSettings name = loaded.getSettingsAt(1);
		assertEquals("NAME", name.getName());
		assertEquals(120, name.getWidth());
		assertEquals("Имя", name.getLabel());
		assertFalse(name.isVisible());
		assertTrue(name.isReadOnly());

		// An element holding no settings leaves the list empty.
		loaded.load(doc.createElement("empty"));
		assertEquals(0, loaded.getCountSettings());
	}

	@Test
	public void columnModelHasTheVisibleColumnsFirstIncluded() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:settings")) {
			try (Statement s = connection.createStatement()) {
				s.execute("create table T(ID integer primary key, NAME varchar(20), NOTE varchar(20))");
			}
			ColumnsSettingsList list = new ColumnsSettingsList();
			list.addSettings(settings("ID", 40, "Код", true));
			list.addSettings(settings("NAME", 120, "Имя", false));
			list.addSettings(settings("NOTE", 90, "Примечание", true));
			// NAME is hidden and MISSING is not a column of T, so only ID and NOTE remain.
			list.addSettings(settings("MISSING", 90, "Нет", true));
			TableColumnModel model = new TableDataSet(connection, "T").createColumnModel(list);
			assertEquals(2, model.getColumnCount());
			assertEquals("ID", model.getColumn(0).getIdentifier());
			assertEquals(0, model.getColumn(0).getModelIndex());
			assertEquals(40, model.getColumn(0).getPreferredWidth());
			assertEquals("Примечание", model.getColumn(1).getHeaderValue());
			// Model indexes are table positions, so NOTE keeps 2 even though NAME before it is
			// left out.
			assertEquals(2, model.getColumn(1).getModelIndex());
		}
	}
}
