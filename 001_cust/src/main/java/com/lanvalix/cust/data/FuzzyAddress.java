/*
 * Parses street addresses into a street number, optional pre- and post-direction, street name,
 * street suffix and secondary unit, and tests or scores how closely two addresses match. Four
 * static abbreviation tables, filled once in the static block, map each accepted spelling of a
 * direction, suffix or unit word to one canonical ID. Parsing looks words up there, and two parts
 * count as variations when their IDs and tables agree. An address is built from free text, from an
 * Address bean or from ready parts, and each route fills the same six fields. Those fields then
 * drive equality, similarity scores, variation tests, ordering, expansion into alternative
 * spellings and a broker query for stored addresses on the same street.
 */
package com.lanvalix.cust.data;

import com.lanvalix.cust.util.CombinationIterator;
import com.lanvalix.cust.util.HumanComparator;
import com.lanvalix.cust.util.TextUtils;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.QueryIterator;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.x2dev.sis.model.beans.SisAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Holds one parsed address; m_source keeps the text it was parsed from, or the joined rendering of
 * its parts when built from parts or from structured bean fields, and getVariations reads it to
 * choose letter case.
 */
public class FuzzyAddress implements FuzzyComparator<FuzzyAddress>, Serializable, Comparable<FuzzyAddress> {
	private static final long serialVersionUID = 1L;

	/**
	 * Orders addresses by descending similarity to a fixed base address, so a sort puts the
	 * closest match first; equal scores compare as 0. Each call recomputes both scores.
	 */
	public static class SimilarityComparator implements Comparator<FuzzyAddress> {
		protected FuzzyAddress m_baseAddress;

		public SimilarityComparator(FuzzyAddress baseAddress) {
			// Rejecting a null base here keeps compare from failing with NullPointerException on
			// every call.
			if (baseAddress == null) throw new NullPointerException();
			m_baseAddress = baseAddress;
		}

		@Override public int compare(FuzzyAddress o1, FuzzyAddress o2) {
			double firstSimilarity = m_baseAddress.getSimilarity(o1);
			double secondSimilarity = m_baseAddress.getSimilarity(o2);

			// Reversed signs put higher similarity first: scores 0.9 and 0.4 return -1, so o1
			// sorts before o2.
			if (firstSimilarity > secondSimilarity) return -1;
			if (firstSimilarity < secondSimilarity) return 1;

			return 0;
		}
	}

	/**
	 * Two-way lookup between spellings and a canonical ID. longToAbbrev maps each uppercase
	 * spelling, and the ID itself, to the uppercase ID; abbrevToLongs maps the uppercase ID to a
	 * sorted set of every spelling registered for it, kept in the case given to put.
	 */
	public static class AbbreviationTable implements Serializable {
		private static final long serialVersionUID = 1L;
		Map<String, String> longToAbbrev = new HashMap<String, String>();
		Map<String, Collection<String>> abbrevToLongs = new HashMap<String, Collection<String>>();

		/**
		 * Equality and hash use only longToAbbrev, so two separate tables with identical content
		 * are equal, such as copies restored by serialization; Abbreviation.equals and isVariation
		 * rely on this to compare tables.
		 */
		@Override public boolean equals(Object obj) {
			return obj == this || (obj instanceof AbbreviationTable
					&& longToAbbrev.equals(((AbbreviationTable) obj).longToAbbrev));
		}

		@Override public int hashCode() {
			return longToAbbrev.hashCode();
		}

		/**
		 * Registers each longform under the ID and maps the ID to itself so it resolves as its own
		 * spelling. The TreeSet drops repeats such as "N" listed both as ID and longform. A
		 * spelling registered under two IDs keeps the later one, because HashMap.put overwrites.
		 * With no longforms nothing is registered, not even the ID.
		 */
		void put(String abbrevID, String... longforms) {
			for (String longform : longforms) {
				longToAbbrev.put(longform.toUpperCase(), abbrevID.toUpperCase());
				longToAbbrev.put(abbrevID.toUpperCase(), abbrevID.toUpperCase());

				Collection<String> allLongforms = abbrevToLongs.get(abbrevID.toUpperCase());
				if (allLongforms == null) {
					allLongforms = new TreeSet<>();
					abbrevToLongs.put(abbrevID.toUpperCase(), allLongforms);
				}

				allLongforms.add(longform);
				allLongforms.add(abbrevID);
			}
		}

		/**
		 * Trims, drops periods and uppercases before the lookup, so "Ave." and "ave" both resolve
		 * to ID "AVE"; the returned Abbreviation keeps the caller's original text. Null or unknown
		 * words give null.
		 */
		public Abbreviation get(String word) {
			if (word == null) return null;
			String original = word;

			word = word.trim().replace(".", "").toUpperCase();

			String abbrevID = longToAbbrev.get(word);
			if (abbrevID == null) return null;

			Abbreviation abbr = new Abbreviation(original, this, abbrevID);
			return abbr;
		}

		/**
		 * Unlike get, the word is used as given, so callers pass an uppercase ID or spelling;
		 * Abbreviation passes its stored ID. The result is in TreeSet order, e.g. ID "ST" gives
		 * ST, STR, STREET, STRT. Unknown words give null.
		 */
		public String[] getVariations(String word) {
			String id = longToAbbrev.get(word);
			if (id == null) return null;

			Collection<String> variations = abbrevToLongs.get(id);

			return variations.toArray(new String[variations.size()]);
		}
	}

	/**
	 * These shared tables are filled once by the static block below; every parse and comparison in
	 * this class reads them.
	 */
	static AbbreviationTable directionTable = new AbbreviationTable();
	static AbbreviationTable streetSuffixTable = new AbbreviationTable();
	static AbbreviationTable secondaryUnitOptionalNumber = new AbbreviationTable();
	static AbbreviationTable secondaryUnitRequiredNumber = new AbbreviationTable();

