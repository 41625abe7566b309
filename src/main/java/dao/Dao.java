/*
 * Stores telemetry text lines from stations into per-station tables and tracks breakdowns.
 * insertLine calls parseHeader first, because it sets head and adds the track and phone to values.
 * It then calls parseReadings, which converts the readings and asks detect for a health flag.
 * Using these, insertLine builds and runs one insert, then updates breakdown tables in the same
 * transaction. insertLineYuquan instead writes comma-separated pairs into one fixed table.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import util.DBUtils;
import util.PropertiesUtils;

public class Dao implements IDao {
	/**
	 * Compared with the caller's mark to choose the voltage conversion in parseReadings; the
	 * literal mark 3 in insertLine selects the second set of breakdown tables.
	 */
	int markVoltage = 2;
	int markPowerBattery = 4;
	int markIntegral = 4;
	private static Logger logger = Logger.getLogger(Dao.class);
	/**
	 * Start index of the 29-character header in the first line, reused as the offset into the
	 * reading lines.
	 */
	int head;
	/**
	 * Bind values in placeholder order, recreated on each insertLine call and filled by
	 * parseHeader, then parseReadings.
	 */
	private ArrayList<String> values;

	@Override
	public boolean insertLine(ArrayList<String> texts, int mark) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		StringBuilder sKey = new StringBuilder();
		StringBuilder sValue = new StringBuilder();
		StringBuilder sql = new StringBuilder();
		int i;
		int ok;
		ResultSet rs=null;
		String code;
		try {
			// Autocommit is off so the reading and the breakdown writes commit or roll back
			// together.
			conn.setAutoCommit(false);
			values = new ArrayList<String>();
			code = parseHeader(sKey, sValue, texts);
			// A code containing a space is rejected before anything is written.
			if (code.contains(" ")) {
				return false;
			}
			logger.debug(code);
			ok = parseReadings(code, sKey, sValue, texts, mark);
			String key = "";
			if (mark == markPowerBattery) {
				key = ",data1,data2";
			}
			// Builds "insert into `endline_X` (track,phone,...,FLAG,time[,data1,data2])
			// VALUES(?,?,...,flag,now()[,?,?])". The column order must match the order of the
			// values appended in parseReadings.
			ps = conn.prepareStatement(sql.append(sKey).append(",time" + key + ") VALUES").append("(").append(sValue).append(")").toString());
			// Parameters are 1-based, so values index n binds to placeholder n + 1.
			for (int n = 0; n < values.size(); n++) {
				ps.setString(n + 1, values.get(n));
			}
			i = ps.executeUpdate();
			ps.close();
			
			String sql_exit="select name from check_list_station where code=?";
			ps=conn.prepareStatement(sql_exit);
			ps.setString(1, code);
			rs=ps.executeQuery();
			// Only stations listed in check_list_station get breakdown tracking. A healthy reading
			// clears earlier breakdown rows for the full code from its mark's breakdown table.
			if(rs.next()){
				String break_table="breakdown_endline";
				if(mark==3){
					break_table="breakdown_endline2";
				}
				if(ok==1){
					ps.close();
					String delete="delete from "+break_table+" where TRACK=?";
					ps=conn.prepareStatement(delete);
					ps.setString(1, code);
					ps.execute();
					conn.commit();
					return true;
				}
				// An unhealthy reading copies the newest row of the station table into the
				// breakdown table.
				String line_table=quoteIdentifier("endline_" + code.substring(0, 12));
				String copy_sql="insert into "+break_table+" select  * from "+line_table+" order by time desc limit 1";
				ps.close();
				ps=conn.prepareStatement(copy_sql);
				i+=ps.executeUpdate();
				// The copied row's track holds the 4-character short track (code characters 12 to
				// 15); it is replaced by the full code so the delete above can match it.
				String track_sql="update "+break_table+" set track=?  where track=? order by time desc limit 1";
				ps.close();
				ps=conn.prepareStatement(track_sql);
				ps.setString(1, code);
				ps.setString(2,code.substring(12,16));
				i+=ps.executeUpdate();
				ps.close();
				
				String break_table_cp="breakdown_endline_cp";
				if(mark==3){
					break_table_cp="breakdown_endline2_cp";
				}
				String backup_sql="insert into "+break_table_cp+" select  * from "+break_table+" order by time desc limit 1";
				ps=conn.prepareStatement(backup_sql);
				i+=ps.executeUpdate();
				System.out.println("wocao:" + i);
				// i sums the row counts of the main insert, copy, track update and backup, one
				// each, so 4 means every step wrote one row; any other total rolls back.
				if(i==4){
					conn.commit();
					return true;
				}else{
					conn.rollback();
					return false;
				}
			}
			// Stations not in check_list_station just commit the reading.
			ps.close();
			conn.commit();
			return true;
		} catch (SQLException e) {
			logger.error(e.getMessage());
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		} finally {
			DBUtils.closeAll(conn, ps, rs);
		}
	}

	/**
	 * Reads comma-separated key/value pairs from each line after the first, starting past the
	 * header offset. Keys are renamed through endline.properties, and an odd trailing token is
	 * ignored since len is countTokens() / 2. Returns 0 if any checked reading failed, else 1.
	 */
	private int parseReadings(String code, StringBuilder sKey, StringBuilder sValue, ArrayList<String> texts, int mark) throws Exception {
		StringTokenizer st = null;

		int flag = 1;
		int length = texts.size();
		if (mark == markPowerBattery) {
			length = 2;
		}
		for (int i = 1; i < length; i++) {
			String s = texts.get(i).substring(head + 1);
			st = new StringTokenizer(s, ",");

			int len = st.countTokens() / 2;
			for (int j = 0; j < len; j++) {
				String key = PropertiesUtils.getValue(st.nextToken(), "endline.properties");
				String value = st.nextToken();
				value = value.trim();
				if ((mark == markVoltage && key.equals("battery")) || (mark == markVoltage && key.equals("power"))) {
					float voltage = Float.parseFloat(value);
					// Raw 200 gives 200 / 255 * 3.3 * 4 ≈ 10.35.
					voltage = (float) (voltage / 255.0F * 3.3 * 4);
					value = String.valueOf(voltage);
				}
				if (markPowerBattery == mark && key.equals("battery")) {
					try {
						float voltage = Float.parseFloat(value);
						// Raw 200 gives 200 / 255 * 3.3 * 6.1 + 0.3 ≈ 16.09, stored under the
						// power column.
						voltage = (float) (voltage / 255.0F * 3.3 * 6.1);
						voltage = (float) (voltage + 0.3);
						value = String.valueOf(voltage);
						key = "power";
					} catch (NumberFormatException e) {
						logger.debug(e);
					}
				} else if (markPowerBattery == mark && key.equals("power")) {
					float voltage = Float.parseFloat(value);
					// Raw 200 gives 200 / 255 * 3.3 * 5.7 + 0.3 ≈ 15.05, stored under the battery
					// column.
					voltage = (float) (voltage / 255.0F * 3.3 * 5.7);
					voltage = (float) (voltage + 0.3);
					value = String.valueOf(voltage);
					key = "battery";
				}else if (markIntegral == mark && (key.equals("power") || key.equals("battery"))) {
					int raw = Integer.parseInt(value);
					// Tenths of a volt: a raw value of 125 is stored as 12.5.
					float scaled = raw/10.0F;
					value = String.valueOf(scaled);
				}
				sKey.append(",").append(key);
				sValue.append(",?");
				values.add(value);
				// After the first failing check, detect is skipped and flag stays 0.
				if (flag == 1) {
					flag = detect(code, key, value, mark);
				}
			}

		}
		// FLAG and time are SQL literals rather than parameters, so the data1 and data2
		// placeholders follow them, matching the column list insertLine builds.
		sValue.append(",").append(flag).append(",now()");
		sKey.append(",FLAG");
		if (mark == markPowerBattery) {
			sValue.append(",?");
			values.add(texts.get(2).substring(10));
			sValue.append(",?");
			values.add(texts.get(3).substring(10));
		}
		if (flag == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Returns 0 for a battery value at or below 11.6 or a sensor1 to sensor4 or radio_station
	 * value of exactly "0"; every other key passes with 1. An unparsable battery value throws,
	 * which makes insertLine return false.
	 */
	private int detect(String code, String key, String value, int mark) {
		switch (key) {
		case "battery":
			if (Float.parseFloat(value) <= 11.6) {
				return 0;
			}
			return 1;
		case "sensor1":
			if (value.equals("0")) {
				return 0;
			}
			return 1;
		case "sensor2":
			if (value.equals("0")) {
				return 0;
			}
			return 1;
		case "sensor3":
			if (value.equals("0")) {
				return 0;
			}
			return 1;
		case "sensor4":
			if (value.equals("0")) {
				return 0;
			}
			return 1;
		case "radio_station":
			if (value.equals("0")) {
				return 0;
			}
			return 1;
		}
		return 1;
	}

	private String parseHeader(StringBuilder sKey, StringBuilder sValue, ArrayList<String> texts) throws SQLException {
		String text= texts.get(0);
		// The last 29 characters of the first line form the header: 16 of code, then 13 of phone.
		// head is kept so parseReadings can skip past it on the other lines.
		head = text.length() - 29;
		String header = text.substring(head);
		String code = header.substring(0, 16);
		// The table name uses the first 12 characters of the code.
		sKey.append("insert into ").append(quoteIdentifier("endline_" + code.substring(0, 12))).append(" (track,phone");
		sValue.append("?,?");
		// Track is code characters 12 to 15; phone is the 13 characters after the code.
		values.add(header.substring(12, 16));
		values.add(header.substring(16, 29));
		return code;
	}

	private static String quoteIdentifier(String name) {
		// Backticks inside the name are doubled so the name stays a single quoted identifier.
		return "`" + name.replace("`", "``") + "`";
	}

	@Override
	public boolean insertLineYuquan(String text) {
		Connection conn = DBUtils.getConnection();
		String sql = "insert endline_HEBJHEBDYQZ0 values(?,?,?,?,?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			StringTokenizer st = new StringTokenizer(text, ",");
			int len = st.countTokens() / 2;
			for (int i = 0; i < len; i++) {
				st.nextToken();
				String value = st.nextToken();
				if (i != 0) {
					ps.setString(i, value);
				}
			}
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			int i = ps.executeUpdate();
			if (i == 1) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			logger.error(e.getMessage());
			return false;
		} finally {
			DBUtils.closeAll(conn, ps, null);
		}
	}
}
