package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.JarPluginManager;
import com.lanvalix.fsc.core.k12.tools.ResultHandler;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.x2dev.utils.StringUtils;
import com.x2dev.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports5.engine.JasperFillManager;
import net.sf.jasperreports5.engine.JasperPrint;
import net.sf.jasperreports5.engine.JasperReport;
import net.sf.jasperreports5.engine.export.JRCsvExporter;
import net.sf.jasperreports5.engine.export.JRHtmlExporter;
import net.sf.jasperreports5.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports5.engine.export.JRPdfExporter;
import net.sf.jasperreports5.engine.export.JRXlsExporter;
import net.sf.jasperreports5.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports5.engine.util.JRClassLoader;
import net.sf.jasperreports5.engine.util.JRLoader;

import org.apache.commons.beanutils.PropertyUtils;

public class JasperDataPublisher implements DataPublisher{


    /**
     * This class provides the configurated information required to create a
     * publisher instance.
     *
     */
    public static class Configuration implements DataPublisherConfiguration<JasperDataPublisher>
    {
        protected ClassLoader m_customClassLoader;
        protected EngineVersion<?,?> m_engineVersion;
        protected FileType m_fileType;
        protected byte[] m_inputFormat;
        protected Map<String, Object> m_parameters;

        /**
         * This Constructor sets the values for the instance.
         *
         * @param engineVersion EngineVersion<?,?>
         * @param inputFormat byte[]
         * @param parameters Map<String,Object>
         * @param fileType FileType
         * @param customClassLoader ClassLoader
         * @throws Exception
         */
        public Configuration(EngineVersion<?, ?> engineVersion, byte[] inputFormat, Map<String, Object> parameters, FileType fileType, ClassLoader customClassLoader)
                throws Exception
        {
            // Engine version, input format and file type are required. getEngineVersion and
            // getFileType return null for unknown values, so an unknown version string or type
            // constant fails here with NullPointerException.
            if (engineVersion == null)
            {
                throw new NullPointerException();
            }

            if (inputFormat == null)
            {
                throw new NullPointerException();
            }

            if (parameters == null)
            {
                // Missing parameters become an empty map. The class loader may stay null, and then
                // no custom loader is installed and no shared lock is taken while publishing.
                parameters = new HashMap<>();
            }

            if (fileType == null)
            {
                throw new NullPointerException();
            }

            m_parameters = parameters;
            m_inputFormat = inputFormat;
            m_fileType = fileType;
            m_engineVersion = engineVersion;
            m_customClassLoader = customClassLoader;
        }

        /**
         * This Constructor sets the values for the instance.
         *
         * @param broker X2Broker
         * @param engineVersion String
         * @param inputFormat InputStream
         * @param parameters Map<String,Object>
         * @param fileType int
         * @param toolJob ToolJob
         * @throws Exception
         */
        public Configuration(X2Broker broker, String engineVersion, InputStream inputFormat, Map<String, Object> parameters, int fileType,
                ToolJob toolJob)
                throws Exception
        {
            // The input stream is read fully into memory here, but the report is deserialized only
            // on the first publish. Each Configuration gets its own engine instance, so its report
            // cache is not shared with other configurations.
            this(JasperDataPublisher.getEngineVersion(engineVersion), JasperDataPublisher.read(inputFormat), parameters,
                    JasperDataPublisher.getFileType(fileType), JasperDataPublisher.getClassLoader(toolJob, broker));
        }

        @Override
        public JasperDataPublisher create(OutputStream out) throws Exception
        {
            // Each call returns a new publisher with its own queue. All publishers share this
            // configuration's parameter map, format bytes and engine cache.
            return new JasperDataPublisher(this, out);
        }

        @Override
        public String getFileExtension()
        {
            return m_fileType.getFileExtension();
        }

        public Map<String, Object> getParameters()
        {
            return m_parameters;
        }

        public byte[] getInputFormat()
        {
            return m_inputFormat;
        }

        public FileType getFileType()
        {
            return m_fileType;
        }

        public EngineVersion<?, ?> getEngineVersion()
        {
            return m_engineVersion;
        }

        public ClassLoader getCustomClassLoader()
        {
            return m_customClassLoader;
        }

        public void publish(OutputStream out, MultiDataSource dataSource) throws Exception
        {
            getEngineVersion().publish(out, dataSource, getParameters(), getInputFormat(),
                    getFileType(), getCustomClassLoader());
        }
    }

    public static abstract class EngineVersion<R, P> implements Serializable
    {
        protected String m_engineVersion;
        private transient R lastReport;
        private transient byte[] lastInputFormat;


        /**
         * This Constructor sets the values for the instance.
         *
         * @param engineVersion String
         */
        protected EngineVersion(String engineVersion)
        {
            m_engineVersion = engineVersion;
        }

