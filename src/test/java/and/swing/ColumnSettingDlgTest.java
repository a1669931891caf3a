/*
 * Drives the column settings dialog of a JTableExt from start to finish. Each test shows a
 * three-column table in a frame, opens the dialog through the header's right-click popup, clears
 * the first column's check box and closes the dialog with one of its buttons. untickFirstAndPress
 * does these shared steps on the Swing event thread, and the test thread polls for the dialog
 * because the menu click opens it asynchronously. Each test then checks whether the column's
 * visibility and the visible column count changed.
 */
package and.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ColumnSettingDlgTest {
	private JFrame frame;
	private JTableExt table;

	@Before
	public void showTable() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			table = new JTableExt(new DefaultTableModel(new Object[] { "A", "B", "C" }, 2));
			frame = new JFrame();
			frame.getContentPane().add(new JScrollPane(table));
			frame.pack();
			frame.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Walks the component tree depth first and keeps check boxes and buttons whose class is
	 * exactly JButton, so subclasses of JButton are skipped. The list follows tree order, which
	 * puts the first column's check box at index 0.
	 */
	private static void collect(Container c, List<AbstractButton> buttons) {
		for (Component child : c.getComponents()) {
			if (child instanceof JCheckBox || child.getClass() == JButton.class)
				buttons.add((AbstractButton) child);
			if (child instanceof Container)
				collect((Container) child, buttons);
		}
	}

	/** Opens the dialog from the header's popup, unticks the first column and presses button. */
	private void untickFirstAndPress(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTableHeader header = table.getTableHeader();
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false,
					MouseEvent.BUTTON3));
		});
		// This uses invokeLater, not invokeAndWait: a modal dialog would block doClick until the
		// dialog closes, so the test thread must stay free to find and press the dialog's buttons.
		SwingUtilities.invokeLater(() -> {
			// The popup opened by the right click is the first element of the menu selection path,
			// and its first item is the one that opens the dialog.
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			JMenuItem item = (JMenuItem) menu.getComponent(0);
			assertEquals("Настройка колонок", item.getText());
			item.doClick();
		});
		ColumnSettingDlg dialog = null;
		// Polls up to 100 times at 50 ms intervals, about five seconds in all, for a showing
		// ColumnSettingDlg. If none appears, dialog stays null and the following lines fail.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof ColumnSettingDlg && w.isShowing())
					dialog = (ColumnSettingDlg) w;
		}
		final ColumnSettingDlg shown = dialog;
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		collect(shown.getContentPane(), buttons);
		SwingUtilities.invokeAndWait(() -> {
			// Five buttons means three column check boxes, one per column, plus two plain buttons.
			assertEquals(5, buttons.size());
			assertTrue(buttons.get(0) instanceof JCheckBox);
			assertEquals("A", buttons.get(0).getText());
			buttons.get(0).setSelected(false);
			for (AbstractButton b : buttons)
				if (b.getText().equals(button))
					b.doClick();
		});
		// Either button must close the dialog.
		SwingUtilities.invokeAndWait(() -> assertFalse(shown.isShowing()));
	}

	@Test
	public void okHidesTheUntickedColumn() throws Exception {
		untickFirstAndPress("OK");
		assertFalse(table.isColumnVisible(0));
		// A hidden column no longer counts among the columns the table reports.
		assertEquals(2, table.getColumnCount());
	}

	@Test
	public void cancelChangesNothing() throws Exception {
		untickFirstAndPress("Отмена");
		assertTrue(table.isColumnVisible(0));
		assertEquals(3, table.getColumnCount());
	}
}
