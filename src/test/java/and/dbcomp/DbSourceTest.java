/*
 * Exercises DbSource against in-memory H2 databases, one per test name. It covers connecting with
 * user, password and extra properties, reuse of the open connection, disconnect and its event, and
 * failure when a JNDI name is set without a naming service.
 */
package and.dbcomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;

import org.junit.Test;

public class DbSourceTest {

	private static DbSource source(String db) {
		DbSource source = new DbSource();
		source.setDriverName("org.h2.Driver");
		source.setUrl("jdbc:h2:mem:" + db);
		return source;
	}

	private static String query(Connection c, String sql) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void connectsWithUserPasswordAndProperties() throws Exception {
		DbSource source = source("source");
		source.setUser("OWNER");
		source.setPassword("secret");
		Properties props = new Properties();
		// MODE is an H2 setting, read back below from information_schema.settings to prove that
		// the properties reached the driver.
		props.setProperty("MODE", "MySQL");
		source.setProperties(props);
		source.setAutoCommit(false);
		// autoCommit set before connecting is still applied to the new connection.
		Connection c = source.getConnection();
		assertSame(c, source.getConnection());
		assertFalse(c.getAutoCommit());
		assertEquals("OWNER", query(c, "select current_user()"));
		assertEquals("MySQL", query(c, "select setting_value from information_schema.settings where setting_name='MODE'"));

		DbSource wrong = source("source");
		wrong.setUser("OWNER");
		// The database already exists through c, so a different password is refused.
		wrong.setPassword("other");
		try {
			wrong.getConnection();
			fail();
		} catch (SQLException e) {
			// the password was passed on and refused
		}
		source.disconnect();
	}

	@Test
	public void disconnectClosesAndTellsTheListeners() throws Exception {
		DbSource source = source("disconnect");
		List<ConnectionEvent> events = new ArrayList<ConnectionEvent>();
		// A method reference serves as the ConnectionListener.
		source.addConnectionListener(events::add);
		Connection c = source.getConnection();
		assertTrue(c.getAutoCommit());
		source.disconnect();
		assertTrue(c.isClosed());
		assertEquals(1, events.size());
		assertSame(source, events.get(0).getSource());
		// After disconnect, getConnection opens a fresh connection; the test closes it directly,
		// so no event follows.
		Connection again = source.getConnection();
		assertNotSame(c, again);
		again.close();
	}

	@Test
	public void jndiNameWithoutNamingServiceFails() throws Exception {
		DbSource source = source("jndi");
		// The JNDI name wins over the driver and url, so the lookup failure surfaces from
		// getConnection.
		source.setJndiName("java:comp/env/jdbc/none");
		assertNull(source.getDataSource());
		try {
			source.getConnection();
			fail();
		} catch (NamingException e) {
			// no naming service here
		}
	}
}
