/*
 * Supplies JDBC connections configured by db.properties and releases them afterwards; closeAll
 * takes what a caller opened and closes the result set, then the statement, then the connection.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DBUtils {
	private static final String FILE = "db.properties";
	private static Logger logger = Logger.getLogger(DBUtils.class);

	/** Opens a connection with the url, user and password of db.properties. */
	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(PropertiesUtils.getValue("url", FILE), PropertiesUtils.getValue("user", FILE), PropertiesUtils.getValue("password", FILE));
		} catch (SQLException e) {
			// Rewrapping as unchecked spares callers a throws clause; a bad url or login surfaces
			// as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null arguments are skipped; when one close throws, only its message is logged and the closes
	 * after it are not attempted.
	 */
	public static void closeAll(Connection conn, Statement ps, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
}
