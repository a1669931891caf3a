package and.swing;

/**
 * A table model that JSortedTable can sort.
 */
public interface SortedModel {
	/**
	 * Sorts the rows by the model column and returns the new place of selectedRow.
	 */
	int sort(int column, boolean descent, int selectedRow);
}
