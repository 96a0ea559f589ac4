/* Stand-in for the host's com.lanvalix.fsc.core.k12.business.PublishReportsManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.School;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.reports.Breakable;
import com.lanvalix.fsc.core.k12.tools.reports.Publishable;
import com.x2dev.utils.X2BaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Publishes a report: breaks its data source by the job's parameter <code>publishBreakCriteria</code>
 * (see {@link Breakable}), fills the report once per part and delivers each part. The stand-in
 * delivers a part by writing it as a PDF into the outbox (see {@link EmailManager}), named
 * <code>&lt;tool id&gt;-&lt;break value&gt;.pdf</code>.
 */
public class PublishReportsManager {
    private static final String PARAM_BREAK_CRITERIA = "publishBreakCriteria";

    private final ToolJob m_job;
    private final InputStream m_inputFormat;
    private final Map<String, Object> m_parameters;
    private final Breakable m_dataSource;

    /**
     * Returns true if the job publishes: the tool is {@link Publishable}, its data source is
     * {@link Breakable} and the parameter <code>publishBreakCriteria</code> is set.
     *
     * @param job ToolJob
     * @param dataSource Object
     * @param toolSource ToolJavaSource
     * @return boolean
     */
    public static boolean isPublishing(ToolJob job, Object dataSource, ToolJavaSource toolSource) {
        Object breakCriteria = job.getInput().generateInputMap().get(PARAM_BREAK_CRITERIA);
        return toolSource instanceof Publishable && dataSource instanceof Breakable && breakCriteria != null
                && breakCriteria.toString().length() > 0;
    }

    /**
     * Sets up the publishing of a report.
     *
     * @param job ToolJob
     * @param inputFormat the compiled report
     * @param parameters the report's parameters
     * @param dataSource Breakable
     * @param toolSource Publishable
     * @param school the school published for, or null
     * @param organization the organization published for
     * @param broker X2Broker
     */
    public PublishReportsManager(ToolJob job,
                                 InputStream inputFormat,
                                 Map<String, Object> parameters,
                                 Breakable dataSource,
                                 Publishable toolSource,
                                 School school,
                                 Organization organization,
                                 X2Broker broker) {
        m_job = job;
        m_inputFormat = inputFormat;
        m_parameters = parameters;
        m_dataSource = dataSource;
    }

    /**
     * Fills and delivers each part of the report.
     *
     * @throws X2BaseException if a part cannot be filled or written
     */
    public void publishReport() throws X2BaseException {
        try {
            JasperReport report = (JasperReport) JRLoader.loadObject(m_inputFormat);
            String breakCriteria = m_job.getInput().generateInputMap().get(PARAM_BREAK_CRITERIA).toString();
            File outbox = EmailManager.getOutbox();
            outbox.mkdirs();
            for (Object part : m_dataSource.getDataSources(breakCriteria)) {
                JasperPrint print = fill(report, part);
                Object breakValue = part instanceof Breakable ? ((Breakable) part).getBreakValue() : null;
                File file = new File(outbox, m_job.getTool().getId() + "-" + breakValue + ".pdf");
                try (OutputStream out = new FileOutputStream(file)) {
                    JRPdfExporter exporter = new JRPdfExporter();
                    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
                    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
                    exporter.exportReport();
                }
            }
        } catch (JRException | net.sf.jasperreports3.engine.JRException | net.sf.jasperreports5.engine.JRException
                | IOException | java.sql.SQLException e) {
            throw new X2BaseException(e);
        }
    }

    /**
     * Fills the report with a part, a data source of any engine.
     */
    private JasperPrint fill(JasperReport report, Object part) throws JRException,
            net.sf.jasperreports3.engine.JRException, net.sf.jasperreports5.engine.JRException {
        if (part instanceof net.sf.jasperreports.engine.JRDataSource) {
            return JasperFillManager.fillReport(report, m_parameters, (net.sf.jasperreports.engine.JRDataSource) part);
        }
        if (part instanceof net.sf.jasperreports5.engine.JRDataSource) {
            return net.sf.jasperreports5.engine.JasperFillManager.fillReport(
                    new net.sf.jasperreports5.engine.JasperReport(report), m_parameters,
                    (net.sf.jasperreports5.engine.JRDataSource) part).getPrint();
        }
        return net.sf.jasperreports3.engine.JasperFillManager.fillReport(
                new net.sf.jasperreports3.engine.JasperReport(report), m_parameters,
                (net.sf.jasperreports3.engine.JRDataSource) part).getPrint();
    }
}
