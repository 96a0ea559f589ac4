/* Stand-in for the host's ValidationError: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A reason a bean was not saved: a cause code and its details.
 */
public class ValidationError implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Cause: a character value is longer than its field; details: the field's database name,
     * its length, the value.
     */
    public static final int FIELD_TOO_LONG = 1;

    private final int m_cause;
    private final Object[] m_details;

    /**
     * Creates an error.
     *
     * @param cause int
     * @param details Object[]
     */
    ValidationError(int cause, Object[] details) {
        m_cause = cause;
        m_details = details;
    }

    /**
     * Returns the cause code.
     *
     * @return int
     */
    public int getCause() {
        return m_cause;
    }

    /**
     * Returns the details of the error.
     *
     * @return Object[]
     */
    public Object[] getDetails() {
        return m_details;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (m_cause == FIELD_TOO_LONG) {
            return "The value of " + m_details[0] + " can only be " + m_details[1] + " characters: \"" + m_details[2]
                    + "\"";
        }
        return "Validation error " + m_cause + " " + Arrays.toString(m_details);
    }
}
