/*
 * Builds SQL text for one table from three abstract hooks: the table name, the primary-key columns
 * and the other columns. Each column entry is an array holding the column name at index 0 and its
 * type text at index 1, which only the create statement uses. Comma-joined name lists and a
 * key-based where clause are shared by the select, insert, update and delete builders. Every
 * method calls the hooks again, so a subclass should return the same arrays each time.
 */
package and.dbcomp.dao;

public abstract class SqlBuilder {

	
	/**
	 * A null array means the table has no key columns, and the builders below then return "" or
	 * null.
	 */
	protected  abstract String[][] getPkFieldsList();
	protected  abstract String[][] getFieldsList();
	protected abstract String getTableName();
	/**
	 * Возвращает поля через ','
	 *
	 * @return поля
	 */
	public String getPkFields() {
		if (getPkFieldsList() != null) {
			StringBuffer result = new StringBuffer();
			for (String[] f : getPkFieldsList()) {
				result.append(f[0]);
				result.append(',');
			}
			// Drops the trailing comma, so {{"id",..},{"ver",..}} gives "id,ver".
			result.deleteCharAt(result.length() - 1);
			return result.toString();
		} else {
			return "";
		}
	}

	/**
	 * Возвращает поля через ','
	 *
	 * @return поля
	 */
	public String getFields() {
		if (getFieldsList() != null) {
			StringBuffer result = new StringBuffer();
			for (String[] f : getFieldsList()) {
				result.append(f[0]);
				result.append(',');
			}
			// An empty array leaves the buffer empty, so the trailing-comma removal is skipped and
			// "" is returned.
			if (result.length() > 0){
				result.deleteCharAt(result.length() - 1);
			}
			return result.toString();
		} else {
			return "";
		}
	}

	/**
	 * Возвращает все поля (первичный ключ и сами поля) через ','
	 *
	 * @return все поля
	 */
	public String getAllFields() {
		String result = getPkFields();
		String fields = getFields();
		// The comma is added only when both parts are present: "id" and "name,age" give
		// "id,name,age", while "" and "name" give "name".
		if (result.length() > 0 && fields.length() > 0) {
			result += ",";
		}
		result += fields;
		return result;
	}

	/**
	 * Получить сформированный sql для создания таблицы
	 * @return строка create table
	 */
	public String getCreateSql() {
		if (getTableName() == null || (getPkFieldsList() == null && getFieldsList() == null)){
			return null;
		}
		
		StringBuffer result = new StringBuffer("create table ");
		result.append(getTableName());
		result.append('(');
		if (getPkFieldsList() != null) {
			for (String[] f : getPkFieldsList()) {
				result.append(f[0]);
				result.append(' ');
				result.append(f[1]);
				// Key columns get " not null" unless the type text already holds it in any letter
				// case: "integer" becomes "integer not null", while "INT NOT NULL" stays as it is.
				if (!f[1].toLowerCase().contains(" not null")) {
					result.append(" not null");
				}
				result.append(',');
			}
		}

		if (getFieldsList() != null) {
			for (String[] f : getFieldsList()) {
				result.append(f[0]);
				result.append(' ');
				result.append(f[1]);
				result.append(',');
			}
		}
		
		// With key columns, the last trailing comma is followed by the key clause, as in "create
		// table t(id integer not null,name varchar(20),PRIMARY KEY(id))"; otherwise that comma is
		// removed.
		if (getPkFieldsList() != null) {
			result.append("PRIMARY KEY(");
			result.append(getPkFields());
			result.append(')');
		} else {
			result.deleteCharAt(result.length() - 1);
		}
		result.append(')');
		return result.toString();
	}

	/**
	 * Возвращает количество полей (включая первичные ключи)
	 *
	 * @return колчество полей
	 */
	public int getFieldsCount() {
		int result = 0;
		if (getPkFieldsList() != null) {
			result = getPkFieldsList().length;
		}
		if (getFieldsList() != null) {
			result += getFieldsList().length;
		}
		return result;
	}

	/**
	 * Получает where с учётом кол-ва первых ключей
	 */
	public String getWhere(){
		if (getPkFieldsList() == null){
			return "";
		}else{

			// Each key column gets "=?", joined by " and ", so id and ver give " where id=? and
			// ver=?"; the leading space lets callers append it right after the table name.
			StringBuffer result = new StringBuffer(" where ");
			for (int i = 0; i < getPkFieldsList().length - 1; i++) {
				result.append(getPkFieldsList()[i][0]);
				result.append("=? and ");
			}
			result.append(getPkFieldsList()[getPkFieldsList().length - 1][0]);
			result.append("=?");
			return result.toString();

		}
	}
	/**
	 * Формирует sql для select по первичным ключам
	 */
	public String getSelectSql() {
		// Only non-key columns are selected, filtered by the key parameters; null is returned when
		// there are no non-key columns.
		String fields = getFields();
		if (fields.length() > 0) {
			StringBuffer result = new StringBuffer("select ");
			result.append(fields);
			result.append(" from ");
			result.append(getTableName());

			result.append(getWhere());

			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * Формирует sql для select всех полей (включая первичные ключи)
	 */
	public String getSelectAllSql() {
		// There is no where clause, so every row is read, with key columns listed first.
		String fields = getAllFields();
		if (fields.length() > 0) {
			StringBuffer result = new StringBuffer("select ");
			result.append(fields);
			result.append(" from ");
			result.append(getTableName());
			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * Формирует sql для вставки строки в таблицу с первичным ключом
	 */
	public String getInsertSql() {
		String fields = getFields();
		String pkfields = getPkFields();
		
		if (fields.length() > 0 || pkfields.length() > 0) {
			StringBuffer result = new StringBuffer("insert into ");
			result.append(getTableName());
			result.append('(');

			// Non-key columns come before key columns, so callers must bind parameters in that
			// order.
			if (fields.length() > 0) {
				result.append(fields);
			}
			if (pkfields.length() > 0) {
				if (fields.length() > 0) {
					result.append(',');
				}
				result.append(pkfields);
			}

			result.append(") values(");

			// One placeholder per column in both lists: one key column plus two fields give
			// "values(?,?,?)".
			int fieldsCount = getFieldsCount();

			for (int i = 0; i < fieldsCount - 1; i++) {
				result.append("?,");
			}
			result.append("?)");

			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * Формирует sql для обновления строки, основываясь на первичном ключе
	 */
	public String getUpdateSql() {
		if (getFieldsList() != null) {
			StringBuffer result = new StringBuffer("update ");
			result.append(getTableName());
			result.append(" set ");
			// The set values are bound first and the key values from getWhere after them, as in
			// "update t set name=?,  age=?  where id=?".
			for (int i = 0; i < getFieldsList().length - 1; i++) {
				result.append(getFieldsList()[i][0]);
				result.append("=?,  ");
			}
			result.append(getFieldsList()[getFieldsList().length-1][0]);
			result.append("=? ");
			result.append(getWhere());

			return result.toString();
		} else {
			return null;
		}
	}
	/**
	 * Формирует sql для удаления строки, основываясь на первичном ключе
	 */
	public String getDeleteSql() {
		if (getPkFieldsList() != null) {
			// Only key values are bound, as in "delete from t  where id=?".
			return  "delete from " + getTableName() + " " + getWhere();
		} else {
			return null;
		}
	}

}
