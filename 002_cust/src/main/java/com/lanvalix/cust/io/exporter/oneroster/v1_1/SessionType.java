package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * The Enum SessionType.
 */
public enum SessionType {
    /** The grading period. */
    GRADING_PERIOD("gradingPeriod"),

    /** The semester. */
    SEMESTER("semester"),

    /** The schoolyear. */
    SCHOOL_YEAR("schoolYear"),

    /** The school term. */
    TERM("term");

    String m_type;

    /**
     * Instantiates a new SessionType.
     *
     * @param type the type
     */
    private SessionType(String type) {
        m_type = type;
    }

    /**
     * Returns the session type for the name, or null if none.
     *
     * @param type the type
     * @return the session type
     */
    public static SessionType get(String type) {
        for (SessionType t : values()) {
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
