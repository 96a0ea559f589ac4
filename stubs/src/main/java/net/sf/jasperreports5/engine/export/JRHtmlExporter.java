/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.export.JRHtmlExporter): only the members the cust program calls. */
package net.sf.jasperreports5.engine.export;

import net.sf.jasperreports5.engine.JRAbstractExporter;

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
