/* Stand-in for the host's SisAddress: only the members the cust program calls. */
package com.x2dev.sis.model.beans;

import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;

/**
 * The bean of the SIS address.
 */
public class SisAddress extends Address {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public SisAddress(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }
}
