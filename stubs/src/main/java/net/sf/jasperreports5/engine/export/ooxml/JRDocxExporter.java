/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.export.ooxml.JRDocxExporter): only the members the cust program calls. */
package net.sf.jasperreports5.engine.export.ooxml;

import net.sf.jasperreports5.engine.JRAbstractExporter;

/**
 * Exports filled reports as Word (.docx); hands on to the served JasperReports' {@link net.sf.jasperreports.engine.export.ooxml.JRDocxExporter}.
 */
public class JRDocxExporter extends JRAbstractExporter
{
    /**
     * Creates the exporter.
     */
    public JRDocxExporter()
    {
        super(new net.sf.jasperreports.engine.export.ooxml.JRDocxExporter());
    }
}
