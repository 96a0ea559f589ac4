/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.export.JRHtmlExporter): only the members the cust program calls. */
package net.sf.jasperreports3.engine.export;

import net.sf.jasperreports3.engine.JRAbstractExporter;

/**
 * Exports filled reports as HTML; hands on to the served JasperReports' {@link net.sf.jasperreports.engine.export.HtmlExporter}.
 */
public class JRHtmlExporter extends JRAbstractExporter
{
    /**
     * Creates the exporter.
     */
    public JRHtmlExporter()
    {
        super(new net.sf.jasperreports.engine.export.HtmlExporter());
    }
}
