/*
 * Builds ten Swing actions that move through, edit, apply, cancel and close the ResultSetModel
 * behind a JTable, plus a toolbar showing them beside a progress panel. Each action sends its id
 * to actionNavigator: moves are made by sending synthetic key presses to the table, while edits
 * call the model directly. The instance is also an ActionListener for fetch events, which show,
 * advance and remove a progress bar. The TABLE_ constants double as indices into the action list,
 * and the ACTION_ bit flags pick which groups createToolBar(int) adds.
 */
package and.dbcomp.actions;

import and.actions.BaseAction;
import and.dbcomp.ResultSetModel;
import and.properties.Resources;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Standard actions to navigate a table and apply/cancel updates and
 * support the ProgressBar in toolBar 
 * Table should have ResultSetModel model.  
 *
 */
public class TableActions implements ActionListener {
	/**
	 * These ids are also list positions: createActions inserts each action at its own id, so the
	 * values must run without gaps from 0.
	 */
	public static final int TABLE_FIRST = 0;
	public static final int TABLE_PRIOR = 1;
	public static final int TABLE_NEXT = 2;
	public static final int TABLE_LAST = 3;
	public static final int TABLE_INSERT = 4;
	public static final int TABLE_DELETE = 5;
	public static final int TABLE_REVERT = 6;
	public static final int TABLE_APPLY = 7;
	public static final int TABLE_CANCEL = 8;
	public static final int TABLE_CLOSE = 9;

	/**
	 * Bit flags that can be OR-ed; for example ACTION_NAVIGATE | ACTION_TABLE_APPLY (0x5) gives
	 * the four move buttons plus apply and cancel.
	 */
	public static final int ACTION_NAVIGATE = 0x1;
	public static final int ACTION_ROW_EDIT = 0x2;
	public static final int ACTION_TABLE_APPLY = 0x4;
	public static final int ACTION_TABLE_CLOSE = 0x8;
	public static final int ACTION_TABLE_EXPORT = 0x10;

	/**
	 * Button action that hands its id to the enclosing instance's actionNavigator, shows any
	 * SQLException in a dialog, and gives focus back to the table after the click.
	 */
	private class TableAction extends BaseAction {
		private static final long serialVersionUID = 1L;

		private int id;

		public TableAction(String name, int id) {
			super(name);
			this.id = id;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				actionNavigator(id);
			} catch (SQLException e1) {
				showException(e1);
			}
			getTable().requestFocus();
		}

