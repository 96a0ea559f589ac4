package com.lanvalix.cust.reports;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.EmailAttachmentDataSource;
import com.lanvalix.fsc.core.k12.business.EmailManager;
import com.lanvalix.fsc.core.k12.business.MessageProperties;
import com.lanvalix.fsc.core.k12.business.WriteEmailManager;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.LoggerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class will set up a WriteEmailManager to email the results of a report as an attachment.
 *
 * @see com.lanvalix.fsc.core.k12.business.WriteEmailManager
 */
public abstract class EmailReportHelper {
    protected List<String> toRecipients = new ArrayList<String>();
    protected List<String> malformedToRecipients = new ArrayList<String>();

    protected boolean isZipped;
    protected String filename;
    protected String emailTitle;

    /**
     * Instantiates a new email helper. This constructor has the same behaviour as calling constructor
     * EmailReportHelper(recipients, null, false, emailTitle)
     * 
     * Thus, no file will be attached.
     * 
     * @param recipients a comma delimited list of email addresses to send the results to
     * @param emailTitle the title to give the email
     */
    public EmailReportHelper(String recipients, String emailTitle) {
        this(recipients, null, false, emailTitle);
    }

    /**
     * Instantiates a new email helper.
     * 
     * @param recipients String the comma delimited email address list
     * @param filename String the filename to attach
     * @param isZipped boolean whether to zip the file before emailing
     * @param emailTitle String the email title
     */
    public EmailReportHelper(String recipients, String filename, boolean isZipped, String emailTitle) {
        this.filename = filename;
        this.isZipped = isZipped;
        this.emailTitle = emailTitle;

        if (recipients == null) {
            recipients = "";
        }

        if (recipients.trim().length() == 0) {
            return;
        }

        recipients = recipients.replace(';', ',');

        // Put the to recipients into a list
        String[] terms = recipients.split(",");
        for (String term : terms) {
            term = term.trim();
            if (EmailManager.validateEmailAddress(term)) {
                this.toRecipients.add(term);
            } else {
                this.malformedToRecipients.add(term);
            }
        }

    }

    /**
     * Removes all hyperlinks and buttons from the given HTML text, keeping their inner text.
     * 
     * @param text String
     * @return String
     */
    public static String removeHyperlinks(String text) {
        text = removeTag(text, "a");
        text = removeTag(text, "button");

        return text;
    }

    /**
     * Removes every occurrence of the given tag, keeping the text between the opening and closing tag.
     * 
     * @param htmlText String
     * @param tagName String
     * @return String
     */
    private static String removeTag(String htmlText, String tagName) {
        String closingTag = "</" + tagName + ">";
        int closeIndex = htmlText.indexOf(closingTag);
        while (closeIndex >= 0) {
            int openIndex = htmlText.lastIndexOf("<" + tagName, closeIndex);
            int tagEnd = htmlText.indexOf(">", openIndex);

            String tagBody = htmlText.substring(tagEnd + 1, closeIndex);
            String lhs = htmlText.substring(0, openIndex);
            String rhs = htmlText.substring(closeIndex + closingTag.length());

            htmlText = lhs + tagBody + rhs;
            closeIndex = htmlText.indexOf(closingTag);
        }

        return htmlText;
    }

