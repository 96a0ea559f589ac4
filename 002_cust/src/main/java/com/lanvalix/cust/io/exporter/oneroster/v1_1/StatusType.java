package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * A <em>oneroster v1.1</em> status field which has one of these values.
 *
 */
public enum StatusType {
    ACTIVE("active"),
    TO_BE_DELETED("tobedeleted"),
    INACTIVE("inactive");

    String m_name;

    private StatusType(String name) {
        m_name = name;
    }

    /**
     * Return the constant with the matching name (or null).
     *
     * @param name String
     * @return StatusType
     */
    public static StatusType get(String name) {
        for (StatusType type : values()) {
            if (type.m_name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
