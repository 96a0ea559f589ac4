/* Stand-in for the host's BeanPathException: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

/**
 * Thrown when a bean path cannot be followed: an unknown name, a missing related bean, or a
 * relationship given where a property is needed.
 */
public class BeanPathException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception for a path.
     *
     * @param beanPath String
     * @param reason String
     */
    public BeanPathException(String beanPath, String reason) {
        super("Bean path \"" + beanPath + "\": " + reason);
    }
}
