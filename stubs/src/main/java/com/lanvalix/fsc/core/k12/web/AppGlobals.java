/* Stand-in for the host's com.lanvalix.fsc.core.k12.web.AppGlobals: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.web;

import com.lanvalix.fsc.core.k12.beans.Organization;

import java.io.File;
import java.util.ListResourceBundle;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * The host's global settings, read from system properties where the stand-in has any:
 * <ul>
 * <li><code>cust.temp</code>: the root temporary folder (default <code>cust</code> under
 * <code>java.io.tmpdir</code>);</li>
 * <li><code>cust.secure</code>: the root of the secure folders (default <code>secure</code> in the
 * temporary folder);</li>
 * <li><code>cust.schedulerUseSecure</code>: whether scheduled jobs use the secure folders;</li>
 * <li><code>jobQueue.autoKillMinutes</code>: after how many minutes the host kills a job (default
 * 60).</li>
 * </ul>
 */
public class AppGlobals {
    private static final Logger s_log = Logger.getLogger("com.lanvalix.fsc");

    private static final ResourceBundle s_logResources = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][] {
                    {"TLS-00007", "The data source {0} does not suit report engine {1}."},
                    {"TLS-00008", "The report engine version \"{0}\" is not supported."},
                    {"TLS-00104", "Data prepared for tool {0} (job {1})."},
            };
        }
    };

    /**
     * Returns the host's log.
     *
     * @return Logger
     */
    public static Logger getLog() {
        return s_log;
    }

    /**
     * Returns the host's log messages, by key.
     *
     * @return ResourceBundle
     */
    public static ResourceBundle getLogResources() {
        return s_logResources;
    }

    /**
     * Returns the host's configuration.
     *
     * @return Properties
     */
    public static Properties getConfig() {
        Properties config = new Properties();
        config.setProperty("jobQueue.autoKillMinutes", System.getProperty("jobQueue.autoKillMinutes", "60"));
        return config;
    }

    /**
     * Returns the class path code compiled at run time is compiled against.
     *
     * @return String
     */
    public static String getClasspath() {
        return System.getProperty("java.class.path");
    }

    /**
     * Returns the host's version.
     *
     * @return String
     */
    public static String getVersion() {
        return "stand-in";
    }

    /**
     * Returns the root temporary folder, creating it.
     *
     * @return File
     */
    public static File getRootTemporaryFolder() {
        File folder = new File(System.getProperty("cust.temp", new File(System.getProperty("java.io.tmpdir"), "cust").getPath()));
        folder.mkdirs();
        return folder;
    }

    /**
     * Returns the folder for short-lived files (e.g. compiled classes), creating it.
     *
     * @return File
     */
    public static File getRootTempTempFolder() {
        File folder = new File(getRootTemporaryFolder(), "temp");
        folder.mkdirs();
        return folder;
    }

    /**
     * Returns the secure folder of a district (it exists only if someone made it).
     *
     * @param organization Organization
     * @param deploymentId String
     * @return File
     */
    public static File getSecureRootDirectory(Organization organization, String deploymentId) {
        String root = System.getProperty("cust.secure", new File(getRootTemporaryFolder(), "secure").getPath());
        return new File(root, deploymentId);
    }

    /**
     * Returns whether scheduled jobs read and write the secure folders.
     *
     * @return boolean
     */
    public static boolean getSchedulerUseSecure() {
        return Boolean.getBoolean("cust.schedulerUseSecure");
    }
}
