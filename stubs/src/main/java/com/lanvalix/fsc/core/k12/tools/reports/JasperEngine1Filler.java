/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.reports.JasperEngine1Filler: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.reports;

import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.JarPluginManager;
import com.lanvalix.fsc.core.k12.tools.ResultHandler;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.x2dev.utils.StringUtils;
import com.x2dev.utils.X2BaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Fills a report of the engine version 1.0.2; the stand-in hands it on to the served JasperReports
 * 6.
 */
public class JasperEngine1Filler {
    /**
     * Reads the compiled report, fills it with the data source (with the classes of the tool's jar
     * plug-in, if any) and writes it to the result in the job's format (0 csv, 1 html, 2 pdf,
     * 3 xls, 4 docx).
     *
     * @param inputFormat the compiled report
     * @param parameters Map<String, Object>
     * @param dataSource JRDataSource
     * @param job ToolJob
     * @param resultHandler ResultHandler
     * @param broker X2Broker
     * @throws X2BaseException if the report cannot be filled or written
     */
    @SuppressWarnings("deprecation")
    public static void fillReport(InputStream inputFormat,
                                  Map<String, Object> parameters,
                                  JRDataSource dataSource,
                                  ToolJob job,
                                  ResultHandler resultHandler,
                                  X2Broker broker)
            throws X2BaseException {
        Thread thread = Thread.currentThread();
        ClassLoader oldLoader = thread.getContextClassLoader();
        try {
            ClassLoader pluginLoader = getPluginClassLoader(job, broker);
            if (pluginLoader != null) {
                thread.setContextClassLoader(pluginLoader);
            }
            JasperReport report = (JasperReport) JRLoader.loadObject(inputFormat);
            JasperPrint print = JasperFillManager.fillReport(report, parameters, dataSource);
            JRAbstractExporter<?, ?, ?, ?> exporter;
            switch (job.getInput().getFormat()) {
                case 0:
                    exporter = new JRCsvExporter();
                    break;
                case 1:
                    exporter = new HtmlExporter();
                    break;
                case 2:
                    exporter = new JRPdfExporter();
                    break;
                case 3:
                    exporter = new JRXlsExporter();
                    break;
                case 4:
                    exporter = new JRDocxExporter();
                    break;
                default:
                    throw new IllegalArgumentException("A report cannot be written in format " + job.getInput().getFormat());
            }
            try (OutputStream out = resultHandler.getOutputStream()) {
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
                exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
                exporter.exportReport();
            }
        } catch (JRException | IOException e) {
            throw new X2BaseException(e);
        } finally {
            thread.setContextClassLoader(oldLoader);
        }
    }

    /**
     * Returns a class loader over the job's tool's jar plug-in, or null if it has none.
     *
     * @param job ToolJob
     * @param broker X2Broker
     * @return ClassLoader
     * @throws IOException if the plug-in cannot be read
     */
    static ClassLoader getPluginClassLoader(ToolJob job, X2Broker broker) throws IOException {
        Tool tool = job.getTool();
        if (StringUtils.isEmpty(tool.getJarPluginPath())) {
            return null;
        }
        return new JarPluginManager().getParentClassLoader(tool, broker, JasperEngine1Filler.class.getClassLoader(), null);
    }
}
