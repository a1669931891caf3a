/*
 * Tests the two converters of a TableDataSet: one writes an SQL insert script, and the other
 * writes and reads back an XML data packet. Before each test, table P is made in H2 with one full
 * row and one row that is null apart from its key. Each test writes to a temporary file and
 * compares the UTF-8 text with the expected text.
 */
package and.dbcomp.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import and.dbcomp.TableDataSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Connection connection;

	@Before
	public void createTable() throws SQLException {
		connection = DriverManager.getConnection("jdbc:h2:mem:converter");
		exec("create table P(ID integer primary key, NAME varchar(20), BORN date, PRICE decimal(10,2))");
		// The doubled quote is SQL escaping, so the stored name holds a single apostrophe. Row 2
		// checks how nulls are written.
		exec("insert into P values(1,'O''Brien','2020-03-04',1.50),(2,null,null,null)");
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
	 * Reads the whole file as UTF-8, the same encoding given to the SQL converter.
	 */
	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesOneInsertARow() throws Exception {
		File file = folder.newFile();
		// Going by the expected output, character 0 with a null separator ends each statement with
		// " ^" and \n, while ';' with \r\n gives " ;" and \r\n. Quotes stay doubled, dates are
		// written month/day/year, the decimal keeps two places and nulls print as NULL.
		new DataSetSQLConverter("UTF-8", "P", (char) 0, null).write(new TableDataSet(connection, "P"), file);
		assertEquals("insert into P(ID,NAME,BORN,PRICE) values(1,'O''Brien','03/04/2020',1.50) ^\n"
				+ "insert into P(ID,NAME,BORN,PRICE) values(2,NULL,NULL,NULL) ^\n", read(file));

		new DataSetSQLConverter("UTF-8", "P", ';', "\r\n").write(new TableDataSet(connection, "P"), file);
		assertTrue(read(file).endsWith("values(2,NULL,NULL,NULL) ;\r\n"));
	}

	@Test
	public void xmlWrittenAndReadBackIntoTheTable() throws Exception {
		File file = folder.newFile();
		new DataSetXMLConverter().write(new TableDataSet(connection, "P"), file);
		String xml = read(file);
		// Field definitions carry the packet's type name, required on the key, WIDTH on strings,
		// and DECIMALS plus WIDTH on the decimal column.
		assertTrue(xml.contains("<FIELD attrname=\"ID\" fieldtype=\"i4\" required=\"true\">"));
		assertTrue(xml.contains("<FIELD attrname=\"NAME\" fieldtype=\"string\" WIDTH=\"20\">"));
		assertTrue(xml.contains("<FIELD attrname=\"PRICE\" fieldtype=\"fixed\" DECIMALS=\"2\" WIDTH=\"9\">"));
		// Row attributes are XML-escaped and dates are written year, month and day without
		// separators. Null columns are left out entirely, so row 2 carries only ID.
		assertTrue(xml.contains("<ROW ID=\"1\" NAME=\"O&apos;Brien\" BORN=\"20200304\" PRICE=\"1.50\" />"));
		assertTrue(xml.contains("<ROW ID=\"2\" />"));

		exec("create table Q(ID integer primary key, NAME varchar(20), BORN date, PRICE decimal(10,2))");
		TableDataSet target = new TableDataSet(connection, "Q");
		// Reading loads the rows into the data set only. post(0) and post(1) then write them into
		// Q, and the count of 2 matching rows confirms both arrived.
		new DataSetXMLConverter().read(target, file);
		assertEquals(2, target.getLoadedRow());
		assertEquals("O'Brien", target.getValueAt(0, 1));
		target.post(0);
		target.post(1);
		try (Statement s = connection.createStatement();
				ResultSet rs = s.executeQuery("select count(*) from Q where NAME='O''Brien' or ID=2")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	public void timestampsKeepTheHourAndMilliseconds() throws Exception {
		exec("create table S(ID integer primary key, AT timestamp)");
		exec("insert into S values(1,'2020-03-04 15:30:00.005')");
		File file = folder.newFile();
		// Timestamps keep the hour, minutes, seconds and milliseconds in both formats. In XML a T
		// splits the date from the time, and the milliseconds follow the seconds with no
		// separator.
		new DataSetSQLConverter("UTF-8", "S", (char) 0, null).write(new TableDataSet(connection, "S"), file);
		assertTrue(read(file).contains("values(1,'03/04/2020 15:30:00.005')"));
		new DataSetXMLConverter().write(new TableDataSet(connection, "S"), file);
		assertTrue(read(file).contains("AT=\"20200304T15:30:00005\""));
	}

	@Test
	public void unknownColumnTypeFailsTheWrite() throws Exception {
		// The XML converter has no mapping for a boolean column, so the write fails with an
		// IOException that names the column.
		exec("create table B(ID integer, FLAG boolean)");
		exec("insert into B values(1,true)");
		try {
			new DataSetXMLConverter().write(new TableDataSet(connection, "B"), folder.newFile());
			fail();
		} catch (IOException e) {
			assertEquals("Unknow type field - FLAG", e.getMessage());
		}
	}
}
