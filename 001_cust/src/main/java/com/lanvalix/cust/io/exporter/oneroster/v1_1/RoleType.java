package com.lanvalix.cust.io.exporter.oneroster.v1_1;

/**
 * The roles of a user defined by the OneRoster 1.1 spec.
 */
public enum RoleType {
	ADMINISTRATOR("administrator"),
	AIDE("aide"),
	GUARDIAN("guardian"),
	PARENT("parent"),
	PROCTOR("proctor"),
	RELATIVE("relative"),
	STUDENT("student"),
	TEACHER("teacher");

	String m_name = null;

	private RoleType(String value){
		m_name = value;
	}

	/**
	 * @return the OneRoster name of the role
	 */
	@Override
	public String toString(){
		return m_name;
	}
}
