/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.JRDataSource): only the members the cust program calls. */
package net.sf.jasperreports3.engine;

/**
 * The rows a report is filled with.
 */
public interface JRDataSource
{
    /**
     * Moves to the next row.
     *
     * @return true if there is such a row
     * @throws JRException if the row cannot be read
     */
    boolean next() throws JRException;

    /**
     * Returns the value of a field in the current row.
     *
     * @param field JRField
     * @return Object
     * @throws JRException if the value cannot be read
     */
    Object getFieldValue(JRField field) throws JRException;
}
