/*
 * Caps the text at a fixed length while the user types.
 */
package and.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Stops typing into a text component once its text holds length characters. Selected text, which
 * the typed character replaces, does not count.
 */
public class LengthKeyListener extends KeyAdapter {
	private int length;

	public LengthKeyListener(int length) {
		this.length = length;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// Control characters such as backspace pass, so the text can still be shortened.
		if (!(e.getSource() instanceof JTextComponent) || Character.isISOControl(e.getKeyChar()))
			return;
		JTextComponent text = (JTextComponent) e.getSource();
		int selected = text.getSelectionEnd() - text.getSelectionStart();
		// With length 5 and "abcde" in the field, a typed key is consumed; with two characters
		// selected, 5 - 2 = 3 < 5 and the key goes through.
		if (text.getDocument().getLength() - selected >= length)
			e.consume();
	}
}
