/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.JRExporterParameter): only the members the cust program calls. */
package net.sf.jasperreports3.engine;

/**
 * A parameter of an exporter; the stand-in names the served JasperReports' parameter.
 */
public class JRExporterParameter
{
    /** The filled report to export. */
    public static final JRExporterParameter JASPER_PRINT =
            new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT);

    /** The stream the export is written to. */
    public static final JRExporterParameter OUTPUT_STREAM =
            new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_STREAM);

    /** The first page to export (0-based Integer). */
    public static final JRExporterParameter START_PAGE_INDEX =
            new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.START_PAGE_INDEX);

    /** The last page to export (0-based Integer). */
    public static final JRExporterParameter END_PAGE_INDEX =
            new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.END_PAGE_INDEX);

    private final net.sf.jasperreports.engine.JRExporterParameter m_parameter;

    /**
     * Names a parameter of the served JasperReports.
     *
     * @param parameter net.sf.jasperreports.engine.JRExporterParameter
     */
    protected JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter parameter)
    {
        m_parameter = parameter;
    }

    /**
     * Returns the served JasperReports' parameter.
     *
     * @return net.sf.jasperreports.engine.JRExporterParameter
     */
    public net.sf.jasperreports.engine.JRExporterParameter getParameter()
    {
        return m_parameter;
    }

    /**
     * Returns the parameter's name.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        return m_parameter.toString();
    }
}
