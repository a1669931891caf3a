/*
 * Event that carries nothing but its source object.
 */
package and.dbcomp;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ConnectionEvent(Object source) {
		super(source);
	}
}
