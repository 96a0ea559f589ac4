/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.JRField): only the members the cust program calls. */
package net.sf.jasperreports5.engine;

/**
 * A field of a report, as a data source sees it.
 */
public interface JRField
{
    /**
     * Returns the field's name.
     *
     * @return String
     */
    String getName();
}
