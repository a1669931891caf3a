/*
 * Label that shows a LaTeX formula as an icon built with JLaTeXMath. Changing the text or the size
 * rebuilds the icon, sets it on the label, and lays out and repaints. The label also listens for
 * "formulaSize" property changes, so an outside source can resize it.
 */
package and.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;

public class JFormulaLabel extends JLabel implements PropertyChangeListener {
	private int formulaSize;
	private int defaultSize;
	private String text;
	private static final long serialVersionUID = 711916259923324666L;
    TeXIcon icon;
    
    public JFormulaLabel(String caption) {
    	this(caption, 12);
    }
    
    public JFormulaLabel(String text, int size) {
		// Only the constructor turns '*' into a times sign, so "a*b" becomes "a\times b";
		// setFormula keeps its text as given.
		this.text = text.replace("*", "\\times ");
		this.defaultSize = size;
		// This also draws the first icon, so text must be set before it.
		setFormulaSize(size);
	}

    private void formView() {
    	TeXFormula formula = new TeXFormula(getFormula());
    	// Display style is used, and the point size comes from formulaSize.
    	icon = formula.new TeXIconBuilder().setStyle(TeXConstants.STYLE_DISPLAY).setSize(getFormulaSize()).build();
    	setIcon(icon);
    	revalidate();
    	repaint();
    }
    
	@Override
	public TeXIcon getIcon() {
		return icon;
	}
	
	public int getFormulaSize() {
		return formulaSize;
	}
	
	public void setFormulaSize(int size) {
		this.formulaSize = size;
    	formView();
	}

	public String getFormula() {
		return text;
	}

	public void setFormula(String formula) {
		this.text = formula;
    	formView();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("formulaSize")) {
        	if (evt.getNewValue() != evt.getOldValue()) {
        		int size;
        		try {
        			// The new value's text is parsed, so both the Integer 14 and the string "14"
        			// work; a non-number falls back to the constructor's size.
        			size = Integer.parseInt(evt.getNewValue().toString());
        		} catch (NumberFormatException e) {
        			size = defaultSize;
        		}
        		setFormulaSize(size);

        	}
        }
	}
}
