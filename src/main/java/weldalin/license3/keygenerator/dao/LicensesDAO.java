/*
 * Describes the LICENSES table to AbstractDao as one key column and three data columns, each a
 * pair of name and SQL type, and adds one insert of a licence record. The insert and its commit
 * run in one try; any SQL or I/O failure rolls back and is wrapped in DaoException.
 */
package weldalin.license3.keygenerator.dao;

import weldalin.license3.LicenseData;

import and.dbcomp.dao.AbstractDao;
import and.dbcomp.dao.DAOFactory;
import and.dbcomp.dao.DaoException;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The log of issued keys, in the database of DAOFactory's DbSource. The table is made on first
 * use.
 */
public class LicensesDAO extends AbstractDao {
	private static final String[][] PK_FIELDS = { { "ID", "integer" } }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[][] FIELDS = { { "OFFICER", "varchar(100)" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "EXPIRE", "timestamp" }, { "KEYDATA", "varchar(8000)" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public LicensesDAO() {
		// Uses the DbSource shared through DAOFactory's single instance.
		super(DAOFactory.getInstance().getDbSource());
	}

	@Override
	protected String getTableName() {
		return "LICENSES"; //$NON-NLS-1$
	}

	@Override
	protected String[][] getPkFieldsList() {
		return PK_FIELDS;
	}

	@Override
	protected String[][] getFieldsList() {
		return FIELDS;
	}

	@Override
	protected String getMaxIdSql() {
		return "select max(ID) from " + getTableName(); //$NON-NLS-1$
	}

	/**
	 * One row: a new id, the officer, the expire date and the key's properties as text.
	 */
	public void insertKeyData(String user, LicenseData keyData) throws DaoException {
		try {
			long id = genId();
			StringWriter text = new StringWriter();
			// Properties.store writes a date comment line before the pairs and, with a Writer,
			// leaves non-ASCII characters unescaped.
			keyData.getProperties().store(text, null);
			PreparedStatement s = prepareStatement(getInsertSql());
			try {
				// Indices 1 to 4 must follow the placeholder order of getInsertSql: ID, OFFICER,
				// EXPIRE, KEYDATA.
				s.setLong(1, id);
				s.setString(2, user);
				s.setTimestamp(3, new Timestamp(keyData.getExpireDate().getTime()));
				s.setString(4, text.toString());
				executeUpdate(s);
				commit();
			} finally {
				s.close();
			}
		} catch (SQLException | IOException e) {
			rollback();
			throw new DaoException(e);
		}
	}
}
