/*
 * Checks closing and dragging of tabs in EclipseTabbedPane by dispatching synthetic mouse events
 * straight to the pane on the event thread. Each test starts with three labelled tabs in a visible
 * 500 by 200 frame, so the tab bounds reported by the UI are real. clickClose aims at the close
 * icon of one tab, and drag replays a move, press, drag and release sequence from one tab to
 * another.
 */
package and.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import and.swing.plaf.ClosedTabbedPaneUI;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EclipseTabbedPaneTest {
	private JFrame frame;
	private EclipseTabbedPane pane;

	@Before
	public void showPane() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			pane = new EclipseTabbedPane();
			for (String title : new String[] { "one", "two", "three" })
				pane.addTab(title, new JLabel(title));
			frame = new JFrame();
			frame.getContentPane().add(pane);
			frame.setSize(500, 200);
			frame.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * dispatchEvent delivers the event to the pane's listeners synchronously. Button 1 and a click
	 * count of 1 are always used.
	 */
	private void dispatch(int id, int x, int y, int modifiers) {
		pane.dispatchEvent(new MouseEvent(pane, id, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A point inside the close icon of the tab: 6 px from the tab's right and top edges. */
	private void clickClose(int index) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Rectangle r = pane.getUI().getTabBounds(pane, index);
			// The x is r.x + r.width - 14 and the y is 8 below the top. For a tab at x 10 with
			// width 60, the click lands at (56, r.y + 8).
			dispatch(MouseEvent.MOUSE_CLICKED, r.x + r.width - 6 - 8, r.y + 8, 0);
		});
	}

	@Test
	public void closeAreaClosesATabUnlessVetoed() throws Exception {
		assertTrue(pane.getUI() instanceof ClosedTabbedPaneUI);
		// The listener returns false for index 0, so closing the first tab is vetoed while the
		// other tabs may close.
		pane.addClosingTabListener(e -> e.getIndex() != 0);
		clickClose(0);
		assertEquals(3, pane.getTabCount());
		// Index 1 is tab "two"; once it closes, "three" moves to index 1.
		clickClose(1);
		assertEquals(2, pane.getTabCount());
		assertEquals("three", pane.getTitleAt(1));

		// With closing turned off, a click on the close area leaves the tabs alone even though no
		// listener vetoes it.
		pane.setCanCloseTab(false);
		clickClose(1);
		assertEquals(2, pane.getTabCount());
	}

	/** Moves over the tab, presses it and releases it over the other tab. */
	private void drag(int from, int to) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Rectangle pressed = pane.getUI().getTabBounds(pane, from);
			Rectangle released = pane.getUI().getTabBounds(pane, to);
			// one task, so no real pointer event moves the rollover tab in between
			dispatch(MouseEvent.MOUSE_MOVED, pressed.x + 4, pressed.y + 4, 0);
			dispatch(MouseEvent.MOUSE_PRESSED, pressed.x + 4, pressed.y + 4, InputEvent.BUTTON1_DOWN_MASK);
			dispatch(MouseEvent.MOUSE_DRAGGED, released.x + 4, released.y + 4, InputEvent.BUTTON1_DOWN_MASK);
			dispatch(MouseEvent.MOUSE_RELEASED, released.x + 4, released.y + 4, 0);
		});
	}

	@Test
	public void draggingMovesATab() throws Exception {
		// Moving tab 0 to index 2 gives two, three, one, and the moved tab stays selected at its
		// new index.
		drag(0, 2);
		assertEquals("two", pane.getTitleAt(0));
		assertEquals("one", pane.getTitleAt(2));
		assertEquals(2, pane.getSelectedIndex());
		// the last tab, now selected, goes to the first place
		drag(2, 0);
		assertEquals("one", pane.getTitleAt(0));
		assertEquals("two", pane.getTitleAt(1));
		assertEquals(0, pane.getSelectedIndex());
	}
}
