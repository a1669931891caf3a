/*
 * The bundle is loaded once in the constructor, so a missing bundle fails there; BaseAction relies
 * on the key fallback.
 */
package and.properties;

import java.util.ResourceBundle;

/**
 * The texts of one ResourceBundle. A key the bundle lacks is given back as it is.
 */
public class Resources {
	private ResourceBundle bundle;

	public Resources(String baseName) {
		bundle = ResourceBundle.getBundle(baseName);
	}

	public String getString(String key) {
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
