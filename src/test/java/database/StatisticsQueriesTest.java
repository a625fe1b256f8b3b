/*
 * Checks the grouped counts that StatisticsQueries computes over the five fixture devices, read
 * through Statistics.arrayToString. Each field a query does not fill prints as the quoted text
 * null, or as count 0, so every expected entry also pins which fields a query leaves empty.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import entities.Statistics;

import org.junit.Before;
import org.junit.Test;

public class StatisticsQueriesTest {

	@Before
	public void reset() throws Exception {
		TestDatabase.reset();
	}

	/**
	 * Every expected entry must appear, and the number of opening braces must equal the number of
	 * entries so that no extra group slips in; failure messages show the whole JSON.
	 */
	private static void assertHas(String json, String... entries) {
		for (String entry : entries) {
			assertTrue(json, json.contains(entry));
		}
		assertEquals(json, entries.length, json.split("\\{").length - 1);
	}

	@Test
	public void getStatisticsCountsPerStatus() throws Exception {
		// In the fixture, devices 1 and 5 are Available and one device each is Checked Out,
		// Returning and Ready to Ship.
		assertHas(Statistics.arrayToString(StatisticsQueries.getStatistics()),
				"{\"status\": \"Available\", \"type\": \"null\", \"manu\": \"null\", \"count\": 2, \"lat\": \"null\", \"lng\": \"null\"}",
				"{\"status\": \"Checked Out\", \"type\": \"null\", \"manu\": \"null\", \"count\": 1",
				"{\"status\": \"Returning\", \"type\": \"null\", \"manu\": \"null\", \"count\": 1",
				"{\"status\": \"Ready to Ship\", \"type\": \"null\", \"manu\": \"null\", \"count\": 1");
	}

	@Test(timeout = 10000)
	public void getStatisticsGivesUpWhenTheLoginIsRefused() throws Exception {
		assertTrue(TestDatabase.refusedLogin(StatisticsQueries.class, StatisticsQueries::getStatistics).getMessage().contains("Access denied"));
	}

	@Test
	public void getLocationsGivesOneRowPerDeviceAtOpenLocations() throws Exception {
		String json = Statistics.arrayToString(StatisticsQueries.getLocations());
		// Four objects, two at each coordinate pair, for the devices at locations 1 and 2; device
		// 4 at location 4 is not among them.
		assertEquals(4, json.split("\\{").length - 1);
		assertEquals(2, json.split("\"lat\": \"39.78\", \"lng\": \"-89.65\"").length - 1);
		assertEquals(2, json.split("\"lat\": \"39.80\", \"lng\": \"-89.64\"").length - 1);
		// These rows carry only coordinates, with status, type and maker null and count 0.
		assertTrue(json, json.startsWith("[{\"status\": \"null\", \"type\": \"null\", \"manu\": \"null\", \"count\": 0, \"lat\": \"39."));
	}

	@Test
	public void getDeviceTypes() throws Exception {
		// The fixture holds three phones and two tablets.
		assertHas(Statistics.arrayToString(StatisticsQueries.getDeviceTypes()),
				"{\"status\": \"null\", \"type\": \"Phone\", \"manu\": \"null\", \"count\": 3, \"lat\": \"null\", \"lng\": \"null\"}",
				"{\"status\": \"null\", \"type\": \"Tablet\", \"manu\": \"null\", \"count\": 2");
	}

	@Test
	public void getDeviceManu() throws Exception {
		// One maker has devices 2 and 3, and each of the other makers has one device.
		assertHas(Statistics.arrayToString(StatisticsQueries.getDeviceManu()),
				"{\"status\": \"null\", \"type\": \"null\", \"manu\": \"Apple\", \"count\": 2, \"lat\": \"null\", \"lng\": \"null\"}",
				"\"manu\": \"Google\", \"count\": 1",
				"\"manu\": \"Samsung\", \"count\": 1",
				"\"manu\": \"Microsoft\", \"count\": 1");
	}
}
