/*
 * Picks how a bean is saved through a SaveBroker: each constant overrides save, and isForced
 * reports the flag given to its constructor.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.reports.SaveBroker;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.ArrayList;
import java.util.List;

public enum SaveType
{
    FORCED(true)
    {
        @Override
        public List save(SaveBroker broker, X2BaseBean bean)
        {
            broker.saveBeanForced(bean, false, false);
            // Forced saves return a new empty list, so callers get the same List type from every
            // constant.
            return new ArrayList();
        }
    },
    FORCED_BYPASS_SAVE_EVENTS(true)
    {
        @Override
        public List save(SaveBroker broker, X2BaseBean bean)
        {
            // Differs from FORCED only in passing true as the first flag.
            broker.saveBeanForced(bean, true, false);
            return new ArrayList();
        }
    },
    NORMAL(false)
    {
        @Override
        public List save(SaveBroker broker, X2BaseBean bean)
        {
            // Hands back whatever list the broker returns.
            return broker.saveBean(bean);
        }
    };

    boolean m_forced;

    SaveType(boolean isForced)
    {
        m_forced = isForced;
    }

    public boolean isForced()
    {
        return m_forced;
    }

    abstract public List save(SaveBroker broker, X2BaseBean bean);
}
