/*
 * Checks that a click on a Section's title label toggles it. The client panel hides and shows, the
 * title icon switches between the collapse and expanded icons, and each toggle notifies the
 * section listeners once.
 */
package and.swing.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

public class SectionTest {

	private static void clickTitle(Section section) {
		JLabel title = section.getTitleLabel();
		// The event goes straight to the label, so it is handled without a shown window.
		title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void titleClickCollapsesAndExpands() {
		Section section = new Section("Title", true);
		List<Boolean> states = new ArrayList<Boolean>();
		// Records isExpanded inside each event, so the list also shows that the state is already
		// updated when listeners run.
		section.addSectionListener(e -> states.add(section.isExpanded()));
		assertTrue(section.getClientPanel().isVisible());
		clickTitle(section);
		assertFalse(section.isExpanded());
		assertFalse(section.getClientPanel().isVisible());
		assertEquals(section.getCollapseIcon(), section.getTitleLabel().getIcon());
		clickTitle(section);
		assertTrue(section.getClientPanel().isVisible());
		assertEquals(section.getExpandedIcon(), section.getTitleLabel().getIcon());
		assertEquals("[false, true]", states.toString());
	}
}
