/*
 * Generates a bounded, repeatable stream of SisPerson beans with random names, gender, birth date,
 * ethnicity flag and email, plus small command-line helpers that dump such people as CSV or as a
 * mailing list. The name lists are loaded once, when the class loads, from a CSV resource, and
 * each next call draws from them with the instance's seeded Random. The position counter decides
 * whether a person is staff, student or neither and sets the age range, so roles repeat in a fixed
 * cycle of five. Each helper loops hasNext and next and writes or prints selected fields.
 */
package com.lanvalix.cust.generator;

import com.lanvalix.cust.io.exporter.CsvRowExporter;
import com.lanvalix.cust.io.exporter.RowExporter;
import com.lanvalix.cust.io.importer.CsvRowImporter;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.x2dev.sis.model.beans.SisPerson;
import com.x2dev.utils.types.PlainDate;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Iterator of randomly generated people for test purposes.
 *
 */
public class PersonGenerator implements Iterator<SisPerson> {

    /**
     * Writes 10000 generated people to a CSV file in the working directory, one row each with
     * last, first and middle name, birth date and email, then prints the file's path.
     */
    public static void main(String[] args) throws Exception {
        File file = new File("Sample Names.csv");
        try (CsvRowExporter exporter = new CsvRowExporter(file)) {
            PersonGenerator pg = new PersonGenerator(10000, null);

            RowExporter.CellGroup group = new RowExporter.CellGroup(null, null, null, "Last Name", "First Name",
                    "Middle Name", "Dob", "Email");

            while (pg.hasNext()) {
                SisPerson person = pg.next();
                String[] cells = new String[] {person.getLastName(),
                        person.getFirstName(),
                        person.getMiddleName(),
                        person.getDob().toString(),
                        person.getEmail01()};

                exporter.writeStrings(group, cells);
            }
        }

        System.out.println("Wrote: " + file.getAbsolutePath());
    }

    /**
     * Creates the canvas users.
     *
     * @param seed long
     */
    protected static void createCanvasUsers(long seed) {
        PersonGenerator pg = new PersonGenerator(30, seed, null);

        StringBuffer sb = new StringBuffer();

        int ctr = 0;
        while (pg.hasNext()) {
            SisPerson person = pg.next();

            sb.append("\"" + person.getLastName() + ", " + person.getFirstName() + "\" <email" + (++ctr) + "@nowhere.com>,");
            sb.append(" ");
        }

        System.out.println(sb.toString().trim());
    }

    /**
     * Creates the schoology users.
     *
     * @throws Exception exception
     */
    protected static void createSchoologyUsers() throws Exception {
        File file = new File("Sample Names.csv");
        try (CsvRowExporter exporter = new CsvRowExporter(file)) {
            PersonGenerator pg = new PersonGenerator(10000, null);

            RowExporter.CellGroup group = new RowExporter.CellGroup(null, null, null, "Last Name", "First Name", "Middle Name", "Username", "Email", "Mass Unique ID",
                    "Role", "Building", "Gender", "Position", "YOG");

            int ctr = 0;
            while (pg.hasNext()) {
                SisPerson person = pg.next();

                // ctr starts at 1 while the generator's own counter starts at 0, so the first
                // person, generated as staff, becomes user1 and, being odd, gets the Admin role.
                String userName = "user" + (++ctr);
                String email = "email" + (ctr) + "@nowhere.com";
                String uniqueID = "id" + ctr;

                String role = "Student";
                String position = "";
                String yog = "";

                // Students get a year of graduation 18 years after their birth year; for example,
                // a birth year of 2010 gives 2028.
                if (person.getStudentIndicator()) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(person.getDob().getTime());
                    int bornIn = cal.get(GregorianCalendar.YEAR);
                    yog = Integer.toString(bornIn + 18);
                } else if (person.getStaffIndicator()) {
                    // Staff alternate by row number between Teacher and Admin; people with neither
                    // indicator set become Parent.
                    if (ctr % 2 == 0) {
                        role = "Teacher";
                        position = "Teaching Assistant";
                    } else {
                        role = "Admin";
                        position = "Counselor";
                    }
                } else {
                    // Contact
                    role = "Parent";
                }

                exporter.writeStrings(group, new String[] {person.getLastName(),
                        person.getFirstName(),
                        person.getMiddleName(),
                        userName,
                        email,
                        uniqueID,
                        role,
                        "Hillcrest",
                        person.getGenderCode(),
                        position,
                        yog});
            }
        }

