/*
 * Exercises jobs T10's successors T11 to T20, plus some helpers those jobs use. Each test starts
 * from a fresh Host over an "out" temporary folder and an empty parameter map, which the test
 * fills before calling run. Inputs are built on the fly as CSV text, small PDFs made with the
 * com.lowagie classes, or folders of files. Results are checked by reading the returned file as
 * text, counting PDF pages, or listing zip entry names in stored order. A few tests skip Host.JOBS
 * and drive JasperDataPublisher, RowResult iterators and PerformanceTimer directly.
 */
package com.lanvalix.cust.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.debug.PerformanceTimer;
import com.lanvalix.cust.tools.JasperDataPublisher;
import com.lanvalix.cust.tools.RowResult;
import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs T11 to T20 on small inputs.
 */
public class ToolJobsPart2Test {
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private Host m_host;
    /**
     * Passed to every run call in a test; setUp replaces it, so one test's parameters never reach
     * another.
     */
    private Map<String, Object> m_parameters;

    @Before
    public void setUp() throws Exception {
        m_host = new Host(m_temp.newFolder("out"));
        m_parameters = new HashMap<>();
    }

    private File run(String job, File input) throws Exception {
        return Host.JOBS.get(job).run(m_host, input, m_parameters);
    }

    private File file(String name, String content) throws Exception {
        File file = new File(m_temp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Adds one paragraph per string, calling newPage before each; on a freshly opened, still empty
     * document the first newPage adds no blank page. So pdf(name, "A") has one page, which the
     * total of 3 in t14 depends on.
     */
    private File pdf(String name, String... pages) throws Exception {
        File file = new File(m_temp.getRoot(), name);
        Document document = new Document();
        // Nothing is complete in the file until document.close below finishes it.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (String page : pages) {
            document.newPage();
            document.add(new Paragraph(page));
        }
        document.close();
        return file;
    }

    /**
     * The reader is closed in finally, so its file handle is released even if counting fails.
     */
    private static int pages(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    /**
     * Names come back in the order they are stored in the zip, so list assertions on them also
     * check the entry order.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Three rows over two schools, West once and East twice; T13 lists West first, following input
     * order, while T15-zip lists East first.
     */
    private File schools() throws Exception {
        return file("schools.csv", "school,firstName,lastName\nWest,Tom,Smith\nEast,Jane,Doe\nEast,Ann,Lee\n");
    }

    @Test
    public void t11ImportsQuotedValuesAndReportsTheBrokenLine() throws Exception {
        File result = run("T11", file("in.csv", "firstName,lastName\nJane,\"Doe, Jr.\"\n\"Tom \"\"TJ\"\"\",Smith\n"
                + "Ann,\"Lee\nBob,Brown\n"));
        List<String> names = new ArrayList<>();
        for (Person person : m_host.getPersons()) {
            names.add(person.getFirstName() + " " + person.getLastName());
        }
        assertEquals(Arrays.asList("Jane Doe, Jr.", "Tom \"TJ\" Smith", "Bob Brown"), names);
        String report = text(result);
        assertTrue(report, report.contains("Records imported: 3") && report.contains("Line 4: "));
    }

    @Test
    public void t12ZipsTheMatchingFiles() throws Exception {
        File folder = m_temp.newFolder("files");
        Files.write(new File(folder, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "c.html").toPath(), "<p>".getBytes(StandardCharsets.UTF_8));
        // These name the bean column holding the file content and a filename pattern: "%.txt"
        // selects a.txt and b.txt but not c.html. entryFileExt is appended to each entry name,
        // giving a.txt.bak.
        m_parameters.put("column", "com.lanvalix.fsc.core.k12.beans.FolderFile#file");
        m_parameters.put("searchColumn", "filename");
        m_parameters.put("searchPhrase", "%.txt");
        m_parameters.put("entryFileExt", "bak");
        File zip = run("T12", folder);
        assertEquals(Arrays.asList("a.txt.bak", "b.txt.bak"), entries(zip));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals("alpha", new String(zipFile.getInputStream(zipFile.getEntry("a.txt.bak")).readAllBytes(),
                    StandardCharsets.UTF_8));
        }
    }

    @Test
    public void t13WritesOneCsvPerSchool() throws Exception {
        File zip = run("T13", schools());
        assertEquals(Arrays.asList("West.csv", "East.csv"), entries(zip));
        try (ZipFile zipFile = new ZipFile(zip)) {
            String east = new String(zipFile.getInputStream(zipFile.getEntry("East.csv")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // East.csv holds a header plus Jane and Ann, so it has 3 lines.
            assertEquals(3, east.trim().split("\r?\n").length);
        }
    }

    @Test
    public void t13MergesTheSchoolsPdfs() throws Exception {
        // each school's report: a title page and a page of persons
        assertEquals(4, pages(run("T13-pdf", schools())));
    }

    @Test
    public void t14ConcatenatesAndSplits() throws Exception {
        File folder = m_temp.newFolder("pdfs");
        pdf("pdfs/a.pdf", "A");
        pdf("pdfs/b.pdf", "Page one", "Page two");
        // a.pdf has one page and b.pdf has two, so the concatenation has 3.
        assertEquals(3, pages(run("T14", folder)));

        // The split writes page_N.pdf and page_N.txt into the returned folder, numbering from 1,
        // so page_2 is b.pdf's second page.
        File pagesFolder = run("T14-split", new File(folder, "b.pdf"));
        assertEquals(1, pages(new File(pagesFolder, "page_2.pdf")));
        assertEquals("Page two", text(new File(pagesFolder, "page_2.txt")).trim());
    }

    @Test
    public void t15PublishesOneZipEntryPerSchool() throws Exception {
        assertEquals(Arrays.asList("East.csv", "West.csv"), entries(run("T15-zip", schools())));
    }

    @Test
    public void t15SelectsPagesWithoutTheTitlePage() throws Exception {
        // Two schools with their title pages left out leave one persons page each, 2 in all.
        assertEquals(2, pages(run("T15-pages", schools())));
    }

    /**
     * The timeout makes the test fail, rather than hang, if publish keeps blocking after the
     * helper thread has died.
     */
    @Test(timeout = 20000)
    public void t15JasperStopsPublishingWhenTheReportCannotBeFilled() throws Exception {
        // Three arbitrary bytes are not a readable report, so filling fails; publish must then
        // throw IllegalStateException within the ten rows instead of accepting them all.
        JasperDataPublisher publisher = new JasperDataPublisher(new JasperDataPublisher.Configuration(
                new JasperDataPublisher.EngineVersion5(), new byte[] {1, 2, 3}, null,
                JasperDataPublisher.FILE_TYPE_PDF, null), new ByteArrayOutputStream(), 1);
        try {
            for (int i = 0; i < 10; i++) {
                publisher.publish(Collections.singletonMap("lastName", "Doe" + i));
            }
            fail("rows were taken although nothing fills the report");
        } catch (IllegalStateException expected) {
            // the helper thread failed to read the report
        }
    }

    @Test
    public void t16JoinsEachPersonsAddress() throws Exception {
        String result = text(run("T16", file("in.csv",
                "firstName,lastName,physicalAddress.addressLine01\nJane,Doe,12 Main St\nTom,Smith,\n")));
        assertTrue(result, result.contains("[Doe, Jane]\n") && result.contains("[Smith, Tom]\n"));
        // Jane's address must print as ADR followed by word characters and then her address line;
        // Smith has an empty address line, so his address prints as [].
        assertTrue(result, Pattern.compile("\\[Doe, Jane\\]: \\[ADR\\w+ 12 Main St\\]").matcher(result).find());
        assertTrue(result, result.contains("[Smith, Tom]: []"));
    }

    @Test
    public void t16ReadsOnlyAddressColumnsWithoutOrderOrCriteria() throws Exception {
        // Loads the persons and their addresses into the host first, so the iterator below has a
        // joined row to read.
        ToolJobsPart2.loadPersonsWithAddresses(m_host, file("in.csv",
                "firstName,lastName,physicalAddress.addressLine01\nJane,Doe,12 Main St\n"));
        BeanColumnPath line = BeanTablePath.getTable(Person.class).getTable("physicalAddress").getColumn("addressLine01");
        RowResult.IteratorBuilder<Person> builder = new RowResult.IteratorBuilder<>(m_host.getPersistenceKey(),
                Person.class);
        builder.addColumn(line);
        List<Object> values = new ArrayList<>();
        // The iterator is built with a null second argument and no order or criteria;
        // try-with-resources closes it, and it must yield exactly the one address line.
        try (RowResult.Iterator<Person> rows = builder.createIterator(m_host.getBroker(), null)) {
            while (rows.hasNext()) {
                values.add(rows.next().getValue(line));
            }
        }
        assertEquals(Arrays.asList("12 Main St"), values);
    }

    @Test
    public void t17KeepsTheSessionPreferenceAndRewritesTheDefault() throws Exception {
        // school takes its default from the session preference lastSchool, which must end up as
        // East. Only grade is listed in saveDefaults, so its default of 9 is rewritten to 10 in
        // the returned XML.
        m_parameters.put("school", "East");
        m_parameters.put("grade", "10");
        m_parameters.put("saveDefaults", "grade");
        String result = text(run("T17", file("input.xml", "<tool-input>"
                + "<input name=\"school\" default-value=\"sessionPref(lastSchool)\" default-value-source=\"session\"/>"
                + "<input name=\"grade\" default-value=\"9\"/></tool-input>")));
        assertTrue(result, result.contains("lastSchool=East"));
        assertTrue(result, result.contains("<input name=\"grade\" default-value=\"10\""));
    }

    @Test
    public void t18MonitorsForAFractionOfAMinute() throws Exception {
        // 0.01 minutes is 0.6 seconds; the job takes no input and must record at least 3 snapshots
        // in that span.
        m_parameters.put("minutes", "0.01");
        File zip = run("T18", null);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // Only the first zip entry is read, and it must contain an "N snapshots" count.
            ZipEntry entry = zipFile.entries().nextElement();
            String tree = new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("(\\d+) snapshots").matcher(tree);
            assertTrue(tree, matcher.find() && Integer.parseInt(matcher.group(1)) >= 3);
        }
    }

    @Test
    public void t18CountsEachFrameInTheSnapshotsItStoodIn() throws Exception {
        PerformanceTimer timer = new PerformanceTimer();
        // The observer thread is fetched after start and joined after stop, so all sampling has
        // finished before the data is read.
        timer.start(true);
        Thread observer = timer.getObserverThread();
        Thread.sleep(600);
        timer.stop();
        observer.join();
        // The root's frequency is taken as the total number of snapshots of this test thread.
        PerformanceTimer.StackTraceNode node = timer.getPerformanceData().get(Thread.currentThread()).getRoot();
        long snapshots = node.getFrequency();
        // Walks down the heaviest child at each level; the children's frequencies may never add up
        // to more than their parent's.
        while (!node.getChildren().isEmpty()) {
            PerformanceTimer.StackTraceNode heaviest = null;
            long sum = 0;
            for (PerformanceTimer.StackTraceNode child : node.getChildren()) {
                sum += child.getFrequency();
                heaviest = heaviest == null || child.getFrequency() > heaviest.getFrequency() ? child : heaviest;
            }
            assertTrue(node + " < " + sum, sum <= node.getFrequency());
            node = heaviest;
        }
        // The frame at the bottom of the heaviest path must appear in more than half of the
        // snapshots, because the thread spends the 600 ms in the sleep.
        assertTrue(node + " of " + snapshots, node.getFrequency() > snapshots / 2);
    }

    @Test
    public void t19DescribesThePersons() throws Exception {
        String table = text(run("T19", file("in.csv", "firstName,lastName\nJane,Doe\nTom,Smith\n")));
        // The table must have a LastName header, and each value cell must start with "| ".
        assertTrue(table, table.contains("LastName") && table.contains("| Doe ") && table.contains("| Smith "));
    }

    @Test
    public void t20GivesEachGeneratedPersonAnAddress() throws Exception {
        // Like every parameter, the count is a string; the job gets null input and generates the
        // persons itself.
        m_parameters.put("count", "3");
        run("T20", null);
        Collection<Person> persons = m_host.getPersons();
        assertEquals(3, persons.size());
        for (Person person : persons) {
            Address address = (Address) m_host.getBroker().getBeanByOid(Address.class, person.getPhysicalAddressOid());
            // Each generated address line must be a number, a space and some further text.
            assertTrue(address.getAddressLine01().matches("\\d+ .+"));
        }
    }
}
