package and.util;

public class ObjectComparable implements Comparable<Object> {
	private Comparable<Object> key;
	private Object value;

	@SuppressWarnings("unchecked")
	public ObjectComparable(Object key, Object value) {
		// The cast checks only that the key is Comparable, so a non-Comparable key throws
		// ClassCastException here. A null key is accepted.
		this.key = (Comparable<Object>) key;
		this.value = value;
	}

	@Override
	public int compareTo(Object other) {
		// A non-ObjectComparable argument, including null, compares as greater.
		int result = 1;
		if (other instanceof ObjectComparable) {
			ObjectComparable obj = (ObjectComparable) other;
			if (this.key == null)
				result = (obj.key == null ? 0 : -1);
			else
				result = (obj.key == null ? 1 : this.key.compareTo(obj.key));
			// Equal keys with different values are ordered by the values' identity hash codes, so
			// that the order of two entries is the same whichever is asked.
			if (result == 0)
				result = (this.value == obj.value ? 0
						: Integer.compare(System.identityHashCode(this.value), System.identityHashCode(obj.value)));

		}
		return (result);
	}
}
