/*
 * Gives FilterFieldListener its set of allowed characters: the ten digits, the point and the minus
 * sign.
 */
package and.swing;

/**
 * Lets only the characters of a number through; a comma becomes a point.
 */
public class NumericFieldListener extends FilterFieldListener {
	private static final char[] CHARS = "0123456789.-".toCharArray(); //$NON-NLS-1$

	@Override
	protected char[] getChars() {
		return CHARS;
	}
}
