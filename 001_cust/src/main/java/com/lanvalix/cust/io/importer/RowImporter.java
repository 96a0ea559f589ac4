package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A RowImporter provides a row-by-row analysis of a file, where each row is
 * represented as a List of values.
 *
 */
public abstract class RowImporter<T> implements AutoCloseable {
    /**
     * Returns the format represented by the data format represented by the <code>RowImporter</code>.
     * 
     * @return format
     */
    public abstract TableDataFormat getFormat();

    /**
     * Returns the next row within the data representation associated with the
     * current RowImporter, and returns true if a next row was found. If so, the
     * provided rowValues List will have its contents replaced with the row's
     * contents. If not, the rowValues List will remain unchanged.
     *
     * @param rowValues
     * @return true if a next row was found
     */
    public abstract boolean nextRow(List<T> rowValues) throws Exception;

    /**
     * Closes the current RowImporter.
     *
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public abstract void close() throws IOException;

    /**
     * Reads until the array is full or the end of the stream is reached.
     *
     * @return the number of characters read
     */
    protected static int readFully(InputStreamReader inputStreamReader, char[] cbuf) throws IOException {
        int returnValue;
        int totalReadSum = 0;
        while (totalReadSum < cbuf.length) {
            returnValue = inputStreamReader.read(cbuf, totalReadSum, cbuf.length - totalReadSum);
            if (returnValue == -1) {
                break;
            }
            totalReadSum += returnValue;
        }
        return totalReadSum;
    }

    /**
     * Returns a description of the vocabulary, phraseology, and data format for the file/workbook from which this
     * <code>RowImporter</code> is importing. This method should return data appropriate for providing user-facing hints
     * for how the user can alter those aspects of the file in order to resolve errors. Hence, the class developer
     * should provide phraseology that can be understood by most users, rather than relying on technical details specific
     * to the class.
     * 
     * @return a description of the vocabulary, phraseology, and data format for the file/workbook.
     */
    public abstract String getFormatDescription();
}
