/*
 * Extends the report base so that, when the outputFormat parameter equals "json" ignoring case,
 * the data grid rows are written as JSON instead of going through the normal publishing path. Both
 * initialize and getCustomFileName call initializeFileInfo. The first time JSON is requested, it
 * picks a random .txt file name and sets the job input format.
 */
package com.lanvalix.cust.reports;

import com.lanvalix.cust.io.exporter.JsonExporter;
import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.X2BaseException;

import java.util.Map;
import java.util.Random;

/**
 * See {@link ReportJavaSourceNet}
 *
 */
abstract public class ReportArbor extends ReportJavaSourceNet {
    private static final long serialVersionUID = 1L;

    /**
     * When the {@link #PARAMETER_OUTPUT_FORMAT} parameter value is
     * {@value #PARAMETER_VALUE_OUTPUT_FORMAT_JSON}, JSON is written
     */
    public static final Key<String> PARAMETER_OUTPUT_FORMAT = new Key<String>("outputFormat", String.class);
    public static final String PARAMETER_VALUE_OUTPUT_FORMAT_JSON = "json";

    private String m_customFileName;

    @Override
    public String getCustomFileName() {
        initializeFileInfo();

        // Falls back to the base class's name when JSON output was not requested.
        return this.m_customFileName == null ? super.getCustomFileName() : this.m_customFileName;
    }

    @Override
    protected void initialize() throws X2BaseException {
        super.initialize();

        initializeFileInfo();
    }

    @Override
    protected void publishResults() throws Exception {
        if (PARAMETER_VALUE_OUTPUT_FORMAT_JSON.equalsIgnoreCase(PARAMETER_OUTPUT_FORMAT.get(getParameters()))) {
            publishJson();
        } else {
            super.publishResults();
        }
    }

    /**
     * writes the data to JSON output
     */
    protected void publishJson() throws Exception {
        Object data = this.getDataSource();

        if (!(data instanceof DataGrid)) {
            throw new IllegalStateException("json output requires a DataGrid or ReportDataGrid (given " + data.getClass().getName() + ")");
        }

        // Writes each row map of the grid in row order, and closes the exporter when done.
        try (JsonExporter exporter = new JsonExporter(this.getResultHandler().getOutputStream())) {
            DataGrid g = (DataGrid) data;

            for (Map row : g.getRows()) {
                exporter.writeMap(row);
            }
        }
    }

    private void initializeFileInfo() {
        // The body runs at most once per instance, because the name stays non-null once set.
        // nextInt(1000) yields names from report0.txt to report999.txt.
        if (this.m_customFileName == null && PARAMETER_VALUE_OUTPUT_FORMAT_JSON.equalsIgnoreCase(PARAMETER_OUTPUT_FORMAT.get(getParameters()))) {
            Random random = new Random();

            this.m_customFileName = "report" + random.nextInt(1000) + ".txt";

            getJob().getInput().setFormat(8);
        }
    }
}
