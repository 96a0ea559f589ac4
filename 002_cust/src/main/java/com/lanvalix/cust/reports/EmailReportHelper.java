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
 * Send report to email recipient(s)
 *
 * This class is abstract, as it does not write out the report contents. This
 * allows for specific implementations to create different formats, easily
 * allowing for any format that can be output to an OutputStream to be written,
 * including xls, html, etc.
 *
 * To extend this class, simply make a subclass with a method definition for the
 * write(OutputStream) method.
 */
public abstract class EmailReportHelper {
  protected List<String> toRecipients          = new ArrayList<>();
  protected List<String> malformedToRecipients = new ArrayList<>();
  protected boolean      isZipped;
  protected String       filename;
  protected String       emailTitle;

  /**
   * Constructor for an email without an attachment.
   *
   * @param toRecipients The recipient of the email.
   * @param emailTitle String for the email subject
   */
  public EmailReportHelper( String toRecipients, String emailTitle ) {
    this(toRecipients, null, false, emailTitle);
  }

  /**
   * Constructor to allow for specification of attachment name.
   *
   * @param toRecipients The recipient of the email.
   * @param filename String representing the name that the attachment will
   *        have. If this is null, then the attachment does not exist.
   * @param isZipped Boolean representing whether the attachment should be
   *        zipped. This has no effect if the <code>filename</code> argument
   *        is null.
   * @param emailTitle String for the email subject
   */
  public EmailReportHelper( String toRecipients, String filename, boolean isZipped, String emailTitle ) {
    this.filename = filename;
    this.isZipped = isZipped;
    this.emailTitle = emailTitle;

    if( toRecipients == null ) {
      toRecipients = "";
    }
    if( toRecipients.trim().length() == 0 ) {
      return;
    }
    toRecipients = toRecipients.replace( ';', ',' );
    String[] terms = toRecipients.split( "," );
    for( String term : terms ) {
      term = term.trim();
      if( EmailManager.validateEmailAddress( term ) ) {
        this.toRecipients.add( term );
      }
      else {
        this.malformedToRecipients.add( term );
      }
    }
  }

  /**
   * Remove links and buttons from html text.
   *
   * @param htmlText The text to convert
   * @return The updated html text
   */
  public static String removeHyperlinks( String htmlText ) {
    htmlText = removeTag( htmlText, "a" );
    htmlText = removeTag( htmlText, "button" );
    return htmlText;
  }

  private static String removeTag( String htmlText, String tagName ) {
    String needle = "</" + tagName + ">";
    int from = htmlText.indexOf( needle );
    while( from >= 0 ) {
      int to = htmlText.lastIndexOf( "<" + tagName, from );
      int headerEnds = htmlText.indexOf( ">", to );
      String label = htmlText.substring( headerEnds + 1, from );
      String prefix = htmlText.substring( 0, to );
      String suffix = htmlText.substring( from + needle.length() );
      htmlText = prefix + label + suffix;
      from = htmlText.indexOf( needle );
    }
    return htmlText;
  }

  /**
   * Connect to email manager, and write email to recipient(s).
   *
   * @param job The job whose details go into the message body.
   * @param org The organization passed to the email manager.
   * @param userID The owner oid passed to the email manager.
   * @param runType The owner type passed to the email manager.
   * @param user The user passed to the email manager.
   * @return String - null, unless error, in which case returns error message.
   */
  public String run( ToolJob job, Organization org, String userID, int runType, User user ) {
    File resultsFile = null;
    try {
      resultsFile = null;
      if( filename != null ) {
        resultsFile = createFile();
      }

      if( toRecipients.size() == 0 ) {
        return null;
      }

      WriteEmailManager emailManager = new WriteEmailManager( org, userID, runType, user );
      if( emailManager.connect() ) {
        try {
          List<EmailAttachmentDataSource> attachments = new ArrayList();
          if( resultsFile != null ) {
            attachments.add( new EmailAttachmentDataSource( resultsFile ) );
          }

          String body = getMessageBody( job, org, user );

          String contentType = body.contains( "<html" ) ? "text/html" : "text/plain";
          MessageProperties props = new MessageProperties( new ArrayList<>( getRecipients() ), null, null, null,
                                                           null, emailTitle, body, contentType, null, null,
                                                           attachments );
          if( emailManager.sendMail( props ) ) {
            return null;
          }
          return emailManager.getMessagingException();
        }
        finally {
          emailManager.disconnect();
        }
      }
      return "WriteEmailManager.connect() failed.";
    }
    catch( Exception e ) {
      return LoggerUtils.convertThrowableToString( e );
    }
    finally {
      if( ( resultsFile != null ) && ( resultsFile.exists() ) ) {
        resultsFile.delete();
      }
    }
  }

  /**
   * Get message body.
   *
   * @param job The job whose details go into the body.
   * @param org The organization.
   * @param user The user.
   * @return String
   */
  protected String getMessageBody( ToolJob job, Organization org, User user ) {
    LinkedHashMap<String, String> properties = new LinkedHashMap();

    getBodyProperties( job, properties );

    String msg = "";
    for( Map.Entry<String, String> e : properties.entrySet() ) {
      msg = msg + (String) e.getKey() + ": " + (String) e.getValue() + "\n";
    }
    msg = msg + "\nThis is an automated message; please do not reply.";
    return msg;
  }

  /**
   * Get each line of the email body. Mutates properties.
   *
   * @param job The job whose details are added.
   * @param properties The map that receives the lines.
   */
  protected void getBodyProperties( ToolJob job, LinkedHashMap<String, String> properties ) {
    properties.put( "Job Name", job.getTool().getName() );
    properties.put( "Job ID", job.getTool().getId() );
  }

  /**
   * Gets the temp file with the query results in question.
   *
   * @return File
   * @throws Exception
   */
  protected File createFile() throws Exception {
    String baseName;
    String ext;
    int i = filename.lastIndexOf( '.' );
    if( i == -1 ) {
      baseName = filename;
      ext = "";
    }
    else {
      baseName = filename.substring( 0, i );
      ext = filename.substring( i );
    }
    File resultsFile;
    if( isZipped ) {
      resultsFile = File.createTempFile( baseName, ext + ".zip", AppGlobals.getRootTemporaryFolder() );
      try( FileOutputStream fileOut = new FileOutputStream( resultsFile );
           ZipOutputStream zipOut = new ZipOutputStream( fileOut ); ) {
        zipOut.putNextEntry( new ZipEntry( filename ) );
        write( zipOut );
      }
    }
    else {
      resultsFile = File.createTempFile( baseName, ext, AppGlobals.getRootTemporaryFolder() );
      try( FileOutputStream fileOut = new FileOutputStream( resultsFile ); ) {
        write( fileOut );
      }
    }
    return resultsFile;
  }

  /**
   * Write report to specified OutputStream.
   *
   * @param out OutputStream
   * @throws Exception
   */
  protected abstract void write( OutputStream out ) throws Exception;

  /**
   * Return malformedRecipients.
   *
   * @return malformedRecipients.
   */
  public Collection<String> getMalformedRecipients() {
    return new ArrayList( this.malformedToRecipients );
  }

  /**
   * Return toRecipients.
   *
   * @return toRecipients
   */
  public Collection<String> getRecipients() {
    return new ArrayList( this.toRecipients );
  }
}
