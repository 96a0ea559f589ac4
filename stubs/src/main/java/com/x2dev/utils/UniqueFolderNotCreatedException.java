/* Stand-in for the host's com.x2dev.utils.UniqueFolderNotCreatedException: only the members the cust program calls. */
package com.x2dev.utils;

/**
 * Thrown when a new uniquely named folder could not be created.
 */
public class UniqueFolderNotCreatedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message String
     * @param cause Throwable
     */
    UniqueFolderNotCreatedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
