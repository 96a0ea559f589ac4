/* Stand-in for the host's com.lanvalix.fsc.core.k12.business.MessageProperties: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An e-mail message: recipients, sender, subject, body and attachments.
 */
public class MessageProperties {
    private final List<String> m_to;
    private final List<String> m_cc;
    private final List<String> m_bcc;
    private final String m_from;
    private final String m_replyTo;
    private final String m_subject;
    private final String m_body;
    private final String m_contentType;
    private final String m_characterSet;
    private final Map<String, String> m_headers;
    private final List<EmailAttachmentDataSource> m_attachments;

    /**
     * Creates a message; any argument but the subject and body may be null.
     *
     * @param to recipients
     * @param cc copy recipients
     * @param bcc blind copy recipients
     * @param from sender address (null: the sending user)
     * @param replyTo reply address
     * @param subject String
     * @param body String
     * @param contentType e.g. text/plain or text/html
     * @param characterSet e.g. UTF-8 (null: UTF-8)
     * @param headers further headers
     * @param attachments Collection<EmailAttachmentDataSource>
     */
    public MessageProperties(Collection<String> to,
                             Collection<String> cc,
                             Collection<String> bcc,
                             String from,
                             String replyTo,
                             String subject,
                             String body,
                             String contentType,
                             String characterSet,
                             Map<String, String> headers,
                             Collection<EmailAttachmentDataSource> attachments) {
        m_to = to == null ? Collections.<String>emptyList() : new ArrayList<>(to);
        m_cc = cc == null ? Collections.<String>emptyList() : new ArrayList<>(cc);
        m_bcc = bcc == null ? Collections.<String>emptyList() : new ArrayList<>(bcc);
        m_from = from;
        m_replyTo = replyTo;
        m_subject = subject;
        m_body = body;
        m_contentType = contentType;
        m_characterSet = characterSet == null ? "UTF-8" : characterSet;
        m_headers = headers == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<>(headers);
        m_attachments = attachments == null ? Collections.<EmailAttachmentDataSource>emptyList()
                : new ArrayList<>(attachments);
    }

    /**
     * Returns the message's header lines (From, To, Cc, Bcc, Reply-To, Subject, Content-Type and the
     * further headers) as the outbox shows them; empty ones are left out.
     *
     * @param sender the sending user's address, used when the message names no sender
     * @return Map<String, String>
     */
    Map<String, String> getHeaderLines(String sender) {
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put("From", m_from == null ? sender : m_from);
        lines.put("To", String.join(", ", m_to));
        lines.put("Cc", String.join(", ", m_cc));
        lines.put("Bcc", String.join(", ", m_bcc));
        lines.put("Reply-To", m_replyTo);
        lines.put("Subject", m_subject);
        lines.put("Content-Type", (m_contentType == null ? "text/plain" : m_contentType) + "; charset=" + m_characterSet);
        lines.putAll(m_headers);
        lines.values().removeAll(Collections.singleton(""));
        lines.values().removeAll(Collections.singleton(null));
        return lines;
    }

    /**
     * Returns the body.
     *
     * @return String
     */
    String getBody() {
        return m_body;
    }

    /**
     * Returns the character set of the body.
     *
     * @return String
     */
    String getCharacterSet() {
        return m_characterSet;
    }

    /**
     * Returns the attachments.
     *
     * @return List<EmailAttachmentDataSource>
     */
    List<EmailAttachmentDataSource> getAttachments() {
        return m_attachments;
    }
}
