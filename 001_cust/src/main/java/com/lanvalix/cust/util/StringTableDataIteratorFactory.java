/*
 * Adapts a list of string rows to the TableDataIteratorFactory interface, wrapping each string in
 * a Cell only when its row is requested from an iterator. The list is kept by reference, so each
 * getIterator call walks it from the start and sees whatever rows it holds at that time.
 */
package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of TableDataIteratorFactory that processes each cell in
 * the wrapped String list as type String. 
 *
 */
public class StringTableDataIteratorFactory implements TableDataIteratorFactory{

    protected List<List<String>> m_data;

    /**
     * @param stringRowList
     */
    public StringTableDataIteratorFactory(List<List<String>> stringRowList) {
        m_data = stringRowList;
    }

    /**
     *
     * @see com.lanvalix.cust.util.TableDataIteratorFactory#getIterator()
     */
    @Override
    public Iterator<List<Cell<?>>> getIterator() {
        return new Iterator<List<Cell<?>>>(){
            
            // Each returned iterator has its own cursor over the row list, so several iterators
            // can walk the same data independently.
            Iterator<List<String>> m_stringIter = m_data.iterator();
            
            /**
             *
             * @see java.util.Iterator#hasNext()
             */
            @Override
            public boolean hasNext() {
                return m_stringIter.hasNext();
            }

            /**
             *  unsupported
             * @see java.util.Iterator#remove()
             */
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            /**
             *
             * @see java.util.Iterator#next()
             */
            @Override
            public List<Cell<?>> next() {
                List<String> rowData = m_stringIter.next();
                // The list is sized to the row, so the output keeps the same cell count and order,
                // and an empty row yields an empty list.
                List<Cell<?>> returnValue = new ArrayList<Cell<?>>(rowData.size());
                for (String s:rowData) {
                    returnValue.add(new Cell<String>(s));
                }
                return returnValue;
            }};
    }

}
