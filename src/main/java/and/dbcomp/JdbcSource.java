/*
 * Describes a JDBC source by alias, driver, URL, user, password, extra properties and JNDI name,
 * and supplies a DataSource; the password can be set but not read back.
 */
package and.dbcomp;

import java.util.Properties;

import javax.sql.DataSource;

public interface JdbcSource {

	String getAlias();

	void setAlias(String alias);

	String getDriverName();

	void setDriverName(String driverName);

	String getUrl();

	void setUrl(String dbURL);

	String getUser();

	void setUser(String user);

	void setPassword(String password);

	Properties getProperties();

	void setProperties(Properties props);

	String getJndiName();

	void setJndiName(String jndiName);

	DataSource getDataSource();
}
