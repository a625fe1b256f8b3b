package utilities;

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

	/** The received messages addressed to the given recipient. */
	public static List<MimeMessage> received(GreenMail server, String recipient) throws Exception {
		List<MimeMessage> found = new ArrayList<>();
		for (MimeMessage message : server.getReceivedMessages()) {
			if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(recipient)) {
				found.add(message);
			}
		}
		return found;
	}
}
