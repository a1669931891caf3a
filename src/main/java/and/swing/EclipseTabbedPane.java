/*
 * Tabbed pane with scrolling tabs, drawn by a UI class registered in UIManager under its own ID.
 * It keeps a flag for whether tabs may be closed and a list of closing-tab listeners. closingTab
 * asks those listeners whether a tab may close, and any one of them can refuse.
 */
package and.swing;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class EclipseTabbedPane extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	
	static {
		// Runs when the class loads, before any constructor asks UIManager for the delegate
		// matching getUIClassID.
		UIManager.put("EclipseTabbedPaneUI", "and.swing.plaf.ClosedTabbedPaneUI");
	}

	private static final String uiClassID = "EclipseTabbedPaneUI";
	private boolean canCloseTab = true;
	
	public EclipseTabbedPane() {
		super();
		setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	}

    @Override
	public String getUIClassID() {
		return uiClassID;
	}
	
    /**
     * The index is not looked at; every tab gets the pane-wide flag.
     */
    public boolean canCloseTab(int tabIndex) {
    	return isCanCloseTab();
    }

	public void setCanCloseTab(boolean canCloseTab) {
		this.canCloseTab = canCloseTab;
	}
	
	public boolean isCanCloseTab() {
		return canCloseTab;
	}

    public void addClosingTabListener(ClosingTabListener x) {
        listenerList.add(ClosingTabListener.class, x);
    }
    
    public void removeClosingTabListener(ClosingTabListener x) {
        listenerList.remove(ClosingTabListener.class, x);
    }
    
    public boolean closingTab(int index) {
    	return fireClosingTab(index);
    }
    
    /**
     * Returns false as soon as one listener refuses, and true when all agree or none are
     * registered.
     */
    protected boolean fireClosingTab(int index) {
        Object[] listeners = listenerList.getListenerList();
        ClosingTabEvent closingTabEvent = null;
        
        // listenerList stores class/listener pairs, so the walk steps by two from the most
        // recently added pair.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ClosingTabListener.class) {
                // One event is made, only when a matching listener exists, and is shared by all of
                // them.
                if (closingTabEvent == null)
                	closingTabEvent = new ClosingTabEvent(this, index);
                if (!((ClosingTabListener)listeners[i + 1]).closingTab(closingTabEvent))
                	return false;
            }
        }
        return true;
    }

}
