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

public class HtmlOverlayManager implements HtmlComponent, Serializable {

	private static final long serialVersionUID = 1L;

	public static final DependencyResource JS_MODAL_1D_JS = new DependencyResource(
			new JarResourceDataSource(HtmlPage.class, "jsmodal-1.0d.js"));

	public static final DependencyResource JS_MODAL_1D_MIN_JS = new DependencyResource(
			new JarResourceDataSource(HtmlPage.class, "jsmodal-1.0d.min.js"));

	public static final DependencyResource JS_MODAL_LIGHT_CSS = new DependencyResource(
			new JarResourceDataSource(HtmlPage.class, "jsmodal-light.css"));

	/**
	 * Create a random number generator to generate random tag values
	 */
	private Random tagIDGenerator = new Random();

	/**
	 * Keep track of all issued tags so we are guaranteed not to have collisions
	 */
	private Set<Long> tagIDs = new HashSet<Long>();

	public Collection<String> getIDs() {
		Collection<String> s = new HashSet<String>();
		for (Long l : tagIDs) {
			s.add("layover" + l.toString());
		}
		return s;
	}

	/**
	 * Generate an HTML link which, when clicked, displays an overlay window. These
	 * overlay windows are dismissed when clicking on the transparent backdrop which
	 * exists behind the overlay window (or by tapping the 'X').
	 * 
	 * @param linkText    The menu label to display
	 * @param messageBody The overlay message
	 * @return HTML containing the link and its matching overlay
	 */
	public String createOverlayLink(String linkText, String messageBody) {
		/**
		 * This creates a 64-bit number
		 */
		long newID;

		/**
		 * Generate a new ID
		 */
		for (newID = tagIDGenerator.nextLong(); newID < 0 || !tagIDs.add(newID); newID = tagIDGenerator.nextLong()) {
			/**
			 * Negative value or collision detected, spin back for another pass
			 */
		}

		/**
		 * We have a collision-free unique ID
		 */
		String id = "layover" + newID;

		StringBuffer sb = new StringBuffer();

		/**
		 * Define the button itself
		 */
		sb.append("<button id=\"" + id + "\">");
		sb.append(linkText);
		sb.append("</button>");

		/**
		 * Clean up special characters
		 */
		messageBody = messageBody.replace("\\", "&#92;");
		messageBody = messageBody.replace("'", "&#39;");
		messageBody = messageBody.replace("\"", "&#34;");
		messageBody = messageBody.replace("\r\n", "<p>");
		messageBody = messageBody.replace("\n\r", "<p>");
		messageBody = messageBody.replace("\r", "<p>");
		messageBody = messageBody.replace("\n", "<p>");
		messageBody = messageBody.replace("&#10;", "<br>");

		/**
		 * Hook up the javascript/html functionality
		 */
		sb.append("<script>" + "document.getElementById('" + id + "').onclick = function() { Modal.open({ content: '"
				+ messageBody + "', draggable: true }); }" + "</script>");
		return sb.toString();
	}

	public String createOverlayLink(String linkText, Throwable... throwables) {
		/**
		 * Build a HTML-compatible string containing everything
		 */
		StringBuilder sb = new StringBuilder();
		for (Throwable throwable : throwables) {
			if (throwable == null)
				continue;
			sb.append("<p>");
			if (throwable.getLocalizedMessage() != null) {
				sb.append(encoderForOverlay(throwable.getLocalizedMessage()));
			}
			/**
			 * Append a list of all localized messages
			 */
			if (throwable instanceof ValidationImportException) {
				ValidationImportException v = (ValidationImportException) throwable;
				List<String> suberrors = v.getValidationErrors();
				sb.append("<br>");
				for (String suberror : suberrors) {
					sb.append("<br>" + encoderForOverlay(suberror));
				}
				sb.append("<br>");
			}

			/**
			 * Append a stack trace
			 */
			Throwable j = throwable;
			while (j != null) {
				for (StackTraceElement e : j.getStackTrace()) {
					sb.append("<br> &nbsp; " + encoderForOverlay(e.toString()));
				}

				j = j.getCause();
				if (j != null) {
					sb.append("\nCaused by " + j.getClass().getSimpleName() + ":");

					if (j.getMessage() != null && j.getMessage().length() > 0) {
						sb.append("\n" + encoderForOverlay(j.getMessage()));
					}
				}
			}
		}
		/**
		 * Append the truncation info of DataTruncation exceptions
		 */
		for (Throwable throwable : throwables) {
			while (throwable != null) {
				if (throwable instanceof DataTruncation) {
					DataTruncation dt = (DataTruncation) throwable;
					sb.append("\ngetDataSize(): " + dt.getDataSize() + ", getTransferSize():" + dt.getTransferSize());
				}
				throwable = throwable.getCause();
			}
		}

		return createOverlayLink(linkText, sb.toString());
	}

	protected static String encoderForOverlay(String s) {
		/**
		 * Clean up the string
		 */
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < s.length(); a++) {
			char ch = s.charAt(a);
			boolean isDigit = ('0' <= ch && ch <= '9');
			boolean isLetter = ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z');
			if (isDigit || isLetter) {
				sb.append(ch);
			} else {
				String s2 = Integer.toString((int) ch);
				sb.append("&#" + s2 + ";");
			}
		}
		return sb.toString();
	}

	@Override
	public void installDependencies(HtmlPage page) {
		page.add(JS_MODAL_1D_JS);
		page.add(JS_MODAL_1D_MIN_JS);
		page.add(JS_MODAL_LIGHT_CSS);
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
	}
}
