/*
 * Keeps an ordered list of column settings and moves it to and from XML. store appends one
 * ColumnSettings element under the parent, with a settings child per entry carrying name, index,
 * width, label, visible and readonly attributes. load clears the list and rebuilds it, in document
 * order, from the first ColumnSettings element found under the parent.
 */
package and.dbcomp;

import and.properties.XMLStored;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Container to store list of ColumnSettings
 *
 */
public class ColumnsSettingsList implements XMLStored {
	private static final String READONLY = "readonly";
	private static final String VISIBLE = "visible";

	private static final String LABEL = "label";

	private static final String WIDTH = "width";

	private static final String INDEX = "index";

	private static final String NAME = "name";

	private static final String SETTINGS = "settings";

	private static final String COLUMNSETTINGS = "ColumnSettings";

	private ArrayList<ColumnSettings> columns;

	public ColumnsSettingsList() {
		columns = new ArrayList<ColumnSettings>();
	}

	public void addSettings(ColumnSettings columnSettings) {
		columns.add(columnSettings);
	}

	/**
	 * An index outside 0..getCountSettings()-1 throws IndexOutOfBoundsException, as does
	 * removeSettings.
	 */
	public ColumnSettings getSettingsAt(int i) {
		return columns.get(i);
	}

	public int getCountSettings() {
		return columns.size();
	}

	public ColumnSettings removeSettings(int i) {
		return columns.remove(i);
	}

	@Override
	public void store(Element parent) {
		Element node = parent.getOwnerDocument().createElement(COLUMNSETTINGS);
		Iterator<ColumnSettings> i = columns.iterator();
		while (i.hasNext()) {
			ColumnSettings settings = i.next();
			Element prop = parent.getOwnerDocument().createElement(SETTINGS);
			prop.setAttribute(NAME, settings.getName());
			// Numbers and booleans are written as their string form so that load can parse them
			// back.
			prop.setAttribute(INDEX, settings.getIndex() + ""); //$NON-NLS-1$
			prop.setAttribute(WIDTH, settings.getWidth() + ""); //$NON-NLS-1$
			prop.setAttribute(LABEL, settings.getLabel());
			prop.setAttribute(VISIBLE, settings.isVisible() + ""); //$NON-NLS-1$
			prop.setAttribute(READONLY, settings.isReadOnly() + ""); //$NON-NLS-1$
			node.appendChild(prop);
		}
		parent.appendChild(node);
	}

	@Override
	public void load(Element parent) {
		// The list is emptied before the lookup, so a parent with no saved block leaves the list
		// empty.
		columns.clear();
		// getElementsByTagName searches all descendants, not only direct children, and item(0) is
		// the first match in document order.
		NodeList nodes = parent.getElementsByTagName(COLUMNSETTINGS);
		if (nodes == null || nodes.getLength() == 0)
			return;
		Element node = (Element) nodes.item(0);
		NodeList props = node.getElementsByTagName(SETTINGS);
		for (int i = 0; i < props.getLength(); i++) {
			Element el = (Element) props.item(i);
			ColumnSettings settings = new ColumnSettings();
			settings.setName(el.getAttribute(NAME));
			// A missing attribute reads as an empty string, so a missing or non-numeric index or
			// width makes parseInt throw NumberFormatException, and the entries read before it
			// stay in the list.
			settings.setIndex(Integer.parseInt(el.getAttribute(INDEX)));
			settings.setWidth(Integer.parseInt(el.getAttribute(WIDTH)));
			settings.setLabel(el.getAttribute(LABEL));
			// Any value other than a case-insensitive "true", including a missing attribute, loads
			// as false.
			settings.setVisible(Boolean.parseBoolean(el.getAttribute(VISIBLE)));
			settings.setReadOnly(Boolean.parseBoolean(el.getAttribute(READONLY)));
			columns.add(settings);
		}
	}
}
