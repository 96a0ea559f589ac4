/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.export.JRHtmlExporterParameter): only the members the cust program calls. */
package net.sf.jasperreports5.engine.export;

import net.sf.jasperreports5.engine.JRExporterParameter;

/**
 * A parameter of the HTML exporter.
 */
public class JRHtmlExporterParameter extends JRExporterParameter
{
    /**
     * Whether to align with images (Boolean). The served JasperReports 6 no longer aligns with
     * images, so its exporter ignores this parameter.
     */
    public static final JRHtmlExporterParameter IS_USING_IMAGES_TO_ALIGN = new JRHtmlExporterParameter(
            new net.sf.jasperreports.engine.export.JRHtmlExporterParameter("Is Using Images To Align"));

    /**
     * Names a parameter of the served JasperReports.
     *
     * @param parameter net.sf.jasperreports.engine.JRExporterParameter
     */
    private JRHtmlExporterParameter(net.sf.jasperreports.engine.JRExporterParameter parameter)
    {
        super(parameter);
    }
}
