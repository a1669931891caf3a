/*
 * Listener consulted with a ClosingTabEvent before a tab closes.
 */
package and.swing;

import java.util.EventListener;

public interface ClosingTabListener extends EventListener {
	/**
	 * false keeps the tab open.
	 */
	boolean closingTab(ClosingTabEvent e);
}
