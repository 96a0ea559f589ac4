/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.ReportDataGridJavaSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import com.lanvalix.fsc.core.k12.tools.reports.ReportDataGrid;
import com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet;

/**
 * A report whose data source is a {@link ReportDataGrid}.
 */
public abstract class ReportDataGridJavaSource extends ReportJavaSourceNet {
    private static final long serialVersionUID = 1L;

    /**
     * Gathers the report's rows.
     *
     * @see com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet#gatherData()
     */
    @Override
    protected abstract ReportDataGrid gatherData() throws Exception;
}