	static {
		// Units in this table may stand alone, such as "Rear"; units in
		// secondaryUnitRequiredNumber need a following identifier or parsing throws.
		secondaryUnitOptionalNumber.put("BSMT", "BASEMENT");
		secondaryUnitOptionalNumber.put("FRNT", "FRONT");
		secondaryUnitOptionalNumber.put("LBBY", "LOBBY");
		secondaryUnitOptionalNumber.put("LOWR", "LOWER");
		secondaryUnitOptionalNumber.put("OFC", "OFFICE");
		secondaryUnitOptionalNumber.put("PH", "PENTHOUSE");
		secondaryUnitOptionalNumber.put("REAR", "REAR");
		secondaryUnitOptionalNumber.put("SIDE", "SIDE");
		secondaryUnitOptionalNumber.put("UPPR", "UPPER");

		// All these entries share the ID "#", which marks a generic unit; SecondaryUnitDesignation
		// also gives this ID to a lone unrecognised unit word.
		secondaryUnitRequiredNumber.put("#", "#");
		secondaryUnitRequiredNumber.put("#", "NO");
		secondaryUnitRequiredNumber.put("#", "N\u2116");
		secondaryUnitRequiredNumber.put("#", "NOS");
		secondaryUnitRequiredNumber.put("APT", "APARTMENT");
		secondaryUnitRequiredNumber.put("BLDG", "BUILDING");
		secondaryUnitRequiredNumber.put("DEPT", "DEPARTMENT");
		secondaryUnitRequiredNumber.put("FL", "FLOOR");
		secondaryUnitRequiredNumber.put("HNGR", "HANDER");
		secondaryUnitRequiredNumber.put("KEY", "KEY");
		secondaryUnitRequiredNumber.put("LOT", "LOT");
		secondaryUnitRequiredNumber.put("PIER", "PIER");
		secondaryUnitRequiredNumber.put("RM", "ROOM");
		secondaryUnitRequiredNumber.put("SLIP", "SLIP");
		secondaryUnitRequiredNumber.put("SPC", "SPACE");
		secondaryUnitRequiredNumber.put("STOP", "STOP");
		secondaryUnitRequiredNumber.put("STE", "SUITE");
		secondaryUnitRequiredNumber.put("TRLR", "TRAILER");
		secondaryUnitRequiredNumber.put("UNIT", "UNIT");

		// Each direction's ID is also listed as a longform, so its variation set holds just the ID
		// and the long name, e.g. N and NORTH.
		directionTable.put("N", "N", "NORTH");
		directionTable.put("S", "S", "SOUTH");
		directionTable.put("E", "E", "EAST");
		directionTable.put("W", "W", "WEST");
		directionTable.put("NE", "NE", "NORTHEAST");
		directionTable.put("SE", "SE", "SOUTHEAST");
		directionTable.put("NW", "NW", "NORTHWEST");
		directionTable.put("SW", "SW", "SOUTHWEST");

		// The first argument is the canonical suffix ID and the rest are accepted spellings;
		// street suffixes are looked up only as the last remaining word of the street part.
		streetSuffixTable.put("ALY", "ALLEE", "ALLEY", "ALLY");
		streetSuffixTable.put("ANX", "ANEX", "ANNEX", "ANNX");
		streetSuffixTable.put("ARC", "ARCADE");
		streetSuffixTable.put("AVE", "AV", "AVEN", "AVENU", "AVENUE", "AVN", "AVNUE");
		streetSuffixTable.put("BYU", "BAYOO", "BAYOU");
		streetSuffixTable.put("BCH", "BEACH");
		streetSuffixTable.put("BND", "BEND");
		streetSuffixTable.put("BLF", "BLUF", "BLUFF");
		streetSuffixTable.put("BLFS", "BLUFFS");
		streetSuffixTable.put("BTM", "BOT", "BOTTM", "BOTTOM");
		streetSuffixTable.put("BLVD", "BOUL", "BOULEVARD", "BOULV");
		streetSuffixTable.put("BR", "BRNCH", "BRANCH");
		streetSuffixTable.put("BRG", "BRDGE", "BRIDGE");
		streetSuffixTable.put("BRK", "BROOK");
		streetSuffixTable.put("BRKS", "BROOKS");
		streetSuffixTable.put("BG", "BURG");
		streetSuffixTable.put("BGS", "BURGS");
		streetSuffixTable.put("BYP", "BYPA", "BYPAS", "BYPASS", "BYPS");
		streetSuffixTable.put("CP", "CAMP", "CMP");
		streetSuffixTable.put("CYN", "CANYN", "CANYON", "CNYN");
		streetSuffixTable.put("CPE", "CAPE");
		streetSuffixTable.put("CSWY", "CAUSEWAY", "CAUSWA");
		streetSuffixTable.put("CTR", "CEN", "CENT", "CENTER", "CENTR", "CENTRE", "CNTER", "CNTR");
		streetSuffixTable.put("CTRS", "CENTERS");
		streetSuffixTable.put("CIR", "CIRC", "CIRCL", "CIRCLE", "CRCL", "CRCLE");
		streetSuffixTable.put("CIRS", "CIRCLES");
		streetSuffixTable.put("CLF", "CLIFF");
		streetSuffixTable.put("CLFS", "CLIFFS");
		streetSuffixTable.put("CLB", "CLUB");
		streetSuffixTable.put("CMN", "COMMON");
		streetSuffixTable.put("CMNS", "COMMONS");
		streetSuffixTable.put("COR", "CORNER");
		streetSuffixTable.put("CORS", "CORNERS");
		streetSuffixTable.put("CRSE", "COURSE");
		streetSuffixTable.put("CT", "COURT");
		streetSuffixTable.put("CTS", "COURTS");
		streetSuffixTable.put("CV", "COVE");
		streetSuffixTable.put("CVS", "COVES");
		streetSuffixTable.put("CRK", "CREEK");
		streetSuffixTable.put("CRES", "CRESCENT");
		streetSuffixTable.put("CRST", "CREST");
		streetSuffixTable.put("XING", "CROSSING", "CRSSNG");
		streetSuffixTable.put("XRD", "CROSSROAD");
		streetSuffixTable.put("XRDS", "CROSSROADS");
		streetSuffixTable.put("CURV", "CURVE");
		streetSuffixTable.put("DL", "DALE");
		streetSuffixTable.put("DM", "DAM");
		streetSuffixTable.put("DV", "DIV", "DIVIDE", "DVD");
		streetSuffixTable.put("DR", "DRIV", "DRIVE", "DRV");
		streetSuffixTable.put("DRS", "DRIVES");
		streetSuffixTable.put("EST", "ESTATE");
		streetSuffixTable.put("ESTS", "ESTATES");
		streetSuffixTable.put("EXPY", "EXP", "EXPR", "EXPRESS", "EXPRESSWAY", "EXPW");
		streetSuffixTable.put("EXT", "EXTENSION", "EXTN", "EXTNSN");
		streetSuffixTable.put("EXTS", "EXTENSIONS");
		streetSuffixTable.put("FALL", "FALL");
		streetSuffixTable.put("FLS", "FALLS");
		streetSuffixTable.put("FRY", "FERRY", "FRRY");
		streetSuffixTable.put("FLD", "FIELD");
		streetSuffixTable.put("FLDS", "FIELDS");
		streetSuffixTable.put("FLT", "FLAT");
		streetSuffixTable.put("FLTS", "FLATS");
		streetSuffixTable.put("FRD", "FORD");
		streetSuffixTable.put("FRDS", "FORDS");
		streetSuffixTable.put("FRST", "FOREST", "FORESTS");
		streetSuffixTable.put("FRG", "FORGE", "FORG");
		streetSuffixTable.put("FRGS", "FORGES");
		streetSuffixTable.put("FRK", "FORK");
		streetSuffixTable.put("FRKS", "FORKS");
		streetSuffixTable.put("FT", "FORT", "FRT");
		streetSuffixTable.put("FWY", "FREEWAY", "FREEWY", "FRWAY", "FRWY");
		streetSuffixTable.put("GDN", "GARDEN", "GARDN", "GRDEN", "GRDN");
		streetSuffixTable.put("GDNS", "GARDENS", "GDNS");
		streetSuffixTable.put("GTWY", "GATEWAY", "GATEWY", "GATWAY", "GTWAY");
		streetSuffixTable.put("GLN", "GLEN");
		streetSuffixTable.put("GLNS", "GLENS");
		streetSuffixTable.put("GRN", "GREEN");
		streetSuffixTable.put("GRNS", "GREENS");
		streetSuffixTable.put("GRV", "GROV", "GROVE");
		streetSuffixTable.put("GRVS", "GROVES");
		streetSuffixTable.put("HBR", "HARB", "HARBOR", "HARBR", "HRBOR");
		streetSuffixTable.put("HBRS", "HARBORS");
		streetSuffixTable.put("HVN", "HAVEN");
		streetSuffixTable.put("HTS", "HEIGHTS", "HT");
		streetSuffixTable.put("HWY", "HIGHWAY", "HIGHWY", "HIWAY", "HIWY", "HWAY");
		streetSuffixTable.put("HL", "HILL");
		streetSuffixTable.put("HLS", "HILLS");
		streetSuffixTable.put("HOLW", "HLLW", "HOLLOW", "HOLLOWS", "HOLWS");
		streetSuffixTable.put("INLT", "INLET");
		streetSuffixTable.put("IS", "ISLAND", "ISLND");
		streetSuffixTable.put("ISS", "ISLANDS", "ISLNDS");
		streetSuffixTable.put("ISLE", "ICLES");
		streetSuffixTable.put("JCT", "JCTION", "JCTN", "JUNCTION", "JUNCTN", "JUNCTON");
		streetSuffixTable.put("JCTS", "JCTNS", "JUNCTIONS");
		streetSuffixTable.put("KY", "KEY");
		streetSuffixTable.put("KYS", "KEYS");
		streetSuffixTable.put("KNL", "KNOLL", "KNOL");
		streetSuffixTable.put("KNLS", "KNOLLS");
		streetSuffixTable.put("LK", "LAKE");
		streetSuffixTable.put("LKS", "LAKES");
		streetSuffixTable.put("LAND", "LAND");
		streetSuffixTable.put("LNDG", "LANDING", "LNDNG");
		streetSuffixTable.put("LN", "LANE");
		streetSuffixTable.put("LGT", "LIGHT");
		streetSuffixTable.put("LGTS", "LIGHTS");
		streetSuffixTable.put("LF", "LOAD");
		streetSuffixTable.put("LCK", "LOCK");
		streetSuffixTable.put("LCKS", "LOCKS");
		streetSuffixTable.put("LDG", "LODGE", "LDGE", "LODG");
		streetSuffixTable.put("LOOP", "LOOPS");
		streetSuffixTable.put("MALL", "MALL");
		streetSuffixTable.put("MNR", "MANOR");
		streetSuffixTable.put("MNRS", "MANORS");
		streetSuffixTable.put("MDW", "MEADOW");
		streetSuffixTable.put("MDWS", "MDW", "MEADOWS", "MEDOWS");
		streetSuffixTable.put("MEWS", "MEWS");
		streetSuffixTable.put("ML", "MILL");
		streetSuffixTable.put("MLS", "MILLS");
		streetSuffixTable.put("MSN", "MISSION", "MISSN", "MSSN");
		streetSuffixTable.put("MTWY", "MOTORWAY");
		streetSuffixTable.put("MT", "MNT", "MOUNT");
		streetSuffixTable.put("MTN", "MNTAIN", "MNTN", "MOUNTAIN", "MOUNTIN", "MTIN");
		streetSuffixTable.put("MTNS", "MOUNTAINS", "MNTNS");
		streetSuffixTable.put("NCK", "NECK");
		streetSuffixTable.put("ORCH", "ORCHARD", "ORCHRD");
		streetSuffixTable.put("OVAL", "OVAL", "OVL");
		streetSuffixTable.put("OPAS", "OVERPASS");
		streetSuffixTable.put("PARK", "PRK", "PARKS");
		streetSuffixTable.put("PKWY", "PARKWAY", "PARKWY", "PKWAY", "PKY", "PARKWAYS", "PKWYS");
		streetSuffixTable.put("PASS", "PASS");
		streetSuffixTable.put("PSGE", "PASSAGE");
		streetSuffixTable.put("PATH", "PATH", "PATHS");
		streetSuffixTable.put("PIKE", "PIKE", "PIKES");
		streetSuffixTable.put("PNE", "PINE");
		streetSuffixTable.put("PNES", "PINES", "PNES");
		streetSuffixTable.put("PL", "PLACE");
		streetSuffixTable.put("PLN", "PLAIN");
		streetSuffixTable.put("PLNS", "PLAINS");
		streetSuffixTable.put("PLZ", "PLAZA", "PLZA");
		streetSuffixTable.put("PT", "POINT");
		streetSuffixTable.put("PTS", "POINTS");
		streetSuffixTable.put("PRT", "PORT");
		streetSuffixTable.put("PRTS", "PORTS");
		streetSuffixTable.put("PR", "PRAIRIE", "PRR");
		streetSuffixTable.put("RADL", "RADIAL", "RAD", "RADIEL");
		streetSuffixTable.put("RAMP", "RAMP");
		streetSuffixTable.put("RNCH", "RANCH", "RANCHES", "RNCHS");
		streetSuffixTable.put("RPD", "RAPID");
		streetSuffixTable.put("RPDS", "RAPIDS");
		streetSuffixTable.put("RST", "REST");
		streetSuffixTable.put("RDG", "RIDGE", "RDGE");
		streetSuffixTable.put("RDGS", "RIDGES");
		streetSuffixTable.put("RIV", "RIVER", "RVR", "RIVR");
		streetSuffixTable.put("RD", "ROAD");
		streetSuffixTable.put("RDS", "RAODS");
		streetSuffixTable.put("RTE", "ROUTE");
		streetSuffixTable.put("ROW", "ROW");
		streetSuffixTable.put("RUE", "RUE");
		streetSuffixTable.put("RUN", "RUN");
		streetSuffixTable.put("SHL", "SHOAL");
		streetSuffixTable.put("SHLS", "SHOALS");
		streetSuffixTable.put("SHR", "SHORE", "SHOAR");
		streetSuffixTable.put("SHRS", "SHORES", "SHOARS");
		streetSuffixTable.put("SKWY", "SKYWAY");
		streetSuffixTable.put("SPG", "SPNG", "PRING", "SPRNG");
		streetSuffixTable.put("SPGS", "SPNGS", "SPRINGS", "SPRNGS");
		streetSuffixTable.put("SPUR", "SPUR", "SPURS");
		streetSuffixTable.put("SQ", "SQUR", "SQRE", "SQU", "SQUARE");
		streetSuffixTable.put("SQS", "SQUARES", "SQRS");
		streetSuffixTable.put("STA", "STATION", "STATN", "STN");
		streetSuffixTable.put("STRA", "STRAV", "STRAVEN", "STRAVENUE", "STRAVN", "STRVN", "STRVNUE");
		streetSuffixTable.put("STRM", "STREAM", "STREME");
		streetSuffixTable.put("ST", "STREET", "STRT", "STR");
		streetSuffixTable.put("STS", "STREETS");
		streetSuffixTable.put("SMT", "SUMIT", "SUMITT", "SUMMIT");
		streetSuffixTable.put("TER", "TERR", "TERRACE");
		streetSuffixTable.put("TRWY", "THROUGHWAY");
		streetSuffixTable.put("TRCE", "TRACE", "TRACES");
		streetSuffixTable.put("TRAK", "TRACK", "TRACKS", "TRK", "TRKS");
		streetSuffixTable.put("TRFY", "TRAFFICWAY");
		streetSuffixTable.put("TRL", "TRAIL", "TRAILS", "TRLS");
		streetSuffixTable.put("TRLR", "TRAILER", "TRLRS");
		streetSuffixTable.put("TUNL", "TUNEL", "TUNLS", "TUNNEL", "TUNNELS", "TUNNL");
		streetSuffixTable.put("TPKE", "TURNPK", "TURNPIKE", "TURNPK");
		streetSuffixTable.put("UPAS", "UNDERPASS");
		streetSuffixTable.put("UN", "UNION");
		streetSuffixTable.put("UNS", "UNIONS");
		streetSuffixTable.put("VLY", "VALLEY", "VALLY", "VLLY");
		streetSuffixTable.put("VLYS", "VALLEYS");
		streetSuffixTable.put("VIA", "VDCT", "VIADUCT", "VIADCT");
		streetSuffixTable.put("VW", "VIEW");
		streetSuffixTable.put("VWS", "VIEWS");
		streetSuffixTable.put("VLG", "VILL", "VILLAG", "VILLAGE", "VILLG", "VILLIAGE");
		streetSuffixTable.put("VLGS", "VLILAGES");
		streetSuffixTable.put("VL", "VILLE");
		streetSuffixTable.put("VIS", "VIST", "VISTA", "VST", "VSTA");
		streetSuffixTable.put("WALK", "WALKS");
		streetSuffixTable.put("WALL", "WALL");
		streetSuffixTable.put("WAY", "WY");
		streetSuffixTable.put("WAYS", "WAYS");
		streetSuffixTable.put("WL", "WELL");
		streetSuffixTable.put("WLS", "WELLS");
	}

