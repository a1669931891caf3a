/*
 * Checks the SQL text that SqlBuilder and AbstractDao derive from a table name, a key list and a
 * field list, where each entry is a column name and its type. The helpers return anonymous
 * subclasses for table T. The cases cover one key, two keys, no fields and nothing at all, and
 * most statements come back null when their parts are missing. The expected strings fix the
 * builders' exact spacing, such as the double spaces in set lists and before where.
 */
package and.dbcomp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import and.dbcomp.DbSource;

import org.junit.Test;

public class SqlBuilderTest {
	private static final String[][] ONE_KEY = { { "ID", "integer" } };
	/**
	 * The second key's type already contains NOT NULL, so the create statement adds nothing to it,
	 * while the first key gets not null appended.
	 */
	private static final String[][] TWO_KEYS = { { "A", "integer" }, { "B", "varchar(5) NOT NULL" } };
	private static final String[][] FIELDS = { { "NAME", "varchar(20)" }, { "PRICE", "decimal(10,2)" } };

	private static SqlBuilder builder(final String[][] keys, final String[][] fields) {
		return new SqlBuilder() {
			@Override
			protected String[][] getPkFieldsList() {
				return keys;
			}

			@Override
			protected String[][] getFieldsList() {
				return fields;
			}

			@Override
			protected String getTableName() {
				return "T";
			}
		};
	}

	private static AbstractDao dao(final String[][] keys, final String[][] fields) {
		return new AbstractDao(new DbSource()) {
			@Override
			protected String[][] getPkFieldsList() {
				return keys;
			}

			@Override
			protected String[][] getFieldsList() {
				return fields;
			}

			@Override
			protected String getTableName() {
				return "T";
			}
		};
	}

	@Test
	public void builderWithOneKey() {
		SqlBuilder b = builder(ONE_KEY, FIELDS);
		// Keys get not null in the create statement, and a PRIMARY KEY clause closes the column
		// list.
		assertEquals("create table T(ID integer not null,NAME varchar(20),PRICE decimal(10,2),PRIMARY KEY(ID))",
				b.getCreateSql());
		// SqlBuilder puts the key last in insert, the same order as the update's parameters.
		assertEquals("insert into T(NAME,PRICE,ID) values(?,?,?)", b.getInsertSql());
		assertEquals("update T set NAME=?,  PRICE=?  where ID=?", b.getUpdateSql());
		assertEquals("delete from T  where ID=?", b.getDeleteSql());
		assertEquals("select NAME,PRICE from T where ID=?", b.getSelectSql());
		assertEquals("select ID,NAME,PRICE from T", b.getSelectAllSql());
	}

	@Test
	public void builderWithTwoKeysAndNoColumns() {
		SqlBuilder b = builder(TWO_KEYS, null);
		assertEquals("create table T(A integer not null,B varchar(5) NOT NULL,PRIMARY KEY(A,B))", b.getCreateSql());
		assertEquals(" where A=? and B=?", b.getWhere());
		assertEquals("insert into T(A,B) values(?,?)", b.getInsertSql());
		// Without fields there is nothing to set or select, so update and select are null. Without
		// keys, delete is null and create has no key clause.
		assertNull(b.getUpdateSql());
		assertNull(b.getSelectSql());
		assertEquals("create table T(NAME varchar(20),PRICE decimal(10,2))", builder(null, FIELDS).getCreateSql());
		assertNull(builder(null, FIELDS).getDeleteSql());
		assertNull(builder(null, null).getCreateSql());
		// An empty field array behaves like null here: with no keys there is no insert.
		assertNull(builder(null, new String[0][]).getInsertSql());
	}

	@Test
	public void daoSqlWithOneAndTwoKeys() {
		AbstractDao d = dao(ONE_KEY, FIELDS);
		// AbstractDao's insert lists the key first, while getInsSql keeps the key-last order.
		assertEquals("insert into T(ID,NAME,PRICE) values(?,?,?)", d.getInsertSql());
		assertEquals("insert into T(NAME,PRICE,ID) values(?,?,?)", d.getInsSql());
		assertEquals("select count(*) from T", d.getCountAllSql());
		// The upsert matches on every key column, so with two keys it becomes MATCHING(A,B).
		assertEquals("update or insert into T (ID,NAME,PRICE) values(?,?,?) MATCHING(ID)", d.getUpdateInsertSql());
		assertEquals("update T set NAME=?,  PRICE=?  where ID=?", d.getUpdateSql());

		AbstractDao two = dao(TWO_KEYS, null);
		assertEquals("delete from T  where A=? and B=?", two.getDeleteSql());
		assertEquals("select A,B from T", two.getSelectAllSql());
		assertEquals("update or insert into T (A,B) values(?,?) MATCHING(A,B)", two.getUpdateInsertSql());
		assertNull(two.getSelectSql());
		assertNull(two.getUpdateSql());

		AbstractDao none = dao(null, null);
		assertNull(none.getCreateSql());
		assertNull(none.getInsertSql());
		assertNull(none.getInsSql());
		assertNull(none.getCountAllSql());
		assertNull(none.getUpdateInsertSql());
		// With no keys the where clause is empty rather than null, and the field count is 0.
		assertEquals("", none.getWhere());
		assertEquals(0, none.getFieldsCount());
	}
}
