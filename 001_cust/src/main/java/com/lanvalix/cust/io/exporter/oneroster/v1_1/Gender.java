package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * Gender values defined by OneRoster spec.
 */
public enum Gender {
    /** Male. */
    MALE,
    /** Female. */
    FEMALE
    ;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
