/*
 * Keeps the DbSource a DAO works on and registers the DAO as its connection listener at
 * construction. Connections are fetched through that DbSource, and its checked exceptions are
 * converted to DaoException.
 */
package and.dbcomp.dao;

import and.dbcomp.ConnectionEvent;
import and.dbcomp.ConnectionListener;
import and.dbcomp.DbSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

public class BaseDAO implements ConnectionListener {
	private DbSource connection;

	public BaseDAO(DbSource connection) {
		this.connection = connection;
		// The constructor requires a non-null DbSource because it registers this DAO on it
		// immediately.
		this.connection.addConnectionListener(this);
	}

	protected DbSource getJdbcConnection() {
		return connection;
	}

	/**
	 * Each call asks the DbSource again; any of its five checked exceptions comes back as
	 * DaoException.
	 */
	public Connection getConnection() throws DaoException {
		try {
			return getJdbcConnection().getConnection();
		} catch (SQLException e) {
			throw new DaoException(e);
		} catch (InstantiationException e) {
			throw new DaoException(e);
		} catch (IllegalAccessException e) {
			throw new DaoException(e);
		} catch (ClassNotFoundException e) {
			throw new DaoException(e);
		} catch (NamingException e) {
			throw new DaoException(e);
		}

	}

	/**
	 * Close events are received but ignored.
	 */
	@Override
	public void connectionClose(ConnectionEvent e) {
	}
}
