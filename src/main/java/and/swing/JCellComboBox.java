/*
 * Combo box whose nonzero constructor width replaces any width given to setBounds, while a width
 * of 0 keeps the width the caller passes.
 */
package and.swing;

import javax.swing.JComboBox;

public class JCellComboBox extends JComboBox {
	private static final long serialVersionUID = 1L;
	private int width;

	public JCellComboBox(int width) {
		super();
		this.width = width;
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		if (this.width != 0)
			width = this.width;
		super.setBounds(x, y, width, height);
	}
}
