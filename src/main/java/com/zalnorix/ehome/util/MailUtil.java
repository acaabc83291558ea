/*
 * Sends one plain-text mail over SMTP with authentication. Build it with the host and credentials,
 * set the recipient, subject and body, then call send.
 */
package com.zalnorix.ehome.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {

	private String smtpHost;

	private String from;

	private String password;

	private String to;

	private String subject;

	private String msg;

	public MailUtil(String smtpHost, String from, String password) {
		this.smtpHost = smtpHost;
		this.from = from;
		this.password = password;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	// 以from/password登录SMTP服务器发送纯文本邮件，主机和端口可由系统属性mail.smtp.host和mail.smtp.port指定
	public void send() throws MessagingException {
		Properties props = new Properties();
		// System properties win over the host given to the constructor and over the default port
		// 25; tests use this to reach a local SMTP server.
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", smtpHost));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from.indexOf('@') == -1 ? from + "@" + smtpHost : from));
		// to may list several comma-separated addresses; a malformed one makes parse throw.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setText(msg, "UTF-8");
		// Logs in with from exactly as given, not with the address built above.
		Transport.send(message, from, password);
	}
}
