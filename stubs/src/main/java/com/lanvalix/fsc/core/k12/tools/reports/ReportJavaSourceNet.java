/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.reports;

import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.X2BaseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The base of report tools. Its run gathers the report's data source ({@link #gatherData()}) and
 * publishes it ({@link #publishResults()}).
 */
public abstract class ReportJavaSourceNet extends ToolJavaSource {
    private static final long serialVersionUID = 1L;

    private transient Object m_dataSource;

    /**
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#run()
     */
    @Override
    protected void run() throws Exception {
        m_dataSource = gatherData();
        publishResults();
    }

    /**
     * Gathers the report's data source (for the engine of the job's Report: a JRDataSource of that
     * engine, e.g. a {@link ReportDataGrid}).
     *
     * @return Object
     * @throws Exception if the data cannot be gathered
     */
    protected abstract Object gatherData() throws Exception;

    /**
     * Returns the data source {@link #gatherData()} returned.
     *
     * @return Object
     */
    protected Object getDataSource() {
        return m_dataSource;
    }

    /**
     * Fills the job's Report (its compiled format) with the data source through the filler of the
     * report's engine version, and writes it in the job's format.
     *
     * @throws Exception if the report cannot be filled or written
     */
    protected void publishResults() throws Exception {
        Report report = (Report) getJob().getTool();
        String engineVersion = report.getEngineVersion();
        Object dataSource = m_dataSource;
        if (dataSource instanceof DataGrid) {
            ((DataGrid) dataSource).beforeTop();
        }
        InputStream format = new ByteArrayInputStream(report.getCompiledFormat());
        if ("1.0.2".equals(engineVersion) && dataSource instanceof net.sf.jasperreports.engine.JRDataSource) {
            JasperEngine1Filler.fillReport(format, getParameters(), (net.sf.jasperreports.engine.JRDataSource) dataSource,
                    getJob(), getResultHandler(), getBroker());
        } else if ("3.0.1".equals(engineVersion) && dataSource instanceof net.sf.jasperreports3.engine.JRDataSource) {
            JasperEngine3Filler.fillReport(format, getParameters(), (net.sf.jasperreports3.engine.JRDataSource) dataSource,
                    getJob(), getResultHandler(), getBroker());
        } else if ("5.5.0".equals(engineVersion) && dataSource instanceof net.sf.jasperreports5.engine.JRDataSource) {
            JasperEngine5Filler.fillReport(format, getParameters(), (net.sf.jasperreports5.engine.JRDataSource) dataSource,
                    getJob(), getResultHandler(), getBroker());
        } else if ("1.0.2".equals(engineVersion) || "3.0.1".equals(engineVersion) || "5.5.0".equals(engineVersion)) {
            throw new X2BaseException(AppGlobals.getLogResources(), "TLS-00007",
                    new Object[] {String.valueOf(dataSource), engineVersion});
        } else {
            throw new X2BaseException(AppGlobals.getLogResources(), "TLS-00008", new Object[] {engineVersion});
        }
    }
}
