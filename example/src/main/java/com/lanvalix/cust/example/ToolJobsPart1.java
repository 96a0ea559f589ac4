package com.lanvalix.cust.example;

import com.lanvalix.cust.cub.ExportJavaSourceCub;
import com.lanvalix.cust.cub.GradeReportJavaSourceCub;
import com.lanvalix.cust.cub.ImportJavaSourceCub;
import com.lanvalix.cust.cub.ProcedureJavaSourceCub;
import com.lanvalix.cust.cub.ReportDataGridJavaSourceCub;
import com.lanvalix.cust.cub.ReportJavaSourceNetCub;
import com.lanvalix.cust.cub.TextImportJavaSourceCub;
import com.lanvalix.cust.cub.XlsImportJavaSourceCub;
import com.lanvalix.cust.cub.XmlDefinitionExportCub;
import com.lanvalix.cust.cub.XmlDefinitionImportCub;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.reports.EmailReportHelper;
import com.lanvalix.cust.reports.ExportArbor;
import com.lanvalix.cust.reports.ImportArbor;
import com.lanvalix.cust.reports.ReportArbor;
import com.lanvalix.cust.reports.XmlColumnNameImport;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.ImportExportDefinition;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.UserToolDetail;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelProperty;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.procedures.ProcedureJavaSource;
import com.lanvalix.fsc.core.k12.tools.reports.ReportDataGrid;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.DataGrid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * The jobs T1 to T10 and the smallest tool subclasses a customer would write for them.
 * <p>
 * The import jobs (T1, T5, T7, T10) read the input file; the other jobs first load the persons of
 * the input file (a CSV whose header names person properties) into the broker, then run the tool
 * on them.
 */
public class ToolJobsPart1 {
    /**
     * The definition the XML-definition tools read: persons as last name, first name and e-mail,
     * each column named by its bean path.
     */
    static final String PERSON_DEFINITION =
            "<definition bean-class=\"com.lanvalix.fsc.core.k12.beans.Person\" value-delimiter=\",\""
                    + " value-wrapper=\"&quot;\"><direct-fields>"
                    + "<direct-field id=\"lastName\" column-name=\"lastName\"/>"
                    + "<direct-field id=\"firstName\" column-name=\"firstName\"/>"
                    + "<direct-field id=\"email01\" column-name=\"email01\"/>"
                    + "</direct-fields></definition>";

    /** The report format of the report jobs: one line per person. */
    static final String PERSON_REPORT_FORMAT = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " name=\"persons\" pageWidth=\"540\" pageHeight=\"800\" columnWidth=\"540\" leftMargin=\"0\""
            + " rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
            + "<field name=\"lastName\" class=\"java.lang.String\"/>"
            + "<field name=\"firstName\" class=\"java.lang.String\"/>"
            + "<field name=\"email01\" class=\"java.lang.String\"/>"
            + "<detail><band height=\"20\">"
            + textField(0, "lastName") + textField(180, "firstName") + textField(360, "email01")
            + "</band></detail></jasperReport>";

