/*
 * Checks AdminQueries against the fixture that TestDatabase.reset reloads before every test, where
 * employees 0, 1001 and 1002 are admins and 1003 is not. Besides plain lookups and writes, the
 * tests check that the admin check releases its server connection and fails with the server's
 * refusal when the login is wrong. Changes made through addAdmin and removeAdmin are read back
 * through isAdmin, getAllAdmins, a raw query and EmployeeQueries.
 */
package database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entities.Admin;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class AdminQueriesTest {

	@Before
	public void reset() throws Exception {
		TestDatabase.reset();
	}

	/**
	 * Sorts the ids so that the comparisons do not depend on the row order the query returns.
	 */
	private static int[] ids(Admin[] admins) {
		return Arrays.stream(admins).mapToInt(Admin::getID).sorted().toArray();
	}

	@Test
	public void isAdminOnlyForIdsInAdminTable() throws Exception {
		assertTrue(AdminQueries.isAdmin(1001));
		assertFalse(AdminQueries.isAdmin(1003));
		assertFalse(AdminQueries.isAdmin(9999));
	}

	@Test
	public void isAdminClosesItsConnection() throws Exception {
		int before = TestDatabase.connections();
		for (int i = 0; i < 3; i++) {
			AdminQueries.isAdmin(1001);
		}
		// Waits up to two seconds for the server's DB_USER connection count to fall back; a
		// connection left open by any of the three calls keeps it above before.
		TestDatabase.assertConnectionsBackTo(before);
	}

	@Test(timeout = 10000)
	public void isAdminGivesUpWhenTheLoginIsRefused() throws Exception {
		// Passes only if the SQLException thrown while the password field holds a wrong value
		// carries the server's Access denied text; the timeout bounds how long isAdmin may keep
		// trying.
		assertTrue(TestDatabase.refusedLogin(AdminQueries.class, () -> AdminQueries.isAdmin(1001)).getMessage().contains("Access denied"));
	}

	@Test
	public void pincodeIntAcceptsDigitsOnly() {
		assertTrue(AdminQueries.pincodeInt("1234"));
		assertFalse(AdminQueries.pincodeInt("12a"));
		// An empty string is not accepted as a digits-only pincode.
		assertFalse(AdminQueries.pincodeInt(""));
	}

	@Test
	public void getAllAdminsJoinsEmployees() throws Exception {
		assertArrayEquals(new int[] {0, 1001, 1002}, ids(AdminQueries.getAllAdmins()));
		// Adds admin 4242 with password 0000 and last column 0, but with no employee row.
		TestDatabase.insert("admin", 4242, "0000", 0);
		// an admin without an employee row is left out by the join
		assertArrayEquals(new int[] {0, 1001, 1002}, ids(AdminQueries.getAllAdmins()));
	}

	@Test
	public void addAdminStoresPassword() throws Exception {
		AdminQueries.addAdmin(1003, "4321");
		assertTrue(AdminQueries.isAdmin(1003));
		assertEquals("4321", TestDatabase.query("SELECT Password FROM admin WHERE Admin_ID = ?", 1003));
		assertArrayEquals(new int[] {0, 1001, 1002, 1003}, ids(AdminQueries.getAllAdmins()));
	}

	@Test
	public void removeAdmin() throws Exception {
		AdminQueries.removeAdmin(1002);
		assertFalse(AdminQueries.isAdmin(1002));
		// Removing an admin leaves the employee row in place.
		assertTrue(EmployeeQueries.employeeExists(1002));
	}
}
