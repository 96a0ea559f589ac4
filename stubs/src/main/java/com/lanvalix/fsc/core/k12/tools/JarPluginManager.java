/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.JarPluginManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import com.lanvalix.fsc.core.k12.business.X2Broker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of a tool's jar plug-in.
 */
public class JarPluginManager {
    /**
     * Returns a class loader over the tool's jar plug-in (see {@link Tool#getJarPluginPath()}),
     * whose parent is <code>parent</code>.
     *
     * @param tool Tool
     * @param broker X2Broker
     * @param parent ClassLoader
     * @param pluginFolder the folder a relative plug-in path is read from, or null for the working
     *        folder
     * @return ClassLoader
     * @throws IOException if the plug-in file does not exist
     */
    public ClassLoader getParentClassLoader(Tool tool, X2Broker broker, ClassLoader parent, File pluginFolder)
            throws IOException {
        File jar = new File(tool.getJarPluginPath());
        if (!jar.isAbsolute() && pluginFolder != null) {
            jar = new File(pluginFolder, tool.getJarPluginPath());
        }
        if (!jar.isFile()) {
            throw new IOException("The jar plug-in \"" + jar + "\" of " + tool.getName() + " does not exist");
        }
        URL url = jar.toURI().toURL();
        return new URLClassLoader(new URL[] {url}, parent);
    }
}
