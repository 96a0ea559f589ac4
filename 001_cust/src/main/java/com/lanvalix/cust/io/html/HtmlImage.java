/*
 * Renders images as CSS classes that carry the picture inline, as a base64 data URI inside a
 * stylesheet resource. Each image reads its bytes from a DataSource, turns them into a CSS rule
 * sized to the image, and wraps that rule in a DependencyResource. A page then gets only an empty
 * div naming that class. The shared static images load bundled resources when the class
 * initializes, each with a license note written into the CSS.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.Base64;
import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.JarResourceDataSource;
import com.lanvalix.cust.io.StringDataSource;
import com.lanvalix.cust.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.activation.DataSource;

public class HtmlImage implements Serializable, HtmlComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's text becomes part of the license note that createImageFromResource writes
	 * into an image's CSS comment.
	 */
	enum License {
		LGPL2_0("GNU General Public License version 2"),
		LANVALIX_OWNED("Created by and for Examplesoft");

		String name;

		License(String itemName) {
			this.name = itemName;
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * These fields are built during class initialization, and each constructor reads its resource,
	 * so a missing or unreadable resource makes initialization of HtmlImage fail.
	 */
	public static HtmlImage MAIL_SENT_48 = createImageFromResource(
			"48/48px-Gnome-mail-forward.svg.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-mail-forward.svg");

	public static HtmlImage PROFILER_RESULTS_48 = createImageFromResource(
			"48/48px-Gnome-utilities-system-monitor.svg.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-mail-forward.svg");

	public static HtmlImage DATABASE_READ_48 = createImageFromResource(
			"48/48px-Crystal_Clear_action_db_comit.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/Crystal_Clear");

	public static HtmlImage DATABASE_WRITE_48 = createImageFromResource(
			"48/48px-Crystal_Clear_action_db_update.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/Crystal_Clear");

	public static HtmlImage MAIL_ERROR_48 = createImageFromResource(
			"48/48px-Gnome-mail-mark-important.svg.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-mail-forward.svg");

	public static HtmlImage CONFIGURE_48 = createImageFromResource(
			"48/48px-Gnome-system-run.svg.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-system-run.svg");

	public static HtmlImage GENERIC_PASS_48 = createImageFromResource(
			"48/48px-Gnome-emblem-default.svg.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-emblem-default.svg");

	public static HtmlImage GENERIC_FAIL_48 = createImageFromResource(
			"48/48px-Gnome-dialog-error.svg.png", 48, 48, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-dialog-error.svg");

	public static HtmlImage SPREADSHEET_48 = createImageFromResource(
			"48/48px-Crystal_Clear_mimetype_spreadsheet.png", 48, 48,
			License.LGPL2_0, "https://commons.wikimedia.org/wiki/Crystal_Clear");

	public static HtmlImage ERROR_16 = createImageFromResource(
			"16/16px-Gnome-dialog-error.svg.png", 16, 16, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-dialog-error.svg");

	public static HtmlImage WARNING_16 = createImageFromResource(
			"16/16px-Gnome-dialog-warning.svg.png", 16, 16, License.LGPL2_0,
			"https://commons.wikimedia.org/wiki/File:Gnome-dialog-warning.svg");

	public static HtmlImage BANNER_PREVIEW = createImageFromResource("banner/preview-only.png", 318, 317,
			License.LANVALIX_OWNED, "Created by Examplesoft");

	public static HtmlImage BANNER_ERRORS = createImageFromResource("banner/error.png", 311, 311, License.LANVALIX_OWNED,
			"Created by Examplesoft");

	public static HtmlImage BANNER_UNKNOWN_ERRORS = createImageFromResource("banner/unknown-error.png", 284, 281,
			License.LANVALIX_OWNED, "Created by Examplesoft");

	/**
	 * Rejects a null license or source, builds the license note, and loads the resource from the
	 * "images/" folder next to this class.
	 */
	private static HtmlImage createImageFromResource(String resourceName, int w, int h, License license, String src) {
		if (license == null)
			throw new NullPointerException();
		if (src == null)
			throw new NullPointerException();
		// Breaks up the http and https scheme prefixes with hyphens before the source text is put
		// into the CSS comment.
		src = src.replaceAll("http://", "h-t-t-p-:-/-/");
		src = src.replaceAll("https://", "h-t-t-p-s-:-/-/");
		String desc = "This image is distributed under/as " + license.getName() + ". For more details, see: " + src;
		return new HtmlImage(new JarResourceDataSource(HtmlImage.class, "images/" + resourceName), w, h, desc);
	}

	protected final DataSource dataSource;
	protected final int width;
	protected final int height;
	protected final String licenseSrc;
	/**
	 * Set only for images no larger than 20 pixels on either side; otherwise it stays null and a
	 * resource is rebuilt on each request.
	 */
	protected DependencyResource cachedDependencyResource;
	protected String cssClassName;

	/**
	 * The data source name must contain a dot, because the CSS file type is taken from the text
	 * after its last dot.
	 */
	public HtmlImage(final DataSource dataSource, int w, int h, String licenseSrc) {
		this.licenseSrc = licenseSrc;
		this.dataSource = dataSource;
		this.width = w;
		this.height = h;
		String name = dataSource.getName();
		if (!name.contains(".")) {
			throw new IllegalArgumentException(
					"The data named \"" + name + "\" does not have an identifiable file extension.");
		}

		this.cssClassName = TextUtils.stripToAlphanumericChars(name);

		// the resource is always built here, but only kept for small images
		DependencyResource resource = createDependencyResource();
		// For example, a 16x16 image keeps its resource, while a 48x48 image drops it, and each
		// getDependencyResource call reads and encodes it again.
		if (w <= 20 && h <= 20) {
			this.cachedDependencyResource = resource;
		}
	}

	public DependencyResource getDependencyResource() {
		if (this.cachedDependencyResource != null) {
			return this.cachedDependencyResource;
		}
		return createDependencyResource();
	}

	/**
	 * Reads and base64-encodes the whole image and puts it into one CSS rule named after
	 * cssClassName, stored as a UTF-8 text source named after the image plus ".css".
	 */
	protected DependencyResource createDependencyResource() {
		String name = dataSource.getName();
		// For a name such as "48px-a.svg.png" this yields "png", used as the image type of the
		// data URI.
		String fileType = name.substring(name.lastIndexOf('.') + 1);

		// generate base64-encoded CSS into a DependencyResource

		try {
			String imageData = getBase64();
			String css = "";
			if (licenseSrc != null) {
				css = "/** " + licenseSrc + " **/";
			}
			// The box is 4 pixels larger than the image in each direction, so a 48x48 image gets a
			// 52px by 52px block.
			css = css + "." + cssClassName + " {\n" + "			  background: url('data:image/" + fileType + ";base64,"
					+ imageData + "') no-repeat center center;\n" + "			  display: block;\n" + "			  height: "
					+ (height + 4) + "px;\n" + "			  width: " + (width + 4) + "px;\n"
					+ "			  float: left;\n" + "}";
			StringDataSource base64cssSrc = new StringDataSource(name + ".css", css, "UTF-8");

			DependencyResource resource = new DependencyResource(base64cssSrc);
			return resource;
		} catch (RuntimeException | Error e) {
			// Logs which image and license note failed, then rethrows the same exception
			// unchanged.
			System.err.println("HtmlImage failure for " + dataSource.getName() + " (" + licenseSrc + ")");
			throw e;
		}
	}

	public String getBase64() {
		return Base64.encode(getBytes());
	}

	public byte[] getBytes() {
		return read(dataSource);
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1; both streams are closed by
	 * try-with-resources, and an IOException is wrapped with the source name.
	 */
	private byte[] read(final DataSource ds) {
		try {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				try (InputStream in = ds.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
						out.write(buffer, 0, count);
					}
				}
				return out.toByteArray();
			}
		} catch (IOException e) {
			throw new RuntimeException("An error occurred reading \"" + ds.getName() + "\"", e);
		}
	}

	@Override
	public void installDependencies(HtmlPage htmlWriter) {
		htmlWriter.add(getDependencyResource());
	}

	@Override
	public String toString() {
		return getHtml(null);
	}

	/**
	 * With a page, the CSS resource is added to it first; with null, only the div markup is
	 * returned.
	 */
	public String getHtml(HtmlPage page) {
		if (page != null)
			page.add(getDependencyResource());
		return "<div class=\"" + cssClassName + "\"></div>";
	}

	/**
	 * Passes null, so nothing is added here; the page must already have the CSS, for example
	 * through installDependencies.
	 */
	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
		writer.println(getHtml(null));
	}
}
