/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.JRException): only the members the cust program calls. */
package net.sf.jasperreports5.engine;

/**
 * The engine's checked exception; the stand-in wraps the served JasperReports' exceptions in it.
 */
public class JRException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a cause.
     *
     * @param cause Throwable
     */
    public JRException(Throwable cause)
    {
        super(cause);
    }
}
