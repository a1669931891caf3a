package and.dbcomp.dao;

/**
 * Carries one column's metadata (name, java.sql.Types code, type name, size, decimal digits) as
 * filled by AbstractDao.getFieldList, plus a free-form data value.
 */
public class FieldData {
	private String name;
	private int type;
	private Object data;
	private String typeName;
	private int columnSize;
	private int decimalDigits;

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * Returns null unless data is exactly an Integer, so a Long 5 gives null.
	 */
	public Integer getIntData() {
		if(data instanceof Integer)
			return (Integer)data;
		return null;
	}
	
	public Double getDoubleData() {
		if(data instanceof Double)
			return (Double)data;
		return null;
	}
	
	/**
	 * data must be non-null here, because any non-String value is turned into text with
	 * toString().
	 */
	public String getStringData() {
		if(data instanceof String)
			return (String)data;
		return data.toString();
	}

	public void setTypeName(String tName) {
		typeName=tName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setColumnSize(int cSize) {
		columnSize=cSize;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setDecimalDigits(int dDigits) {
		decimalDigits=dDigits;		
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}
}
