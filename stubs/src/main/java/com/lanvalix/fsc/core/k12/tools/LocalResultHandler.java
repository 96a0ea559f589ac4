/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.LocalResultHandler: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a result into a file of a folder on this machine.
 */
public class LocalResultHandler extends ResultHandler {
    private final File m_resultFolder;
    private String m_fileName;
    private OutputStream m_out;
    private boolean m_written;
    private boolean m_empty;

    /**
     * Creates a handler writing to <code>fileName</code> in <code>resultFolder</code>; without a
     * name, the file is named by the tool's ID and the format's extension.
     *
     * @param resultFolder File
     * @param fileName String
     * @param format the job input's format code
     * @param tool Tool
     */
    public LocalResultHandler(File resultFolder, String fileName, int format, Tool tool) {
        m_resultFolder = resultFolder;
        m_fileName = fileName != null ? fileName : tool.getId() + "." + getFileExtention(format);
    }

    /**
     * Opens the handler for a job, creating the result folder.
     *
     * @param job ToolJob
     * @param customFileName a name that replaces the file name, or null
     */
    public void open(ToolJob job, String customFileName) {
        if (customFileName != null) {
            m_fileName = customFileName;
        }
        m_resultFolder.mkdirs();
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ResultHandler#getOutputStream()
     */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (m_out == null) {
            // after the tool closed the stream, a later write appends to what it wrote
            m_out = new FileOutputStream(getFile(), m_written) {
                @Override
                public void close() throws IOException {
                    synchronized (LocalResultHandler.this) {
                        super.close();
                        if (m_out == this) {
                            m_out = null;
                        }
                    }
                }
            };
            m_written = true;
        }
        return m_out;
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ResultHandler#setEmpty(boolean)
     */
    @Override
    public void setEmpty(boolean empty) {
        m_empty = empty;
    }

    /**
     * Sets the result's file name; it takes effect if nothing was written yet.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ResultHandler#setCustomFileName(java.lang.String)
     */
    @Override
    public synchronized void setCustomFileName(String fileName) {
        if (!m_written) {
            m_fileName = fileName;
        }
    }

    /**
     * Returns the folder the result is written in.
     *
     * @return File
     */
    public File getResultFolder() {
        return m_resultFolder;
    }

    /**
     * Returns the path of the result file.
     *
     * @return String
     */
    public String getFilePath() {
        return getFile().getPath();
    }

    /**
     * Returns the result file.
     *
     * @return File
     */
    public File getFile() {
        return new File(m_resultFolder, m_fileName);
    }

    /**
     * Closes the result. A result marked empty that nothing was written to leaves no file.
     *
     * @throws IOException if the stream cannot be closed
     */
    public synchronized void close() throws IOException {
        if (m_out != null) {
            m_out.close();
        }
        if (m_empty && getFile().length() == 0) {
            getFile().delete();
        }
    }
}
