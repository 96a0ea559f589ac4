package com.lanvalix.cust.io.exporter.oneroster.v1_1;

public enum ScoreStatus {
    /**
     * The Exempt.
     */
    EXEMPT("exempt"),

    /**
     * The Fully Graded.
     */
    FULLY_GRADED("fully graded"),

    /**
     * The Not Submitted.
     */
    NOT_SUBMITTED("not submitted"),

    /**
     * The Partially Graded.
     */
    PARTIALLY_GRADED("partially graded"),

    /**
     * The Submitted.
     */
    SUBMITTED("submitted");

    String m_name;

    /**
     * Instantiates a new score status.
     *
     * @param value the name
     */
    private ScoreStatus(String value) {
        m_name = value;
    }

    /**
     * Returns the score status for the name, or null if none.
     *
     * @param name the name
     * @return the score status
     */
    public static ScoreStatus get(String name) {
        for (ScoreStatus s : values()) {
            if (s.m_name.equalsIgnoreCase(name)) {
                return s;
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
        return m_name;
    }
}
