package com.obvelin.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * Send email with many different formats. Email text can be text, html, or
 * attached file etc. Default mail configuration file : mail.properties
 */
public class EmailHelper {

	public static final String EMAIL_HOST_KEY = "mail.smtp.host"; //$NON-NLS-1$
	public static final String EMAIL_USERNAME_KEY = "mail.username"; //$NON-NLS-1$
	public static final String EMAIL_PASSWORD_KEY = "mail.password"; //$NON-NLS-1$
	public static final String EMAIL_TO_KEY = "mail.to.default"; //$NON-NLS-1$
	public static final String EMAIL_FROM_KEY = "mail.from"; //$NON-NLS-1$
	public static final String EMAIL_SMTP_AUTH_KEY = "mail.smtp.auth"; //$NON-NLS-1$
	public static final String EMAIL_SMTP_TIMEOUT_KEY = "mail.smtp.timeout"; //$NON-NLS-1$
	public static final String EMAIL_ENCODING_KEY = "mail.encoding"; //$NON-NLS-1$
	public static final String EMAIL_SMTP_STARTTLS_KEY = "mail.smtp.starttls.enable"; //$NON-NLS-1$

	private Email email;

	/**
	 * Set when setTo could not add a non-blank address; send then fails instead of mailing the
	 * default recipient.
	 */
	private boolean toFailed;

	/**
	 * default mail config file
	 */
	private Properties mailProps = null;

	/**
	 * Email type: text, html or attached file
	 */
	public enum MailType {
		TEXT, HTML, FILE
	}

	public EmailHelper() {
		this(MailType.TEXT);
	}

	public EmailHelper(final MailType mailtype) {
		// email must be set before loadMailProperties, which configures it. A null mailtype throws
		// NullPointerException from the switch.
		switch (mailtype) {
		case TEXT:
			this.email = new SimpleEmail();
			break;
		case HTML:
			this.email = new HtmlEmail();
			break;
		case FILE:
			this.email = new MultiPartEmail();
			break;
		}

		// mailProps is always null at this point, so every instance reads mail.properties again.
		if (mailProps == null) {
			loadMailProperties();
		}
	}

	/**
	 * load the mail.properties resource next to this class
	 */
	public void loadMailProperties() {
		mailProps = new Properties();
		try (InputStream in = this.getClass().getResourceAsStream("mail.properties")) { //$NON-NLS-1$
			// The resource is resolved relative to this class. If it is missing, the stream is
			// null and load throws NullPointerException, which this catch does not handle.
			mailProps.load(in);
		} catch (IOException e) {
			TraceLogUtil.logException(e);
		}

		// Keys absent from the file yield null values here.
		this.email.setHostName(mailProps.getProperty(EMAIL_HOST_KEY));
		this.email.setAuthentication(mailProps.getProperty(EMAIL_USERNAME_KEY),
				mailProps.getProperty(EMAIL_PASSWORD_KEY));
		this.email.setCharset(mailProps.getProperty(EMAIL_ENCODING_KEY));
		try {
			this.email.setFrom(mailProps.getProperty(EMAIL_FROM_KEY));
		} catch (EmailException e) {
			TraceLogUtil.logException(e);
		}
	}

	/**
	 * set recipient
	 * 
	 * @param to
	 *            : e-mail address
	 */
	public EmailHelper setTo(final String to) {
		// Errors are logged, not thrown, so calls can stay chained; only send reports failure, by
		// returning false.
		try {
			this.email.addTo(to);
		} catch (EmailException e) {
			TraceLogUtil.logException(e);
			toFailed = to.trim().length() > 0;
		}
		return this;
	}

	/**
	 * Subject
	 */
	public EmailHelper setSubject(final String subject) {
		this.email.setSubject(subject);
		return this;
	}

	/**
	 * set text content
	 * 
	 * @param text
	 *            : text message body
	 */
	public EmailHelper setText(final String text) {
		try {
			this.email.setMsg(text);
		} catch (EmailException e) {
			TraceLogUtil.logException(e);
		}
		return this;
	}

	/**
	 * content: html text message body.
	 */
	public EmailHelper setHtmlText(final String htmlText) {

		// Ignored unless the helper was built with MailType.HTML.
		if (this.email instanceof HtmlEmail) {
			try {
				((HtmlEmail) this.email).setHtmlMsg(htmlText);
			} catch (EmailException e) {
				TraceLogUtil.logException(e);
			}
		}
		return this;
	}

	/**
	 * set attached file as content.
	 * 
	 * @param attachmentName
	 *            : attached file name.
	 * @param description
	 *            : file description.
	 * @param filePath
	 *            : attached file absolute path.
	 */

	public EmailHelper setEmailAttachment(final String attachmentName,
			final String description, final String filePath) {
		// HtmlEmail extends MultiPartEmail, so HTML messages take attachments too; TEXT messages
		// ignore them.
		if (this.email instanceof MultiPartEmail) {
			EmailAttachment attachment = new EmailAttachment();
			attachment.setPath(filePath);
			attachment.setDisposition(EmailAttachment.ATTACHMENT);
			attachment.setDescription(description);
			try {
				((MultiPartEmail) this.email).attach(attachment);
			} catch (EmailException e) {
				TraceLogUtil.logException(e);
			}
		}
		return this;
	}

	/**
	 * Send email.
	 * 
	 * @return check if send email OK then return true
	 */
	public boolean send() {
		if (toFailed) {
			return false;
		}
		try {
			List<InternetAddress> to = this.email.getToAddresses();
			// The default recipient is added only when no To address was set; Cc and Bcc addresses
			// are not counted.
			if (to == null || to.size() == 0) {
				this.email.addTo(mailProps.getProperty(EMAIL_TO_KEY));
			}
			this.email.send();
			return true;
		} catch (EmailException e) {
			TraceLogUtil.logException(e);
		}
		return false;
	}

	// some test methods
	public static void main(String[] args) {
		EmailHelper helper = new EmailHelper(MailType.FILE)
				.setSubject("sub test") //$NON-NLS-1$
				.setText("hello test").setEmailAttachment("at", //$NON-NLS-1$ //$NON-NLS-2$
						"attach", "c:/temp/test.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		helper.send();
	}
}
