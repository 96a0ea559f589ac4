/*
 * Pairs each public-school residence status with a descriptive text and a five-character code,
 * both exposed as public final fields.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

public enum PublicSchoolResidenceStatus
{
    RESIDENT_USUAL("Resident of administrative unit and usual school attendance area",
        "01652"),
    RESIDENT_OTHER_SCHOOL("Resident of administrative unit, but of other school attendance area",
        "01653"),
    RESIDENT_STATE("Resident of this state, but not of this administrative unit",
        "01654"),
    RESIDENT_CROSS_STATE("Resident of an administrative unit that crosses state boundaries",
        "01655"),
    RESIDENT_OTHER_STATE("Resident of another state", "01656");

    public final String m_text;
    /**
     * The code is kept as a String so its leading zero survives. Parsing "01652" as an int would
     * give 1652.
     */
    public final String m_code;

    PublicSchoolResidenceStatus(String text, String code)
    {
        m_text = text;
        m_code = code;
    }

}
