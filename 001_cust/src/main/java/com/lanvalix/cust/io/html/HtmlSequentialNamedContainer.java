/*
 * Writes a set of named entries one after another, each in its own div with an optional header
 * above its components, all inside one outer div. That outer div can be shown or hidden. Before
 * writing, dependencies from every component must be installed on the page; writeHtml then asks
 * the page for a unique id for each entry.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

import java.util.Map;

public class HtmlSequentialNamedContainer extends HtmlNamedContainer {

	protected String tag;
	protected String headerClass;
	protected boolean isHeaderVisible;
	/**
	 * Containers start visible, with headers hidden.
	 */
	protected boolean isVisible = true;

	public HtmlSequentialNamedContainer() {
		// By default, headers use an h2 tag and have no wrapping class.
		this("h2", null);
	}

	public HtmlSequentialNamedContainer(String tag, String headerClass) {
		this.tag = tag;
		this.headerClass = headerClass;
	}

	public boolean isHeaderVisible() {
		return isHeaderVisible;
	}

	public void setHeaderVisible(boolean newVisible) {
		this.isHeaderVisible = newVisible;
	}

	@Override
	public void installDependencies(HtmlPage htmlWriter) {
		for (Map.Entry<String, Subpanel> entry : m_tabs.entrySet()) {
			for (HtmlComponent c : entry.getValue().m_component) {
				c.installDependencies(htmlWriter);
			}
		}
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
		// Hidden containers are still written, only styled with display none.
		String style = isVisible() ? " style=\"display: inline;\"" : " style=\"display: none;\"";

		writer.printPush("<div id=\"" + id + "\"" + style + ">");

		writer.pushIndentation();

		// Now write every tab on the page
		for (Map.Entry<String, Subpanel> entry : m_tabs.entrySet()) {
			// Takes a unique id based on the entry's own id and reserves it before its contents
			// are written.
			String entryId = page.getUniqueID(entry.getValue().m_htmlID);
			page.reserveId(entryId);
			writeHtml(page, entryId, entry.getKey(), entry.getValue().m_component, writer);
		}

		writer.popIndentation();
		writer.println("</div>");
	}

	private void writeHtml(HtmlPage page, String id, String htmlName, HtmlComponent[] components,
			IndentedPrintStream writer) {
		// <div id="fragment-1"><p>...</p></div>
		writer.printPush("<div id=\"" + id + "\">");
		try {
			if (isHeaderVisible) {
				// With a non-empty tag, the name is wrapped in that tag, and in a div when
				// headerClass is set. Otherwise the bare name is printed.
				if (tag != null && tag.length() > 0) {

					if (headerClass != null) {
						writer.printPush("<div class=\"" + headerClass + "\">");
					}
					writer.println("<" + tag + ">" + htmlName + "</" + tag + ">");
					if (headerClass != null) {
						writer.printPop("</div>");
					}

				} else {
					writer.println(htmlName);
				}
			}
			for (int a = 0; a < components.length; a++) {
				// Child ids are built from the entry id and index, such as "x-0" and "x-1".
				components[a].writeHtml(page, id + "-" + a, writer);
			}
		} finally {
			// In the finally block, so the entry's div is closed even if a component throws.
			writer.printPop("</div>");
		}
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean newVisible) {
		this.isVisible = newVisible;
	}
}
