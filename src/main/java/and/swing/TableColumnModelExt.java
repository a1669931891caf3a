/*
 * ColumnSettingDlg uses getFullColumns so hidden columns still get a box; visibility can be read
 * and set per column or through the String of getVisibleStr and setVisibleStr.
 */
package and.swing;

import java.util.Enumeration;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A column model that can hide columns: the "full" methods see every column, the ordinary ones
 * only the visible.
 */
public interface TableColumnModelExt extends TableColumnModel {
	String getVisibleStr();

	void setVisibleStr(String vStr);

	boolean isVisible(TableColumn column);

	void setVisible(TableColumn column, boolean visible);

	int getFullColumnCount();

	Enumeration<TableColumn> getFullColumns();

	TableColumn getFullColumn(int columnIndex);
}
