/*
 * Static helper that builds an edit context menu bound to one text component.
 */
package and.swing;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class TextField {

	/**
	 * Cut, copy, paste and select all on the given component.
	 */
	public static JPopupMenu createPopupMenu(final JTextComponent text) {
		JPopupMenu menu = new JPopupMenu();
		// Each method reference binds this component, so the menu acts only on it; cut and paste
		// go through the system clipboard.
		menu.add(createItem("Вырезать", text::cut)); //$NON-NLS-1$
		menu.add(createItem("Копировать", text::copy)); //$NON-NLS-1$
		menu.add(createItem("Вставить", text::paste)); //$NON-NLS-1$
		menu.addSeparator();
		menu.add(createItem("Выделить все", text::selectAll)); //$NON-NLS-1$
		return menu;
	}

	private static JMenuItem createItem(String caption, final Runnable action) {
		JMenuItem item = new JMenuItem(caption);
		item.addActionListener(e -> action.run());
		return item;
	}
}