        /**
         * Returns the m_engineVersion property.
         *
         * @return the m_engineVersion property.
         */
        public String getEngineVersion()
        {
            return m_engineVersion;
        }

        /**
         * Clears the engine's custom class loader.
         *
         *  @param customClassLoader ClassLoader
         */
        protected abstract void clearCustomClassLoader(ClassLoader customClassLoader);

        /**
         * Publishes the report data as an XLS file.
         *
         * @param deserializedReport P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected abstract void doPublishXls(P deserializedReport, OutputStream out, Map<String, Object> parameters) throws Exception;

        /**
         * Deserializes the report (reusing the cached one for the same input format), fills it from
         * the data source and writes it to the output stream in the given file type. The custom
         * class loader, if given, is set for the duration of the call.
         *
         * @param out OutputStream
         * @param dataSource MultiDataSource
         * @param parameters Map<String,Object>
         * @param inputFormat byte[]
         * @param fileType FileType
         * @param customClassLoader ClassLoader
         * @throws Exception
         */
        public void publish(OutputStream out, MultiDataSource dataSource, Map<String, Object> parameters, byte[] inputFormat,
                FileType fileType, ClassLoader customClassLoader) throws Exception
        {
            if (out == null)
            {
                throw new NullPointerException();
            }
            if (dataSource == null)
            {
                throw new NullPointerException();
            }
            if (parameters == null)
            {
                parameters = new HashMap<>();
            }
            else
            {
                // Copied so the fill and the exporters work on a private map, and the caller's map
                // (including the one a Configuration shares across publishers) is never changed.
                parameters = new HashMap<>(parameters);
            }
            if (inputFormat == null)
            {
                throw new NullPointerException();
            }
            if (fileType == null)
            {
                throw new NullPointerException();
            }

            /*
             * Setting the custom class loader changes global state, so calls using the same
             * class loader are serialized.
             */
            Object syncLock;
            // Only calls that pass the same custom class loader are serialized. Without one, each
            // call locks a fresh object, so such calls never wait on each other.
            if (customClassLoader != null)
            {
                syncLock = customClassLoader;
            }
            else
            {
                syncLock = new Object();
            }
            synchronized (syncLock)
            {
                if (customClassLoader != null)
                {
                    // Installed before deserializing, so loading, filling and exporting all run
                    // with it. It is cleared in the finally block so that a failed fill or export
                    // does not leave it installed.
                    setCustomClassLoader(customClassLoader);
                }
                try
                {
                    R report = null;
                    // The cache hits only when the very same array instance is passed again. An
                    // equal copy is deserialized anew. A Configuration always passes its one
                    // array, so repeated publishes from it reuse the report.
                    if (inputFormat == lastInputFormat)
                    {
                        report = this.lastReport;
                    }
                    if (report == null)
                    {
                        ByteArrayInputStream formatStream = new ByteArrayInputStream(inputFormat);
                        report = deserializeReport(formatStream);
                    }
                    // Only the most recent report is cached, and a different array replaces it.
                    // Both cache fields are transient, so a deserialized EngineVersion starts with
                    // an empty cache.
                    lastInputFormat = inputFormat;
                    lastReport = report;
                    P print = createPrint(parameters, report, dataSource);
                    publishReport(fileType, print, out, parameters);
                }
                finally
                {
                    if (customClassLoader != null)
                    {
                        clearCustomClassLoader(customClassLoader);
                    }
                }
            }
        }

        /**
         * Handles the process of converting the Jasper Report into a Java object.
         *
         * @param formatStream InputStream
         * @return R
         * @throws Exception
         */
        protected abstract R  deserializeReport(InputStream formatStream) throws Exception;

        /**
         * Clears the cached report and input format.
         */
        public void clearCache()
        {
            this.lastInputFormat = null;
            this.lastReport = null;
        }

        /**
         * Handles the process of converting the Jasper Report into a print format object.
         *
         * @param parameters Map<String,Object>
         * @param report R
         * @param dataSource MultiDataSource
         * @return P
         * @throws Exception
         */
        protected abstract P createPrint(Map<String, Object> parameters, R report, MultiDataSource dataSource) throws Exception;

