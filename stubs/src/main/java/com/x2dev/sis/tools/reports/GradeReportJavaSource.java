/* Stand-in for the host's com.x2dev.sis.tools.reports.GradeReportJavaSource: only the members the cust program calls. */
package com.x2dev.sis.tools.reports;

import com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet;

/**
 * The base of grade reports (report cards, progress reports): a report whose preparation cannot
 * fail with a checked exception.
 */
public abstract class GradeReportJavaSource extends ReportJavaSourceNet {
    private static final long serialVersionUID = 1L;

    /**
     * Prepares the report; the stand-in has no grade setup to read.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#initialize()
     */
    @Override
    protected void initialize() {
        // nothing to prepare
    }
}
