/*
 * Tests the DAO layer against in-memory H2: an ObjectDAO subclass for table ITEM, its schema
 * upkeep, transaction handling through DbSource, and the DAOFactory singleton. ItemDAO supplies
 * the key and field lists, row mapping and statement parameters that ObjectDAO works from. Each
 * test gets a new DbSource with auto-commit off and disconnects it afterwards. One test wraps the
 * connection in a proxy to check that metadata lookups close what they open.
 */
package and.dbcomp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import and.dbcomp.DbSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Item {
		int id;
		String name;

		Item(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A DAO as the library's caller writes one. */
	static class ItemDAO extends ObjectDAO<Item> {
		/**
		 * These are the non-key columns. Tests replace the array to add NOTE and then call
		 * createFields.
		 */
		String[][] fields = { { "NAME", "varchar(20)" } };
		/**
		 * Counts executeScript calls. A first genId on a fresh database is expected to make
		 * exactly one.
		 */
		int scripts;

		ItemDAO(DbSource source) {
			super(source);
		}

		@Override
		protected String[][] getPkFieldsList() {
			return new String[][] { { "ID", "integer" } };
		}

		@Override
		protected String[][] getFieldsList() {
			return fields;
		}

		@Override
		protected String getTableName() {
			return "ITEM";
		}

		@Override
		protected String getMaxIdSql() {
			return "select max(ID) from ITEM";
		}

		@Override
		protected void executeScript() {
			scripts++;
		}

		@Override
		protected Item mapRow(ResultSet rs, int rowNum) throws SQLException {
			return new Item(rs.getInt(1), rs.getString(2));
		}

		@Override
		protected Item mapRow(Item obj, ResultSet rs, int rowNum) throws SQLException {
			obj.name = rs.getString(1);
			return obj;
		}

		@Override
		protected void setParams(Item obj, PreparedStatement statement) throws SQLException {
			statement.setString(1, obj.name);
			statement.setInt(2, obj.id);
		}

		@Override
		protected Item create(Object[] params) {
			return new Item((Integer) params[0], null);
		}
	}

	private DbSource source;
	private ItemDAO dao;

	@Before
	public void createSource() {
		source = new DbSource();
		source.setUrl("jdbc:h2:mem:dao");
		source.setAutoCommit(false);
		dao = new ItemDAO(source);
	}

	@After
	public void close() throws SQLException {
		source.disconnect();
	}

	private int count(String sql) throws Exception {
		try (Statement s = source.getConnection().createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void createReadUpdateDeleteOnATableMadeOnFirstUse() throws Exception {
		// An empty table yields 1 as the next id.
		assertEquals(1, dao.genId());
		assertEquals(1, dao.scripts);
		dao.insert(new Item(1, "one"));
		dao.insert(new Item((int) dao.genId(), "two"));
		assertEquals("two", dao.find(new Object[] { 2 }).name);
		// A second insert with key 1 breaks the primary key, and the DAO wraps the SQLException in
		// a DaoException.
		try {
			dao.insert(new Item(1, "again"));
			fail();
		} catch (DaoException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		// find returns null for a missing key, and update returns false below when no row has the
		// key.
		assertNull(dao.find(new Object[] { 3 }));
		List<Item> list = dao.getList();
		assertEquals(2, list.size());
		assertEquals("one", list.get(0).name);
		assertTrue(dao.update(new Item(1, "uno")));
		assertFalse(dao.update(new Item(5, "none")));
		assertEquals("uno", dao.find(new Object[] { 1 }).name);
		assertTrue(dao.delete(new Object[] { 2 }));
		assertEquals(1, dao.getList().size());
	}

	@Test
	public void newFieldIsAddedToTheTable() throws Exception {
		dao.insert(new Item(1, "one"));
		dao.fields = new String[][] { { "NAME", "varchar(20)" }, { "NOTE", "varchar(10)" } };
		// The first call adds NOTE and returns true. The second finds nothing missing and returns
		// false.
		assertTrue(dao.createFields());
		assertFalse(dao.createFields());
		// The field list covers the key plus both fields, and NOTE's size reads back as 10.
		Map<String, FieldData> fields = dao.getFieldList(null);
		assertEquals(3, fields.size());
		assertEquals(10, fields.get("NOTE").getColumnSize());
	}

	/** The result sets that the metadata gives, and the statements made, through a connection. */
	private final List<AutoCloseable> taken = new ArrayList<>();

	/**
	 * Wraps target in a dynamic proxy of the given interface that forwards every call. A
	 * DatabaseMetaData result is wrapped again so its calls are seen too. The cause of an
	 * InvocationTargetException is rethrown, so callers get the original SQLException instead of
	 * the reflection wrapper.
	 */
	private <T> T tracked(T target, Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof DatabaseMetaData)
				return tracked((DatabaseMetaData) result, DatabaseMetaData.class);
			// && binds tighter than ||, so this records result sets returned by metadata calls and
			// anything returned by createStatement.
			if (result instanceof ResultSet && target instanceof DatabaseMetaData || method.getName().equals("createStatement"))
				taken.add((AutoCloseable) result);
			return result;
		}));
	}

	@Test
	public void lookupsCloseTheirResultSetsAndStatements() throws Exception {
		// Overriding getConnection sends every lookup of this DAO through the tracking proxy.
		ItemDAO tracking = new ItemDAO(source) {
			@Override
			public Connection getConnection() throws DaoException {
				return tracked(super.getConnection(), Connection.class);
			}
		};
		tracking.genId();
		tracking.fields = new String[][] { { "NAME", "varchar(20)" }, { "NOTE", "varchar(10)" } };
		assertTrue(tracking.createFields());
		assertEquals(3, tracking.getFieldList(null).size());
		// genId, createFields and getFieldList together are expected to open six such objects, and
		// every one must be closed by the time they return.
		assertEquals(6, taken.size());
		for (AutoCloseable c : taken)
			assertTrue(c instanceof ResultSet ? ((ResultSet) c).isClosed() : ((Statement) c).isClosed());
	}

	@Test
	public void commitAndRollbackLeaveAHeldTransaction() throws Exception {
		dao.insert(new Item(1, "one"));
		source.setTransaction(true);
		dao.insert(new Item(2, "two"));
		dao.rollback();
		source.getConnection().rollback();
		source.setTransaction(false);
		assertEquals(1, count("select count(*) from ITEM"));

		dao.insert(new Item(3, "three"));
		source.getConnection().rollback();
		assertEquals(2, count("select count(*) from ITEM"));
	}

	@Test
	public void generateIdReadsGenId() throws Exception {
		// With GenID empty, generateId gives 1. After 41 is stored, it returns that value
		// unchanged.
		try (Statement s = source.getConnection().createStatement()) {
			s.execute("create table GenID(ID integer)");
			assertEquals(1, dao.generateId());
			s.execute("insert into GenID values(41)");
		}
		assertEquals(41, dao.generateId());
	}

	@Test
	public void factoryRunsScriptsOnItsSource() throws Exception {
		// getInstance always returns the same factory. A factory built with null makes a DbSource
		// whose connections have auto-commit off.
		DAOFactory factory = DAOFactory.getInstance();
		assertSame(factory, DAOFactory.getInstance());
		DbSource made = new DAOFactory(null).getDbSource();
		made.setUrl("jdbc:h2:mem:factory");
		assertFalse(made.getConnection().getAutoCommit());

		File script = folder.newFile("script.sql");
		// Statements end with ^ and may share a line or be split across lines. The script makes S
		// and inserts 1 and 2, so their sum is 3.
		Files.write(script.toPath(), "create table S(ID integer)^ insert into S values(1) ^\ninsert into S values(2)^"
				.getBytes(StandardCharsets.UTF_8));
		factory.setDbSource(made);
		factory.execScript(script.toURI().toURL());
		try (Statement s = made.getConnection().createStatement();
				ResultSet rs = s.executeQuery("select sum(ID) from S")) {
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
		made.disconnect();
	}
}
