/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.JRAbstractExporter): only the members the cust program calls. */
package net.sf.jasperreports3.engine;

/**
 * An exporter of filled reports; hands on to an exporter of the served JasperReports.
 */
public abstract class JRAbstractExporter
{
    private final net.sf.jasperreports.engine.JRAbstractExporter<?, ?, ?, ?> m_exporter;

    /**
     * Wraps an exporter of the served JasperReports.
     *
     * @param exporter net.sf.jasperreports.engine.JRAbstractExporter
     */
    protected JRAbstractExporter(net.sf.jasperreports.engine.JRAbstractExporter<?, ?, ?, ?> exporter)
    {
        m_exporter = exporter;
    }

    /**
     * Sets a parameter of the export (a {@link JasperPrint} is handed on as the report it wraps).
     *
     * @param parameter JRExporterParameter
     * @param value Object
     */
    @SuppressWarnings("deprecation")
    public void setParameter(JRExporterParameter parameter, Object value)
    {
        m_exporter.setParameter(parameter.getParameter(),
                value instanceof JasperPrint ? ((JasperPrint) value).getPrint() : value);
    }

    /**
     * Exports the report.
     *
     * @throws JRException if the export fails
     */
    public void exportReport() throws JRException
    {
        try
        {
            m_exporter.exportReport();
        }
        catch (net.sf.jasperreports.engine.JRException e)
        {
            throw new JRException(e);
        }
    }
}
