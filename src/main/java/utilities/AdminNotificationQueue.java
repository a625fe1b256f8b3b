/*
 * Runs one admin e-mail job on its own thread, chosen by the instruction string, which also serves
 * as the thread name used to drop duplicates. run first looks for a live thread that already has
 * that name. If one exists, run exits; otherwise it takes the name and either sends urgent mail to
 * every admin at once or sends a delayed summary to admins whose preferences allow it.
 */
package utilities;

import entities.Ticket;
import entities.User;

import java.sql.SQLException;
import java.util.Set;

public class AdminNotificationQueue extends Thread {
	private String instructions = "";
	private int threadWaitTime;
	private User[] admins;
	private Ticket[] tickets;

	public AdminNotificationQueue(User[] admins, String initialization,
			Ticket[] tickets) {
		this.instructions = initialization;
		this.admins = admins;
		this.tickets = tickets;
	}

	@Override
	public void run() {
		try {
			// A short pause before the name check; an interrupt here is printed and then ignored.
			Thread.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			String threadName = this.instructions;
			// Checked and renamed under one lock, so of two queues started together only one runs.
			boolean match = false;
			synchronized (AdminNotificationQueue.class) {
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				Thread[] threadArray = threadSet.toArray(new Thread[threadSet
						.size()]);
				System.out
						.println("Admin Notification Queue: Chacking active threads for match with "
								+ threadName + "...");
				String threads = "";
				for (int i = 0; i < threadArray.length; i++) {
					if (threadArray[i].getName().equals(threadName)) {
						threads += threadArray[i].getName() + "\n";
						match = true;
					}
				}
				System.out.println("Active threads-n" + threads
						+ (match ? "\tFound Match" : "\tNo match"));
				if (!match) {
					Thread.currentThread().setName(threadName);
				}
			}
			if (match) {
				System.out
						.println("Redundant Admin Notification Queue thread ("
								+ threadName + ") will terminate");
				return;
			} else {
				// An unrecognized instruction falls out of the switch to the message below. Any
				// exception from mailing is caught and printed, which ends the thread.
				switch (this.instructions) {
				case "adminDeviceRequest": {
					this.queueRequestNotification();
					return;
				}
				case "adminUrgentRequest": {
					for (User admin : this.admins) {
						Mail mail = new Mail(admin);
						mail.sendUrgentRequest(this.tickets);
					}
					return;
				}
				}
				System.out
						.println("Admin notification queue could not recognize instructions");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void queueRequestNotification() throws ClassNotFoundException,
			InterruptedException, SQLException {
		threadWaitTime = 600000; // ten minutes delay before process starts
		Thread.sleep(threadWaitTime);
		for (User admin : admins) {
			int notificationPreferences = admin.getNotificationPreferences();
			// Shifting right by three gives 1 only when the value lies in 8 to 15: a value of 9
			// gives 1 and is enabled, while 16 gives 2 and is not.
			boolean enabled = (notificationPreferences >> 3) == 1; // Check if
																	// adminDeviceRequest
																	// is
																	// enabled
			if (enabled) {
				Mail mail = new Mail(admin);
				// The summary receives the same 600000 ms delay that was just slept.
				mail.sendAdminSummary(threadWaitTime);
			}
		}
	}
}
