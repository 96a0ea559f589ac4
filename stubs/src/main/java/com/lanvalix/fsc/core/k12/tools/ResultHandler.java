/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.ResultHandler: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives the result a tool writes.
 */
public abstract class ResultHandler {
    /**
     * Returns the usual file extension of a result format (the job input's format code).
     *
     * @param format 0 csv, 1 html, 2 pdf, 3 xls, 4 docx, 5 txt, 6 zip, 8 txt (JSON)
     * @return String
     * @throws IllegalArgumentException for another code
     */
    public static String getFileExtention(int format) {
        switch (format) {
            case 0:
                return "csv";
            case 1:
                return "html";
            case 2:
                return "pdf";
            case 3:
                return "xls";
            case 4:
                return "docx";
            case 5:
            case 8:
                return "txt";
            case 6:
                return "zip";
            default:
                throw new IllegalArgumentException("Unknown result format: " + format);
        }
    }

    /**
     * Returns the stream the tool writes its result to.
     *
     * @return OutputStream
     * @throws IOException if the result cannot be written
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Says whether the result is empty (an empty result that nothing was written to is not kept).
     *
     * @param empty boolean
     */
    public abstract void setEmpty(boolean empty);

    /**
     * Sets the name the result is saved under.
     *
     * @param fileName String
     */
    public abstract void setCustomFileName(String fileName);
}
