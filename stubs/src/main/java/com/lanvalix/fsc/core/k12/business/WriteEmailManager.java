/* Stand-in for the host's com.lanvalix.fsc.core.k12.business.WriteEmailManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends a user's e-mail. The stand-in writes each message into a new folder of the outbox (see
 * {@link EmailManager}): <code>message.txt</code> holds the header lines, a blank line and the
 * body; each attachment is copied beside it under its name.
 */
public class WriteEmailManager extends EmailManager {
    private static final AtomicInteger s_messageCount = new AtomicInteger();

    private final User m_user;
    private File m_outbox;
    private String m_messagingException;

    /**
     * Creates the manager for a user writing for an owner (organization or school).
     *
     * @param organization Organization
     * @param ownerOid String
     * @param ownerType int
     * @param user User
     */
    public WriteEmailManager(Organization organization, String ownerOid, int ownerType, User user) {
        m_user = user;
    }

    /**
     * Opens the outbox, creating it.
     *
     * @return true if the outbox folder exists
     */
    public boolean connect() {
        m_outbox = getOutbox();
        m_outbox.mkdirs();
        return m_outbox.isDirectory();
    }

    /**
     * Writes a message into the outbox.
     *
     * @param message MessageProperties
     * @return true if written; otherwise {@link #getMessagingException()} says why
     */
    public boolean sendMail(MessageProperties message) {
        File folder = new File(m_outbox, "message-" + System.currentTimeMillis() + "-" + s_messageCount.incrementAndGet());
        try {
            Files.createDirectories(folder.toPath());
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> line : message.getHeaderLines(m_user.getLoginName()).entrySet()) {
                text.append(line.getKey()).append(": ").append(line.getValue()).append("\r\n");
            }
            for (EmailAttachmentDataSource attachment : message.getAttachments()) {
                text.append("Attachment: ").append(attachment.getName()).append("\r\n");
                try (InputStream in = attachment.getInputStream()) {
                    Files.copy(in, new File(folder, attachment.getName()).toPath());
                }
            }
            text.append("\r\n").append(message.getBody());
            Files.write(new File(folder, "message.txt").toPath(),
                    text.toString().getBytes(Charset.forName(message.getCharacterSet())));
            return true;
        } catch (IOException | RuntimeException e) {
            m_messagingException = e.toString();
            return false;
        }
    }

    /**
     * Returns why the last message could not be written, or null.
     *
     * @return String
     */
    public String getMessagingException() {
        return m_messagingException;
    }

    /**
     * Closes the outbox.
     */
    public void disconnect() {
        m_outbox = null;
    }
}
