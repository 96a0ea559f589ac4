/*
 * Contract for page parts that install resources on an HtmlPage and write their own markup.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

public interface HtmlComponent
{
	void installDependencies(HtmlPage page);

	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer);
}
