/*
 * Pairs each session kind with its camel-case export text, which toString returns and get maps
 * back.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

public enum SessionType {

	GRADING_PERIOD("gradingPeriod"), SEMESTER("semester"), SCHOOL_YEAR("schoolYear"), TERM("term");

	String m_type = null;

	private SessionType(String type) {
		m_type = type;
	}
	
	/**
	 * get("SCHOOLYEAR") matches SCHOOL_YEAR because the comparison ignores case; no match, or
	 * null, gives null.
	 */
	public static SessionType get(String type){
		for(SessionType t : values()){
			if(t.m_type.equalsIgnoreCase(type))
				return t;
		}
		
		return null;
	}

	@Override
	public String toString() {
		return m_type;
	}
	
}
