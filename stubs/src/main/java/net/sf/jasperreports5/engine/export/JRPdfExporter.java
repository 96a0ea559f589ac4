/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.export.JRPdfExporter): only the members the cust program calls. */
package net.sf.jasperreports5.engine.export;

import net.sf.jasperreports5.engine.JRAbstractExporter;

/**
 * Exports filled reports as PDF; hands on to the served JasperReports' {@link net.sf.jasperreports.engine.export.JRPdfExporter}.
 */
public class JRPdfExporter extends JRAbstractExporter
{
    /**
     * Creates the exporter.
     */
    public JRPdfExporter()
    {
        super(new net.sf.jasperreports.engine.export.JRPdfExporter());
    }
}
