/*
 * Tests EmployeeQueries against the fixture employees and locations. Writes are checked both
 * through the User that getEmployeeByID builds and by reading raw employee columns with the column
 * helper. The two updateEmployee overloads are told apart by argument order: one takes phone,
 * location and email, the other takes an int right after the name followed by phone and email.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entities.User;

import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

public class EmployeeQueriesTest {

	@Before
	public void reset() throws Exception {
		TestDatabase.reset();
	}

	private static String column(String column, int id) throws SQLException {
		// The column name is pasted into the SQL while the id is bound as a parameter; the result
		// is null when no such employee exists.
		return TestDatabase.query("SELECT " + column + " FROM employee WHERE Employee_ID = ?", id);
	}

	@Test
	public void addEmployee() throws Exception {
		// The apostrophe in the name must be stored as written, and a new employee starts with
		// notification preferences 0.
		EmployeeQueries.addEmployee(2001, 3, "Dan O'Neil", "555-0201", "dan@example.com");
		User dan = EmployeeQueries.getEmployeeByID(2001);
		assertEquals(3, dan.getLocation());
		assertEquals("dan@example.com", dan.getEmail());
		assertEquals(0, dan.getNotificationPreferences());
		assertEquals("Dan O'Neil", column("Name", 2001));
	}

	@Test
	public void updateEmployeeMovesLocation() throws Exception {
		// The argument order here is name, phone, location, email; the expected Img_Index of 3 is
		// the value the fixture already gave employee 1003.
		EmployeeQueries.updateEmployee(1003, "Carol B", "555-9999", 3, "carol.b@example.com");
		User carol = EmployeeQueries.getEmployeeByID(1003);
		assertEquals(3, carol.getLocation());
		assertEquals("carol.b@example.com", carol.getEmail());
		assertEquals("555-9999", column("Phone_Number", 1003));
		assertEquals("3", column("Img_Index", 1003));
	}

	@Test
	public void updateEmployeeProfileSetsIcon() throws Exception {
		// With the int right after the name, Img_Index becomes 7 and the location stays at the
		// fixture's 2.
		EmployeeQueries.updateEmployee(1003, "Carol B", 7, "555-9999", "carol.b@example.com");
		User carol = EmployeeQueries.getEmployeeByID(1003);
		assertEquals(2, carol.getLocation());
		assertEquals("carol.b@example.com", carol.getEmail());
		assertEquals("7", column("Img_Index", 1003));
		assertEquals("Carol B", column("Name", 1003));
	}

	@Test
	public void getEmployeeByID() throws Exception {
		User alice = EmployeeQueries.getEmployeeByID(1001);
		assertEquals(1001, alice.getID());
		assertEquals(1, alice.getLocation());
		assertEquals("alice@example.com", alice.getEmail());
		assertEquals(8, alice.getNotificationPreferences());
	}

	@Test(expected = SQLException.class)
	public void getEmployeeByIDFailsWithoutItsLocation() throws Exception {
		// Deleting location 1 makes the lookup of employee 1001 throw, so getEmployeeByID needs a
		// matching location row.
		TestDatabase.update("DELETE FROM location WHERE Location_ID = ?", 1);
		EmployeeQueries.getEmployeeByID(1001);
	}

	@Test(timeout = 10000)
	public void getEmployeeByIDGivesUpWhenTheLoginIsRefused() throws Exception {
		// This is the same refused-login check as the admin one, applied to the password field of
		// EmployeeQueries.
		assertTrue(TestDatabase.refusedLogin(EmployeeQueries.class, () -> EmployeeQueries.getEmployeeByID(1001)).getMessage().contains("Access denied"));
	}

	@Test
	public void updateNotificationPreferences() throws Exception {
		EmployeeQueries.updateNotificationPreferences(1003, 12);
		assertEquals(12, EmployeeQueries.getEmployeeByID(1003).getNotificationPreferences());
		// Employee 1002 keeps 0, so the update touches only the given employee.
		assertEquals(0, EmployeeQueries.getEmployeeByID(1002).getNotificationPreferences());
	}

	@Test
	public void employeeExists() throws Exception {
		assertTrue(EmployeeQueries.employeeExists(1003));
		assertFalse(EmployeeQueries.employeeExists(9999));
	}

	@Test
	public void getAllAdminsReadsAdminZeroOnly() throws Exception {
		User[] admins = EmployeeQueries.getAllAdmins();
		// Only employee 0 comes back, even though 1001 and 1002 are admins as well.
		assertEquals(1, admins.length);
		assertEquals(0, admins[0].getID());
		assertEquals("desk@example.com", admins[0].getEmail());
	}
}
