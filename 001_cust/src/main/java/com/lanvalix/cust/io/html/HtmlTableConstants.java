package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.JarResourceDataSource;

/**
 * Resources for HTML tables.
 */
public interface HtmlTableConstants {
	/**
	 * The style sheet of tables of HTML class "Simple".
	 */
	public static final DependencyResource SIMPLE_CSS = new DependencyResource(
			new JarResourceDataSource(HtmlTableConstants.class, "simple.css"));
}
