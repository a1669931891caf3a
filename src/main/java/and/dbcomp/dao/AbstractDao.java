/*
 * Builds SQL text for one table from two subclass-supplied column arrays (key columns and ordinary
 * columns), then runs prepared statements through wrappers that react to an SQLException by
 * creating the table or adding missing columns and retrying once. Each array row holds a column
 * name in slot 0 and a type declaration in slot 1. The select, insert and update builders all
 * number their placeholders from these arrays. The fixed column order is what lets subclasses bind
 * parameters by position. Commit and rollback are skipped whenever the DbSource reports
 * auto-commit or an active transaction.
 */
package and.dbcomp.dao;

import and.dbcomp.DbSource;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDao extends BaseDAO {
	public AbstractDao(DbSource connection) {
		super(connection);
	}

	/**
	 * Key columns as {name, type declaration} rows; null means the table has no key, and every
	 * key-based builder then returns null or "".
	 */
	protected abstract String[][] getPkFieldsList();

	/**
	 * Non-key columns in the same {name, type} layout; null disables the select, update and
	 * field-adding paths.
	 */
	protected abstract String[][] getFieldsList();

	protected abstract String getTableName();

	/**
	 * Joins key column names with commas, e.g. {{"ID","integer"},{"REV","integer"}} gives
	 * "ID,REV".
	 */
	protected String getPkFields() {
		if (getPkFieldsList() != null) {
			StringBuffer result = new StringBuffer();
			for (String[] f : getPkFieldsList()) {
				result.append(f[0]);
				result.append(',');
			}
			result.deleteCharAt(result.length() - 1);
			return result.toString();
		} else
			return "";
	}

	protected String getFields() {
		if (getFieldsList() != null) {
			StringBuffer result = new StringBuffer();
			for (String[] f : getFieldsList()) {
				result.append(f[0]);
				result.append(',');
			}
			// This guard lets an empty array yield "" instead of deleting at index -1.
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
			}
			return result.toString();
		} else
			return "";
	}

	/**
	 * Key names first, then data names, with a comma only when both parts are non-empty; for
	 * example "ID" and "NAME,AGE" give "ID,NAME,AGE".
	 */
	protected String getAllFields() {
		String result = getPkFields();
		String fields = getFields();

		if (result.length() > 0 && fields.length() > 0)
			result += ",";

		result += fields;

		return result;

	}

	/**
	 * With key {{"ID","integer"}} and fields {{"NAME","varchar(20)"}} on table T this gives
	 * "create table T(ID integer not null,NAME varchar(20),PRIMARY KEY(ID))".
	 */
	protected String getCreateSql() {
		if (getTableName() == null
				|| (getPkFieldsList() == null && getFieldsList() == null))
			return null;

		StringBuffer result = new StringBuffer("create table ");
		result.append(getTableName());
		result.append('(');
		if (getPkFieldsList() != null) {
			for (String[] f : getPkFieldsList()) {
				result.append(f[0]);
				result.append(' ');
				result.append(f[1]);
				// Key columns get " not null" added unless the declaration already contains it, in
				// any case.
				if (!f[1].toLowerCase().contains(" not null"))
					result.append(" not null");
				result.append(',');
			}
		}

		if (getFieldsList() != null) {
			for (String[] f : getFieldsList()) {
				result.append(f[0]);
				result.append(' ');
				result.append(f[1]);
				result.append(',');
			}
		}

		// The trailing comma left by the loops is taken up by the PRIMARY KEY clause; without a
		// key it must be deleted before the closing parenthesis.
		if (getPkFieldsList() != null) {
			result.append("PRIMARY KEY(");
			result.append(getPkFields());
			result.append(')');
		} else {
			result.deleteCharAt(result.length() - 1);
		}
		result.append(')');
		return result.toString();
	}

	/**
	 * Total of key and data columns, which sets how many placeholders the insert builders emit.
	 */
	protected int getFieldsCount() {
		int result = 0;
		if (getPkFieldsList() != null) {
			result = getPkFieldsList().length;
		}
		if (getFieldsList() != null) {
			result += getFieldsList().length;
		}
		return result;
	}

	/**
	 * One "name=?" per key column joined by " and ", e.g. " where ID=? and REV=?"; callers must
	 * bind key values in array order.
	 */
	protected String getWhere() {
		if (getPkFieldsList() != null) {
			StringBuffer result = new StringBuffer(" where ");
			for (int i = 0; i < getPkFieldsList().length - 1; i++) {
				result.append(getPkFieldsList()[i][0]);
				result.append("=? and ");
			}
			result.append(getPkFieldsList()[getPkFieldsList().length - 1][0]);
			result.append("=?");
			return result.toString();
		} else
			return "";
	}

	/**
	 * Selects only the data columns for a single row located by its key, so the key values come
	 * from the caller rather than from the result row.
	 */
	protected String getSelectSql() {
		String fields = getFields();
		if (fields.length() > 0) {
			StringBuffer result = new StringBuffer("select ");
			result.append(fields);
			result.append(" from ");
			result.append(getTableName());
			result.append(getWhere());

			return result.toString();
		} else
			return null;
	}

	/**
	 * Key columns come first here, so mapRow implementations reading by index see key values
	 * before data values.
	 */
	protected String getSelectAllSql() {
		String fields = getAllFields();
		if (fields.length() > 0) {
			StringBuffer result = new StringBuffer("select ");
			result.append(fields);
			result.append(" from ");
			result.append(getTableName());

			return result.toString();
		} else
			return null;
	}

	/**
	 * The column list is computed only to decide between null and the count query; it never enters
	 * the SQL.
	 */
	protected String getCountAllSql() {
		String fields = getAllFields();
		if (fields.length() > 0) {
			StringBuffer result = new StringBuffer("select count(*)");
			result.append(" from ");
			result.append(getTableName());

			return result.toString();
		} else
			return null;
	}

	/**
	 * Produces an "update or insert" statement with key and data columns in the same order as
	 * getInsertSql and a MATCHING clause listing the key columns.
	 */
	public String getUpdateInsertSql() {
		String fields = getFields();
		String pkfields = getPkFields();

		if (fields.length() <= 0 && pkfields.length() <= 0)
			return null;

		StringBuffer result = new StringBuffer("update or insert into ");
		result.append(getTableName());
		result.append(" (");
		if (pkfields.length() > 0) {
			result.append(pkfields);
		}
		if (fields.length() > 0) {
			if (pkfields.length() > 0)
				result.append(',');
			result.append(fields);
		}
		result.append(") values(");
		// One placeholder per column, e.g. three columns give "?,?,?"; the loop writes n-1 "?,"
		// and the final "?)".
		int fieldsCount = getFieldsCount();
		for (int i = 0; i < fieldsCount - 1; i++)
			result.append("?,");
		result.append("?)");
		result.append(" MATCHING(");
		if (pkfields.length() > 0) {
			result.append(pkfields);
		}
		result.append(")");

		return result.toString();
	}

	/**
	 * Column order is key columns first, then data columns.
	 */
	protected String getInsertSql() {
		String fields = getFields();
		String pkfields = getPkFields();

		if (fields.length() <= 0 && pkfields.length() <= 0)
			return null;

		StringBuffer result = new StringBuffer("insert into ");
		result.append(getTableName());
		result.append('(');
		if (pkfields.length() > 0) {
			result.append(pkfields);
		}
		if (fields.length() > 0) {
			if (pkfields.length() > 0)
				result.append(',');
			result.append(fields);
		}
		result.append(") values(");
		int fieldsCount = getFieldsCount();
		for (int i = 0; i < fieldsCount - 1; i++)
			result.append("?,");
		result.append("?)");

		return result.toString();
	}

	/**
	 * Puts data columns before key columns, the same order getUpdateSql binds (set values, then
	 * where keys), so one setParams implementation fits both update and doInsert.
	 */
	protected String getInsSql() {
		String fields = getFields();
		String pkfields = getPkFields();

		if (fields.length() <= 0 && pkfields.length() <= 0)
			return null;

		StringBuffer result = new StringBuffer("insert into ");
		result.append(getTableName());
		result.append('(');
		if (fields.length() > 0) {
			result.append(fields);
		}
		if (pkfields.length() > 0) {
			if (fields.length() > 0)
				result.append(',');
			result.append(pkfields);
		}
		result.append(") values(");
		int fieldsCount = getFieldsCount();
		for (int i = 0; i < fieldsCount - 1; i++)
			result.append("?,");
		result.append("?)");

		return result.toString();
	}

	/**
	 * Example with data NAME, AGE and key ID: "update T set NAME=?,  AGE=? " + " where ID=?", five
	 * parameters in that order.
	 */
	protected String getUpdateSql() {
		if (getFieldsList() != null) {
			StringBuffer result = new StringBuffer("update ");
			result.append(getTableName());
			result.append(" set ");
			for (int i = 0; i < getFieldsList().length - 1; i++) {
				result.append(getFieldsList()[i][0]);
				result.append("=?,  ");
			}
			result.append(getFieldsList()[getFieldsList().length - 1][0]);
			result.append("=? ");
			result.append(getWhere());

			return result.toString();
		} else
			return null;
	}

	/**
	 * Deletes by key only; the key values are bound in the order of getPkFieldsList.
	 */
	protected String getDeleteSql() {
		if (getPkFieldsList() != null)
			return "delete from " + getTableName() + " " + getWhere();
		else
			return null;
	}

	/**
	 * Returns true when it created the table, added a column, or took the reconnect path; the
	 * statement wrappers retry only on true. Errors are printed and give false.
	 */
	protected boolean createIfNotExists() {
		boolean result = false;
		try {
			ResultSet rs;
			DatabaseMetaData dmd;
			try {
				dmd = getConnection().getMetaData();
				rs = dmd.getTables(null, null, getTableName(), null);

			} catch (SQLException ex) {
				// попытаемся сбросить соединение
				try {
					// Rethrowing ex inside this try always lands in the e2 handler, so after the
					// disconnect the metadata is read again and true is returned without creating
					// anything.
					getJdbcConnection().disconnect();
					throw ex;
				} catch (SQLException e2) {
					// переподключимся
					dmd = getConnection().getMetaData();
					rs = dmd.getTables(null, null, getTableName(), null);
					rs.close();
					return true;
				}
			}
			// No matching row from getTables means the table does not exist, so the create path is
			// taken; otherwise existing tables are checked for missing data columns.
			if (!hasRowAndClose(rs)) {
				System.out.println(" . . . . creating table "+getTableName());
				Statement s = getConnection().createStatement();
				try {
					s.execute(getCreateSql());
				} finally {
					s.close();
				}
				// Committing before and after executeScript keeps the DDL and the script's work in
				// separate commits.
				commit();
				executeScript();
				commit();
				System.out.println("Success");
				result = true;
			} else {
				result = createFields();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DaoException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reports whether the result set has at least one row and closes it even if next() throws.
	 */
	private static boolean hasRowAndClose(ResultSet rs) throws SQLException {
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	/**
	 * Key columns are never checked here, only data columns. Each missing column is added with its
	 * own ALTER statement and commit, and the result is true if at least one was added.
	 */
	protected boolean createFields() throws DaoException {
		if (getFieldsList() == null)
			return false;

		boolean result = false;

		try {
			DatabaseMetaData dmd = getConnection().getMetaData();
			for (String[] fields : getFieldsList()) {
				String fieldName = fields[0];

				ResultSet rs = dmd.getColumns(null, null, getTableName(),
						fieldName);
				if (!hasRowAndClose(rs)) {
					String sql = "alter table " + getTableName() + " add "
							+ fields[0] + " " + fields[1];
					System.out.println(sql);
					Statement s = getConnection().createStatement();
					try {
						s.execute(sql);
					} finally {
						s.close();
					}
					commit();
					System.out.println("Success");

					result = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A null tableName reads this DAO's own table. On failure the error is printed and the rows
	 * read so far are returned.
	 */
	protected Map<String, FieldData> getFieldList(String tableName) {
		Map<String, FieldData> dataMap = new HashMap<>();
		try {
			DatabaseMetaData dmd = getConnection().getMetaData();
			ResultSet rs = dmd.getColumns(null, null, tableName != null ? tableName
					: getTableName(), null);
			try {
				while (rs.next()) {
					FieldData fData = new FieldData();
					// Keys are upper-cased, so lookups must use upper-case column names.
					fData.setName(rs.getString("COLUMN_NAME").toUpperCase());
					fData.setType(rs.getInt("DATA_TYPE"));
					fData.setTypeName(rs.getString("TYPE_NAME"));
					fData.setColumnSize(rs.getInt("COLUMN_SIZE"));
					fData.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));

					dataMap.put(fData.getName(), fData);
				}
			} finally {
				rs.close();
			}

		} catch (SQLException | DaoException e) {
			e.printStackTrace();
		}
		return dataMap;
	}

	/**
	 * Retries preparation once after createIfNotExists reports a change; otherwise the original
	 * exception propagates.
	 */
	protected PreparedStatement prepareStatement(String sql) throws SQLException, DaoException {
		PreparedStatement statement;
		try {
			statement = getConnection().prepareStatement(sql);
		} catch (SQLException e) {
			if (createIfNotExists())
				statement = getConnection().prepareStatement(sql);
			else
				throw e;
		}
		return statement;
	}

	/**
	 * Retries on the same statement object after a successful createIfNotExists; executeUpdate and
	 * execute below follow the same pattern.
	 */
	protected ResultSet executeQuery(PreparedStatement statement) throws SQLException {
		ResultSet rs;
		try {
			rs = statement.executeQuery();
		} catch (SQLException e) {
			if (createIfNotExists())
				rs = statement.executeQuery();
			else
				throw e;
		}
		return rs;
	}

	protected int executeUpdate(PreparedStatement statement) throws SQLException {
		int r;
		try {
			r = statement.executeUpdate();
		} catch (SQLException e) {
			if (createIfNotExists())
				r = statement.executeUpdate();
			else
				throw e;
		}
		return r;
	}

	protected boolean execute(PreparedStatement statement) throws SQLException {
		boolean r;
		try {
			r = statement.execute();
		} catch (SQLException e) {
			if (createIfNotExists())
				r = statement.execute();
			else
				throw e;
		}
		return r;
	}

	/**
	 * Hook run after a new table is created, between two commits; it does nothing by default.
	 */
	protected void executeScript() throws DaoException {
	}

	/**
	 * Commits only if auto-commit is off and the DbSource's isTransaction() is false; otherwise it
	 * does nothing.
	 */
	protected void commit() throws SQLException, DaoException {
		if (!getConnection().getAutoCommit()
				&& !getJdbcConnection().isTransaction())
			getConnection().commit();
	}

	/**
	 * Uses the same conditions as commit; failures are printed and never thrown.
	 */
	protected void rollback() {
		try {
			if (!getConnection().getAutoCommit()
					&& !getJdbcConnection().isTransaction()) {
				getConnection().rollback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cuts to at most length characters, so truncate("abcdef", 3) is "abc"; null and short values
	 * come back unchanged.
	 */
	public static String truncate(String value, int length) {
		if (value != null && value.length() > length)
			return value.substring(0, length);
		else
			return value;
	}

	/**
	 * Next id is the first column of getMaxIdSql's first row plus one. A maximum of 41 gives 42,
	 * and a SQL NULL reads as 0 via getLong, giving 1. With no row at all it also returns 1.
	 */
	public long genId() throws DaoException {
		try {
			PreparedStatement s = prepareStatement(getMaxIdSql());
			try {
				ResultSet rs = executeQuery(s);
				try {
					if (rs.next())
						return rs.getLong(1) + 1;
				} finally {
					rs.close();
				}
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return 1;
	}

	/**
	 * Subclasses return a query whose first column is the current maximum id.
	 */
	protected String getMaxIdSql() {
		return null;
	}

	/**
	 * Returns GenID's ID value as read, with no increment, or 1 when the query yields no row.
	 */
	public long generateId() throws DaoException {
		try {
			PreparedStatement s = prepareStatement("select ID from GenID");
			try {
				ResultSet rs = executeQuery(s);
				try {
					if (rs.next())
						return rs.getLong(1);
				} finally {
					rs.close();
				}
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return 1;
	}
}
