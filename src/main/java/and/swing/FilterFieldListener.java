/*
 * Key listener that filters characters typed into a field. When getChars returns a non-empty list,
 * listed characters pass unchanged. Among the others, tab, enter and the arrow key codes pass, a
 * comma is turned into a period, and anything else is blanked and consumed. With the default empty
 * list, every character passes, so subclasses supply the allowed set by overriding getChars.
 */
package and.swing;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class FilterFieldListener implements KeyListener {
    /**
     * Empty, so the base class lets every key through.
     */
    private static final char[] CHARS = new char[]{};

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    protected char[] getChars() {
    	return CHARS;
    }
    
    public void keyTyped(KeyEvent e) {
        boolean find = false;
        if (getChars().length > 0) {
	        for (int i = 0; i < getChars().length; i++)
	        	if (e.getKeyChar() == getChars()[i]) {
	        		find = true;
	        		break;
	        	}
        } else {
        	find = true;
        }
        if (!find)
        	switch (e.getKeyChar()) {
            case KeyEvent.VK_TAB:
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
                break;
            case ',':
                e.setKeyChar('.');
                break;
            default:
                {
                    e.setKeyChar((char) 0);
                    e.consume();
                    break;
                }
        }
    }
}
