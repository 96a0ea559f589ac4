/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.reports.Breakable: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.reports;

import com.lanvalix.fsc.core.k12.business.BeanPathException;

import java.sql.SQLException;
import java.util.Collection;

/**
 * A report data source that can be broken into one data source per value of a break criteria
 * (e.g. one per student), for publishing each part separately.
 */
public interface Breakable {
    /**
     * Returns one data source per value of the break criteria, each answering its value from
     * {@link #getBreakValue()}.
     *
     * @param breakCriteria the column (or bean path) to break on
     * @return Collection<Object>
     * @throws BeanPathException if the criteria names no column
     * @throws IndexOutOfBoundsException if the data cannot be walked
     * @throws SQLException if the data cannot be read
     */
    Collection<Object> getDataSources(String breakCriteria)
            throws BeanPathException, IndexOutOfBoundsException, SQLException;

    /**
     * Returns the break value of a data source made by {@link #getDataSources(String)}, or null.
     *
     * @return Object
     */
    Object getBreakValue();
}
