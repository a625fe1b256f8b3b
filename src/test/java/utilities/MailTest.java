/*
 * Sends each kind of mail through Mail to a GreenMail server that is started once for the class,
 * then reads the single delivered body back and checks fragments of its HTML. Names and device
 * names contain &, <, quotes and apostrophes to show that bodies carry them as HTML entities while
 * subjects keep them raw. Mailboxes are purged before each test and after each read, so one test
 * can send and check several mails in turn.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import database.DeviceQueries;
import database.TestDatabase;
import database.TicketQueries;

import entities.Ticket;
import entities.User;

import java.util.List;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MailTest {

	/**
	 * Shared by all tests; startServer starts it and stopServer stops it.
	 */
	private static GreenMail server;
	/**
	 * Every test except the comma one mails employee 1003's address through this user.
	 */
	private final Mail mail = new Mail(new User(1003, 2, "Carol", "555-0103", "carol@example.com", 3, 0));

	@BeforeClass
	public static void startServer() {
		server = TestMailServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void purge() throws Exception {
		server.purgeEmailFromAllMailboxes();
	}

	/** The body of the one mail to the client with this subject, taken from the server. */
	private static String body(String subject) throws Exception {
		// The subject is quoted so that characters such as ? or . match literally rather than as
		// regex syntax.
		List<String> bodies = TestMailServer.bodies(server, "carol@example.com", Pattern.quote(subject));
		// Exactly one mail with this subject must have arrived.
		assertEquals(subject, 1, bodies.size());
		// Purging right after reading lets the next mail in the same test be read on its own.
		server.purgeEmailFromAllMailboxes();
		return bodies.get(0);
	}

	private static Ticket ticket(int id, String device) {
		// An Approved ticket for requester 1003, whose name holds <, & and >, with the given
		// device name.
		return new Ticket(id, 1003, 0, 1, 1, "Approved", 0, "01/31/2027", "Carol <C&C>", device, "Main Office", 0);
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void sendTicketConfirmation() throws Exception {
		mail.sendTicketConfirmation(new int[] {42});
		// A single id gives singular wording, and each id becomes a link with an empty href.
		assertContains(body("Your test device order"), "when your device ships.</h4><p>The following ticket was generated:</p>",
				"<div name = 'tickets' style='text-indent: 20px'><p>Ticket #<a href=''>42</a></p></div>");
		mail.sendTicketConfirmation(new int[] {42, 43});
		assertContains(body("Your test device order"), "when your devices ship.</h4><p>The following tickets were generated:</p>",
				"<p>Ticket #<a href=''>42</a></p><p>Ticket #<a href=''>43</a></p></div>");
	}

	@Test
	public void sendTicketApproval() throws Exception {
		mail.sendTicketApproval(new Ticket[] {ticket(7, "Pixel & \"Pro\"")});
		// A single approval puts the device name in the subject and lists no tickets in the body.
		String one = body("Pixel & \"Pro\" is on the way!");
		assertContains(one, "<h4>Your ticket has been approved!</h4>", "the device you ordered is about to ship.",
				"<div name = 'tickets' style='text-indent: 20px'></div>");
		mail.sendTicketApproval(new Ticket[] {ticket(7, "Pixel & \"Pro\""), ticket(8, "iPad"), ticket(9, "<b>")});
		// The subject names the first device and how many more follow, and in the body & " < >
		// become &amp; &quot; &lt; &gt;.
		assertContains(body("Pixel & \"Pro\" and 2 more are on the way!"), "<h4>Your tickets have been approved!</h4>",
				"the devices you ordered are about to ship.", "The following tickets were approved:",
				"<p>Ticket #<a href=''>7</a> - Pixel &amp; &quot;Pro&quot;</p><p>Ticket #<a href=''>8</a> - iPad</p>"
						+ "<p>Ticket #<a href=''>9</a> - &lt;b&gt;</p></div>");
	}

	@Test
	public void sendTicketRejection() throws Exception {
		String subject = "Bad news, we've had to reject your order.";
		mail.sendTicketRejection(new Ticket[] {ticket(7, "Pixel's")});
		// The apostrophe becomes &#39; in the body.
		assertContains(body(subject), "The following ticket has been rejected:</h4>",
				"<p>Ticket #<a href=''>7</a> - Pixel&#39;s</p></div>", "submitting a new order for a similar device, or");
		mail.sendTicketRejection(new Ticket[] {ticket(7, "Pixel"), ticket(8, "iPad")});
		assertContains(body(subject), "The following tickets have been rejected:</h4>",
				"<p>Ticket #<a href=''>7</a> - Pixel</p><p>Ticket #<a href=''>8</a> - iPad</p></div>",
				"submitting a new order for similar devices, or");
	}

	@Test
	public void sendTemporaryPassword() throws Exception {
		mail.sendTemporaryPassword("Xy7-41");
		// The password is shown in bold.
		assertContains(body("Your temporary password"), "please use the password <b>Xy7-41</b></p>");
	}

	@Test
	public void sendUrgentRequest() throws Exception {
		mail.sendUrgentRequest(new Ticket[] {ticket(7, "Pixel")});
		// The requester's name stays raw in the subject but is escaped in the body.
		assertContains(body("Carol <C&C> has urgent need of a device"), "<h4>Carol &lt;C&amp;C&gt; is very excited",
				"get their device right", "Here is the ticket in question:", "<p>Ticket #<a href=''>7</a></p></div>");
		mail.sendUrgentRequest(new Ticket[] {ticket(7, "Pixel"), ticket(8, "iPad")});
		assertContains(body("Carol <C&C> has urgent need of some devices"), "get their devices right",
				"Here are the tickets in question:", "<p>Ticket #<a href=''>7</a></p><p>Ticket #<a href=''>8</a></p></div>");
	}

	@Test
	public void sendAdminSummaryListsRequestsAndReturns() throws Exception {
		// This test reads tickets and devices, so it reloads the fixture first.
		TestDatabase.reset();
		int pixel = TestDatabase.ticket(1003, 1, 1);
		int ipad = TestDatabase.ticket(1003, 1, 2);
		TicketQueries.acceptTicket(ipad, 2, 1, 1003, 0);
		// The second ticket is accepted and its device returned, so it counts as a return, while
		// the other two tickets stay Requested.
		DeviceQueries.returnDevices("[2]");
		int surface = TestDatabase.ticket(1001, 2, 5);
		mail.sendAdminSummary(600000);
		// Requests are listed with device and requester name, and returns go in a separate block
		// that uses singular wording for one device.
		assertContains(body("Summary of recent activity"), "<p>2 devices have been requested.</p>",
				"<p>Ticket #" + pixel + " - Pixel - requested by Carol</p>", "<p>Ticket #" + surface + " - Surface - requested by Alice</p>",
				"<p>1 device has been marked returned and should be on its way back.</p><div name = 'returns' style='text-indent: 20px'>"
						+ "<p>Ticket #" + ipad + " - iPad - returned by Carol</p></div>");
	}

	@Test
	public void addressWithCommaSendsNothing() throws Exception {
		// An address holding a comma must not get a mail, so only the second send, carrying
		// Xy7-42, reaches the server.
		new Mail(new User(1003, 2, "Carol", "555-0103", "carol@example.com,bob@example.com", 3, 0)).sendTemporaryPassword("Xy7-41");
		mail.sendTemporaryPassword("Xy7-42");
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(1, received.length);
		// The one mail received is not the one carrying Xy7-41.
		assertFalse(((String) received[0].getContent()).contains("Xy7-41"));
	}
}
