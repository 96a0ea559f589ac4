/*
 * JUnit 3 tests for FuzzyAddress covering ordering via compareTo, parsing into street fields,
 * similarity scores, variation expansion, and round-tripping text through toString. Each test
 * builds its own addresses, so the tests share no state and can run in any order. testFiles drives
 * many real-looking addresses from a bundled CSV resource through the parser.
 */
package com.lanvalix.cust.data;

import com.lanvalix.cust.io.CsvFormat;
import com.lanvalix.cust.io.importer.CsvMapImporterFactory;
import com.lanvalix.cust.io.importer.MapImporter;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class FuzzyAddressTest extends TestCase
{

	public void testCompareOrder() throws Exception
	{
		FuzzyAddress before;
		FuzzyAddress after;

	/*
	 *	Make sure not just based on line: order
	 */
			
		before = new FuzzyAddress("24 Woodsbury Road");
		after = new FuzzyAddress("13 Zenith Road");
		// The street name must outrank the number: Woodsbury sorts before Zenith even though 24 is
		// greater than 13.
		assertTrue(before.compareTo(after) < 0);

	/*
	 *	Make sure order based on number over street suffix
	 */

		before = new FuzzyAddress("13 Woodsbury Rd");
		// With the same street name, the number decides the order whichever of Rd or Road each
		// side uses, so the suffix spelling must not outrank the number.
		after = new FuzzyAddress("24 Woodsbury Road");
		assertTrue(before.compareTo(after) < 0);
		before = new FuzzyAddress("13 Woodsbury Road");
		after = new FuzzyAddress("24 Woodsbury Rd");
		assertTrue(before.compareTo(after) < 0);
		
	/*
	 *	Make sure order based on number over case
	 */
	 
		before = new FuzzyAddress("13 Woodsbury Rd");
		// Letter case must not outrank the number either; both mixed orders are checked so the
		// rule holds in each direction.
		after = new FuzzyAddress("24 woodsbury road");
		assertTrue(before.compareTo(after) < 0);
		before = new FuzzyAddress("13 woodsbury road");
		after = new FuzzyAddress("24 Woodsbury Rd");
		assertTrue(before.compareTo(after) < 0);
		
		// These three fix numeric rather than text ordering: as strings "12" would sort before
		// "2", but 1 < 2 < 12 is expected.
		FuzzyAddress first = new FuzzyAddress("1 Woodsbury Road");
		FuzzyAddress second = new FuzzyAddress("2 Woodsbury Road");
		FuzzyAddress third = new FuzzyAddress("12 Woodsbury Road");
		assertTrue(first.compareTo(second) < 0);
		assertTrue(second.compareTo(third) < 0);
		
	/*
	 *	Check secondary designations
	 */

		before = new FuzzyAddress("103 Grove Street Apt. 329");
		// Secondary designations compare by unit number (329 < 334) even when their labels differ
		// ("Apt." against "#").
		after = new FuzzyAddress("103 Grove Street #334");
		assertTrue(before.compareTo(after) < 0);		
		
		// The street number outranks the secondary designation: 103 sorts before 119 despite the
		// apartment part.
		before = new FuzzyAddress("103 Grove Street Apt. 329");
		after = new FuzzyAddress("119 Grove Street");
		assertTrue(before.compareTo(after) < 0);		

	}

	
	public void testFiles() throws Exception
	{
		URL url = FuzzyAddressTest.class.getResource("resources/us-500.csv");
		// Setting this to true prints each parsed field; the row of hashes marks addresses parsed
		// without a street suffix.
		boolean output = false;
        CsvMapImporterFactory importer = new CsvMapImporterFactory(url, CsvFormat.DEFAULT, null);
        Map<String, String> map = new HashMap<>();
        try (MapImporter mapImporter = importer.createMapImporter()) {
            // The same map is refilled on each row, and the "address" column supplies the raw line
            // that is parsed.
            while (mapImporter.nextMap(map)) {
                String address = map.get("address");
                FuzzyAddress fAddress = new FuzzyAddress(address);

                if (output) {
                    System.out.println("SRC: " + address);
                    if (fAddress.m_streetSuffix == null) {
                        System.out.println("#########################################################");
                    }
                    System.out.println("  " + address);
                    System.out.println("    number: " + fAddress.m_streetNumber);
                    System.out.println("    direction: " + fAddress.m_streetPreDirection);
                    System.out.println("    name: " + fAddress.m_streetName);
                    System.out.println("    direction: " + fAddress.m_streetPostDirection);
                    System.out.println("    type: " + fAddress.m_streetSuffix);
                    System.out.println("    qualifier: " + fAddress.m_secondaryDesignation);
                }
                try {
                    assertEquals(address, fAddress.toString());
                }
                catch (Throwable t) {
                    // The re-parsed result is discarded and the same assertion is repeated, so a
                    // mismatch still fails the test.
                    new FuzzyAddress(address);
                    assertEquals(address, fAddress.toString());
                }
                // Every address must count as a variation of a fresh parse of the same text.
                assertTrue(fAddress.isVariation(new FuzzyAddress(address)));
            }
        }
	}

	public void testGenericSecondaryUnitQualifier()
	{
		// A bare "#" must match the spelled-out "apartment" label when the unit value is the same.
		FuzzyAddress.SecondaryUnitDesignation d1 = new FuzzyAddress.SecondaryUnitDesignation("apartment 13c");
		FuzzyAddress.SecondaryUnitDesignation d2 = new FuzzyAddress.SecondaryUnitDesignation("#13c");
		assertTrue(d1.isVariation(d2));
	}

	public void testSecondaryUnitDesignation() throws Exception
	{
		// The leading "61 13" and the missing suffix in the later cases must not stop the
		// designation from being found, and toString keeps the label as written.
		FuzzyAddress address = new FuzzyAddress("61 13 Stoneridge Way Apt 835");
		assertEquals("Apt 835", address.m_secondaryDesignation.toString());

		address = new FuzzyAddress("61 13 Stoneridge Ste 835");
		assertEquals("Ste 835", address.m_secondaryDesignation.toString());

		address = new FuzzyAddress("61 13 Stoneridge #835");
		assertEquals("#835", address.m_secondaryDesignation.toString());
	}
	
	public void testSamples() throws Exception
	{
		FuzzyAddress a1;
		FuzzyAddress a2;
		double v;

		// Abbreviated and full directions must be variations and score at least 0.9; the second
		// pair checks this still holds when there is no other name word.
		a1 = new FuzzyAddress("70 W Main Street");
		a2 = new FuzzyAddress("70 West Main Street");
		assertTrue(a1.isVariation(a2));
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.9);

		a1 = new FuzzyAddress("70 W Street");
		a2 = new FuzzyAddress("70 West Street");
		assertTrue(a1.isVariation(a2));
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.9);

		// The thresholds drop as the misspelling grows: one changed letter needs 0.75, an inserted
		// letter 0.70, and two inserted letters 0.60.
		a1 = new FuzzyAddress("1234 S Waxahachie");
		a2 = new FuzzyAddress("1234 S Wazahachie");
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.75);

		a1 = new FuzzyAddress("1234 S Waxahachie");
		a2 = new FuzzyAddress("1234 S Wazzahachie");
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.70);

		a1 = new FuzzyAddress("1234 S Waxahachie");
		a2 = new FuzzyAddress("1234 S Wazzzahachie");
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.60);

		// A different number with the same name, or a different name with the same number, keeps
		// at least 0.25; when both differ, only 0.10 is required.
		a1 = new FuzzyAddress("1 Main");
		a2 = new FuzzyAddress("12 Main");
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.25);

		a1 = new FuzzyAddress("12 Main");
		a2 = new FuzzyAddress("12 Lion");
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.25);

		a1 = new FuzzyAddress("123 Main");
		a2 = new FuzzyAddress("12 Lion");
		v = a1.getSimilarity(a2);
		assertGreaterOrEqual(v, 0.10);
	}

	/**
	 * Unlike a bare assertTrue, the failure message reports both compared values.
	 */
	private void assertGreaterOrEqual(double lhs, double rhs)
	{
		boolean greaterThanOrEqual = lhs >= rhs;
		if (!greaterThanOrEqual)
		{
			fail("looking for " + lhs + " >= " + rhs);
		}
		
	}

	public void testVariations()
	{
		FuzzyAddress a1;
		FuzzyAddress a2;
		FuzzyAddress a3;
		Collection<FuzzyAddress> variations;
		
 
		/*
		 * Address line 1 variations
		 */

		a1 = new FuzzyAddress("1234 S Waxahachie");
		a2 = new FuzzyAddress("1234 South Waxahachie");

		variations = a1.getVariations();
		// The variations must include the input itself and its full-direction form, but not a
		// different-case form, as the check of a3 shows.
		assertEquals(2, variations.size());
		assertTrue(variations.contains(a1));
		assertTrue(variations.contains(a2));
		
		a3 = new FuzzyAddress("1234 SOUTH Waxahachie");
		assertFalse(variations.contains(a3));

		/*
		 * Street suffix test
		 */

		a1 = new FuzzyAddress("123 Shopping Center");
		variations = a1.getVariations();
		assertEquals(8, variations.size());

		/*
		 * Multiple names
		 */

		a1 = new FuzzyAddress("1234 E Main St");
		variations = a1.getVariations();
		assertEquals(8, variations.size());

		a1 = new FuzzyAddress("1234 E Main St South");
		variations = a1.getVariations();
		// Adding the post-direction South doubles the count from 8 to 16.
		assertEquals(16, variations.size());

		/*
		 * Secondary unit designation
		 */
		a1 = new FuzzyAddress("1234 Holly Ste 13");
		a2 = new FuzzyAddress("1234 Holly Suite 13");
		variations = a1.getVariations();
		assertEquals(2, variations.size());
		assertTrue(variations.contains(a1));
		assertTrue(variations.contains(a2));

		a1 = new FuzzyAddress("1234 N Colony Loop W Apt 6A");
		variations = a1.getVariations();
		assertEquals(16, variations.size());

		a1 = new FuzzyAddress("1234 N COLONY LOOP W APT 6A");
		a2 = new FuzzyAddress("1234 NORTH COLONY LOOP W APT 6A");
		variations = a1.getVariations();
		// Expanded forms follow the input's case: all-caps input yields NORTH, and lowercase input
		// yields north and west.
		assertEquals(16, variations.size());
		assertTrue(variations.contains(a2));		

		a1 = new FuzzyAddress("1234 n colony loop w apartment 6a");
		a2 = new FuzzyAddress("1234 north colony loop west apartment 6a");
		variations = a1.getVariations();
		assertEquals(16, variations.size());
		assertTrue(variations.contains(a2));		

	}

	public void testSingleWord()
	{
		// A lone word with no number must round-trip unchanged.
		assertEquals("Main", new FuzzyAddress("Main").toString());
	}
}