	/**
	 * A recognised word together with the text it came from. equals compares the original text and
	 * the table, so "St" and "ST" differ, while isVariation compares IDs, so they match; hashCode
	 * uses only the ID.
	 */
	public static class Abbreviation implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String m_sourceText;
		public final String m_abbrevID;
		public final AbbreviationTable m_table;

		Abbreviation(String sourceText, AbbreviationTable table, String abbrevID) {
			// All three parts are required because equals, hashCode, isVariation and getVariations
			// dereference them without checks.
			if (sourceText == null) throw new NullPointerException();
			if (table == null) throw new NullPointerException();
			if (abbrevID == null) throw new NullPointerException();

			m_sourceText = sourceText;
			m_abbrevID = abbrevID;
			m_table = table;
		}

		@Override public int hashCode() {
			return m_abbrevID.hashCode();
		}

		@Override public boolean equals(Object obj) {
			if (!(obj instanceof Abbreviation)) return false;
			Abbreviation other = (Abbreviation) obj;
			if (!m_sourceText.equals(other.m_sourceText)) return false;
			if (!other.m_table.equals(m_table)) return false;
			return true;
		}

		@Override public String toString() {
			return m_sourceText;
		}

		/**
		 * Null never matches, which is how a part present on one address and absent on the other
		 * fails FuzzyAddress.isVariation.
		 */
		public boolean isVariation(Abbreviation other) {
			if (other == null) return false;
			return m_abbrevID.equals(other.m_abbrevID) && m_table.equals(other.m_table);
		}

