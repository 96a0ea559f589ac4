/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.export.JRCsvExporter): only the members the cust program calls. */
package net.sf.jasperreports5.engine.export;

import net.sf.jasperreports5.engine.JRAbstractExporter;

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
