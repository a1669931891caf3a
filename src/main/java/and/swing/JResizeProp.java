package and.swing;

/**
 * Only the array shape is fixed here; each int's meaning lies with its reader.
 */
public interface JResizeProp {
	//	 control resize properties of table columns;
	//	 	each int defines resize behavior of one column
	public int[] getResizeProp();
}
