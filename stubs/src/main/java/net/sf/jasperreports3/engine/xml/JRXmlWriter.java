/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.xml.JRXmlWriter): only the members the cust program calls. */
package net.sf.jasperreports3.engine.xml;

import java.io.OutputStream;

import net.sf.jasperreports3.engine.JRException;
import net.sf.jasperreports3.engine.JasperReport;

/**
 * Writes a report's design as JRXML; hands on to the served JasperReports' writer.
 */
public class JRXmlWriter
{
    /**
     * Writes the report's design as JRXML in the given encoding.
     *
     * @param report JasperReport
     * @param out OutputStream
     * @param encoding String
     * @throws JRException if the design cannot be written
     */
    public static void writeReport(JasperReport report, OutputStream out, String encoding) throws JRException
    {
        try
        {
            net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport(report.getReport(), out, encoding);
        }
        catch (net.sf.jasperreports.engine.JRException e)
        {
            throw new JRException(e);
        }
    }
}
