/*
 * Covers JFormulaLabel, which renders a formula string as an icon at a given size, and
 * JFormulaPanel, which holds a row of such labels mixed with plain HTML labels. The first two
 * tests work on components that are never shown. The last one shows the panel in a frame to check
 * that a label added later gets laid out.
 */
package and.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Robot;
import java.beans.PropertyChangeEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JFormulaTest {

	@Test
	public void formulaBecomesAnIconAndFollowsTheSize() {
		JFormulaLabel label = new JFormulaLabel("2*x^2", 12);
		// The formula is rewritten on the way in: the multiplication sign becomes \times.
		assertEquals("2\\times x^2", label.getFormula());
		int width = label.getIcon().getIconWidth();
		// A formulaSize property change carries the new size as a string; "24" is parsed and a
		// wider icon is rendered.
		label.propertyChange(new PropertyChangeEvent(this, "formulaSize", 12, "24"));
		assertEquals(24, label.getFormulaSize());
		assertTrue(label.getIcon().getIconWidth() > width);
		// A value that is not a number makes the size 12 again, and the icon returns to its first
		// width.
		label.propertyChange(new PropertyChangeEvent(this, "formulaSize", 24, "big"));
		assertEquals(12, label.getFormulaSize());
		assertEquals(width, label.getIcon().getIconWidth());
	}

	@Test
	public void panelMakesFormulaAndTextLabels() {
		// A "~14-" prefix sets the formula size to 14 and is stripped from the formula. Text
		// without a prefix becomes an HTML label.
		JFormulaPanel panel = new JFormulaPanel(new String[] { "~14-x^2", "plain" });
		Component[] comps = panel.getComponents();
		assertEquals(14, ((JFormulaLabel) comps[0]).getFormulaSize());
		assertEquals("x^2", ((JFormulaLabel) comps[0]).getFormula());
		assertEquals("<html>plain</html>", ((JLabel) comps[1]).getText());

		// Trace: [x^2, plain] becomes [x^2, plain, y], then [first, x^2, plain, y], then [first, z
		// at size 16, plain, y], and finally [first, z, y] once index 2 is removed.
		panel.addLabel("~10-y");
		panel.insertLabel(0, JFormulaPanel.TEXT, "first");
		panel.updateLabel(1, "~16-z");
		panel.removeLabel(2);
		comps = panel.getComponents();
		assertEquals(3, comps.length);
		assertEquals("<html>first</html>", ((JLabel) comps[0]).getText());
		assertEquals(16, ((JFormulaLabel) comps[1]).getFormulaSize());
		assertEquals("y", ((JFormulaLabel) comps[2]).getFormula());
	}

	@Test
	public void labelAddedToAShownPanelIsLaidOut() throws Exception {
		JFormulaPanel panel = new JFormulaPanel(new String[] { "plain" });
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(panel);
				frame.setSize(300, 100);
				frame.setVisible(true);
			});
			SwingUtilities.invokeAndWait(() -> panel.addLabel("more"));
			// waitForIdle lets the layout queued by addLabel finish before the new label's width
			// is read.
			new Robot().waitForIdle();
			assertTrue(panel.getComponent(1).getWidth() > 0);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
