/*
 * Callback that DbSource.disconnect calls on every registered listener.
 */
package and.dbcomp;

import java.util.EventListener;

/**
 * Told by DbSource when its connection is closed.
 */
public interface ConnectionListener extends EventListener {
	void connectionClose(ConnectionEvent e);
}
