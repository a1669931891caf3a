/*
 * Tests FilterFieldListener by feeding it KEY_TYPED events directly, and tests JCellComboBox's
 * fixed width, which holds even when setBounds asks for less.
 */
package and.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import org.junit.Test;

public class FieldControlsTest {

	/**
	 * Calls keyTyped directly, with no event dispatch, and returns the event so its consumed flag
	 * and key char can be checked.
	 */
	private static KeyEvent typed(FilterFieldListener listener, char ch) {
		KeyEvent e = new KeyEvent(new JTextField(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch);
		listener.keyTyped(e);
		return e;
	}

	@Test
	public void filterPassesItsCharactersAndTurnsCommaIntoPoint() {
		FilterFieldListener hex = new FilterFieldListener() {
			@Override
			protected char[] getChars() {
				return "0123456789abcdef".toCharArray();
			}
		};
		assertFalse(typed(hex, 'e').isConsumed());
		KeyEvent dropped = typed(hex, 'g');
		assertTrue(dropped.isConsumed());
		// A refused character is both consumed and replaced by char 0.
		assertEquals(0, dropped.getKeyChar());
		assertEquals('.', typed(hex, ',').getKeyChar());
		// Newline passes even though the filter's characters lack it. A listener that does not
		// override getChars passes everything.
		assertFalse(typed(hex, '\n').isConsumed());
		assertFalse(typed(new FilterFieldListener(), 'g').isConsumed());
	}

	@Test
	public void comboBoxKeepsItsFixedWidth() {
		JCellComboBox fixed = new JCellComboBox(120);
		fixed.setBounds(0, 0, 40, 20);
		assertEquals(120, fixed.getWidth());
		JCellComboBox free = new JCellComboBox(0);
		free.setBounds(0, 0, 40, 20);
		assertEquals(40, free.getWidth());
	}
}
