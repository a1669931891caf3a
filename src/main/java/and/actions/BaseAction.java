/*
 * Base for Swing actions whose displayed caption comes from the subclass's Resources.
 */
package and.actions;

import and.properties.Resources;

import javax.swing.AbstractAction;

/**
 * An action whose caption is its name looked up in getResource(), or the name itself when there
 * are no resources.
 */
public abstract class BaseAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public BaseAction(String name) {
		super(name);
		// getResource runs inside this constructor, before the subclass's field initializers, so
		// it must not rely on them.
		if (getResource() != null)
			setCaption(getResource().getString(name));
	}

	public abstract Resources getResource();

	public void setCaption(String caption) {
		putValue(NAME, caption);
	}
}
