/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.procedures.ProcedureJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.procedures;

import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.x2dev.utils.X2BaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of procedures. Its run calls {@link #beforeExecute()}, {@link #execute()},
 * {@link #afterExecute()}, then writes the results with {@link #exportResults()}.
 */
public abstract class ProcedureJavaSource extends ToolJavaSource {
    private static final long serialVersionUID = 1L;

    private final List<String> m_messages = new ArrayList<>();

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#run()
     */
    @Override
    protected void run() throws Exception {
        beforeExecute();
        execute();
        afterExecute();
        exportResults();
    }

    /**
     * Called before {@link #execute()}.
     */
    protected void beforeExecute() {
        // a hook for subclasses
    }

    /**
     * Does the procedure's work.
     *
     * @throws Exception if the work fails
     */
    protected abstract void execute() throws Exception;

    /**
     * Called after {@link #execute()} returned.
     */
    protected void afterExecute() {
        // a hook for subclasses
    }

    /**
     * Writes the messages the procedure logged, one per line.
     *
     * @throws X2BaseException if the results cannot be written
     */
    protected void exportResults() throws X2BaseException {
        try (OutputStream out = getResultHandler().getOutputStream();
                PrintStream print = new PrintStream(out, true, "UTF-8")) {
            for (String message : m_messages) {
                print.println(message);
            }
        } catch (IOException e) {
            throw new X2BaseException(e);
        }
    }

    /**
     * Adds a message to the procedure's results.
     *
     * @param message String
     */
    protected void logMessage(String message) {
        m_messages.add(message);
    }

    /**
     * Returns the messages logged so far.
     *
     * @return List<String>
     */
    protected List<String> getMessages() {
        return m_messages;
    }
}
