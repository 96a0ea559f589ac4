package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * The Enum GradeLevel.
 */
public enum GradeLevel {

    /**
     * The IT.
     */
    IT("IT"),

    /**
     * The PR.
     */
    PR("PR"),

    /**
     * The PK.
     */
    PK("PK"),

    /**
     * The TK.
     */
    TK("TK"),

    /**
     * The KG.
     */
    KG("KG", "0", "K", "KF"),

    /**
     * The Grade 01.
     */
    G01("01", "1"),

    /**
     * The Grade 02.
     */
    G02("02", "2"),

    /**
     * The Grade 03.
     */
    G03("03", "3"),

    /**
     * The Grade 04.
     */
    G04("04", "4"),

    /**
     * The Grade 05.
     */
    G05("05", "5"),

    /**
     * The Grade 06.
     */
    G06("06", "6"),

    /**
     * The Grade 07.
     */
    G07("07", "7"),

    /**
     * The Grade 08.
     */
    G08("08", "8"),

    /**
     * The Grade 09.
     */
    G09("09", "9"),

    /**
     * The Grade 10.
     */
    G10("10"),

    /**
     * The Grade 11.
     */
    G11("11"),

    /**
     * The Grade 12.
     */
    G12("12"),

    /**
     * The Grade 13.
     */
    G13("13"),

    /**
     * Post-high School (HS) following normal graduation from a HS program.
     */
    PS("PS"),

    /**
     * Uncategorized by grade.
     */
    UG(false, "UG"),

    /**
     * The Other.
     */
    OTHER(false, "Other");

    /**
     * m_names[0] is the code printed by toString. Later entries are extra spellings that get also
     * accepts; for example, KG also matches "0", "K" and "KF".
     */
    String m_names[];
    boolean m_isSortable;

    /**
     * Instantiates a new grade level.
     *
     * @param names the names
     */
    private GradeLevel(String... names) {
        // Constants are sortable by default; only UG and OTHER are built unsortable.
        this(true, names);
    }

    /**
     * Instantiates a new grade level.
     *
     * @param sortable the sortable
     * @param names the names
     */
    private GradeLevel(boolean sortable, String... names) {
        m_names = names;
        m_isSortable = sortable;
    }

    /**
     * Checks if is sortable.
     *
     * @return true, if is sortable
     */
    public boolean isSortable() {
        return m_isSortable;
    }

    /**
     * Returns the grade code for the name, or null if none.
     *
     * @param name the name
     * @return the grade level
     */
    public static GradeLevel get(String name) {
        // Case-insensitive linear search in declaration order, so the first constant holding a
        // name wins. For example, "k" gives KG and "7" gives G07. A null or unmatched name falls
        // through to null.
        for (GradeLevel g : values()) {
            for (String n : g.m_names) {
                if (n.equalsIgnoreCase(name)) {
                    return g;
                }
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
        // Prints the first name, such as "01" for G01, which get maps back to G01.
        return m_names[0];
    }
}
