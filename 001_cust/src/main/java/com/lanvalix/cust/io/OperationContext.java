package com.lanvalix.cust.io;

import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This bean is passed around to the different operations so the operations can defer
 * dependencies to later operations
 */
public class OperationContext
{
    X2Broker m_broker;
    ToolJob m_job;
    Map<String, Object> m_parameters;
    Map<String, Object> m_map = new HashMap<>();

    /**
     * If the parameters map is null, a new empty map is used instead
     * @param broker
     * @param job
     * @param parameters
     */
    public OperationContext(X2Broker broker, ToolJob job, Map<String, Object> parameters)
    {
        if (parameters == null)
        {
            parameters = new HashMap<>();
        }
        m_broker = broker;
        m_job = job;
        m_parameters = parameters;
    }

    public void dispose()
    {
        m_map.clear();
    }

    public <T> T get(Key<T> key)
    {
        return key.get(m_map);
    }

    public Object get(String key)
    {
        return m_map.get(key);
    }

    public X2Broker getBroker()
    {
        return m_broker;
    }

    public ToolJob getJob()
    {
        return m_job;
    }

    public Map<String, Object> getParameters()
    {
        return m_parameters;
    }

    public <T> Set<T> getValues(Class<T> valueType)
    {
        Set<T> returnValue = new HashSet<>();
        for (Object value : m_map.values())
        {
            if (valueType.isInstance(value))
            {
                returnValue.add((T) value);
            }
        }
        return returnValue;
    }

    /**
     * @param key
     * @param value
     */
    public <T> T set(Key<T> key, T value)
    {
        return key.put(m_map, value);
    }

    /**
     * @param key String
     * @param value Object
     * @return Object
     */
    public Object set(String key, Object value)
    {
        Object oldValue = m_map.put(key, value);
        return oldValue;
    }
}
