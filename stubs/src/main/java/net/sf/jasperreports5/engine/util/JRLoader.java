/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.util.JRLoader): only the members the cust program calls. */
package net.sf.jasperreports5.engine.util;

import java.io.InputStream;

import net.sf.jasperreports5.engine.JRException;
import net.sf.jasperreports5.engine.JasperReport;

/**
 * Reads serialized report objects; hands on to the served JasperReports' loader.
 */
public class JRLoader
{
    /**
     * Reads one serialized object. A compiled report of the served JasperReports is returned as a
     * {@link JasperReport} wrapping it.
     *
     * @param in InputStream
     * @return Object
     * @throws JRException if the stream holds no readable object
     */
    public static Object loadObject(InputStream in) throws JRException
    {
        try
        {
            Object object = net.sf.jasperreports.engine.util.JRLoader.loadObject(in);
            if (object instanceof net.sf.jasperreports.engine.JasperReport)
            {
                object = new JasperReport((net.sf.jasperreports.engine.JasperReport) object);
            }
            return object;
        }
        catch (net.sf.jasperreports.engine.JRException e)
        {
            throw new JRException(e);
        }
    }
}
