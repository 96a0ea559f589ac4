/*
 * Tests OidCluster through the text it parses and prints, by rebuilding clusters OID by OID, and
 * by removal. In that text, comma-separated entries are single OIDs or dash-joined ranges. The
 * tests expect adjacent OIDs to merge into one range whatever order they arrive in.
 */
package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

public class OidClusterTest extends TestCase {
	public void testParsing() {
        // The round trip must give back the input exactly, including the ", " separators and where
        // each range starts and ends.
        String text = "RBC000000PT0ec-RBC000000PT1Iv, RBD000000PT0eb, RRS000000PT0ea";
        OidCluster cluster = new OidCluster(text);
        String text2 = cluster.toString();
        assertEquals(text, text2);
    }
	
	public void testPersonCase() {
		String s = "PSN000000aY9py-PSN000000aY9Q0, PSN000000aY9q1-PSN000000aY9R0, " +
				"PSN000000aY9r1-PSN000000aY9S0, PSN000000aY9s1-PSN000000aY9T0, " +
				"PSN000000aY9t1-PSN000000aY9U0, PSN000000aY9u1-PSN000000aY9V0, " +
				"PSN000000aY9v1-PSN000000aY9W0, PSN000000aY9w1-PSN000000aY9X0, " +
				"PSN000000aY9x1-PSN000000aY9Y0, PSN000000aY9y1-PSN000000aY9Z0, " +
				"PSN000000aY9z1-PSN000000aYa00, PSN000000aYB01-PSN000000aYb00, " +
				"PSN000000aYC01-PSN000000aYCa0, PSN000000aYCB1-PSN000000aYCb0, " +
				"PSN000000aYCC1-PSN000000aYCc0, PSN000000aYCD1-PSN000000aYCd0, " +
				"PSN000000aYCE1-PSN000000aYCe0, PSN000000aYCF1-PSN000000aYCf0, " +
				"PSN000000aYCG1-PSN000000aYCGc, PSN000000aYCGd, PSN000000aYCGe, " +
				"PSN000000aYCGf, PSN000000aYCGg, PSN000000aYCGh, PSN000000aYCGi, " +
				"PSN000000aYCGj, PSN000000aYCGk, PSN000000aYCGl, PSN000000aYCGm, " +
				"PSN000000aYCGn, PSN000000aYCGo, PSN000000aYCGp, PSN000000aYCGq, " +
				"PSN000000aYCGr, PSN000000aYCGs, PSN000000aYCGt, PSN000000aYCGu, " +
				"PSN000000aYCGv, PSN000000aYCGw, PSN000000aYCGx, PSN000000aYCGy, " +
				"PSN000000aYCGz";
		
		OidCluster cluster = new OidCluster(s);
		OidCluster cluster2 = new OidCluster();
		// Iterating a cluster gives each OID singly, so adding them back one at a time must build
		// a cluster equal to the parsed one.
		for (String oid: cluster) {
			cluster2.add(oid);
		}
		
		assertEquals(cluster, cluster2);
	}
	
	
	/**
	 * The expected order runs 8, 9, A, a, B, b, C, so these seven values count as consecutive and
	 * collapse into one range.
	 */
	public void testNumberToLetterCarryOver() {
		OidCluster cluster = new OidCluster();
		cluster.add("XYZ0008");
		cluster.add("XYZ0009");
		cluster.add("XYZ000A");
		cluster.add("XYZ000a");
		cluster.add("XYZ000B");
		cluster.add("XYZ000b");
		cluster.add("XYZ000C");
		
		assertEquals(cluster.toString(), "XYZ0008-XYZ000C");
		
		// The same OIDs added in reverse order must still merge into the same single range.
		OidCluster cluster1 = new OidCluster();
		cluster1.add("XYZ000C");
		cluster1.add("XYZ000b");
		cluster1.add("XYZ000B");
		cluster1.add("XYZ000a");
		cluster1.add("XYZ000A");
		cluster1.add("XYZ0009");
		cluster1.add("XYZ0008");
		
		assertEquals(cluster1.toString(), "XYZ0008-XYZ000C");
	}
	
	
	public void testConsolidation() {
		List<String> allOids = createOids(100);
		
		// The fixed seed makes the 1000 shuffles repeatable, and every run must end as one range,
		// shown by toString having no comma.
		Random random = new Random(0);
		for (int run = 0; run < 1000; run++) {
			Collections.shuffle(allOids, random);
			
			OidCluster cluster = new OidCluster();
			for (int lcv = 0; lcv < allOids.size(); lcv++) {
				cluster.add(allOids.get(lcv));
			}
			assertTrue(!cluster.toString().contains(","));
		}
	}
	
	
	public void testRemove() {
		OidCluster cluster = new OidCluster("STD000000000A2-STD000000000A6, STD000000000B0");
		// Removing an inner OID splits A2-A6 into two ranges, and size counts the four OIDs left
		// in them plus B0.
		cluster.remove("STD000000000A4");
		assertEquals("STD000000000A2-STD000000000A3, STD000000000A5-STD000000000A6, STD000000000B0", cluster.toString());
		assertEquals(5, cluster.size());
		assertFalse(cluster.contains("STD000000000A4"));
		
		cluster.remove("STD000000000B0");
		// Removing an OID that is already gone, or one with another prefix, leaves the cluster
		// unchanged.
		cluster.remove("STD000000000A4");
		cluster.remove("PSN000000000A4");
		assertEquals("STD000000000A2-STD000000000A3, STD000000000A5-STD000000000A6", cluster.toString());
	}
	
	
	/**
	 * Builds oidCount OIDs by recording the range's current maximum, then extending the range with
	 * its next missing OID.
	 */
	private List<String> createOids(int oidCount) {
		List<String> returnValue = new ArrayList<String>();
		OidCluster.OidRange range = new OidCluster.OidRange("XYZ00000000000");
		
		for (int lcv = 0; lcv < oidCount; lcv++) {
			returnValue.add(range.getMaxOid());
			range.add(range.getNextMissingOid());
		}
		
		return returnValue;
	}
}
