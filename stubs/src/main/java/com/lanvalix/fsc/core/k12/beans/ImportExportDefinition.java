/* Stand-in for the host's ImportExportDefinition: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.tools.Tool;

/**
 * The bean of an import or export definition, a tool (table IMPORT_EXPORT_DEFINITION).
 */
public class ImportExportDefinition extends X2BaseBean implements Tool {
    private static final long serialVersionUID = 1L;

    private String m_id;
    private String m_name;
    private String m_definition;
    private String m_fullInputDefinition;
    private String m_jarPluginPath;
    private boolean m_disableAutoKill;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public ImportExportDefinition(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the id.
     *
     * @return String
     */
    public String getId() {
        return m_id;
    }

    /**
     * Sets the id.
     *
     * @param id String
     */
    public void setId(String id) {
        m_id = id;
    }

    /**
     * Returns the name.
     *
     * @return String
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name.
     *
     * @param name String
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Returns the definition.
     *
     * @return String
     */
    public String getDefinition() {
        return m_definition;
    }

    /**
     * Sets the definition.
     *
     * @param definition String
     */
    public void setDefinition(String definition) {
        m_definition = definition;
    }

    /**
     * Returns the full input definition.
     *
     * @return String
     */
    public String getFullInputDefinition() {
        return m_fullInputDefinition;
    }

    /**
     * Sets the full input definition.
     *
     * @param fullInputDefinition String
     */
    public void setFullInputDefinition(String fullInputDefinition) {
        m_fullInputDefinition = fullInputDefinition;
    }

    /**
     * Returns the jar plugin path.
     *
     * @return String
     */
    public String getJarPluginPath() {
        return m_jarPluginPath;
    }

    /**
     * Sets the jar plugin path.
     *
     * @param jarPluginPath String
     */
    public void setJarPluginPath(String jarPluginPath) {
        m_jarPluginPath = jarPluginPath;
    }

    /**
     * Returns the disable auto kill.
     *
     * @return boolean
     */
    public boolean getDisableAutoKill() {
        return m_disableAutoKill;
    }

    /**
     * Sets the disable auto kill.
     *
     * @param disableAutoKill boolean
     */
    public void setDisableAutoKill(boolean disableAutoKill) {
        m_disableAutoKill = disableAutoKill;
    }
}