		/**
		 * Variations come from the ID, so they are the table's stored spellings and are not
		 * recased to match the source text.
		 */
		public String[] getVariations() {
			return m_table.getVariations(m_abbrevID);
		}

		/**
		 * The derive methods keep ID and table and change only the displayed text;
		 * FuzzyAddress.getVariations uses them to copy the case style of its source.
		 */
		public Abbreviation deriveUpperCase() {
			return new Abbreviation(m_sourceText.toUpperCase(), m_table, m_abbrevID);
		}

		public Abbreviation deriveLowerCase() {
			return new Abbreviation(m_sourceText.toLowerCase(), m_table, m_abbrevID);
		}

		public Abbreviation deriveCamelCase() {
			return new Abbreviation(TextUtils.convertToCamelCase(m_sourceText, false, true), m_table, m_abbrevID);
		}
	}

	/**
	 * Parses a secondary unit such as "Apt 4B", "#12" or "Rear" into a unit-type Abbreviation and
	 * an optional identifier. A unit of ID "#" is generic: isVariation and compareTo skip the
	 * unit-type check when either side is generic.
	 */
	public static class SecondaryUnitDesignation implements FuzzyComparator<SecondaryUnitDesignation>,
			Comparable<SecondaryUnitDesignation> {
		final String m_source;
		final Abbreviation m_unitType;
		final String m_id;

		public SecondaryUnitDesignation(String source) {
			if (source == null) throw new NullPointerException();
			m_source = source;

			// Splitting is on single spaces, so a "#" glued to its number, as in "#12", is split
			// off here into the words "#" and "12" for the "#" table entry to handle.
			List<String> words = new ArrayList<String>(Arrays.asList(source.split(" ")));

			if (words.size() > 0) {
				if (words.get(0).startsWith("#")) {
					words.add(0, "#");
					words.set(1, words.get(1).substring(1));
				}
			}

			// Reached only for input of nothing but spaces, since split then returns an empty
			// array after dropping trailing empty strings.
			if (words.size() == 0) throw new IllegalArgumentException(source);
			String firstWord = words.remove(0);

			// The required table is checked first, so a word listed in both tables would be
			// treated as needing an identifier.
			Abbreviation abbr = secondaryUnitRequiredNumber.get(firstWord);
			if (abbr != null) {
				m_unitType = abbr;
			} else {
				abbr = secondaryUnitOptionalNumber.get(firstWord);
				if (abbr != null) {
					m_unitType = abbr;
				} else {
					// A lone unrecognised word, such as "12B", becomes the identifier of a generic
					// "#" unit; an unrecognised word followed by more text is rejected.
					if (words.size() == 0) {
						m_unitType = secondaryUnitRequiredNumber.get("#");
						words.add(firstWord);
					} else {
						throw new IllegalArgumentException("the word \"" + firstWord + "\" is not a recognized "
								+ "secondary unit identifier");
					}
				}
			}

			// Everything after the unit word becomes the identifier, so "Apt 4 B" gets ID "4 B".
			String remaining = mergeAndRemove(words, 999).trim();
			if (remaining.length() == 0) {
				// A required-number unit with nothing after it, such as "Apt" alone, throws; an
				// optional one such as "Rear" leaves m_id null.
				if (m_unitType.m_table.equals(secondaryUnitRequiredNumber)) {
					throw new IllegalArgumentException("the identifier \"" + firstWord + "\" requires something "
							+ "afterward");
				}

				m_id = null;
			} else {
				m_id = remaining;
			}
		}

		@Override public String toString() {
			return m_source;
		}

		/**
		 * Hash uses only the unit type; equals also needs the same identifier, compared exactly
		 * and case-sensitively.
		 */
		@Override public int hashCode() {
			return m_unitType.hashCode();
		}

		@Override public boolean equals(Object obj) {
			if (!(obj instanceof SecondaryUnitDesignation)) return false;
			SecondaryUnitDesignation other = (SecondaryUnitDesignation) obj;
			return m_unitType.equals(other.m_unitType) && Objects.equals(m_id, other.m_id);
		}

		public boolean isVariation(SecondaryUnitDesignation other) {
			return isVariation(other, true);
		}

		/**
		 * With includeID the identifiers are compared after String.valueOf, uppercasing and
		 * removing "#", so "Apt 4b" and "Apt #4B" match, and two absent identifiers both become
		 * "null" and match. Unit types are compared only when neither side is generic.
		 */
		boolean isVariation(SecondaryUnitDesignation other, boolean includeID) {
			boolean generic = isGeneric() || other.isGeneric();
			if (!generic) {
				if (!m_unitType.isVariation(other.m_unitType)) return false;
			}

			if (includeID) {
				String altID1 = String.valueOf(m_id).toUpperCase().replace("#", "");
				String altID2 = String.valueOf(other.m_id).toUpperCase().replace("#", "");
				return altID1.equalsIgnoreCase(altID2);
			}

			return true;
		}

		public String getID() {
			return m_id;
		}

		public Abbreviation getAbbreviation() {
			return m_unitType;
		}

		/**
		 * Generic means unit ID "#", which comes from a leading "#", a word registered under "#",
		 * or a lone unrecognised word.
		 */
		public boolean isGeneric() {
			return getAbbreviation().m_abbrevID.equals("#");
		}

		/**
		 * Same unit ID scores 0.9, one side generic 0.5, different specific types 0, and the
		 * result is scaled by FuzzyString.compare of the identifiers. Two generic units share ID
		 * "#" and so take the 0.9 branch.
		 */
		@Override public double getSimilarity(SecondaryUnitDesignation other) {
			if (equals(other)) return 1;

			double match;
			if (other.m_unitType.m_abbrevID.equals(this.m_unitType.m_abbrevID)) {
				match = 0.9;
			} else if (isGeneric() || other.isGeneric()) {
				match = 0.5;
			} else {
				match = 0;
			}

			match *= FuzzyString.compare(other.m_id, m_id);
			return match;
		}

		/**
		 * Rebuilds the text from the unit word's recased source plus the unchanged identifier and
		 * reparses it, so "apt 4b" becomes "APT 4b"; the identifier keeps its case.
		 */
		public SecondaryUnitDesignation deriveUpperCase() {
			String newSrc = m_unitType.toString().toUpperCase();
			if (m_id != null) newSrc += ' ' + m_id;

			return new SecondaryUnitDesignation(newSrc);
		}

		public SecondaryUnitDesignation deriveLowerCase() {
			String newSrc = m_unitType.toString().toLowerCase();
			if (m_id != null) newSrc += ' ' + m_id;

			return new SecondaryUnitDesignation(newSrc);
		}

		public SecondaryUnitDesignation deriveCamelCase() {
			String newSrc = TextUtils.convertToCamelCase(m_unitType.toString(), false, true);
			if (m_id != null) newSrc += ' ' + m_id;

			return new SecondaryUnitDesignation(newSrc);
		}

		/**
		 * Pairs each stored spelling of the unit type with the identifier, e.g. "Apt 4" gives
		 * "APARTMENT 4" and "APT 4"; a unit without identifier yields the bare spellings.
		 */
		public String[] getVariations() {
			String[] unitVariations = m_unitType.getVariations();
			String[] variations = new String[unitVariations.length];

			for (int i = 0; i < variations.length; i++) {
				variations[i] = unitVariations[i];
				if (m_id != null) variations[i] += ' ' + m_id;
			}

			return variations;
		}

		/**
		 * Unit types that are not variations sort by ID; otherwise the normalised identifiers go
		 * through HumanComparator.compareNumber, and when that returns null the source texts
		 * decide.
		 */
		@Override public int compareTo(SecondaryUnitDesignation other) {
			if (!this.isVariation(other, false)) {
				return m_unitType.m_abbrevID.compareTo(other.m_unitType.m_abbrevID);
			}

			String altID1 = String.valueOf(m_id).toUpperCase().replace("#", "");
			String altID2 = String.valueOf(other.m_id).toUpperCase().replace("#", "");
			Integer numberComparison = HumanComparator.compareNumber(altID1, altID2);

			if (numberComparison != null) return numberComparison;
			return toString().compareTo(other.toString());
		}
	}

	public final String m_source;

	/**
	 * Each part is null when absent; directions and suffix keep the text they were parsed from as
	 * well as their ID.
	 */
	protected String m_streetNumber;
	protected String m_streetName;
	protected Abbreviation m_streetPreDirection;
	protected Abbreviation m_streetPostDirection;
	protected Abbreviation m_streetSuffix;
	protected SecondaryUnitDesignation m_secondaryDesignation;

	public FuzzyAddress(Address address) {
		if (address == null) throw new NullPointerException();

		if (address.getStreetName() == null && address.getStreetType() == null) {
			m_source = address.getAddressLine01();
			initialize(address.getAddressLine01());
		} else {
			// Directions and type go through the tables, so unrecognised or null values become
			// null parts, and m_source is rebuilt from the parts rather than copied from a line.
			m_streetNumber = Integer.toString(address.getStreetNumber());
			m_streetName = address.getStreetName();
			m_streetPreDirection = directionTable.get(address.getStreetPreDirection());
			m_streetPostDirection = directionTable.get(address.getStreetPostDirection());
			m_streetSuffix = streetSuffixTable.get(address.getStreetType());
			m_source = toString();
		}

		if (m_secondaryDesignation == null && address.getAddressLine02() != null &&
				address.getAddressLine02().length() > 0) {
			try {
				m_secondaryDesignation = new SecondaryUnitDesignation(address.getAddressLine02());
			} catch (Exception e) {
				// A second line that can't be parsed as a unit designation is ignored
			}
		}
	}

	/**
	 * Free text is parsed at once; a unit that fails to parse, such as a trailing "Apt" with
	 * nothing after it, makes this constructor throw IllegalArgumentException.
	 */
	public FuzzyAddress(String source) {
		if (source == null) throw new NullPointerException();
		m_source = source;

		initialize(source);
	}

	/**
	 * Accepts any part as null and does no validation; m_source is the joined rendering of the
	 * parts.
	 */
	public FuzzyAddress(String streetNumber, Abbreviation preDirection, String streetName,
			Abbreviation streetSuffix, Abbreviation postDirection, SecondaryUnitDesignation secondaryUnit) {
		m_streetNumber = streetNumber;
		m_streetPreDirection = preDirection;
		m_streetName = streetName;
		m_streetSuffix = streetSuffix;
		m_streetPostDirection = postDirection;
		m_secondaryDesignation = secondaryUnit;
		m_source = toString();
	}

	/**
	 * Peels parts off a word list in a fixed order: number from the front, then pre-direction,
	 * then unit, post-direction and suffix from the back, and whatever remains is the street name.
	 * The unit must come off first so the direction and suffix checks see the end of the street
	 * itself. Example: "12 Main St Apt 4" gives number 12, unit "Apt 4", suffix St and name Main.
	 */
	protected void initialize(String source) {
		List<String> words = new ArrayList<String>(Arrays.asList(source.split(" ")));

		String word;

		// The first word is taken as the street number without checking that it is numeric.
		word = words.isEmpty() ? null : words.remove(0);
		m_streetNumber = word;

		word = words.isEmpty() ? null : words.get(0);
		// Example: "12 North St" gives pre-direction North, suffix St and a null name, because no
		// words remain for the name.
		m_streetPreDirection = directionTable.get(word);
		if (m_streetPreDirection != null) words.remove(0);

		// Takes the rightmost word found in either unit table; a trailing word starting with "#"
		// is used only when no table word is found.
		int secondaryDesignationIndex = Math.max(getLastIndexOf(secondaryUnitRequiredNumber, words),
				getLastIndexOf(secondaryUnitOptionalNumber, words));
		if (secondaryDesignationIndex == -1 && words.size() > 0 && words.get(words.size() - 1).startsWith("#")) {
			secondaryDesignationIndex = words.size() - 1;
		}
		if (secondaryDesignationIndex != -1) {
			int lastStreetSuffix = getLastIndexOf(streetSuffixTable, words);
			// The unit is split off only when no suffix word sits at or after it, so in "100 Key
			// St" the word Key, also a unit word, stays as the street name because St follows it.
			// Everything from the unit word to the end moves into the designation.
			if (lastStreetSuffix < secondaryDesignationIndex) {
				StringBuffer sb = new StringBuffer();
				while (words.size() > secondaryDesignationIndex) {
					if (sb.length() > 0) sb.append(' ');
					sb.append(words.remove(secondaryDesignationIndex));
				}

				m_secondaryDesignation = new SecondaryUnitDesignation(sb.toString());
			}
		}

		// The post-direction is checked before the suffix, so "12 Oak St N" yields post-direction
		// N and suffix St.
		if (words.size() > 0) {
			m_streetPostDirection = directionTable.get(words.get(words.size() - 1));
			if (m_streetPostDirection != null) words.remove(words.size() - 1);
		}

		if (words.size() > 0) {
			m_streetSuffix = streetSuffixTable.get(words.get(words.size() - 1));
			if (m_streetSuffix != null) words.remove(words.size() - 1);
		}

		// The remaining words, possibly several, form the name; an empty result is stored as null.
		m_streetName = mergeAndRemove(words, 999);
		if (m_streetName.length() == 0) m_streetName = null;
	}

	/**
	 * Returns the rightmost index whose word the table recognises after get's normalisation, or -1
	 * when none does.
	 */
	private int getLastIndexOf(AbbreviationTable table, List<String> words) {
		for (int i = words.size() - 1; i >= 0; i--) {
			Abbreviation type = table.get(words.get(i));
			if (type != null) return i;
		}

		return -1;
	}

	/**
	 * Removes up to numberOfWords words from the front of the caller's list and joins them with
	 * single spaces; with 999 the whole list is taken unless it holds more than 999 words.
	 */
	static String mergeAndRemove(List<String> words, int numberOfWords) {
		StringBuffer sb = new StringBuffer();

		while (numberOfWords > 0 && words.size() > 0) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(words.remove(0));

			numberOfWords--;
		}

		return sb.toString();
	}

	/**
	 * Hashes only the street number, which equals always requires to match, so equal addresses
	 * share a hash; addresses without a number all hash to 0.
	 */
	@Override public int hashCode() {
		if (m_streetNumber == null) return 0;
		return m_streetNumber.hashCode();
	}

	/**
	 * Queries stored SisAddress rows whose street name or first address line contains this street
	 * name, ignoring case, parses each into a FuzzyAddress and keeps those that pass isVariation,
	 * keyed by the bean. The text match only narrows the candidates; isVariation decides. An
	 * exception from parsing any row propagates and ends the scan, and try-with-resources still
	 * closes the iterator.
	 */
	public Map<Address, FuzzyAddress> getVariations(X2Broker broker) {
		X2Criteria criteria = new X2Criteria();

		criteria.addContainsIgnoreCase("streetName", getStreetName());

		X2Criteria otherCriteria = new X2Criteria();
		otherCriteria.addContainsIgnoreCase("addressLine01", getStreetName());
		criteria.addOrCriteria(otherCriteria);

		Map<Address, FuzzyAddress> returnValue = new HashMap<>();

		BeanQuery query = new BeanQuery(SisAddress.class, criteria);
		try (QueryIterator iter = broker.getIteratorByQuery(query)) {
			while (iter.hasNext()) {
				SisAddress address = (SisAddress) iter.next();
				FuzzyAddress variation = new FuzzyAddress(address);

				if (isVariation(variation)) returnValue.put(address, variation);
			}
		}

		return returnValue;
	}

	/**
	 * Builds one address per combination yielded over six option arrays; position i of each
	 * combination is read as a choice from array i, so the arrays must stay in this order. Street
	 * number and name have one option each and stay as they are, and absent parts contribute a
	 * single null so they stay absent. For "12 Main St" the suffix options are ST, STR, STREET and
	 * STRT.
	 */
	public Collection<FuzzyAddress> getVariations() {
		List<String[]> allParams = new ArrayList<>();

		allParams.add(new String[] { m_streetNumber });
		allParams.add(m_streetPreDirection == null ? new String[] { null } : m_streetPreDirection.getVariations());
		allParams.add(new String[] { m_streetName });
		allParams.add(m_streetSuffix == null ? new String[] { null } : m_streetSuffix.getVariations());
		allParams.add(m_streetPostDirection == null ? new String[] { null } : m_streetPostDirection.getVariations());
		allParams.add(m_secondaryDesignation == null ? new String[] { null } :
				m_secondaryDesignation.getVariations());

		// Any uppercase letter clears allLowerCase and any lowercase letter clears allUpperCase;
		// text with no letters leaves both true and is treated as uppercase, and mixed text gets
		// camel case.
		boolean allUpperCase = true, allLowerCase = true;
		for (int i = 0; i < m_source.length(); i++) {
			char ch = m_source.charAt(i);
			if (Character.isLetter(ch) && Character.isUpperCase(ch)) allLowerCase = false;
			else if (Character.isLetter(ch) && Character.isLowerCase(ch)) allUpperCase = false;
		}

		// A HashSet drops combinations that produce equal addresses.
		Collection<FuzzyAddress> addresses = new HashSet<>();

		CombinationIterator<String> iter = new CombinationIterator<>(allParams);
		while (iter.hasNext()) {
			List<String> combo = iter.next();

			// The chosen spellings are looked up again to get Abbreviation and unit objects, which
			// are then recased below to match the source.
			Abbreviation preDirection = combo.get(1) == null ? null : directionTable.get(combo.get(1));
			Abbreviation streetSuffix = combo.get(3) == null ? null : streetSuffixTable.get(combo.get(3));
			Abbreviation postDirection = combo.get(4) == null ? null : directionTable.get(combo.get(4));
			SecondaryUnitDesignation secondaryUnit = combo.get(5) == null ? null
					: new SecondaryUnitDesignation(combo.get(5));

			if (allUpperCase) {
				preDirection = preDirection == null ? null : preDirection.deriveUpperCase();
				streetSuffix = streetSuffix == null ? null : streetSuffix.deriveUpperCase();
				postDirection = postDirection == null ? null : postDirection.deriveUpperCase();
				secondaryUnit = secondaryUnit == null ? null : secondaryUnit.deriveUpperCase();
			} else if (allLowerCase) {
				preDirection = preDirection == null ? null : preDirection.deriveLowerCase();
				streetSuffix = streetSuffix == null ? null : streetSuffix.deriveLowerCase();
				postDirection = postDirection == null ? null : postDirection.deriveLowerCase();
				secondaryUnit = secondaryUnit == null ? null : secondaryUnit.deriveLowerCase();
			} else {
				preDirection = preDirection == null ? null : preDirection.deriveCamelCase();
				streetSuffix = streetSuffix == null ? null : streetSuffix.deriveCamelCase();
				postDirection = postDirection == null ? null : postDirection.deriveCamelCase();
				secondaryUnit = secondaryUnit == null ? null : secondaryUnit.deriveCamelCase();
			}

			addresses.add(new FuzzyAddress(combo.get(0), preDirection, combo.get(2), streetSuffix, postDirection,
					secondaryUnit));
		}

		return addresses;
	}

	/**
	 * Checks every part, including street number and secondary unit.
	 */
	public boolean isVariation(FuzzyAddress other) {
		return isVariation(other, true, true);
	}

	/**
	 * Street number, unless excluded, and name must pass LatinCharacter.isVariation. Directions
	 * and suffix are checked only when this address has them, so the test is one-sided: a suffix
	 * here with none on the other fails, while a suffix only on the other is not checked. Included
	 * units must be both absent or both present and matching.
	 */
	private boolean isVariation(FuzzyAddress other, boolean includeStreetNumber, boolean includeSecondaryDesignation) {
		// The number test still runs when includeStreetNumber is false; only its result is
		// ignored.
		if (!LatinCharacter.isVariation(m_streetNumber, other.m_streetNumber) && includeStreetNumber) return false;
		if (!LatinCharacter.isVariation(m_streetName, other.m_streetName)) return false;

		if (m_streetPreDirection != null) {
			if (!m_streetPreDirection.isVariation(other.m_streetPreDirection)) return false;
		}

		if (m_streetPostDirection != null) {
			if (!m_streetPostDirection.isVariation(other.m_streetPostDirection)) return false;
		}

		if (m_streetSuffix != null) {
			if (!m_streetSuffix.isVariation(other.m_streetSuffix)) return false;
		}

		if (includeSecondaryDesignation) {
			if (m_secondaryDesignation != null && other.m_secondaryDesignation != null) {
				if (!m_secondaryDesignation.isVariation(other.m_secondaryDesignation)) return false;
			} else if (m_secondaryDesignation != null || other.m_secondaryDesignation != null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Exact comparison of all six parts; abbreviations compare by original text, so "12 Main St"
	 * and "12 Main ST" are not equal although isVariation relates their suffixes.
	 */
	@Override public boolean equals(Object obj) {
		if (!(obj instanceof FuzzyAddress)) return false;
		FuzzyAddress f = (FuzzyAddress) obj;

		if (!Objects.equals(m_streetNumber, f.m_streetNumber)) return false;
		if (!Objects.equals(m_streetPreDirection, f.m_streetPreDirection)) return false;
		if (!Objects.equals(m_streetName, f.m_streetName)) return false;
		if (!Objects.equals(m_streetSuffix, f.m_streetSuffix)) return false;
		if (!Objects.equals(m_streetPostDirection, f.m_streetPostDirection)) return false;
		if (!Objects.equals(m_secondaryDesignation, f.m_secondaryDesignation)) return false;

		return true;
	}

	@Override public String toString() {
		return toString(true, true, true, true, true, true);
	}

	/**
	 * Joins the chosen non-null parts with single spaces in the order number, pre-direction, name,
	 * suffix, post-direction, unit; abbreviations and units print the text they were parsed from.
	 */
	public String toString(boolean includeStreetNumber, boolean includeStreetPreDirection, boolean includeStreetName,
			boolean includeStreetSuffix, boolean includeStreetPostDirection, boolean includeSecondaryUnit) {
		StringBuffer sb = new StringBuffer();

		if (m_streetNumber != null && includeStreetNumber) sb.append(m_streetNumber);
		if (m_streetPreDirection != null && includeStreetPreDirection) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(m_streetPreDirection);
		}
		if (m_streetName != null && includeStreetName) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(m_streetName);
		}
		if (m_streetSuffix != null && includeStreetSuffix) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(m_streetSuffix);
		}
		if (m_streetPostDirection != null && includeStreetPostDirection) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(m_streetPostDirection);
		}
		if (m_secondaryDesignation != null && includeSecondaryUnit) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(m_secondaryDesignation);
		}

		return sb.toString();
	}

	/**
	 * Multiplies factors: the direction score, the suffix score floored at 0.5, the name
	 * similarity, a unit factor (unit similarity when both have one, 0.5 when only one does, 1
	 * when neither does), and the squared number similarity. Example: a pre-direction on one side
	 * only and suffixes "St" versus "Street" give 0.9 × 0.75 × 0.9 = 0.6075 before the name, unit
	 * and number factors.
	 */
	@Override public double getSimilarity(FuzzyAddress other) {
		if (other == this) return 1;

		double bestMatch = 1;
		bestMatch = Math.min(bestMatch, getDirectionMatch(other));
		// With the 0.5 floor, conflicting suffixes, which score 0, halve the result instead of
		// zeroing it.
		bestMatch *= Math.max(0.5, getStreetTypeMatch(other));
		bestMatch *= FuzzyString.compare(m_streetName, other.m_streetName);

		if (m_secondaryDesignation != null && other.m_secondaryDesignation != null) {
			bestMatch *= m_secondaryDesignation.getSimilarity(other.m_secondaryDesignation);
		} else if (m_secondaryDesignation != null || other.m_secondaryDesignation != null) {
			bestMatch *= 0.5;
		}

		double streetNumber = FuzzyString.compare(m_streetNumber, other.m_streetNumber);
		bestMatch *= streetNumber * streetNumber;

		return bestMatch;
	}

	/**
	 * Both present: same text 1, same ID with different text 0.9, different IDs 0; exactly one
	 * present 0.5; neither 1.
	 */
	private double getStreetTypeMatch(FuzzyAddress other) {
		if (m_streetSuffix != null && other.m_streetSuffix != null) {
			if (m_streetSuffix.equals(other.m_streetSuffix)) return 1;
			if (m_streetSuffix.isVariation(other.m_streetSuffix)) return 0.9;

			return 0;
		}

		if (m_streetSuffix != null || other.m_streetSuffix != null) return 0.5;
		return 1;
	}

	/**
	 * Returns 1 only when both directions are equal including spelling; otherwise starts at 0.9,
	 * keeps it for a same-ID pair, zeroes it for conflicting IDs and scales by 0.75 for each
	 * direction present on one side only. Example: "N" versus "North" as pre-direction, with no
	 * post-directions, gives 0.9.
	 */
	private double getDirectionMatch(FuzzyAddress other) {
		if (Objects.equals(m_streetPreDirection, other.m_streetPreDirection) &&
				Objects.equals(m_streetPostDirection, other.m_streetPostDirection)) return 1;

		double product = 0.9;

		if (m_streetPreDirection != null && other.m_streetPreDirection != null) {
			product *= m_streetPreDirection.isVariation(other.m_streetPreDirection) ? 1 : 0;
		} else if (m_streetPreDirection != null || other.m_streetPreDirection != null) {
			product *= 0.75;
		}

		if (m_streetPostDirection != null && other.m_streetPostDirection != null) {
			product *= m_streetPostDirection.isVariation(other.m_streetPostDirection) ? 1 : 0;
		} else if (m_streetPostDirection != null || other.m_streetPostDirection != null) {
			product *= 0.75;
		}

		return product;
	}

	public String getStreetNumber() {
		return m_streetNumber;
	}

	/**
	 * Direction getters return the text as parsed, not the ID.
	 */
	public String getStreetPreDirection() {
		if (m_streetPreDirection == null) return null;
		return m_streetPreDirection.toString();
	}

	public String getStreetName() {
		return m_streetName;
	}

	public String getStreetPostDirection() {
		if (m_streetPostDirection == null) return null;
		return m_streetPostDirection.toString();
	}

	public SecondaryUnitDesignation getSecondaryUnitDesignation() {
		return m_secondaryDesignation;
	}

	/**
	 * Orders addresses on the same street by number, then by unit, then by text.
	 * streetNumberComparison comes from HumanComparator.compareNumber and may be null, in which
	 * case later steps decide.
	 */
	@Override public int compareTo(FuzzyAddress o) {
		Integer streetNumberComparison = null;
		if (m_streetNumber != null && o.m_streetNumber != null) {
			streetNumberComparison = HumanComparator.compareNumber(m_streetNumber, o.m_streetNumber);
		}

		// When the streets match ignoring number and unit, a non-zero number comparison decides.
		if (isVariation(o, false, false)) {
			if (streetNumberComparison != null && streetNumberComparison != 0) return streetNumberComparison;
		}

		// When number and street match, an address without a unit sorts before one with a unit,
		// and two different units use SecondaryUnitDesignation.compareTo.
		if (isVariation(o, true, false)) {
			if (!Objects.equals(m_secondaryDesignation, o.m_secondaryDesignation)) {
				if (m_secondaryDesignation == null && o.m_secondaryDesignation != null) return -1;
				if (m_secondaryDesignation != null && o.m_secondaryDesignation == null) return 1;

				int secondaryComparison = m_secondaryDesignation.compareTo(o.m_secondaryDesignation);
				return secondaryComparison;
			}
		}

		// Otherwise the text without the number is compared ignoring case, then the number
		// comparison, then the full text, so unrelated addresses sort by their street text.
		int textComparison = toString(false, true, true, true, true, true).toUpperCase()
				.compareTo(o.toString(false, true, true, true, true, true).toUpperCase());
		if (textComparison != 0) return textComparison;

		if (streetNumberComparison != null) return streetNumberComparison;
		return toString().compareTo(o.toString());
	}
}
