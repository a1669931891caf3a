package and.dbcomp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TableDataSet extends ResultSetModel {
	private String tableName;
	private PrimaryKey primaryKeys;

	/**
	 * Fetch all rows from database
	 */	
	public TableDataSet(Connection connection, String tableName) throws SQLException {
		this(connection, tableName, true);
	}

	public TableDataSet(Connection connection, String tableName, boolean open) throws SQLException {
		super();
		setConnection(connection);
		this.tableName = tableName;
		if( open ) open();
	}

	/**
	 * If the table reports no primary key, every writable column becomes part of the key, numbered
	 * 0, 1, 2 in column order.
	 */
	private void readPrimaryKey() throws SQLException {
		try {
			primaryKeys = extractPrimaryKeys(tableName);
			if( primaryKeys == null || primaryKeys.size() == 0 ){
				// Assign primary keys to all writable fields
				if (getMetaData() != null) {
					primaryKeys = new PrimaryKey();
					int seq = 0;
					for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
						// Metadata columns are 1-based, while isWritableColumn takes a 0-based
						// index.
						if (isWritableColumn(i - 1)) {
							this.primaryKeys.add(getMetaData().getColumnName(i), seq++);
						}
					}
				}
			}
		} catch (SQLException e) {
			// Without its keys the table cannot be written back, so the error goes on to open's
			// caller.
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void open() throws SQLException {
		// Metadata may not exist before the first open, so primaryKeys can stay null or empty
		// here. The select is then built without key columns, and the keys are read again after
		// super.open().
		readPrimaryKey();
		String sql = null;
		if( primaryKeys != null )
			sql = generateSelectSQL(tableName, primaryKeys.toArray());
		else 
			sql = generateSelectSQL(tableName, null);
		setSelectSQL(sql);
		super.open();
		initMaxRowCount();
		
		if( primaryKeys == null || primaryKeys.size() == 0)
			readPrimaryKey();
			
		setUpdateSQL(generateUpdateSQL(tableName, primaryKeys.toArray()));
		setDeleteSQL(generateDeleteSQL(tableName, primaryKeys.toArray()));
		setInsertSQL(generateInsertSQL(tableName));
	}

	private void initMaxRowCount() {
		if (isUniDirectional()) setMaxRowCount(0);
		try {
			Statement stat = getConnection().createStatement();
			try {
				ResultSet rs = stat.executeQuery("select count(*) from " + tableName);
				try {
					// count(*) always returns exactly one row.
					rs.next();
					setMaxRowCount(rs.getInt(1));
				} finally {
					rs.close();
				}
			} finally {
				stat.close();
			}
		} catch (SQLException e ) {
			e.printStackTrace();
		}
	}

	public String getTableName() {
		return tableName;
	}
}
