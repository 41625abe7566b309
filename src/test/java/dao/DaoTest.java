/*
 * Runs Dao.insertLine and insertLineYuquan against the database named in db.properties and checks
 * the rows they leave. Before each test, emptyTables opens the shared connection and statement and
 * clears every table involved; close releases them afterwards. Readings are a header line built
 * from CODE and a phone number, followed by key,value lines, and rows flattens query results into
 * text so that whole tables can be compared exactly.
 */
package dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.DBUtils;

public class DaoTest {
	private static final String CODE = "HEBJHEBDYQZ10001";
	private static final String HEADER = "AT" + CODE + "8613800138000";
	private Connection conn;
	private Statement st;

	@Before
	public void emptyTables() throws SQLException {
		conn = DBUtils.getConnection();
		st = conn.createStatement();
		// Copying breakdown_endline's layout creates the station table on a fresh database, so the
		// delete loop below can clear it there too.
		st.execute("create table if not exists endline_HEBJHEBDYQZ1 like breakdown_endline");
		// Rows are deleted and the schema is kept; every assertion assumes these tables start
		// empty.
		for (String table : new String[] { "check_list_station", "endline_HEBJHEBDYQZ1", "endline_HEBJHEBDYQZ0", "breakdown_endline", "breakdown_endline_cp", "breakdown_endline2", "breakdown_endline2_cp" }) {
			st.execute("delete from " + table);
		}
	}

	@After
	public void close() {
		// The result set is null here because rows closes its own.
		DBUtils.closeAll(conn, st, null);
	}

	/**
	 * Copies the varargs into the ArrayList that insertLine's signature takes.
	 */
	private boolean insert(int mark, String... lines) {
		return new Dao().insertLine(new ArrayList<String>(Arrays.asList(lines)), mark);
	}

	private void listStation() throws SQLException {
		// Tests that expect breakdown rows call this first, while unlistedStationKeepsNoBreakdown
		// leaves it out.
		st.execute("insert into check_list_station values ('" + CODE + "', 'test')");
	}

	/** The rows of a query, one a line, with commas between their columns. */
	private String rows(String sql) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// JDBC columns are 1-based, and a null column is appended as the text null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void faultyReadingIsCopiedToBreakdownAndHealthyOneClearsIt() throws SQLException {
		listStation();
		assertTrue(insert(2, HEADER, "ATXbattery,200,sensor1,1"));
		assertEquals("0001,8613800138000,10.3529415,1,0\n", rows("select track, phone, battery, sensor1, FLAG from endline_HEBJHEBDYQZ1"));
		assertEquals(CODE + ",10.3529415\n", rows("select track, battery from breakdown_endline"));
		assertEquals(CODE + ",10.3529415\n", rows("select track, battery from breakdown_endline_cp"));

		// This later reading from the same station has no sensor field; it is stored with FLAG 1
		// and empties breakdown_endline.
		assertTrue(insert(2, HEADER, "ATXbattery,255"));
		assertEquals("13.2,1\n", rows("select battery, FLAG from endline_HEBJHEBDYQZ1 where FLAG = 1"));
		assertEquals("", rows("select * from breakdown_endline"));
	}

	@Test
	public void powerBatteryMarkSwapsKeysAndStoresData() throws SQLException {
		// Battery 255 and power 200 are expected as about 15.05 and 20.43, so both are rounded
		// before comparison; each data line loses its first ten characters.
		assertTrue(insert(4, HEADER, "ATXbattery,255,power,200", "0123456789first data", "0123456789second data"));
		assertEquals("15.05,20.43,1,first data,second data\n", rows("select round(battery, 2), round(power, 2), FLAG, data1, data2 from endline_HEBJHEBDYQZ1"));
	}

	@Test
	public void sensorFaultWithMark3GoesToSecondBreakdownTablesAndHealthyOneClearsIt() throws SQLException {
		listStation();
		assertTrue(insert(3, HEADER, "ATXbattery,200,sensor2,0"));
		// With mark 3, the fault goes to breakdown_endline2 and its copy, and breakdown_endline
		// stays empty.
		assertEquals(CODE + ",0,0\n", rows("select track, sensor2, FLAG from breakdown_endline2"));
		assertEquals(CODE + "\n", rows("select track from breakdown_endline2_cp"));
		assertEquals("", rows("select * from breakdown_endline"));

		assertTrue(insert(3, HEADER, "ATXbattery,200,sensor2,1"));
		// The healthy reading clears breakdown_endline2, while breakdown_endline2_cp keeps its
		// row.
		assertEquals("", rows("select * from breakdown_endline2"));
		assertEquals(CODE + "\n", rows("select track from breakdown_endline2_cp"));
	}

	@Test
	public void unlistedStationKeepsNoBreakdown() throws SQLException {
		assertTrue(insert(2, HEADER, "ATXbattery,200"));
		// Without listStation the reading is still stored, with FLAG 0, but no breakdown row
		// appears.
		assertEquals("0\n", rows("select FLAG from endline_HEBJHEBDYQZ1"));
		assertEquals("", rows("select * from breakdown_endline"));
	}

	@Test
	public void badLinesStoreNothing() throws SQLException {
		// A header not shaped like HEADER and an unknown key each make insertLine return false.
		assertFalse(insert(2, "ATHEBJHEBDYQZ1 0018613800138000", "ATXbattery,200"));
		assertFalse(insert(2, HEADER, "ATXhumidity,40"));
		assertEquals("", rows("select * from endline_HEBJHEBDYQZ1"));
	}

	@Test
	public void yuquanLineFillsSevenColumnsAndTime() throws SQLException {
		// A line without the battery, power and sensor pairs is rejected and leaves the table
		// empty.
		assertFalse(new Dao().insertLineYuquan("code,HEBJHEBDYQZ00001,track,0001,phone,8613800138000"));
		assertEquals("", rows("select * from endline_HEBJHEBDYQZ0"));
		assertTrue(new Dao().insertLineYuquan("code,HEBJHEBDYQZ00001,track,0001,phone,8613800138000,battery,12.5,power,13.0,sensor1,1,sensor2,1,sensor3,0"));
		// The expression time is not null yields 1, which checks that a timestamp was set without
		// depending on its value.
		assertEquals("0001,8613800138000,12.5,13.0,1,1,0,1\n", rows("select track, phone, battery, power, sensor1, sensor2, sensor3, time is not null from endline_HEBJHEBDYQZ0"));
	}
}
