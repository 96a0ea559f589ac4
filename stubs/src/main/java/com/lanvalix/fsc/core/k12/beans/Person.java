/* Stand-in for the host's Person: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.x2dev.utils.types.PlainDate;

/**
 * The bean of a person (table PERSON).
 */
public class Person extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_lastName;
    private String m_firstName;
    private String m_middleName;
    private PlainDate m_dob;
    private String m_email01;
    private String m_genderCode;
    private boolean m_studentIndicator;
    private boolean m_staffIndicator;
    private boolean m_hispanicLatinoIndicator;
    private String m_physicalAddressOid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public Person(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the last name.
     *
     * @return String
     */
    public String getLastName() {
        return m_lastName;
    }

    /**
     * Sets the last name.
     *
     * @param lastName String
     */
    public void setLastName(String lastName) {
        m_lastName = lastName;
    }

    /**
     * Returns the first name.
     *
     * @return String
     */
    public String getFirstName() {
        return m_firstName;
    }

    /**
     * Sets the first name.
     *
     * @param firstName String
     */
    public void setFirstName(String firstName) {
        m_firstName = firstName;
    }

    /**
     * Returns the middle name.
     *
     * @return String
     */
    public String getMiddleName() {
        return m_middleName;
    }

    /**
     * Sets the middle name.
     *
     * @param middleName String
     */
    public void setMiddleName(String middleName) {
        m_middleName = middleName;
    }

    /**
     * Returns the dob.
     *
     * @return PlainDate
     */
    public PlainDate getDob() {
        return m_dob;
    }

    /**
     * Sets the dob.
     *
     * @param dob PlainDate
     */
    public void setDob(PlainDate dob) {
        m_dob = dob;
    }

    /**
     * Returns the email01.
     *
     * @return String
     */
    public String getEmail01() {
        return m_email01;
    }

    /**
     * Sets the email01.
     *
     * @param email01 String
     */
    public void setEmail01(String email01) {
        m_email01 = email01;
    }

    /**
     * Returns the gender code.
     *
     * @return String
     */
    public String getGenderCode() {
        return m_genderCode;
    }

    /**
     * Sets the gender code.
     *
     * @param genderCode String
     */
    public void setGenderCode(String genderCode) {
        m_genderCode = genderCode;
    }

    /**
     * Returns the student indicator.
     *
     * @return boolean
     */
    public boolean getStudentIndicator() {
        return m_studentIndicator;
    }

    /**
     * Sets the student indicator.
     *
     * @param studentIndicator boolean
     */
    public void setStudentIndicator(boolean studentIndicator) {
        m_studentIndicator = studentIndicator;
    }

    /**
     * Returns the staff indicator.
     *
     * @return boolean
     */
    public boolean getStaffIndicator() {
        return m_staffIndicator;
    }

    /**
     * Sets the staff indicator.
     *
     * @param staffIndicator boolean
     */
    public void setStaffIndicator(boolean staffIndicator) {
        m_staffIndicator = staffIndicator;
    }

    /**
     * Returns the hispanic latino indicator.
     *
     * @return boolean
     */
    public boolean getHispanicLatinoIndicator() {
        return m_hispanicLatinoIndicator;
    }

    /**
     * Sets the hispanic latino indicator.
     *
     * @param hispanicLatinoIndicator boolean
     */
    public void setHispanicLatinoIndicator(boolean hispanicLatinoIndicator) {
        m_hispanicLatinoIndicator = hispanicLatinoIndicator;
    }

    /**
     * Returns the physical address oid.
     *
     * @return String
     */
    public String getPhysicalAddressOid() {
        return m_physicalAddressOid;
    }

    /**
     * Sets the physical address oid.
     *
     * @param physicalAddressOid String
     */
    public void setPhysicalAddressOid(String physicalAddressOid) {
        m_physicalAddressOid = physicalAddressOid;
    }
}
