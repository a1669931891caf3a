/*
 * Presents the rows of a JDBC query as a Swing table model, loading rows lazily and writing edits
 * back through prepared update, insert, delete and refresh statements. open() prepares the select
 * through Params, binds its parameters and executes it. Rows are then pulled on demand by
 * checkLoaded, fetch and RowList.addRow until the result set runs out and stopFetch sets eof. Each
 * RowValues keeps its current values, the first original value of every edited column and a row
 * state. post(row) uses that state to choose a statement, binds named parameters from the row's
 * new or old values and executes it. Without cached updates, leaving a modified row or deleting
 * one writes at once; with them, applyUpdates writes everything and commits, or cancelUpdates
 * reverts. The connection and select SQL must be set before open.
 */
package and.dbcomp;

import and.swing.DefaultErrorHandler;
import and.util.ErrorHandler;
import and.util.Utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Until eof, getRowCount reports maxRowCount instead of the loaded count, so a JTable asks for
 * rows beyond those loaded and getValueAt fetches them as the table scrolls.
 */
public abstract class ResultSetModel implements TableModel {

	/**
	 * Row states, kept in RowValues.rowState; ROW_UNMODIFY means the current values are the
	 * baseline and no old values are held.
	 */
	public static final int ROW_UNMODIFY = 0; // без изл

	/**
	 * A blank row from insert or append that has not been edited yet; setValue turns it into
	 * ROW_INSERT, and setCurrentRow drops it through cancelInsert when the cursor leaves it, so it
	 * is never posted.
	 */
	public static final int ROW_INSERT_UNMODIFY = 1;

	public static final int ROW_UPDATE = 2;

	public static final int ROW_INSERT = 3;

	public static final int ROW_DELETE = 4;

	/**
	 * Load event ids, passed as the ActionEvent id by fireLoadAction: DATASET_CLOSE from close,
	 * START_FETCH from setResultSet, END_FETCH from setEof, FETCH_ROW from the background fetch
	 * thread.
	 */
	public static final int DATASET_CLOSE = 6;

	public static final int START_FETCH = 1024;

	public static final int FETCH_ROW = 1025;

	public static final int END_FETCH = 1026;

	public static final int SUSPEND_FETCH = 1027;

	public static final int RESUME_FETCH = 1028;

	/**
	 * Shared by every instance and returned by getErrorHandler while no handler has been set.
	 */
	protected static final ErrorHandler defaultErrorHandler = new DefaultErrorHandler();

	/**
	 * One row of the table: the values by 0-based column, the row state, and the value each edited
	 * column had before its first change since the last baseline.
	 */
	protected class RowValues {

		private int rowState;

		/**
		 * Index the row had in data when it was deleted; cancelUpdates reinserts the row there.
		 */
		private int oldIndex;

		// значения
		private Object[] rowData;

		// прежние значения
		private HashMap<Integer, Object> oldFields;

		public RowValues(int initialCapacity) {

			rowData = new Object[initialCapacity];
		}

		Object getValue(int ind) {

			if (ind >= 0 && ind < rowData.length)
				return rowData[ind];
			else
				return null;
		}

		/**
		 * Returns the previous value; an out-of-range index changes nothing and returns null.
		 * Example: a loaded value "a" set to "b" records "a" as old; a later set to "c" keeps "a",
		 * because pushOldValue stores only the first old value.
		 */
		Object setValue(int ind, Object val) {

			Object oldValue = null;

			if (ind < 0 || ind >= rowData.length)
				return oldValue;
			
			oldValue = rowData[ind];

			// Stored only when the value differs by identity and by equals; replacing a null with
			// a value counts as a change, since the null check comes first.
			if (rowData[ind] != val && (rowData[ind] == null || !rowData[ind].equals(val))) {
				rowData[ind] = val;
				pushOldValue(ind, oldValue);
			}

			// The state moves to modified even when the new value equals the old one, so writing a
			// cell with its own value still marks the row for posting.
			if (getRowState() == ROW_UNMODIFY)
				setRowState(ROW_UPDATE);
			else if (getRowState() == ROW_INSERT_UNMODIFY)
				setRowState(ROW_INSERT);

			return oldValue;

		}

		/**
		 * First write wins: a later edit of the same column does not overwrite the saved original.
		 */
		private void pushOldValue(Integer key, Object value) {

			if (oldFields == null)
				oldFields = new HashMap<Integer, Object>();

			if (!oldFields.containsKey(key))
				oldFields.put(key, value);

		}

		/**
		 * Restores one column and forgets its saved original; the row state is left as it is.
		 */
		public void restoreOldValue(int ind) {

			if (oldFields != null && oldFields.containsKey(ind))
				rowData[ind] = oldFields.remove(ind);
		}

		/**
		 * Puts every saved original back, then returns the row to ROW_UNMODIFY, which also clears
		 * the map.
		 */
		public void restoreOldValues() {

			if (oldFields == null)
				return;

			for (Integer key : oldFields.keySet())
				rowData[key] = oldFields.get(key);

			oldFields.clear();

			setRowState(ROW_UNMODIFY);

		}

		/**
		 * Inserted rows have no database original, so null is returned. An unedited column returns
		 * its current value, so values bound from old values match the row as loaded.
		 */
		Object getOldValue(int ind) {

			if (rowState == ROW_INSERT || rowState == ROW_INSERT_UNMODIFY)
				return null;

			if (oldFields != null && oldFields.containsKey(ind))
				return oldFields.get(ind);
			else
				return getValue(ind);

		}

		protected void setOldIndex(int oldIndex) {

			this.oldIndex = oldIndex;
		}

		protected int getOldIndex() {

			return oldIndex;
		}

		/**
		 * Setting ROW_UNMODIFY drops the saved originals, making the current values the new
		 * baseline for later edits and for getOldValue.
		 */
		public void setRowState(int rowState) {

			if (rowState == ROW_UNMODIFY)
				clearOldValues();

			this.rowState = rowState;
		}

		public int getRowState() {

			return rowState;
		}

		public void clearOldValues() {

			if (oldFields != null)
				oldFields.clear();
		}

	}

	// хранилище
	protected class RowList {

		/**
		 * Rows in table order. In unidirectional mode every add variant replaces slot 0, so the
		 * list holds at most one row.
		 */
		private ArrayList<RowValues> list = new ArrayList<RowValues>();

		public void add(RowValues r) {

			if (isUniDirectional()) {
				if (list.size() > 0)
					list.set(0, r);
				else
					list.add(r);
			} else
				list.add(r);
		}

