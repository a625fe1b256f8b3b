package database;

import entities.Location;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static helpers over the location table. Each method opens its own connection and closes it
 * before returning. Getting a connection or statement is retried with a 1 ms pause, up to
 * attempts tries in all; the last failure is thrown.
 */
public class LocationQueries {
	
	/**
	 * The user and password appear in this URL and are also passed to getConnection, so keep both
	 * in step.
	 */
	private static String database = System.getenv().getOrDefault("DATABASE_URL", "jdbc:mysql://us-cdbr-iron-east-04.cleardb.net/DB_NAME?user="
			+ "DB_USER&password=DB_PASSWORD");
	private static String user = "DB_USER";
	private static String password = "DB_PASSWORD";
	private static int attempts = 3;
	
	/**
	 * Looks up a location's ID based on its string.
	 * @param locString complete address of the location
	 * @return location ID
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	public static int locationStringToInt(String locString) throws SQLException, ClassNotFoundException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		int returnResult;

		Class.forName("com.mysql.jdbc.Driver");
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
		String query = "SELECT Location_ID"
				+ " FROM location"
				+ " WHERE Address = ?";
		PreparedStatement stmt = null;
		while (true)
		{
			try 
			{
				stmt = connection.prepareStatement(query);
				break;
			}
			catch (SQLException e) 
			{
				if (++failures == attempts) { connection.close(); throw e; }
				// retry after a short pause
				Thread.sleep(1);
			}
		}
		// Bound as a parameter, so quotes in the address are matched literally.
		stmt.setString(1, locString);
		try {
			ResultSet resultSet = stmt.executeQuery();
			System.out.println("Executing query: " + query);

			// Assumes a matching row exists. Without an ORDER BY, if several rows share the address,
			// the ID of whichever comes first is returned.
			resultSet.next();
			returnResult = resultSet.getInt("Location_ID");
		} finally {
			stmt.close();
			connection.close();
		}

		return returnResult;
	}
	
	/**
	 * Looks up a location's full address based on its integer ID.
	 * @param locInt location ID
	 * @return string of the location's full address
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static String locationIntToString(int locInt) throws ClassNotFoundException, SQLException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		String returnResult;

		Class.forName("com.mysql.jdbc.Driver");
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
		String query = "SELECT Address"
				+ " FROM location"
				+ " WHERE Location_ID = " + locInt;
		try {
			ResultSet resultSet = stmt.executeQuery(query);
			System.out.println("Executing query: " + query);

			resultSet.next();
			returnResult = resultSet.getString("Address");
		} finally {
			stmt.close();
			connection.close();
		}

		return returnResult;
	}
	
	/**
	 * Adds a location to the database.
	 * @param location location to add
	 * @return ID of the added location
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	public static int addLocation(Location location) throws SQLException, ClassNotFoundException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		/* 
		 * Take the ID after the highest existing one and insert until a row has been added.
		 */
		int id = 0;
		int i = -1;
		String query = "SELECT * from location ORDER BY Location_ID";
		// Repeats until executeUpdate reports an inserted row, re-reading the highest ID on each
		// pass. The returned id is the one that was actually inserted.
		while (i <= 0)
		{		
			ResultSet results = stmt.executeQuery(query);
			System.out.println("Executing query: " + query);
			// The select is ordered by Location_ID, so the last row holds the highest ID and the
			// new ID is one above it. For example, existing IDs 3, 7 and 12 give 13, and an empty
			// table gives 1. This needs a scrollable result set.
			id = results.last() ? results.getInt("Location_ID") : 0;
			id++;
			query = "INSERT INTO location (Location_ID,Name,Address,Town,State,Zip_Code,Employee_Flag,Latitude,Longitude)"
					+ " VALUES (?,?,?,?,?,?,?,?,?)";
			PreparedStatement insert = connection.prepareStatement(query);
			insert.setInt(1, id);
			insert.setString(2, String.valueOf(location.getName()));
			insert.setString(3, String.valueOf(location.getAddress()));
			insert.setString(4, String.valueOf(location.getTown()));
			insert.setString(5, String.valueOf(location.getState()));
			insert.setString(6, String.valueOf(location.getZip()));
			// The flag is bound with setObject so the driver picks the SQL type from its Java
			// value. Every other column is bound as text.
			insert.setObject(7, location.getEmployeeFlag());
			insert.setString(8, String.valueOf(location.getLat()));
			insert.setString(9, String.valueOf(location.getLng()));
			i = insert.executeUpdate();
			insert.close();
			System.out.println("Executing query: " + query);
			// query was overwritten with the INSERT text above, so it is reset here for the next
			// pass's select.
			query = "SELECT * from location ORDER BY Location_ID";
		}

		stmt.close();
		connection.close();

