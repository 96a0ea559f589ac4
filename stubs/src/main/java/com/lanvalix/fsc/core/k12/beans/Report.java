/* Stand-in for the host's Report: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.tools.Tool;

/**
 * The bean of a report, a tool (table REPORT).
 */
public class Report extends X2BaseBean implements Tool {
    private static final long serialVersionUID = 1L;

    private String m_id;
    private String m_name;
    private byte[] m_compiledFormat;
    private String m_engineVersion;
    private String m_fullInputDefinition;
    private String m_jarPluginPath;
    private boolean m_disableAutoKill;
    private String m_sourceCodeOid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public Report(PersistenceKey persistenceKey) {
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
     * Returns the compiled format.
     *
     * @return byte[]
     */
    public byte[] getCompiledFormat() {
        return m_compiledFormat;
    }

    /**
     * Sets the compiled format.
     *
     * @param compiledFormat byte[]
     */
    public void setCompiledFormat(byte[] compiledFormat) {
        m_compiledFormat = compiledFormat;
    }

    /**
     * Returns the engine version.
     *
     * @return String
     */
    public String getEngineVersion() {
        return m_engineVersion;
    }

    /**
     * Sets the engine version.
     *
     * @param engineVersion String
     */
    public void setEngineVersion(String engineVersion) {
        m_engineVersion = engineVersion;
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

    /**
     * Returns the source code oid.
     *
     * @return String
     */
    public String getSourceCodeOid() {
        return m_sourceCodeOid;
    }

    /**
     * Sets the source code oid.
     *
     * @param sourceCodeOid String
     */
    public void setSourceCodeOid(String sourceCodeOid) {
        m_sourceCodeOid = sourceCodeOid;
    }

    /**
     * Returns the source code the foreign key sourceCodeOid names, or null.
     *
     * @return ToolSourceCode
     */
    public ToolSourceCode getSourceCode() {
        return (ToolSourceCode) getRelatedBean("sourceCode");
    }
}
