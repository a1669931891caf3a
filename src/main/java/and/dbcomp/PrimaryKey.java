/*
 * Collects the columns of a primary key with an optional name and comment, and renders them as a
 * SQL PRIMARY KEY clause. Columns are held in a TreeMap keyed by their sequence value, so toArray
 * and asString list them in ascending sequence order, not in the order they were added.
 */
package and.dbcomp;

import java.util.TreeMap;

public class PrimaryKey {
	private String name;
	private String comment;

	/**
	 * Sequence keys must be mutually comparable; adding a field under a sequence already present
	 * replaces the earlier field.
	 */
	private TreeMap<Object, String> fields = new TreeMap<Object, String>();

	public PrimaryKey() {
	}

	public PrimaryKey(String name) {
		this();
		this.name = name;
	}

	public PrimaryKey(String name, String field, Object sequence) {
		this(name);
		fields.put(sequence, field);
	}

	public PrimaryKey(String name, String field, Object sequence, String comment) {
		this(name, field, sequence);
		this.comment = comment;
	}

	public void add(String field, Object sequence) {
		fields.put(sequence, field);
	}

	public int size() {
		return fields.size();
	}

	public Object[] toArray() {
		if (!fields.isEmpty()) {
			return fields.values().toArray();
		} else {
			// An empty key returns an empty array instead of null, so callers can loop over it
			// without a check.
			return new String[0];
		}
	}

	public StringBuffer asString() {
        Object[] arr = toArray();
        StringBuffer result = new StringBuffer();
        if (arr.length > 0) {
            result.append("PRIMARY KEY("); //$NON-NLS-1$
            for (int i = 0; i < arr.length - 1; i++) {
                result.append(arr[i]);
                result.append(',');
            }
            result.append(arr[arr.length - 1]);
            result.append(')');
        }
        if (comment != null && comment.length() > 0) {
        	result.append("  /* " + comment + " */"); //$NON-NLS-1$
        }
        return result;
	}

	public String getName() {
	    return name;
    }

	public String getComment() {
	    return comment;
    }

	public void setComment(String comment) {
	    this.comment = comment;
    }
}
