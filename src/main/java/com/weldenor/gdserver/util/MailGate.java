/*
 * Builds and sends one MIME mail per call. Spring sets the SMTP host and port into a Properties
 * object and the sender into from. send creates a mail session from these settings, adds the
 * sender, each recipient, the subject and the body, then passes the mail to Transport. Callers
 * fill in a Message before calling send.
 */
package com.weldenor.gdserver.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends mails over SMTP to the host and port of the settings. A mail that cannot be sent is logged.
 */
@Component
public class MailGate {
	private static Logger log = Logger.getLogger(MailGate.class);

	/**
	 * Filled by the setters and read on each send, so the host and port must be set before the
	 * first mail.
	 */
	private Properties properties = new Properties();
	private String from;

	public static class Message {
		private boolean html;
		private String subject;
		private String text;
		/**
		 * Keyed by address, in the order added. Adding the same address again keeps one entry with
		 * the latest type, so TO and then CC for one address sends it as CC only.
		 */
		private Map<String, javax.mail.Message.RecipientType> recipients = new LinkedHashMap<String, javax.mail.Message.RecipientType>();

		public void setHtml(boolean html) {
			this.html = html;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void addRecipient(javax.mail.Message.RecipientType type, String recipient) {
			recipients.put(recipient, type);
		}
	}

	@Value("${mail.smtp.host}")
	public void setHost(String host) {
		properties.setProperty("mail.smtp.host", host);
	}

	@Value("${mail.smtp.port}")
	public void setPort(String port) {
		properties.setProperty("mail.smtp.port", port);
	}

	@Value("${mail.from}")
	public void setFrom(String from) {
		this.from = from;
	}

	public void send(Message message) {
		try {
			// A new mail session on each call picks up the current properties.
			MimeMessage mime = new MimeMessage(javax.mail.Session.getInstance(properties));
			mime.setFrom(new InternetAddress(from));
			for (Map.Entry<String, javax.mail.Message.RecipientType> recipient : message.recipients.entrySet()) {
				mime.addRecipient(recipient.getValue(), new InternetAddress(recipient.getKey()));
			}
			mime.setSubject(message.subject);
			if (message.html) {
				// HTML bodies declare UTF-8; plain text goes through setText.
				mime.setContent(message.text, "text/html; charset=UTF-8");
			} else {
				mime.setText(message.text);
			}
			Transport.send(mime);
			log.debug("Sent mail '" + message.subject + "' to " + message.recipients.keySet());
		} catch (MessagingException e) {
			log.error("Cannot send mail '" + message.subject + "' to " + message.recipients.keySet(), e);
		}
	}
}
