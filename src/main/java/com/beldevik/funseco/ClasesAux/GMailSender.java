/*
 * Sends HTML mail over SMTP with STARTTLS and a login. The constructor builds one JavaMail session
 * with this object as its authenticator, so the session asks getPasswordAuthentication for the
 * stored account whenever it logs in. sendMail builds each message on that session and sends it.
 */
package com.beldevik.funseco.ClasesAux;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends an HTML email through an SMTP server with the given account (JavaMail). */
public class GMailSender extends javax.mail.Authenticator {

    private final String usuario;
    private final String password;
    private final Session sesion;

    public GMailSender(String host, String usuario, String password) {
        this.usuario = usuario;
        this.password = password;
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        // The port is read once here, so a later change to MAIL_PORT affects only senders built
        // after it.
        props.put("mail.smtp.port", String.valueOf(Constantes.MAIL_PORT));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        // getInstance gives this sender its own session with these properties, rather than the
        // shared default one.
        sesion = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(usuario, password);
    }

    /** recipients: one address or several separated by commas. */
    public synchronized void sendMail(String subject, String body, String sender, String recipients) throws MessagingException {
        MimeMessage mensaje = new MimeMessage(sesion);
        mensaje.setFrom(new InternetAddress(sender));
        mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        mensaje.setSubject(subject, "UTF-8");
        mensaje.setContent(body, "text/html; charset=UTF-8");
        Transport.send(mensaje);
    }
}
