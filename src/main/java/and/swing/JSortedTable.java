/*
 * Table whose header can be clicked to sort it when the model implements SortedModel. A left click
 * on a header column stores that column's model index and flips the direction if that column was
 * already sorted. The table then asks the model to re-sort, keeping the selected row. The default
 * header draws an ascending or descending icon at the right edge of the sorted column.
 */
package and.swing;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JSortedTable extends JTableExt {
	private static final long serialVersionUID = 1L;

	/**
	 * Model index of the sorted column, or -1 for none.
	 */
	private int sortedColumn = -1;
	private boolean descent;
	
	public JSortedTable() {
		super();
	}

	public JSortedTable(TableModel tableModel, TableColumnModel columnModel) {
		super(tableModel, columnModel);
	}

	public JSortedTable(TableModel tableModel) {
		super(tableModel);
	}

	/**
	 * Loaded from the classpath once and shared by every table.
	 */
	private static Icon sortedIcon = new ImageIcon(JSortedTable.class.getResource("/and/swing/plaf/resources/sort.png"));
	private static Icon sortedDescIcon = new ImageIcon(JSortedTable.class.getResource("/and/swing/plaf/resources/sort_descent.png"));

	public void resort() {
		if (getModel() instanceof SortedModel) {
			// Selection is cleared before sorting; the model gets the old row and returns where
			// that row ended up, or a negative number for none.
			int selectedRow = getSelectedRow();
			clearSelection();
			selectedRow = ((SortedModel)getModel()).sort(getSortedColumn(), isDescent(), selectedRow);
			if (selectedRow >= 0) {
				getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
				// Scrolls the first cell of the kept row into view.
				scrollRectToVisible(getCellRect(selectedRow, 0, true));
			}
			revalidate();
			repaint();
		}
	}

	@Override
	public void setTableHeader(JTableHeader tableHeader) {
		// A null header, which removes the header, gets no listener.
		if (tableHeader == null) {
			super.setTableHeader(tableHeader);
			return;
		}
		tableHeader.addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseClicked(MouseEvent e) {
		    	if (!(getModel() instanceof SortedModel)) return;
		    	if (e.getButton() == MouseEvent.BUTTON1) {
		            JTableHeader th = (JTableHeader) e.getSource();
		    		// define clicked column
		            int column = th.getTable().getColumnModel().getColumnIndexAtX(e.getX());
		            // The model index is stored so the sort still targets the right data after
		            // columns are moved.
		            column = th.getTable().convertColumnIndexToModel(column);
		            // clicking the sorted column again reverses the order
		            if (column >= 0)
		            	if (column == getSortedColumn()) {
		            		setDescent(!isDescent());
		            	}
	           		// Only the flip depends on column >= 0, so a click past the last column stores
	           		// -1 and still re-sorts; a newly chosen column keeps the current direction.
	           		setSortedColumn(column);
	           		th.repaint();
	           		resort();
		    	}
		    }
		});
		super.setTableHeader(tableHeader);
	}
	
	public void setSortedColumn(int sortedColumn) {
		this.sortedColumn = sortedColumn;
	}

	public int getSortedColumn() {
		return sortedColumn;
	}

	public void setDescent(boolean descent) {
		this.descent = descent;
	}

	public boolean isDescent() {
		return descent;
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		// JTable installs this header through setTableHeader, which also attaches the sort click
		// listener.
		return new SortedTableHeader(getColumnModel());
	}

	private class SortedTableHeader extends JTableHeaderExt {
		private static final long serialVersionUID = 1L;

		public SortedTableHeader(TableColumnModel columnModel) {
			super(columnModel);
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (getSortedColumn() >= 0) {
				// The stored model index is turned back into a view index to find where the header
				// cell is now.
				int column = getTable().convertColumnIndexToView(getSortedColumn());
				Rectangle r = getHeaderRect(column);
				Icon icon = isDescent() ? sortedDescIcon : sortedIcon;
				// Drawn 2 pixels in from the cell's right edge and centred vertically.
				icon.paintIcon(this, g, r.x+r.width-icon.getIconWidth()-2, r.height/2-icon.getIconHeight()/2);
			}
		}
	}

}
