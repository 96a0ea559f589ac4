package com.lanvalix.cust.util;

import java.util.Iterator;
import java.util.List;

/**
 * A generic "iterator factory" to abstract away how table data is actually
 * obtained. 
 * 
 *
 */
public interface TableDataIteratorFactory {
    /**
     * Returns an iterator each of whose values is a list of cells.
     * 
     * @return
     */
    public abstract Iterator<List<Cell<?>>> getIterator();
}
