/*
 * Tests TicketQueries on tickets raised against the fixture, mostly through TestDatabase.ticket,
 * and checks the Ticket and Device JSON and fields they lead to. Several tests chain calls in the
 * order a request moves: raise a ticket, accept or reject it, return the device, then read the
 * lists that split tickets by status and time.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import entities.Device;
import entities.Ticket;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class TicketQueriesTest {

	@Before
	public void reset() throws Exception {
		TestDatabase.reset();
	}

	/**
	 * Both overloads print sorted ids, so query results compare equal regardless of row order.
	 */
	private static String ids(Ticket[] tickets) {
		return Arrays.toString(Arrays.stream(tickets).mapToInt(Ticket::getId).sorted().toArray());
	}

	private static String ids(int... ids) {
		return Arrays.toString(Arrays.stream(ids).sorted().toArray());
	}

	@Test
	public void generateTicketStoresRequest() throws Exception {
		// Reading the clock before and after the call lets the stored request time, in
		// milliseconds, be checked to fall between the two readings.
		long before = new Date().getTime();
		int id = TicketQueries.generateTicket(1003, 1, 1, "01/31/2027", 1);
		long after = new Date().getTime();
		// The first ticket on an empty table gets id 1.
		assertEquals(1, id);
		// A last argument of 1 shows as permanent Yes, and the JSON joins in the requester's name,
		// the location name and the device name.
		assertEquals("[{\"requestor\": 1003, \"id\": " + id + ", \"location\": 1, \"deviceID\": 1, \"status\": \"Requested\", "
				+ "\"username\": \"Carol\", \"locationname\": \"Main Office\", \"devicename\": \"Pixel\", "
				+ "\"permanent\": \"Yes\", \"return\": \"01/31/2027\"}]", Ticket.arrayToString(TicketQueries.getAllTickets(1003)));
		long requested = TicketQueries.getAllTickets()[0].getRequestDate();
		assertTrue(requested >= before && requested <= after);
		// A new ticket's status date equals its request date.
		assertEquals(requested, TicketQueries.getAllTickets()[0].getStatusDatefields());
	}

	@Test
	public void generateTicketTakesAnIdNoTicketHas() throws Exception {
		// Fills ids 0 to 9999 from the server's sequence table, so the next ticket must take 10000
		// and the one after that 10001.
		TestDatabase.update("INSERT INTO ticket (Ticket_ID, Status) SELECT seq, 'Rejected' FROM seq_0_to_9999");
		assertEquals(10000, TestDatabase.ticket(1003, 1, 1));
		assertEquals(10001, TestDatabase.ticket(1003, 1, 1));
	}

	@Test
	public void ticketJsonEscapesNames() throws Exception {
		// The name holds quotes and a backslash, which must come out escaped in the ticket JSON.
		TestDatabase.update("UPDATE employee SET Name = ? WHERE Employee_ID = ?", "Carol \"CJ\" O\\Neil", 1003);
		TestDatabase.update("UPDATE devices SET Device_Name = ? WHERE Device_ID = ?", "Pixel \"8\"", 1);
		TestDatabase.ticket(1003, 1, 1);
		String json = Ticket.arrayToString(TicketQueries.getAllTickets());
		assertTrue(json, json.contains("\"username\": \"Carol \\\"CJ\\\" O\\\\Neil\", \"locationname\": \"Main Office\", "
				+ "\"devicename\": \"Pixel \\\"8\\\"\", \"permanent\": \"No\""));
	}

	@Test
	public void getRequestedTickets() throws Exception {
		int rejected = TestDatabase.ticket(1003, 1, 1);
		int requested = TestDatabase.ticket(1003, 1, 5);
		// Only the ticket that is still Requested is listed.
		TicketQueries.rejectTicket(rejected);
		Ticket[] tickets = TicketQueries.getRequestedTickets();
		assertEquals(ids(requested), ids(tickets));
		assertTrue(Ticket.arrayToString(tickets).contains("\"status\": \"Requested\", \"username\": \"Carol\""));
	}

	@Test
	public void getAllTicketsForEveryoneAndForOneRequester() throws Exception {
		int carols = TestDatabase.ticket(1003, 1, 1);
		int alices = TestDatabase.ticket(1001, 2, 5);
		assertEquals(ids(carols, alices), ids(TicketQueries.getAllTickets()));
		assertEquals(ids(alices), ids(TicketQueries.getAllTickets(1001)));
		// A requester with no tickets gives an empty array.
		assertEquals("[]", Ticket.arrayToString(TicketQueries.getAllTickets(1002)));
	}

	@Test
	public void acceptTicketApprovesAndLendsDevice() throws Exception {
		int id = TestDatabase.ticket(1003, 1, 1);
		// Accepting sets the ticket to Approved and makes device 1 Ready to Ship for renter 1003;
		// the arguments 3 and 1 end up as the device's Location and Permanent columns.
		TicketQueries.acceptTicket(id, 1, 3, 1003, 1);
		assertEquals("Approved", TicketQueries.getAllTickets(1003)[0].getStatus());
		String json = Device.arrayToString(DeviceQueries.getUserDevices("1003"));
		// The checkout is written as today's date in MM/dd/yyyy.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		assertTrue(json, json.contains("\"id\": \"1\", \"description\": \"null\", \"admincomment\": \"null\", \"hardware\": \"Phone\", "
				+ "\"status\": \"Ready to Ship\", \"model\": \"null\", \"manufacturer\": \"Google\", \"mac\": \"null\", \"os\": \"null\", "
				+ "\"serial\": \"null\", \"checkout\": \"" + today + "\""));
		// CONCAT_WS joins location, ticket id and permanent flag with spaces, giving 3 1 1 for
		// ticket 1.
		assertEquals("3 " + id + " 1", TestDatabase.query("SELECT CONCAT_WS(' ', Location, Ticket_ID, Permanent) FROM devices WHERE Device_ID = ?", 1));
	}

	@Test
	public void rejectTicket() throws Exception {
		int id = TestDatabase.ticket(1003, 1, 1);
		long before = new Date().getTime();
		TicketQueries.rejectTicket(id);
		Ticket ticket = TicketQueries.getAllTickets(1003)[0];
		assertEquals("Rejected", ticket.getStatus());
		assertTrue(ticket.getStatusDatefields() >= before);
		// Rejecting leaves device 1 Available.
		assertEquals("Available", TestDatabase.query("SELECT Status FROM devices WHERE Device_ID = ?", 1));
	}

	@Test
	public void getRecentlyChangedTicketsIsBoundedByTime() throws Exception {
		int id = TestDatabase.ticket(1003, 1, 1);
		TicketQueries.acceptTicket(id, 1, 1, 1003, 0);
		long changed = TicketQueries.getAllTickets(1003)[0].getStatusDatefields();
		// A start time equal to the change time includes the ticket, while one millisecond later
		// excludes it; a different status or a different user also excludes it.
		assertEquals(ids(id), ids(TicketQueries.getRecentlyChangedTickets(1003, "Approved", changed)));
		assertEquals("[]", ids(TicketQueries.getRecentlyChangedTickets(1003, "Approved", changed + 1)));
		assertEquals("[]", ids(TicketQueries.getRecentlyChangedTickets(1003, "Rejected", changed)));
		assertEquals("[]", ids(TicketQueries.getRecentlyChangedTickets(1001, "Approved", changed)));
	}

	@Test
	public void getUserID() throws Exception {
		// Returns the requester of the given ticket.
		assertEquals(1001, TicketQueries.getUserID(TestDatabase.ticket(1001, 1, 1)));
	}

	@Test
	public void getRecentClientActivitySplitsRequestsFromReturns() throws Exception {
		int requested = TestDatabase.ticket(1003, 1, 1);
		int returning = TestDatabase.ticket(1003, 2, 2);
		TicketQueries.acceptTicket(returning, 2, 2, 1003, 0);
		DeviceQueries.returnDevices("[2]");
		int rejected = TestDatabase.ticket(1001, 1, 5);
		TicketQueries.rejectTicket(rejected);
		int requestedWhileReturning = TestDatabase.ticket(1002, 1, 3);
		// The setup leaves one ticket still Requested, one accepted and then returned, one
		// rejected, and one requested for device 3, which the fixture has Returning. The first
		// array holds the requested tickets and the second the returned one; the rejected ticket
		// is in neither.
		Object[] activity = TicketQueries.getRecentClientActivity();
		assertEquals(ids(requested, requestedWhileReturning), ids((Ticket[]) activity[0]));
		assertEquals(ids(returning), ids((Ticket[]) activity[1]));
	}
}
