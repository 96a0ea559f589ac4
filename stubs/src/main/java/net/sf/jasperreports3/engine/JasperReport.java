/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.JasperReport): only the members the cust program calls. */
package net.sf.jasperreports3.engine;

/**
 * A compiled report: the stand-in holds the served JasperReports' compiled report.
 */
public class JasperReport
{
    private final net.sf.jasperreports.engine.JasperReport m_report;

    /**
     * Wraps a compiled report of the served JasperReports.
     *
     * @param report net.sf.jasperreports.engine.JasperReport
     */
    public JasperReport(net.sf.jasperreports.engine.JasperReport report)
    {
        m_report = report;
    }

    /**
     * Returns the wrapped report, which the stand-in hands on to the served JasperReports.
     *
     * @return net.sf.jasperreports.engine.JasperReport
     */
    public net.sf.jasperreports.engine.JasperReport getReport()
    {
        return m_report;
    }
}
