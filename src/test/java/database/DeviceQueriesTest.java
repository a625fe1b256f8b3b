/*
 * Exercises DeviceQueries on the five fixture devices and reads the results back either as sorted
 * names or through Device.arrayToString, whose JSON text the tests match piece by piece. Each test
 * starts from TestDatabase.reset, so a change made through one query method is checked through
 * another, for example returned devices dropping out of both the available list and the per-user
 * list.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entities.Device;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DeviceQueriesTest {

	@Before
	public void reset() throws Exception {
		TestDatabase.reset();
	}

	private static String names(Device[] devices) {
		// Names are sorted in Java string order, so upper-case initials come before a lower-case
		// one, which is why the lists end with names starting with i.
		return Arrays.toString(Arrays.stream(devices).map(Device::getName).sorted().toArray());
	}

	private static Device sample(int id, String name, String status) {
		// The id, name and status vary, and every other field is fixed: the locker is B2 and the
		// checkout date is null.
		return new Device(name, id, "test phone", "Phone", "Pixel 8", "Google", status, "AA:BB", "SN-1",
				"NFC-1", "B2", "Android 14", "new", null);
	}

	@Test
	public void getUserDevicesLeavesOutAvailableAndReturning() throws Exception {
		// Also lends device 5, which is Available, to 1003. The expected list then shows that
		// Available and Returning devices are left out, so only devices 2 (Checked Out) and 4
		// (Ready to Ship) remain.
		TestDatabase.update("UPDATE devices SET Renter = ? WHERE Device_ID = ?", 1003, 5);
		Device[] devices = DeviceQueries.getUserDevices("1003");
		assertEquals("[Galaxy, iPad]", names(devices));
		String json = Device.arrayToString(devices);
		// A locker that was never set prints as the quoted text null.
		assertTrue(json, json.contains("{\"name\": \"iPad\", \"locker\": \"null\", \"id\": \"2\""));
		assertTrue(json, json.contains("\"status\": \"Ready to Ship\""));
		// Employee 1001 rents nothing, so the array serialises to [].
		assertEquals("[]", Device.arrayToString(DeviceQueries.getUserDevices("1001")));
	}

	@Test
	public void getAllDevices() throws Exception {
		assertEquals("[Galaxy, Pixel, Surface, iPad, iPhone]", names(DeviceQueries.getAllDevices()));
	}

	@Test
	public void getAvailableDevices() throws Exception {
		Device[] devices = DeviceQueries.getAvailableDevices();
		assertEquals("[Pixel, Surface]", names(devices));
		assertTrue(Device.arrayToString(devices).startsWith("[{\"name\": \""));
	}

	@Test
	public void returnDevicesMarksEachListedDevice() throws Exception {
		// The input is a bracketed, comma-separated id list. Devices 1, 2 and 4 all become
		// Returning, which leaves only device 5 available and nothing listed for 1003.
		DeviceQueries.returnDevices("[1, 2, 4]");
		assertEquals("[Surface]", names(DeviceQueries.getAvailableDevices()));
		assertEquals("[]", names(DeviceQueries.getUserDevices("1003")));
		assertEquals("Returning", TestDatabase.query("SELECT Status FROM devices WHERE Device_ID = ?", 1));
	}

	@Test
	public void addDeviceTakesIdOnePastHighest() throws Exception {
		// Device 40 becomes the highest id, so the new device should get 41 even though the ids in
		// between are free.
		TestDatabase.insertDevice(40, "Old", "Phone", "Nokia", "Retired", null, 3);
		// The id 0 passed in is not kept; the stored row takes the computed id.
		DeviceQueries.addDevice(sample(0, "Pixel 8", "Available"));
		String json = Device.arrayToString(DeviceQueries.getAvailableDevices());
		// Pins the full key order of the device JSON: name, locker, id, description, admincomment,
		// hardware, status, model, manufacturer, mac, os, serial, checkout, nfc.
		assertTrue(json, json.contains("{\"name\": \"Pixel 8\", \"locker\": \"B2\", \"id\": \"41\", \"description\": \"test phone\", "
				+ "\"admincomment\": \"new\", \"hardware\": \"Phone\", \"status\": \"Available\", \"model\": \"Pixel 8\", "
				+ "\"manufacturer\": \"Google\", \"mac\": \"AA:BB\", \"os\": \"Android 14\", \"serial\": \"SN-1\", "
				+ "\"checkout\": \"null\", \"nfc\": \"NFC-1\"}"));
	}

	@Test
	public void addDeviceToAnEmptyTableTakesIdOne() throws Exception {
		// With no device rows at all, the first id handed out is expected to be 1.
		TestDatabase.update("DELETE FROM devices");
		DeviceQueries.addDevice(sample(0, "Pixel 8", "Available"));
		assertTrue(Device.arrayToString(DeviceQueries.getAllDevices()).startsWith("[{\"name\": \"Pixel 8\", \"locker\": \"B2\", \"id\": \"1\""));
	}

	@Test
	public void deviceJsonEscapesQuotesBackslashesAndNewlines() throws Exception {
		// Writes quotes, a newline, a backslash and a tab into device 5 so that each escape can be
		// seen in the JSON.
		DeviceQueries.modifyDevice(new Device("Surface \"Pro\"", 5, "pen\nkeyboard", "Tablet", "7", "Microsoft", "Available", "",
				"", "", "C:\\dock", "Windows", "tab\tkey", null));
		String json = Device.arrayToString(DeviceQueries.getAllDevices());
		// The expected JSON has a backslash before each quote, a doubled backslash in the locker,
		// and the two-character escapes \n and \t; Java string escaping doubles each backslash
		// again in this literal.
		assertTrue(json, json.contains("{\"name\": \"Surface \\\"Pro\\\"\", \"locker\": \"C:\\\\dock\", \"id\": \"5\", "
				+ "\"description\": \"pen\\nkeyboard\", \"admincomment\": \"tab\\tkey\", "));
	}

	@Test
	public void modifyDevice() throws Exception {
		DeviceQueries.modifyDevice(sample(5, "Surface Pro", "Checked Out"));
		String json = Device.arrayToString(DeviceQueries.getAllDevices());
		assertTrue(json, json.contains("{\"name\": \"Surface Pro\", \"locker\": \"B2\", \"id\": \"5\""));
		assertTrue(json, json.contains("\"status\": \"Checked Out\", \"model\": \"Pixel 8\""));
		// Once device 5 is Checked Out, device 1 is the only available one.
		assertEquals("[Pixel]", names(DeviceQueries.getAvailableDevices()));
	}

	@Test
	public void deleteDevice() throws Exception {
		DeviceQueries.deleteDevice(5);
		assertEquals("[Galaxy, Pixel, iPad, iPhone]", names(DeviceQueries.getAllDevices()));
		// The deleted device is gone from the available list as well.
		assertFalse(Device.arrayToString(DeviceQueries.getAvailableDevices()).contains("Surface"));
	}
}