    /**
     * Adds the jobs to the map.
     *
     * @param jobs the jobs by name
     */
    static void register(Map<String, Job> jobs) {
        // Every T1 variant runs the same import path; only the tool class, and so the file type it
        // reads, differs.
        jobs.put("T1", (host, input, parameters) -> importFile(host, PersonImport.class, input, parameters));
        jobs.put("T1-text", (host, input, parameters) -> importFile(host, PersonTextImport.class, input, parameters));
        jobs.put("T1-xls", (host, input, parameters) -> importFile(host, PersonXlsImport.class, input, parameters));
        // Reads the file through PERSON_DEFINITION, which definition() sets on the tool bean.
        jobs.put("T1-xml", (host, input, parameters) -> importFile(host, XmlDefinitionImportCub.class, input,
                parameters));
        jobs.put("T2", (host, input, parameters) -> export(host, PersonExport.class, input, parameters));
        jobs.put("T2-xml", (host, input, parameters) -> export(host, XmlDefinitionExportCub.class, input, parameters));
        // Procedures work on stored persons only, so the input is loaded first and runTool gets no
        // input file.
        jobs.put("T3", (host, input, parameters) -> {
            host.loadPersons(input);
            return host.runTool(UpperCaseLastNames.class, definition(host, "Upper-case last names"), parameters,
                    null, "procedure.html").getResultFile();
        });
        jobs.put("T4", (host, input, parameters) -> report(host, PersonReport.class, input, parameters));
        jobs.put("T4-grid", (host, input, parameters) -> report(host, PersonGridReport.class, input, parameters));
        jobs.put("T4-grade", (host, input, parameters) -> report(host, PersonGradeReport.class, input, parameters));
        jobs.put("T5", (host, input, parameters) -> {
            // The monitoring switches go in first and the caller's parameters after them, so any
            // of the three given by the caller wins. The map keeps insertion order.
            Map<String, Object> monitored = new LinkedHashMap<>();
            monitored.put("monitorIncludeSummaryLog", "true");
            monitored.put("monitorDetailLogList", "save,result");
            monitored.put("monitorIncludePerformanceTimer", "true");
            monitored.putAll(parameters);
            File result = importFile(host, PersonImport.class, input, monitored);
            for (Object bean : host.getBroker().getCollectionByQuery(new BeanQuery(UserToolDetail.class,
                    new X2Criteria()))) {
                String message = ((UserToolDetail) bean).getMessage();
                // A limit of 2 keeps the rest of the message in the second part. Index 0 is
                // therefore the first line, or the whole message when it has no line break.
                System.out.println("tool log: " + message.split("\n", 2)[0]);
            }
            return result;
        });
        jobs.put("T6", (host, input, parameters) -> {
            host.loadPersons(input);
            return host.runTool(EmailPersons.class, definition(host, "E-mail persons"), parameters, null,
                    "email.txt").getResultFile();
        });
        // Import tools read the input themselves, so nothing is loaded first and the file goes to
        // runTool.
        jobs.put("T7", (host, input, parameters) -> host.runTool(PersonArborImport.class,
                definition(host, "Arbor person import"), parameters, input, "import.html").getResultFile());
        jobs.put("T8", (host, input, parameters) -> export(host, PersonArborExport.class, input, parameters));
        jobs.put("T9", (host, input, parameters) -> report(host, PersonArborReport.class, input, parameters));
        jobs.put("T10", (host, input, parameters) -> host.runTool(PersonColumnNameImport.class,
                definition(host, "Person import by column name"), parameters, input, "import.txt").getResultFile());
    }

    /**
     * Runs an import tool on the input file; the result is its results page.
     */
    private static File importFile(Host host, Class<? extends ToolJavaSource> toolClass, File input,
                                   Map<String, Object> parameters) {
        // The input file is handed to the tool, and the last argument names the result file.
        return host.runTool(toolClass, definition(host, "Person import"), parameters, input, "import.html")
                .getResultFile();
    }

    /**
     * Loads the persons, then runs an export tool; the result is named by <code>exportFileType</code>.
     */
    private static File export(Host host, Class<? extends ToolJavaSource> toolClass, File input,
                               Map<String, Object> parameters) throws Exception {
        host.loadPersons(input);
        // Locale.ROOT keeps the lower-casing independent of the default locale, so "CSV" always
        // yields "export.csv".
        String type = String.valueOf(parameters.getOrDefault("exportFileType", "csv")).toLowerCase(Locale.ROOT);
        return host.runTool(toolClass, definition(host, "Person export"), parameters, null, "export." + type)
                .getResultFile();
    }

