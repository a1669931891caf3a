/*
 * One text area instance paints every header cell, so each call resets the font, colours, border
 * and text before returning itself.
 */
package and.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that wraps a long title over several lines of the header's height.
 */
public class JTableHeaderRendererExt extends JTextArea implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public JTableHeaderRendererExt() {
		// Word wrapping breaks long titles between words; setting it opaque makes the header
		// background show.
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		JTableHeader header = table != null ? table.getTableHeader() : null;
		// Without a table or a header, the colours from the previous call remain.
		if (header != null) {
			setFont(header.getFont());
			setForeground(header.getForeground());
			setBackground(header.getBackground());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder")); //$NON-NLS-1$
		setText(value == null ? "" : value.toString()); //$NON-NLS-1$
		return this;
	}
}
