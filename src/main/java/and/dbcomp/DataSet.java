/*
 * Result set model that can wrap a given ResultSet and turns the inherited max-row-count increment
 * and decrement hooks into no-ops.
 */
package and.dbcomp;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet extends ResultSetModel {

	public DataSet() {
		super();
	}

	public DataSet(ResultSet rs) throws SQLException {
		super();
		setResultSet(rs);
	}

	@Override
	protected void incMaxRowCount() {
		// ignore
	}

	@Override
	protected void decMaxRowCount() {
		// ignore
	}
}
