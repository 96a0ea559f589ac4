/* Stand-in for the host's Address: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of an address (table ADDRESS).
 */
public class Address extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_addressLine01;
    private String m_addressLine02;
    private int m_streetNumber;
    private String m_streetPreDirection;
    private String m_streetName;
    private String m_streetType;
    private String m_streetPostDirection;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public Address(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the address line01.
     *
     * @return String
     */
    public String getAddressLine01() {
        return m_addressLine01;
    }

    /**
     * Sets the address line01.
     *
     * @param addressLine01 String
     */
    public void setAddressLine01(String addressLine01) {
        m_addressLine01 = addressLine01;
    }

    /**
     * Returns the address line02.
     *
     * @return String
     */
    public String getAddressLine02() {
        return m_addressLine02;
    }

    /**
     * Sets the address line02.
     *
     * @param addressLine02 String
     */
    public void setAddressLine02(String addressLine02) {
        m_addressLine02 = addressLine02;
    }

    /**
     * Returns the street number.
     *
     * @return int
     */
    public int getStreetNumber() {
        return m_streetNumber;
    }

    /**
     * Sets the street number.
     *
     * @param streetNumber int
     */
    public void setStreetNumber(int streetNumber) {
        m_streetNumber = streetNumber;
    }

    /**
     * Returns the street pre direction.
     *
     * @return String
     */
    public String getStreetPreDirection() {
        return m_streetPreDirection;
    }

    /**
     * Sets the street pre direction.
     *
     * @param streetPreDirection String
     */
    public void setStreetPreDirection(String streetPreDirection) {
        m_streetPreDirection = streetPreDirection;
    }

    /**
     * Returns the street name.
     *
     * @return String
     */
    public String getStreetName() {
        return m_streetName;
    }

    /**
     * Sets the street name.
     *
     * @param streetName String
     */
    public void setStreetName(String streetName) {
        m_streetName = streetName;
    }

    /**
     * Returns the street type.
     *
     * @return String
     */
    public String getStreetType() {
        return m_streetType;
    }

    /**
     * Sets the street type.
     *
     * @param streetType String
     */
    public void setStreetType(String streetType) {
        m_streetType = streetType;
    }

    /**
     * Returns the street post direction.
     *
     * @return String
     */
    public String getStreetPostDirection() {
        return m_streetPostDirection;
    }

    /**
     * Sets the street post direction.
     *
     * @param streetPostDirection String
     */
    public void setStreetPostDirection(String streetPostDirection) {
        m_streetPostDirection = streetPostDirection;
    }
}
