/*
 * Tests LocationQueries on five fixture locations: 1 to 3 carry flag 0, 4 carries flag 7 and 5
 * carries flag 8, and location 3 has no devices or employees. Results come back as Location
 * objects whose toString gives JSON. That JSON is compared whole against MAIN_OFFICE, or piece by
 * piece, using the count of opening braces as the number of objects.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import entities.Location;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class LocationQueriesTest {

	/**
	 * Location 1 as toString prints it. The id is unquoted while lat and long are quoted, and the
	 * counts have no space after the colon and read 0 in a single lookup, even though location 1
	 * holds two devices and two employees.
	 */
	private static final String MAIN_OFFICE = "{\"name\": \"Main Office\", \"id\": 1, \"address\": \"100 Main St\", "
			+ "\"town\": \"Springfield\", \"state\": \"IL\", \"numDevices\":0, \"numEmployees\":0, "
			+ "\"lat\": \"39.78\", \"long\": \"-89.65\", \"zip\": \"62701\"}";

	@Before
	public void reset() throws Exception {
		TestDatabase.reset();
	}

	private static String names(Location[] locations) {
		// Keeps the order the query returns, so the expected lists also check ordering.
		return Arrays.toString(Arrays.stream(locations).map(Location::getName).toArray());
	}

	private static Location sample(int id, String name) {
		// The address contains double quotes, which come back as &quot; in the JSON but raw from
		// getAddress.
		return new Location(id, name, "9 \"Quay\" St", "Alton", "IL", "62002", 0, "38.89", "-90.18", 0, 0);
	}

	@Test
	public void locationStringToInt() throws Exception {
		// The location is looked up by its address text, not by its name.
		assertEquals(2, LocationQueries.locationStringToInt("200 Oak Ave"));
	}

	@Test
	public void locationIntToString() throws Exception {
		assertEquals("300 Pine Rd", LocationQueries.locationIntToString(3));
	}

	@Test
	public void addLocationTakesIdOnePastHighest() throws Exception {
		// Location 12 becomes the highest id, so the next add should return 13 and the one after
		// that 14.
		TestDatabase.insert("location", 12, "Depot", "12 Dock Rd", "Alton", "IL", "62002", 0, "38.9", "-90.2");
		int id = LocationQueries.addLocation(sample(0, "Riverside"));
		assertEquals(13, id);
		assertEquals("{\"name\": \"Riverside\", \"id\": 13, \"address\": \"9 &quot;Quay&quot; St\", \"town\": \"Alton\", "
				+ "\"state\": \"IL\", \"numDevices\":0, \"numEmployees\":0, \"lat\": \"38.89\", \"long\": \"-90.18\", "
				+ "\"zip\": \"62002\"}", LocationQueries.getLocationByID(13).toString());
		assertEquals(14, LocationQueries.addLocation(sample(0, "Bluff")));
	}

	@Test
	public void addLocationToAnEmptyTableTakesIdOne() throws Exception {
		// With no location rows, the first id handed out is 1.
		TestDatabase.update("DELETE FROM location");
		assertEquals(1, LocationQueries.addLocation(sample(0, "Riverside")));
		assertEquals("Riverside", LocationQueries.getLocationByID(1).getName());
	}

	@Test
	public void lookupsOfMissingRowsFailAndCloseTheirConnection() throws Exception {
		int before = TestDatabase.connections();
		// One lookup by address, one from id to address and one from id to Location, each for a
		// row that does not exist; every one must throw SQLException rather than return a default.
		Callable<?>[] lookups = {() -> LocationQueries.locationStringToInt("1 Nowhere Rd"),
				() -> LocationQueries.locationIntToString(99), () -> LocationQueries.getLocationByID(99)};
		for (Callable<?> lookup : lookups) {
			try {
				lookup.call();
				fail();
			} catch (SQLException expected) {
			}
		}
		// Each failed lookup must still release its server connection.
		TestDatabase.assertConnectionsBackTo(before);
	}

	@Test
	public void getAdminLocationsCountsDevicesAndEmployees() throws Exception {
		String json = Location.arrayToString(LocationQueries.getAdminLocations());
		// Three objects means locations 4 and 5 are not listed.
		assertEquals(3, json.split("\\{").length - 1);
		assertTrue(json, json.contains("\"id\": 1, \"address\": \"100 Main St\", \"town\": \"Springfield\", \"state\": \"IL\", \"numDevices\":2, \"numEmployees\":2"));
		assertTrue(json, json.contains("\"id\": 2, \"address\": \"200 Oak Ave\", \"town\": \"Springfield\", \"state\": \"IL\", \"numDevices\":2, \"numEmployees\":2"));
		assertTrue(json, json.contains("\"id\": 3, \"address\": \"300 Pine Rd\", \"town\": \"Chatham\", \"state\": \"IL\", \"numDevices\":0, \"numEmployees\":0"));
	}

	@Test
	public void getAdminLocationsPassesOverLocationsWithoutRows() throws Exception {
		// Moves location 1's devices and location 2's employees to location 3. A location with no
		// rows of one kind must then show 0 for that count instead of dropping out of the list.
		TestDatabase.update("UPDATE devices SET Location = ? WHERE Location = ?", 3, 1);
		TestDatabase.update("UPDATE employee SET Location_ID = ? WHERE Location_ID = ?", 3, 2);
		String json = Location.arrayToString(LocationQueries.getAdminLocations());
		assertTrue(json, json.contains("\"id\": 1, \"address\": \"100 Main St\", \"town\": \"Springfield\", \"state\": \"IL\", \"numDevices\":0, \"numEmployees\":2"));
		assertTrue(json, json.contains("\"id\": 2, \"address\": \"200 Oak Ave\", \"town\": \"Springfield\", \"state\": \"IL\", \"numDevices\":2, \"numEmployees\":0"));
		assertTrue(json, json.contains("\"id\": 3, \"address\": \"300 Pine Rd\", \"town\": \"Chatham\", \"state\": \"IL\", \"numDevices\":2, \"numEmployees\":2"));
	}

	@Test
	public void getLocationsTakesFlagZeroAndTheGivenFlagByName() throws Exception {
		// With no argument, only flag-0 locations are returned, in name order. Given a flag, the
		// locations carrying that flag are merged into the same name order.
		assertEquals("[Annex, Lab, Main Office]", names(LocationQueries.getLocations()));
		assertEquals("[Annex, Home Office, Lab, Main Office]", names(LocationQueries.getLocations(7)));
		assertEquals("[Annex, Lab, Main Office, Other Home]", names(LocationQueries.getLocations(8)));
	}

	@Test
	public void modifyLocationKeepsFlag() throws Exception {
		Location home = sample(4, "Remote");
		// Location 4 is rewritten with the sample's fields, which pass 0 where the flag would go,
		// yet the stored flag stays 7.
		LocationQueries.modifyLocation(home);
		Location stored = LocationQueries.getLocationByID(4);
		assertEquals("9 \"Quay\" St", stored.getAddress());
		assertEquals(7, stored.getEmployeeFlag());
		assertEquals("[Annex, Lab, Main Office, Remote]", names(LocationQueries.getLocations(7)));
	}

	@Test
	public void deleteLocation() throws Exception {
		// Both an existing id and a missing one return 0, and location 3 is gone afterwards; the
		// remaining list comes back in id order.
		assertEquals(0, LocationQueries.deleteLocation(3));
		assertEquals(0, LocationQueries.deleteLocation(99));
		assertEquals("[Main Office, Annex, Home Office, Other Home]", names(LocationQueries.getAllLocations()));
	}

	@Test
	public void getAllLocations() throws Exception {
		String json = Location.arrayToString(LocationQueries.getAllLocations());
		assertTrue(json, json.startsWith("[" + MAIN_OFFICE + ","));
		// All five locations are listed, with location 1 first.
		assertEquals(5, json.split("\\{").length - 1);
	}

	@Test
	public void getLocationByID() throws Exception {
		assertEquals(MAIN_OFFICE, LocationQueries.getLocationByID(1).toString());
	}
}