		/**
		 * Creates a blank row sized by getFieldCount. An index outside 0..size-1, such as the -1
		 * passed by append, appends at the end; otherwise the row is inserted there and later rows
		 * shift down.
		 */
		public RowValues add(int row) {

			RowValues r = new RowValues(getFieldCount());

			if (isUniDirectional()) {
				if (list.size() > 0)
					list.set(0, r);
				else
					list.add(r);
			} else if (row >= list.size() || row < 0)
				list.add(r);
			else
				list.add(row, r);
			r.setRowState(ROW_INSERT_UNMODIFY);
			return r;
		}

		/**
		 * Used by cancelUpdates to reinsert deleted rows; outside unidirectional mode the index
		 * must be between 0 and size, or ArrayList throws IndexOutOfBoundsException.
		 */
		void add(int row, RowValues r) {

			if (isUniDirectional()) {
				if (list.size() > 0)
					list.set(0, r);
				else
					list.add(r);
			} else
				list.add(row, r);
		}

		/**
		 * Copies the row the result set is positioned on, so the caller must have moved it with
		 * next() first; fetch does this.
		 */
		protected synchronized void addRow() throws SQLException {

			RowValues r = new RowValues(getFieldCount());

			if (isUniDirectional()) {
				if (list.size() > 0)
					list.set(0, r);
				else
					list.add(r);
			} else
				list.add(r);

			ResultSetMetaData md = getResultSet().getMetaData();

			int colCount = getFieldCount();

			for (int i = 1; i <= colCount; i++) {

				int t = md.getColumnType(i);
				String name = md.getColumnName(i);

				// A SMALLINT column named IS_AUTOINCREMENT is read with getString, so its cell
				// holds a String rather than the object the driver would return.
				if (t == Types.SMALLINT && "IS_AUTOINCREMENT".equals(name))
					r.rowData[i - 1] = getResultSet().getString(i);
				else
					r.rowData[i - 1] = getResultSet().getObject(i);
			}
		}

		/**
		 * Later rows shift down by one, so indexes held elsewhere, such as currentRow, may need
		 * adjusting by the caller.
		 */
		public void delete(int row) {

			list.remove(row);
		}

		public void setRow(int row, ResultSet rs)
				throws SQLException {

			// The row must already be loaded, and rs must be positioned on a row whose columns
			// come in model order.
			RowValues rowValues = getRowValuesAt(row);

			for (int i = 0; i < getFieldCount(); i++)
				rowValues.setValue(i, rs.getObject(i + 1));

			// The values from rs become the baseline: the old values recorded by setValue are
			// dropped and the row is unmodified.
			rowValues.setRowState(ROW_UNMODIFY);
		}

		public RowValues getRowValuesAt(int ind) {

			if (ind >= 0 && ind < list.size())
				return list.get(ind);
			return null;
		}

		public int countRow() {

			return list.size();
		}

		public void clear() {

			list.clear();
		}
	}

	/**
	 * The dataset counts as open exactly while this is non-null (isOpen).
	 */
	private ResultSet resultSet;

	private Connection connection;
	private EventListenerList listenerList = new EventListenerList();
	private ErrorHandler errorHandler;

	/**
	 * Cleared after the first failed column-class lookup, after which getColumnClass answers
	 * Object for every column.
	 */
	protected boolean supportColumnClassName = true;

	protected RowList data;

	/**
	 * Created on the first delete; holds removed rows that existed in the database until
	 * applyDeleted writes them or cancelUpdates puts them back.
	 */
	protected RowList deletedData;

	protected List<ActionListener> loadListenerList = new ArrayList<ActionListener>();

	private PreparedStatement selectStatement;

	protected PreparedStatement updateStatement, insertStatement,
			deleteStatement, refreshStatement;

	/**
	 * Set once preparedUpdate has run, so later calls return at once; unpreparedUpdate and each
	 * DML SQL setter clear it so missing statements get prepared again.
	 */
	private boolean prepared;

	private String selectSQL, updateSQL, deleteSQL, insertSQL, refreshSQL;

	private Params selectParams, updateParams, deleteParams, insertParams,
			refreshParams;

	/**
	 * Number of columns, taken from the metadata when a result set is set or opened; each new
	 * RowValues gets this many slots.
	 */
	private int fieldCount;

	/**
	 * The cursor row: getValue(String), getOldValue(String), updateParams and refresh all read
	 * this row.
	 */
	private int currentRow = 0;

	/**
	 * True once the result set is exhausted, failed or absent; while false, getRowCount reports
	 * maxRowCount.
	 */
	private boolean eof;

	private boolean modified;

	protected boolean rowSelectionAdjusting;

	private boolean readOnly;

	/**
	 * Row count shown before eof; append, insert and delete adjust it so the shown count follows
	 * the changes.
	 */
	private int maxRowCount = 10000000;

	private boolean cachedUpdates;

	private boolean postAfterEdit;

	private boolean uniDirectional;

	/**
	 * Null means not yet computed; checkWritersColumns fills it and close resets it.
	 */
	private Boolean allColumnsWritable = null;

	public ResultSetModel() {

		data = createRowList();
	}

	protected RowList createRowList() {

		return new RowList();
	}

	/**
	 * The open result set's metadata comes first; without it the prepared select statement is
	 * asked, so columns can be described before a query runs. Null when neither exists.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {

		ResultSetMetaData metaData = null;

		if (getResultSet() != null)
			metaData = getResultSet().getMetaData();

		if (metaData == null && getSelectStatement() != null)
			metaData = getSelectStatement().getMetaData();

		return metaData;
	}

	public DatabaseMetaData getDbMetaData() throws SQLException {

		if (connection != null)
			return connection.getMetaData();

		return null;
	}

	/**
	 * Only rows whose TABLE_NAME equals tableName exactly are kept. The first sets the key name
	 * and its first column, and later ones add columns. Returns null when no key is found, and the
	 * metadata result set is closed even on failure.
	 */
	public static PrimaryKey extractPrimaryKeys(
			Connection connection, String tableName)
			throws SQLException {

		PrimaryKey primaryKeys = null;
		ResultSet rs = connection.getMetaData().getPrimaryKeys(
				connection.getCatalog(), null, tableName);
		try {
			while (rs.next()) {
				if(tableName.equals(rs.getString("TABLE_NAME"))) {
					if (primaryKeys == null)
						primaryKeys = new PrimaryKey(rs.getString("PK_NAME"), 
								rs.getString("COLUMN_NAME"), rs.getObject("KEY_SEQ"));
					else
						primaryKeys.add(rs.getString("COLUMN_NAME"), rs.getObject("KEY_SEQ"));
				}
			}
		} finally {
			rs.close();
		}
		return primaryKeys;
	}

