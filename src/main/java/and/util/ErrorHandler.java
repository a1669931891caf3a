/*
 * Implemented by DefaultErrorHandler; the tests pass a list's add method instead.
 */
package and.util;

/**
 * Shows an error to the user, or wherever the handler sends it.
 */
public interface ErrorHandler {
	void showError(Throwable e);
}
