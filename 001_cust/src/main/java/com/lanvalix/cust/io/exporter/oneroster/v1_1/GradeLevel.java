package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * Grades values defined by OneRoster spec with conversions from common Aspen codes.
 */
public enum GradeLevel {
    IT("IT"),
    PR("PR"),
    PK("PK"),
    TK("TK"),
    KG("KG", "K", "KF", "0"),
    G01("01", "1"),
    G02("02", "2"),
    G03("03", "3"),
    G04("04", "4"),
    G05("05", "5"),
    G06("06", "6"),
    G07("07", "7"),
    G08("08", "8"),
    G09("09", "9"),
    G10("10"),
    G11("11"),
    G12("12"),
    G13("13"),
    PS("PS"),
    UG(false, "UG"),
    OTHER(false, "Other")
    ;

    String[] m_names;
    boolean m_isSortable;

    private GradeLevel(String... names) {
        this(true, names);
    }

    private GradeLevel(boolean sortable, String... names) {
        m_names = names;
        m_isSortable = sortable;
    }

    /**
     * Returns true if this is a sortable grade level.
     *
     * @return true, if is sortable
     */
    public boolean isSortable() {
        return m_isSortable;
    }

    /**
     * Gets the grade level matching the given code, ignoring case.
     *
     * @param name
     * @return GradeLevel, or null if none matches
     */
    public static GradeLevel get(String name) {
        for (GradeLevel l : values()) {
            for (String n : l.m_names) {
                if (n.equalsIgnoreCase(name)) {
                    return l;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return m_names[0];
    }
}
