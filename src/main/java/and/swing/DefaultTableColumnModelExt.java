/*
 * Adds column hiding to the standard column model. The inherited tableColumns stays the full list.
 * Once visibility is first read or set, a map from column to shown flag is kept, and
 * activeTableColumns holds the shown columns in full-list order. Until then, every call acts like
 * the base model. After that, count, enumeration, index lookup and moves refer only to shown
 * columns, while the getFull methods reach every column. Visibility can be saved and restored as
 * one '1' or '0' character per full column.
 */
package and.swing;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class DefaultTableColumnModelExt extends DefaultTableColumnModel implements TableColumnModelExt {
    /**
     * Stays empty until the map exists, and is rebuilt from tableColumns by reformActive after
     * every change.
     */
    protected Vector<TableColumn> activeTableColumns = new Vector<>();
    /**
     * Null means every column counts as shown and no flags are kept; getVisibleMap creates it on
     * first use.
     */
    protected Map<TableColumn, Boolean> visibleMap = null;

    @Override
    public void addColumn(TableColumn aColumn) {
        super.addColumn(aColumn);
        // A new column starts shown, but only once the map exists; before that no flag is needed.
        if (visibleMap != null)
            getVisibleMap().put(aColumn, true);
        // The shown list is rebuilt instead of appended to, so it always follows full-list order.
        reformActive();
    }

    @Override
    public void removeColumn(TableColumn column) {
        super.removeColumn(column);
        if (visibleMap != null)
            getVisibleMap().remove(column);
        reformActive();
    }
    
    @Override
    public void moveColumn(int columnIndex, int newIndex) {
        if (visibleMap == null) {
            super.moveColumn(columnIndex, newIndex);
            return;
        }
        // The indexes are visible ones, so the move is made on the shown columns, and the event
        // keeps them. The hidden columns then keep their places in the full list.
        Vector<TableColumn> full = tableColumns;
        tableColumns = activeTableColumns;
        try {
            super.moveColumn(columnIndex, newIndex);
        } finally {
            tableColumns = full;
        }
        // Each shown slot of the full list takes the next column in the new shown order, and
        // hidden slots stay put; for example, with full [A,B,C,D] and B hidden, moveColumn(0,2)
        // turns shown [A,C,D] into [C,D,A], and full into [C,B,D,A].
        Iterator<TableColumn> shown = activeTableColumns.iterator();
        for (int i = 0; i < full.size(); i++)
            if (visibleMap.get(full.get(i)))
                full.set(i, shown.next());
    }
    
    /**
     * Does nothing while the map is null, because the shown list is then unused.
     */
    private void reformActive() {
        if (visibleMap != null) {
            activeTableColumns.clear();
            for (TableColumn column : tableColumns)
                if (getVisibleMap().get(column))
                    activeTableColumns.add(column);
        }
    }

    /**
     * In filtered mode, hidden columns are left out, so view indexes count only shown columns.
     */
    @Override
    public int getColumnCount() {
        if (visibleMap == null)
            return tableColumns.size();
        else
            return activeTableColumns.size();
    }
    
    @Override
    public Enumeration<TableColumn> getColumns() {
        if (visibleMap == null)
            return tableColumns.elements();
        else
            return activeTableColumns.elements();
    }
    
    @Override
    public TableColumn getColumn(int columnIndex) {
        if (visibleMap == null)
            return tableColumns.elementAt(columnIndex);
        else
            return activeTableColumns.elementAt(columnIndex);
    }
    
    /**
     * On the first call every current column is marked shown and the shown list is filled, so
     * entering filtered mode changes nothing on screen.
     */
    private Map<TableColumn, Boolean> getVisibleMap() {
        if (visibleMap == null) {
            visibleMap = new HashMap<>();
            for (TableColumn column : tableColumns)
                visibleMap.put(column, true);
            reformActive();
        }
        return visibleMap;
    }
    
    @Override
    public String getVisibleStr() {
        // Walks the full list, so hidden columns get a place too; for example, columns A, B, C
        // with B hidden give "101".
        String str = "";
        for (int i = 0; i < getFullColumnCount(); i++)
            str += (isVisible(getFullColumn(i)) ? "1" : "0");
        return str;
    }
    
    @Override
    public void setVisibleStr(String vStr) {
        // Characters past the column count are ignored, and columns past the string's end keep
        // their state; any character other than '1' hides, so "10" on three columns hides only the
        // second.
        for (int i = 0; i < vStr.length(); i++)
            if (i < getFullColumnCount())
                setVisible(getFullColumn(i), vStr.charAt(i) == '1');
    }
        
    @Override
    public boolean isVisible(TableColumn column) {
        return getVisibleMap().get(column);
    }
    
    @Override
    public void setVisible(TableColumn column, boolean visible) {
        // replace only changes columns already in the map; an unknown column is left out. The
        // total width of the shown columns is counted again when it is next asked for.
        getVisibleMap().replace(column, visible);
        reformActive();
        totalColumnWidth = -1;
    }
    
    @Override
    public int getFullColumnCount() {
        // Counts hidden columns too, unlike getColumnCount.
        return tableColumns.size();
    }
    
    @Override
    public Enumeration<TableColumn> getFullColumns() {
        return tableColumns.elements();
    }
       
    @Override
    public TableColumn getFullColumn(int columnIndex) {
        return tableColumns.elementAt(columnIndex);
    }

}
