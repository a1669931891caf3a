/*
 * Lazily created shared handler that logs each error to standard error and shows it in a modal
 * error box.
 */
package and.swing;

import and.util.ErrorHandler;

import javax.swing.JOptionPane;

/**
 * Prints the error and shows it in a modal message box.
 */
public class DefaultErrorHandler implements ErrorHandler {
	private static DefaultErrorHandler instance;

	public static DefaultErrorHandler getInstance() {
		if (instance == null)
			instance = new DefaultErrorHandler();
		return instance;
	}

	@Override
	public void showError(Throwable e) {
		e.printStackTrace();
		// When there is no message, the exception's toString, which at least names its class, is
		// shown instead.
		showMessage(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public void showError(String message) {
		System.err.println(message);
		showMessage(message);
	}

	private void showMessage(String message) {
		JOptionPane.showMessageDialog(null, message, "Ошибка", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
	}
}
