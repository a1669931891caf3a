/*
 * Checked exception of the DAO layer; its four constructors match Exception's, and LicensesDAO
 * wraps SQLException and IOException in it with the cause kept.
 */
package and.dbcomp.dao;

/**
 * The one checked exception of the DAO layer; it wraps the JDBC and lookup failures.
 */
public class DaoException extends Exception {
	private static final long serialVersionUID = 1L;

	public DaoException() {
		super();
	}

	public DaoException(String message) {
		super(message);
	}

	public DaoException(Throwable cause) {
		super(cause);
	}

	public DaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
