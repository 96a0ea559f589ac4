/* Stand-in for the host's repackaged JasperReports 5 (net.sf.jasperreports5.engine.JasperFillManager): only the members the cust program calls. */
package net.sf.jasperreports5.engine;

import java.util.Map;

import net.sf.jasperreports5.engine.util.JRClassLoader;

/**
 * Fills reports; hands on to the served JasperReports' fill manager.
 */
public class JasperFillManager
{
    /**
     * Fills the report with the rows of the data source. While filling, the custom class loader set
     * on {@link JRClassLoader}, if any, is the thread's context class loader.
     *
     * @param report JasperReport
     * @param parameters Map<String, Object>
     * @param dataSource JRDataSource
     * @return JasperPrint
     * @throws JRException if the report cannot be filled
     */
    public static JasperPrint fillReport(JasperReport report, Map<String, Object> parameters, final JRDataSource dataSource)
            throws JRException
    {
        net.sf.jasperreports.engine.JRDataSource rows = new net.sf.jasperreports.engine.JRDataSource()
        {
            @Override
            public boolean next() throws net.sf.jasperreports.engine.JRException
            {
                try
                {
                    return dataSource.next();
                }
                catch (JRException e)
                {
                    throw new net.sf.jasperreports.engine.JRException(e);
                }
            }

            @Override
            public Object getFieldValue(net.sf.jasperreports.engine.JRField field)
                    throws net.sf.jasperreports.engine.JRException
            {
                try
                {
                    return dataSource.getFieldValue(field::getName);
                }
                catch (JRException e)
                {
                    throw new net.sf.jasperreports.engine.JRException(e);
                }
            }
        };

        Thread thread = Thread.currentThread();
        ClassLoader oldLoader = thread.getContextClassLoader();
        ClassLoader customLoader = JRClassLoader.getCustomClassLoader();
        if (customLoader != null)
        {
            thread.setContextClassLoader(customLoader);
        }
        try
        {
            return new JasperPrint(net.sf.jasperreports.engine.JasperFillManager.fillReport(report.getReport(), parameters, rows));
        }
        catch (net.sf.jasperreports.engine.JRException e)
        {
            throw new JRException(e);
        }
        finally
        {
            thread.setContextClassLoader(oldLoader);
        }
    }
}