	public PrimaryKey extractPrimaryKeys(String tableName) throws SQLException {

		return extractPrimaryKeys(connection, tableName);
	}

	/**
	 * Example: {"ID", "NAME"} gives " order by ID, NAME"; the leading space lets the text be
	 * appended directly to a table name.
	 */
	protected String generateOrder(Object[] objects) {

		if (objects == null || objects.length == 0)
			return "";
		String order = " order by ";

		int i;
		for (i = 0; i < objects.length - 1; i++)
			order += objects[i] + ", ";

		i = objects.length - 1;
		order += objects[i];

		return order;
	}

	/**
	 * Example: {"ID", "NAME"} gives " where ID=:OLD_ID and NAME=:OLD_NAME"; an empty or null array
	 * gives "", so the statement gets no condition.
	 */
	protected String generateWhere(Object[] objects) {

		if (objects == null || objects.length == 0)
			return "";
		
		String where = " where ";

		int i;
		for (i = 0; i < objects.length - 1; i++)
			where += objects[i] + "=:OLD_" + objects[i] + " and ";

		i = objects.length - 1;
		where += objects[i] + "=:OLD_" + objects[i];

		return where;
	}

	/**
	 * Column names in metadata order, with 1-based metadata indexes.
	 */
	protected List<String> generateSelectFieldsList() throws SQLException {

		List<String> fields = new ArrayList<String>();

		for (int i = 1; i <= getMetaData().getColumnCount(); i++)
			fields.add(getMetaData().getColumnName(i));

		return fields;
	}

	protected List<String> generateWritableFieldsList() throws SQLException {

		checkWritersColumns();

		List<String> fields = new ArrayList<String>();

		for (int i = 1; i <= getMetaData().getColumnCount(); i++)
			if (isWritableColumn(i - 1))
				fields.add(getMetaData().getColumnName(i));

		return fields;
	}

	/**
	 * Takes a 0-based index. While the cached flag says the driver reported no writable column,
	 * every column counts as writable.
	 */
	public boolean isWritableColumn(int index) throws SQLException {

		checkWritersColumns();

		if (allColumnsWritable || getMetaData().isWritable(index + 1))
			return true;

		return false;
	}

	protected String generateSelectSQL(String tableName, 
			Object[] primaryKeys) {

		return "select * from " + tableName + generateOrder(primaryKeys);
	}

	/**
	 * Example: writable columns A and B give "insert into T(A,B) values(:A,:B)"; the trailing
	 * commas are cut off. Returns null when no column is writable.
	 */
	protected String generateInsertSQL(String tableName)
			throws SQLException {

		String insert = "insert into " + tableName + "(", fieldList = "", paramsList = "";

		for (String field : generateWritableFieldsList()) {
			fieldList += field + ",";
			paramsList += ":" + field + ",";
		}

		if (fieldList.length() == 0)
			return null;

		return insert + fieldList.substring(0, fieldList.length() - 1)
				+ ") values(" + paramsList.substring(0, paramsList.length() - 1) + ")";
	}

	/**
	 * Returns null for an empty key array, so no delete statement is built without a where clause.
	 */
	protected String generateDeleteSQL(String tableName,
			Object[] primaryKeys) {

		if (primaryKeys.length == 0)
			return null;

		return "delete from " + tableName + generateWhere(primaryKeys);
	}

	/**
	 * Example: writable A and B with key ID give "update T set A=:A,B=:B where ID=:OLD_ID"; null
	 * when no column is writable.
	 */
	protected String generateUpdateSQL(String tableName, 
			Object[] primaryKeys) throws SQLException {

		String fields = "";

		for (String field : generateWritableFieldsList())
			fields += field + "=:" + field + ",";

		if (fields.length() == 0)
			return null;

		fields = fields.substring(0, fields.length() - 1);

		return "update " + tableName + " set " + fields
				+ generateWhere(primaryKeys);
	}

	/**
	 * Lists every column explicitly; the metadata must describe at least one column, or cutting
	 * the trailing comma from an empty string throws.
	 */
	protected String generateRefreshSQL(String tableName, 
			Object[] primaryKeys) throws SQLException {

		String fields = "";

		for (String field : generateSelectFieldsList())
			fields += field + ",";

		fields = fields.substring(0, fields.length() - 1);

		return "select " + fields + " from " + tableName + generateWhere(primaryKeys);
	}

	/**
	 * Example: 50 rows loaded and eof not reached gives the default 10000000; after eof it gives
	 * 50.
	 */
	public int getRowCount() {

		return isEof() ? getLoadedRow() : getMaxRowCount();
	}

