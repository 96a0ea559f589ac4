package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A TableDataIteratorFactory implementation to wrap string values into cells.
 *
 * The implementation takes a List of List<String>s representing the source data and wraps each string in a Cell.
 */
public class StringTableDataIteratorFactory implements TableDataIteratorFactory {
    protected List<List<String>> m_data;

    public StringTableDataIteratorFactory(List<List<String>> stringRowList) {
        m_data = stringRowList;
    }

    @Override
    public Iterator<List<Cell<?>>> getIterator() {
        return new Iterator<List<Cell<?>>>() {
            Iterator<List<String>> m_stringIter;
            {
                m_stringIter = m_data.iterator();
            }

            @Override
            public boolean hasNext() {
                return m_stringIter.hasNext();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<Cell<?>> next() {
                List<String> rowData = m_stringIter.next();
                List<Cell<?>> returnValue = new ArrayList<Cell<?>>(rowData.size());

                for (String s : rowData) {
                    returnValue.add(new Cell(s));
                }

                return returnValue;
            }

        };
    }
}
