/*
 * Caches one JDBC connection and builds it again whenever it is missing or closed, so every caller
 * of getConnection shares it. The autoCommit flag is remembered and put on each new connection.
 * disconnect clears the cache and notifies ConnectionListeners even when closing fails. The
 * transaction flag is only stored here for the DAOs to read.
 */
package and.dbcomp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.swing.event.EventListenerList;

/**
 * Holds the one connection that the DAOs share. It is opened on the first getConnection, from the
 * DataSource under the JNDI name when one is set, otherwise through the driver and the url.
 */
public class DbSource implements JdbcSource, Serializable {
	private static final long serialVersionUID = 1L;

	private String alias;
	private String driverName;
	private String url;
	private String user;
	private String password;
	private Properties properties;
	private String jndiName;
	private boolean autoCommit = true;
	private boolean transaction;
	/**
	 * Transient, so a deserialized source starts without a connection and opens a new one on the
	 * next getConnection.
	 */
	private transient Connection connection;
	private EventListenerList listenerList = new EventListenerList();

	public DbSource() {
	}

	/**
	 * The same connection is handed back while it is open.
	 */
	public Connection getConnection() throws SQLException, InstantiationException, IllegalAccessException,
			ClassNotFoundException, NamingException {
		if (connection == null || connection.isClosed()) {
			if (jndiName != null) {
				connection = lookupDataSource().getConnection();
			} else {
				// Loading and instantiating the class lets the driver register with DriverManager;
				// with no driver name, DriverManager must find a driver by itself.
				if (driverName != null)
					Class.forName(driverName).newInstance();
				Properties info = new Properties();
				// Properties go in first, so the user and password set on this source win:
				// properties holding user=A together with setUser("B") connect as B.
				if (properties != null)
					info.putAll(properties);
				if (user != null)
					info.setProperty("user", user); //$NON-NLS-1$
				if (password != null)
					info.setProperty("password", password); //$NON-NLS-1$
				connection = DriverManager.getConnection(url, info);
			}
			// Applied to JNDI and driver connections alike, but only when a new connection is
			// made.
			connection.setAutoCommit(autoCommit);
		}
		return connection;
	}

	/**
	 * Closes the connection and tells every ConnectionListener.
	 */
	public void disconnect() throws SQLException {
		try {
			if (connection != null)
				connection.close();
		} finally {
			// The finally block clears the cache and fires the event even when close throws, and
			// the exception then still reaches the caller. Listeners are told even when no
			// connection was open.
			connection = null;
			ConnectionEvent event = new ConnectionEvent(this);
			for (ConnectionListener l : listenerList.getListeners(ConnectionListener.class))
				l.connectionClose(event);
		}
	}

	public void addConnectionListener(ConnectionListener l) {
		listenerList.add(ConnectionListener.class, l);
	}

	/**
	 * Applied to the open connection at once, and to every connection opened later.
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
		try {
			// A closed connection is skipped; a failure is only printed, but the new flag still
			// applies to the next connection.
			if (connection != null && !connection.isClosed())
				connection.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True while a caller holds a transaction over several DAO calls; the DAOs then leave commit
	 * and rollback to that caller.
	 */
	public boolean isTransaction() {
		return transaction;
	}

	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

	private DataSource lookupDataSource() throws NamingException {
		// A new InitialContext is made for each lookup; without a configured naming service this
		// throws NamingException.
		return (DataSource) new InitialContext().lookup(jndiName);
	}

	@Override
	public DataSource getDataSource() {
		// Null both when no JNDI name is set and when the lookup fails.
		if (jndiName == null)
			return null;
		try {
			return lookupDataSource();
		} catch (NamingException e) {
			return null;
		}
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getDriverName() {
		return driverName;
	}

	@Override
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String dbURL) {
		this.url = dbURL;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Properties props) {
		// Kept by reference, so later changes to the caller's Properties reach the next connection
		// made.
		this.properties = props;
	}

	@Override
	public String getJndiName() {
		return jndiName;
	}

	@Override
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}
}
