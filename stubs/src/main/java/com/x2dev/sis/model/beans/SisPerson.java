/* Stand-in for the host's SisPerson: only the members the cust program calls. */
package com.x2dev.sis.model.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.Person;

/**
 * The bean of the SIS person.
 */
public class SisPerson extends Person {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public SisPerson(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }
}
