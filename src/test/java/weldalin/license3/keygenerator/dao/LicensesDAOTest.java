/*
 * Points the shared DAOFactory at an in-memory H2 database, stores two keys through LicensesDAO
 * and reads the LICENSES table over a second connection. The rows get IDs 1 and 2 in insert order,
 * each with its officer, the key's expire as a timestamp and the key properties as text.
 */
package weldalin.license3.keygenerator.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import weldalin.license3.LicenseData;

import and.dbcomp.DbSource;
import and.dbcomp.dao.DAOFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

public class LicensesDAOTest {

	@Test
	public void eachKeyIsLoggedInATableMadeOnFirstUse() throws Exception {
		DbSource source = new DbSource();
		source.setUrl("jdbc:h2:mem:licenses");
		DAOFactory.getInstance().setDbSource(source);
		Properties props = new Properties();
		props.setProperty("expire", "1500000000000");
		props.setProperty("applications", "a;B;");
		LicensesDAO dao = new LicensesDAO();
		dao.insertKeyData("officer", new LicenseData(props));
		dao.insertKeyData("second", new LicenseData(props));
		// A named in-memory H2 database lasts while any connection to it is open, so this second
		// connection sees the rows written through the source.
		try (Connection other = DriverManager.getConnection("jdbc:h2:mem:licenses");
				Statement s = other.createStatement();
				ResultSet rs = s.executeQuery("select ID, OFFICER, EXPIRE, KEYDATA from LICENSES order by ID")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals("officer", rs.getString(2));
			assertEquals(1500000000000L, rs.getTimestamp(3).getTime());
			assertTrue(rs.getString(4).contains("applications=a;B;"));
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
		source.disconnect();
	}
}
