package utilities;

import database.TicketQueries;

import entities.Ticket;
import entities.User;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

/**
 * A one-shot thread that waits, then sends one batched approval or rejection email to the
 * employee.
 */
public class NotificationQueue extends Thread {

	private String instructions = "";
	/**
	 * 1000 ms * 60 * 3 = 180000 ms.
	 */
	private int threadWaitTime = 1000*60*3; //3 minutes
	private User employee;

	public NotificationQueue(User employee, String initialize) {
		this.instructions = initialize;
		this.employee = employee;
	}

	public void run() {
		try {
			// Make sure this thread doesn't have the same name as any other active thread
			String threadName = (instructions + employee.getID());
			// Checked and renamed under one lock, so of two queues started together only one runs.
			synchronized (NotificationQueue.class) {
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				Thread[] threadArray = new Thread[threadSet.size()];
				threadArray = threadSet.toArray(threadArray);
				boolean match = false;
				System.out.println("NotificationQueue: Checking active threads for match with " + threadName + "...");
				for(int i = 0; i < threadArray.length; i++) {
					if (threadArray[i].getName().equals(threadName)) {
						match = true;
					}
				}
				System.out.println(match? "\tMatch!" : "\tNo match");
				if(match) {
					System.out.println("Redundant NotificationQueue thread (" + threadName + ") will terminate");
					return; // thread is terminated
				}
				// Renamed only after the check, so this thread never matches itself.
				Thread.currentThread().setName(threadName);
			}

			switch(instructions) {
			// "ticketConfirmations" drives the approval email.
			case "ticketConfirmations":
				try {
					startTicketApproveQueue(employee);
				} catch (ClassNotFoundException | SQLException | IOException e) {
					e.printStackTrace();
				}
				break; // thread terminates
			case "ticketRejections":
				try {
					startTicketRejectQueue(employee);
				} catch (ClassNotFoundException | SQLException | IOException e) {
					e.printStackTrace();
				}
				break; // thread terminates
			default:
				System.out.println("NotificationQueue: Did not recognize instruction string");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// thread terminates
	}

	private void startTicketApproveQueue(User employee) throws InterruptedException, ClassNotFoundException, SQLException, IOException {
		// Get the current relative time
		long milliseconds = (new Date()).getTime() - 5000; //5 seconds ago.
		// Wait
		Thread.sleep(threadWaitTime);
		// Send off email
		System.out.println("NotificationQueue: sending summary approval email from thread "+Thread.currentThread().getName());
		// Gives up the queue's name before the query, so a ticket changed from now on starts a new queue.
		Thread.currentThread().setName(Thread.currentThread().getName() + " (sending)");
		// The cut-off is taken 5 seconds before the wait starts. Changes made just before this
		// thread began, and throughout the wait, are all included.
		Ticket[] tickets = TicketQueries.getRecentlyChangedTickets(employee.getID(), "Approved", milliseconds);
		Mail mail = new Mail(employee);
		mail.sendTicketApproval(tickets);
	}

	private void startTicketRejectQueue(User employee) throws InterruptedException, ClassNotFoundException, SQLException, IOException {
		// Get the current relative time
		long milliseconds = (new Date()).getTime() - 5000; //5 seconds ago.
		// Wait
		Thread.sleep(threadWaitTime);
		// Send off email
		System.out.println("NotificationQueue: sending summary rejection email from thread "+Thread.currentThread().getName());
		// Gives up the queue's name before the query, so a ticket changed from now on starts a new queue.
		Thread.currentThread().setName(Thread.currentThread().getName() + " (sending)");
		Ticket[] tickets = TicketQueries.getRecentlyChangedTickets(employee.getID(), "Rejected", milliseconds);
		Mail mail = new Mail(employee);
		mail.sendTicketRejection(tickets);
	}
}
