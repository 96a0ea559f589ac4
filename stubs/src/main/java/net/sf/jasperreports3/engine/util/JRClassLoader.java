/* Stand-in for the host's repackaged JasperReports 3 (net.sf.jasperreports3.engine.util.JRClassLoader): only the members the cust program calls. */
package net.sf.jasperreports3.engine.util;

/**
 * Holds the custom class loader that reports are filled with (the classes of a tool's jar plug-in).
 */
public class JRClassLoader
{
    private static ClassLoader s_customClassLoader;

    /**
     * Sets the custom class loader.
     *
     * @param classLoader ClassLoader
     */
    public static synchronized void setCustomClassLoader(ClassLoader classLoader)
    {
        s_customClassLoader = classLoader;
    }

    /**
     * Removes the custom class loader.
     */
    public static synchronized void clearCustomClassLoader()
    {
        s_customClassLoader = null;
    }

    /**
     * Returns the custom class loader, or null.
     *
     * @return ClassLoader
     */
    public static synchronized ClassLoader getCustomClassLoader()
    {
        return s_customClassLoader;
    }
}
