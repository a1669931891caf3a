/*
 * Flow-layout panel showing a list of labels, each either a LaTeX formula or a plain text label.
 * Entries are kept as TypedLabel objects. Every repaint removes all child components and adds back
 * each entry's cached component in list order, so each list change calls repaint and then
 * revalidate to show it. A formula line is written as "~size-formula", for example "~14-x^2".
 */
package and.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JFormulaPanel extends JPanel {
	public static final int FORMULA = 0;
	public static final int TEXT = 1;

	/**
	 * Created on first use by getLabelList.
	 */
	List<TypedLabel> labels;

	public JFormulaPanel() {
		super(new FlowLayout());
		setSize(100, 100);
	}
	
	public JFormulaPanel(String[] lines) {
		this();
		for (int i = 0; i < lines.length; i++) {
			// Each line must be non-empty; a leading '~' marks a formula.
			if (lines[i].charAt(0)=='~') 
				getLabelList().add(new TypedLabel(FORMULA, lines[i]));
			else
				getLabelList().add(new TypedLabel(TEXT, lines[i]));
		}
		repaint();
		revalidate();
	}
	
	@Override
	public void repaint() {
		// Cached components are reused, so rebuilding the children keeps each label object and
		// only resets their order.
		for (Component comp : getComponents()) {
			remove(comp);
		}
		for (TypedLabel tLabel : getLabelList()) {
			add(tLabel.getComponent());
		}
		super.repaint();
	}

	public void addLabel(int type, String text) {
		getLabelList().add(new TypedLabel(type, text));
		repaint();
		revalidate();
	}

	public void addLabel(String text) {
		getLabelList().add(new TypedLabel(text));
		repaint();
		revalidate();
	}

	public void insertLabel(int index, int type, String text) {
		getLabelList().add(index, new TypedLabel(type, text));
		repaint();
		revalidate();
	}

	public void insertLabel(int index, String text) {
		getLabelList().add(index, new TypedLabel(text));
		repaint();
		revalidate();
	}

	public void removeLabel(int index) {
		getLabelList().remove(index);
		repaint();
		revalidate();
	}

	public void updateLabel(int index, int type, String text) {
		// The entry is removed and then inserted at the same index, so the other entries keep
		// their positions.
		removeLabel(index);
		insertLabel(index, type, text);
		repaint();
	}

	public void updateLabel(int index, String text) {
		removeLabel(index);
		insertLabel(index, text);
		repaint();
	}

	private List<TypedLabel> getLabelList() {
		if (labels == null)
			labels = new ArrayList<>();
		return labels;
	}

	class TypedLabel {
		int type;
		int size;
		String text;
		Component comp;

		public TypedLabel(int type, String text) {
			this.type = type;
			if (type == FORMULA) {
				// Skips the first character and reads the size up to the first '-'; "~12-\alpha"
				// gives size 12 and formula \alpha, and text with no '-' makes substring throw.
				String sizeText = text.substring(1, text.indexOf('-'));
				size = Integer.parseInt(sizeText);
				text = text.substring(text.indexOf('-') + 1);
			}
			this.text = text;
		}

		/**
		 * Like the other constructor, but it picks the type from the leading '~'.
		 */
		public TypedLabel(String text) {
			if (text.charAt(0)=='~')
				type = FORMULA;
			else
				type = TEXT;
			if (type == FORMULA) {
				String sizeText = text.substring(1, text.indexOf('-'));
				size = Integer.parseInt(sizeText);
				text = text.substring(text.indexOf('-') + 1);
			}
			this.text = text;
		}

		public Component getComponent() {
			// Built on the first request and then reused, so later changes to text or size do not
			// reach the component.
			if (comp == null) {
				if (type == FORMULA)
					comp = new JFormulaLabel(text, size);
				else {
					if (text != null && !text.contains("<html>")) {
						// Wrapping in html tags makes the JLabel render the text as HTML.
						text = "<html>" + text + "</html>";
					}
					comp = new JLabel(text);
				}
			}
			return comp;
		}

		public int getType() {
			return type;
		}

		public String getText() {
			return text;
		}
	}
}
