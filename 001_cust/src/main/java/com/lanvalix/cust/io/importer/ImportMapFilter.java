package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.util.MapFilter;

import java.util.Map;

public abstract class ImportMapFilter extends MapFilter {

    /**
     * Initialize will be called before processing is started.
     * 
     *
     * @param headerRow Header values
     * @param context Operation Context
     * @param importer
     * @param results
     * @throws Exception
     */
    public abstract void initialize(Map headerRow, OperationContext context, MapImporter importer,
                                    ImportResults results)
            throws Exception;
}
