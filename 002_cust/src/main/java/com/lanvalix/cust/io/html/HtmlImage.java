/*
 * Wraps an image DataSource as an HTML component, shown as an empty div whose CSS class carries
 * the image as an inline base64 data URL. The constructor reads and encodes the bytes through
 * createDependencyResource, so an unreadable resource fails at construction. Only icons no larger
 * than 20 by 20 keep that result; larger images rebuild it on every getDependencyResource call.
 * Pages get the CSS through installDependencies or getHtml with a page, and writeHtml emits only
 * the div, so one of those must run for the image to appear.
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

/**
 * Very simple HTML component representing an image.
 */
public class HtmlImage implements Serializable, HtmlComponent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pairs each license constant with the display text that createImageFromResource puts into the
	 * CSS comment.
	 */
	enum License {
		LGPL2_0 ("GNU General Public License version 2"),
		LANVALIX_OWNED ("Created by and for Example Corp");
		
		String name;
		private License(String name) {
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * Each constant below is built during class initialization from the images folder beside this
	 * class, so a missing or unreadable file throws from the constructor and makes class
	 * initialization fail.
	 */
	public static HtmlImage MAIL_SENT_48 = createImageFromResource ("48/48px-Gnome-mail-forward.svg.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-mail-forward.svg");
	public static HtmlImage PROFILER_RESULTS_48 = createImageFromResource ("48/48px-Gnome-utilities-system-monitor.svg.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-mail-forward.svg");
	public static HtmlImage DATABASE_READ_48 = createImageFromResource ("48/48px-Crystal_Clear_action_db_comit.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/Crystal_Clear");
	public static HtmlImage DATABASE_WRITE_48 = createImageFromResource ("48/48px-Crystal_Clear_action_db_update.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/Crystal_Clear");
	public static HtmlImage MAIL_ERROR_48 = createImageFromResource ("48/48px-Gnome-mail-mark-important.svg.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-mail-forward.svg");
	public static HtmlImage CONFIGURE_48 = createImageFromResource ("48/48px-Gnome-system-run.svg.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-system-run.svg");
	public static HtmlImage GENERIC_PASS_48 = createImageFromResource ("48/48px-Gnome-emblem-default.svg.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-emblem-default.svg");
	public static HtmlImage GENERIC_FAIL_48 = createImageFromResource ("48/48px-Gnome-dialog-error.svg.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-dialog-error.svg");
	public static HtmlImage SPREADSHEET_48 = createImageFromResource ("48/48px-Crystal_Clear_mimetype_spreadsheet.png", 48, 48, License.LGPL2_0, "https://commons.wikimedia.org/wiki/Crystal_Clear");
	public static HtmlImage ERROR_16 = createImageFromResource ("16/16px-Gnome-dialog-error.svg.png", 16, 16, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-dialog-error.svg");
	public static HtmlImage WARNING_16 = createImageFromResource ("16/16px-Gnome-dialog-warning.svg.png", 16, 16, License.LGPL2_0, "https://commons.wikimedia.org/wiki/File:Gnome-dialog-warning.svg");
	public static HtmlImage BANNER_PREVIEW = createImageFromResource ("banner/preview-only.png", 318, 317, License.LANVALIX_OWNED, "Created by Example Corp");
	public static HtmlImage BANNER_ERRORS = createImageFromResource ("banner/error.png", 311, 311, License.LANVALIX_OWNED, "Created by Example Corp");
	public static HtmlImage BANNER_UNKNOWN_ERRORS = createImageFromResource ("banner/unknown-error.png", 284, 281, License.LANVALIX_OWNED, "Created by Example Corp");

	
	
	/**
	 * licenseSrc may be null, in which case no comment precedes the generated CSS rule.
	 */
	protected final DataSource dataSource;
	protected final int width;
	protected final int height;
	protected final String licenseSrc;
	/**
	 * Set only for small icons in the constructor and null otherwise, so getDependencyResource
	 * then falls back to building a new resource.
	 */
	protected DependencyResource cachedDependencyResource;
	/**
	 * Used both as the selector in the generated CSS rule and as the class of the div from
	 * getHtml, which keeps the two matched.
	 */
	protected String cssClassName;
	
	/**
	 * Helper method to create an image, loaded from this class's resources using the correct relative path.
	 * @param relativePath The path, relative from the "images" folder next to this class.
	 * @param width The expected width of the image.
	 * @param height The expected height of the image.
	 * @param src Specify the original source, such as a URL.
	 */
	private static HtmlImage createImageFromResource (String relativePath, int width, int height, License license, String src) {
		// Both arguments are required, and a null fails before any resource is opened.
		if (license==null) {throw new NullPointerException();}
		if (src == null) {throw new NullPointerException();}
		src = src.replaceAll("http://", "h-t-t-p-:-/-/");
		src = src.replaceAll("https://", "h-t-t-p-s-:-/-/");

		String desc = "This image is distributed under/as "+license.getName()+". For more details, see: "+src;
		// The text built above becomes the licenseSrc of the new image and so ends up in the CSS
		// comment.
		return new HtmlImage (new JarResourceDataSource(HtmlImage.class, "images/"+relativePath), width, height, desc);
	}

	public HtmlImage (DataSource dataSource, int width, int height, String licenseSrc) {
		this.licenseSrc = licenseSrc;
		this.dataSource=dataSource;
		this.width=width;
		this.height=height;
		String name = dataSource.getName();
		// A dot is needed because createDependencyResource takes the text after the last dot as
		// the image subtype of the data URL.
		if (!name.contains(".")) {throw new IllegalArgumentException("The data named \""+name+"\" does not have an identifiable file extension."); }
		
		this.cssClassName = TextUtils.stripToAlphanumericChars(name);
		
		/*
		 * cache small icons
		 */
		DependencyResource resource = createDependencyResource();
		// For example, ERROR_16 at 16 by 16 is cached, while MAIL_SENT_48 at 48 by 48 is not,
		// although its bytes were still read once above.
		if (width<=20 && height<=20 ) {
			this.cachedDependencyResource=resource;
		}
	}
	
	public DependencyResource getDependencyResource() {
		// Uncached images re-read and re-encode their data on each call, so each call returns a
		// new resource.
		if (this.cachedDependencyResource!=null) {return this.cachedDependencyResource;}
		return createDependencyResource();
	}
	
	protected DependencyResource createDependencyResource() {
		String name = this.dataSource.getName();
		// For a name such as "48px-Gnome-mail-forward.svg.png" the subtype is "png", since only
		// the last dot counts.
		String fileType = name.substring(name.lastIndexOf('.')+1);
		try {
			String imageData = getBase64();
			
			String css="";
			if (this.licenseSrc!=null) {
				css="/** "+this.licenseSrc+" **/";
			}
			
			// The box is 4 pixels larger than the image in each direction, e.g. 48 by 48 gives
			// 52px, with the image centred and not repeated.
			css+=
				"."+this.cssClassName+" {\n"+
				"\t\t\t  background: url('data:image/"+fileType+";base64,"+imageData+"') no-repeat center center;\n"+
				"\t\t\t  display: block;\n"+
				"\t\t\t  height: "+(this.height+4)+"px;\n"+
				"\t\t\t  width: "+(this.width+4)+"px;\n"+
				"\t\t\t  float: left;\n"+
				"}";
			// The CSS resource is named after the data plus ".css" and stored as UTF-8.
			StringDataSource base64cssSrc = new StringDataSource(name+".css", css, "UTF-8"); 
			DependencyResource resource = new DependencyResource(base64cssSrc);
			return resource;
		} catch (RuntimeException | Error e) {
			// Logs which image failed, then rethrows it unchanged so callers still see the
			// original exception.
			System.err.println ("HtmlImage failure for "+this.dataSource.getName()+" ("+this.licenseSrc+")");
			throw e;
		}
	}
	
	public String getBase64 () {
		return Base64.encode(getBytes());
	}
	
	public byte[] getBytes () {
		// Reads the whole data source again on every call; nothing is kept between calls.
		return read(this.dataSource);
	}
	
	private byte[] read (DataSource source) {
		try {
			// Copies the stream in 4096-byte chunks until read returns -1, and the input is closed
			// before the collected bytes are returned.
			try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				try (InputStream input = source.getInputStream()) {
					byte[] chunk = new byte[4096];
					int count = input.read(chunk);
					while (count!=-1) {
						output.write(chunk, 0, count);
						count = input.read(chunk);
					}
				} 
				return output.toByteArray();
			}
		} catch (IOException ex) {
			// The IOException is wrapped unchecked with the source name, so getBytes and getBase64
			// need no throws clause.
			throw new RuntimeException("An error occurred reading \""+source.getName()+"\"", ex);
		}
	}
	
	@Override
	public void installDependencies (HtmlPage htmlWriter) {
		htmlWriter.add(getDependencyResource());
	}
	
	/**
	 * Print, for debugging purposes only. (Use getHtml instead, if you need the HTML.)
	 */
	@Override
	public String toString () {
		// Passing null means no page is touched, so debugging output has no side effects.
		return getHtml(null);
	}
	
	/**
	 * Produces the HTML markup for this image. If a page is specified, then the necessary css for this is automatically added to the page.
	 * @param page Can be null, if it's known that this css is already on the page.
	 */
	public String getHtml (HtmlPage page) {
		if (page!=null) {page.add(getDependencyResource());}
		return "<div class=\""+this.cssClassName+"\"></div>";
	}

	@Override
	public void writeHtml (HtmlPage page, String id, IndentedPrintStream writer) {
		// Passes null so no CSS is added here, and page and id are unused; the page relies on
		// installDependencies having already added the rule.
		writer.println(getHtml(null));
	}

}
