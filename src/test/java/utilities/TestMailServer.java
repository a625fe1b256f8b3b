package utilities;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * An SMTPS server on 127.0.0.1 for the mail tests. Mail reads the host and ports from the system
 * properties set here; this JVM trusts the server's own certificate.
 */
public class TestMailServer {

	public static GreenMail start() {
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		GreenMail server = new GreenMail(ServerSetupTest.SMTPS.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		server.start();
		String port = String.valueOf(server.getSmtps().getPort());
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", port);
		System.setProperty("mail.smtp.socketFactory.port", port);
		return server;
	}

	/**
	 * The bodies of the received messages to the recipient whose subject matches the pattern.
	 * Each came from the recipient's own address.
	 */
	public static List<String> bodies(GreenMail server, String recipient, String subject) throws Exception {
		List<String> bodies = new ArrayList<>();
		for (MimeMessage message : server.getReceivedMessages()) {
			if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(recipient)
					&& message.getSubject().matches(subject)) {
				assertEquals(recipient, message.getFrom()[0].toString());
				bodies.add((String) message.getContent());
			}
		}
		return bodies;
	}
}
