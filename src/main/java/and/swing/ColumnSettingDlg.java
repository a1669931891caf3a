/*
 * Builds one check box per column, hidden columns included, ticked from the table's current
 * visibility, and writes every box back only when OK is pressed. Because the dialog is modal,
 * showing it blocks until dispose; the caller then reads isOk to learn whether anything was
 * applied.
 */
package and.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Modal dialog with one check box a column of the table; OK shows and hides the columns as
 * ticked, Cancel changes nothing.
 */
public class ColumnSettingDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays false after Cancel or after the window is closed.
	 */
	private boolean ok;

	public ColumnSettingDlg(Frame owner, final JTableExt table) {
		super(owner, "Настройка колонок", true); //$NON-NLS-1$
		TableColumnModel cm = table.getColumnModel();
		// With a TableColumnModelExt the full list keeps hidden columns in the dialog; box i is
		// then passed as index i to the table's visibility methods.
		List<TableColumn> full = Collections.list(cm instanceof TableColumnModelExt
				? ((TableColumnModelExt) cm).getFullColumns() : cm.getColumns());
		final JCheckBox[] boxes = new JCheckBox[full.size()];
		JPanel columns = new JPanel(new GridLayout(0, 1));
		columns.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		for (int i = 0; i < boxes.length; i++) {
			// A null header value gives the caption "null".
			boxes[i] = new JCheckBox(String.valueOf(full.get(i).getHeaderValue()), table.isColumnVisible(i));
			columns.add(boxes[i]);
		}
		JButton okButton = new JButton("OK"); //$NON-NLS-1$
		okButton.addActionListener(e -> {
			for (int i = 0; i < boxes.length; i++)
				table.setColumnVisible(i, boxes[i].isSelected());
			ok = true;
			dispose();
		});
		JButton cancelButton = new JButton("Отмена"); //$NON-NLS-1$
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(new JScrollPane(columns), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean isOk() {
		return ok;
	}
}
