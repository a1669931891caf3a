/*
 * Holds a shared factory instance and the DbSource it hands out, forcing auto-commit off on that
 * source. It also runs SQL script files: the whole text is read from a URL, split on '^', and each
 * non-blank piece is executed on one Statement.
 */
package and.dbcomp.dao;

import and.dbcomp.DbSource;

import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

public class DAOFactory extends DbSource {
	private static final long serialVersionUID = 1L;

	private DbSource dbSource;
	private static DAOFactory daoFactory;

	protected static Connection connection = null;

	private DAOFactory() {
	}

	public DAOFactory(DbSource dbSource) {
		this.dbSource = dbSource;
	}

	/**
	 * Created lazily on first call with no DbSource; getDbSource supplies a default one later.
	 */
	public static DAOFactory getInstance() {
		if (daoFactory == null) {
			daoFactory = new DAOFactory();
		}
		return daoFactory;
	}

	/**
	 * Lazily builds a default DbSource with auto-commit off, which makes AbstractDao.commit and
	 * rollback act.
	 */
	public DbSource getDbSource() {
		if (dbSource == null) {
			dbSource = new DbSource();
			dbSource.setAutoCommit(false);
		}
		return dbSource;
	}

	public void setDbSource(DbSource dbSource) {
		this.dbSource = dbSource;
		// Auto-commit is forced off on any source set here, so the same commit rules apply as for
		// the default.
		dbSource.setAutoCommit(false);
	}

	public synchronized void execScript(URL url) throws DaoException {
		execScript(url,"UTF-8");
	}
	
	public synchronized void execScript(URL url,String charSet) throws DaoException {
		try {
			execScript(getDbSource().getConnection(), url,charSet);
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
	 * A null charset falls back to UTF-8, and any failure is wrapped in DaoException. Pieces
	 * already executed are not undone here, and nothing is committed.
	 */
	public static void execScript(Connection conn, URL url,String characterSet) throws DaoException {
		try {
			String charSet=characterSet;
			if(charSet==null)
				charSet="UTF-8";
			InputStreamReader reader = new InputStreamReader(url.openStream(),charSet);
			int bufSize = 4096;
			try {
				Statement stat = conn.createStatement();
				try {
					String script = "";
					int l = 0;
					char[] buf = new char[bufSize];
					do {
						l = reader.read(buf);
						if (l > 0) {
							script += new String(buf, 0, l);
						}
					} while (l > 0);

					// statements in the script are separated by '^'
					int b = 0;
					int i = 0;
					String sql=null;
					do {
						// For "A^ ^B" the pieces are "A", " " and "B". The blank one is skipped
						// after trimming, so "A" and "B" run, and the loop ends when indexOf
						// returns -1.
						i = script.indexOf('^', b);

						if (i >= 0)
							sql = script.substring(b, i).trim();
						else
							sql = script.substring(b).trim();

						if (sql != null && sql.length() > 0) {
							stat.execute(sql);
						}
						b = i + 1;
					} while (i >= 0);
				} finally {
					stat.close();
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			throw new DaoException(e);
		}

	}
}
