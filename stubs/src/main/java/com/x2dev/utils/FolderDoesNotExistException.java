/* Stand-in for the host's com.x2dev.utils.FolderDoesNotExistException: only the members the cust program calls. */
package com.x2dev.utils;

/**
 * Thrown when a folder that should hold new folders does not exist.
 */
public class FolderDoesNotExistException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message String
     */
    FolderDoesNotExistException(String message)
    {
        super(message);
    }
}
