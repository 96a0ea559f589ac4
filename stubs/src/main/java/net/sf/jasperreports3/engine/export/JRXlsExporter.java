/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.export.JRXlsExporter): only the members the cust program calls. */
package net.sf.jasperreports3.engine.export;

import net.sf.jasperreports3.engine.JRAbstractExporter;

/**
 * Exports filled reports as Excel (.xls); hands on to the served JasperReports' {@link net.sf.jasperreports.engine.export.JRXlsExporter}.
 */
public class JRXlsExporter extends JRAbstractExporter
{
    /**
     * Creates the exporter.
     */
    public JRXlsExporter()
    {
        super(new net.sf.jasperreports.engine.export.JRXlsExporter());
    }
}