        /**
         * Converts the given print report data to the given file type.
         *
         * @param fileType FileType
         * @param print P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected void publishReport(FileType fileType, P print, OutputStream out, Map<String, Object> parameters) throws Exception
        {
            // The case values are the ResultHandler type constants used by the FILE_TYPE_* fields
            // and getFileType: 0 CSV, 1 HTML, 2 PDF, 3 XLS, 4 DOCX. A FileType made with any other
            // constant fails here.
            switch (fileType.getTypeConstant())
            {
                case 0:
                    publishCsv(print, out, parameters);
                    break;

                case 1:
                    publishHtml(print, out, parameters);
                    break;

                case 2:
                    publishPdf(print, out, parameters);
                    break;

                case 3:
                    publishXls(print, out, parameters);
                    break;

                case 4:
                    publishDocx(print, out, parameters);
                    break;

                default:
                    throw new IllegalArgumentException("The file type " + fileType + " is not supported.");
            }
        }

        /**
         * Convert the Jasper Reports print format to a CSV file.
         *
         * @param report P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected abstract void publishCsv(P report, OutputStream out, Map<String, Object> parameters) throws Exception;

        /**
         * Convert the Jasper Reports print format to a Docx file.
         *
         * @param report P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected abstract void publishDocx(P report, OutputStream out, Map<String, Object> parameters) throws Exception;

        /**
         * Convert the Jasper Reports print format to a HTML file.
         *
         * @param report P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected abstract void publishHtml(P report, OutputStream out, Map<String, Object> parameters) throws Exception;

        /**
         * Convert the Jasper Reports print format to a PDF file.
         *
         * @param report P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected abstract void publishPdf(P report, OutputStream out, Map<String, Object> parameters) throws Exception;

        /**
         * Publishes the XLS format.
         *
         * @param report P
         * @param out OutputStream
         * @param parameters Map<String,Object>
         * @throws Exception
         */
        protected void publishXls(P report, OutputStream out, Map<String, Object> parameters) throws Exception
        {
            // The print type is generic, so its name is read and written as a bean property. It is
            // cut to 31 characters, the maximum length of an Excel sheet name. The print object
            // itself is changed before export.
            String name = (String) PropertyUtils.getSimpleProperty(report, "name");
            name = StringUtils.truncate(name, 31);
            PropertyUtils.setSimpleProperty(report, "name", name);
            doPublishXls(report, out, parameters);
        }

        /**
         * Sets the engine's custom class loader.
         *
         *  @param customClassLoader ClassLoader
         */
        protected abstract void setCustomClassLoader(ClassLoader customClassLoader);
    }

    public static class EngineVersion1 extends EngineVersion<net.sf.jasperreports.engine.JasperReport, net.sf.jasperreports.engine.JasperPrint>
    {
        public EngineVersion1()
        {
            super("1.0.2");
        }

        @Override
        protected void clearCustomClassLoader(ClassLoader customClassLoader)
        {
            // This restores the custom loader's parent, not whichever context loader was current
            // before setCustomClassLoader.
            Thread.currentThread().setContextClassLoader(customClassLoader.getParent());

        }

        @Override
        protected net.sf.jasperreports.engine.JasperPrint createPrint(Map<String, Object> parameters,
                net.sf.jasperreports.engine.JasperReport report, MultiDataSource dataSource) throws JRException
        {
            return net.sf.jasperreports.engine.JasperFillManager.fillReport(report, parameters, dataSource);
        }

        @Override
        protected void doPublishXls(net.sf.jasperreports.engine.JasperPrint report, OutputStream out, Map<String, Object> parameters)
                throws Exception
        {
            net.sf.jasperreports.engine.export.JRXlsExporter exporter = new net.sf.jasperreports.engine.export.JRXlsExporter();
            publish(exporter, report, out, parameters);
        }

        protected void publish(net.sf.jasperreports.engine.JRAbstractExporter exporter, net.sf.jasperreports.engine.JasperPrint report,
                OutputStream out, Map<String, Object> parameters)
                throws Exception
        {
            exporter.setParameter(net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT, report);
            exporter.setParameter(net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_STREAM, out);
            // Page bounds are passed on only when the caller's parameters contain them. Every
            // other exporter setting keeps its default.
            copyParameterIfNotNull(exporter, net.sf.jasperreports.engine.JRExporterParameter.END_PAGE_INDEX, parameters);
            copyParameterIfNotNull(exporter, net.sf.jasperreports.engine.JRExporterParameter.START_PAGE_INDEX, parameters);
            exporter.exportReport();
        }

        protected boolean copyParameterIfNotNull(net.sf.jasperreports.engine.JRAbstractExporter exporter,
                net.sf.jasperreports.engine.JRExporterParameter parameter, Map<String, Object> parameters)
        {
            boolean returnValue = false;

            // The map is looked up by the exporter parameter's string form. An absent key and a
            // null value are treated alike and leave the exporter unchanged. Returns whether a
            // value was set.
            Object value = parameters.get(parameter.toString());
            if (value != null)
            {
                exporter.setParameter(parameter, value);
                returnValue = true;
            }

            return returnValue;
        }

        @Override
        protected void publishCsv(net.sf.jasperreports.engine.JasperPrint report, OutputStream out, Map<String, Object> parameters)
                throws Exception
        {
            net.sf.jasperreports.engine.export.JRCsvExporter exporter = new net.sf.jasperreports.engine.export.JRCsvExporter();
            publish(exporter, report, out, parameters);
        }

