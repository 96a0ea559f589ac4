package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.MapImporter;
import com.x2dev.utils.KeyValuePair;

import java.util.List;
import java.util.Map;

public interface AbstractImportJavaSourceCub extends ToolJavaSourceCub<ImportHelperCub>
{

    /**
     * Get the import helper.
     *
     * @return ImportHelperCub
     */
    abstract ImportHelperCub getHelper();

    /**
     * Import a single record given as a list of values.
     *
     * @param row
     * @param rowNumber
     * @throws Exception 
     */
    abstract void importRecord(List<String> row, int rowNumber) throws Exception;

    /**
     * Import a single record given as a map of values.
     *
     * @param context
     * @param data
     * @param importer
     * @throws Exception 
     */
    abstract void importRecord(OperationContext context, Map data, MapImporter importer) throws Exception;

    @Deprecated
    abstract int getSkipCount();

    @Deprecated
    abstract void incrementSkipCount();

    @Deprecated
    abstract List<KeyValuePair<Integer, String>> getInvalidRecords();

    /**
     * Subclasses may supply a name for a character encoding to parse the input stream with, or {@code null}
     * to use the default.
     *
     * @return a name acceptable to {@code Charset.isSupported(...)} or {@code null} to use the default.
     */
    String getCharacterEncoding();

}
