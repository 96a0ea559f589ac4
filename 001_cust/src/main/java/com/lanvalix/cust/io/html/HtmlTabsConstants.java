package com.lanvalix.cust.io.html;

/**
 * jQuery and jQuery UI, for tabs and accordions; read from the webjars org.webjars:jquery:1.10.2 and
 * org.webjars:jquery-ui:1.10.4 on the class path.
 */
public interface HtmlTabsConstants {
	/**
	 * jQuery 1.10.2.
	 */
	public static final DependencyResource JQUERY_1_10_2_JS = new DependencyResource(
			HtmlTabsConstants.class.getResource("/META-INF/resources/webjars/jquery/1.10.2/jquery.min.js"));

	/**
	 * The style sheet of jQuery UI 1.10.4, base theme.
	 */
	public static final DependencyResource JQUERY_UI_CSS = new DependencyResource(HtmlTabsConstants.class
			.getResource("/META-INF/resources/webjars/jquery-ui/1.10.4/themes/base/minified/jquery-ui.min.css"));

	/**
	 * jQuery UI 1.10.4.
	 */
	public static final DependencyResource JQUERY_UI_JS = new DependencyResource(
			HtmlTabsConstants.class.getResource("/META-INF/resources/webjars/jquery-ui/1.10.4/ui/minified/jquery-ui.min.js"));
}
