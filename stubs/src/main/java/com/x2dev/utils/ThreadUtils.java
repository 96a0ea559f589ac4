/* Stand-in for the host's com.x2dev.utils.ThreadUtils: only the members the cust program calls. */
package com.x2dev.utils;

import java.util.concurrent.CancellationException;

/**
 * Thread helpers.
 */
public class ThreadUtils
{
    /**
     * Stops the current work if the current thread has been interrupted: clears the interrupt flag
     * and throws a {@link CancellationException}.
     *
     * @throws CancellationException if the thread was interrupted
     */
    public static void checkInterrupt()
    {
        if (Thread.interrupted())
        {
            throw new CancellationException("The thread " + Thread.currentThread().getName() + " was interrupted.");
        }
    }
}
