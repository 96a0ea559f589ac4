package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.Key;
import com.x2dev.utils.DataGrid;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines a set of functions that can be used to process exported
 * cells.
 */
public abstract class CellProcessor {

    /**
     * Generic function to operate on data.
     * 
     * @param exporter the exporter that is processing the data
     * @param tabData the current data
     * @param postProcessorCells the post-processor data
     * @param cellGroup the processing cell group
     * @param row the current row's cells, by column name
     * @return false if this process should be aborted and the column headers
     *         should be regenerated, true if it's alright to proceed
     * @throws Exception
     */
    public abstract boolean process(RowExporter exporter, DataGrid tabData, DataGrid postProcessorCells, RowExporter.CellGroup cellGroup, Map<String, Cell<?>> row) throws Exception;

    /**
     * Utility function that allows you to set a value for a key on a set of
     * cells.
     */
    public <T> void setAll(Collection<Cell<?>> cells, Key<T> key, T value) {
        for (Cell<?> c : cells) {
            c.put(key, value);
        }
    }

    /**
     * Returns the mode of the values in a column. This is the value that occurs
     * most often, according to equals/hashCode equality.
     * 
     * @param dataGrid
     * @param columnName
     * @return the most frequent value, or null if there are no rows
     */
    public Object getMode(DataGrid dataGrid, String columnName) {

        int startingRow = dataGrid.currentRowNumber();
        try {

            Map<Object, Number> frequency = new HashMap<Object, Number>();
            dataGrid.beforeTop();

            for (int row = 0; row < dataGrid.rowCount(); row++) {

                dataGrid.gotoRow(row);
                Map<String, Object> currentRow = dataGrid.getCurrentRow();
                Object value = currentRow.get(columnName);
                Number count = frequency.get(value);
                if (count == null) {
                    count = 0;
                }
                count = count.intValue() + 1;
                frequency.put(value, count);
            }

            Object maxKey = null;
            int maxValue = 0;
            for (Object key : frequency.keySet()) {
                Number keyFrequency = frequency.get(key);
                if (maxValue < keyFrequency.intValue()) {
                    maxKey = key;
                    maxValue = keyFrequency.intValue();
                }
            }
            return maxKey;
        } finally {
            dataGrid.gotoRow(startingRow);
        }
    }
}