    /**
     * E-mail the results file based on account data stored in the Database. The owner of the job determines the account
     * data that will be used.
     * 
     * @param job ToolJob
     * @param organization the organization the system uses to find the account data
     * @param ownerOid which user is sending the email
     * @param ownerType the user type of the user sending the email
     * @param user the person to send the email on behalf of
     * @return a description of the error. NULL if the email was sent or there were no recipients.
     */
    public String run(ToolJob job, Organization organization, String ownerOid, int ownerType, User user) {
        File resultsFile = null;

        try {
            resultsFile = (filename == null ? null : createFile());

            if (toRecipients.size() == 0)
                return null;

            WriteEmailManager emailManager = new WriteEmailManager(organization, ownerOid, ownerType, user);

            if (emailManager.connect()) {
                try {
                    List<EmailAttachmentDataSource> attachments = new ArrayList<EmailAttachmentDataSource>();
                    if (resultsFile != null) {
                        attachments.add(new EmailAttachmentDataSource(resultsFile));
                    }
                    String body = getMessageBody(job, organization, user);

                    // Set content type -- assume ONLY text and HTML
                    String type = ((body.contains("<html")) ? "text/html" : "text/plain");

                    MessageProperties message = new MessageProperties(new ArrayList<String>(getRecipients()), null,
                            null, null, null, emailTitle, body, type, null, null, attachments);

                    if (emailManager.sendMail(message)) {
                        return null;
                    }

                    return emailManager.getMessagingException();
                } finally {
                    emailManager.disconnect();
                }
            }

            return "WriteEmailManager.connect() failed.";
        } catch (Exception e) {
            return LoggerUtils.convertThrowableToString(e);
        } finally {
            if (resultsFile != null && resultsFile.exists()) {
                resultsFile.delete();
            }
        }
    }

    /**
     * Returns what the body of the message will be. Subclasses may override this to change the appearance of the email
     * message.
     * 
     * @param job the job being reported
     * @param organization the organization
     * @param user the user
     * 
     * @return the message body
     */
    protected String getMessageBody(ToolJob job, Organization organization, User user) {
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

        getBodyProperties(job, properties);

        // Set up the message to include stats and job information
        String body = "";
        for (Map.Entry<String, String> e : properties.entrySet()) {
            body += e.getKey() + ": " + e.getValue() + "\n";
        }

        body += "\nThis is an automated message; please do not reply.";

        return body;
    }

    /**
     * This method adds properties to the Message Body.
     * 
     * @param job the job being reported
     * @param properties LinkedHashMap<String,String>
     */
    protected void getBodyProperties(ToolJob job, LinkedHashMap<String, String> properties) {
        properties.put("Job Name", job.getTool().getName());
        properties.put("Job ID", job.getTool().getId());
    }

    /**
     * Creates the file to be attached to the email and writes results to file.
     *
     * @return File
     * @throws Exception exception
     */
    protected File createFile() throws Exception {
        File t;

        // Split the filename and extension
        int dotIndex = filename.lastIndexOf('.');
        String prefix, suffix;
        if (dotIndex == -1) {
            prefix = filename;
            suffix = "";
        } else {
            prefix = filename.substring(0, dotIndex);
            suffix = filename.substring(dotIndex);
        }

        if (isZipped) {
            t = File.createTempFile(prefix, suffix + ".zip", AppGlobals.getRootTemporaryFolder());

            try (FileOutputStream fileOut = new FileOutputStream(t);
                    ZipOutputStream zipOut = new ZipOutputStream(fileOut)) {
                zipOut.putNextEntry(new ZipEntry(filename));
                write(zipOut);
            }
        } else {
            t = File.createTempFile(prefix, suffix, AppGlobals.getRootTemporaryFolder());

            try (FileOutputStream fileOut = new FileOutputStream(t)) {
                write(fileOut);
            }
        }

        return t;
    }

    /**
     * Subclasses implement this method and the actual data to email is written within it.
     * 
     * @param out the stream to write the data to
     * @throws Exception
     */
    protected abstract void write(OutputStream out) throws Exception;


    /**
     * Returns the recipients that were not formated correctly.
     * 
     * @return the malformed recipients
     */
    public Collection<String> getMalformedRecipients() {
        return new ArrayList<String>(malformedToRecipients);
    }

    /**
     * Returns all recipients.
     * 
     * @return A list of email address that will be sent the email if sendmail is called.
     */
    public java.util.Collection<String> getRecipients() {
        return new ArrayList<String>(toRecipients);
    }
}
