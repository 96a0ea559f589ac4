/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.imports.ImportJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.imports;

import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.x2dev.utils.KeyValuePair;
import com.x2dev.utils.X2BaseException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of import tools. Its run imports the input file (the parameter <code>file</code>) with
 * {@link #importData(File)}, then writes the results with {@link #exportResults()}.
 */
public abstract class ImportJavaSource extends ToolJavaSource {
    private static final long serialVersionUID = 1L;

    private int m_insertCount;
    private int m_skipCount;
    private final List<KeyValuePair<Integer, String>> m_invalidRecords = new ArrayList<>();

    /**
     * Imports the input file, then writes the results.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#run()
     */
    @Override
    protected void run() throws Exception {
        importData((File) getParameter("file"));
        exportResults();
    }

    /**
     * Imports the data of a file.
     *
     * @param sourceFile File
     * @throws Exception if the import fails
     */
    protected abstract void importData(File sourceFile) throws Exception;

    /**
     * Writes the results as text: the number of records imported and skipped, and each invalid
     * record with its line number.
     *
     * @throws X2BaseException if the results cannot be written
     */
    protected void exportResults() throws X2BaseException {
        try (OutputStream out = getResultHandler().getOutputStream();
                PrintStream print = new PrintStream(out, true, "UTF-8")) {
            print.println("Records imported: " + m_insertCount);
            print.println("Records skipped: " + m_skipCount);
            for (KeyValuePair<Integer, String> record : m_invalidRecords) {
                print.println("Line " + record.getKey() + ": " + record.getValue());
            }
        } catch (IOException e) {
            throw new X2BaseException(e);
        }
    }

    /**
     * Counts one more imported record.
     */
    protected void incrementInsertCount() {
        m_insertCount++;
    }

    /**
     * Counts one more skipped record.
     */
    protected void incrementSkipCount() {
        m_skipCount++;
    }

    /**
     * Returns the number of skipped records.
     *
     * @return int
     */
    public int getSkipCount() {
        return m_skipCount;
    }

    /**
     * Notes an invalid record: its line number and a message made of the key and the parameter.
     *
     * @param lineNumber int
     * @param key String
     * @param parameter Object
     */
    protected void logInvalidRecord(int lineNumber, String key, Object parameter) {
        m_invalidRecords.add(new KeyValuePair<>(Integer.valueOf(lineNumber),
                parameter == null ? key : key + ": " + parameter));
    }

    /**
     * Returns the invalid records noted so far: line number and message.
     *
     * @return List<KeyValuePair<Integer, String>>
     */
    public List<KeyValuePair<Integer, String>> getInvalidRecords() {
        return m_invalidRecords;
    }
}
