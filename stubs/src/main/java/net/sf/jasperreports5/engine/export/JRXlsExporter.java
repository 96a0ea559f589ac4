/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.export.JRXlsExporter): only the members the cust program calls. */
package net.sf.jasperreports5.engine.export;

import net.sf.jasperreports5.engine.JRAbstractExporter;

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
