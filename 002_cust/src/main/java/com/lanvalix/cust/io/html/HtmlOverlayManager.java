/*
 * Turns a text message or a set of throwables into a button plus an inline script that opens a
 * draggable Modal when clicked. Each link gets a random non-negative ID kept in tagIDs, which
 * getIDs reports back with the "layover" prefix. The throwable overload builds an HTML-encoded
 * trace with encoderForOverlay and hands it to the text overload for final escaping. The modal
 * script and CSS must reach the page through installDependencies, since writeHtml outputs nothing.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.JarResourceDataSource;
import com.lanvalix.cust.io.importer.app.ValidationImportException;

import java.io.Serializable;
import java.sql.DataTruncation;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Creates buttons that open a draggable modal overlay showing a message.
 */
public class HtmlOverlayManager implements HtmlComponent, Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final DependencyResource JS_MODAL_1D_JS=new DependencyResource(new JarResourceDataSource(HtmlPage.class,"jsmodal-1.0d.js"));
	public static final DependencyResource JS_MODAL_1D_MIN_JS=new DependencyResource(new JarResourceDataSource(HtmlPage.class,"jsmodal-1.0d.min.js"));
	public static final DependencyResource JS_MODAL_LIGHT_CSS=new DependencyResource(new JarResourceDataSource(HtmlPage.class,"jsmodal-light.css"));

	/**
	 * Shared by all links from this manager, while tagIDs keeps any two links from this instance
	 * from sharing an ID.
	 */
	private Random tagIDGenerator = new Random();
	private Set<Long> tagIDs = new HashSet<Long>();
	
	public Collection<String> getIDs () {
		// Builds a new set on each call from the IDs issued so far.
		Collection<String> ids = new HashSet<String>();
		for (Long id : this.tagIDs) {
			ids.add("layover"+id.toString());
		}
		return ids;
	}

	public String createOverlayLink(String linkText, String messageBody) {

		long newID;
		// Draws until a value is both non-negative and not yet in tagIDs, since add returns false
		// for a repeat and forces another draw.
		for (newID = this.tagIDGenerator.nextLong(); !(newID >= 0) || !this.tagIDs.add(newID); newID = this.tagIDGenerator.nextLong()) {}
		
		String id = "layover" + newID;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<button id=\"" + id + "\">");
		sb.append(linkText);
		sb.append("</button>");
		
		// escape quotes and such in messageBody
		
		messageBody = messageBody.replace("'", "&#39;");
		
		// Quotes become entities so the text cannot end the single-quoted JavaScript string;
		// apostrophes were converted just before.
		messageBody = messageBody.replace("\"", "&#34;");
		// The two-character line breaks are replaced before single \r and \n, so "a\r\nb" yields
		// one <p> rather than two.
		messageBody = messageBody.replace("\r\n", "<p>");
		messageBody = messageBody.replace("\n\r", "<p>");
		messageBody = messageBody.replace("\r", "<p>");
		messageBody = messageBody.replace("\n", "<p>");
		// Turns line feeds encoded by encoderForOverlay into <br>, e.g. a message "x\ny" encoded
		// there as "x&#10;y" shows on two lines.
		messageBody = messageBody.replace("&#10;", "<br>");
		
		sb.append("<script>document.getElementById('" + id + "').onclick = function() { Modal.open({ content: '" + messageBody + "', draggable: true }); }</script>");
			
		return sb.toString();
	}

	public String createOverlayLink(String linkText, Throwable... throwables) {
		// Create a string as we might expect a stack trace to look.
		
		StringBuilder sb = new StringBuilder();
		// Null entries are skipped, and every other throwable starts a new paragraph.
		for (Throwable throwable : throwables) {
			if (throwable!=null) {
				sb.append("<p>");
				if (throwable.getLocalizedMessage() != null) {
					sb.append(encoderForOverlay(throwable.getLocalizedMessage()));
				}
				// Include each validation error.
				if (throwable instanceof ValidationImportException) {
					ValidationImportException validationException = (ValidationImportException)throwable;
					List<String> suberrors = validationException.getValidationErrors();
					sb.append("<br>");
					// Each validation error gets its own line, with a blank line before and after
					// the list.
					for (String suberror : suberrors) {
						sb.append("<br>" + encoderForOverlay(suberror));
					}
					sb.append("<br>");
				}
				// Walks the cause chain, listing each throwable's frames indented with a
				// non-breaking space, then naming the next cause and its message.
				Throwable j = throwable;
				while (j != null) {
					for (StackTraceElement element : j.getStackTrace()) {
						sb.append("<br> &nbsp; " + encoderForOverlay(element.toString()));
					}

					j = j.getCause();

					if (j != null) {
						// These raw newlines become <p> once the text overload escapes the
						// message.
						sb.append("\nCaused by " + j.getClass().getSimpleName());
						sb.append(":");
						if (j.getMessage() != null && j.getMessage().length() > 0) {
							sb.append("\n" + encoderForOverlay(j.getMessage()));
						}
					}
				}
			}
		}

		// Report the data and transfer sizes of any DataTruncation in the cause chain.
		for (Throwable throwable : throwables) {
			// Reassigns the loop variable to follow each chain, and any DataTruncation found adds
			// its data and transfer sizes at the end, after all traces.
			while (throwable != null) {
				if (throwable instanceof DataTruncation) {
					DataTruncation dt = (DataTruncation)throwable;
					sb.append("\ngetDataSize(): " + dt.getDataSize() + ", getTransferSize():" + dt.getTransferSize());
				}
				throwable = throwable.getCause();
			}
		}

		return createOverlayLink(linkText, sb.toString());
	}
	
	/**
	 * A specialized method that will not replace "\n" with "<br>" make sure to insert the brs before sending the result into here.
	 */
	protected static String encoderForOverlay (String s) {
		StringBuffer sb = new StringBuffer ();
		// Keeps only ASCII letters and digits, and every other char becomes a decimal entity, e.g.
		// a space becomes "&#32;" and '<' becomes "&#60;".
		for (int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			boolean isDigit = ('0'<= ch && ch <='9');
			boolean isLetter = ('A'<= ch && ch <='Z') || ('a'<= ch && ch <='z');
			
			if (isDigit || isLetter) {
				sb.append(ch);
			} else {
				String code = Integer.toString(ch);
				sb.append("&#"+code+";");
			}
		}
		return sb.toString();
	}

	@Override
	public void installDependencies(HtmlPage page) {
		// Adds both the full and the minified modal script along with the light stylesheet.
		page.add(HtmlOverlayManager.JS_MODAL_1D_JS);
		page.add(HtmlOverlayManager.JS_MODAL_1D_MIN_JS);
		page.add(HtmlOverlayManager.JS_MODAL_LIGHT_CSS);
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
		// Nothing to write; overlays are emitted by createOverlayLink.
	}
}