    /**
     * Loads the persons, then runs a report tool; the result is named by <code>outputFormat</code>
     * (csv unless given).
     */
    private static File report(Host host, Class<? extends ToolJavaSource> toolClass, File input,
                               Map<String, Object> parameters) throws Exception {
        host.loadPersons(input);
        // A fresh report bean is made per call, carrying the compiled layout instead of its JRXML.
        Report report = new Report(host.getPersistenceKey());
        report.setId("PERSONS");
        report.setName("Persons");
        report.setEngineVersion("5.5.0");
        ByteArrayOutputStream format = new ByteArrayOutputStream();
        // The JRXML is compiled and serialized into bytes on every call. Its field names must
        // match the keys personGrid sets: lastName, firstName and email01.
        JRSaver.saveObject(JasperCompileManager.compileReport(
                new ByteArrayInputStream(PERSON_REPORT_FORMAT.getBytes(StandardCharsets.UTF_8))), format);
        report.setCompiledFormat(format.toByteArray());
        // As for exports, csv is used when outputFormat is absent, lower-cased with Locale.ROOT.
        String type = String.valueOf(parameters.getOrDefault("outputFormat", "csv")).toLowerCase(Locale.ROOT);
        return host.runTool(toolClass, report, parameters, null, "report." + type).getResultFile();
    }

    /**
     * Builds the bean of an import, export or procedure tool with the person definition.
     */
    private static Tool definition(Host host, String name) {
        ImportExportDefinition definition = new ImportExportDefinition(host.getPersistenceKey());
        // The ID is the name with spaces turned to hyphens and upper-cased: "Person import"
        // becomes "PERSON-IMPORT".
        definition.setId(name.replace(' ', '-').toUpperCase(Locale.ROOT));
        definition.setName(name);
        definition.setDefinition(PERSON_DEFINITION);
        return definition;
    }

    /**
     * Returns a report text field showing a field.
     */
    private static String textField(int x, String field) {
        // Each field is 180 wide at x 0, 180 or 360, so the three fill the 540 page width exactly.
        // The height of 20 matches the band.
        return "<textField><reportElement x=\"" + x + "\" y=\"0\" width=\"180\" height=\"20\"/>"
                + "<textFieldExpression><![CDATA[$F{" + field + "}]]></textFieldExpression></textField>";
    }

    /**
     * Saves the person of a row of first name, last name and e-mail: the stored person with that
     * e-mail, or a new one. A row without a last name is an error.
     *
     * @param broker the tool's broker
     * @param row the row's values
     * @param rowNumber the row's number
     * @throws ImportException when the last name is empty
     */
    static void savePerson(X2Broker broker, List<String> row, int rowNumber) throws ImportException {
        // Values come as first name, last name, e-mail, unlike the definition's order. A row with
        // fewer than three values fails like an empty last name, and the size check comes first so
        // get(1) cannot run past the end.
        if (row.size() < 3 || row.get(1).trim().isEmpty()) {
            // The row number becomes the row ID as text.
            throw new ImportException(String.valueOf(rowNumber), "The last name is empty.",
                    "Persons without a last name were not imported.", null);
        }
        X2Criteria criteria = new X2Criteria();
        criteria.addEqualTo("email01", row.get(2));
        // A blank e-mail skips the lookup, so such rows always make a new person instead of
        // matching another one without e-mail. The lookup itself compares the untrimmed value.
        Person person = row.get(2).trim().isEmpty() ? null
                : (Person) broker.getBeanByQuery(new BeanQuery(Person.class, criteria));
        if (person == null) {
            person = (Person) X2BaseBean.newInstance(Person.class, broker.getPersistenceKey());
        }
        // Values are stored as read, untrimmed, and a matched person is overwritten field by
        // field.
        person.setFirstName(row.get(0));
        person.setLastName(row.get(1));
        person.setEmail01(row.get(2));
        broker.saveBean(person);
    }

    /**
     * Returns the stored persons as rows of last name, first name and e-mail.
     *
     * @param broker X2Broker
     * @return ReportDataGrid
     */
    static ReportDataGrid personGrid(X2Broker broker) {
        ReportDataGrid grid = new ReportDataGrid();
        // One grid row per stored person. The keys match the report fields and the header
        // EmailPersons writes.
        for (Object bean : broker.getCollectionByQuery(new BeanQuery(Person.class, new X2Criteria()))) {
            Person person = (Person) bean;
            grid.append();
            grid.set("lastName", person.getLastName());
            grid.set("firstName", person.getFirstName());
            grid.set("email01", person.getEmail01());
        }
        return grid;
    }

