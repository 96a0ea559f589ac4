/*
 * Pairs each record status with the text toString returns; get looks the constant up again from
 * that text.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

public enum StatusType {
	ACTIVE("active"), TO_BE_DELETED("tobedeleted"), INACTIVE("inactive");
	
	
	String m_name = null;
	private StatusType(String value){
		m_name = value;
	}
	
	/**
	 * Case is ignored, so "ToBeDeleted" finds TO_BE_DELETED; anything else, null included, returns
	 * null.
	 */
	public static StatusType get(String name){
		for( StatusType l : values()){
			if(l.m_name.equalsIgnoreCase(name))
				return l;
		}
		
		return null;
	}
	
	@Override
	public String toString(){
		return m_name;
	}
}
