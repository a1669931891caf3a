/*
 * Event that names by index the tab about to close; ClosingTabListener.closingTab receives it.
 */
package and.swing;

import java.util.EventObject;

public class ClosingTabEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private int index;

	public ClosingTabEvent(Object source, int index) {
		super(source);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
