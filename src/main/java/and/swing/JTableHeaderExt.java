/*
 * Keeps tooltip texts for header columns keyed by model index and shows the one under the mouse,
 * falling back to the header's general tooltip.
 */
package and.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class JTableHeaderExt extends JTableHeader
{
	private static final long serialVersionUID = 1L;
	private Map<Integer, String> toolTips;
	
	public JTableHeaderExt(TableColumnModel columnModel) {
		super(columnModel);
	}
	
	public void setToolTipText(final Integer column, final String toolTip)
	{
		if (toolTips == null)
			toolTips = new HashMap<Integer, String>();
		toolTips.put(column, toolTip);
	}
	
	public String getToolTipText(final MouseEvent event) {
		if (toolTips == null || toolTips.size() <= 0)
			return super.getToolTipText(event);
	    final Point p = event.getPoint();
	    final int column;
	
	    if ((column = columnAtPoint(p)) != -1) {
	    	String tip = getToolTipText(column);
	    	if (tip != null)
	    		return tip;
	    }
	    return getToolTipText();
	}
	
	/**
	 * The column is a view index; it is converted to a model index, so a tip follows its column
	 * when columns are moved. For example, model column 2 shown first is found with 0.
	 */
	public String getToolTipText(int column)
	{
		if (toolTips == null || toolTips.size() <= 0)
			return null;
		//ищем по модельному индексу
		if (table != null) {
			column = table.convertColumnIndexToModel(column);
		}
		return toolTips.get(column);
	}
}
