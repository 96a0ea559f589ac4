package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * The Enum OrgType.
 */
public enum OrgType {

    /**
     * The Department.
     */
    DEPARTMENT("department"),

    /**
     * The School.
     */
    SCHOOL("school"),

    /**
     * The District.
     */
    DISTRICT("district"),

    /**
     * The Local.
     */
    LOCAL("local"),

    /**
     * The State.
     */
    STATE("state"),

    /**
     * The National.
     */
    NATIONAL("national");

    String m_type;

    /**
     * Instantiates a new organization type.
     *
     * @param type the type
     */
    private OrgType(String type) {
        m_type = type;
    }

    /**
     * Returns the organization type for the name, or null if none.
     *
     * @param type the type
     * @return the organization type
     */
    public static OrgType get(String type) {
        for (OrgType t : values()) {
            if (t.m_type.equalsIgnoreCase(type)) {
                return t;
            }
        }

        return null;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return m_type;
    }
}