	/**
	 * No metadata means no query yet and 0 columns; a metadata failure is printed and also gives
	 * 0.
	 */
	public int getColumnCount() {

		try {
			if (getMetaData() == null)
				return 0;
			return getMetaData().getColumnCount();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns the label, not the name, converting the table's 0-based index to JDBC's 1-based one;
	 * on failure the header is "".
	 */
	public String getColumnName(int columnIndex) {

		try {
			return getMetaData().getColumnLabel(
					columnIndex + 1);
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A column with a positive scale is reported as Double whatever its class name, e.g. a decimal
	 * with two fractional digits.
	 */
	public Class<?> getColumnClass(int columnIndex) {

		try {
			if (!supportColumnClassName || getMetaData() == null)
				return Object.class;

			if (getMetaData().getScale(columnIndex + 1) > 0)
				return Double.class;

			return Class
					.forName(getMetaData().getColumnClassName(
							columnIndex + 1));

		} catch (ClassNotFoundException e) {
			// после первой неудачи возвращаем тип object
			e.printStackTrace();
			// Any failure turns class lookups off for the whole model, not just this column.
			supportColumnClassName = false;
			return Object.class;
		} catch (SQLException e) {
			supportColumnClassName = false;
			return Object.class;
		}
	}

	/**
	 * The row index is not used: editability depends only on read-only mode and the column.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		try {
			return !isReadOnly() && isWritableColumn(columnIndex);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * checkLoaded fetches until rowIndex is loaded or the result set ends; a row past the end
	 * gives null. A fetch failure sets eof and is shown through the error handler.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

		try {
			checkLoaded(rowIndex);

			if (data.getRowValuesAt(rowIndex) == null)
				return null;

			return data.getRowValuesAt(rowIndex).getValue(
					columnIndex);

		} catch (SQLException e) {
			getErrorHandler().showError(e);
			return null;
		}
	}

	/**
	 * The row index must already be loaded.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		RowValues rowValues = data.getRowValuesAt(rowIndex);

		// Null or empty input into an unedited new row is ignored, so the row stays
		// ROW_INSERT_UNMODIFY and can still be dropped silently when the cursor leaves it.
		if (rowValues.getRowState() == ROW_INSERT_UNMODIFY
				&& (aValue == null || aValue.toString().length() == 0)) {
			return;
		} 
		
		rowValues.setValue(columnIndex, aValue);
		
		// With postAfterEdit and no cached updates, each cell edit is written at once. If the
		// write fails, only this column is reverted and the row keeps its modified state.
		if (!isCachedUpdates() && isPostAfterEdit()
				&& (rowValues.getRowState() == ROW_INSERT ||
						rowValues.getRowState() == ROW_UPDATE)) {

			try {
				post(rowIndex);
			} catch (SQLException e) {
				getErrorHandler().showError(e);
				rowValues.restoreOldValue(columnIndex);
			}
		}

		setModified(true);
	}

	public void addTableModelListener(TableModelListener l) {

		listenerList.add(TableModelListener.class, l);
	}

	public void removeTableModelListener(TableModelListener l) {

		listenerList.remove(TableModelListener.class, l);
	}

	public void fireTableChanged(TableModelEvent e) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TableModelListener.class) {
				((TableModelListener) listeners[i + 1]).tableChanged(e);
			}
		}
	}

	protected void fireTableRowInserted(int firstRow, int lastRow) {

		TableModelEvent evt = new TableModelEvent(this, firstRow, lastRow,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
		fireTableChanged(evt);
	}

	protected void fireTableRowUpdated(int row) {

		TableModelEvent evt = new TableModelEvent(this, row, row,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
		fireTableChanged(evt);
	}

	protected void fireTableRowDeleted(int row) {

		fireTableChanged(new TableModelEvent(this, row, row,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}

	protected void fireTableDataChanged() {

		fireTableChanged(new TableModelEvent(this));
	}

	/**
	 * Passing the current result set does nothing. A replaced result set is closed, the field
	 * count is taken from the new metadata, and eof ends up true only when the new result set is
	 * null.
	 */
	protected void setResultSet(ResultSet resultSet) throws SQLException {

		if (this.resultSet != resultSet) {

			if (this.resultSet != null) {
				this.resultSet.close();
			}
			this.resultSet = resultSet;

			if (this.resultSet != null && getMetaData()!=null) {

				fieldCount = getMetaData().getColumnCount();
				fireLoadAction(START_FETCH);

			} else
				fieldCount = 0;

			setModified(false);
			setEof(this.resultSet == null);
		}
	}

	public void close() throws SQLException {

		// Prepared DML statements, and a select statement left by a failed open, are closed even
		// when the dataset is not open. The cached writability is dropped, since the next query
		// may have other columns.
		unpreparedUpdate();
		allColumnsWritable = null;

		// stopFetch runs before the rows are cleared, so load listeners see END_FETCH and then
		// DATASET_CLOSE.
		if (isOpen()) {
			stopFetch();

			setSelectStatement(null);

			data.clear();
			fireTableDataChanged();
			fireLoadAction(DATASET_CLOSE);
		} else
			setSelectStatement(null);
	}

	/**
	 * Moves through setCurrentRow, so a modified row may be posted first. With no rows loaded the
	 * clamp gives -1 and the result is false.
	 */
	public boolean first() throws SQLException {

		setCurrentRow(0);
		if (currentRow == 0)
			return true;
		return false;
	}

	/**
	 * A negative row means load everything. On failure eof is set, so no further fetch is
	 * attempted, and the exception is rethrown.
	 */
	protected void checkLoaded(int row) throws SQLException {

		if (isEof())
			return;

		try {
			if (row < 0)
				fetchAll();
			else
				while (row >= data.countRow() && fetch())
					;
		} catch (SQLException e) {
			setEof(true);
			throw e;
		}
	}

	/**
	 * Loads every remaining row first; with none, currentRow becomes -1 and the result is false.
	 */
	public boolean last() throws SQLException {

		checkLoaded(-1);
		setCurrentRow(getLoadedRow() - 1);
		if (currentRow >= 0)
			return true;
		return false;
	}

	public boolean prior() throws SQLException {

		if (currentRow > 0) {
			setCurrentRow(currentRow - 1);
			return true;
		}
		return false;
	}

	public boolean next() throws SQLException {

		// Keeps ten rows loaded ahead of the cursor: at row 5 it fetches until row 15 exists or
		// the result set ends.
		checkLoaded(currentRow + 10);
		if (currentRow < getLoadedRow() - 1) {
			setCurrentRow(currentRow + 1);
			return true;
		}
		return false;
	}

	/**
	 * Prepares, once, every DML or refresh statement whose SQL is set and whose statement is
	 * missing, creating each Params on first use. A connection is required. Statements already
	 * present are kept, so changing one SQL text re-prepares only that statement.
	 */
	private void preparedUpdate() throws SQLException {

		if (prepared)
			return;
		if (updateStatement == null && updateSQL != null) {
			if (updateParams == null)
				updateParams = new Params();
			String sql = updateParams.prepareParams(updateSQL);
			updateStatement = getConnection().prepareStatement(sql);
		}
		if (insertStatement == null && insertSQL != null) {
			if (insertParams == null)
				insertParams = new Params();
			insertStatement = getConnection().prepareStatement(
					insertParams.prepareParams(insertSQL));
		}
		if (deleteStatement == null && deleteSQL != null) {
			if (deleteParams == null)
				deleteParams = new Params();
			deleteStatement = getConnection().prepareStatement(
					deleteParams.prepareParams(deleteSQL));
		}
		if (refreshStatement == null && refreshSQL != null) {
			if (refreshParams == null)
				refreshParams = new Params();
			refreshStatement = getConnection().prepareStatement(
					refreshParams.prepareParams(refreshSQL));
		}
		prepared = true;
	}

	private void unpreparedUpdate() throws SQLException {

		if (updateStatement != null) {
			updateStatement.close();
			updateStatement = null;
		}

		if (insertStatement != null) {
			insertStatement.close();
			insertStatement = null;
		}

		if (deleteStatement != null) {
			deleteStatement.close();
			deleteStatement = null;
		}

		if (refreshStatement != null) {
			refreshStatement.close();
			refreshStatement = null;
		}

		prepared = false;
	}

	/**
	 * Binds parameters by position in Params order, looking each value up by column name in
	 * currentRow, so the row to bind must be current. Without Params nothing is bound or cleared.
	 */
	private void updateParams(PreparedStatement statement, Params params)
			throws SQLException {

		preparedUpdate();

		if (params == null)
			return;

		statement.clearParameters();

		for (int i = 0; i < params.size(); i++) {

			// Parameters that Params reports as old take the row's original value, which is null
			// for an inserted row.
			Object value = params.isOld(i) ? getOldValue(params
					.getName(i)) : getValue(params.getName(i));

			// Null values are bound with Types.NULL whatever the column type; LONGVARBINARY and
			// BLOB values go through a byte stream, and all other values through setObject.
			if (value == null)
				statement.setNull(i + 1, Types.NULL);

			else if (params.getSQLType(i) != Types.LONGVARBINARY
					&& params.getSQLType(i) != Types.BLOB)
				statement.setObject(i + 1, value);

			else {

				// двоичные данные
				try {
					InputStream in;

					// Binary values may be a File, an InputStream, a byte[] or anything else,
					// which goes through toString().getBytes() in the platform charset.
					if (value instanceof File)
						in = new FileInputStream((File) value);

					else if (value instanceof InputStream)
						in = (InputStream) value;

					else {

						byte[] bytes;

						if (value instanceof byte[])
							bytes = ((byte[]) value);
						else
							bytes = value.toString().getBytes();

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						stream.write(bytes);

						in = new ByteArrayInputStream(stream.toByteArray());
					}

					// The driver may read a bound stream only when the statement runs, so the data
					// is read here, before the stream is closed.
					ByteArrayOutputStream copy = new ByteArrayOutputStream();
					try {
						Utilities.copyStream(copy, in);
					} finally {
						in.close();
					}
					// The length passed is the number of bytes actually read, so the driver
					// receives exactly the copied data.
					statement.setBinaryStream(i + 1, new ByteArrayInputStream(copy.toByteArray()), copy.size());

				} catch (IOException e) {
					// A value that cannot be read fails the binding.
					throw new SQLException(e);
				}
			}
		}

	}

	/**
	 * Re-reads currentRow from the refresh query; parameters that Params reports as old are bound
	 * from getOldValue. After post these are the just-written values, because the row was set to
	 * ROW_UNMODIFY before refresh, which cleared the originals. Only the first result row is used,
	 * and an empty result leaves the row as it was.
	 */
	public void refresh() throws SQLException {
		
		preparedUpdate();
		if(refreshStatement != null){
			
			updateParams(refreshStatement, refreshParams);
			
			ResultSet r = refreshStatement.executeQuery();
			
			if(r.next())
				data.setRow(currentRow, r);
			
			r.close();			
		}
	}

	/**
	 * Modified or delete-marked rows get their originals back. A ROW_INSERT row is removed, and
	 * the cursor steps back if it now points past the end. ROW_INSERT_UNMODIFY rows are left in
	 * place.
	 */
	private void internalCancel(int row) {

		RowValues rowData = data.getRowValuesAt(row);

		if (rowData.getRowState() == ResultSetModel.ROW_UNMODIFY)
			return;

		if (rowData.getRowState() == ResultSetModel.ROW_UPDATE
				|| rowData.getRowState() == ResultSetModel.ROW_DELETE) {
			
			rowData.restoreOldValues();
		}

		else if (rowData.getRowState() == ResultSetModel.ROW_INSERT) {
			data.delete(row);
			if(currentRow >= getLoadedRow())
				currentRow--;
		}
	}

	public void cancel() {

		internalCancel(getCurrentRow());
		
		// Fires the event for the current index even if the row there was removed.
		fireTableRowUpdated(getCurrentRow());
	}

	public void append() throws SQLException {

		// Before eof, getRowCount is maxRowCount, so this loads every remaining row; only then can
		// the new row go at the true end.
		checkLoaded(getRowCount() - 1);
		data.add(-1);
		incMaxRowCount();
		// Moving onto the new row goes through setCurrentRow, which may first post the row that
		// was current.
		setCurrentRow(getRowCount() - 1);
		fireTableDataChanged();
	}

	/**
	 * The blank row takes the cursor's index, pushing the current row down one, so the cursor then
	 * points at the new row; a negative cursor is treated as 0.
	 */
	public void insert() {

		if(getCurrentRow() < 0)
			currentRow = 0;
		data.add(getCurrentRow());
		incMaxRowCount();
		fireTableDataChanged();
	}

	public void delete() throws SQLException {

		int row = getCurrentRow();

		if (deletedData == null)
			deletedData = new RowList();

		// Only rows that exist in the database are queued for deletion; new rows are just dropped.
		if (data.getRowValuesAt(row).getRowState() != ROW_INSERT
				&&
				data.getRowValuesAt(row).getRowState() != ROW_INSERT_UNMODIFY) {
			RowValues deletedRow = data.getRowValuesAt(row);
			deletedRow.setOldIndex(row);
			deletedData.add(deletedRow);
		}

		data.delete(row);
		decMaxRowCount();
		
		// Deleting the last row moves the cursor to the new last row, or to -1 when none remain.
		if(currentRow >= getLoadedRow())
			currentRow--;

		fireTableRowDeleted(row);
		
		setModified(true);

		if (!isCachedUpdates())
			applyDeleted();
	}

	public boolean isCachedUpdates() {

		return cachedUpdates;
	}

	public void setCachedUpdates(boolean cachedUpdates) {

		this.cachedUpdates = cachedUpdates;
	}

	/**
	 * Works through the queue front to back, binding each parameter from the deleted row's new or
	 * old value found by column name (findField is 1-based, RowValues 0-based). A row leaves the
	 * queue only after its delete succeeds, so a failure leaves it and the rest queued.
	 */
	private void applyDeleted() throws SQLException {

		preparedUpdate();

		if (deleteStatement == null || deletedData == null)
			return;

		while (deletedData.countRow() > 0) {

			if (deleteParams != null) {

				deleteStatement.clearParameters();

				for (int col = 0; col < deleteParams.size(); col++) {

					Object p;
					RowValues deletedRowValues = deletedData
							.getRowValuesAt(0);

					if (deletedRowValues != null)

						if (deleteParams.isOld(col))
							p = deletedRowValues.getOldValue(findField(
									deleteParams.getName(col))-1);

						else
							p = deletedRowValues.getValue(findField(
									deleteParams.getName(col))-1);
					else
						p = null;

					if (p != null)
						deleteStatement.setObject(col + 1, p);
				}
			}

			deleteStatement.executeUpdate();
			deletedData.delete(0);

		}
	}

	public int getCurrentRow() {

		return currentRow;
	}
	
	/**
	 * Removes the current row only if it is an unedited new row, telling the table; the caller
	 * adjusts indexes.
	 */
	private boolean cancelInsert() {

		if (data.getRowValuesAt(currentRow).getRowState() == ROW_INSERT_UNMODIFY) {
			data.delete(currentRow);
			fireTableRowDeleted(currentRow);
			return true;
		}
		
		return false;

	}

	public void post() throws SQLException {

		post(getCurrentRow());
	}

	/**
	 * Rows with nothing to write return at once.
	 */
	public void post(int row) throws SQLException {

		if (data.getRowValuesAt(row).getRowState() == ResultSetModel.ROW_UNMODIFY
				|| data.getRowValuesAt(row).getRowState() == ROW_INSERT_UNMODIFY)
			return;

		preparedUpdate();

		PreparedStatement statement = null;

		// updateParams reads values through getValue/getOldValue on currentRow, so the posted row
		// is made current while it is bound, and the previous row is put back at the end, also
		// when the write fails.
		int oldRow = currentRow;
		currentRow = row;

		try {
			if (data.getRowValuesAt(row).getRowState() == ResultSetModel.ROW_UPDATE) {
				updateParams(updateStatement, updateParams);
				statement = updateStatement;

			} else if (data.getRowValuesAt(row).getRowState() == ResultSetModel.ROW_INSERT) {
				updateParams(insertStatement, insertParams);
				statement = insertStatement;

			} else if (data.getRowValuesAt(row).getRowState() == ResultSetModel.ROW_DELETE) {
				updateParams(deleteStatement, deleteParams);
				statement = deleteStatement;
			}

			// When no statement was chosen, the row is just marked unmodified without writing.
			if (statement != null) {
			
				// The row is reset before refresh, so the refresh binds the values just written;
				// if refresh then fails, the write stays done and the row stays unmodified.
				statement.executeUpdate();
				data.getRowValuesAt(row).setRowState(ResultSetModel.ROW_UNMODIFY);
				refresh();
			} else 
				data.getRowValuesAt(row).setRowState(ResultSetModel.ROW_UNMODIFY);
		} finally {
			currentRow = oldRow;
		}
	}

	public ResultSet getResultSet() {

		return resultSet;
	}

	public void setConnection(Connection connection) throws SQLException {

		// A new connection drops the select statement, closing it and its result set, so the next
		// open prepares again on the new connection.
		if (this.connection != connection) {
			this.connection = connection;
			setSelectStatement(null);
		}
	}

	public Connection getConnection() {

		return connection;
	}

	public void setSelectStatement(PreparedStatement selectStatement)
			throws SQLException {

		// The old statement is closed before the result set is cleared, and only when there was an
		// old statement.
		if (this.selectStatement != selectStatement) {
			PreparedStatement oldStatement = this.selectStatement;
			this.selectStatement = selectStatement;
			if (oldStatement != null){
				oldStatement.close();
				setResultSet(null);
			}
		}
	}

	public PreparedStatement getSelectStatement() {

		return selectStatement;
	}

	public boolean isOpen() {

		if (getResultSet() != null)
			return true;
		return false;
	}

	/**
	 * Returns a 1-based index, matching case-insensitively, or 0 when absent. Callers subtract 1,
	 * so an unknown name gives -1, which RowValues reads as out of range and returns null.
	 * Example: with ID as the first column, "id" gives 1.
	 */
	public int findField(Object field) throws SQLException {

		for (int ind = 1; ind <= getMetaData().getColumnCount(); ind++)
			if (getMetaData().getColumnName(ind).equalsIgnoreCase(field.toString()))
				return ind;
		return 0;
	}

	// установка визуальных характеристик
	public TableColumnModel createColumnModel(int charWidth)
			throws SQLException {

		// Each width is the larger of display size and header length, plus one, times charWidth,
		// capped at 1024: display size 10 with header "NAME" and charWidth 7 gives 11 * 7 = 77.
		TableColumnModel columnModel = new DefaultTableColumnModel();

		for (int i = 0; i < fieldCount; i++) {

			TableColumn tc = createDefaultColumn(i);
			// The model index is found again from the column name, so with duplicate names every
			// column maps to the first match.
			tc.setModelIndex(findField(tc.getIdentifier())-1);

			if (charWidth > 0) {
				int width = Math.max(getColumnDisplaySize(i), tc
						.getHeaderValue().toString().length());
				width++;
				tc.setPreferredWidth(Math.min(1024, width * charWidth));
			}
			columnModel.addColumn(tc);
		}

		return columnModel;
	}

	public TableColumnModel createColumnModel(ColumnsSettingsList settingsList)
			throws SQLException {

		// Columns follow the settings order; hidden settings and names matching no column are
		// skipped.
		TableColumnModel columnModel = new DefaultTableColumnModel();

		for (int i = 0; i < settingsList.getCountSettings(); i++) {

			ColumnSettings settings = settingsList.getSettingsAt(i);
			if (settings.isVisible()) {
				int index = findField(settings.getName()) - 1;

				if (index >= 0) {
					TableColumn tc = createDefaultColumn(index);
					tc.setModelIndex(index);
					tc.setPreferredWidth(settings.getWidth());

					tc.setHeaderValue(settings.getLabel());
					tc.setIdentifier(settings.getName());
					columnModel.addColumn(tc);
				}
			}
		}

		return columnModel;
	}

	public Object getValue(int rowIndex, String field) throws SQLException {

		// Goes through getValueAt, so it can trigger fetching up to rowIndex.
		return getValueAt(rowIndex, findField(field) - 1);
	}

	public Object getValue(String field) throws SQLException {

		return getValueAt(currentRow, findField(field) - 1);
	}

	public Object getOldValue(String field) throws SQLException {

		return getOldValueAt(currentRow, findField(field) - 1);
	}

	/**
	 * Unloaded rows give null instead of throwing.
	 */
	public Object getOldValueAt(int row, int col) {

		if (data != null) {
			RowValues c = data.getRowValuesAt(row);
			if (c != null)
				return c.getOldValue(col);
		}
		return null;
	}

	public void setValueAt(Object aValue, int columnIndex) {

		setValueAt(aValue, getCurrentRow(), columnIndex);
	}

	/**
	 * Reads the current row without fetching; a cursor outside the loaded rows gives null.
	 */
	public Object getValueAt(int col) {

		if (data == null || data.getRowValuesAt(currentRow) == null)
			return null;
		return data.getRowValuesAt(currentRow).getValue(col);
	}

	public String getAsString(int col) {

		Object o = getValueAt(col);
		if (o != null)
			return o.toString();
		return "";
	}

	public byte[] getAsByte(int col) {

		Object o = getValueAt(col);
		if (o != null) {
			if (o instanceof byte[])
				return (byte[]) o;
			// Non-byte values are converted through toString in the platform charset.
			return o.toString().getBytes();
		}
		return null;
	}

	public int getRowState() {

		// With the cursor outside the loaded rows, such as -1 on an empty dataset, the row is
		// reported as unmodified.
		if (currentRow >= 0 && currentRow < data.countRow())
			return data.getRowValuesAt(currentRow).getRowState();
		else
			return ResultSetModel.ROW_UNMODIFY;
	}

	protected TableColumn createDefaultColumn(int index)
			throws SQLException {

		TableColumn tc = new TableColumn();
		tc.setHeaderValue(getMetaData().getColumnLabel(index + 1));
		tc.setIdentifier(getMetaData().getColumnName(index + 1));
		return tc;
	}

	public int getColumnDisplaySize(int column) {

		try {
			if (getMetaData() == null)
				return 0;
			// Metadata columns are 1-based; a missing or failing metadata gives 0.
			return getMetaData().getColumnDisplaySize(column + 1);
		} catch (SQLException e) {
			return 0;
		}
	}

	protected void setModified(boolean modified) {

		this.modified = modified;
	}

	public boolean isModified() {

		return modified;
	}

	/**
	 * Does nothing when closed or already at eof.
	 */
	public void fetchAll() throws SQLException {

		if (isOpen() && !eof)
			while (fetch())
				;
	}

	public void addLoadListener(ActionListener l) {

		loadListenerList.add(l);
	}

	public void removeLoadListener(ActionListener l) {

		loadListenerList.remove(l);
	}

	// if the driver reports no writable column at all, every column is treated as writable
	private void checkWritersColumns() throws SQLException {

		// Computed once until close resets it: true unless some column reports writable.
		if (allColumnsWritable == null) {
			allColumnsWritable = true;
			ResultSetMetaData md = getMetaData();

			for (int i = 0; i < getColumnCount(); i++)
				if (md.isWritable(i + 1)) {
					allColumnsWritable = false;
					return;
				}
		}
	}

	/**
	 * Clamps the target to the loaded rows after loading up to it. When leaving a row: an unedited
	 * new row is discarded, and a ROW_INSERT or ROW_UPDATE row is posted unless updates are
	 * cached. If that post throws, the cursor does not move.
	 */
	public void setCurrentRow(int current) throws SQLException {
		
		int cur = current;

		checkLoaded(cur);

		if (cur < 0)
			cur = 0;
		else if (cur >= getLoadedRow())
			cur = getLoadedRow() - 1;

		if (cur != currentRow) {

			if (data.getRowValuesAt(currentRow) != null)
				if (data.getRowValuesAt(currentRow).getRowState() == ROW_INSERT_UNMODIFY){
					// Removing the discarded row shifts later rows up, so a target after it moves
					// down by one: leaving such a row at index 2 for index 5 lands on index 4, the
					// same record.
					if(cancelInsert() && cur > currentRow) cur--;
				} else if (!isCachedUpdates()
						&& (data.getRowValuesAt(currentRow).getRowState() == ROW_INSERT || data
								.getRowValuesAt(currentRow).getRowState() == ROW_UPDATE))
					post(currentRow);

			currentRow = cur;
		}
	}

	/**
	 * Deletes go first, then every loaded row is posted (unmodified ones return at once), then one
	 * commit. If any step throws, the model stays modified.
	 */
	public void applyUpdates() throws SQLException {

		applyDeleted();

		for (int i = 0; i < getLoadedRow(); i++)
			post(i);

		getConnection().commit();

		fireTableDataChanged();

		setModified(false);
	}

	/**
	 * Deleted rows are reinserted at their saved indexes, last deleted first, before the remaining
	 * rows are reverted.
	 */
	public void cancelUpdates() {

		if (deletedData != null)
			while (deletedData.countRow() > 0) {
				// Reinserting from the last deleted back puts each row at the index it had when
				// deleted. Example: A,B,C with B deleted (index 1), then A (index 0): A goes back
				// at 0, giving A,C, then B at 1, giving A,B,C.
				RowValues deletedRow = deletedData.getRowValuesAt(deletedData.countRow() - 1);
				data.add(deletedRow.getOldIndex(), deletedRow);
				incMaxRowCount();
				deletedData.delete(deletedData.countRow() - 1);
			}

		// Runs from the end because removing an inserted row shifts only the rows after it, which
		// have already been visited.
		for (int i = getLoadedRow() - 1; i >= 0; i--)
			internalCancel(i);

		fireTableChanged(new TableModelEvent(this, 0, getLoadedRow() - 1,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));

		setModified(false);
	}

	public void setFieldCount(int fieldCount) {

		this.fieldCount = fieldCount;
	}

	public int getFieldCount() {

		return fieldCount;
	}

	/**
	 * Synchronized on the model, as it can be called from both the table and the background fetch
	 * thread. Returns false at eof; when the result set ends it calls stopFetch, and the result
	 * set stays open.
	 */
	public synchronized boolean fetch()
			throws SQLException {

		if (isEof())
			return false;

		if (getResultSet().next()) {
			data.addRow();
			return true;
		}

		stopFetch();

		return false;

	}

	/**
	 * Setting eof makes getRowCount switch to the loaded count, and the data-changed event makes
	 * the table read it.
	 */
	public void stopFetch() {

		setEof(true);				
		fireTableDataChanged();
	}

	public boolean isUniDirectional() {

		return uniDirectional;
	}

	public void setUniDirectional(boolean uniDirectional) {

		this.uniDirectional = uniDirectional;
	}

	/**
	 * Does nothing if already open; otherwise prepares the select if needed, binds its current
	 * parameter values and runs it.
	 */
	public void open() throws SQLException {

		if (isOpen())
			return;
		prepareSelect();
		updateParams();
		setResultSet(getSelectStatement().executeQuery());

		fieldCount = getMetaData().getColumnCount();
	}

	/**
	 * Runs the same prepared select again with the current parameter values. Loaded rows and
	 * unposted edits are discarded. stopFetch marks eof first, and the new result set clears it
	 * again.
	 */
	public void reopen() throws SQLException {

		if (isOpen()) {
			stopFetch();
			data.clear();
			updateParams();
			setResultSet(getSelectStatement().executeQuery());

			fireTableDataChanged();
		} else
			open();
	}

	/**
	 * Close failures are printed, not thrown. The connection comes from the result set's
	 * statement, so DML and refresh statements can be prepared on it. A null result set leaves the
	 * model closed.
	 */
	public void openFromResultSet(ResultSet rs) throws SQLException {

		try {
			close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (rs == null)
			return;

		if (rs.getStatement() != null)
			setConnection(rs.getStatement().getConnection());

		setResultSet(rs);
	}

	public int getLoadedRow() {

		return data.countRow();
	}

	public String getSelectSQL() {

		return selectSQL;
	}

	public void setSelectSQL(String sql) throws SQLException {

		// The dataset is closed before the text changes, so the next open prepares the new query.
		close();
		selectSQL = sql;
	}

	public String getUpdateSQL() {

		return updateSQL;
	}

	public void setUpdateSQL(String sql) throws SQLException {

		// Only this statement is closed; clearing prepared lets the next preparedUpdate prepare it
		// from the new text while the others are kept. The insert, delete and refresh setters work
		// the same way.
		if (updateStatement != null) {
			updateStatement.close();
			updateStatement = null;
		}
		prepared = false;
		updateSQL = sql;
	}

	public String getInsertSQL() {

		return insertSQL;
	}

	public void setInsertSQL(String sql) throws SQLException {

		if (insertStatement != null) {
			insertStatement.close();
			insertStatement = null;
		}
		prepared = false;
		insertSQL = sql;
	}

	public String getDeleteSQL() {

		return deleteSQL;
	}

	public void setDeleteSQL(String sql) throws SQLException {

		if (deleteStatement != null) {
			deleteStatement.close();
			deleteStatement = null;
		}
		prepared = false;
		deleteSQL = sql;
	}
	
	public String getRefreshSQL() {

		return refreshSQL;
	}

	public void setRefreshSQL(String sql) throws SQLException {

		if (refreshStatement != null) {
			refreshStatement.close();
			refreshStatement = null;
		}
		prepared = false;
		refreshSQL = sql;
	}

	/**
	 * Binds select parameters by position in Params order; does nothing until prepareSelect has
	 * created selectParams.
	 */
	protected void updateParams() throws SQLException {

		if (selectParams != null) {
			getSelectStatement().clearParameters();
			for (int i = 0; i < selectParams.size(); i++)
				getSelectStatement().setObject(i + 1,
						selectParams.getValue(i));
		}
	}

	public Params getParams() {

		return selectParams;
	}

	/**
	 * Valid only after prepareSelect or open has created selectParams; the value is bound on the
	 * next open or reopen.
	 */
	public void setParamValue(int i, Object value) throws SQLException {

		if (selectParams == null)
			throw new SQLException("Params unprepare");
		selectParams.setValue(i, value);
	}

	public void prepareSelect() throws SQLException {

		// Prepares only when no select statement exists yet; a connection and select SQL must be
		// set.
		if (getSelectStatement() == null && selectSQL != null) {

			if (selectParams == null)
				selectParams = new Params();

			setSelectStatement(getConnection().prepareStatement(
					selectParams.prepareParams(selectSQL)));
		}
	}
	
	protected void fireLoadAction(int id){

		// Each listener gets its own event whose id is one of the load constants and whose command
		// is "load", in registration order.
		for (ActionListener listener : loadListenerList
				)
			listener.actionPerformed(new ActionEvent(this, id, "load"));
	}

	protected void setEof(boolean eof) {

		// END_FETCH fires only on the change to true; setting the same value again fires nothing.
		if (this.eof != eof) {
			this.eof = eof;
			if (eof)
				fireLoadAction(END_FETCH);
		}
	}

	protected boolean isEof() {

		return eof;
	}

	public void setReadOnly(boolean readOnly) {

		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {

		return readOnly;
	}

	public void setMaxRowCount(int maxRowCount) {

		this.maxRowCount = maxRowCount;
	}

	public int getMaxRowCount() {

		return maxRowCount;
	}

	protected void incMaxRowCount() {

		maxRowCount++;
	}

	protected void decMaxRowCount() {

		maxRowCount--;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {

		this.errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler() {

		return (errorHandler == null ? defaultErrorHandler : errorHandler);
	}

	public void setPostAfterEdit(boolean postAfterEdit) {

		this.postAfterEdit = postAfterEdit;
	}

	public boolean isPostAfterEdit() {

		return postAfterEdit;
	}

	/**
	 * Fetches rows in the background: after every 33 rows it sleeps 5 ms, reports the new range to
	 * the table and to load listeners, and, unless fetch-all is set, suspends until
	 * setSuspended(false). Any exception, including an interruption, is shown and ends fetching.
	 */
	class FetchAllThread extends Thread {

		private static final int COUNT_BEFORE_SLEEP = 32;

		boolean suspended = false;

		private boolean isFetchAll = false;

		public void run() {

			int canSleep = 0;
			int oldCount = 0;

			try {

				while (fetch()) {

					// The post-increment compares the old count, so the first pause comes on the
					// 33rd row (count 32), after which the count restarts at 0.
					if (canSleep++ >= COUNT_BEFORE_SLEEP) {
						sleep(5);
						canSleep = 0;

						// Reports only the rows added since the last batch.
						fireTableRowInserted(oldCount, getLoadedRow() - 1);
						fireLoadAction(FETCH_ROW);
						oldCount = getLoadedRow();

						if (!isFetchAll())
							suspended = true;

						// The wait runs under the thread's own monitor, the one setSuspended uses
						// for notify.
						synchronized (this) {
							if (suspended)
								wait();
						}
					}
				}
				// Reports the rows of the last, partial batch.
				fireTableRowInserted(oldCount, getLoadedRow() - 1);
			} catch (Exception e) {
				getErrorHandler().showError(e);
				stopFetch();
			}
		}

		/**
		 * Clearing the flag wakes the run loop if it is waiting.
		 */
		public synchronized void setSuspended(boolean b) {

			if (suspended != b) {
				suspended = b;
				if (!suspended)
					notify();
			}
		}

		/**
		 * When true, the thread keeps fetching without suspending after each batch.
		 */
		synchronized void setFetchAll(boolean isFetchAll) {

			this.isFetchAll = isFetchAll;
		}

		boolean isFetchAll() {

			return isFetchAll;
		}

	}

}
