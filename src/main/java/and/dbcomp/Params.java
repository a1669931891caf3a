/*
 * Holds three parallel lists with one entry per '?' in the SQL that prepareParams returned: the
 * parameter name, whether it names the old value, and the value to bind. Each prepareParams call
 * clears all three, so values set earlier are dropped and the indexes refer only to the latest
 * SQL.
 */
package and.dbcomp;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Named SQL parameters. prepareParams turns each ":NAME" into "?" and remembers the names in
 * order; ":OLD_NAME" names the value of NAME from before editing.
 */
public class Params {
	private static final String OLD_PREFIX = "OLD_"; //$NON-NLS-1$

	private List<String> names = new ArrayList<String>();
	private List<Boolean> old = new ArrayList<Boolean>();
	private List<Object> values = new ArrayList<Object>();

	/**
	 * Text inside single quotes is left as it is. "where ID=:OLD_ID and N=:N" gives
	 * "where ID=? and N=?" with the names ID (old) and N.
	 */
	public String prepareParams(String sql) {
		names.clear();
		old.clear();
		values.clear();
		StringBuilder result = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			// Toggling also copes with doubled quotes: in 'it''s' the inner pair toggles twice, so
			// the rest of the literal stays quoted.
			if (c == '\'')
				quoted = !quoted;
			if (!quoted && c == ':' && i + 1 < sql.length()
					&& Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
					end++;
				String name = sql.substring(i + 1, end);
				boolean isOld = name.toUpperCase().startsWith(OLD_PREFIX);
				names.add(isOld ? name.substring(OLD_PREFIX.length()) : name);
				old.add(isOld);
				// Each occurrence gets its own slot: "A=:X or B=:X" gives two entries named X, and
				// each is set separately.
				values.add(null);
				result.append('?');
				i = end;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	public int size() {
		return names.size();
	}

	public String getName(int i) {
		return names.get(i);
	}

	public boolean isOld(int i) {
		return old.get(i);
	}

	public Object getValue(int i) {
		return values.get(i);
	}

	public void setValue(int i, Object value) {
		values.set(i, value);
	}

	/**
	 * No SQL type is recorded for a parameter, so every one is bound as an ordinary value.
	 */
	public int getSQLType(int i) {
		return Types.OTHER;
	}
}
