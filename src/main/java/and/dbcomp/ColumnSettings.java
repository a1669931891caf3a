/*
 * Plain mutable holder of one column's saved settings; ColumnsSettingsList stores and loads lists
 * of them as XML, and TableDataSet.createColumnModel turns them into columns.
 */
package and.dbcomp;

/**
 * The stored look of one column: its field name, place, width, label and flags.
 */
public class ColumnSettings {
	/**
	 * createColumnModel skips a setting whose name is not a column of the table, and also one that
	 * is not visible.
	 */
	private String name;
	private int index;
	private int width;
	private String label;
	private boolean visible;
	private boolean readOnly;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
