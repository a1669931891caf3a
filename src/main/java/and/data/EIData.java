/*
 * Stores an integer and a double, each with a flag telling whether a non-null value was given; a
 * null argument stores 0 and clears that flag.
 */
package and.data;

public class EIData {
	private double value;
	private int ei;
	
	private boolean isSetValue = false;
	private boolean isSetEI = false;

	public EIData(Integer ei, Double value) {
		setEi(ei);
		setValue(value);
	}

	/**
	 * The primitive arguments are boxed into the same setters, so this constructor always leaves
	 * both flags true.
	 */
	public EIData(int ei, double value) {
		setEi(ei);
		setValue(value);
	}

	public boolean isSetValue() {
		return isSetValue;
	}

	/**
	 * Changing a flag leaves the stored number as it is, so a cleared flag can sit beside a
	 * non-zero value.
	 */
	public void setSetValue(boolean isSetValue) {
		this.isSetValue = isSetValue;
	}

	public boolean isSetEI() {
		return isSetEI;
	}

	public void setSetEI(boolean isSetEI) {
		this.isSetEI = isSetEI;
	}

	public double getValue() {
		return value;
	}

	public void setValue(Double value) {
		if( value == null ){
			this.value = 0;
			this.isSetValue = false;
		} else {
			this.value = value;
			this.isSetValue = true;	
		}
	}

	public int getEi() {
		return ei;
	}

	public void setEi(Integer ei) {
		if( ei == null ) {
			this.ei = 0;
			this.isSetEI = false;
		} else {
			this.ei = ei;
			this.isSetEI = true;
		}
	}
}
