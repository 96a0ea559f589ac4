package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;

/**
 * A basic component that just inserts some specific, user-specified HTML.
 */
public class HtmlGenericBlock implements HtmlComponent
{
	protected String m_htmlText;

	public HtmlGenericBlock(String htmlText)
	{
		m_htmlText = htmlText;
	}

	@Override
	public void installDependencies(HtmlPage htmlWriter)
	{
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer)
	{
		writer.println(m_htmlText);
	}
}
