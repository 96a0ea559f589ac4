package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.JarResourceDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to construct a valid HTML file in a modular fashion using
 * reusable building blocks of HTML elements.
 */
public class HtmlPage implements AutoCloseable {
	private static class HtmlComponentWrapper {
		final HtmlComponent comp;
		final String id;

		HtmlComponentWrapper(String id, HtmlComponent c) {
			this.id = id;
			this.comp = c;
		}
	}

	public static final String ENCODING = "UTF-8";

	public static final DependencyResource TOOLTIP_JS = new DependencyResource(
			new JarResourceDataSource(HtmlPage.class, "tooltip.js"));

	protected List<HtmlComponentWrapper> components = new ArrayList<>();
	protected Set<String> reservedIDs = new HashSet<>();
	protected OutputStream out;
	protected String pageTitle;
	protected Collection<DependencyResource> resources = new LinkedHashSet<>();

	public HtmlPage(File file, String pageTitle) throws FileNotFoundException {
		this(new FileOutputStream(file), pageTitle);
	}

	/**
	 * Constructor
	 * 
	 * @param out       The target stream which receives the text content of this
	 *                  file
	 * @param pageTitle The HTML page title to use for this web page
	 */
	public HtmlPage(OutputStream out, String pageTitle) {
		this.out = out;
		setPageTitle(pageTitle);
	}

	public String getPageTitle() {
		return this.pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		if (pageTitle == null)
			throw new NullPointerException();
		this.pageTitle = pageTitle;
	}

	/**
	 * Registers and inserts the specified {@link HtmlComponent} into the output
	 * HTML. The component's identifier will be "id", but an integer value may be
	 * appended (if and only if necessary).
	 * 
	 * @param newComponent The HTML element to add, must not be null
	 * @return The HTML ID which was assigned to this element
	 */
	public synchronized String add(HtmlComponent newComponent) {
		return add(null, newComponent);
	}

	public synchronized void add(DependencyResource... newResources) {
		for (DependencyResource r : newResources) {
			this.resources.add(r);
		}
	}

	/**
	 * Registers and inserts the specified {@link HtmlComponent} into the output
	 * HTML
	 * 
	 * @param requestedID The ID to associate with the HTML element, a value will be
	 *                    auto-generated if null
	 * @param component   The HTML element to add (can be null if the ID is simply
	 *                    being reserved)
	 * @return The HTML ID which was assigned to this element
	 */
	public synchronized String add(String requestedID, HtmlComponent component) {
		if (requestedID == null)
			requestedID = "id";

		String uniqueID = getUniqueID(requestedID);

		if (component == null) {
			reserveId(uniqueID);
		} else {
			components.add(new HtmlComponentWrapper(uniqueID, component));
		}

		return uniqueID;
	}

	protected synchronized String getUniqueID(String requestedID) {
		String id = requestedID;
		int ctr = 1;
		while (containsID(id)) {
			id = requestedID + "-" + (ctr++);
		}

		return id;
	}

	/**
	 * Verifies whether a given ID reference is registered on this page
	 * 
	 * @param id The ID to check
	 * @return True if and only if this ID is reserved
	 */
	public synchronized boolean containsID(String id) {
		if (reservedIDs.contains(id)) {
			return true;
		}

		for (HtmlComponentWrapper w : components) {
			if (w.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		try (IndentedPrintStream writer = new IndentedPrintStream(out, true, ENCODING)) {

			// Stage 0: let each component install its dependencies
			for (int a = 0; a < components.size(); a++) {
				components.get(a).comp.installDependencies(this);
			}

			// Stage 1: begin writing the header of the HTML page
			writer.println("<!doctype html>");
			writer.println("<html lang=\"en\">");

			try {
				writer.printPush("<head>");
				try {
					// Stage 2: write everything that goes in the document's header
					writeHead(writer);

					// Stage 3: write dependencies
					writeDependencies(writer);
				} finally {
					writer.printPop("</head>");
				}

				// Stage 4: write child components
				boolean containsToolTips = resources.contains(TOOLTIP_JS);
				writer.printPush(containsToolTips ? "<body onload=\"initToolTips();\">" : "<body>");
				try {
					writeBodyComponents(writer);

					if (containsToolTips) {
						writer.println(
								"<div id=\"toolTipLayer\" style=\"position:absolute; visibility: hidden;left:0;right:0\"></div>");
					}
				} finally {
					writer.printPop("</body>");
				}
			} finally {
				writer.println("</html>");
			}
		}
	}

	protected void writeBodyComponents(IndentedPrintStream writer) {
		for (int a = 0; a < components.size(); a++) {
			HtmlComponentWrapper w = components.get(a);
			w.comp.writeHtml(this, w.id, writer);
		}
	}

	protected void writeHead(IndentedPrintStream writer) {
		writer.println("<meta charset=\"" + ENCODING.toLowerCase() + "\">");
		writer.println("<title>" + pageTitle + "</title>");
	}

	protected void writeDependencies(IndentedPrintStream writer) {
		for (DependencyResource r : resources) {
			writer.println(r.getHtml());
		}
	}

	/**
	 * Guarantees an HTML ID will never be accidentally generated because the ID is
	 * now claimed by some third-party HTML content.
	 * 
	 * @param id The id to preserve
	 */
	public void reserveId(String id) {
		if (!reservedIDs.add(id)) {
			throw new IllegalStateException("the id \"" + id + "\" is not unique");
		}
	}
}
