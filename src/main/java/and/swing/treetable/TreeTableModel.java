package and.swing.treetable;

import javax.swing.tree.TreeModel;

/**
 *  Interface that a tree table data model should implement.
 */
public interface TreeTableModel extends TreeModel
{
	/**
	 *  Return the number of columns in the table.
	 *	return int the number of columns
	 */
	public int	getColumnCount();

	/**
	 *  Return the name of the specified column.
	 *	param column the column number.
	 *	return String the column title.
	 */
	public String	getColumnName(int column);

	/**
	 *  Return the type of the data in the specified column.
	 *	param column the column number.
	 *	return Class the class of the column.
	 */
	public Class<?>	getColumnClass(int column);

	/**
	 *  Return the data value for the specified column of the specified
	 *  tree node.
	 *	param aRow the tree node row.
	 *	param aCol the column number.
	 *	return Object the value.
	 */
	public Object	getValueAt(Object aRow, int aCol);

	/**
	 *  Test if the current cell is editable.
	 *	param aRow the tree node row.
	 *	param aCol the column number.
	 *	return boolean true if the cell is editable.
	 */
	public boolean	isCellEditable(Object aRow, int aCol);

	/**
	 *  Set a new value for the specific column of the specified tree
	 *  node.
	 *	param aValue the new value for the cell.
	 *	param aRow the tree node row.
	 *	param aCol the column number.
	 */
	public void	setValueAt(Object aValue, Object aRow, int aCol);
}
