/*
 * Registers the jobs T11 to T20 under their names and implements each one against a Host. Every
 * job takes the host, an optional input file or folder and the command-line parameters, and
 * returns the file or folder holding its result. Some jobs save a tool bean and run it through
 * runTool, which throws when the tool failed. Others call library classes directly and write into
 * the host's output folder. The static helpers readRows, files, report and compiledPersonsReport
 * are shared by many jobs, and the nested classes are the tool subclasses those jobs run.
 */
package com.lanvalix.cust.example;

import com.lanvalix.cust.debug.Debug;
import com.lanvalix.cust.debug.PerformanceMonitorToolSource;
import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.generator.AddressGenerator;
import com.lanvalix.cust.generator.PersonGenerator;
import com.lanvalix.cust.io.exporter.CsvRowExporter;
import com.lanvalix.cust.io.exporter.RowExporter;
import com.lanvalix.cust.io.importer.CsvRowImporter;
import com.lanvalix.cust.io.importer.CsvTextImportJavaSource;
import com.lanvalix.cust.reports.DownloadProcedureSource;
import com.lanvalix.cust.reports.MultiPDFReportJavaSource;
import com.lanvalix.cust.reports.MultiReportJavaSource;
import com.lanvalix.cust.reports.PdfConcatenator;
import com.lanvalix.cust.reports.PdfSplitter;
import com.lanvalix.cust.tools.CsvDataPublisher;
import com.lanvalix.cust.tools.DataPublisher;
import com.lanvalix.cust.tools.DataPublisherConfiguration;
import com.lanvalix.cust.tools.DataPublisherUtils;
import com.lanvalix.cust.tools.JasperDataPublisher;
import com.lanvalix.cust.tools.JoinResult;
import com.lanvalix.cust.tools.MultiPdfDataPublisher;
import com.lanvalix.cust.tools.PdfSelectPageDataPublisher;
import com.lanvalix.cust.tools.RowResult;
import com.lanvalix.cust.tools.ToolInputUtils;
import com.lanvalix.cust.tools.ZipDataPublisher;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.FolderFile;
import com.lanvalix.fsc.core.k12.beans.ImportExportDefinition;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.ToolSourceCode;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.reports.ReportDataGrid;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.lowagie.text.pdf.PdfReader;
import com.x2dev.sis.model.beans.SisAddress;
import com.x2dev.sis.model.beans.SisPerson;
import com.x2dev.utils.X2BaseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRSaver;

import org.apache.pdfbox.tools.ExtractText;

/**
 * The jobs T11 to T20 and the smallest tool subclasses a customer would write for them.
 */
