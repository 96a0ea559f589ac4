/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.reports.JasperEngine3Filler: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.reports;

import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ResultHandler;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.x2dev.utils.X2BaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.jasperreports3.engine.JRAbstractExporter;
import net.sf.jasperreports3.engine.JRDataSource;
import net.sf.jasperreports3.engine.JRException;
import net.sf.jasperreports3.engine.JRExporterParameter;
import net.sf.jasperreports3.engine.JasperFillManager;
import net.sf.jasperreports3.engine.JasperPrint;
import net.sf.jasperreports3.engine.JasperReport;
import net.sf.jasperreports3.engine.export.JRCsvExporter;
import net.sf.jasperreports3.engine.export.JRHtmlExporter;
import net.sf.jasperreports3.engine.export.JRPdfExporter;
import net.sf.jasperreports3.engine.export.JRXlsExporter;
import net.sf.jasperreports3.engine.util.JRClassLoader;
import net.sf.jasperreports3.engine.util.JRLoader;

/**
 * Fills a report of the engine version 3; through the host's repackaged engine
 * (<code>net.sf.jasperreports3</code>) the stand-in hands it on to the served JasperReports 6.
 */
public class JasperEngine3Filler {
    /**
     * Reads the compiled report, fills it with the data source (with the classes of the tool's jar
     * plug-in, if any) and writes it to the result in the job's format (0 csv, 1 html, 2 pdf,
     * 3 xls).
     *
     * @param inputFormat the compiled report
     * @param parameters Map<String, Object>
     * @param dataSource JRDataSource
     * @param job ToolJob
     * @param resultHandler ResultHandler
     * @param broker X2Broker
     * @throws X2BaseException if the report cannot be filled or written
     */
    public static void fillReport(InputStream inputFormat,
                                  Map<String, Object> parameters,
                                  JRDataSource dataSource,
                                  ToolJob job,
                                  ResultHandler resultHandler,
                                  X2Broker broker)
            throws X2BaseException {
        try {
            ClassLoader pluginLoader = JasperEngine1Filler.getPluginClassLoader(job, broker);
            if (pluginLoader != null) {
                JRClassLoader.setCustomClassLoader(pluginLoader);
            }
            try {
                JasperReport report = (JasperReport) JRLoader.loadObject(inputFormat);
                JasperPrint print = JasperFillManager.fillReport(report, parameters, dataSource);
                JRAbstractExporter exporter;
                switch (job.getInput().getFormat()) {
                    case 0:
                        exporter = new JRCsvExporter();
                        break;
                    case 1:
                        exporter = new JRHtmlExporter();
                        break;
                    case 2:
                        exporter = new JRPdfExporter();
                        break;
                    case 3:
                        exporter = new JRXlsExporter();
                        break;
                    default:
                        throw new IllegalArgumentException("A report cannot be written in format " + job.getInput().getFormat());
                }
                try (OutputStream out = resultHandler.getOutputStream()) {
                    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
                    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
                    exporter.exportReport();
                }
            } finally {
                if (pluginLoader != null) {
                    JRClassLoader.clearCustomClassLoader();
                }
            }
        } catch (JRException | IOException e) {
            throw new X2BaseException(e);
        }
    }
}
