/*
 * Reads and writes equipment request tickets in a MySQL database through JDBC, with one static
 * method per operation, each opening its own connection and closing it before returning. Tickets
 * are created with status Requested, then moved to Approved (which also updates the matching
 * device row) or to Rejected, and are read back as Ticket arrays joined with requester, device and
 * location names. Most methods follow the same pattern: connection and statement creation are
 * retried up to a shared failure count, the query runs once, and results are copied into an array
 * sized by first moving to the last row. The static connection fields are shared by every method
 * and are not reassigned anywhere in this class.
 */
package database;

import entities.Ticket;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TicketQueries {

	/**
	 * The connection URL is read once when the class loads: the DATABASE_URL environment variable
	 * if set, otherwise the built-in default.
	 */
	private static String database = System.getenv().getOrDefault("DATABASE_URL", "jdbc:mysql://us-cdbr-iron-east-04.cleardb.net/DB_NAME?user=DB_USER&password=DB_PASSWORD");
	/**
	 * User and password are passed along with the URL on every getConnection call.
	 */
	private static String user = "DB_USER";
	private static String password = "DB_PASSWORD";
	/**
	 * Total failures allowed per call, counted across connection and statement creation together.
	 * With 3, one failed connect followed by two failed createStatement calls ends the call with
	 * the third exception.
	 */
	private static int attempts = 3;

	/**
	 * Inserts a new Requested ticket and returns its ID. The ID is read and the row is inserted as
	 * two separate statements on the same connection.
	 */
	public static int generateTicket(int requester, int location, int device, String returnDate, int perm)
			throws ClassNotFoundException, SQLException, InterruptedException {

		Connection con;
		Statement stmt;

		// Milliseconds since the epoch, used for both the request date and the status date so that
		// the two start equal.
		long currentTime = new Date().getTime();
		int ticketID;

		// build out rest of ticket
		String stat = "Requested";

		// access db credentials
		System.getenv("VCAP_SERVICES");

		// Loads the MySQL driver class, so a missing driver surfaces as ClassNotFoundException
		// before any connection attempt.
		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		// Connection failures are retried every millisecond; the failure of the last attempt is
		// thrown to the caller.
		while (true) {

			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				// The increment comes before the comparison, so with attempts at 3 the third
				// failure rethrows, while the first two sleep and loop back to a fresh
				// getConnection.
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			// Statement creation is retried on the same connection, which is closed when the attempts
			// run out.
			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					// The counter is shared with the connection loop, so earlier connection
					// failures reduce how many statement retries remain. The connection is closed
					// before rethrowing.
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				// The new ticket takes the ID one past the highest, so 1 for the first ticket.
				String query = "SELECT MAX(Ticket_ID) FROM ticket";
				ResultSet highest = stmt.executeQuery(query);
				System.out.println("Executing query: " + query);
				highest.next();
				// Example: a highest ID of 41 gives 42. An empty table yields SQL NULL, which
				// getInt reads as 0.
				ticketID = highest.getInt(1) + 1;

				query = "";
				query += "INSERT INTO ticket (Ticket_ID, Requestor, Request_Date, Location, Device_ID, Status, Status_Date_Fields, Return_Date, Permanent_Order) ";
				query += ("VALUES (");
				query += (ticketID + ", ");
				query += (requester + ", ");
				query += ("'" + currentTime + "'" + ", ");
				query += (location + ", ");
				query += (device + ", ");
				query += ("'" + stat + "'" + ", ");
				query += ("'" + currentTime + "'" + ", ");
				query += ("?, ");
				// Every value except the return date is concatenated into the SQL text. The single
				// ? stands for the ninth column, Return_Date, so setString uses index 1.
				query += (perm + ");");

				// return date is passed in as a bound parameter
				PreparedStatement insert = con.prepareStatement(query);
				insert.setString(1, returnDate);
				insert.executeUpdate();
				insert.close();

				System.out.println("Executing query: " + query);

				break;
			}

			// The outer loop repeats only through continue after a connection failure, so a
			// successful pass always ends here.
			stmt.close();
			con.close();

			return ticketID;
		}
	}

	/**
	 * Returns every ticket whose status is Requested, joined to the requester name, device name
	 * and location name. The inner joins drop any ticket whose requester, device or location row
	 * is missing.
	 */
	public static Ticket[] getRequestedTickets() throws SQLException, ClassNotFoundException, InterruptedException {
		String query;
		Connection con;
		Statement stmt;
		Ticket[] ticketResults;

		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		while (true) {

			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				query = "SELECT ticket.*, employee.Name AS 'username', devices.Device_Name, location.Name AS 'locationname' FROM ticket INNER JOIN employee ON ticket.Requestor = employee.Employee_ID INNER JOIN devices ON ticket.Device_ID = devices.Device_ID INNER JOIN location ON ticket.Location = location.Location_ID WHERE ticket.Status = 'Requested'";
				ResultSet result = stmt.executeQuery(query);
				System.out.println("Executing query: " + query);
				// The row count comes from moving to the last row: getRow then equals the number
				// of rows, or 0 when the result is empty, which gives an empty array. beforeFirst
				// rewinds so that the loop below starts at the first row.
				result.last();
				int numberOfTickets = result.getRow();
				result.beforeFirst();

				ticketResults = new Ticket[numberOfTickets];
				int i = 0;

				while (result.next()) {
					// Status is filled with the literal Requested, which matches the WHERE filter,
					// instead of being read from the column.
					Ticket t = new Ticket(result.getInt("Ticket_ID"), result.getInt("Requestor"),
							result.getLong("Request_Date"), result.getInt("Location"), result.getInt("Device_ID"),
							"Requested", result.getLong("Status_Date_Fields"), result.getString("Return_Date"),
							result.getString("username"), result.getString("Device_Name"),
							result.getString("locationname"), result.getInt("Permanent_Order"));
					ticketResults[i++] = t;
				}

				break;
			}
			stmt.close();
			con.close();
			return ticketResults;
		}
	}

	/**
	 * Uses the same join as getRequestedTickets without a status filter. Every ticket with
	 * matching employee, device and location rows is returned with its stored status.
	 */
	public static Ticket[] getAllTickets() throws SQLException, ClassNotFoundException, InterruptedException {

		String query;
		Connection con;
		Statement stmt;
		Ticket[] ticketResults;

		// access db credentials
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		while (true) {

			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				query = "SELECT ticket.*, employee.Name AS 'username', devices.Device_Name, location.Name AS 'locationname' FROM ticket INNER JOIN employee ON ticket.Requestor = employee.Employee_ID INNER JOIN devices ON ticket.Device_ID = devices.Device_ID INNER JOIN location ON ticket.Location = location.Location_ID";
				ResultSet result = stmt.executeQuery(query);
				System.out.println("Executing query: " + query);
				result.last();
				int numberOfTickets = result.getRow();
				result.beforeFirst();

				ticketResults = new Ticket[numberOfTickets];
				int i = 0;

				while (result.next()) {
					Ticket t = new Ticket(result.getInt("Ticket_ID"), result.getInt("Requestor"),
							result.getLong("Request_Date"), result.getInt("Location"), result.getInt("Device_ID"),
							result.getString("Status"), result.getLong("Status_Date_Fields"),
							result.getString("Return_Date"), result.getString("username"),
							result.getString("Device_Name"), result.getString("locationname"),
							result.getInt("Permanent_Order"));
					ticketResults[i++] = t;
				}
				break;
			}

			stmt.close();
			con.close();
			return ticketResults;
		}
	}

	/**
	 * Returns the tickets whose Requestor equals sso. An ID with no tickets gives an empty array.
	 */
	public static Ticket[] getAllTickets(int sso) throws SQLException, ClassNotFoundException, InterruptedException {

		String query;
		Connection con;
		Statement stmt;
		Ticket[] ticketResults;

		// access db credentials
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		while (true) {
			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				query = "SELECT ticket.*, employee.Name AS 'username', devices.Device_Name, location.Name AS 'locationname' FROM ticket INNER JOIN employee ON ticket.Requestor = employee.Employee_ID INNER JOIN devices ON ticket.Device_ID = devices.Device_ID INNER JOIN location ON ticket.Location = location.Location_ID WHERE Requestor = "
						+ sso;
				ResultSet result = stmt.executeQuery(query);
				System.out.println("Executing query: " + query);
				result.last();
				int numberOfTickets = result.getRow();
				result.beforeFirst();

				ticketResults = new Ticket[numberOfTickets];
				int i = 0;

				while (result.next()) {
					Ticket t = new Ticket(result.getInt("Ticket_ID"), result.getInt("Requestor"),
							result.getLong("Request_Date"), result.getInt("Location"), result.getInt("Device_ID"),
							result.getString("Status"), result.getLong("Status_Date_Fields"),
							result.getString("Return_Date"), result.getString("username"),
							result.getString("Device_Name"), result.getString("locationname"),
							result.getInt("Permanent_Order"));
					ticketResults[i++] = t;
				}
				break;
			}

			stmt.close();
			con.close();
			return ticketResults;
		}
	}

	/**
	 * Approves a ticket and updates the lent device in one multi-table UPDATE. The ticket gets
	 * status Approved and a new status time. The device row gets the borrow date, ticket ID,
	 * status Ready to Ship, renter sso, location and permanent flag. Both rows are matched only
	 * through the WHERE clause, so if either ID matches no row, nothing is updated.
	 */
	public static void acceptTicket(int ticketid, int deviceid, int locationid, int sso, int perm) throws SQLException,
			ClassNotFoundException, InterruptedException {

		String query;
		Connection con;
		Statement stmt;

		// access db credentials
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		while (true) {

			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				// The status time is in epoch milliseconds, the same form generateTicket and
				// rejectTicket store.
				long time = new Date().getTime();
				// add date that item was issued
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				Date date = new Date();
				String currentDate = dateFormat.format(date);
				System.out.println("Current date is: " + currentDate);
				// set status of ticket as approved
				query = "" + "UPDATE ticket, devices " + "SET ticket.Status = \"Approved\", "
						+ "ticket.Status_Date_Fields = " + time + ", " + "devices.Borrow_Date = \"" + currentDate
						+ "\", " + "devices.Ticket_ID = " + ticketid + ", "
						+ "devices.Status = \"Ready to Ship\", " + "devices.Renter = " + sso + ", " + "devices.Location = "
						+ locationid + ", " + "devices.Permanent = " + perm + " "
						+ "WHERE ticket.Ticket_ID = " + ticketid + " " + "AND devices.Device_ID = "
						+ deviceid;

				stmt.executeUpdate(query);
				System.out.println("Executing query: " + query);

				break;
			}

			stmt.close();
			con.close();

			return;
		}
	}

	/**
	 * Sets the ticket with this ID to Rejected and stamps the status time, leaving the device row
	 * unchanged. An unknown ID updates nothing.
	 */
	public static void rejectTicket(int id) throws SQLException, ClassNotFoundException, InterruptedException {
		String query;
		Connection con;
		Statement stmt;

		// access db credentials
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		while (true) {

			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				long time = new Date().getTime();

				// set status of ticket as rejected
				query = "" + "UPDATE ticket "

						+ "SET Status = \"Rejected\", " + "Status_Date_Fields = " + time + " " + "WHERE Ticket_ID = "
						+ id;
				stmt.executeUpdate(query);
				System.out.println("Executing query: " + query);

				break;
			}

			stmt.close();
			con.close();

			return;
		}
	}

	/**
	 * Returns the given user's tickets in the given status whose status time is at or after
	 * timeLimit, in epoch milliseconds. Unlike most readers here, it makes a single connection
	 * attempt with no retry. The status is bound as a parameter, while userID and timeLimit are
	 * concatenated into the SQL text.
	 */
	public static Ticket[] getRecentlyChangedTickets(int userID, String status, long timeLimit) throws SQLException, ClassNotFoundException {

		System.getenv("VCAP_SERVICES");
		Class.forName("com.mysql.jdbc.Driver");
		Connection con = DriverManager.getConnection(database, user, password);

		String query = "SELECT ticket.*, employee.Name AS 'username', devices.Device_Name, location.Name AS 'locationname' FROM ticket INNER JOIN employee ON ticket.Requestor = employee.Employee_ID INNER JOIN devices ON ticket.Device_ID = devices.Device_ID INNER JOIN location ON ticket.Location = location.Location_ID WHERE ticket.Status = ?"
				+ " AND Requestor = " + userID + " AND Status_Date_Fields >= " + timeLimit;

		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, status);
		ResultSet results = stmt.executeQuery();
		System.out.println("Executing query: " + query);
		results.last();
		int numberOfTickets = results.getRow();
		results.beforeFirst();

		Ticket[] ticketResults = new Ticket[numberOfTickets];
		int i = 0;

		while (results.next()) {
			Ticket t = new Ticket(results.getInt("Ticket_ID"), results.getInt("Requestor"),
					results.getLong("Request_Date"), results.getInt("Location"), results.getInt("Device_ID"),
					results.getString("Status"), results.getLong("Status_Date_Fields"),
					results.getString("Return_Date"), results.getString("username"), results.getString("Device_Name"),
					results.getString("locationname"), results.getInt("Permanent_Order"));
			ticketResults[i++] = t;
		}

		stmt.close();
		con.close();

		return ticketResults;
	}

	/**
	 * Returns the requester of the given ticket. When no ticket matches, next() returns false and
	 * reading the column throws an SQLException.
	 */
	public static int getUserID(int ticketID) throws ClassNotFoundException, SQLException, InterruptedException {

		Connection con;
		Statement stmt;
		int answer;

		// access db credentials
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");
		int failures = 0;

		while (true) {

			try {
				con = DriverManager.getConnection(database, user, password);
			} catch (SQLException e) {
				if (++failures == attempts) throw e;
				// if connection fails, keep trying
				Thread.sleep(1);
				continue;
			}

			while (true) {

				try {
					stmt = con.createStatement();
				} catch (SQLException e) {
					if (++failures == attempts) { con.close(); throw e; }
					// if statement creation fails, keep trying
					Thread.sleep(1);
					continue;
				}

				String query = "SELECT Requestor FROM ticket WHERE Ticket_ID = " + ticketID + ";";

				ResultSet results = stmt.executeQuery(query);
				System.out.println("Executing query: " + query);
				results.next();
				answer = results.getInt("Requestor");

				break;
			}

			stmt.close();
			con.close();
			return answer;
		}
	}

	/**
	 * After a random pause, loads tickets that are either Requested or whose device status is
	 * Returning. It returns a two-element array: index 0 holds the Requested tickets and index 1
	 * holds the rest. Callers must cast each element to Ticket[].
	 */
	public static Object[] getRecentClientActivity() throws InterruptedException, ClassNotFoundException, SQLException {

		int max = 15000;
		// random pause of up to max milliseconds
		int pause = (int) (Math.random() * max);

		Thread.sleep(pause);

		String query;
		Connection con;
		Statement stmt;

		// access db credentials
		System.getenv("VCAP_SERVICES");

		Class.forName("com.mysql.jdbc.Driver");

		Ticket[] allTicketAcivity;

		// Makes a single attempt with no retry; any failure propagates straight to the caller.
		con = DriverManager.getConnection(database, user, password);
		stmt = con.createStatement();

		query = "SELECT ticket.*, employee.Name AS 'username', devices.Device_Name, devices.Status AS 'deviceStatus', location.Name AS 'locationname' FROM ticket INNER JOIN employee ON ticket.Requestor = employee.Employee_ID INNER JOIN devices ON ticket.Device_ID = devices.Device_ID INNER JOIN location ON ticket.Location = location.Location_ID WHERE ticket.Status='Requested' OR devices.Status='Returning'";
		System.out.println("Executing query: " + query);
		ResultSet results = stmt.executeQuery(query);

		// define ticket array
		results.last();
		allTicketAcivity = new Ticket[results.getRow()];
		results.beforeFirst();

		while (results.next()) {
			// getRow is 1-based, so row 1 goes to index 0 and the array fills without gaps.
			allTicketAcivity[results.getRow() - 1] = new Ticket(results.getInt("Ticket_ID"),
					results.getInt("Requestor"), results.getLong("Request_Date"), results.getInt("Location"),
					results.getInt("Device_ID"), results.getString("Status"), results.getLong("Status_Date_Fields"),
					results.getString("Return_Date"), results.getString("username"),
					results.getString("Device_Name"), results.getString("locationname"),
					results.getInt("Permanent_Order"));
		}

		stmt.close();
		con.close();

		int requestCount = 0;
		for (Ticket tic : allTicketAcivity) {
			// The check is an exact, case-sensitive match on Requested, and any other status
			// counts as a return. A ticket that is Requested and also has a Returning device goes
			// into requests.
			if (tic.getStatus().equals("Requested"))
				requestCount++;
		}

		Ticket[] requests = new Ticket[requestCount];
		// Example: 5 rows with 3 Requested give a requests array of 3 and a returns array of 2.
		Ticket[] returns = new Ticket[allTicketAcivity.length - requestCount];

		// Both counters start from zero and serve as write positions for the second pass.
		requestCount = 0;
		int returnCount = 0;

		for (Ticket t : allTicketAcivity) {
			if (t.getStatus().equals("Requested"))
				requests[requestCount++] = t;
			else
				returns[returnCount++] = t;
		}

		Object[] finalArray = { requests, returns };

		return finalArray;
	}

}
