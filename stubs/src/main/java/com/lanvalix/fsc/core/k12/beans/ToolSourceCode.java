/* Stand-in for the host's ToolSourceCode: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of the source of a tool (table TOOL_SOURCE_CODE).
 */
public class ToolSourceCode extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_inputDefinition;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public ToolSourceCode(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the input definition.
     *
     * @return String
     */
    public String getInputDefinition() {
        return m_inputDefinition;
    }

    /**
     * Sets the input definition.
     *
     * @param inputDefinition String
     */
    public void setInputDefinition(String inputDefinition) {
        m_inputDefinition = inputDefinition;
    }
}
