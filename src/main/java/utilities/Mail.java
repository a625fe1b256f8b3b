/*
 * Builds HTML notification emails from fixed templates and sends each one over SMTP with JavaMail
 * to the user given to the constructor. Each public send method fills brace tokens with
 * String.replace according to how many tickets there are, and adds one paragraph per ticket. It
 * then gets server settings from setProp and opens a Session whose Authenticator supplies the
 * sender and password fields. Exceptions raised while building or sending the message are printed,
 * not thrown. Device and requestor names pass through escapeHtml before they go into a body.
 */
package utilities;

import database.TicketQueries;

import entities.Ticket;
import entities.User;

import java.awt.HeadlessException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One instance serves one recipient, the client, and every send method reads that same client's
 * address.
 */
public class Mail {
	
	/**
	 * Used as the SMTP login by every Authenticator below, and tested by setProp to choose the
	 * server settings.
	 */
	private String sender = "device.notices@gmail.com";
	private String password = "PASSWORD_PLACEHOLDER";
	/**
	 * Gives the address for both the From and the To header of every message, so each email goes
	 * from and to the same address.
	 */
	private User client;
	
	private String profileLink = "https://portal.example/html/webpages/profileSettings.jsp";
	/**
	 * Used as the href of every ticket anchor, so all ticket links in a message point to the same
	 * target.
	 */
	private String ticketLink  = "";

	public Mail(User client) {
		this.client = client;
	}
	
