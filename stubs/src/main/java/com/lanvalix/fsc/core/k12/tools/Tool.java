/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.Tool: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

/**
 * A tool the host runs: the bean (report, import/export definition, procedure) that names a tool's
 * Java source, its input definition and its settings.
 */
public interface Tool {
    /**
     * Returns the OID of the tool's bean.
     *
     * @return String
     */
    String getOid();

    /**
     * Returns the tool's ID.
     *
     * @return String
     */
    String getId();

    /**
     * Returns the tool's name.
     *
     * @return String
     */
    String getName();

    /**
     * Returns true if the host's auto-kill monitor must leave the tool's jobs running.
     *
     * @return boolean
     */
    boolean getDisableAutoKill();

    /**
     * Returns the tool's input definition (XML of <code>input</code> elements), or null.
     *
     * @return String
     */
    String getFullInputDefinition();

    /**
     * Returns the path of the tool's jar plug-in, or null.
     *
     * @return String
     */
    String getJarPluginPath();
}