		@Override
		public Resources getResource() {
			return resource;
		}

	}

	private ArrayList<TableAction> actions;
	private JTable table;
	/**
	 * Static, so the latest constructor call or setResource changes the resources returned by the
	 * actions of every instance.
	 */
	private static Resources resource;
	private JPanel progressPanel;
	private JToolBar toolBar;
	private JProgressBar progressBar;

	public TableActions(Resources resource, JTable table) {
		TableActions.resource = resource;
		this.table = table;
		createActions();
	}

	public static void setResource(Resources resource) {
		TableActions.resource = resource;
	}

	public JTable getTable() {
		return table;
	}

	public void setTable(JTable table) {
		this.table = table;
	}

	public Action getActionAt(int id) {
		return actions.get(id);
	}

	/**
	 * Built only once: later calls of either overload return the same bar and ignore any flag.
	 * Every action starts disabled until setEnabled(true) is called.
	 */
	public JToolBar createToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.add(getActionAt(TABLE_FIRST));
			toolBar.add(getActionAt(TABLE_PRIOR));
			toolBar.add(getActionAt(TABLE_NEXT));
			toolBar.add(getActionAt(TABLE_LAST));
			toolBar.addSeparator();
			toolBar.add(getActionAt(TABLE_INSERT));
			toolBar.add(getActionAt(TABLE_DELETE));
			toolBar.add(getActionAt(TABLE_REVERT));
			toolBar.addSeparator();
			toolBar.add(getActionAt(TABLE_APPLY));
			toolBar.add(getActionAt(TABLE_CANCEL));
			toolBar.addSeparator();
			toolBar.add(getActionAt(TABLE_CLOSE));
			toolBar.add(new JSeparator(SwingConstants.VERTICAL));
			toolBar.add(getProgressPanel());
			setEnabled(false);
		}
		return toolBar;
	}

	/**
	 * Example: flag 0x3 adds the navigation and row-edit groups, each followed by a separator,
	 * then the vertical separator and progress panel that every bar gets.
	 */
	public JToolBar createToolBar(int flag) {
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			if ((flag & ACTION_NAVIGATE) != 0) {
				toolBar.add(getActionAt(TABLE_FIRST));
				toolBar.add(getActionAt(TABLE_PRIOR));
				toolBar.add(getActionAt(TABLE_NEXT));
				toolBar.add(getActionAt(TABLE_LAST));
				toolBar.addSeparator();
			}
			if ((flag & ACTION_ROW_EDIT) != 0) {
				toolBar.add(getActionAt(TABLE_INSERT));
				toolBar.add(getActionAt(TABLE_DELETE));
				toolBar.add(getActionAt(TABLE_REVERT));
				toolBar.addSeparator();
			}
			if ((flag & ACTION_TABLE_APPLY) != 0) {
				toolBar.add(getActionAt(TABLE_APPLY));
				toolBar.add(getActionAt(TABLE_CANCEL));
				toolBar.addSeparator();
			}
			if ((flag & ACTION_TABLE_CLOSE) != 0) {
				toolBar.add(getActionAt(TABLE_CLOSE));
			}
			toolBar.add(new JSeparator(SwingConstants.VERTICAL));
			toolBar.add(getProgressPanel());
			setEnabled(false);
		}
		return toolBar;
	}

	private JPanel getProgressPanel() {
		if (progressPanel == null) {
			progressPanel = new JPanel(new BorderLayout());
		}
		return progressPanel;
	}

	/**
	 * Casts the table's current model, so a model that is not a ResultSetModel throws
	 * ClassCastException.
	 */
	private ResultSetModel getDataSet() {
		return (ResultSetModel) table.getModel();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// progress event ids: start, increment, end
		switch (e.getID()) {
		// Any other id is ignored.
		case ResultSetModel.START_FETCH:
			startProgress();
			break;
		case ResultSetModel.FETCH_ROW:
			incProgress();
			break;
		case ResultSetModel.END_FETCH:
			endProgress();
			break;
		}
	}

	/**
	 * The model's row count becomes the bar maximum, and a negative count switches the bar to
	 * indeterminate mode; a new bar is created on each call and placed in the panel centre.
	 */
	private void startProgress() {
		int maxRow = -1;
		if (getDataSet() != null)
			maxRow = getDataSet().getRowCount();
		getProgressPanel().setVisible(true);
		progressBar = new JProgressBar();
		if (maxRow >= 0)
			progressBar.setMaximum(maxRow);
		else
			progressBar.setIndeterminate(true);
		progressBar.setStringPainted(true);
		getProgressPanel().add(progressBar, BorderLayout.CENTER);
	}

	/**
	 * Starts the bar lazily when a row event arrives before a start event; the value and the label
	 * both show the model's loaded row count, e.g. 250 against a maximum of 1000.
	 */
	private void incProgress() {
		if (progressBar == null)
			startProgress();
		if (getDataSet() != null) {
			progressBar.setValue(getDataSet().getLoadedRow());
			progressBar.setString(getDataSet().getLoadedRow() + ""); //$NON-NLS-1$
		}
	}

	/**
	 * Does nothing when no bar is showing; otherwise it removes the bar and hides the panel until
	 * the next start.
	 */
	private void endProgress() {
		if (progressBar == null)
			return;
		getProgressPanel().remove(progressBar);
		progressBar = null;
		getProgressPanel().setVisible(false);
	}

	private void createActions() {
		actions = new ArrayList<TableAction>();
		// Each action gets its name string through BaseAction and is inserted at the index equal
		// to its id, so getActionAt(id) finds it.
		actions.add(TABLE_FIRST, new TableAction("row_first", TABLE_FIRST)); //$NON-NLS-1$
		actions.add(TABLE_PRIOR, new TableAction("row_prior", TABLE_PRIOR)); //$NON-NLS-1$
		actions.add(TABLE_NEXT, new TableAction("row_next", TABLE_NEXT)); //$NON-NLS-1$
		actions.add(TABLE_LAST, new TableAction("row_last", TABLE_LAST)); //$NON-NLS-1$
		actions.add(TABLE_INSERT, new TableAction("row_insert", TABLE_INSERT)); //$NON-NLS-1$
		actions.add(TABLE_DELETE, new TableAction("row_delete", TABLE_DELETE)); //$NON-NLS-1$
		actions.add(TABLE_REVERT, new TableAction("row_revert", TABLE_REVERT)); //$NON-NLS-1$
		actions.add(TABLE_APPLY, new TableAction("table_apply", TABLE_APPLY)); //$NON-NLS-1$
		actions.add(TABLE_CANCEL, new TableAction("table_cancel", TABLE_CANCEL)); //$NON-NLS-1$
		actions.add(TABLE_CLOSE, new TableAction("table_close", TABLE_CLOSE)); //$NON-NLS-1$
	}

	/**
	 * Sends a key-pressed event whose source is the table through the focus manager, so the
	 * table's own key bindings make the move, e.g. Ctrl+Home for the first row.
	 */
	private void keyPressed(int modifiers, int keyCode) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
				new KeyEvent(getTable(), KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * A missing or closed model disables every action and nothing else happens.
	 */
	private void actionNavigator(int act) throws SQLException {
		if (getDataSet() == null || !getDataSet().isOpen()) {
			setEnabled(false);
			return;
		}
		switch (act) {
		case TABLE_FIRST:
			keyPressed(KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_HOME);
			break;
		case TABLE_PRIOR:
			keyPressed(0, KeyEvent.VK_UP);
			break;
		case TABLE_NEXT:
			keyPressed(0, KeyEvent.VK_DOWN);
			break;
		case TABLE_LAST:
			keyPressed(KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_END);
			break;
		// Row and table edits call the model directly; any SQLException they throw reaches
		// TableAction, which shows it.
		case TABLE_INSERT:
			getDataSet().insert();
			break;
		case TABLE_DELETE:
			getDataSet().delete();
			break;
		case TABLE_REVERT:
			getDataSet().cancel();
			break;
		case TABLE_APPLY:
			getDataSet().applyUpdates();
			break;
		case TABLE_CANCEL:
			getDataSet().cancelUpdates();
			break;
		// After closing, all actions stay disabled until setEnabled(true) is called again.
		case TABLE_CLOSE:
			getDataSet().close();
			setEnabled(false);
			break;
		}
	}

	public void setEnabled(boolean enable) {
		for (Action a : actions) {
			a.setEnabled(enable);
		}
	}

	/**
	 * Prints the stack trace and shows the message in a modal error dialog with no parent; being
	 * static and synchronized, it locks the class, so concurrent callers show their dialogs one at
	 * a time.
	 */
	public static synchronized void showException(Exception e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
