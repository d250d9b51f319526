/*
 * Independent helpers for timestamped console logging, folder listing, line counting, extension
 * parsing and sending an HTML mail with attachments over SMTP. sendMail reports its failures
 * through writeMessage instead of throwing.
 */
package telvafen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Util {

    public void writeMessage(int level, String message) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The level is the number of spaces between the timestamp and the message. Level 3 puts
        // three spaces there, and level 0 puts the two side by side.
        System.out.println(date + " ".repeat(level) + message);
    }

    public File[] getListOfFilesFromFolder(String folder) {
        // File.listFiles returns null when the path is not a readable directory, so callers must
        // check for null.
        return new File(folder).listFiles();
    }

    public long countLines(String fileName) throws IOException {
        // ISO-8859-1 maps every byte to a character, so any file decodes without malformed-input
        // errors. The whole file is read into memory to count its lines.
        return Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1).size();
    }

    public String getFileExtension(File file) {
        String name = file.getName();
        int lastDot = name.lastIndexOf('.');
        // Only the last dot counts. "a.tar.gz" gives "gz", "README" gives "", and a trailing dot
        // gives "".
        return lastDot < 0 ? "" : name.substring(lastDot + 1);
    }

    public void sendMail(String subject, String smtpHost, String from, String[] tos, String[] ccs, String[] files, String body) {
        // This changes the JVM-wide system properties, so the host stays set for later sessions.
        // JavaMail also reads mail.smtp.port from these properties.
        Properties properties = System.getProperties();
        properties.put("mail.smtp.host", smtpHost);
        Session session = Session.getInstance(properties);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            for (String to : tos) {
                // Addresses are trimmed, so list entries like " x@y" are accepted.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.trim()));
            }
            for (String cc : ccs) {
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc.trim()));
            }
            message.setSubject(subject, "UTF-8");
            MimeMultipart contenu = new MimeMultipart();
            MimeBodyPart corps = new MimeBodyPart();
            corps.setText(body, "UTF-8", "html");
            contenu.addBodyPart(corps);
            // The HTML body is part 0, and the attachments follow in array order.
            for (String file : files) {
                MimeBodyPart pieceJointe = new MimeBodyPart();
                pieceJointe.attachFile(file);
                contenu.addBodyPart(pieceJointe);
            }
            message.setContent(contenu);
            Transport.send(message);
        } catch (MessagingException | IOException ex) {
            // Both failure types are only logged at level 10, and the caller cannot tell that the
            // mail was not sent.
            writeMessage(10, "Echec de l'envoi du mail \"" + subject + "\" : " + ex.getMessage());
        }
    }

}
