/*
 * A DaoException subtype with no extra state; its four constructors pass message and cause
 * straight to DaoException.
 */
package and.dbcomp.dao;

public class ConcurrentVersionException extends DaoException {
	private static final long serialVersionUID = 1L;

	public ConcurrentVersionException() {
		super();
	}

	public ConcurrentVersionException(String message) {
		super(message);
	}

	public ConcurrentVersionException(Throwable cause) {
		super(cause);
	}

	public ConcurrentVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
