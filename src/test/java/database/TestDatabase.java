package database;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Fixture rows in the database that DATABASE_URL names (scripts/test.sh sets it up).
 * Locations 1-3 are open to all (flag 0), 4 and 5 only to flags 7 and 8; location 3 has no
 * devices and no employees. Employees 0, 1001 and 1002 are admins; 1001 has the admin device
 * request mails enabled (preferences 8). Device 3 is Returning, 2 and 4 are lent to 1003.
 */
public class TestDatabase {

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getenv("DATABASE_URL"), "DB_USER", "DB_PASSWORD");
	}

	public static void reset() throws SQLException {
		try (Connection connection = connect(); Statement stmt = connection.createStatement()) {
			for (String table : new String[] {"admin", "employee", "location", "devices", "ticket"}) {
				stmt.executeUpdate("DELETE FROM " + table);
			}
		}
		insert("location", 1, "Main Office", "100 Main St", "Springfield", "IL", "62701", 0, "39.78", "-89.65");
		insert("location", 2, "Annex", "200 Oak Ave", "Springfield", "IL", "62702", 0, "39.80", "-89.64");
		insert("location", 3, "Lab", "300 Pine Rd", "Chatham", "IL", "62629", 0, "39.67", "-89.70");
		insert("location", 4, "Home Office", "400 Elm St", "Peoria", "IL", "61602", 7, "40.69", "-89.59");
		insert("location", 5, "Other Home", "500 Ash Ct", "Decatur", "IL", "62521", 8, "39.84", "-88.95");
		insert("employee", 0, 2, "Desk Admin", "555-0100", "desk@example.com", 0, 0);
		insert("employee", 1001, 1, "Alice", "555-0101", "alice@example.com", 1, 8);
		insert("employee", 1002, 1, "Bob", "555-0102", "bob@example.com", 2, 0);
		insert("employee", 1003, 2, "Carol", "555-0103", "carol@example.com", 3, 0);
		insert("admin", 0, "1111", 0);
		insert("admin", 1001, "1234", 1);
		insert("admin", 1002, "5678", 0);
		insertDevice(1, "Pixel", "Phone", "Google", "Available", null, 1);
		insertDevice(2, "iPad", "Tablet", "Apple", "Checked Out", 1003, 1);
		insertDevice(3, "iPhone", "Phone", "Apple", "Returning", 1003, 2);
		insertDevice(4, "Galaxy", "Phone", "Samsung", "Ready to Ship", 1003, 4);
		insertDevice(5, "Surface", "Tablet", "Microsoft", "Available", null, 2);
	}

	public static void insert(String table, Object... values) throws SQLException {
		update("INSERT INTO " + table + " VALUES (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
	}

	static void insertDevice(int id, String name, String hardware, String manufacturer, String status, Integer renter, int location) throws SQLException {
		update("INSERT INTO devices (Device_ID, Device_Name, Hardware, Manufacturer, Status, Renter, Location) VALUES (?,?,?,?,?,?,?)",
				id, name, hardware, manufacturer, status, renter, location);
	}

	public static void update(String sql, Object... values) throws SQLException {
		try (Connection connection = connect(); PreparedStatement stmt = prepare(connection, sql, values)) {
			stmt.executeUpdate();
		}
	}

	/** Raises a ticket with a return date of 01/31/2027. */
	public static int ticket(int requester, int location, int device) throws Exception {
		return TicketQueries.generateTicket(requester, location, device, "01/31/2027", 0);
	}

	/** The first column of the first row, as text. */
	public static String query(String sql, Object... values) throws SQLException {
		try (Connection connection = connect(); PreparedStatement stmt = prepare(connection, sql, values)) {
			ResultSet result = stmt.executeQuery();
			return result.next() ? result.getString(1) : null;
		}
	}

	/** The connections that the server holds for DB_USER, besides the one asking. */
	public static int connections() throws SQLException {
		return Integer.parseInt(query("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE User = 'DB_USER' AND Id <> CONNECTION_ID()"));
	}

	/** Fails unless the server holds no more connections than before within two seconds. */
	public static void assertConnectionsBackTo(int before) throws Exception {
		int now = connections();
		for (int i = 0; i < 20 && now > before; i++) {
			Thread.sleep(100);
			now = connections();
		}
		assertTrue("open connections: " + now + ", before: " + before, now <= before);
	}

	/** Runs the call while the query class logs in with a wrong password, and returns what it throws. */
	public static SQLException refusedLogin(Class<?> queries, Callable<?> call) throws Exception {
		Field password = queries.getDeclaredField("password");
		password.setAccessible(true);
		Object right = password.get(null);
		password.set(null, "wrong");
		try {
			call.call();
		} catch (SQLException e) {
			return e;
		} finally {
			password.set(null, right);
		}
		throw new AssertionError("the call did not fail");
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
		return stmt;
	}
}
