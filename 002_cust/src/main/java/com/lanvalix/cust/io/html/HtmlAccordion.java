/*
 * Writes each named panel as an accordion section, a header with the panel name over a div of its
 * components, all inside one div that a following script turns into a jQuery UI accordion.
 * Installing dependencies visits every nested component before adding the jQuery files.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

/**
 * Shows named panels as a jQuery UI accordion.
 */
public class HtmlAccordion extends HtmlNamedContainer implements HtmlTabsConstants {

    /**
     * @see com.lanvalix.cust.io.html.HtmlNamedContainer#installDependencies(com.lanvalix.cust.io.html.HtmlPage)
     */
    @Override
    public void installDependencies(HtmlPage page) {
        for (Subpanel tab : m_tabs.values()) {
            for (HtmlComponent c : tab.m_component) {
                c.installDependencies(page);
            }
        }
        // The accordion script written by writeHtml needs jQuery and jQuery UI on the page.
        page.add(JQUERY_1_10_2_JS);
        page.add(JQUERY_UI_CSS);
        page.add(JQUERY_UI_JS);
    }

    /**
     * @see com.lanvalix.cust.io.html.HtmlComponent#writeHtml(com.lanvalix.cust.io.html.HtmlPage, java.lang.String, com.lanvalix.cust.io.IndentedPrintStream)
     */
    @Override
    public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
        writer.printPush("<div id=" + "\"" + id + "\"" + ">");
        for (String name : m_tabs.keySet()) {
            writer.println("<h3>" + name + "</h3>");
            writer.printPush("<div>");
            Subpanel panel = m_tabs.get(name);
            for (int i=0; i<panel.m_component.length; i++) {
                // A paragraph tag separates consecutive components; none comes before the first.
                if (i != 0) {
                    writer.println("<p>");
                }
                // Child ids nest under this one, e.g. id "main", panel "Log", index 2 gives
                // "main.Log.2".
                panel.m_component[i].writeHtml(page, id + "." + name + "." + i, writer);
            }
            writer.printPop("</div>");
        }
        writer.printPop("</div>");
        // The script comes after the markup so the div with this id already exists when
        // accordion() runs.
        writer.println("<script>");
        writer.println(
                "$( " + "\"#" + id + "\"" + " )" +
                ".accordion();");
        writer.println("</script>");
    }
}
