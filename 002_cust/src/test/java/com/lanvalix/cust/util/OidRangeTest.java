/*
 * Checks that adding one OID to a range seeded with another returns 0.
 */
package com.lanvalix.cust.util;

import junit.framework.TestCase;

public class OidRangeTest extends TestCase {
	
	public void testRange() {
		OidCluster.OidRange range = new OidCluster.OidRange("RBC000000PS1A$");
		assertEquals(0, range.add("RBC000000PS1a0"));
		
	}
	
}
