/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.reports.ReportDataGrid: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.reports;

import com.x2dev.utils.DataGrid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data grid that is a report data source for each engine (a field's value is the current row's
 * value of the column of the field's name) and can be broken by a column's values.
 */
public class ReportDataGrid extends DataGrid
        implements Breakable,
        net.sf.jasperreports.engine.JRDataSource,
        net.sf.jasperreports3.engine.JRDataSource,
        net.sf.jasperreports5.engine.JRDataSource {
    private Object m_breakValue;

    /**
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    @Override
    public Object getFieldValue(net.sf.jasperreports.engine.JRField field) {
        return getCurrentRow().get(field.getName());
    }

    /**
     * @see net.sf.jasperreports3.engine.JRDataSource#getFieldValue(net.sf.jasperreports3.engine.JRField)
     */
    @Override
    public Object getFieldValue(net.sf.jasperreports3.engine.JRField field) {
        return getCurrentRow().get(field.getName());
    }

    /**
     * @see net.sf.jasperreports5.engine.JRDataSource#getFieldValue(net.sf.jasperreports5.engine.JRField)
     */
    @Override
    public Object getFieldValue(net.sf.jasperreports5.engine.JRField field) {
        return getCurrentRow().get(field.getName());
    }

    /**
     * Returns one grid per value of the column <code>breakCriteria</code>, in the order the values
     * first appear, each holding the rows with that value.
     *
     * @see com.lanvalix.fsc.core.k12.tools.reports.Breakable#getDataSources(java.lang.String)
     */
    @Override
    public Collection<Object> getDataSources(String breakCriteria) {
        Map<Object, ReportDataGrid> parts = new LinkedHashMap<>();
        for (Map<String, Object> row : getRows()) {
            Object value = row.get(breakCriteria);
            ReportDataGrid part = parts.get(value);
            if (part == null) {
                part = new ReportDataGrid();
                part.m_breakValue = value;
                parts.put(value, part);
            }
            part.append(row);
        }
        for (ReportDataGrid part : parts.values()) {
            part.beforeTop();
        }
        return new ArrayList<Object>(parts.values());
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.reports.Breakable#getBreakValue()
     */
    @Override
    public Object getBreakValue() {
        return m_breakValue;
    }
}
