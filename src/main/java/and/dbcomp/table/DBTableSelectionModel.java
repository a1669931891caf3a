/*
 * Moves the attached ResultSetModel's current row before it accepts a new selection. If that move
 * throws, the error goes to the model's error handler and the selection is left unchanged.
 */
package and.dbcomp.table;

import and.dbcomp.ResultSetModel;

import java.sql.SQLException;

import javax.swing.DefaultListSelectionModel;

public class DBTableSelectionModel extends DefaultListSelectionModel {

	private static final long serialVersionUID = -5045064702547068384L;
	private ResultSetModel tableModel;
	
	public DBTableSelectionModel() {
	}
	
	public DBTableSelectionModel(ResultSetModel tableModel) {
		 this.tableModel = tableModel;
	}
	
	@Override
	public void setSelectionInterval(int index0, int index1) {
		// An index of -1 means no row, so the request is ignored.
		if (index0 == -1 || index1 == -1){
			return;
		}
		
		if (tableModel != null){
			try {
				// In single selection the current row follows index1; in other modes it follows
				// index0.
				if (getSelectionMode() == SINGLE_SELECTION){
					tableModel.setCurrentRow(index1);
				}else{
					tableModel.setCurrentRow(index0);
				}
			} catch (SQLException e) {
				tableModel.getErrorHandler().showError(e);
				return;
			}
		}
		super.setSelectionInterval(index0, index1);
	}
		
	
	public void setTableModel(ResultSetModel tableModel) {
		this.tableModel = tableModel;
	}
	
	public ResultSetModel getTableModel(){
		return tableModel;
	}
}
