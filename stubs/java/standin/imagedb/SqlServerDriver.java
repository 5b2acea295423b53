/*
 * Stand-in for the SQL Server that holds the local image archive, as the command line of
 * com.hp.atrust.tools.ImageStore reaches it (jdbc:microsoft:sqlserver://SERVER): an H2 database.
 */
package standin.imagedb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver for the URLs jdbc:microsoft:sqlserver://SERVER, registered in
 * META-INF/services/java.sql.Driver. SERVER is the H2 database to open, e.g.
 * ./target/standin/imagedb (the one crs.image.db of config/crs.conf names); it is opened with
 * AUTO_SERVER, as the program may have it open too, and the Image table's DDL config/image.sql
 * (relative to the working directory, the repository root). Two words of SQL Server's dialect
 * that the listing uses and H2 lacks are put in H2's: convert(varchar, COLUMN, 120) becomes
 * COLUMN (the dates are text already) and datalength becomes octet_length.
 */
public class SqlServerDriver implements Driver {

	private static final String PREFIX = "jdbc:microsoft:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException x) {
			throw new ExceptionInInitializerError(x);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection c = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length())
				+ ";AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'config/image.sql'", info);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				translating(c));
	}

	/** Hands every call on to target, with its SQL text (a first String argument) translated. */
	private static InvocationHandler translating(Object target) {
		return (proxy, m, args) -> {
			if (null != args && args.length > 0 && args[0] instanceof String)
				args[0] = ((String) args[0]).replaceAll("(?i)convert\\(varchar, *(\\w+), *120\\)", "$1")
						.replaceAll("(?i)datalength\\(", "octet_length(");
			Object ret;
			try {
				ret = m.invoke(target, args);
			} catch (InvocationTargetException x) {
				throw x.getCause();
			}
			return Statement.class == m.getReturnType() ? Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(),
					new Class<?>[] { Statement.class }, translating(ret)) : ret;
		};
	}

	@Override
	public boolean acceptsURL(String url) {
		return null != url && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
