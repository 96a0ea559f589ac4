package com.lanvalix.cust.reports;

import com.lanvalix.cust.io.exporter.JsonExporter;
import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.X2BaseException;

import java.util.Map;
import java.util.Random;

/**
 * An extension of <code>ReportJavaSourceNet</code> that can publish its
 * data grid as JSON when the output format parameter asks for it. Otherwise
 * the results are published as usual.
 */
public abstract class ReportArbor extends ReportJavaSourceNet {
    private static final long serialVersionUID = 1L;

    /**
     * Parameter key containing the output format for the report.
     */
    public static final Key<String> PARAMETER_OUTPUT_FORMAT = new Key<String>("outputFormat", String.class);

    /**
     * Parameter value used to indicate that the output format should be a JSON.
     */
    public static final String PARAMETER_VALUE_OUTPUT_FORMAT_JSON = "json";

    private String m_customFileName;

    /**
     * Returns the report's custom file name.  If not set, the X2Base
     * default custom file name is returned.
     */
    @Override
    public String getCustomFileName() {
        initializeFileInfo();
        return m_customFileName == null ? super.getCustomFileName() : m_customFileName;
    }

    @Override
    @SuppressWarnings("unused")
    protected void initialize() throws X2BaseException {
        super.initialize();
        initializeFileInfo();
    }

    @Override
    @SuppressWarnings("unused")
    protected void publishResults() throws Exception {
        if (PARAMETER_VALUE_OUTPUT_FORMAT_JSON.equalsIgnoreCase(PARAMETER_OUTPUT_FORMAT.get(getParameters()))) {
            publishJson();
        } else {
            super.publishResults();
        }
    }

    /**
     * Generate and store the output in JSON format.
     */
    protected void publishJson() throws Exception {
        Object data = getDataSource();
        if (!(data instanceof DataGrid)) {
            throw new IllegalStateException("json output requires a DataGrid or ReportDataGrid (given "
                    + data.getClass().getName() + ")");
        }
        try (JsonExporter exporter = new JsonExporter(getResultHandler().getOutputStream())) {
            DataGrid g;
            for (Map row : (g = (DataGrid) data).getRows()) {
                exporter.writeMap(row);
            }
        }
    }
    
    /**
     * Initializes the report's file information.
     */
    private void initializeFileInfo() {
        if (this.m_customFileName == null &&
                PARAMETER_VALUE_OUTPUT_FORMAT_JSON.equalsIgnoreCase(PARAMETER_OUTPUT_FORMAT.get(getParameters()))) {
            Random random = new Random();
            this.m_customFileName = "report" + random.nextInt(1000) + ".txt";
            this.getJob().getInput().setFormat(8);
        }
    }

}