    /**
     * T1: imports persons from a CSV or Excel file with a header row.
     */
    public static class PersonImport extends ImportJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#importRecord(java.util.List, int)
         */
        @Override
        public void importRecord(List<String> row, int rowNumber) throws Exception {
            // All three T1 tools share savePerson, so column order and the e-mail match are the
            // same for each.
            savePerson(getBroker(), row, rowNumber);
        }
    }

    /**
     * T1: imports persons from a text file with a header row.
     */
    public static class PersonTextImport extends TextImportJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#getFieldCount()
         */
        @Override
        protected int getFieldCount() {
            // Three values per record, the number savePerson reads.
            return 3;
        }

        /**
         * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#importRecord(java.util.List, int)
         */
        @Override
        public void importRecord(List<String> row, int rowNumber) throws Exception {
            savePerson(getBroker(), row, rowNumber);
        }
    }

    /**
     * T1: imports persons from an Excel file with a header row.
     */
    public static class PersonXlsImport extends XlsImportJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.cub.AbstractImportJavaSourceCub#importRecord(java.util.List, int)
         */
        @Override
        public void importRecord(List<String> row, int rowNumber) throws Exception {
            savePerson(getBroker(), row, rowNumber);
        }
    }

    /**
     * T2: exports the stored persons.
     */
    public static class PersonExport extends ExportJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#gatherData()
         */
        @Override
        protected DataGrid gatherData() {
            return personGrid(getBroker());
        }
    }

    /**
     * T3: upper-cases the last name of each stored person.
     */
    public static class UpperCaseLastNames extends ProcedureJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.procedures.ProcedureJavaSource#execute()
         */
        @Override
        protected void execute() {
            for (Object bean : getBroker().getCollectionByQuery(new BeanQuery(Person.class, new X2Criteria()))) {
                Person person = (Person) bean;
                String lastName = person.getLastName();
                // Blank last names are logged and not saved; only changed persons are saved.
                if (lastName == null || lastName.trim().isEmpty()) {
                    logMessage(person.getOid() + " (" + person.getFirstName() + ") has no last name; left as is");
                } else {
                    // Locale.ROOT keeps upper-casing the same whatever the default locale.
                    person.setLastName(lastName.toUpperCase(Locale.ROOT));
                    getBroker().saveBean(person);
                    logMessage(lastName + " -> " + person.getLastName());
                }
            }
        }
    }

    /**
     * T4: a report of the stored persons.
     */
    public static class PersonReport extends ReportJavaSourceNetCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet#gatherData()
         */
        @Override
        protected Object gatherData() {
            return personGrid(getBroker());
        }
    }

    /**
     * T4: a data grid report of the stored persons.
     */
    public static class PersonGridReport extends ReportDataGridJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.ReportDataGridJavaSource#gatherData()
         */
        @Override
        protected ReportDataGrid gatherData() {
            return personGrid(getBroker());
        }
    }

    /**
     * T4: a grade report listing the stored persons.
     */
    public static class PersonGradeReport extends GradeReportJavaSourceCub {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet#gatherData()
         */
        @Override
        protected Object gatherData() {
            return personGrid(getBroker());
        }
    }

    /**
     * T6: e-mails the stored persons as a CSV attachment to the <code>emailRecipients</code>.
     */
    public static class EmailPersons extends ProcedureJavaSource {
        private static final long serialVersionUID = 1L;

        private String m_ownerOid;
        private int m_ownerType;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
         */
        @Override
        protected void saveState(UserDataContainer userData) {
            // The owner is kept so that execute can pass it to helper.run.
            m_ownerOid = userData.getCurrentOwnerOid();
            m_ownerType = userData.getCurrentOwnerType();
        }

        /**
         * @see com.lanvalix.fsc.core.k12.tools.procedures.ProcedureJavaSource#execute()
         */
        @Override
        protected void execute() {
            EmailReportHelper helper = new EmailReportHelper((String) getParameter("emailRecipients"),
                    "persons.csv", false, "Persons") {
                @Override
                protected void write(OutputStream out) {
                    // Autoflush makes each println reach out. The stream is not closed, since that
                    // would close out, which the helper passed in.
                    PrintStream print = new PrintStream(out, true);
                    print.println("lastName,firstName,email01");
                    for (Map<String, Object> row : personGrid(getBroker()).getRows()) {
                        print.println(row.get("lastName") + "," + row.get("firstName") + "," + row.get("email01"));
                    }
                }
            };
            // Malformed addresses are logged before sending.
            for (String recipient : helper.getMalformedRecipients()) {
                logMessage("The e-mail address \"" + recipient + "\" is invalid.");
            }
            // run returns an error text, or null when the e-mail was sent.
            String error = helper.run(getJob(), getOrganization(), m_ownerOid, m_ownerType, getUser());
            if (error != null) {
                logMessage("The e-mail was not sent: " + error);
            }
            // Recipients are listed only after a send without error.
            for (String recipient : error == null ? helper.getRecipients() : List.<String>of()) {
                logMessage("Sent to " + recipient);
            }
        }
    }

    /**
     * T7: imports persons from a CSV or Excel file with a header row.
     */
    public static class PersonArborImport extends ImportArbor {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.reports.ImportArbor#importRow(com.lanvalix.cust.io.OperationContext, java.util.Map)
         */
        @Override
        protected void importRow(OperationContext context, Map row) throws Exception {
            // Keys are the header's column names, and the row ID comes from
            // MapImporter.KEY_ROW_ID.
            String lastName = (String) row.get("lastName");
            if (lastName == null || lastName.trim().isEmpty()) {
                throw new ImportException(MapImporter.KEY_ROW_ID.get(row), "The last name is empty.",
                        "Persons without a last name were not imported.", null);
            }
            // Unlike savePerson, there is no lookup by e-mail: each row makes a new person, saved
            // through the save broker.
            Person person = (Person) X2BaseBean.newInstance(Person.class, getBroker().getPersistenceKey());
            person.setFirstName((String) row.get("firstName"));
            person.setLastName(lastName);
            person.setEmail01((String) row.get("email01"));
            getSaveBroker().saveBean(person);
        }
    }

    /**
     * T8: exports the stored persons.
     */
    public static class PersonArborExport extends ExportArbor {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.reports.ExportArbor#gatherData()
         */
        @Override
        protected DataGrid gatherData() {
            return personGrid(getBroker());
        }
    }

    /**
     * T9: a report of the stored persons (as JSON with <code>outputFormat=json</code>).
     */
    public static class PersonArborReport extends ReportArbor {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.fsc.core.k12.tools.reports.ReportJavaSourceNet#gatherData()
         */
        @Override
        protected Object gatherData() {
            return personGrid(getBroker());
        }
    }

    /**
     * T10: imports persons from a CSV whose header row names the definition's columns, in any
     * order.
     */
    public static class PersonColumnNameImport extends XmlColumnNameImport {
        private static final long serialVersionUID = 1L;

        /**
         * @see com.lanvalix.cust.reports.XmlColumnNameImport#doImportRecord(java.util.List, int)
         */
        @Override
        protected void doImportRecord(List record, int lineNumber) {
            if (lineNumber == 1) {
                return;
            }
            Person person = (Person) X2BaseBean.newInstance(Person.class, getBroker().getPersistenceKey());
            // Fields come in definition order (lastName, firstName, email01), and record value i
            // goes to field i, so the record needs a value for each field.
            List<ModelProperty> fields = getXmlManager().getDirectFields();
            for (int i = 0; i < fields.size(); i++) {
                person.setFieldValueByBeanPath(fields.get(i).toString(), record.get(i));
            }
            // Blank last names are logged and counted as skipped. Only the rest are saved and
            // counted as inserts.
            if (person.getLastName() == null || person.getLastName().trim().isEmpty()) {
                logInvalidRecord(lineNumber, "The last name is empty", null);
                incrementSkipCount();
            } else {
                getBroker().saveBean(person);
                incrementInsertCount();
            }
        }
    }
}
