package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * Importance value defined by OneRoster spec.
 */
public enum Importance {
    /** Primary. */
    PRIMARY,
    /** Secondary. */
    SECONDARY
    ;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
