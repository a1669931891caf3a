/*
 * store and load take the same parent, so settings round-trip.
 */
package and.properties;

import org.w3c.dom.Element;

/**
 * An object that stores its settings under a DOM element and reads them back.
 */
public interface XMLStored {
	void store(Element parent);

	void load(Element parent);
}
