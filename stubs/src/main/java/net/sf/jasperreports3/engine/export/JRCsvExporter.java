/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.export.JRCsvExporter): only the members the cust program calls. */
package net.sf.jasperreports3.engine.export;

import net.sf.jasperreports3.engine.JRAbstractExporter;

/**
 * Exports filled reports as CSV; hands on to the served JasperReports' {@link net.sf.jasperreports.engine.export.JRCsvExporter}.
 */
public class JRCsvExporter extends JRAbstractExporter
{
    /**
     * Creates the exporter.
     */
    public JRCsvExporter()
    {
        super(new net.sf.jasperreports.engine.export.JRCsvExporter());
    }
}
