/*
 * Map keyed by strings where each key is normalized by prepKey
 * (TextUtils.stripToAlphanumericChars, then lowercasing) before every lookup, so differently
 * spelled keys that normalize alike share one entry. Each entry is a Value holding the payload
 * plus the raw key of the latest put, every raw key ever put, and every raw key that read it.
 * keySet and entrySet report that latest raw key, while toString and hashCode use the normalized
 * key. The entrySet, keySet and values views are live and remove through to the backing
 * LinkedHashMap. A read of a missing key returns null or throws MissingKeyException, depending on
 * the flag fixed at creation.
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
 * A map which is case-insensitive. All keys are converted to all lowercase when inserted.
 * Non-alphanumeric letters are stripped.
 * So, for example, the key "first_name" would be inserted as "firstname".
 * 
 * @param T
 */
@SuppressWarnings("compatibility:6186245350421826163")
public class CaseInsensitiveMap<T> implements Map<String, T>, Serializable {
    /**
     * One stored entry. It is an inner class, so it holds its payload together with the spellings
     * that reached it.
     */
    private class Value implements Serializable {
        private static final long serialVersionUID = 1L;
        T value;
        /**
         * Raw key from the most recent put. keySet and entrySet report it as the key, and equals
         * looks it up in the other map.
         */
        String lastAssignmentKey;
        /**
         * Every raw spelling ever passed to put for this entry. getUsedKeys unions these sets.
         */
        Collection<String> assignmentKeys = new HashSet<String>();
        /**
         * Raw keys passed to get calls that found this entry. get adds to this set.
         */
        Collection<String> retrievalKeys = new HashSet<String>();

        /**
         * Copies both key sets into this Value's own sets but shares the payload reference. clone
         * uses it.
         */
        private Value(Value other) {
            this.value = other.value;
            this.lastAssignmentKey = other.lastAssignmentKey;
            this.assignmentKeys.addAll(other.assignmentKeys);
            this.retrievalKeys.addAll(other.retrievalKeys);
        }

        public Value(T initialValue) {
            this.value = initialValue;
        }

        @Override
        public boolean equals(Object obj) {
            // A Value equals either another Value or a bare object whose payload matches, so a
            // Value equals its own payload; hashCode agrees because it hashes only the payload.
            Object otherValue = obj instanceof CaseInsensitiveMap.Value ? ((Value) obj).value : obj;
            return Objects.equals(value, otherValue);
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        protected Value clone() {
            return new Value(this);
        }
    }

    @SuppressWarnings("serial")
    public static class MissingKeyException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        String m_keyName;

        /**
         * get passes String.valueOf of the requested key as keyName, so a null key gives "null".
         */
        public MissingKeyException(String msg, String keyName) {
            super(msg);
            m_keyName = keyName;
        }

