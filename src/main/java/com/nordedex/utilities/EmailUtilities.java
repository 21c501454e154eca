/*
 * Sends a plain-text email with file attachments over SMTP using JavaMail. sendEmail puts host and
 * port into the JVM-wide system properties and builds a message with one sender, one recipient and
 * one reply-to address. The body goes in as the first part, with one part per attachment after it,
 * and Transport.send delivers the result. emailNordedex passes a fixed host and port 80 to
 * sendEmail.
 */
package com.nordedex.utilities;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Utility functions for sending emails.
 */
public class EmailUtilities {
    private EmailUtilities() {
    }

    public static void emailNordedex(String from, String recipient, String replyTo, String subject, String body, List<File> attachmentFiles) throws MessagingException {
        sendEmail("mailhost.example", 80, from, recipient, replyTo, subject, body, attachmentFiles);
    }

    public static void sendEmail(String mailHost, int mailPort, String from, String recipient, String replyTo, String subject, String body, List<File> attachmentFiles) throws MessagingException {
        // This is the JVM-wide Properties object, not a copy, so the host and port set here stay
        // in place for any other code in the process that reads them.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", mailHost);
        props.put("mail.smtp.port", "" + mailPort);
        Session session = Session.getInstance(props, null);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // Each address string is parsed by InternetAddress, which throws if it is malformed, so
        // nothing is sent.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        message.setSubject(subject);
        message.setReplyTo(new InternetAddress[] {new InternetAddress(replyTo)});
        MimeMultipart mp = new MimeMultipart();

        addTextPart(mp, body);
        // A missing attachment throws IllegalArgumentException before Transport.send runs, so a
        // message is either sent with all its files or not at all.
        addAttachments(mp, attachmentFiles);

        message.setContent(mp);

        Transport.send(message);
    }

    private static void addTextPart(Multipart multipart, String body) throws MessagingException {
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(body);
        multipart.addBodyPart(mbp);
    }

    private static void addAttachments(Multipart multipart, List<File> attachmentFiles) throws MessagingException {
        for(File attachmentFile : attachmentFiles) {
            if(!attachmentFile.exists()) {
                throw new IllegalArgumentException("Attachment file at " + attachmentFile.getAbsolutePath() + " does not exist");
            }

            addAttachment(multipart, attachmentFile);
        }
    }

    private static void addAttachment(Multipart multipart, File attachmentFile) throws MessagingException {
        MimeBodyPart mbp = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(attachmentFile);
        mbp.setDataHandler(new DataHandler(fds));
        // Only the file's own name is used, not its folder path.
        mbp.setFileName(attachmentFile.getName());
        multipart.addBodyPart(mbp);
    }

}
