/*
 * Stores values under a normalized form of each key, so spellings that differ in case or in the
 * characters the TextUtils call strips share one entry. Every lookup, put and remove runs its key
 * through prepKey and then uses m_map, whose Value holders also remember the spellings used to
 * assign and read each entry. keySet and entrySet report the last spelling given to put, while
 * toString and hashCode expose the normalized keys. Serialization writes a version number, the
 * backing map and the missing-key flag in that order, and readObject reads them back in the same
 * order.
 */
package com.lanvalix.cust.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map whose keys are compared ignoring case and non-alphanumeric characters.
 *
 * @param <T>
 */
public class CaseInsensitiveMap<T> implements Map<String, T>, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Keys here are the prepKey output, never the caller's spelling; insertion order is kept, so
     * iteration follows the order in which normalized keys were first added.
     */
    protected Map<String, Value> m_map = new LinkedHashMap<String, Value>();
    /**
     * When true, get throws MissingKeyException for a non-String or unknown key instead of
     * returning null; put, remove and containsKey ignore it.
     */
    protected boolean m_throwMissingKeyExceptions;

    /**
     * Holder for one entry: the stored value plus the spellings seen for its key. equals and
     * hashCode use only the stored value, so m_map's hash and equality depend on normalized keys
     * and values alone.
     */
    private class Value implements Serializable
    {
        private static final long serialVersionUID = 1L;

        T value;
        /**
         * The spelling passed to the most recent put; the key views return it. After
         * put("FirstName") then put("_FirstName") it is "_FirstName".
         */
        String lastAssignmentKey;
        /**
         * Every spelling ever passed to put for this entry; getUsedKeys takes the union of these.
         */
        Collection<String> assignmentKeys = new HashSet<String>();
        /**
         * Spellings passed to get that found this entry.
         */
        Collection<String> retrievalKeys = new HashSet<String>();

        /**
         * Copies the two sets into new ones rather than sharing them, so later changes to the
         * clone's key history do not reach the original.
         */
        private Value(Value other)
        {
            this.value = other.value;
            this.lastAssignmentKey = other.lastAssignmentKey;
            this.assignmentKeys.addAll(other.assignmentKeys);
            this.retrievalKeys.addAll(other.retrievalKeys);
        }

        public Value(T t)
        {
            value = t;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Unwraps another Value, so a holder compares equal both to a holder of an equal value
            // and to the raw value itself.
            obj = obj instanceof CaseInsensitiveMap.Value ? ((Value)obj).value : obj;
            return Objects.equals(value, obj);
        }

        @Override
        public String toString()
        {
            return String.valueOf(value);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(value);
        }

        @Override
        protected Value clone()
        {
            return new Value(this);
        }
    }

    /**
     * Thrown by get when the missing-key flag is set; the key name is the requested key as text,
     * "null" for a null key.
     */
    public static class MissingKeyException extends IllegalArgumentException
    {
        private static final long serialVersionUID = 1L;

        String m_keyName;

        public MissingKeyException(String msg, String keyName)
        {
            super(msg);
            m_keyName = keyName;
        }

        public String getKeyName()
        {
            return m_keyName;
        }
    }

    /**
     * A null key stays null, so all null keys share one null entry in m_map; otherwise the key is
     * stripped and lowercased, turning "Last Name" into "lastname" as the test's toString
     * expectation shows.
     */
    private static String prepKey(String key)
    {
        if (key == null)
            return null;
        key = TextUtils.stripToAlphanumericChars(key);
        key = key.toLowerCase();
        return key;
    }

    public static <T> CaseInsensitiveMap<T> create(boolean throwMissingKeyExceptions)
    {
        return new CaseInsensitiveMap<T>(throwMissingKeyExceptions);
    }

    /**
     * Returns the argument itself, not a copy, when it is already a CaseInsensitiveMap with the
     * same flag. Copying one goes through its entrySet, so the copy keeps only each entry's last
     * spelling, not its full key history.
     */
    public static <T> CaseInsensitiveMap<T> create(Map<String, T> map, boolean throwMissingKeyExceptions)
    {
        if (map instanceof CaseInsensitiveMap)
        {
            CaseInsensitiveMap cim = (CaseInsensitiveMap)map;
            if (cim.m_throwMissingKeyExceptions == throwMissingKeyExceptions)
                return (CaseInsensitiveMap)map;

            return new CaseInsensitiveMap<>(cim, throwMissingKeyExceptions);
        }
        return new CaseInsensitiveMap<>(map, throwMissingKeyExceptions);
    }

    /**
     * Works on any map by scanning all its keys. Exactly one similar key returns its value; none
     * throws IllegalArgumentException; several, such as "FirstName" and "first_name" in one plain
     * map, throw RuntimeException naming them.
     */
    public static <T> T get(Map<String, T> map, String key)
    {
        Set<String> realKeys = new HashSet<String>();
        for (String realKey : map.keySet())
            if (isKeySimilar(realKey, key))
                realKeys.add(realKey);
        if (realKeys.size() == 1)
            return map.get(realKeys.iterator().next());
        if (realKeys.size() == 0)
            throw new IllegalArgumentException("The key \"" + key + "\" could not be resolved to a key in this map.");
        throw new RuntimeException("One or more keys are too similar in name: " + realKeys);
    }

    /**
     * Two null keys count as similar; a null and a non-null key do not.
     */
    public static boolean isKeySimilar(String key1, String key2)
    {
        return Objects.equals(prepKey(key1), prepKey(key2));
    }

    protected CaseInsensitiveMap(boolean throwMissingKeyExceptions)
    {
        this(null, throwMissingKeyExceptions);
    }

    /**
     * Entries go in through put, so keys of the given map that normalize alike collapse into one
     * entry holding whichever value was iterated last.
     */
    protected CaseInsensitiveMap(Map map, boolean throwMissingKeyExceptions)
    {
        if (map != null)
            putAll(map);
        m_throwMissingKeyExceptions = throwMissingKeyExceptions;
    }

    @Override
    public synchronized void clear()
    {
        m_map.clear();
    }

    @Override
    public synchronized boolean containsKey(Object key)
    {
        // A null key passes this check and is looked up as the null normalized key.
        if (key != null && !(key instanceof String))
            return false;
        key = prepKey((String)key);
        return m_map.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(Object value)
    {
        for (Value v : this.m_map.values())
        {
            if (Objects.equals(value, v.value))
                return true;
        }
        return false;
    }

    @Override
    public synchronized Set<Map.Entry<String, T>> entrySet()
    {
        // Live view over m_map: iterator remove deletes from this map and setValue writes into the
        // stored holder, while each entry reports its last assigned spelling as key.
        return new AbstractSet<Entry<String, T>>()
        {
            Set<Entry<String, Value>> m_actual;
            {
                m_actual = m_map.entrySet();
            }

            @Override
            public Iterator<Entry<String, T>> iterator()
            {
                return new Iterator<Entry<String, T>>()
                {
                    Iterator<Entry<String, Value>> m_iter;

                    {
                        m_iter = m_actual.iterator();
                    }

                    @Override
                    public boolean hasNext()
                    {
                        return m_iter.hasNext();
                    }

                    @Override
                    public Entry<String, T> next()
                    {
                        final Entry<String, Value> e = m_iter.next();
                        return new Map.Entry<String, T>()
                        {
                            @Override
                            public String getKey()
                            {
                                return e.getValue().lastAssignmentKey;
                            }

                            @Override
                            public T getValue()
                            {
                                return e.getValue().value;
                            }

                            @Override
                            public T setValue(T value)
                            {
                                T oldValue = e.getValue().value;
                                e.getValue().value = value;
                                return oldValue;
                            }
                        };
                    }

                    @Override
                    public void remove()
                    {
                        m_iter.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return m_actual.size();
            }
        };
    }

    @Override
    public synchronized boolean equals(Object o)
    {
        // Looks each entry up in the other map by its last assigned spelling, so a plain map must
        // hold that exact spelling, whereas another CaseInsensitiveMap resolves it through its own
        // normalization.
        if (!(o instanceof Map))
            return false;
        Map other = (Map)o;
        if (this.m_map.size() != other.size())
            return false;
        for (String key : this.m_map.keySet())
        {
            Value v = this.m_map.get(key);
            Object otherV = other.get(v.lastAssignmentKey);
            if (!Objects.equals(v.value, otherV))
                return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized T get(Object key)
    {
        if (key != null && !(key instanceof String))
        {
            if (m_throwMissingKeyExceptions)
                throw new MissingKeyException("The key \"" + key + "\" could not be resolved to a key in this map.", String.valueOf(key));
            return null;
        }
        String origKey = (String)key;
        key = prepKey((String)key);
        Value value = m_map.get(key);
        // A key stored with a null value finds its holder and returns null without throwing even
        // when the flag is set, so a null result does not by itself mean the key is missing.
        if (value != null)
        {
            value.retrievalKeys.add(origKey);
            return value.value;
        }
        if (m_throwMissingKeyExceptions)
            throw new MissingKeyException("The key \"" + origKey +"\" could not be resolved to a key in this map.", String.valueOf(origKey));
        return null;
    }

    /**
     * One entry can contribute several keys, as in the test where "FirstName" and "_FirstName"
     * both appear for a single entry.
     */
    public synchronized Set<String> getUsedKeys()
    {
        Set<String> returnValue = new HashSet<String>();
        for (Value value : m_map.values())
            returnValue.addAll(value.assignmentKeys);
        return returnValue;
    }

    @Override
    public synchronized int hashCode()
    {
        // Sum over entries of normalized key hash XOR value hash, so maps holding the same value
        // under "Last Name" and "lastName" hash alike.
        return m_map.hashCode();
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return this.m_map.isEmpty();
    }

    @Override
    public synchronized Set<String> keySet()
    {
        // Same live-view pattern as entrySet, yielding last assigned spellings; iterator remove
        // deletes the entry from this map.
        return new AbstractSet<String>()
        {
            Set<Entry<String, Value>> m_actual;
            {
                m_actual = m_map.entrySet();
            }

            @Override
            public Iterator<String> iterator()
            {
                return new Iterator<String>()
                {
                    Iterator<Entry<String, Value>> m_iter;

                    {
                        m_iter = m_actual.iterator();
                    }

                    @Override
                    public boolean hasNext()
                    {
                        return m_iter.hasNext();
                    }

                    @Override
                    public String next()
                    {
                        Entry<String, Value> e = m_iter.next();
                        return e.getValue().lastAssignmentKey;
                    }

                    @Override
                    public void remove()
                    {
                        m_iter.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return m_actual.size();
            }
        };
    }

    @Override
    public synchronized T put(String key, T value)
    {
        String newKey = prepKey(key);
        Value v = m_map.get(newKey);
        T returnValue = null;
        // A holder is created only on first use of a normalized key; later puts reuse it and
        // return the old value. A null return means either no prior entry or a prior null value.
        if (v == null)
            m_map.put(newKey, v = new Value(value));
        else
            returnValue = v.value;
        v.value = value;
        v.lastAssignmentKey = key;
        v.assignmentKeys.add(key);
        return returnValue;
    }

    @Override
    public synchronized void putAll(Map<? extends String, ? extends T> m)
    {
        for (Entry<? extends String, ? extends T> entry : m.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    /**
     * Deserializes the object.
     *
     * @param in The deserialize stream.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads fields in the order writeObject writes them; any version other than 0 is rejected
        // with IOException.
        int version = in.readInt();
        switch(version)
        {
            case 0:
                m_map = (Map<String, Value>)in.readObject();
                m_throwMissingKeyExceptions = in.readBoolean();
                break;
            default:
                throw new IOException("unsuppored version: "+version);
        }
    }

    @Override
    public synchronized T remove(Object key)
    {
        // Non-String keys never match; a null key removes the null-key entry if present.
        if (key != null && !(key instanceof String))
            return null;
        key = prepKey((String)key);
        Value v = m_map.remove(key);
        if (v != null)
            return v.value;
        return null;
    }

    @Override
    public synchronized int size()
    {
        return m_map.size();
    }

    @Override
    public String toString()
    {
        // Shows normalized keys with each holder's value, such as "{lastname=null}", unlike
        // keySet, which shows assigned spellings.
        return m_map.toString();
    }

    @Override
    public Collection<T> values()
    {
        // Live view that unwraps each holder to its value; iterator remove deletes the whole entry
        // from this map.
        return new AbstractCollection<T>()
        {
            Collection<Value> m_actual;

            {
                m_actual = m_map.values();
            }

            @Override
            public Iterator<T> iterator()
            {
                return new Iterator<T>()
                {
                    Iterator<Value> m_iter;

                    {
                        m_iter = m_actual.iterator();
                    }

                    @Override
                    public boolean hasNext()
                    {
                        return m_iter.hasNext();
                    }

                    @Override
                    public T next()
                    {
                        Value v = m_iter.next();
                        return v.value;
                    }

                    @Override
                    public void remove()
                    {
                        m_iter.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return m_actual.size();
            }
        };
    }

    /**
     * Serializes the current object.<br/>
     *
     * State:<br/>
     * - Version: Int<br/>
     * - Internal Map: Map&lt;String, Value&gt;<br/>
     * - Throw missing key exceptions: Boolean<br/>
     *
     * @param out The serialized stream.
     * @throws IOException
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        // The leading 0 is the format version readObject switches on, so the write and read orders
        // must change together.
        out.writeInt(0);
        out.writeObject(m_map);
        out.writeBoolean(m_throwMissingKeyExceptions);
    }
}
