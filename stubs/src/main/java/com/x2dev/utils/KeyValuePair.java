/* Stand-in for the host's com.x2dev.utils.KeyValuePair: only the members the cust program calls. */
package com.x2dev.utils;

import java.util.Objects;

/**
 * An immutable pair of a key and a value. Two pairs are equal when their keys and values are equal.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class KeyValuePair<K, V>
{
    private final K m_key;
    private final V m_value;

    /**
     * Creates a pair.
     *
     * @param key K
     * @param value V
     */
    public KeyValuePair(K key, V value)
    {
        m_key = key;
        m_value = value;
    }

    /**
     * Returns the key.
     *
     * @return K
     */
    public K getKey()
    {
        return m_key;
    }

    /**
     * Returns the value.
     *
     * @return V
     */
    public V getValue()
    {
        return m_value;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof KeyValuePair))
        {
            return false;
        }
        KeyValuePair<?, ?> other = (KeyValuePair<?, ?>) obj;
        return Objects.equals(m_key, other.m_key) && Objects.equals(m_value, other.m_value);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_key, m_value);
    }
}