		return id;

	}

	/**
	 * Gets locations accessible to ALL admins
	 * @return array of locations to which all admins have access
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static Location[] getAdminLocations() throws ClassNotFoundException, SQLException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		String query;

		query = "SELECT * FROM location WHERE Employee_Flag = " + 0
				+ " ORDER BY Location_ID";
		ResultSet resultSet = stmt.executeQuery(query);
		System.out.println("Executing query: " + query);
		int counter = 0;
		// Moving to the last row gives the row count for sizing the array, and beforeFirst rewinds
		// so the loop below sees every row.
		resultSet.last();
		int rows = resultSet.getRow();
		resultSet.beforeFirst();
		Location[] locations = new Location[rows];
		while (resultSet.next()) 
		{
			locations[counter] = new Location(resultSet.getInt("Location_ID"),
					resultSet.getString("Name"),
					resultSet.getString("Address"),
					resultSet.getString("Town"),
					resultSet.getString("State"),
					resultSet.getString("Zip_Code"),
					resultSet.getInt("Employee_Flag"),
					resultSet.getString("Latitude"),
					resultSet.getString("Longitude"),
					0, 0);
			counter++;
		}

		query = "SELECT location.location_id, count(*) AS 'count' FROM location "
				+ "JOIN devices ON devices.location = location.location_id "
				+ "WHERE employee_flag = 0 "
				+ "group by location.Location_ID "
				+ "ORDER BY location.Location_ID";
		resultSet = stmt.executeQuery(query);
		System.out.println("Executing query: " + query);
		resultSet.last();
		rows = resultSet.getRow();
		resultSet.beforeFirst();
		// Positions on the first count row; with no rows, rows is 0 and the loop does not run.
		resultSet.next();
		// Both count queries are sorted by Location_ID and filtered on Employee_Flag = 0 like the
		// first query, so their rows come in the same order as the array. j walks the locations
		// and i counts matched rows. A location with no devices is passed over with its count left
		// as built. For example, locations 2, 5 and 9 with device rows for 5 and 9: j=0 is
		// skipped, j=1 and j=2 are set, and the loop stops once i reaches 2. Every count row must
		// match a loaded location.
		for (int i = 0, j = 0; i < rows; j++) 
		{
			if (resultSet.getInt("location_id") == locations[j].getID())
			{
				locations[j].setNumDevices(resultSet.getInt("count"));
				resultSet.next();
				i++;
			}
		}

		query = "SELECT location.location_id, count(*) AS 'count' FROM location "
				+ "JOIN employee ON employee.location_id = location.location_id "
				+ "WHERE employee_flag = 0 "
				+ "group by location.Location_ID "
				+ "ORDER BY location.Location_ID";
		resultSet = stmt.executeQuery(query);
		System.out.println("Executing query: " + query);
		resultSet.last();
		rows = resultSet.getRow();
		resultSet.beforeFirst();
		resultSet.next();
		// Same ordered merge as the device counts, here filling employee counts; it relies on the
		// same matching order.
		for (int i = 0, j = 0; i < rows; j++) 
		{
			if (resultSet.getInt("location_id") == locations[j].getID())
			{
				locations[j].setNumEmployees(resultSet.getInt("count"));
				resultSet.next();
				i++;
			}
		}	

		stmt.close();
		connection.close();

		return locations;
	}

	
	/**
	 * Gets all locations accessible to non-admins
	 * @return array of locations to which all staff have access
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static Location[] getLocations() throws ClassNotFoundException, SQLException, InterruptedException
	{
		// With 0, both conditions match the same rows, so only flag-0 locations are returned.
		return getLocations(0);
	}
	
	
	/**
	 * Gets locations accessible to the person with the given permission level
	 * @param userID permission level of the current user
	 * @return array of locations to which the current user has access
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	public static Location[] getLocations(int userID) throws SQLException, ClassNotFoundException, InterruptedException
	{
		// Returns rows whose flag is 0 or equals the given value, sorted by name.
		String query = "SELECT * FROM location WHERE Employee_Flag = " + 0 + " OR Employee_Flag = " + userID
				+ " ORDER BY Name ASC";

		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		// Uses the same WHERE clause as query so the array size matches the rows read below.
		String resultlength = "SELECT COUNT(Location_ID) FROM location WHERE Employee_Flag = " + 0 + " OR Employee_Flag = " + userID;
		ResultSet rs = stmt.executeQuery(resultlength);
		System.out.println("Executing query: " + query);
		rs.next();
		Location[] locations = new Location[rs.getInt("COUNT(Location_ID)")];
		rs = stmt.executeQuery(query);
		System.out.println("Executing query: " + query);
		int i = 0;
		while (rs.next()) 
		{
			locations[i] = new Location(rs.getInt("Location_ID"),
					rs.getString("Name"),
					rs.getString("Address"),
					rs.getString("Town"),
					rs.getString("State"),
					rs.getString("Zip_Code"),
					rs.getInt("Employee_Flag"),
					rs.getString("Latitude"),
					rs.getString("Longitude"),
					0, 0);
			i++;
		}


		stmt.close();
		connection.close();

		return locations;
	}

	/**
	 * Modifies a given location
	 * @param location Location to modify
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void modifyLocation(Location location) throws ClassNotFoundException, SQLException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		String query;
		// Employee_Flag and Location_ID are not changed by this update. An ID with no row updates
		// nothing and raises no error.
		query = "UPDATE location"
				+ " SET Name = ?"
				+ ", Address = ?"
				+ ", Town = ?"
				+ ", State = ?"
				+ ", Zip_Code = ?"
				+ ", Latitude = ?"
				+ ", Longitude = ?"
				+ " WHERE Location_ID = ?";

		PreparedStatement stmt = null;
		while (true)
		{
			try
			{
				stmt = connection.prepareStatement(query);
				break;
			}
			catch (SQLException e) 
			{
				if (++failures == attempts) { connection.close(); throw e; }
				// retry after a short pause
				Thread.sleep(1);
			}
		}

		stmt.setString(1, String.valueOf(location.getName()));
		stmt.setString(2, String.valueOf(location.getAddress()));
		stmt.setString(3, String.valueOf(location.getTown()));
		stmt.setString(4, String.valueOf(location.getState()));
		stmt.setString(5, String.valueOf(location.getZip()));
		stmt.setString(6, String.valueOf(location.getLat()));
		stmt.setString(7, String.valueOf(location.getLng()));
		stmt.setObject(8, location.getID());
		stmt.executeUpdate();
		System.out.println("Executing query: " + query);

		stmt.close();
		connection.close();

		return;
	}

	/**
	 * Deletes a location from the database by its ID
	 * @param id ID of the location to delete
	 * @return 0 if successful, -1 if unsuccessful
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static int deleteLocation(int id) throws ClassNotFoundException, SQLException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		String query;
		query = "DELETE from location WHERE Location_ID = " + id;
		// Any SQLException from the delete is reported as -1 after closing. The affected row count
		// is ignored, so an absent ID still returns 0.
		try {
			stmt.executeUpdate(query);
			System.out.println("Executing query: " + query);
		} catch (SQLException e) 
		{
			stmt.close();
			connection.close();
			return -1;
		}

		stmt.close();
		connection.close();

		return 0;
	}

	/**
	 * Gets all locations in the database
	 * @return array of the locations in the database
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws InterruptedException
	 */
	public static Location[] getAllLocations() throws SQLException, ClassNotFoundException, InterruptedException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		String query;



		// With no ORDER BY, rows come in whatever order the database returns them.
		query = "SELECT * FROM location";
		ResultSet resultSet = stmt.executeQuery(query);
		System.out.println("Executing query: " + query);
		int counter = 0;
		resultSet.last();
		int rows = resultSet.getRow();
		resultSet.beforeFirst();
		Location[] locations = new Location[rows];

		while (resultSet.next()) 
		{
			locations[counter] = new Location(resultSet.getInt("Location_ID"),
					resultSet.getString("Name"),
					resultSet.getString("Address"),
					resultSet.getString("Town"),
					resultSet.getString("State"),
					resultSet.getString("Zip_Code"),
					resultSet.getInt("Employee_Flag"),
					resultSet.getString("Latitude"),
					resultSet.getString("Longitude"),
					0, 0);
			counter++;
		}

		stmt.close();
		connection.close();

		return locations;
	}

	/**
	 * Gets a specific location by its ID
	 * @param id ID of the desired location
	 * @return the location with the given ID
	 * @throws InterruptedException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static Location getLocationByID(int id) throws InterruptedException, ClassNotFoundException, SQLException
	{
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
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

		String query;
		query = "SELECT * FROM location"
				+ " WHERE Location_ID = " + id;

		Location location;
		try {
			ResultSet resultSet = stmt.executeQuery(query);
			System.out.println("Executing query: " + query);

			// Assumes the ID exists; with no row, reading the columns fails with an SQLException
			// after the statement and connection are closed.
			resultSet.next();
			location = new Location(resultSet.getInt("Location_ID"),
					resultSet.getString("Name"),
					resultSet.getString("Address"),
					resultSet.getString("Town"),
					resultSet.getString("State"),
					resultSet.getString("Zip_Code"),
					resultSet.getInt("Employee_Flag"),
					resultSet.getString("Latitude"),
					resultSet.getString("Longitude"),
					0, 0);
		} finally {
			stmt.close();
			connection.close();
		}


		return location;

	}
}