	/**
	 * Pluralises by exact count, so only a length of 1 gives the singular forms and an empty array
	 * gives the plural forms with an empty list. For one ID, "device{s} ship{!s}" becomes "device
	 * ships"; for three it becomes "devices ship".
	 */
	public void sendTicketConfirmation(int[] ticketIDs) throws IOException, InterruptedException {		
		String subject = "Your test device order";
		String msg = "<!DOCTYPE html>"
				+ "<html>"
				+ "<body>"
				+ "<h4>We've received your order! We'll let you know when your device{s} ship{!s}.</h4>"
				+ "<p>The following ticket{s} {was/were} generated:</p>"
				+ "<div name = 'tickets' style='text-indent: 20px'>"
				+ "{TICKETS GO HERE}"
				+ "</div>"
				+ "</body>"
				+ "<footer style='text-align: center;'>"
				+ "<font size='1'>To change notification settings, please visit your <a href='"+profileLink+"'>profile settings page</a></font>"
				+ "</footer>"
				+ "</html>";
		msg = msg.replace("{s}", ticketIDs.length==1? "" : "s");
		msg = msg.replace("{was/were}", ticketIDs.length==1? "was" : "were");
		msg = msg.replace("{!s}", ticketIDs.length==1? "s" : "");
		String tickethtml = "";
		// IDs are ints, so they are concatenated without escaping.
		for(int tickID: ticketIDs) {
		    tickethtml += "<p>Ticket #<a href='"+ticketLink+"'>"+ tickID + "</a></p>";
		}
		msg = msg.replace("{TICKETS GO HERE}", tickethtml);
		
		// Get system properties
		Properties properties = System.getProperties();
		// Setup mail server
		properties = setProp(sender, client.getEmail());
	  
		// A new Session is built per call; the Authenticator is asked for credentials because
		// setProp sets mail.smtp.auth to true for the Gmail case.
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sender, password);
	         }
	      });
		
		  // Anything thrown from here to Transport.send is caught and printed, so callers never
		  // learn that a send failed.
		  try {
				// Create a default MimeMessage object.
				Address address = new InternetAddress(client.getEmail());
				MimeMessage message = new MimeMessage(session);
		
				// Set From: header field of the header.
				message.setFrom(address);
		
				// Set To: header field of the header.
					message.addRecipient(Message.RecipientType.TO, address);
				
				// Set Subject: header field
				message.setSubject(subject);
		
				// Now set the actual message
				message.setText(msg,"utf-8","html");
		
				// Send message
				message.saveChanges();
				// Connects with the host, port and socket factory that setProp placed in the
				// properties.
				Transport.send(message);
				System.out.println("Sent message successfully....");
			  } catch (Exception mex) {
				mex.printStackTrace();
		  }
	}
	
	/**
	 * Needs at least one ticket, because the subject reads tickets[0] before the try block; an
	 * empty array throws ArrayIndexOutOfBoundsException to the caller.
	 */
	public void sendTicketApproval(Ticket[] tickets) throws IOException, InterruptedException {		
		String subject = "{DEVICE(S)} {is/are(3)} on the way!";
		String messege = "<!DOCTYPE html>"
				+ "<html>"
				+ "<body>"
				+ "<h4>Your ticket{s} {have/has} been approved!</h4>"
				+ "<p>I hope you're exicted, because the device{s} you ordered {is/are} about to ship. Happy testing!</p>"
				+ "{list_header}"
				+ "<div name = 'tickets' style='text-indent: 20px'>"
				+ "{TICKETS GO HERE}"
				+ "</div>"
				+ "</body>"
				+ "<footer style='text-align: center;'>"
				+ "<font size='1'>To change notification settings, please visit your <a href='"+profileLink+"'>profile settings page</a></font>"
				+ "</footer>"
				+ "</html>";
		// The subject verb follows the "N more" part rather than the total. One ticket named Phone
		// gives "Phone is on the way!", two give "Phone and 1 more is on the way!", and three give
		// "Phone and 2 more are on the way!".
		subject = subject.replace("{DEVICE(S)}", tickets[0].getDeviceName() + ((tickets.length>1)? " and "+ (tickets.length-1) + " more" : ""));		subject = subject.replace("{is/are(3)}", tickets.length>2? "are" : "is");
		messege = messege.replace("{s}", tickets.length>1? "s" : "");
		messege = messege.replace("{have/has}", tickets.length>1? "have" : "has");
		messege = messege.replace("{is/are}", tickets.length>1? "are" : "is");
		// With one ticket the body has neither a header nor a list, since the subject already
		// names the device.
		messege = messege.replace("{list_header}", tickets.length>1? "The following tickets were approved:" : "");
		String ticketList = "";
		// A ticket list is built only for two or more tickets, each line showing the ID and the
		// escaped device name.
		if (tickets.length > 1) {
			for(Ticket tic: tickets) {
			    ticketList += "<p>Ticket #<a href='"+ticketLink+"'>"
			    			  + tic.getId() + "</a> - "
			    			  + escapeHtml(tic.getDeviceName()) + "</p>";
			}
		}
		messege = messege.replace("{TICKETS GO HERE}", ticketList);
		
		// Get system properties
		Properties properties = System.getProperties();
		// Setup mail server
		properties = setProp(sender, client.getEmail());
	  
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sender, password);
	         }
	      });
		
		  try {
				// Create a default MimeMessage object.
				Address address = new InternetAddress(client.getEmail());
				MimeMessage message = new MimeMessage(session);
		
				// Set From: header field of the header.
				message.setFrom(address);
		
				// Set To: header field of the header.
					message.addRecipient(Message.RecipientType.TO, address);
				
				// Set Subject: header field
				message.setSubject(subject);
		
				// Now set the actual message
				message.setText(messege,"utf-8","html");
		
				// Send message
				message.saveChanges();
				Transport.send(message);
				System.out.println("Sent message successfully....");
	      } catch (Exception mex) {
				mex.printStackTrace();
		  }
	}
	
	/**
	 * Unlike the approval mail, this one lists every ticket, even when there is only one, and uses
	 * a fixed subject.
	 */
	public void sendTicketRejection(Ticket[] tickets) throws IOException, InterruptedException {		
		String subject = "Bad news, we've had to reject your order.";
		String messege = "<!DOCTYPE html>"
				+ "<html>"
				+ "<body>"
				+ "<h4>Unfortunately, we couldn't deliver on your recent order. The following ticket{s} {have/has} been rejected:</h4>"
				+ "<div name = 'tickets' style='text-indent: 20px'>"
				+ "{TICKETS GO HERE}"
				+ "</div>"
				+ "<p>There may have been an availablilty conflict. You can try submitting a new order for{ a} similar device{s}, or for more information you can contact an administrator.</p>"
				+ "</body>"
				+ "<footer style='text-align: center;'>"
				+ "<font size='1'>To change notification settings, please visit your <a href='"+profileLink+"'>profile settings page</a></font>"
				+ "</footer>"
				+ "</html>";
		messege = messege.replace("{s}", ((tickets.length>1)? "s" : "")); 
		messege = messege.replace("{have/has}", ((tickets.length>1)? "have" : "has"));
		// Keeps the article in agreement with the count: one ticket gives "for a similar device",
		// two give "for similar devices".
		messege = messege.replace("{ a}", ((tickets.length>1)? "" : " a"));
		
		String ticketText = "";
		for(Ticket t: tickets) {
			ticketText += "<p>Ticket #<a href='"+ticketLink+"'>"+ t.getId() + "</a> - " + escapeHtml(t.getDeviceName()) + "</p>";
		}
		
		messege = messege.replace("{TICKETS GO HERE}", ticketText);	
		
		// Get system properties
		Properties properties = System.getProperties();
		// Setup mail server
		properties = setProp(sender, client.getEmail());
	  
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sender, password);
	         }
	      });
		
		  try {
				// Create a default MimeMessage object.
				Address address = new InternetAddress(client.getEmail());
				MimeMessage message = new MimeMessage(session);
		
				// Set From: header field of the header.
				message.setFrom(address);
		
				// Set To: header field of the header.
					message.addRecipient(Message.RecipientType.TO, address);
				
				// Set Subject: header field
				message.setSubject(subject);
		
				// Now set the actual message
				message.setText(messege,"utf-8","html");
		
				// Send message
				message.saveChanges();
				Transport.send(message);
				System.out.println("Sent message successfully....");
			  } catch (Exception mex) {
				mex.printStackTrace();
		  }
	}
	
	/**
	 * Has no checked exceptions in its signature, because every mail exception is caught inside
	 * it; the password goes into the body exactly as given.
	 */
	public void sendTemporaryPassword(String newpassword) {
		String subject = "Your temporary password";
		String messege = "<!DOCTYPE html>"
				+ "<html>"
				+ "<body>"
				+ "<p>To login in, please use the password <b>" + newpassword + "</b></p><br>"
				+ "<p>You will be prompted to set a new password. If you didn't initiate this, sorry. Someone's probably messing with you.</p>"
				+ "</body>"
				+ "<footer style='text-align: center;'>"
				+ "<font size='1'>To change notification settings, please visit your <a href='"+profileLink+"'>profile settings page</a></font>"
				+ "</footer>"
				+ "</html>";
		// Get system properties
		Properties properties = System.getProperties();
	  
		// Setup mail server
		properties = setProp(sender,client.getEmail());
	  
		// Get the default Session object.
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sender, password);
	         }
	      });
	  
	      try {
		// Create a default MimeMessage object.
				Address address = new InternetAddress(client.getEmail());
				MimeMessage message = new MimeMessage(session);
		
				// Set From: header field of the header.
				message.setFrom(address);
		
				// Set To: header field of the header.
				message.addRecipient(Message.RecipientType.TO, address);
				
				// Set Subject: header field
				message.setSubject(subject);
		
				// Now set the actual message
				message.setText(messege,"utf-8","html");
		
				// Send message
				message.saveChanges();
				Transport.send(message);
				System.out.println("Sent message successfully....");
	      }catch (Exception mex) {
				mex.printStackTrace();
	   }	
	}
	
	/**
	 * Reads the requestor from the first ticket only, so it needs a non-empty array and assumes
	 * all tickets share one requestor.
	 */
	public void sendUrgentRequest(Ticket[] tickets) {
		String subject = "{CLIENT} has urgent need of {a/some} device{s}";
		String msg = "<!DOCTYPE html>"
				+ "<html>"
				+ "<body>"
				+ "<h4>{CLIENT} is very excited about getting a device, and doesn't want to be kept waiting.</h4>"
				+ "<p>You'd better drop everything you're doing to take care of them immediately. Who knows what might happen if they don't get their device{s} right freakin' now?</p>"
				+ "<p>Here {is/are} the ticket{s} in question:</p>"
				+ "<div name = 'tickets' style='text-indent: 20px'>"
				+ "{TICKETS GO HERE}"
				+ "</div>"
				+ "</body>"
				+ "<footer style='text-align: center;'>"
				+ "<font size='1'>To change notification settings, please visit your <a href='"+profileLink+"'>profile settings page</a></font>"
				+ "</footer>"
				+ "</html>"; 
		// The subject is plain text, not HTML, so the raw name is used here; concatenation with ""
		// turns a null name into "null".
		subject = subject.replace("{CLIENT}", "" + tickets[0].getRequestorName());
		subject = subject.replace("{a/some}", tickets.length==1?"a":"some");
		subject = subject.replace("{s}", tickets.length==1?"":"s");
		
		// The body is HTML, so the same name is escaped here.
		msg = msg.replace("{CLIENT}", escapeHtml(tickets[0].getRequestorName()));
		msg = msg.replace("{s}", tickets.length==1?"":"s");
		msg = msg.replace("{was/were}", tickets.length==1? "was" : "were");
		msg = msg.replace("{is/are}", tickets.length==1?"is":"are");
		msg = msg.replace("{!s}", tickets.length==1? "s" : "s");
		
		String tickethtml = "";
		for(Ticket ticket: tickets){
		    tickethtml+="<p>Ticket #<a href='"+ticketLink+"'>"+ ticket.getId() + "</a></p>";
		}
		msg = msg.replace("{TICKETS GO HERE}", tickethtml);
		
		// Get system properties
		Properties properties = System.getProperties();
	  
		// Setup mail server
		properties = setProp(sender, client.getEmail());
	  
		// Get the default Session object.
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sender, password);
	         }
	      });
	  
	      try {
		// Create a default MimeMessage object.
				Address address = new InternetAddress(client.getEmail());
				MimeMessage message = new MimeMessage(session);
		
				// Set From: header field of the header.
				message.setFrom(address);
		
				// Set To: header field of the header.
				message.addRecipient(Message.RecipientType.TO, address);
				
				// Set Subject: header field
				message.setSubject(subject);
		
				// Now set the actual message
				message.setText(msg,"utf-8","html");
		
				// Send message
				message.saveChanges();
				Transport.send(message);
				System.out.println("Sent message successfully....");
	      }catch (Exception mex) {
				mex.printStackTrace();
	      }	
	}
	
	/**
	 * The ticket query runs outside the try block, so its ClassNotFoundException or SQLException
	 * reaches the caller and no email is sent.
	 */
	public void sendAdminSummary(int threadWaitTime) throws ClassNotFoundException, InterruptedException, SQLException {
		String subject = "Summary of recent activity";
		String message = "<!DOCTYPE html>"
				+ "<html>"
				+ "<body>"
				+ "<h4>Here's what's hapened since you've been away</h4>"
				+ "<p>{TICKET COUNT} device{req-s} {req-have/has} been requested.</p>"
				+ "<div name = 'tickets' style='text-indent: 20px'>"
				+ "{TICKETS GO HERE}"
				+ "</div>"
				+ "<p>{RETURN COUNT} device{ret-s} {ret-have/has} been marked returned and should be on {ret-their/its} way back.</p>"
				+ "<div name = 'returns' style='text-indent: 20px'>"
				+ "{RETURNS GO HERE}"
				+ "</div>"
				+ "</body>"
				+ "<footer style='text-align: center;'>"
				+ "<font size='1'>To change notification settings, please visit your <a href='"+profileLink+"'>profile settings page</a></font>"
				+ "</footer>"
				+ "</html>";
	
		// Expects element 0 to hold the requested tickets and element 1 the returned ones; a
		// different element type fails the casts with ClassCastException.
		Object[] ticketActivity = TicketQueries.getRecentClientActivity();
		Ticket[] requests = (Ticket[])ticketActivity[0];
		String array = "Requests array:\n";
		for(Ticket t: requests) {array+="    "+t.getDeviceName()+"\n";}
		Ticket[] returns = (Ticket[])ticketActivity[1];
		array = "Returns array:\n";
		for(Ticket t: returns) {array+="    "+t.getDeviceName()+"\n";}
		String requestString = "";
		// Each line carries the ID, the escaped device name and the escaped requestor name;
		// returns are formatted the same way below.
		for(Ticket tic: requests) {
		    requestString += "<p>Ticket #"+tic.getId()
				            +" - "+escapeHtml(tic.getDeviceName())
				            +" - requested by "+escapeHtml(tic.getRequestorName())
				            +"</p>";
		}
		
		String returnString = "";
		for(Ticket tic: returns) {
			returnString += "<p>Ticket #"+tic.getId()
				            +" - "+escapeHtml(tic.getDeviceName())
				            +" - returned by "+escapeHtml(tic.getRequestorName())
				            +"</p>";
		}
	
		// The req- and ret- prefixes keep the two sets of tokens apart so each sentence follows
		// its own count. For example, 0 requests and 1 return give "0 devices have been
		// requested." and "1 device has been marked returned and should be on its way back."
		message = message.replace("{req-s}", requests.length==1?"":"s");
		message = message.replace("{ret-s}", returns.length==1?"":"s");
		message = message.replace("{req-have/has}", requests.length==1?"has":"have");
		message = message.replace("{ret-have/has}", returns.length==1?"has":"have");
		message = message.replace("{ret-their/its}", returns.length==1?"its":"their");
		message = message.replace("{TICKET COUNT}", ""+requests.length);
		message = message.replace("{RETURN COUNT}", ""+returns.length);
		message = message.replace("{TICKETS GO HERE}", requestString);
		message = message.replace("{RETURNS GO HERE}", returnString);
	
		// Get system properties
		Properties properties = System.getProperties();
	  
		// Setup mail server
		properties = setProp(sender, client.getEmail());
	  
		// Get the default Session object.
		Session session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sender, password);
	         }
	      });
	  
	      try {
		// Create a default MimeMessage object.
				Address address = new InternetAddress(client.getEmail());
				MimeMessage mess = new MimeMessage(session);
		
				// Set From: header field of the header.
				mess.setFrom(address);
		
				// Set To: header field of the header.
				mess.addRecipient(Message.RecipientType.TO, address);
				
				// Set Subject: header field
				mess.setSubject(subject);
		
				// Now set the actual message
				mess.setText(message,"utf-8","html");
		
				// Send message
				mess.saveChanges();
				Transport.send(mess);
				System.out.println("Sent message successfully....");
	      }catch (Exception mex) {
				mex.printStackTrace();
	      }	  	  	
	}

	  /***
	   * 
	   * @param email: Senders Email Address
	   * @param targetEmail: Target Email Addresses
	   * @return the system properties set up for the mail server
	   */
		private Properties setProp(String email,  String targetEmail) {
			// Returns the JVM-wide System properties object, changed in place, so settings made
			// here stay for the whole process and every Session shares them.
			Properties props = null;
			try {
				props = System.getProperties();
				props.setProperty("mail.transport.protocol", "smtp");

				// With a comma in either address, only the protocol is set and the properties are
				// returned without a host.
				if (email.contains(",") || targetEmail.contains(",")) {	
					System.out.println("Please send one email to one person at a time...");
				} else {
					// Only the sender is tested for the Gmail domain; the recipient can be at any
					// domain.
					if (email.contains("@gmail.com")) {
						
						props.putIfAbsent("mail.smtp.host", "smtp.gmail.com"); //gmail smtp server
						// Port 465 with an SSL socket factory connects over TLS from the first
						// byte (SMTPS), not via STARTTLS. Both port keys must stay equal. Host and
						// ports already set in the system properties are kept.
						props.putIfAbsent("mail.smtp.socketFactory.port", "465");
						// put rather than putIfAbsent, so the socket factory and auth flag are
						// forced on every call even when system properties already hold other
						// values.
						props.put("mail.smtp.socketFactory.class",
								"javax.net.ssl.SSLSocketFactory");
						props.put("mail.smtp.auth", "true");
						props.putIfAbsent("mail.smtp.port", "465");
					} else {
						System.out.println("Your Email Address is invalid\n or host not supported!");
					}
				}
			} catch (HeadlessException exp) {
				System.out.println(exp);
			}
			// May return properties with no SMTP host when neither branch above set one; a Session
			// built from them still gets created, and the failure shows up when sending.
			return props;
		}

		/**
		 * Escapes the five characters that are special in HTML text and quoted attributes, e.g.
		 * "A&B <x>" becomes "A&amp;B &lt;x&gt;". String.valueOf turns null into the text "null".
		 */
		private static String escapeHtml(Object value) {
			String text = String.valueOf(value);
			StringBuilder sb = new StringBuilder(text.length());
			// Makes a single pass and never re-scans its output, so an existing entity is escaped
			// again: "&lt;" becomes "&amp;lt;".
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '&': sb.append("&amp;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}
}
