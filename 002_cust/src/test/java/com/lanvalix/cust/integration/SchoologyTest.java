/*
 * Checks the typed field accessors in Schoology.Assignment and Schoology.Grade against sample JSON
 * payloads stored as test resources. Each test reads a resource with a Jackson ObjectMapper into a
 * raw Map, then asserts what each accessor returns from that map, so expected values are tied to
 * the sample files' contents. The assertions also fix return types: dates as Date, id lists as
 * Integer[], point values as Float, flags as Boolean and LINKS as a Map.
 */
package com.lanvalix.cust.integration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvalix.cust.integration.schoology.Schoology;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.TestCase;

public class SchoologyTest extends TestCase {
	
	public void testAssignmentSample1() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// A path without a leading slash resolves against this class's package, so the file sits
		// under com/lanvalix/cust/integration/resources on the test classpath.
		InputStream in = SchoologyTest.class.getResourceAsStream("resources/AssignmentSample1.txt");
		// Reading into Map.class makes Jackson build nested maps, lists, strings, numbers and
		// booleans, and the accessors are applied to that raw structure.
		Map map = mapper.readValue(in, Map.class);
		JSONField titleField = Schoology.Assignment.TITLE;
		assertEquals("The assignment title", Schoology.Assignment.TITLE.get(map));
		assertEquals("The assignment description", Schoology.Assignment.DESCRIPTION.get(map));
		Date pd = Schoology.Assignment.DUE.get(map);
		// The expected text is produced with Schoology.Assignment.DATE_FORMAT, so the check uses
		// that format's pattern and zone rather than Date.toString.
		assertEquals("2014-09-25 11:30:00", Schoology.Assignment.DATE_FORMAT.format(pd));
		assertEquals("assignment", Schoology.Assignment.TYPE.get(map));
		assertEquals(Integer.valueOf(12345), Schoology.Assignment.ASSIGNEES.get(map)[0]);
		assertEquals(Integer.valueOf(4567), Schoology.Assignment.ASSIGNEES.get(map)[1]);
		assertEquals(Integer.valueOf(534), Schoology.Assignment.GRADING_GROUP_IDS.get(map)[0]);
	}
	
	public void testAssignmentSample2() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		Map map = mapper.readValue(SchoologyTest.class.getResourceAsStream("resources/AssignmentSample2.txt"), Map.class);
		
		assertEquals(Integer.valueOf(5699937), Schoology.Assignment.ID.get(map));
		assertEquals("this is a test assignment", Schoology.Assignment.TITLE.get(map));
		assertEquals("extra credit assignment", Schoology.Assignment.DESCRIPTION.get(map));
		
		Date pd = Schoology.Assignment.DUE.get(map);
		assertEquals("2014-09-25 11:30:00", Schoology.Assignment.DATE_FORMAT.format(pd));

		assertEquals(Integer.valueOf(0), Schoology.Assignment.GRADING_SCALE.get(map));
		assertEquals(Integer.valueOf(13011), Schoology.Assignment.GRADING_PERIOD.get(map));
		assertEquals(Integer.valueOf(0), Schoology.Assignment.GRADING_CATEGORY.get(map));
		// assertEquals compares with equals, so these pass only if the accessor yields a Float; a
		// Double or Integer holding 100 would fail.
		assertEquals(Float.valueOf(100.0f), Schoology.Assignment.MAX_POINTS.get(map));
		assertEquals(Float.valueOf(1f), Schoology.Assignment.FACTOR.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.IS_FINAL.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.SHOW_COMMENTS.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.GRADE_STATS.get(map));
		assertEquals(Boolean.TRUE, Schoology.Assignment.ALLOW_DROPBOX.get(map));
		assertEquals(Boolean.TRUE, Schoology.Assignment.ALLOW_DISCUSSION.get(map));
		assertEquals(Boolean.TRUE, Schoology.Assignment.PUBLISHED.get(map));
		assertEquals("assignment", Schoology.Assignment.TYPE.get(map));
		assertEquals(Integer.valueOf(5699937), Schoology.Assignment.GRADE_ITEM_ID.get(map));
		assertEquals(Boolean.TRUE, Schoology.Assignment.AVAILABLE.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.COMPLETED.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.DROPBOX_LOCKED.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.GRADING_SCALE_TYPE.get(map));
		assertEquals(Boolean.FALSE, Schoology.Assignment.SHOW_RUBRIC.get(map));
		// NUM_ASSIGNEES is 4 and the array below is read at indexes 0 to 3, so a shorter array
		// would end the test with ArrayIndexOutOfBoundsException.
		assertEquals(Integer.valueOf(4), Schoology.Assignment.NUM_ASSIGNEES.get(map));
		Integer[] assignees = Schoology.Assignment.ASSIGNEES.get(map);
		assertEquals(Integer.valueOf("12345"), assignees[0]);
		assertEquals(Integer.valueOf("4567"), assignees[1]);
		assertEquals(Integer.valueOf("888"), assignees[2]);
		assertEquals(Integer.valueOf("999"), assignees[3]);
		
		Integer[] groupID = Schoology.Assignment.GRADING_GROUP_IDS.get(map);
		assertEquals(Integer.valueOf("534"), groupID[0]);
		// LINKS returns a map, so the nested "self" entry is read with a plain get.
		assertEquals("http://.../assignments/5699937", Schoology.Assignment.LINKS.get(map).get("self"));
	}
	public void testGradeSample1() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		Map map = mapper.readValue(SchoologyTest.class.getResourceAsStream("resources/GradeSample1.txt"), Map.class);
		assertEquals(Integer.valueOf(44783151), Schoology.Grade.ENROLLMENT_ID.get(map));
		assertEquals(Integer.valueOf(5699937), Schoology.Grade.ASSIGNMENT_ID.get(map));
		assertEquals(Integer.valueOf(80), Schoology.Grade.GRADE.get(map));
		assertEquals(Integer.valueOf(0), Schoology.Grade.EXCEPTION.get(map));
		assertEquals(Boolean.FALSE, Schoology.Grade.IS_FINAL.get(map));
		// An empty comment is expected as the empty String, not null.
		assertEquals("", Schoology.Grade.COMMENT.get(map));
		assertEquals("http://.../5699937", Schoology.Grade.LOCATION.get(map));
		assertEquals("assignment", Schoology.Grade.TYPE.get(map));
		
		// Fixing the formatter to GMT makes the expected string, with +0000, hold in any JVM
		// default time zone. The check thus pins the absolute instant, 22:16:43 GMT on 13 Jan
		// 2014.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateStr = sdf.format(Schoology.Grade.TIMESTAMP.get(map));
		assertEquals("Mon, 13 Jan 2014 22:16:43 +0000", dateStr);

	}
	public void testGradeSample2() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		Map map = mapper.readValue(SchoologyTest.class.getResourceAsStream("resources/GradeSample2.txt"), Map.class);
		
		// This sample wraps its records as grades.grade, a list of objects. Both levels are
		// unwrapped by hand because the Grade accessors read fields from a single record map.
		map = (Map)map.get("grades");
		List list = (List)map.get("grade");
		
		// Both records share assignment 5007606 and the comment text but differ in enrollment id
		// and grade, so the checks confirm each map is read on its own.
		Map g1 = (Map)list.get(0);
		Map g2 = (Map)list.get(1);
		
		assertEquals("assignment", Schoology.Grade.TYPE.get(g1));
		assertEquals(Integer.valueOf(5007606), Schoology.Grade.ASSIGNMENT_ID.get(g1));
		assertEquals(Integer.valueOf(44783136), Schoology.Grade.ENROLLMENT_ID.get(g1));
		assertEquals(Integer.valueOf(99), Schoology.Grade.GRADE.get(g1));
		assertEquals("grade submmitted", Schoology.Grade.COMMENT.get(g1));
		
		assertEquals("assignment", Schoology.Grade.TYPE.get(g2));
		assertEquals(Integer.valueOf(5007606), Schoology.Grade.ASSIGNMENT_ID.get(g2));
		assertEquals(Integer.valueOf(44783141), Schoology.Grade.ENROLLMENT_ID.get(g2));
		assertEquals(Integer.valueOf(76), Schoology.Grade.GRADE.get(g2));
		assertEquals("grade submmitted", Schoology.Grade.COMMENT.get(g2));
	}
}
