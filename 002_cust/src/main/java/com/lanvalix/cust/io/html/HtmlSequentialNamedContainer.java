package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

import java.util.Map;

/**
 * A named container that writes its subpanels one after another, each optionally preceded by its
 * name as a header.
 *
 */
public class HtmlSequentialNamedContainer extends HtmlNamedContainer {

    /** The type of tag to use to display the name, for example, "h1", "p", "span", or "label". */
    protected String tag;

    /** The custom html class to apply to the tag that contains the header text */
    protected String headerClass;

    /** Whether the header tags should be written to the html page or if just the text of the header
     * should be written */
    protected boolean isHeaderVisible;

    /** Whether this container's contents will be displayed on the page or not. */
    protected boolean isVisible = true;

    /**
     * Creates a new HtmlSequentialNamedContainer that uses an h2 tag for the names of the tabs.
     *
     */
    public HtmlSequentialNamedContainer() {
        this("h2", null);
    }

    /**
     * Creates a new HtmlSequentialNamedContainer
     *
     * @param tag the type of tag to use, for example, "h1", "p", "span", or "label"
     * @param headerClass the custom html class to apply to the header
     */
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

    /**
     * Writes out HTML for this component.
     *
     * @param page the HTML file that the component is being written in.
     * @param id the unique HTML ID of the component, as assigned and tracked by the page.
     * @param writer the writer to print to. The column is indented and at the beginning of a line
     * when this method is invoked, and this method must leave the writer in a similar state when it
     * returns, for the benefit of other components that may follow.
     */
    @Override
    public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
        String style = isVisible() ? " style=\"display: inline;\"" : " style=\"display: none;\"";
        writer.printPush("<div id=\"" + id + "\"" + style + ">");

        writer.pushIndentation();
        for (Map.Entry<String, Subpanel> entry : m_tabs.entrySet()) {

            String entryId = page.getUniqueID(entry.getValue().m_htmlID);
            page.reserveId(entryId);
            writeHtml(page, entryId, entry.getKey(), entry.getValue().m_component, writer);
        }
        writer.popIndentation();

        writer.println("</div>");
    }

    /**
     * Writes out the HTML for this container and all the components within it.
     *
     * @param page the page being written
     * @param id the unique id of this container
     * @param htmlName the raw name to write (will not be html-encoded)
     * @param components the components to write out
     * @param writer the writer to print to
     */
    private void writeHtml(HtmlPage page, String id, String htmlName, HtmlComponent[] components, IndentedPrintStream writer) {
        writer.printPush("<div id=\"" + id + "\">");
        try {
            // Write out the header if it is set to visible
            if (isHeaderVisible) {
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

            // Write out each of the components
            for (int i = 0; i < components.length; i++) {
                components[i].writeHtml(page, id + "-" + i, writer);
            }
        } finally {
            writer.printPop("</div>");
        }
    }

    /**
     * Whether this container's contents will be displayed on the page. If false, the contents will
     * not be seen.
     *
     */
    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean newVisible) {
        this.isVisible = newVisible;
    }
}
