/* Stand-in for the host's com.x2dev.utils.CompilationException: only the members the cust program calls. */
package com.x2dev.utils;

/**
 * Thrown by {@link ByteArrayCompiler} when Java source does not compile.
 */
public class CompilationException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_compilerOutput;

    /**
     * Creates the exception.
     *
     * @param message String
     * @param compilerOutput the compiler's messages
     */
    CompilationException(String message, String compilerOutput)
    {
        super(message);
        m_compilerOutput = compilerOutput;
    }

    /**
     * Returns the compiler's messages (errors and warnings with their lines).
     *
     * @return String
     */
    public String getCompilerOutput()
    {
        return m_compilerOutput;
    }
}
