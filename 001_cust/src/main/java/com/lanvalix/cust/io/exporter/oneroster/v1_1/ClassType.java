package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * Enumeration of types specific to {@link Class} entities.
 *
 */
public enum ClassType {
    /**
     * Indicates this is a homeroom class
     */
    HOMEROOM,
    /**
     * Indicates this is a scheduled class
     */
    SCHEDULED;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
