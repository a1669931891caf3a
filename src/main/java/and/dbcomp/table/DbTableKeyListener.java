package and.dbcomp.table;

import and.dbcomp.ResultSetModel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;

public class DbTableKeyListener implements KeyListener{

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {	
		// This assumes the source is a JTable whose model is a ResultSetModel.
		JTable table = (JTable) e.getSource();
		ResultSetModel dataSet = (ResultSetModel) table.getModel();
		// The new row's data change clears the table's selection, so the column is kept here.
		int column = table.getSelectedColumn();
		try {
			// Only Down, and Insert or Delete that are not handled, go on to the last-row append
			// check. All other keys return.
			switch (e.getKeyCode()) {
			case KeyEvent.VK_DOWN: {
				break;
			}
			case KeyEvent.VK_INSERT: {
				if (!e.isControlDown() && !e.isAltDown() && !e.isShiftDown()
						&& !dataSet.isReadOnly()) {
					dataSet.insert();
					table.changeSelection(dataSet.getCurrentRow(), column, false, false);
					e.consume();
					return;
				}
				break;
			}
			case KeyEvent.VK_DELETE: {
				if (e.isControlDown() && !dataSet.isReadOnly()) {
					dataSet.delete();
					if (table.getCellEditor() != null){
						table.getCellEditor().cancelCellEditing();						
					}
					e.consume();
					return;
				}
				break;
			}
			default:
				return;
				
			}	

			// on the last row a new row is appended
			if (!e.isControlDown() && !dataSet.isReadOnly() && dataSet.getCurrentRow() == dataSet.getRowCount()-1){
				dataSet.append();
				table.changeSelection(dataSet.getCurrentRow(), column, false, false);
				e.consume();
			}

		} catch (Exception ex) {
			// Failures are shown through the data set's error handler, and the key event goes on
			// as normal.
			dataSet.getErrorHandler().showError(ex);
		}	

	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