public class ToolJobsPart2 {
    /**
     * A report design of persons (fields school, firstName, lastName): a title page, then one line
     * per person.
     */
    static final String PERSONS_JRXML = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " name=\"persons\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\""
            + " rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\" isTitleNewPage=\"true\">"
            + "<field name=\"school\" class=\"java.lang.String\"/>"
            + "<field name=\"firstName\" class=\"java.lang.String\"/>"
            + "<field name=\"lastName\" class=\"java.lang.String\"/>"
            + "<title><band height=\"30\"><staticText><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"30\"/>"
            + "<text><![CDATA[Persons]]></text></staticText></band></title>"
            + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[$F{school} + \": \" + $F{lastName} + \", \" + $F{firstName}]]>"
            + "</textFieldExpression></textField></band></detail></jasperReport>";

    /**
     * Adds the jobs to the map.
     *
     * @param jobs the jobs by name
     */
    static void register(Map<String, Job> jobs) {
        // Names with a suffix such as T13-pdf are variants of the same numbered job. The lambdas
        // adapt publish, which takes a fixed result name and configuration and ignores the
        // parameters.
        jobs.put("T11", ToolJobsPart2::importCsv);
        jobs.put("T12", ToolJobsPart2::download);
        jobs.put("T13", ToolJobsPart2::schoolCsvReports);
        jobs.put("T13-pdf", ToolJobsPart2::schoolPdfReport);
        jobs.put("T14", ToolJobsPart2::concatenate);
        jobs.put("T14-split", ToolJobsPart2::split);
        // The lambda body runs only when the job is chosen, so each configuration is built at that
        // moment, not during registration.
        jobs.put("T15", (host, input, parameters) -> publish(host, input, "T15.csv", csvConfiguration()));
        // Is handed the column name school and the CSV configuration for its content. Because
        // rowsBySchool sorts the rows, the rows of one school arrive next to each other.
        jobs.put("T15-zip", (host, input, parameters) -> publish(host, input, "T15.zip",
                new ZipDataPublisher.Configuration("school", csvConfiguration())));
        // jasperConfiguration compiles PERSONS_JRXML, so this variant pays for a report compile
        // each time it runs, as does T15-jasper.
        jobs.put("T15-pdf", (host, input, parameters) -> publish(host, input, "T15.pdf",
                new MultiPdfDataPublisher.Configuration("school", jasperConfiguration(),
                        AppGlobals.getRootTemporaryFolder())));
        jobs.put("T15-pages", ToolJobsPart2::publishPages);
        jobs.put("T15-jasper", (host, input, parameters) -> publish(host, input, "T15-jasper.pdf",
                jasperConfiguration()));
        jobs.put("T15-folder", ToolJobsPart2::publishFolderFile);
        jobs.put("T16", ToolJobsPart2::rowsAndJoins);
        jobs.put("T17", ToolJobsPart2::inputDefaults);
        jobs.put("T18", ToolJobsPart2::performanceMonitor);
        jobs.put("T18-timer", ToolJobsPart2::performanceTimer);
        jobs.put("T19", ToolJobsPart2::describe);
        jobs.put("T20", ToolJobsPart2::generate);
    }

    /*
     * T11: strict CSV text import
     */

    /**
     * Imports one person per line of a CSV file whose first line names person properties.
     */
    public static class PersonCsvImport extends CsvTextImportJavaSource {
        private static final long serialVersionUID = 1L;

        /**
         * Holds null until the first record arrives, then the cells of that first line, which name
         * the person properties.
         */
        private List<String> m_header;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#getFieldCount()
         */
        @Override
        protected int getFieldCount() {
            // Returns 0 until the header has been kept, then the number of header columns.
            return m_header == null ? 0 : m_header.size();
        }

        /**
         * Keeps the first line as the header; saves a person for each other line.
         *
         * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#importRecord(java.util.List, int)
         */
        @Override
        protected void importRecord(List<String> record, int lineNumber) {
            // The first call only records the header; no person is made for that line.
            if (m_header == null) {
                m_header = record;
                return;
            }
            Person person = (Person) X2BaseBean.newInstance(Person.class, getBroker().getPersistenceKey());
            // Cells are matched to header names by position, with the record's own size as the
            // loop bound.
            for (int i = 0; i < record.size(); i++) {
                person.setFieldValueByBeanPath(m_header.get(i), record.get(i));
            }
            // saveBean, unlike saveBeanForced, returns validation errors. An empty list counts as
            // an insert; otherwise the line number and errors are logged and the line counts as
            // skipped.
            List<ValidationError> errors = getBroker().saveBean(person);
            if (errors.isEmpty()) {
                incrementInsertCount();
            } else {
                logInvalidRecord(lineNumber, errors.toString(), null);
                incrementSkipCount();
            }
        }
    }

    /**
     * Builds a definition bean with id T11. runTool saves it before the job runs, and the import
     * log goes to T11.txt.
     */
    private static File importCsv(Host host, File input, Map<String, Object> parameters) {
        ImportExportDefinition definition = (ImportExportDefinition) X2BaseBean.newInstance(
                ImportExportDefinition.class, host.getPersistenceKey());
        definition.setId("T11");
        definition.setName("Strict CSV import of persons");
        return runTool(host, PersonCsvImport.class, definition, parameters, input, "T11.txt");
    }

    /*
     * T12: download a binary column as a zip
     */

    private static File download(Host host, File input, Map<String, Object> parameters) throws Exception {
        // Each input file becomes a FolderFile holding its bytes. The extension is the text after
        // the last dot: "a.b.pdf" gives "pdf". A name with no dot gives lastIndexOf -1, so the
        // whole name becomes the extension.
        for (File file : files(input)) {
            FolderFile folderFile = (FolderFile) X2BaseBean.newInstance(FolderFile.class, host.getPersistenceKey());
            String name = file.getName();
            folderFile.setFilename(name);
            folderFile.setFileExtension(name.substring(name.lastIndexOf('.') + 1));
            folderFile.setFile(Files.readAllBytes(file.toPath()));
            folderFile.setOrganization1Oid(host.getOrganization().getOid());
            folderFile.setUserCreatorOid(host.getUser().getOid());
            host.getBroker().saveBeanForced(folderFile);
        }
        // The download tool runs with no input file and a report bean without a compiled format.
        // Its result is T12.zip.
        return runTool(host, DownloadProcedureSource.class, report(host, "T12", null), parameters, null, "T12.zip");
    }

    /*
     * T13: many sub-reports into one result
     */

    /**
     * One CSV sub-report per school of the input file (columns school, firstName, lastName, ...),
     * zipped.
     */
    public static class SchoolCsvReports extends MultiReportJavaSource<String> {
        private static final long serialVersionUID = 1L;

        /**
         * Built in initialize, before the superclass asks for sub-reports. It is transient, so it
         * is not part of the serialized tool.
         */
        private transient Map<String, ReportDataGrid> m_grids;

        /**
         * Reads the input file's rows by school; the sub-reports are CSV.
         *
         * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#initialize()
         */
        @Override
        protected void initialize() throws X2BaseException {
            // The logger is set first, so that later steps of the tool can log.
            m_logger = AppGlobals.getLog();
            // The parameter "file" is cast to File, so it must hold the input file as a File
            // object.
            m_grids = gridsBySchool((File) getParameter("file"));
            // The input's format is set to one value here, while the sub-reports are made, and
            // saveResults changes it before the zip is written. Both calls have to stay in that
            // order.
            getJob().getInput().setFormat(0);
        }

        @Override
        protected Iterator<String> getSubreportIterator() {
            // The sub-reports follow the order in which gridsBySchool first saw each school.
            return m_grids.keySet().iterator();
        }

        @Override
        protected ReportDataGrid gatherData(String school) {
            // Each school's sub-report is fed the rows grouped for it in initialize.
            return m_grids.get(school);
        }

        /**
         * Writes the sub-reports into a zip, one entry per school.
         *
         * @see com.lanvalix.cust.reports.MultiReportJavaSource#saveResults(java.util.Map)
         */
        @Override
        protected void saveResults(Map<String, File> results) throws Exception {
            getJob().getInput().setFormat(6);
            // Closing the ZipOutputStream at the end of the block also closes the result handler's
            // stream it wraps.
            try (ZipOutputStream zipOut = new ZipOutputStream(getResultHandler().getOutputStream())) {
                for (Map.Entry<String, File> result : results.entrySet()) {
                    // Each result becomes one zip entry named after its key plus ".csv", with the
                    // file's bytes copied in whole.
                    zipOut.putNextEntry(new ZipEntry(result.getKey() + ".csv"));
                    Files.copy(result.getValue().toPath(), zipOut);
                    zipOut.closeEntry();
                }
            }
        }

        @Override
        public InputStream getInputFormat() {
            // Both tools return getFormat() as their input format.
            return getFormat();
        }
    }

    /**
     * One PDF sub-report per school of the input file, merged into one PDF.
     */
    public static class SchoolPdfReport extends MultiPDFReportJavaSource<String> {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the same rows by school as in the CSV variant. This class does not override
         * saveResults, so the merge into one PDF is left to the superclass.
         */
        private transient Map<String, ReportDataGrid> m_grids;

        /**
         * Reads the input file's rows by school.
         *
         * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#initialize()
         */
        @Override
        protected void initialize() throws X2BaseException {
            m_logger = AppGlobals.getLog();
            m_grids = gridsBySchool((File) getParameter("file"));
        }

        @Override
        protected Iterator<String> getSubreportIterator() {
            return m_grids.keySet().iterator();
        }

        @Override
        protected ReportDataGrid gatherData(String school) {
            return m_grids.get(school);
        }

        @Override
        public InputStream getInputFormat() {
            return getFormat();
        }
    }

    private static File schoolCsvReports(Host host, File input, Map<String, Object> parameters) {
        // The CSV variant's report has no compiled format; the PDF variant below gets the compiled
        // persons design.
        return runTool(host, SchoolCsvReports.class, report(host, "T13", null), parameters, input, "T13.zip");
    }

    private static File schoolPdfReport(Host host, File input, Map<String, Object> parameters) throws Exception {
        Report report = report(host, "T13-pdf", compiledPersonsReport());
        return runTool(host, SchoolPdfReport.class, report, parameters, input, "T13.pdf");
    }

    /**
     * Returns the rows of a CSV file by the value of their column "school", in the order the
     * schools first appear.
     */
    static Map<String, ReportDataGrid> gridsBySchool(File csv) throws X2BaseException {
        // A LinkedHashMap keeps schools in order of first appearance. Rows with schools A, B, A
        // give keys A then B, and A's grid holds two rows.
        Map<String, ReportDataGrid> grids = new LinkedHashMap<>();
        try {
            for (Map<String, Object> row : readRows(csv)) {
                // computeIfAbsent makes a grid the first time a school is seen and appends every
                // later row of that school to it.
                grids.computeIfAbsent((String) row.get("school"), school -> new ReportDataGrid()).append(row);
            }
        } catch (Exception e) {
            // Any read failure is wrapped so that the tools' initialize methods can throw it as
            // X2BaseException.
            throw new X2BaseException(e);
        }
        return grids;
    }

    /*
     * T14: concatenate PDFs; split a PDF into pages with their text
     */

    private static File concatenate(Host host, File input, Map<String, Object> parameters) throws Exception {
        // The input's files, sorted by name when the input is a folder, are concatenated into
        // T14.pdf. The temporary folder is handed to the concatenator as its work space.
        File result = new File(host.getOutputFolder(), "T14.pdf");
        try (OutputStream out = new FileOutputStream(result)) {
            PdfConcatenator.run(out, files(input), AppGlobals.getRootTemporaryFolder());
        }
        return result;
    }

    /**
     * Keeps the pages and their text that the splitter made.
     */
    public static class PdfPages extends PdfSplitter {
        // no initializers: processPages sets them while the splitter's constructor runs
        SortedMap<Integer, String> m_texts;
        /**
         * Maps page numbers to single-page files. The field is package-private so that split can
         * read it after construction.
         */
        SortedMap<Integer, File> m_files;

        /**
         * Splits a PDF.
         *
         * @param workspace a folder that does not exist yet
         * @param pdf the PDF
         * @throws Exception when the PDF can't be split
         */
        public PdfPages(File workspace, InputStream pdf) throws Exception {
            // The superclass is given ExtractText as the class that pulls each page's text.
            super(workspace, pdf, ExtractText.class);
        }

        @Override
        protected void processPages(SortedMap<Integer, String> pageNumberToText,
                                    SortedMap<Integer, File> pageNumberToFile) {
            // Only keeps references to the maps; the copying happens in split.
            m_texts = pageNumberToText;
            m_files = pageNumberToFile;
        }
    }

    private static File split(Host host, File input, Map<String, Object> parameters) throws Exception {
        // A trailing ".pdf" is removed from the input name, so "report.pdf" gives the folder
        // "report-pages". The match is case-sensitive, so "scan.PDF" gives "scan.PDF-pages".
        File pagesFolder = new File(host.getOutputFolder(), input.getName().replaceFirst("\\.pdf$", "") + "-pages");
        pagesFolder.mkdirs();
        // A random name gives a workspace folder that does not exist yet, as the PdfPages
        // constructor requires.
        File workspace = new File(AppGlobals.getRootTemporaryFolder(), "split-" + UUID.randomUUID());
        // The page files are copied out inside this block, before the splitter is closed.
        try (InputStream in = new FileInputStream(input); PdfPages pages = new PdfPages(workspace, in)) {
            for (Map.Entry<Integer, File> page : pages.m_files.entrySet()) {
                File pageFile = new File(pagesFolder, page.getValue().getName());
                // REPLACE_EXISTING lets a second run over the same input overwrite the earlier
                // pages.
                Files.copy(page.getValue().toPath(), pageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Each page's text goes beside its PDF under the same name with ".txt", looked up
                // by the same page number.
                Files.write(new File(pagesFolder, pageFile.getName().replaceFirst("\\.pdf$", ".txt")).toPath(),
                        pages.m_texts.get(page.getKey()).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Returns the folder, not a single file, so main prints the folder's path.
        return pagesFolder;
    }

    /*
     * T15: publish rows
     */

    /**
     * Publishes each PDF without its first page (the title page).
     */
    public static class WithoutTitlePage extends PdfSelectPageDataPublisher.Configuration {
        private static final long serialVersionUID = 1L;

        /**
         * @param innerPdfConfiguration makes the PDFs
         */
        public WithoutTitlePage(DataPublisherConfiguration innerPdfConfiguration) {
            super(innerPdfConfiguration);
        }

        @Override
        protected int[] getPageIndices(int pageCount, PdfReader reader, Map<String, Object>... rows) {
            // Page indices are 1-based and page 1 is left out. A pageCount of 4 gives {2, 3, 4}; a
            // pageCount of 1 or 0 gives an empty array, never a negative size.
            int[] pages = new int[Math.max(pageCount - 1, 0)];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = i + 2;
            }
            return pages;
        }
    }

    private static CsvDataPublisher.Configuration csvConfiguration() {
        // The CSV content is written in UTF-8; the other arguments are passed through as given.
        return new CsvDataPublisher.Configuration(null, "UTF-8", true);
    }

    private static JasperDataPublisher.Configuration jasperConfiguration() throws Exception {
        // Uses the version 5 engine, the compiled persons design and PDF output.
        // compiledPersonsReport runs on every call.
        return new JasperDataPublisher.Configuration(new JasperDataPublisher.EngineVersion5(),
                compiledPersonsReport(), null, JasperDataPublisher.FILE_TYPE_PDF, null);
    }

    /**
     * Publishes the input file's rows, ordered by school, into a result file.
     */
    private static File publish(Host host, File input, String resultName, DataPublisherConfiguration configuration)
            throws Exception {
        // Resources close in reverse order, so the publisher closes before the file stream it
        // writes to.
        File result = new File(host.getOutputFolder(), resultName);
        try (OutputStream out = new FileOutputStream(result);
                DataPublisher publisher = configuration.create(out)) {
            // All rows go to the publisher in a single call, as one array sorted by school.
            publisher.publish(toArray(rowsBySchool(input)));
        }
        return result;
    }

    /**
     * Publishes each school's rows as one PDF without its title page.
     */
    private static File publishPages(Host host, File input, Map<String, Object> parameters) throws Exception {
        File result = new File(host.getOutputFolder(), "T15-pages.pdf");
        try (OutputStream out = new FileOutputStream(result);
                DataPublisher publisher = new WithoutTitlePage(jasperConfiguration()).create(out)) {
            // One publish call per school, each with only that school's rows.
            for (Map<String, Object>[] school : splitBySchool(rowsBySchool(input))) {
                publisher.publish(school);
            }
        }
        return result;
    }

    private static File publishFolderFile(Host host, File input, Map<String, Object> parameters) throws Exception {
        // The zip of per-school CSVs is built straight into a FolderFile bean rather than a file.
        // It is then saved, printed and written out under its own filename and extension.
        FolderFile folderFile = DataPublisherUtils.createFolderFile(host.getBroker(),
                new ZipDataPublisher.Configuration("school", csvConfiguration()), rowsBySchool(input), "persons",
                "Persons by school", host.getOrganization(), host.getUser(), null);
        host.getBroker().saveBeanForced(folderFile);
        System.out.println("folder file " + folderFile.getOid() + ": " + folderFile.getFilename() + "."
                + folderFile.getFileExtension() + ", " + folderFile.getFile().length + " bytes");
        File result = new File(host.getOutputFolder(), folderFile.getFilename() + "." + folderFile.getFileExtension());
        Files.write(result.toPath(), folderFile.getFile());
        return result;
    }

    private static List<Map<String, Object>> rowsBySchool(File csv) throws Exception {
        List<Map<String, Object>> rows = readRows(csv);
        // Sorts on String.valueOf, so a missing school sorts as "null" instead of failing.
        // List.sort is stable, so rows of one school keep their file order.
        rows.sort(Comparator.comparing(row -> String.valueOf(row.get("school"))));
        return rows;
    }

    private static List<Map<String, Object>[]> splitBySchool(List<Map<String, Object>> rows) {
        // Groups by school in order of first appearance. The key is Object so that a missing
        // school can form its own group.
        Map<Object, List<Map<String, Object>>> schools = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            schools.computeIfAbsent(row.get("school"), school -> new ArrayList<>()).add(row);
        }
        List<Map<String, Object>[]> arrays = new ArrayList<>();
        for (List<Map<String, Object>> school : schools.values()) {
            arrays.add(toArray(school));
        }
        return arrays;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] toArray(List<Map<String, Object>> rows) {
        // A generic array can't be created, so a raw Map array is filled and returned as the
        // generic type.
        return rows.toArray(new Map[rows.size()]);
    }

    /*
     * T16: row results and joins
     */

    private static File rowsAndJoins(Host host, File input, Map<String, Object> parameters) throws Exception {
        // The CSV is loaded first, so the row iterators below see the new persons and their
        // addresses.
        loadPersonsWithAddresses(host, input);
        BeanTablePath person = BeanTablePath.getTable(Person.class);
        RowResult.IteratorBuilder<Person> builder = new RowResult.IteratorBuilder<>(host.getPersistenceKey(),
                Person.class);
        // The columns parameter is a comma-separated list of person columns, each trimmed.
        // "lastName, email01" asks for lastName and email01.
        String columns = (String) parameters.getOrDefault("columns", "lastName,firstName");
        List<BeanColumnPath> asked = new ArrayList<>();
        for (String column : columns.split(",")) {
            BeanColumnPath path = person.getColumn(column.trim());
            builder.addColumn(path);
            asked.add(path);
        }
        // Joins each person to its physical address table, which is what the join listing below
        // prints.
        builder.addTable(person.getTable("physicalAddress"));
        builder.addOrderByAscending(person.getColumn("lastName"));

        File result = new File(host.getOutputFolder(), "T16.txt");
        try (PrintStream out = new PrintStream(result, "UTF-8")) {
            out.println("Rows (" + columns + "):");
            // The iterator is closed at the end of the block. The join listing creates a second
            // one from the same builder.
            try (RowResult.Iterator<Person> rows = builder.createIterator(host.getBroker(), new X2Criteria())) {
                while (rows.hasNext()) {
                    RowResult<Person> row = rows.next();
                    List<Object> values = new ArrayList<>();
                    for (BeanColumnPath path : asked) {
                        values.add(row.getValue(path));
                    }
                    out.println("  " + values);
                }
            }
            out.println("Joined beans per person:");
            try (JoinResult.JoinIterator<Person> joins = new JoinResult.JoinIterator<>(
                    builder.createIterator(host.getBroker(), new X2Criteria()))) {
                while (joins.hasNext()) {
                    JoinResult<Person> join = joins.next();
                    List<Object> values = new ArrayList<>();
                    for (BeanColumnPath path : asked) {
                        values.add(join.getValue(path));
                    }
                    List<String> addresses = new ArrayList<>();
                    // Only the physicalAddress table was added, so every joined bean is cast to
                    // Address.
                    for (Collection<X2BaseBean> beans : join.getJoins().values()) {
                        for (X2BaseBean bean : beans) {
                            addresses.add(bean.getOid() + " " + ((Address) bean).getAddressLine01());
                        }
                    }
                    out.println("  " + join.getBaseBean().getOid() + " " + values + ": " + addresses);
                }
            }
        }
        return result;
    }

    /**
     * Saves one person per row of a CSV file whose header names person properties, and address
     * properties as <code>physicalAddress.addressLine01</code>; a row with an address value gets
     * its own address.
     */
    static void loadPersonsWithAddresses(Host host, File csv) throws Exception {
        // Rows come from readRows, so cell names are the header's column names.
        for (Map<String, Object> row : readRows(csv)) {
            Person person = (Person) X2BaseBean.newInstance(Person.class, host.getPersistenceKey());
            Address address = null;
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                String path = cell.getKey();
                // A path without the physicalAddress. prefix is set on the person as given.
                if (!path.startsWith("physicalAddress.")) {
                    person.setFieldValueByBeanPath(path, cell.getValue());
                } else if (!String.valueOf(cell.getValue()).isEmpty()) {
                    if (address == null) {
                        address = (Address) X2BaseBean.newInstance(Address.class, host.getPersistenceKey());
                    }
                    // The prefix is removed: "physicalAddress.addressLine01" sets addressLine01 on
                    // the address. The address is created once, on the first non-empty address
                    // cell.
                    address.setFieldValueByBeanPath(path.substring(path.indexOf('.') + 1), cell.getValue());
                }
            }
            // The address is saved before its oid is set on the person, and only when the row had
            // an address value.
            if (address != null) {
                host.getBroker().saveBeanForced(address);
                person.setPhysicalAddressOid(address.getOid());
            }
            host.getBroker().saveBeanForced(person);
        }
    }

    /*
     * T17: tool input defaults and session preferences
     */

    /**
     * Keeps the inputs whose default is a session preference in the session, and makes the
     * inputs named by the parameter <code>saveDefaults</code> (comma separated) default to the
     * values given; writes the session's preferences and the new input definition.
     */
    public static class RememberInputs extends ToolJavaSource {
        private static final long serialVersionUID = 1L;

        /**
         * Set in saveState and printed by run, so saveState must be called before run.
         */
        private transient UserDataContainer m_userData;

        @Override
        protected void saveState(UserDataContainer userData) throws X2BaseException {
            m_userData = userData;
            try {
                // Exceptions from saving the parameters are wrapped into X2BaseException, which
                // this override may throw.
                ToolInputUtils.saveParameters(userData, getJob().getTool(), getParameters());
            } catch (Exception e) {
                throw new X2BaseException(e);
            }
        }

        @Override
        protected void run() throws Exception {
            String saveDefaults = (String) getParameter("saveDefaults");
            // Without saveDefaults no input gets a new default. "a,b" names a and b; the names are
            // not trimmed.
            String[] names = saveDefaults == null ? new String[0] : saveDefaults.split(",");
            // Returns the new input definition text that is printed below.
            String definition = ToolInputUtils.updateInputParameters(getBroker(), getJob().getTool(), getParameters(),
                    names);
            // Closing the PrintStream also closes the result handler's stream.
            try (PrintStream out = new PrintStream(getResultHandler().getOutputStream(), true, "UTF-8")) {
                out.println(m_userData);
                out.println("Input definition:");
                out.println(definition);
            }
        }
    }

    private static File inputDefaults(Host host, File input, Map<String, Object> parameters) throws Exception {
        // The input file is read as the UTF-8 input definition. It goes both into a saved source
        // code bean and into the report, which points at that bean by oid.
        String definition = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
        ToolSourceCode sourceCode = (ToolSourceCode) X2BaseBean.newInstance(ToolSourceCode.class,
                host.getPersistenceKey());
        sourceCode.setInputDefinition(definition);
        host.getBroker().saveBeanForced(sourceCode);
        Report report = report(host, "T17", null);
        report.setFullInputDefinition(definition);
        report.setSourceCodeOid(sourceCode.getOid());
        return runTool(host, RememberInputs.class, report, parameters, null, "T17.txt");
    }

    /*
     * T18: profiler
     */

    /**
     * Runs the Performance Monitor; like the host does for an input of data type decimal, hands
     * it <code>minutes</code> as a number.
     */
    private static File performanceMonitor(Host host, File input, Map<String, Object> parameters) {
        // Parameters from the command line are strings. "1.5" becomes BigDecimal 1.5, a value that
        // is not a String is kept, and a missing key is left missing.
        parameters.computeIfPresent("minutes", (key, value) -> value instanceof String ? new BigDecimal((String) value) : value);
        return runTool(host, PerformanceMonitorToolSource.class, report(host, "T18", null), parameters, null,
                "T18.zip");
    }

    /**
     * Times how long generating <code>count</code> persons (default 200000) takes, with a call
     * tree of the current thread.
     */
    private static File performanceTimer(Host host, File input, Map<String, Object> parameters) throws Exception {
        // A count that is not a whole number throws NumberFormatException before timing starts.
        int count = Integer.parseInt((String) parameters.getOrDefault("count", "200000"));
        PerformanceTimer timer = new PerformanceTimer();
        timer.start(true);
        // The observer thread is fetched right after start, so it can be joined once the timer is
        // stopped.
        Thread observer = timer.getObserverThread();
        try {
            // The generated persons are only made and dropped; none are saved.
            for (PersonGenerator generator = new PersonGenerator(count, host.getPersistenceKey()); generator.hasNext();) {
                generator.next();
            }
        } finally {
            // Stopping in finally ends the observer even when generation throws.
            timer.stop();
        }
        // Joining the observer waits for it to finish before its data is read.
        observer.join();
        File result = new File(host.getOutputFolder(), "T18-timer.txt");
        StringWriter writer = new StringWriter();
        // Writes one entry per observed thread: the thread's name, then its data.
        for (PerformanceTimer.PerformanceData data : timer.getPerformanceData().values()) {
            writer.write(data.getObservedThread().getName() + ": ");
            data.write(writer);
        }
        Files.write(result.toPath(), writer.toString().getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /*
     * T19: describe beans as a text table
     */

    private static File describe(Host host, File input, Map<String, Object> parameters) throws Exception {
        List<Person> persons = host.loadPersons(input);
        // Passes false as the second argument, and writes the returned table both to the console
        // and to T19.txt.
        String table = Debug.describe(host.getBroker(), false, persons.toArray());
        System.out.println(table);
        File result = new File(host.getOutputFolder(), "T19.txt");
        Files.write(result.toPath(), table.getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /*
     * T20: made-up people and addresses
     */

    /**
     * Saves <code>count</code> (default 10) generated persons, each with a generated address
     * (random seed <code>seed</code>, default 0), and writes them as CSV.
     */
    private static File generate(Host host, File input, Map<String, Object> parameters) throws Exception {
        // Both parameters are parsed from strings, so non-numbers throw before anything is saved.
        // The same seed is passed to both generators.
        int count = Integer.parseInt((String) parameters.getOrDefault("count", "10"));
        long seed = Long.parseLong((String) parameters.getOrDefault("seed", "0"));
        PersonGenerator persons = new PersonGenerator(count, seed, host.getPersistenceKey());
        AddressGenerator addresses = new AddressGenerator(count, seed, host.getPersistenceKey());
        File result = new File(host.getOutputFolder(), "T20.csv");
        try (CsvRowExporter exporter = new CsvRowExporter(result)) {
            RowExporter.CellGroup group = new RowExporter.CellGroup(null, null, null, "Last Name", "First Name",
                    "Dob", "Email", "Address");
            // Stops when either generator runs out, so the number of rows is at most count.
            while (persons.hasNext() && addresses.hasNext()) {
                SisPerson person = persons.next();
                SisAddress address = addresses.next();
                // Each address is saved before its oid is set on the person and the person is
                // saved.
                host.getBroker().saveBeanForced(address);
                person.setPhysicalAddressOid(address.getOid());
                host.getBroker().saveBeanForced(person);
                // Writes the five values under the five headings of the group, in the same order.
                exporter.writeStrings(group, person.getLastName(), person.getFirstName(), person.getDob().toString(),
                        person.getEmail01(), address.getAddressLine01());
            }
        }
        return result;
    }

    /*
     * The host's part
     */

    /**
     * Runs a tool on the host; a failure of the tool is thrown.
     */
    private static File runTool(Host host, Class<? extends ToolJavaSource> toolClass, Tool tool,
                                Map<String, Object> parameters, File input, String resultName) {
        // Host.runTool already prints a failure's stack trace. Here the failure is also thrown, so
        // a job stops instead of returning a missing result.
        ToolJob job = host.runTool(toolClass, tool, parameters, input, resultName);
        if (job.getThrowable() != null) {
            throw new IllegalStateException("The tool failed: " + job.getThrowable(), job.getThrowable());
        }
        // Returns the file the job wrote, named by resultName in the output folder.
        return job.getResultFile();
    }

    /**
     * Returns a new report bean (engine 5.5.0) with a compiled format, or none.
     */
    private static Report report(Host host, String id, byte[] compiledFormat) {
        Report report = (Report) X2BaseBean.newInstance(Report.class, host.getPersistenceKey());
        // The id doubles as the report's name.
        report.setId(id);
        report.setName(id);
        report.setEngineVersion("5.5.0");
        // The compiled format may be null for tools that need no report design.
        report.setCompiledFormat(compiledFormat);
        return report;
    }

    /**
     * Compiles {@link #PERSONS_JRXML} and returns it serialized, the way a report's compiled
     * format is kept.
     */
    static byte[] compiledPersonsReport() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compiles the design from its UTF-8 bytes and serializes the compiled report into the
        // byte array.
        JRSaver.saveObject(JasperCompileManager.compileReport(
                new ByteArrayInputStream(PERSONS_JRXML.getBytes(StandardCharsets.UTF_8))), out);
        return out.toByteArray();
    }

    /**
     * Returns the files a job reads: the files of a folder by name, or the one file.
     */
    static File[] files(File input) {
        // Anything that is not a directory is returned as a one-element array without checking
        // that it exists.
        if (!input.isDirectory()) {
            return new File[] {input};
        }
        // Only regular files are taken, so subfolders are skipped. Sorting by File's natural order
        // makes the order follow the path names.
        File[] files = input.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    /**
     * Reads a CSV file with a header row into one map per row (column name to value).
     */
    static List<Map<String, Object>> readRows(File csv) throws Exception {
        // An empty file gives an empty header and no rows, so the list comes back empty.
        List<Map<String, Object>> rows = new ArrayList<>();
        try (CsvRowImporter importer = new CsvRowImporter(csv)) {
            List<String> header = new ArrayList<>();
            importer.nextRow(header);
            List<String> cells = new ArrayList<>();
            while (importer.nextRow(cells)) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Bounded by both sizes. A row shorter than the header gives a map with fewer
                // keys, and cells beyond the header are dropped: with 3 columns and 2 cells the
                // map has 2 entries.
                for (int i = 0; i < header.size() && i < cells.size(); i++) {
                    row.put(header.get(i), cells.get(i));
                }
                rows.add(row);
                // The cell list is reused, so it is cleared after each row to let the next row
                // start empty.
                cells.clear();
            }
        }
        return rows;
    }
}