        /**
         * Unsupported format.
         */
        @Override
        protected void publishDocx(net.sf.jasperreports.engine.JasperPrint print, OutputStream out, Map<String, Object> parameters)
        		throws Exception
        {
        	// Among the three engines, only 5.5.0 exports DOCX. Choosing FILE_TYPE_DOCX with 1.0.2
        	// or 3.0.1 fails only at publish time.
        	throw new UnsupportedOperationException();
        }

        @Override
        protected void publishHtml(net.sf.jasperreports.engine.JasperPrint report, OutputStream out, Map<String, Object> parameters)
                throws Exception
        {
            net.sf.jasperreports.engine.export.HtmlExporter exporter = new net.sf.jasperreports.engine.export.HtmlExporter();
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void publishPdf(net.sf.jasperreports.engine.JasperPrint report, OutputStream out, Map<String, Object> parameters)
                throws Exception
        {
            net.sf.jasperreports.engine.export.JRPdfExporter exporter = new net.sf.jasperreports.engine.export.JRPdfExporter();
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void setCustomClassLoader(ClassLoader customClassLoader)
        {
            // Version 1.0.2 uses the current thread's context class loader instead of
            // JRClassLoader, so the setting affects only this thread.
            Thread.currentThread().setContextClassLoader(customClassLoader);
        }

        @Override
        protected net.sf.jasperreports.engine.JasperReport deserializeReport(InputStream formatStream) throws JRException
        {
            return (net.sf.jasperreports.engine.JasperReport) net.sf.jasperreports.engine.util.JRLoader.loadObject(formatStream);
        }
    }

    public static class EngineVersion3 extends EngineVersion<net.sf.jasperreports3.engine.JasperReport, net.sf.jasperreports3.engine.JasperPrint>
    {
        public EngineVersion3()
        {
            super("3.0.1");
        }

        @Override
        protected void clearCustomClassLoader(ClassLoader customClassLoader)
        {
            net.sf.jasperreports3.engine.util.JRClassLoader.clearCustomClassLoader();

        }

        @Override
        protected net.sf.jasperreports3.engine.JasperPrint createPrint(Map<String, Object> parameters,
                net.sf.jasperreports3.engine.JasperReport report, MultiDataSource dataSource) throws net.sf.jasperreports3.engine.JRException
        {
            return net.sf.jasperreports3.engine.JasperFillManager.fillReport(report, parameters, dataSource);
        }

        @Override
        protected void doPublishXls(net.sf.jasperreports3.engine.JasperPrint report, OutputStream out,
                Map<String, Object> parameters) throws Exception
        {
            net.sf.jasperreports3.engine.export.JRXlsExporter exporter = new net.sf.jasperreports3.engine.export.JRXlsExporter();
            publish(exporter, report, out, parameters);
        }

        protected void publish(net.sf.jasperreports3.engine.JRAbstractExporter exporter,
                net.sf.jasperreports3.engine.JasperPrint report, OutputStream out,
                Map<String, Object> parameters)
                        throws Exception
        {
            exporter.setParameter(net.sf.jasperreports3.engine.JRExporterParameter.JASPER_PRINT, report);
            exporter.setParameter(net.sf.jasperreports3.engine.JRExporterParameter.OUTPUT_STREAM, out);
            // Same parameter handling as in EngineVersion1.publish, using the 3.0.1 classes.
            copyParameterIfNotNull(exporter, net.sf.jasperreports3.engine.JRExporterParameter.END_PAGE_INDEX, parameters);
            copyParameterIfNotNull(exporter, net.sf.jasperreports3.engine.JRExporterParameter.START_PAGE_INDEX, parameters);
            exporter.exportReport();
        }

        protected boolean copyParameterIfNotNull(net.sf.jasperreports3.engine.JRAbstractExporter exporter,
                net.sf.jasperreports3.engine.JRExporterParameter parameter, Map<String, Object> parameters)
        {
            boolean returnValue = false;

            Object value = parameters.get(parameter.toString());
            if (value != null)
            {
                exporter.setParameter(parameter, value);
                returnValue = true;
            }

            return returnValue;
        }

        @Override
        protected void publishCsv(net.sf.jasperreports3.engine.JasperPrint report, OutputStream out,
                Map<String, Object> parameters) throws Exception
        {
            net.sf.jasperreports3.engine.export.JRCsvExporter exporter = new net.sf.jasperreports3.engine.export.JRCsvExporter();
            publish(exporter, report, out, parameters);
        }

        /**
         * Unsupported format.
         */
        @Override
        protected void publishDocx(net.sf.jasperreports3.engine.JasperPrint print, OutputStream out,
        		Map<String, Object> parameters) throws Exception
        {
        	throw new UnsupportedOperationException();

        }

        @Override
        protected void publishHtml(net.sf.jasperreports3.engine.JasperPrint report, OutputStream out,
                Map<String, Object> parameters) throws Exception
        {
            net.sf.jasperreports3.engine.export.JRHtmlExporter exporter = new net.sf.jasperreports3.engine.export.JRHtmlExporter();
            // Alignment by images is switched off for HTML output. The 1.0.2 HTML exporter is used
            // without this setting.
            exporter.setParameter(net.sf.jasperreports3.engine.export.JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void publishPdf(net.sf.jasperreports3.engine.JasperPrint report, OutputStream out,
                Map<String, Object> parameters) throws Exception
        {
            net.sf.jasperreports3.engine.export.JRPdfExporter exporter = new net.sf.jasperreports3.engine.export.JRPdfExporter();
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void setCustomClassLoader(ClassLoader customClassLoader)
        {
            net.sf.jasperreports3.engine.util.JRClassLoader.setCustomClassLoader(customClassLoader);
        }

        @Override
        protected net.sf.jasperreports3.engine.JasperReport deserializeReport(InputStream formatStream)
                throws net.sf.jasperreports3.engine.JRException

        {
            return (net.sf.jasperreports3.engine.JasperReport) net.sf.jasperreports3.engine.util.JRLoader.loadObject(formatStream);
        }
    }

    public static class EngineVersion5 extends EngineVersion<JasperReport, JasperPrint>
    {
        public EngineVersion5()
        {
            super("5.5.0");
        }

        @Override
        protected void clearCustomClassLoader(ClassLoader customClassLoader)
        {
            JRClassLoader.clearCustomClassLoader();

        }

        @Override
        protected JasperPrint createPrint(Map<String, Object> parameters, JasperReport report, MultiDataSource dataSource)
                throws net.sf.jasperreports5.engine.JRException
        {
            return JasperFillManager.fillReport(report, parameters, dataSource);
        }

        @Override
        protected void doPublishXls(net.sf.jasperreports5.engine.JasperPrint report, OutputStream out, Map<String, Object> parameters)
                throws Exception
        {
            JRXlsExporter exporter = new JRXlsExporter();
            publish(exporter, report, out, parameters);
        }

        protected void publish(net.sf.jasperreports5.engine.JRAbstractExporter exporter, JasperPrint report, OutputStream out,
                Map<String, Object> parameters)
                throws Exception
        {
            exporter.setParameter(net.sf.jasperreports5.engine.JRExporterParameter.JASPER_PRINT, report);
            exporter.setParameter(net.sf.jasperreports5.engine.JRExporterParameter.OUTPUT_STREAM, out);
            // Same parameter handling as in EngineVersion1.publish, using the 5.5.0 classes.
            copyParameterIfNotNull(exporter, net.sf.jasperreports5.engine.JRExporterParameter.END_PAGE_INDEX, parameters);
            copyParameterIfNotNull(exporter, net.sf.jasperreports5.engine.JRExporterParameter.START_PAGE_INDEX, parameters);
            exporter.exportReport();
        }

        protected boolean copyParameterIfNotNull(net.sf.jasperreports5.engine.JRAbstractExporter exporter,
                net.sf.jasperreports5.engine.JRExporterParameter parameter, Map<String, Object> parameters)
        {
            boolean returnValue = false;

            Object value = parameters.get(parameter.toString());
            if (value != null)
            {
                exporter.setParameter(parameter, value);
                returnValue = true;
            }

            return returnValue;
        }

        @Override
        protected void publishCsv(JasperPrint report, OutputStream out, Map<String, Object> parameters) throws Exception
        {
            JRCsvExporter exporter = new JRCsvExporter();
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void publishDocx(JasperPrint report, OutputStream out, Map<String, Object> parameters) throws Exception
        {
        	JRDocxExporter exporter = new JRDocxExporter();
        	publish(exporter, report, out, parameters);
        }

        @Override
        protected void publishHtml(JasperPrint report, OutputStream out, Map<String, Object> parameters) throws Exception
        {
            JRHtmlExporter exporter = new JRHtmlExporter();
            exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void publishPdf(JasperPrint report, OutputStream out, Map<String, Object> parameters) throws Exception
        {
            JRPdfExporter exporter = new JRPdfExporter();
            publish(exporter, report, out, parameters);
        }

        @Override
        protected void setCustomClassLoader(ClassLoader customClassLoader)
        {
            JRClassLoader.setCustomClassLoader(customClassLoader);
        }

        @Override
        protected JasperReport deserializeReport(InputStream formatStream)
                throws net.sf.jasperreports5.engine.JRException

        {
            return (JasperReport) JRLoader.loadObject(formatStream);
        }
    }

    /**
     *
     * This class prescribes a set of file types.
     *
     */
    public static class FileType
    {
        protected String m_fileExtension;
        protected int m_typeConstant;


        /**
         * This Constructor sets the values for the instance.
         *
         * @param typeConstant int
         */
        protected FileType(int typeConstant)
        {
            m_typeConstant = typeConstant;
            // The extension is taken from ResultHandler for the same constant that publishReport
            // switches on.
            m_fileExtension = ResultHandler.getFileExtention(typeConstant);
        }

        /**
         * Returns the m_fileExtension property.
         *
         * @return the m_fileExtension property
         */
        public String getFileExtension()
        {
            return m_fileExtension;
        }

        /**
         * Returns the m_typeConstant property.
         *
         * @return the m_typeConstant property
         */
        public int getTypeConstant()
        {
            return m_typeConstant;
        }
    }

    /**
     *
     * This class coordinates data between the JRDataSource and the ArrayBlockingQueue.
     *
     */
    public static class MultiDataSource implements JRDataSource, net.sf.jasperreports3.engine.JRDataSource,
                    net.sf.jasperreports5.engine.JRDataSource
    {
        /**
         * Implements the data source interfaces of all three engine versions, so one instance can
         * be filled by whichever EngineVersion is configured. Rows are field-name-to-value maps
         * taken from this queue.
         */
        private CloseableArrayBlockingQueue<Map<String, Object>> m_dataQueue;
        private Map<String, Object> m_current;

        /**
         * This Constructor sets the values for the instance.
         *
         * @param dataQueue CloseableArrayBlockingQueue<Map<String,Object>>
         */
        public MultiDataSource(CloseableArrayBlockingQueue<Map<String, Object>> dataQueue)
        {
            if (dataQueue == null)
            {
                throw new NullPointerException();
            }

            m_dataQueue = dataQueue;
        }

        /**
         * Returns the given fields object.
         *
         * @param name String
         * @return Object
         */
        public Object get(String name)
        {
            // Valid only after next() has returned true. Before the first row m_current is null
            // and this throws NullPointerException. A field name with no key in the current row
            // yields null.
            return m_current.get(name);
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException
        {
            return get(jrField.getName());
        }

        @Override
        public Object getFieldValue(net.sf.jasperreports3.engine.JRField jrField) throws net.sf.jasperreports3.engine.JRException
        {
            return get(jrField.getName());
        }

        @Override
        public Object getFieldValue(net.sf.jasperreports5.engine.JRField jrField) throws net.sf.jasperreports5.engine.JRException
        {
            return get(jrField.getName());
        }

        /**
         * Advances to the next row, waiting for data until the queue has been closed.
         *
         * @return true if a row is available
         */
        public boolean next()
        {
            while (true)
            {
                // The flag is read before polling, so a closed queue is drained without waiting,
                // and the first empty poll ends the report.
                boolean closed = m_dataQueue.isClosed();
                if (closed)
                {
                    m_current = m_dataQueue.poll();
                    return m_current != null;
                }

                try
                {
                    // The bounded wait rechecks the closed flag at least every 100 ms, and a null
                    // result only means no row has arrived yet. An InterruptedException is
                    // swallowed and the loop retries, so interrupting the filling thread does not
                    // end the report.
                    Map<String, Object> value = m_dataQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (value == null)
                    {
                        continue;
                    }

                    m_current = value;
                    return true;
                }
                catch (InterruptedException e)
                {
                    // Ignore
                }
            }
        }

        /**
         * Returns the m_dataQueue property.
         *
         * @return the m_dataQueue property
         */
        public CloseableArrayBlockingQueue<Map<String, Object>> getQueue()
        {
            return m_dataQueue;
        }
    }

    /**
     *
     * this class modifies ArrayBlockingQueue to include an autocloseable feature.
     *
     * @param <T>
     */
    public static class CloseableArrayBlockingQueue<T> extends ArrayBlockingQueue<T> implements AutoCloseable
    {
        private boolean m_isClosed = false;

        /**
         * This Constructor sets the values for the instance.
         *
         * @param capacity int
         * @param fair boolean
         * @param c Collection<T>
         */
        public CloseableArrayBlockingQueue(int capacity, boolean fair, Collection<T> c)
        {
            super(capacity, fair, c);
        }

        /**
         * This Constructor sets the values for the instance.
         *
         * @param capacity int
         * @param fair boolean
         */
        public CloseableArrayBlockingQueue(int capacity, boolean fair)
        {
            super(capacity, fair);
        }

        /**
         * This Constructor sets the values for the instance.
         *
         * @param capacity int
         */
        public CloseableArrayBlockingQueue(int capacity)
        {
            super(capacity);
        }

        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
            // A queue that is finalized is left marked closed.
            close();
        }

        /**
         * Marks the queue as closed.
         */
        @Override
        public void close() throws Exception
        {
            // The flag is never reset, so closing twice has no further effect. The queue still
            // accepts offers after close; only JasperDataPublisher.publish checks the flag.
            m_isClosed = true;
        }

        /**
         * Returns the m_isClosed property.
         *
         * @return the m_isClosed property
         */
        public boolean isClosed()
        {
            return m_isClosed;
        }
    }


    /**
     * These instances are shared by every Configuration that uses getFileType. Their constants
     * also pick the file extension through ResultHandler.
     */
    public static FileType FILE_TYPE_CSV = new FileType(0);
    public static FileType FILE_TYPE_DOCX = new FileType(4);
    public static FileType FILE_TYPE_HTML = new FileType(1);
    public static FileType FILE_TYPE_PDF = new FileType(2);
    public static FileType FILE_TYPE_XLS = new FileType(3);

    /**
     * Acquires the classloader for the tool job.
     *
     * @param toolJob ToolJob
     * @param broker X2Broker
     * @return ClassLoader
     * @throws IOException
     */
    public static ClassLoader getClassLoader(ToolJob toolJob, X2Broker broker) throws IOException
    {
        JarPluginManager jarPluginManager = new JarPluginManager();
        Tool tool = toolJob.getTool();
        ClassLoader returnValue;

        if (!StringUtils.isEmpty(tool.getJarPluginPath()))
        {
            // A loader is made only for tools with a jar plugin path, with the tool class's loader
            // as its parent. Otherwise null is returned, and publishing runs without a custom
            // loader.
            returnValue = jarPluginManager.getParentClassLoader(tool, broker, tool.getClass().getClassLoader(), null);
        }
        else
        {
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Returns the engine for the given version string, or null if the version is unknown.
     *
     * @param engineVersion String
     * @return EngineVersion<?,?>
     */
    public static EngineVersion<?, ?> getEngineVersion(String engineVersion)
    {
        EngineVersion<?, ?> returnValue;
        // Only these exact version strings are recognized. Matching is case-sensitive, and null or
        // any other string yields null.
        if ("1.0.2".equals(engineVersion))
        {
            returnValue = new EngineVersion1();
        }
        else if ("3.0.1".equals(engineVersion))
        {
            returnValue = new EngineVersion3();
        }
        else if ("5.5.0".equals(engineVersion))
        {
            returnValue = new EngineVersion5();
        }
        else
        {
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * Returns the file type for the given ResultHandler type constant, or null if unknown.
     *
     * @param fileType int
     * @return FileType
     */
    public static FileType getFileType(int fileType)
    {
        switch (fileType)
        {
            // These constants must stay in step with the FILE_TYPE_* fields and the publishReport
            // switch.
            case 0:
                return FILE_TYPE_CSV;

            case 1:
                return FILE_TYPE_HTML;

            case 2:
                return FILE_TYPE_PDF;

            case 3:
                return FILE_TYPE_XLS;

            case 4:
            	return FILE_TYPE_DOCX;

            default:
                return null;
        }
    }

    /**
     * Reads the given input stream fully into a byte array.
     *
     * @param in InputStream
     * @return byte[]
     * @throws IOException
     */
    public static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        // Reads up to 4096 bytes per call until read() returns -1. For example, a 10,000-byte
        // stream needs at least three reads with data plus the final one. The stream is left open
        // for the caller.
        byte[] block = new byte[4096];
        int bytesRead = in.read(block);
        while (bytesRead != -1)
        {
            byteOut.write(block, 0, bytesRead);
            bytesRead = in.read(block);
        }

        return byteOut.toByteArray();
    }

    /**
     * This is read only when a publisher is constructed, so changing it affects only publishers
     * created afterwards.
     */
    public static int DEFAULT_QUEUE_CAPACITY = 10;
    private JasperDataPublisher.Configuration m_configuration;
    private OutputStream m_out;
    private JasperDataPublisher.HelperThread m_helperThread;
    private CloseableArrayBlockingQueue<Map<String, Object>> m_queue;


    /**
     * This Constructor sets the values for the instance.
     *
     * @param configuration JasperDataPublisher.Configuration
     * @param out OutputStream
     */
    public JasperDataPublisher(JasperDataPublisher.Configuration configuration, OutputStream out)
    {
        this(configuration, out, DEFAULT_QUEUE_CAPACITY);
    }

    /**
     * This Constructor sets the values for the instance.
     *
     * @param configuration JasperDataPublisher.Configuration
     * @param out OutputStream
     * @param queueCapacity int
     */
    public JasperDataPublisher(JasperDataPublisher.Configuration configuration, OutputStream out, int queueCapacity)
    {
        if (configuration == null)
        {
            throw new NullPointerException();
        }
        if (out == null)
        {
            throw new NullPointerException();
        }

        m_configuration = configuration;
        m_out = out;
        // The capacity is the number of rows buffered before a helper thread starts.
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
        m_queue = new CloseableArrayBlockingQueue<Map<String, Object>>(queueCapacity);
    }

    /**
     * Closes the publisher.
     */
    @Override
    protected void finalize() throws Exception
    {
        // A publisher that is dropped without close() may still fill the report and close the
        // output stream when it is finalized.
        close();
    }

    @Override
    public JasperDataPublisher.Configuration getConfiguration()
    {
        return m_configuration;
    }

    /**
     * Finishes publishing and closes the output stream.
     *
     */
    @Override
    public synchronized void close() throws Exception
    {
        // Closing the queue first is what lets MultiDataSource.next() return false once the
        // remaining rows are drained. Without it a running helper thread would keep polling, and
        // the join() below would never return.
        m_queue.close();

        // If the throughput wasn't great enough to make the helper thread do anything, publish this
        // synchronously.
        if (m_helperThread == null && !m_queue.isEmpty())
        {
            // With no helper thread, every row offered still fits in the queue, so the report is
            // filled on the caller's thread from the already closed queue. If no row was ever
            // published, no report is filled and only the output stream is closed.
            m_configuration.publish(m_out, new MultiDataSource(m_queue));
        }

        try
        {
            if (m_helperThread != null)
            {
                // join() waits for the helper's fill and export to end and makes its m_exception
                // and m_error fields visible here. A stored exception is rethrown before a stored
                // error, each wrapped in IllegalStateException.
                m_helperThread.join();

                if (m_helperThread.m_exception != null)
                {
                    throw new IllegalStateException(m_helperThread.m_exception);
                }
                if (m_helperThread.m_error != null)
                {
                    throw new IllegalStateException(m_helperThread.m_error);
                }
            }
        }
        finally
        {
            // The output stream is closed even when publishing failed, so callers must not close
            // it themselves.
            m_out.close();
        }
    }

    /**
     * Not synchronized. The helper thread consumes the rows concurrently once it has started.
     */
    @Override
    public void publish(Map<String, Object>... data) throws Exception
    {
        for (Map<String, Object> row : data)
        {
            // Rows offered after close() could be lost, because the data source stops at the first
            // empty poll once the queue is closed.
            if (m_queue.isClosed())
            {
                throw new IllegalStateException("This publisher has been closed.");
            }

            ThreadUtils.checkInterrupt();

            // Spin-lock till we provide the data...
            boolean accepted;
            do
            {
                // Each attempt waits at most 100 ms for space. With the default capacity of 10,
                // the first 10 rows are only buffered. When the 11th row's offer times out, a
                // helper thread starts draining the queue into the report, and the offer is
                // retried.
                accepted = m_queue.offer(row, 100, TimeUnit.MILLISECONDS);

                // If we can't provide the data, start a separate thread to handle it.
                if (!accepted)
                {
                    // At most one helper per publisher, because later calls find m_helperThread
                    // set. Once started, the helper also consumes every later row.
                    startHelperThread();

                    // The helper thread has stopped, so nothing will drain the queue any more.
                    if (!m_helperThread.isAlive())
                    {
                        // A helper that has stopped will never free queue space, so retrying would
                        // spin forever. The cause is its exception if there is one, otherwise its
                        // error.
                        Throwable cause = m_helperThread.m_exception != null ? m_helperThread.m_exception : m_helperThread.m_error;
                        throw new IllegalStateException("The report could not be filled.", cause);
                    }
                }
            }
            while (!accepted);
        }
    }

    /**
     *
     * This private class works as a helper thread.
     *
     */
    private static class HelperThread extends Thread
    {
        private Exception m_exception;
        private Error m_error;
        private JasperDataPublisher m_publisher;


        /**
         * This Constructor sets the values for the instance.
         *
         * @param publisher JasperDataPublisher
         */
        HelperThread(JasperDataPublisher publisher)
        {
            m_publisher = publisher;
        }

        /**
         * Publishes the queued data.
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run()
        {
            try
            {
                // Fills and exports on this thread while publish() keeps offering rows. It ends
                // when the queue is closed and drained, or when publishing fails.
                m_publisher.m_configuration.publish(m_publisher.m_out, new MultiDataSource(m_publisher.m_queue));
            }
            catch (Exception e)
            {
                // Failures are stored instead of escaping run(), so close() and publish() can
                // report them to the caller's thread.
                m_exception = e;
            }
            catch (Error e)
            {
                m_error = e;
            }
            finally
            {
                // Release references;
                m_publisher = null;
            }
        }
    }

    /**
     * Starts the helper thread.
     */
    private synchronized void startHelperThread()
    {
        // Synchronized on the publisher, like close(), so concurrent callers cannot start two
        // helpers.
        if (m_helperThread == null)
        {
            m_helperThread = new HelperThread(this);
            m_helperThread.start();
        }
    }

}
