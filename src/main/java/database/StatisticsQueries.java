/*
 * Counts devices by status, hardware type and manufacturer, and lists the coordinates of devices
 * at locations whose Employee_Flag is 0. Each result comes back as a Statistics array. Every
 * method opens its own connection and statement, runs one query, sizes the array from the row
 * count and fills one element per row, then closes both. Only getStatistics retries getting a
 * connection and statement.
 */
package database;

import entities.Statistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StatisticsQueries {
	
	/**
	 * Connection URL, read from the DATABASE_URL environment variable when present and otherwise
	 * the built-in default; user and password are passed alongside it to DriverManager.
	 */
	private static String database = System.getenv().getOrDefault("DATABASE_URL", "jdbc:mysql://us-cdbr-iron-east-04.cleardb.net/DB_NAME?user="
			+ "DB_USER&password=DB_PASSWORD");
	private static String user = "DB_USER";
	private static String password = "DB_PASSWORD";
	/**
	 * Total failures getStatistics allows before the last SQLException is thrown.
	 */
	private static int attempts = 3;
	
	/**
	 * Looks up statuses
	 * @return array of statuses
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static Statistics[] getStatistics() throws ClassNotFoundException, SQLException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		// One counter covers both retry loops. With attempts at 3, a failed connection followed by
		// two failed statement creations ends the method, closing the connection first.
		int failures = 0;
		Connection connection = null; 
		while (true) 
		{
			try {
				connection = DriverManager.getConnection(database,user,password);
				break;
			} catch (SQLException e) 
			{
				if (++failures == attempts) throw e;
				// retry after a short pause
				Thread.sleep(1);
			}	
		}
		Statement stmt = null;
		while (true)
		{
			try 
			{
				stmt = connection.createStatement();
				break;
			}
			catch (SQLException e) 
			{
				if (++failures == attempts) { connection.close(); throw e; }
				// retry after a short pause
				Thread.sleep(1);
			}
		}	

		String query = "SELECT Status, count(*) FROM devices GROUP BY Status";
		ResultSet resultSet = stmt.executeQuery(query);
		int counter = 0;
		resultSet.last();
		// After last(), getRow gives the number of rows; an empty result leaves the cursor on no
		// row, so getRow returns 0 and the array is empty. beforeFirst then rewinds so the loop
		// starts at the first row.
		int rows = resultSet.getRow();
		resultSet.beforeFirst();
		Statistics[] statusDevice = new Statistics[rows];

		while (resultSet.next()) 
		{
			// The label count(*) matches the unaliased aggregate column. For statuses A, A and B
			// the query returns two rows, giving one element with count 2 and one with count 1.
			statusDevice[counter] = new Statistics(resultSet.getString("Status"),
					null, null, resultSet.getInt("count(*)"), null, null);
			counter++;
		}

		stmt.close();
		connection.close();

		return statusDevice;
	}

	/**
	 * Get all device locations
	 * @return array of device locations
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static Statistics[] getLocations() throws ClassNotFoundException, SQLException 
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		// No retry here: the first failure to connect propagates at once.
		Connection connection = DriverManager.getConnection(database,user,password);

		Statement stmt = connection.createStatement();

		// The join condition sits in WHERE, so this acts as an inner join with one row per device.
		// Two devices at one location give that location's coordinates twice.
		String query = "SELECT Latitude, Longitude "
				+ "from devices JOIN location "
				+ "WHERE devices.Location = location.Location_ID "
				+ "AND Employee_Flag = 0";
		ResultSet resultSet = stmt.executeQuery(query);
		int counter = 0;
		resultSet.last();
		int rows = resultSet.getRow();
		resultSet.beforeFirst();
		Statistics[] locations = new Statistics[rows];

		while (resultSet.next()) 
		{
			locations[counter] = new Statistics(null, null, null, 0, 
					resultSet.getString("Latitude"), resultSet.getString("Longitude"));
			counter++;
		}

		stmt.close();
		connection.close();

		return locations;
	}

	/**
	 * Gets hardware types
	 * @return array of hardware types
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static Statistics[] getDeviceTypes() throws ClassNotFoundException, SQLException 
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		Connection connection = DriverManager.getConnection(database,user,password);

		Statement stmt = connection.createStatement();

		String query = "SELECT Hardware, count(*) FROM devices GROUP BY Hardware";
		ResultSet resultSet = stmt.executeQuery(query);
		int counter = 0;
		resultSet.last();
		int rows = resultSet.getRow();
		resultSet.beforeFirst();
		Statistics[] typeDevice = new Statistics[rows];

		while (resultSet.next()) 
		{
			typeDevice[counter] = new Statistics(null, resultSet.getString("Hardware"),
					null, resultSet.getInt("count(*)"), null, null);
			counter++;
		}

		stmt.close();
		connection.close();

		return typeDevice;
	}

	/**
	 * Gets manufacturer info
	 * @return array of manufacturers
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static Statistics[] getDeviceManu() throws ClassNotFoundException, SQLException 
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		Connection connection = DriverManager.getConnection(database,user,password);

		Statement stmt = connection.createStatement();

		String query = "SELECT Manufacturer, count(*) FROM devices GROUP BY Manufacturer";
		ResultSet resultSet = stmt.executeQuery(query);
		int counter = 0;
		resultSet.last();
		int rows = resultSet.getRow();
		resultSet.beforeFirst();
		Statistics[] manuType = new Statistics[rows];

		while (resultSet.next()) 
		{
			// Each method fills its own constructor slot: status first, hardware second,
			// manufacturer third, with coordinates in the last two.
			manuType[counter] = new Statistics(null, null, resultSet.getString("Manufacturer"),
					resultSet.getInt("count(*)"), null, null);
			counter++;
		} 

		stmt.close();
		connection.close();

		return manuType;
	}
}
