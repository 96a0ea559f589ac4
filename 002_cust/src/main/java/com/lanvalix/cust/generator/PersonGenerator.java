/*
 * Generates a bounded run of sample person beans with random names, birth dates and roles, plus
 * static helpers that write such people to CSV or print them. The static initializer loads the
 * name pools once from a bundled names.csv. Each next() call draws first, middle and last names
 * from those pools with a seeded Random, while the call counter picks the person's role and age
 * band. Because m_ctr both limits hasNext() and sets the staff/student/adult pattern, the same
 * seed and call order give the same people, except for birth dates, which are counted back from
 * the current clock.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class PersonGenerator implements Iterator<SisPerson> {
	/**
	 * Writes 10000 people with seed 0 to "Sample Names.csv" in the working directory, one row each
	 * of last, first and middle name, birth date and email; try-with-resources closes the exporter
	 * before the path is printed.
	 */
	public static void main(String[] args) throws Exception {
		File file = new File("Sample Names.csv");

		try (CsvRowExporter exporter = new CsvRowExporter(file);){
			PersonGenerator pg = new PersonGenerator(10000, null);
			RowExporter.CellGroup cellGroup = new RowExporter.CellGroup(null, null, null, "Last Name",
					"First Name", "Middle Name", "Dob", "Email");

			while (pg.hasNext()) {
				SisPerson person = pg.next();
				String[] cells = new String[] {
						person.getLastName(), person.getFirstName(),
						person.getMiddleName(), person.getDob().toString(),
						person.getEmail01()
				};

				exporter.writeStrings(cellGroup, cells);
			}
		}

		System.out.println("Wrote: " + file.getAbsolutePath());
	}

	protected static void createCanvasUsers(long randomSeed) {
		// Prints 30 people as one line of quoted "Last, First" names, each followed by a numbered
		// placeholder address and a comma; trim removes only the final space, so the line ends
		// with a comma.
		PersonGenerator pg = new PersonGenerator(30, randomSeed, null);
		StringBuffer sb = new StringBuffer();

		int ctr = 0;

		while (pg.hasNext()) {
			SisPerson person = pg.next();

			sb.append("\"" + person.getLastName() + ", " + person.getFirstName()
					+ "\" <email" + ++ctr + "@nowhere.com>,");
			sb.append(" ");
		}

		System.out.println(sb.toString().trim());
	}

	protected static void createSchoologyUsers() throws Exception {
		File file = new File("Sample Names.csv");

		try (CsvRowExporter exporter = new CsvRowExporter(file);){
			PersonGenerator pg = new PersonGenerator(10000, null);
			RowExporter.CellGroup cellGroup = new RowExporter.CellGroup(null, null, null, "Last Name",
					"First Name", "Middle Name", "Username", "Email", "Mass Unique ID",
					"Role", "Building", "Gender", "Position", "YOG");


			int ctr = 0;

			while (pg.hasNext()) {
				SisPerson person = pg.next();

				String userName = "user" + ++ctr;
				String email = "email" + ctr + "@nowhere.com";
				String uniqueID = "id" + ctr;

				String role = "Student";
				String position = "";
				String yog = "";

				if (person.getStudentIndicator()) {
					GregorianCalendar cal = new GregorianCalendar();
					// The year of graduation is the birth year plus 18.
					cal.setTimeInMillis(person.getDob().getTime());
					int bornIn = cal.get(Calendar.YEAR);
					yog = Integer.toString(bornIn + 18);
				} else if (person.getStaffIndicator()) {
					// Staff alternate by counter parity: even values give Teacher/Teaching
					// Assistant, odd give Admin/Counselor; anyone neither student nor staff
					// becomes Parent.
					if (ctr % 2 == 0) {
						role = "Teacher";
						position = "Teaching Assistant";
					} else {
						role = "Admin";
						position = "Counselor";
					}

				} else {
					role = "Parent";
				}

				exporter.writeStrings(cellGroup,
						person.getLastName(), person.getFirstName(),
						person.getMiddleName(), userName, email,
						uniqueID, role, "Darlington", person.getGenderCode(),
						position, yog);
			}

		}

		System.out.println("Wrote: " + file.getAbsolutePath());
	}

	/**
	 * Shared name pools, filled once by the static initializer before any instance draws from
	 * them.
	 */
	static List<String> maleNames = new ArrayList<String>();
	static List<String> femaleNames = new ArrayList<String>();
	static List<String> lastNames = new ArrayList<String>();

	static {
		// Any failure opening or reading the resource is rethrown as a RuntimeException, so class
		// initialization fails and no generator can be used.
		try (InputStream in = PersonGenerator.class.getResource("resources/names.csv").openStream();
				CsvRowImporter importer = new CsvRowImporter(in)) {

			List<String> row = new ArrayList<>();

			/*
			 * Skip header
			 */
			importer.nextRow(row);

			while (importer.nextRow(row)) {
				// All three lists grow together, one entry per row, so they keep equal length.
				maleNames.add(row.get(0));
				femaleNames.add(row.get(1));
				// Keeps the first character and lowercases the rest, e.g. "ADAMS" becomes "Adams".
				lastNames.add(row.get(2).substring(0, 1) + row.get(2).toLowerCase().substring(1));
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	protected int m_limit;
	protected int m_ctr = 0;
	protected BeanManager.PersistenceKey m_persistenceKey;

	private Random random;

	public PersonGenerator(int limit, BeanManager.PersistenceKey persistenceKey) {
		this(limit, 0, persistenceKey);
	}

	public PersonGenerator(int limit, long randomSeed, BeanManager.PersistenceKey persistenceKey) {
		m_limit = limit;
		m_persistenceKey = persistenceKey;

		random = new Random(randomSeed);
	}

	@Override
	public boolean hasNext() {
		if (m_ctr < m_limit) {
			return true;
		}

		return false;
	}


	@Override
	public SisPerson next() {
		SisPerson person = new SisPerson(m_persistenceKey);


		// Gender is a coin flip; first and middle names are drawn independently from that gender's
		// pool, so they can be the same name.
		if (random.nextBoolean()) {
			person.setGenderCode("M");
			person.setFirstName(maleNames.get(random.nextInt(maleNames.size())));
			person.setMiddleName(maleNames.get(random.nextInt(maleNames.size())));
		} else {
			person.setGenderCode("F");
			person.setFirstName(femaleNames.get(random.nextInt(femaleNames.size())));
			person.setMiddleName(femaleNames.get(random.nextInt(femaleNames.size())));
		}

		long yearOffset;

		// Counter mod 5 cycles through 0 staff, 1-2 student and 3-4 adult, where neither indicator
		// is set here; e.g. m_ctr 7 gives 7 % 5 = 2, a student with yearOffset 5 + 7 % 13 = 12.
		if (m_ctr % 5 == 0) {
			// staff
			person.setStaffIndicator(true);
			person.setStudentIndicator(false);
			// Staff and adults get offsets of 19 to 35 years; students get 5 to 17.
			yearOffset = (19 + m_ctr % 17);
		} else if (m_ctr % 5 < 3) {
			// student
			person.setStaffIndicator(false);
			person.setStudentIndicator(true);
			yearOffset = (5 + m_ctr % 13);
		} else {
			// adult
			yearOffset = (19 + m_ctr % 17);
		}

		person.setLastName(lastNames.get(random.nextInt(lastNames.size())));

		// Dob
		PlainDate dob = new PlainDate(System.currentTimeMillis() - (yearOffset * 1000 * 60 * 60 * 24 * 365)
				+ (long) (365.0 * 24 * 60 * 60 * 1000 * random.nextDouble()));
		// The birth date is now minus yearOffset 365-day years plus a random fraction of one year,
		// so an offset of 19 gives an age between 18 and 19; yearOffset is long, so the product is
		// computed without int overflow.
		person.setDob(dob);

		// Every third counter value, starting with the first, is flagged.
		person.setHispanicLatinoIndicator(m_ctr % 3 == 0);

		person.setEmail01(
				(person.getFirstName().charAt(0) + person.getLastName()
				+ "@email.com").toLowerCase());

		// Incremented only after the role is chosen, so the first person (counter 0) is always
		// staff.
		m_ctr++;

		return person;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
