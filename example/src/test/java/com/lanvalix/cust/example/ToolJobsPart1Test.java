/*
 * Runs each of the first ten tool jobs end to end through a Host. Each test writes its input under
 * a JUnit temporary folder, looks the job up in Host.JOBS by key, runs it with string parameters
 * and reads the returned file as UTF-8 text. Assertions then check that text together with the
 * persons the host holds afterwards, the UserToolDetail records in its broker, or the message
 * folders left in an outbox. The outbox path is published through the cust.outbox system property.
 * setUp must run before every job, and tests that cover several jobs call it again so each job
 * starts on a fresh host and outbox.
 */
package com.lanvalix.cust.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.UserToolDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs T1 to T10 on a small persons file with one row lacking its last name.
 */
public class ToolJobsPart1Test {
    /**
     * Three data rows, of which only Grace's has an empty last name between two commas; counts
     * such as "1 row was imported with an error" rely on there being exactly one such row.
     */
    private static final String PERSONS = "firstName,lastName,email01\nAda,Lovelace,ada@example.org\n"
            + "Alan,Turing,alan@example.org\nGrace,,grace@example.org\n";

    /**
     * Gives each test a new root folder that is deleted afterwards, so input files, host folders
     * and outboxes never carry over between tests.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private Host m_host;
    private File m_persons;
    private File m_outbox;

    @Before
    public void setUp() throws Exception {
        // A new Host over a new folder on every call; this is why the multi-job loops call setUp
        // again, to drop the persons the previous job saved.
        m_host = new Host(m_folder.newFolder());
        m_persons = write("persons.csv", PERSONS);
        m_outbox = m_folder.newFolder();
        // The outbox is a JVM-wide system property, so every setUp replaces it; after t2's second
        // setUp the outbox holds only the T2-xml message, hence the count of 1.
        System.setProperty("cust.outbox", m_outbox.getPath());
    }

    /**
     * Writes the text as UTF-8 under the temporary root, replacing any file of that name, and
     * returns it as job input.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(m_folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Each parameter is split at its first '=', so "emailRecipients=a;b" gives the key
     * emailRecipients and the value "a;b", and a value may itself contain '='. A string without
     * '=' makes indexOf return -1 and substring throw, and a repeated key keeps only its last
     * value.
     */
    private String run(String job, File input, String... parameters) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (String parameter : parameters) {
            map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
        File result = Host.JOBS.get(job).run(m_host, input, map);
        return new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Keeps the order in which getPersons returns the persons, so list equality below also checks
     * that order.
     */
    private List<String> lastNames() {
        List<String> names = new ArrayList<>();
        for (Person person : m_host.getPersons()) {
            names.add(person.getLastName());
        }
        return names;
    }

    @Test
    public void t1ImportsGoodRowsAndReportsTheMissingLastName() throws Exception {
        // The default and text variants of T1 both run on the same file; calling setUp inside the
        // loop keeps the second job from seeing the two persons the first one saved.
        for (String job : new String[] {"T1", "T1-text"}) {
            setUp();
            String page = run(job, m_persons, "saveBehavior=SAVE_ALWAYS");
            assertEquals(job, List.of("Lovelace", "Turing"), lastNames());
            assertTrue(job, page.contains("1 row was imported with an error."));
            assertTrue(job, page.contains("Persons without a last name were not imported."));
        }
    }

    @Test
    public void t1KeepsEachPersonWithoutAnEmail() throws Exception {
        // Both rows end with an empty email column; they must both import, which shows that a
        // missing email alone does not reject a row, unlike a missing last name.
        run("T1", write("no-email.csv", "firstName,lastName,email01\nAda,Lovelace,\nAlan,Turing,\n"),
                "saveBehavior=SAVE_ALWAYS");
        assertEquals(List.of("Lovelace", "Turing"), lastNames());
    }

    @Test
    public void t1ReportsTheRowsLeftOutOfAFullErrorTable() throws Exception {
        // Appending Edsger makes two rows without a last name; with the error table limited to one
        // row, one of them is left out, and the page must say so.
        File file = write("persons2.csv", PERSONS + "Edsger,,edsger@example.org\n");
        String page = run("T1", file, "errorsAndWarningsTableLimit=1");
        assertTrue(page.contains("so there is 1 row with problems that I did <em>not</em> include in this table."));
    }

    @Test
    public void t1SaveNeverLeavesTheBrokerEmpty() throws Exception {
        // With SAVE_NEVER the page must announce preview-only mode and the host must still hold no
        // persons.
        String page = run("T1", m_persons, "saveBehavior=SAVE_NEVER", "tabsInOutput=false");
        assertEquals(0, m_host.getPersons().size());
        assertTrue(page.contains("preview-only mode"));
    }

    @Test
    public void t1ImportsAnXlsxSheet() throws Exception {
        File xlsx = new File(m_folder.getRoot(), "persons.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            XSSFSheet sheet = workbook.createSheet("Persons");
            // Each CSV line is appended as the next sheet row at the current physical row count: 0
            // for the header, then 1, 2 and 3.
            for (String line : PERSONS.split("\n")) {
                XSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                // The -1 limit keeps trailing empty fields, so every line yields one cell per
                // column even when its last fields are blank.
                String[] values = line.split(",", -1);
                for (int i = 0; i < values.length; i++) {
                    row.createCell(i).setCellValue(values[i]);
                }
            }
            workbook.write(out);
        }
        // No parameters are given, so the job's default save behavior must still store the two
        // valid rows.
        String page = run("T1-xls", xlsx);
        assertEquals(List.of("Lovelace", "Turing"), lastNames());
        assertTrue(page.contains("The last name is empty."));
    }

    @Test
    public void t1XmlDefinitionWithZeroErrorsSavesNothingOnAnError() throws Exception {
        // There is no header and the last name comes first; only the third row, with its repeated
        // last name, is expected to fail.
        File file = write("persons.txt", "Lovelace,Ada,ada@example.org\nTuring,Alan,alan@example.org\n"
                + "HopperHopperHopperHopperHopperHopperHopperHopperHopper,Grace,grace@example.org\n");
        // SAVE_ZERO_ERRORS saves nothing once any row fails, so the host stays empty even though
        // the page counts two clean rows.
        String page = run("T1-xml", file, "saveBehavior=SAVE_ZERO_ERRORS");
        assertEquals(0, m_host.getPersons().size());
        assertTrue(page.contains("2 rows were imported without any warnings or errors."));
        assertTrue(page.contains("not saved to the database because errors were detected"));
    }

    @Test
    public void t2ExportsThePersonsAndMailsTheFile() throws Exception {
        String csv = run("T2", m_persons);
        // The header plus all three input rows, Grace's included, gives 4 lines; splitting on an
        // optional CR accepts either line ending.
        assertEquals("lastName,firstName,email01", csv.split("\r?\n")[0]);
        assertEquals(4, csv.split("\r?\n").length);
        setUp();
        String json = run("T2-xml", m_persons, "exportFileType=json", "emailRecipients=boss@example.org");
        // Splitting on the quoted key gives one more piece than the key occurs, so 4 pieces mean
        // three person objects.
        assertEquals(4, json.split("\"lastName\"").length);
        File[] messages = m_outbox.listFiles();
        assertEquals(1, messages.length);
        // Each sent message is a folder holding message.txt, which must name the recipient and
        // list the attachment.
        String message = new String(Files.readAllBytes(new File(messages[0], "message.txt").toPath()));
        assertTrue(message.contains("To: boss@example.org") && message.contains("Attachment: export"));
    }

    @Test
    public void t3UpperCasesLastNamesUnlessSaveNever() throws Exception {
        // In preview mode the page shows the planned change, but the stored names stay as
        // imported; the empty last name stays empty in both modes.
        String page = run("T3", m_persons, "saveBehavior=SAVE_NEVER");
        assertEquals(List.of("Lovelace", "Turing", ""), lastNames());
        assertTrue(page.contains("Lovelace -&gt; LOVELACE") || page.contains("Lovelace -> LOVELACE"));
        setUp();
        page = run("T3", m_persons);
        assertEquals(List.of("LOVELACE", "TURING", ""), lastNames());
        assertTrue(page.contains("has no last name"));
    }

    @Test
    public void t4ReportsListThePersons() throws Exception {
        // All three report variants must produce the same rows; trim drops the final newline, and
        // removing CR makes the comparison independent of line endings.
        for (String job : new String[] {"T4", "T4-grid", "T4-grade"}) {
            setUp();
            String csv = run(job, m_persons);
            assertEquals(job, "Lovelace,Ada,ada@example.org\nTuring,Alan,alan@example.org\n,Grace,grace@example.org",
                    csv.trim().replace("\r", ""));
        }
    }

    @Test
    public void t5SavesTheToolLogAndAuditsQueries() throws Exception {
        String page = run("T5", m_persons);
        // An empty X2Criteria is used to collect the UserToolDetail records the job left in the
        // broker.
        Collection<?> details = m_host.getBroker().getCollectionByQuery(
                new BeanQuery(UserToolDetail.class, new X2Criteria()));
        TreeSet<String> titles = new TreeSet<>();
        for (Object detail : details) {
            // Splitting with limit 2 keeps just the first line of each message as its title; the
            // TreeSet removes duplicates and sorts the titles, so failure messages are stable.
            titles.add(((UserToolDetail) detail).getMessage().split("\n", 2)[0]);
        }
        assertTrue(titles.toString(), titles.contains("Query Result Detail Log (2 rows)"));
        assertTrue(titles.toString(), titles.contains("Summary Log") && titles.contains("New Records"));
        assertTrue(page.contains("2 queries were issued.") && page.contains("Profiler Results"));
    }

    @Test
    public void t6MailsThePersonsAndReportsAMalformedRecipient() throws Exception {
        // Recipients are separated by ';'; the malformed second entry must be reported while the
        // valid first one is still sent.
        String result = run("T6", m_persons, "emailRecipients=boss@example.org;not-an-address");
        assertTrue(result.contains("\"not-an-address\" is invalid") && result.contains("Sent to boss@example.org"));
        File message = m_outbox.listFiles()[0];
        // The attachment is picked by its .csv suffix, and the first match is taken.
        File attachment = message.listFiles((dir, name) -> name.endsWith(".csv"))[0];
        assertTrue(new String(Files.readAllBytes(attachment.toPath())).contains("Turing,Alan,alan@example.org"));
    }

    @Test
    public void t7ArborImportSavesGoodRows() throws Exception {
        String page = run("T7", m_persons);
        assertEquals(List.of("Lovelace", "Turing"), lastNames());
        assertTrue(page.contains("I saved these changes") && page.contains("1 row was imported with an error."));
    }

    @Test
    public void t8ArborExportWritesCsvAndHtml() throws Exception {
        assertEquals(4, run("T8", m_persons).split("\r?\n").length);
        setUp();
        // The HTML export must include a person's email, and the run must also leave download.xls
        // in the host's output folder.
        assertTrue(run("T8", m_persons, "exportFileType=html").contains("alan@example.org"));
        assertTrue(new File(m_host.getOutputFolder(), "download.xls").isFile());
    }

    @Test
    public void t9ArborReportWritesJson() throws Exception {
        String json = run("T9", m_persons, "outputFormat=json");
        // Four pieces around the quoted key mean three objects; the literal ": " spacing also
        // fixes the JSON layout.
        assertEquals(4, json.split("\"firstName\"").length);
        assertTrue(json.contains("\"lastName\": \"Turing\""));
    }

    @Test
    public void t10ImportsByTheHeaderRowsColumnNames() throws Exception {
        // The job maps columns by the header names; Grace's row has no last name and must be
        // counted as skipped.
        String result = run("T10", m_persons);
        List<String> names = new ArrayList<>();
        for (Person person : m_host.getPersons()) {
            names.add(person.getFirstName() + " " + person.getLastName() + " " + person.getEmail01());
        }
        assertEquals(List.of("Ada Lovelace ada@example.org", "Alan Turing alan@example.org"), names);
        assertTrue(result.contains("Records skipped: 1"));
    }
}
