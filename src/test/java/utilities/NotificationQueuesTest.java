/*
 * Runs the real notification queues against a local SMTPS server and a freshly reset test
 * database, then checks the mail they send. All setup happens once in startQueues, which fills the
 * static fields that the tests only read. Each test that waits on a queue joins it with a deadline
 * longer than that queue's wait and then inspects the received messages. Join timeouts do not
 * throw, so a queue that overruns shows up only as missing mail.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import database.EmployeeQueries;
import database.TestDatabase;
import database.TicketQueries;

import entities.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts every queue at once so that their real waits (3 and 10 minutes) overlap.
 */
public class NotificationQueuesTest {

	private static GreenMail server;
	private static NotificationQueue approvals, rejections;
	private static AdminNotificationQueue summary, urgent;
	/**
	 * Ticket ids created during setup, which the tests look for in mail bodies.
	 */
	private static int earlier, approvedIpad, approvedSurface, rejected, requested;
	private static boolean duplicatesEnded, unknownEnded;
	private static String printed;

	@BeforeClass
	public static void startQueues() throws Exception {
		server = TestMailServer.start();
		TestDatabase.reset();
		User carol = EmployeeQueries.getEmployeeByID(1003);
		User[] admins = {EmployeeQueries.getEmployeeByID(1001), EmployeeQueries.getEmployeeByID(1002)};
		// This ticket is accepted before any queue starts, and the approval test expects it to be
		// left out of the mail.
		earlier = TestDatabase.ticket(1003, 1, 1);
		TicketQueries.acceptTicket(earlier, 1, 1, 1003, 0);
		// Runs while earlier is the only ticket this setup has added, so it moves that ticket's
		// status date back by 60000 without touching tickets created after the queues start.
		TestDatabase.update("UPDATE ticket SET Status_Date_Fields = Status_Date_Fields - 60000");

		approvals = new NotificationQueue(carol, "ticketConfirmations");
		rejections = new NotificationQueue(carol, "ticketRejections");
		summary = new AdminNotificationQueue(admins, "adminDeviceRequest", null);
		approvals.start();
		rejections.start();
		summary.start();
		// Gives the first queues a second to get running, so the duplicates below start while
		// queues with the same instruction are alive.
		Thread.sleep(1000);
		Thread[] duplicates = {new NotificationQueue(carol, "ticketConfirmations"), new AdminNotificationQueue(admins, "adminDeviceRequest", null)};
		duplicatesEnded = endsAtOnce(duplicates);

		// These tickets change status after the queues have started, so they fall inside the
		// window the queues report on.
		approvedIpad = TestDatabase.ticket(1003, 1, 2);
		TicketQueries.acceptTicket(approvedIpad, 2, 1, 1003, 0);
		approvedSurface = TestDatabase.ticket(1003, 1, 5);
		TicketQueries.acceptTicket(approvedSurface, 5, 1, 1003, 0);
		rejected = TestDatabase.ticket(1003, 2, 4);
		TicketQueries.rejectTicket(rejected);
		// Left in the requested state, so getRequestedTickets returns it for the urgent queue and
		// the summary reports it.
		requested = TestDatabase.ticket(1003, 2, 4);
		urgent = new AdminNotificationQueue(admins, "adminUrgentRequest", TicketQueries.getRequestedTickets());
		urgent.start();
		// The wait is capped at 30 seconds, and adminUrgentRequestMailsEveryAdminAtOnce fails if
		// the queue is still alive after it.
		urgent.join(30000);

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Captures System.out so the queues' messages about unknown instructions can be checked.
		System.setOut(new PrintStream(captured, true));
		try {
			unknownEnded = endsAtOnce(new Thread[] {new NotificationQueue(carol, "ticketReminders"), new AdminNotificationQueue(admins, "adminReminders", null)});
		} finally {
			// Restored in finally so a failure cannot leave System.out redirected for later tests.
			System.setOut(out);
		}
		printed = captured.toString();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Starts every thread before joining any, so their 5-second allowances overlap. It returns
	 * false at the first thread still alive and leaves that thread running.
	 */
	private static boolean endsAtOnce(Thread[] queues) throws InterruptedException {
		for (Thread queue : queues) {
			queue.start();
		}
		for (Thread queue : queues) {
			queue.join(5000);
			if (queue.isAlive()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void ticketConfirmationsMailsApprovalsSinceStart() throws Exception {
		// Four minutes is longer than the 3-minute wait, so the mail should have been sent by the
		// time the join returns.
		approvals.join(4 * 60000);
		List<String> mails = TestMailServer.bodies(server, "carol@example.com", "(iPad|Surface) and 1 more is on the way!");
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("<p>Ticket #<a href=''>" + approvedIpad + "</a> - iPad</p>"));
		assertTrue(mails.get(0), mails.get(0).contains("<p>Ticket #<a href=''>" + approvedSurface + "</a> - Surface</p>"));
		// Matching ">id<" keeps the check from also matching a longer ticket number that contains
		// the earlier id.
		assertFalse(mails.get(0), mails.get(0).contains(">" + earlier + "<"));
	}

	@Test
	public void ticketRejectionsMailsRejectionsSinceStart() throws Exception {
		rejections.join(4 * 60000);
		List<String> mails = TestMailServer.bodies(server, "carol@example.com", "Bad news, we've had to reject your order.");
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("<div name = 'tickets' style='text-indent: 20px'><p>Ticket #<a href=''>" + rejected + "</a> - Galaxy</p></div>"));
	}

	@Test
	public void adminDeviceRequestMailsSummaryToEnabledAdminsOnly() throws Exception {
		// Eleven minutes is longer than the 10-minute summary wait.
		summary.join(11 * 60000);
		List<String> mails = TestMailServer.bodies(server, "alice@example.com", "Summary of recent activity");
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("<p>1 device has been requested.</p><div name = 'tickets' style='text-indent: 20px'>"
				+ "<p>Ticket #" + requested + " - Galaxy - requested by Carol</p></div><p>0 devices have been marked returned"));
		assertEquals(0, TestMailServer.bodies(server, "bob@example.com", "Summary of recent activity").size());
	}

	@Test
	public void adminUrgentRequestMailsEveryAdminAtOnce() throws Exception {
		assertFalse(urgent.isAlive());
		for (String admin : new String[] {"alice@example.com", "bob@example.com"}) {
			List<String> mails = TestMailServer.bodies(server, admin, "Carol has urgent need of a device");
			assertEquals(1, mails.size());
			assertTrue(mails.get(0), mails.get(0).contains("<p>Ticket #<a href=''>" + requested + "</a></p></div>"));
		}
	}

	@Test
	public void queueOfARunningNameEndsAtOnce() {
		assertTrue(duplicatesEnded);
	}

	@Test
	public void unknownInstructionIsPrintedAndEnds() {
		assertTrue(unknownEnded);
		assertTrue(printed, printed.contains("NotificationQueue: Did not recognize instruction string"));
		assertTrue(printed, printed.contains("Admin notification queue could not recognize instructions"));
	}
}
