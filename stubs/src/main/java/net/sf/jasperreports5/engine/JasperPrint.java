/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.JasperPrint): only the members the cust program calls. */
package net.sf.jasperreports5.engine;

/**
 * A filled report: the stand-in holds the served JasperReports' filled report.
 */
public class JasperPrint
{
    private final net.sf.jasperreports.engine.JasperPrint m_print;

    /**
     * Wraps a filled report of the served JasperReports.
     *
     * @param print net.sf.jasperreports.engine.JasperPrint
     */
    JasperPrint(net.sf.jasperreports.engine.JasperPrint print)
    {
        m_print = print;
    }

    /**
     * Returns the wrapped filled report, which the stand-in hands on to the served JasperReports.
     *
     * @return net.sf.jasperreports.engine.JasperPrint
     */
    public net.sf.jasperreports.engine.JasperPrint getPrint()
    {
        return m_print;
    }

    /**
     * Returns the report's name (a bean property).
     *
     * @return String
     */
    public String getName()
    {
        return m_print.getName();
    }

    /**
     * Sets the report's name (a bean property).
     *
     * @param name String
     */
    public void setName(String name)
    {
        m_print.setName(name);
    }
}
