/*
 * Renders named subpanels as a jQuery UI accordion, with an h3 header and a content div for each
 * tab. installDependencies first lets each child component register its needs, then adds the
 * jQuery resources.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

public class HtmlAccordion extends HtmlNamedContainer implements HtmlTabsConstants
{
	@Override
	public void installDependencies(HtmlPage page)
	{
		for (HtmlNamedContainer.Subpanel tab : m_tabs.values())
		{
			for (HtmlComponent c : tab.m_component)
			{
				 c.installDependencies(page);
			}
		}

		page.add(JQUERY_1_10_2_JS);
		page.add(JQUERY_UI_CSS   );
		page.add(JQUERY_UI_JS    );
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer)
	{
		writer.printPush("<div id=\"" + id + "\">");
		for (String name : m_tabs.keySet())
		{
			writer.println("<h3>" + name + "</h3>");
			writer.printPush("<div>");
			HtmlNamedContainer.Subpanel panel = m_tabs.get(name);
			for (int a=0; a<panel.m_component.length; a++)
			{
				// A <p> goes between consecutive components, never before the first.
				if (a!=0)
					writer.println("<p>");
				// Child ids look like "acc.Setup.1" for the second component of tab "Setup".
				panel.m_component[a].writeHtml(page, id + "." + name + "." + a, writer);
			}
			writer.printPop("</div>");
		}
		writer.printPop("</div>");
		writer.println("<script>");
		// The selector matches only if id is free of CSS-special characters.
		writer.println("$( \"#" + id + "\" ).accordion();");
		writer.println("</script>");
	}

}