        public String getKeyName() {
            return m_keyName;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * A null key stays null, and LinkedHashMap accepts a null key, so null acts as an ordinary key
     * wherever prepKey is used. Stripping runs before lowercasing.
     */
    private static String prepKey(String key) {
        if (key == null) {
            return null;
        }

        key = TextUtils.stripToAlphanumericChars(key);
        key = key.toLowerCase();
        return key;
    }

    /**
     * Create a new instance.
     * 
     * @param throwMissingKeyExceptions Should exceptions be thrown if the user tries to access a
     *        key which does not exist in the map?
     * @return A new instance.
     */
    public static <T> CaseInsensitiveMap<T> create(boolean throwMissingKeyExceptions) {
        return new CaseInsensitiveMap<T>(throwMissingKeyExceptions);
    }

    /**
     * Returns the same instance when the map is already a CaseInsensitiveMap with the same flag;
     * otherwise it copies. Copying another CaseInsensitiveMap goes through its entrySet, so the
     * copy keeps only each entry's latest raw key, and earlier assignment and retrieval spellings
     * are not carried over.
     */
    public static <T> CaseInsensitiveMap<T> create(Map<String, T> map, boolean throwMissingKeyExceptions) {
        if (map instanceof CaseInsensitiveMap) {
            CaseInsensitiveMap cim = (CaseInsensitiveMap) map;
            if (cim.m_throwMissingKeyExceptions == throwMissingKeyExceptions) {
                return (CaseInsensitiveMap) map;
            } else {
                return new CaseInsensitiveMap<T>(cim, throwMissingKeyExceptions);
            }
        }
        return new CaseInsensitiveMap<T>(map, throwMissingKeyExceptions);
    }

    /**
     * Works on any map by testing every real key with isKeySimilar instead of doing a hash lookup,
     * so the cost grows with the map's size. Exactly one similar key returns that key's value,
     * none throws IllegalArgumentException, and two or more keys that normalize alike throw
     * RuntimeException listing them.
     */
    public static <T> T get(Map<String, T> map, String key) {
        Set<String> realKeys = new HashSet<String>();

        for (String realKey : map.keySet()) {
            if (isKeySimilar(realKey, key)) {
                realKeys.add(realKey);
            }
        }
        if (realKeys.size() == 1) {
            return map.get(realKeys.iterator().next());
        } else if (realKeys.size() == 0) {
            throw new IllegalArgumentException("The key \"" + key
                    + "\" could not be resolved to a key in this map.");
        } else {
            throw new RuntimeException("One or more keys are too similar in name: " + realKeys);
        }
    }

    /**
     * Two nulls count as similar, because prepKey keeps null and Objects.equals(null, null) is
     * true.
     */
    public static boolean isKeySimilar(String key1, String key2) {
        return Objects.equals(prepKey(key1), prepKey(key2));
    }

    /**
     * Keyed by normalized key. Order follows the first insertion of each normalized key, because a
     * later put to the same key updates the existing Value rather than re-inserting it.
     */
    protected Map<String, Value> m_map = new LinkedHashMap<>();

    /**
     * Only get reads this flag; containsKey and remove return false or null for missing keys
     * whatever its value.
     */
    protected boolean m_throwMissingKeyExceptions;

    protected CaseInsensitiveMap(boolean throwMissingKeyExceptions) {
        this(null, throwMissingKeyExceptions);
    }

    /**
     * putAll relies on m_map already being built by its field initializer. The flag is assigned
     * afterwards, which is harmless because put never reads it.
     */
    protected CaseInsensitiveMap(Map map, boolean throwMissingKeyExceptions) {
        if (map != null) {
            putAll(map);
        }
        m_throwMissingKeyExceptions = throwMissingKeyExceptions;
    }

    @Override
    public synchronized void clear() {
        m_map.clear();
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        // Non-String keys can never be stored, so they report as absent.
        if (key == null || key instanceof String) {
            String preppedKey = prepKey((String) key);
            return m_map.containsKey(preppedKey);
        }
        return false;
    }

    @Override
    public synchronized boolean containsValue(Object value) {
        // Linear scan that compares the raw payloads, not the Value wrappers.
        for (Value v : m_map.values()) {
            if (Objects.equals(value, v.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Set<java.util.Map.Entry<String, T>> entrySet() {

        // The lock covers only building this view; iterating and setValue run without it. setValue
        // writes straight into the shared Value, and iterator remove deletes the entry from m_map.
        return new AbstractSet<Map.Entry<String, T>>() {

            Set<Entry<String, Value>> m_actual = m_map.entrySet();

            @Override
            public Iterator<Entry<String, T>> iterator() {
                return new Iterator<Entry<String, T>>() {

                    Iterator<Entry<String, Value>> m_iter = m_actual.iterator();

                    @Override
                    public boolean hasNext() {
                        return m_iter.hasNext();
                    }

                    @Override
                    public Entry<String, T> next() {
                        final Entry<String, Value> e = m_iter.next();
                        return new Entry<String, T>() {

                            @Override
                            public String getKey() {
                                return e.getValue().lastAssignmentKey;
                            }

                            @Override
                            public T getValue() {
                                return e.getValue().value;
                            }

                            @Override
                            public T setValue(T value) {
                                T oldValue = e.getValue().value;
                                e.getValue().value = value;
                                return oldValue;
                            }

                        };
                    }

                    @Override
                    public void remove() {
                        m_iter.remove();
                    }

                };
            }

            @Override
            public int size() {
                return m_actual.size();
            }

        };
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof Map)) {
            return false;
        }

        Map other = (Map) o;

        if (m_map.size() != other.size()) {
            return false;
        }

        // Looks up each entry's latest raw key. A plain map must hold that exact spelling, while
        // another CaseInsensitiveMap normalizes it again.
        for (String key : m_map.keySet()) {
            Value v = m_map.get(key);
            Object otherV = other.get(v.lastAssignmentKey);

            if (!Objects.equals(v.value, otherV)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public synchronized T get(Object key) {
        if (key == null || key instanceof String) {
            String orig = (String) key;
            String preppedKey = prepKey(orig);
            Value value = m_map.get(preppedKey);
            // A key stored with a null payload still has a Value, so its read returns null without
            // throwing even when the flag is set.
            if (value != null) {
                // Records the caller's spelling on every successful read.
                value.retrievalKeys.add(orig);
                return value.value;
            } else if (m_throwMissingKeyExceptions) {
                throw new MissingKeyException("The key \"" + orig
                        + "\" could not be resolved to a key in this map.", String.valueOf(orig));
            }
            return null;
        } else if (m_throwMissingKeyExceptions) {
            throw new MissingKeyException("The key \"" + key
                    + "\" could not be resolved to a key in this map.", String.valueOf(key));
        }
        return null;
    }

    /**
     * Returns a new set of the raw spellings passed to put for entries still present. Spellings of
     * removed entries drop out with them, and read spellings are not included.
     */
    public synchronized Set<String> getUsedKeys() {
        Set<String> returnValue = new HashSet<>();

        for (Value value : m_map.values()) {
            returnValue.addAll(value.assignmentKeys);
        }

        return returnValue;
    }

    @Override
    public synchronized int hashCode() {
        // Built from the normalized keys and Value.hashCode, meaning the payload hashes, not from
        // the raw spellings that keySet reports.
        return m_map.hashCode();
    }

    @Override
    public synchronized boolean isEmpty() {
        return m_map.isEmpty();
    }

    @Override
    public synchronized Set<String> keySet() {
        // Yields the latest raw spellings. The inherited contains compares against these with
        // equals, so an older spelling is not found here even though containsKey finds it. The
        // lock covers only building the view.
        return new AbstractSet<String>() {
            Set<Entry<String, Value>> m_actual = m_map.entrySet();

            @Override
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    Iterator<Entry<String, Value>> m_iter = m_actual.iterator();

                    @Override
                    public boolean hasNext() {
                        return m_iter.hasNext();
                    }

                    @Override
                    public String next() {
                        Entry<String, Value> e = m_iter.next();
                        return e.getValue().lastAssignmentKey;
                    }

                    @Override
                    public void remove() {
                        m_iter.remove();
                    }
                };
            }

            @Override
            public int size() {
                return m_actual.size();
            }
        };
    }

    @Override
    public synchronized T put(String key, T value) {
        String preppedKey = prepKey(key);
        Value v = m_map.get(preppedKey);
        T returnValue = null;
        // The first put of a normalized key creates the Value and returns null. A later put with
        // any spelling that normalizes alike reuses that Value and returns the old payload. For
        // example, put(k1, a) then put(k2, b), where prepKey(k1) equals prepKey(k2), returns a on
        // the second call; keySet then shows k2 and getUsedKeys holds both k1 and k2.
        if (v == null) {
            v = new Value(value);
            m_map.put(preppedKey, v);
        } else {
            returnValue = v.value;
        }
        v.value = value;
        v.lastAssignmentKey = key;
        v.assignmentKeys.add(key);
        return returnValue;
    }

    @Override
    public synchronized void putAll(Map<? extends String, ? extends T> m) {
        // Each entry goes through put, so entries of m that normalize alike collapse into one. The
        // last one iterated sets both the payload and the reported key.
        for (Entry<? extends String, ? extends T> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads exactly what writeObject writes: a version int (only 0 is accepted), the backing map,
     * then the flag. A change to one method's format must be mirrored in the other.
     */
    private synchronized void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        if (version != 0) {
            throw new IOException("unsuppored version: " + version);
        }

        m_map = (Map<String, Value>) in.readObject();
        m_throwMissingKeyExceptions = in.readBoolean();
    }

    @Override
    public synchronized T remove(Object key) {
        // Returns null for absent or non-String keys, whatever the flag says.
        if (key == null || key instanceof String) {
            String preppedKey = prepKey((String) key);
            Value v = m_map.remove(preppedKey);
            if (v != null) {
                return v.value;
            }
        }
        return null;
    }

    @Override
    public synchronized int size() {
        return m_map.size();
    }

    @Override
    public String toString() {
        // Prints normalized keys, with each Value printing its payload. Unlike the other
        // accessors, this method is not synchronized.
        return m_map.toString();
    }

    @Override
    public Collection<T> values() {
        // Live view without synchronization, in which removing through the iterator deletes the
        // whole entry.
        return new AbstractCollection<T>() {
            Collection<Value> m_actual = m_map.values();

            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    Iterator<Value> m_iter = m_actual.iterator();

                    @Override
                    public boolean hasNext() {
                        return m_iter.hasNext();
                    }

                    @Override
                    public T next() {
                        return m_iter.next().value;
                    }

                    @Override
                    public void remove() {
                        m_iter.remove();
                    }
                };
            }

            @Override
            public int size() {
                return m_actual.size();
            }
        };
    }

    private synchronized void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // Version marker that readObject checks before reading the rest.
        out.writeInt(0);
        out.writeObject(m_map);
        out.writeBoolean(m_throwMissingKeyExceptions);
    }
}
