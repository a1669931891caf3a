/*
 * Shows a ResultSetModel in a table with one selectable row at a time. Automatic column creation
 * is turned off, so the columns come from the model's own column model, and their widths come from
 * the model's display sizes. Selection changes move the model's current row through
 * DBTableSelectionModel. Key presses for inserting, deleting and appending rows are handled by
 * DbTableKeyListener.
 */
package and.dbcomp.table;

import and.dbcomp.ResultSetModel;
import and.swing.JTableExt;

import java.sql.SQLException;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class DBTable extends JTableExt {

	private static final long serialVersionUID = -4225733678546172441L;

	
	public DBTable() {
		 initProperties();

	}

	public DBTable(ResultSetModel model) throws SQLException {
		super(model, model.createColumnModel(0));
		initProperties();
		updateColumnWidth();	
	}

	private void updateColumnWidth(){
		
		// Average character width in pixels, taken over 20 sample characters in the current font.
		int charWidth = getFontMetrics(getFont()).stringWidth("ABCWHabcdw1234567890")/20;
		
		ResultSetModel model = getResultSetModel();
		for (int i=0; i < getColumnCount(); i++){
			TableColumn tc = getColumnModel().getColumn(i);
			// Width is the larger of the display size and the header length, plus one: display
			// size 10 and header "Name" give 11 characters, capped at 1024 pixels.
			int width = Math.max(model.getColumnDisplaySize(i), tc.getHeaderValue().toString().length());
			width++;
			tc.setPreferredWidth(Math.min(1024, width*charWidth));
			
		}
	}
	
	/**
	 * Points the selection model at the new model so that selection keeps moving its current row;
	 * a model that is not a ResultSetModel leaves it with null.
	 */
	@Override
	public void setModel(TableModel dataModel) {
		super.setModel(dataModel);
		 ((DBTableSelectionModel)getSelectionModel()).setTableModel(getResultSetModel());
	
	}
	
	public ResultSetModel getResultSetModel(){
		return (getModel() instanceof ResultSetModel)?(ResultSetModel) getModel():null;
	}
	
	private void initProperties(){
		 setAutoCreateColumnsFromModel(false);
		 setSurrendersFocusOnKeystroke(true); 
		 setAutoResizeMode(AUTO_RESIZE_OFF);
		 setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		 
		 addKeyListener(new DbTableKeyListener());
		
	}
	
	@Override
	protected ListSelectionModel createDefaultSelectionModel() {
		// The model returned here may be null; setModel hands the selection model the current one
		// later.
		return new DBTableSelectionModel(getResultSetModel());
	}


}
