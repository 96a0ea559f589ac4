/*
 * Renders a named container as jQuery UI tabs: a link list with one entry per tab, then one div
 * per tab holding its components, then a script that calls tabs() on the outer div.
 * installDependencies registers each child component's resources before adding jQuery and jQuery
 * UI.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Javascript support for Tabs.
 *
 */
public class HtmlTabs extends HtmlNamedContainer implements HtmlTabsConstants {

    @Override
    public void installDependencies(HtmlPage htmlWriter) {
        for (HtmlNamedContainer.Subpanel tab : m_tabs.values()) {
            for (HtmlComponent component : tab.m_component) {
                component.installDependencies(htmlWriter);
            }
        }

        // Install resources
        htmlWriter.add(JQUERY_1_10_2_JS);

        htmlWriter.add(JQUERY_UI_CSS);
        htmlWriter.add(JQUERY_UI_JS);

    }

    @Override
    public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer)
    {
        writer.printPush("<div id=\"" + id + "\">");

        writer.printPush("<ul>");

        // A LinkedHashMap keeps insertion order, so panels are written in the same order as their
        // links.
        Map<String,HtmlNamedContainer.Subpanel> tabsByID = new LinkedHashMap<String,HtmlNamedContainer.Subpanel>();

        for (String tabName : m_tabs.keySet()) {
            HtmlNamedContainer.Subpanel tab = m_tabs.get(tabName);

            // The id returned by page.add, not m_htmlID, goes into both the href and the panel
            // div, so each link targets its panel.
            String realTabID = page.add(tab.m_htmlID, null);

            tabsByID.put(realTabID, tab);

            writer.println("<li><a href=\"#" + realTabID + "\"><span>" + HtmlEncoder.encode(tabName) + "</span></a></li>");
        }

        writer.printPop("</ul>");

        for (String tabID : tabsByID.keySet()) {
            writer.printPush("<div id=\"" + tabID + "\">");

            HtmlNamedContainer.Subpanel panel = tabsByID.get(tabID);

            for (int i=0; i<panel.m_component.length; ++i) {

                // A <p> separates consecutive components; none precedes the first.
                if (i!=0) {
                    writer.println("<p>");
                }

                panel.m_component[i].writeHtml(page, tabID, writer);
            }

            writer.printPop("</div>");
        }

        writer.printPop("</div>");

        writer.println("<script>");
        writer.println("$( \"#" + id + "\" ).tabs();");
        writer.println("</script>");
    }



}
