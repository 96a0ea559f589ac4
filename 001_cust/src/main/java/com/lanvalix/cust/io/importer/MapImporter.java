package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A <code>MapImporter</code> provides a row-by-row analysis of a file or other
 * presentation of data, where each row is analyzed as a Map<String, T>.
 *
 * @param <T>
 *            the type of the values in each row
 */
public abstract class MapImporter<T> implements AutoCloseable
{
    /**
     * Orders row IDs first by sheet name, then by their numeric, dot-separated terms.
     */
    public static final Comparator<String> ROW_ID_COMPARATOR = new Comparator<String>()
    {
        @Override
        public int compare(String o1, String o2)
        {
            String[] terms1 = o1.split("\\.");
            String[] terms2 = o2.split("\\.");

            String sheet1 = getSheetName(o1);
            String sheet2 = getSheetName(o2);

            if (sheet1 == null || sheet2 == null)
            {
                if (sheet1 == null && sheet2 != null)
                {
                    return -1;
                }
                if (sheet1 != null && sheet2 == null)
                {
                    return 1;
                }
            }
            else
            {
                int sheetComparison = sheet1.compareTo(sheet2);
                if (sheetComparison != 0)
                {
                    return sheetComparison;
                }
            }

            if (sheet1 != null)
            {
                terms1[0] = terms1[0].substring(sheet1.length() + 1);
            }
            if (sheet2 != null)
            {
                terms2[0] = terms2[0].substring(sheet2.length() + 1);
            }

            int max = Math.max(terms1.length, terms2.length);
            for (int termIndex = 0; termIndex < max; termIndex++)
            {
                String t1;
                if (termIndex < terms1.length)
                {
                    t1 = terms1[termIndex];
                }
                else
                {
                    t1 = null;
                }

                String t2;
                if (termIndex < terms2.length)
                {
                    t2 = terms2[termIndex];
                }
                else
                {
                    t2 = null;
                }

                if (t1 == null && t2 == null)
                {
                    return 0;
                }
                if (t1 == null)
                {
                    return -1;
                }
                if (t2 == null)
                {
                    return 1;
                }

                int value1 = Integer.parseInt(t1);
                int value2 = Integer.parseInt(t2);

                if (value1 < value2)
                {
                    return -1;
                }
                if (value1 > value2)
                {
                    return 1;
                }
            }

            // The two identifiers are equal
            return 0;
        }
    };

    /**
     * The map key under which each row's ID is stored.
     */
    public static final String ROW_ID = "MapImporter#rowID";

    public static final Key<String> KEY_ROW_ID = new Key<String>(ROW_ID, String.class);

    /**
     * Return the column names for this importer. If this is unknown, return null.
     * 
     * @return an array of columns (if any) associated with this importer
     */
    public abstract String[] getColumns();

    /**
     * Returns the next Map within the data representation associated with the
     * current <code>MapImporter</code>, and returns true if a next Map was
     * found. If so, the provided Map will be populated with the next
     * Key/Value pairs.
     * 
     * @param map
     *            the Map to be populated
     * 
     * @return true if a next Map was found
     * 
     * @throws Exception
     */
    public abstract boolean nextMap(Map<String, T> map) throws Exception;

    abstract public TableDataFormat getFormat();

    /**
     * Closes this <code>MapImporter</code>.
     * 
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public abstract void close() throws IOException;

    /**
     * Returns a description of the vocabulary, phraseology, and data format for the file/workbook from which this
     * <code>MapImporter</code> is importing.
     * This method should return data appropriate for providing user-facing hints for how the user can alter those
     * aspects of the file in order to resolve errors. Hence, the class' developer should provide phraseology that can be
     * understood by most users, rather than relying on technical details specific to the class.
     * 
     * @return a description of the vocabulary, phraseology, and data format for the file/workbook.
     */
    public abstract String getFormatDescription();

    /**
     * Given a rowID produced by <code>RowImporter</code>, this method determins
     * the name of the current <code>RowImporter</code>'s data representation.
     * 
     * @param rowID
     *            a rowID produced by <code>RowImporter</code>
     * @return the name of the represented sheet
     */
    public static String getSheetName(String rowID)
    {
        if (rowID == null)
        {
            return null;
        }
        int i = rowID.indexOf('#');
        if (i == -1)
        {
            return null;
        }
        return rowID.substring(0, i);
    }

    /**
     * Removes the sheet name from the beginning of a row ID
     * 
     * @param rowID
     *            a rowID possibly containing a sheet name
     * @return the rowID without the sheet name
     */
    public static String removeSheetName(String rowID)
    {
        if (rowID == null)
        {
            return null;
        }
        String sheetName = getSheetName(rowID);
        if (sheetName != null)
        {
            rowID = rowID.substring(sheetName.length() + 1);
        }
        return rowID;
    }

    /**
     * Reads all of the rows available in this <code>MapImporter</code>.
     * 
     * @return a List of Maps for each row available
     * @throws Exception
     *             if there is a problem
     */
    public List<Map> readRows() throws Exception
    {
        List<Map> returnValue = new ArrayList<Map>();
        Map currentRow = new LinkedHashMap();
        while (nextMap(currentRow))
        {
            returnValue.add(currentRow);
            currentRow = new LinkedHashMap();
        }

        return returnValue;
    }
}