        System.out.println("Wrote: " + file.getAbsolutePath());
    }

    static List<String> maleNames = new ArrayList<>();
    static List<String> femaleNames = new ArrayList<>();
    static List<String> lastNames = new ArrayList<>();

    static {
        // The resource is resolved relative to this class's package. Any read or parse failure is
        // rethrown unchecked, so the class fails to initialize and cannot be used.
        try (InputStream in = PersonGenerator.class.getResource("resources/names.csv").openStream()) {
            try (CsvRowImporter importer = new CsvRowImporter(in)) {
                List<String> row = new ArrayList<>();
                // The first row is a header; each later row gives a male first name, a female
                // first name and a last name in columns 0 to 2.
                importer.nextRow(row); // skip the header row

                while (importer.nextRow(row)) {
                    maleNames.add(row.get(0));
                    femaleNames.add(row.get(1));
                    // Last names keep their first character and lowercase the rest, so an
                    // all-capitals entry comes out capitalized.
                    lastNames.add(row.get(2).substring(0, 1) + row.get(2).toLowerCase().substring(1));
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    protected int m_limit;
    protected int m_ctr = 0;
    protected BeanManager.PersistenceKey m_persistenceKey;
    private Random random;

    /**
     * Instantiates a new person generator.
     *
     * @param limit int
     * @param persistenceKey PersistenceKey
     */
    public PersonGenerator(int limit, BeanManager.PersistenceKey persistenceKey) {
        // Seed 0 makes the output repeat from run to run.
        this(limit, 0, persistenceKey);
    }

    /**
     * Instantiates a new person generator.
     *
     * @param limit int
     * @param randomSeed long
     * @param persistenceKey PersistenceKey
     */
    public PersonGenerator(int limit, long randomSeed, BeanManager.PersistenceKey persistenceKey) {
        m_limit = limit;
        m_persistenceKey = persistenceKey;
        random = new Random(randomSeed);
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return m_ctr < m_limit;
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public SisPerson next() {
        SisPerson returnValue = new SisPerson(m_persistenceKey);

        // Set gender, first and middle names.
        if (random.nextBoolean()) {
            returnValue.setGenderCode("M");

            returnValue.setFirstName(maleNames.get(random.nextInt(maleNames.size())));
            returnValue.setMiddleName(maleNames.get(random.nextInt(maleNames.size())));
        } else {
            returnValue.setGenderCode("F");

            returnValue.setFirstName(femaleNames.get(random.nextInt(femaleNames.size())));
            returnValue.setMiddleName(femaleNames.get(random.nextInt(femaleNames.size())));
        }

        // Set student or staff, and determine age.
        long yearOffset;
        // The position in the cycle of five sets the role: 0 is staff, 1 and 2 are students, 3 and
        // 4 get neither indicator. Staff and others are 19 to 35 years back (19 + ctr mod 17),
        // students 5 to 17 (5 + ctr mod 13); for ctr 7, 7 mod 5 is 2, a student, and 7 mod 13
        // gives an offset of 12.
        if (m_ctr % 5 == 0) {
            // We are staff.
            returnValue.setStaffIndicator(true);
            returnValue.setStudentIndicator(false);
            yearOffset = (19 + (m_ctr % (36 - 19)));
        } else if (m_ctr % 5 < 3) {
            // We are a student
            returnValue.setStaffIndicator(false);
            returnValue.setStudentIndicator(true);
            yearOffset = (5 + (m_ctr % (18 - 5)));
        } else {
            // We are an adult
            yearOffset = (19 + (m_ctr % (36 - 19)));
        }

        returnValue.setLastName(lastNames.get(random.nextInt(lastNames.size())));
        // The birth date is now minus the offset in 365-day years, plus a random fraction of one
        // such year, so an offset of 12 puts it between 12 and 11 years ago. yearOffset is a long,
        // so the product is computed in long arithmetic.
        PlainDate dob = new PlainDate(System.currentTimeMillis() - (yearOffset * 1000 * 60 * 60 * 24 * 365)
                + (long) (60D * 60 * 24 * 365 * 1000 * random.nextDouble()));
        returnValue.setDob(dob);
        // Every third person, starting with the first, is flagged Hispanic/Latino.
        returnValue.setHispanicLatinoIndicator((m_ctr % 3 == 0));
        // The email is the first initial plus the last name, all lowercase, so different people
        // can share an address.
        returnValue.setEmail01((returnValue.getFirstName().charAt(0) + returnValue.getLastName() + "@email.com").toLowerCase());

        // Incremented last because the role, age and flag rules above read the zero-based position
        // of the person being built.
        m_ctr++;
        return returnValue;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        // Generated people cannot be removed.
        throw new UnsupportedOperationException();
    }
}
