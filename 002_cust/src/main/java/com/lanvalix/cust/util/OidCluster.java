package com.lanvalix.cust.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A set of OIDs.  They can be stored as individual values or as a set of ranges,
 * which are appropriate in some situations.  I use the term oid loosely.
 */
public class OidCluster implements Iterable<String>, OidDigits
{

    /**
     * Represents a contiguous range of OIDs.  The string oid values are
     * ordered using a non-trivial ordering.  The digits consist of the 10
     * numerals, then each letter in uppercase followed by its lowercase form,
     * and finally the dollar sign.
     */
    public static class OidRange implements Comparable<OidRange>, Iterable<String>
    {
        /**
         * The first OID in this range.
         */
        String m_startingOid;
        /**
         * The number of OIDs in this range.
         */
        int m_length;
        /**
         * Cached values calculated from the oid and the length.
         */
        transient String m_maxOid, m_maxPlusOneOid;

        /**
         * This method implements the main calculations related to oids.  This
         * includes generating the maxOid and nextMissingOid values, given the
         * starting oid and a length.
         * @return the oid that comes 'length' steps after the given oid.
         */
        static String calculateEndString(String oid, int length)
        {
            // The oid is treated as a number over the 63-digit order, and each step adds one with
            // a carry from the right. The result keeps the oid's character count. For example
            // "0Az" plus 1 is "0A$", and "0A$" plus 1 wraps '$' to '0' and carries, giving "0a0".
            // A length of zero or less returns a copy of the oid unchanged.
            char[] digits = oid.toCharArray();

            // Increment the oid once per step.
            while (length>0)
            {
                // Start with the last character.
                int digit = digits.length - 1;
                int index;
                // Go backwards, carrying over while a digit wraps around.
                while (true)
                {
                    index = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".indexOf(digits[digit]);
                    // '$' is the last digit, so it wraps to '0' and the carry moves one place
                    // left.
                    if (index == "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".length() - 1)
                    {
                        digits[digit] = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".charAt(0);
                        digit--;
                    }
                    else
                    {
                        digits[digit] = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".charAt(index + 1);
                        break;
                    }
                }

                length--;
            }
            return new String(digits);
        }

        /**
         * @return true if leftHandSide is ordered at or before rightHandSide,
         * following the order of the oid digits.  Both oids must have the
         * same length.
         */
        private static boolean isLessThanOrEqualTo(String leftHandSide, String rightHandSide)
        {
            // The comparison is by position, so only oids of equal length are ordered. Ranges and
            // clusters depend on this for every oid they compare.
            if (leftHandSide.length() != rightHandSide.length())
                throw new IllegalArgumentException(new StringBuilder("oids must be the same length (").append(leftHandSide).append(" vs ").append(rightHandSide).append(")").toString());
            int length = leftHandSide.length();

            for (int a = 0; a < length; a++)
            {
                char lhsCh = leftHandSide.charAt(a);
                char rhsCh = rightHandSide.charAt(a);
                if (lhsCh != rhsCh)
                {
                    // Order comes from position in the digit string, not from char values. "0a"
                    // comes before "0B" here (index 11 vs 12), while String.compareTo puts 'B'
                    // first.
                    int lhsIndex = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".indexOf(lhsCh);
                    int rhsIndex = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".indexOf(rhsCh);
                    if (lhsIndex == -1)
                        throw new IllegalArgumentException(new StringBuilder("this oid contained unexpected characters: ").append(leftHandSide).toString());
                    if (rhsIndex == -1)
                        throw new IllegalArgumentException(new StringBuilder("this oid contained unexpected characters: ").append(rightHandSide).toString());
                    return lhsIndex < rhsIndex;
                }
            }
            // Equal oids count as less-than-or-equal, so callers that need a strict order test
            // equality first.
            return true;
        }

        /**
         * Copy constructor.
         */
        public OidRange(OidRange range)
        {
            // The cached end oids stay valid because they depend only on the copied start and
            // length.
            m_length = range.m_length;
            m_startingOid = range.m_startingOid;
            m_maxPlusOneOid = range.m_maxPlusOneOid;
            m_maxOid = range.m_maxOid;
        }

        /**
         * Constructor that initializes it with 1 oid.
         */
        public OidRange(String oid)
        {
            if (oid == null)
                throw new NullPointerException();
            m_startingOid = oid;
            m_length = 1;
        }

        /**
         * Constructor
         */
        public OidRange(String startingOid, int range)
        {
            if (startingOid == null)
                throw new NullPointerException();
            if (range < 1)
                throw new IllegalArgumentException(new StringBuilder("range (").append(range).append(") must be positive").toString());
            m_startingOid = startingOid;
            m_length = range;
        }

        /**
         * Adds the given oid to this range.
         * @return 0 if the oid is now part of this range (or already was).
         * Returns -1 if the oid cannot be added and belongs before this range,
         * and 1 if it belongs after this range.
         */
        public synchronized int add(String oid)
        {
            // Already exists
            if (contains(oid))
                return 0;
            // Tries to increase length appropriately.
            else if (getNextMissingOid().equals(oid))
            {
                // The oid is the one right after the max, so the range grows at its end.
                incrementLength(1);
                return 0;
            }
            // This range may grow by prepending this oid.
            else if (isLessThanOrEqualTo(oid, m_startingOid))
            {
                // Only the immediate predecessor of the start can be prepended. Anything lower
                // belongs to an earlier range, so -1 is returned. An oid of a different length
                // throws IllegalArgumentException here, since neither check above can match it.
                if (calculateEndString(oid, 1).equals(m_startingOid))
                {
                    // The start moves back one and the length grows by one, so the max stays the
                    // same. incrementLength still clears both caches.
                    m_startingOid = oid;
                    incrementLength(1);
                    return 0;
                }
                else
                    return -1;
            }
            // Must look at a higher range for this.
            else
                return 1;
        }

        /**
         * Returns 0 if this is equal to the other one.
         * Otherwise, returns -1 if this is less than o, and 1 if this is greater
         * than o.
         * Returns -1 if this starting oid is ordered lower,
         * returns 1 if the starting oid is larger, and otherwise the one with
         * the shorter length goes first.
         */
        @Override
        public synchronized int compareTo(OidRange o)
        {
            // Ranges order by start oid in digit order, then shorter first. Equal ranges share a
            // start, which keeps hashCode consistent with equals.
            if (!m_startingOid.equals(o.m_startingOid))
            {
                if (isLessThanOrEqualTo(m_startingOid, o.m_startingOid))
                    return -1;
                else
                    return 1;
            }
            if (m_length < o.m_length)
                return -1;
            else if (m_length > o.m_length)
                return 1;
            else
                return 0;
        }

        /**
         * Returns 0 if this range contains the given oid.
         * Otherwise, returns -1 if the oid comes before this range, and 1 if
         * it comes after this range.
         */
        public synchronized int compareTo(String oid)
        {
            // This is checked first because isLessThanOrEqualTo is also true for equal oids and
            // would report the start as lying before the range.
            if (oid.equals(m_startingOid))
                return 0;
            else if (isLessThanOrEqualTo(oid, m_startingOid))
                return -1;
            else if (isLessThanOrEqualTo(oid, getMaxOid()))
                return 0;
            else
                return 1;
        }

        /**
         * @return true if this contains the given oid.
         */
        public synchronized boolean contains(String oid)
        {
            // Unlike the ordering checks, a null oid or one of another length is simply not
            // contained, and no exception is thrown.
            if (oid == null || oid.length() != m_startingOid.length())
                return false;
            return isLessThanOrEqualTo(m_startingOid, oid) && isLessThanOrEqualTo(oid, getMaxOid());
        }

        /**
         * @return true if obj has the same starting and ending oid.
         */
        @Override
        public synchronized boolean equals(Object t)
        {
            if (!(t instanceof OidRange))
                return false;
            else if (this.compareTo((OidRange)t) == 0)
                return true;
            else
                return false;
        }

        /**
         * @return the biggest oid in this range.
         */
        public String getMaxOid()
        {
            // Cached until incrementLength clears it. A range of length 1 has its start as its
            // max.
            if (m_maxOid == null)
                m_maxOid = calculateEndString(m_startingOid, m_length - 1);
            return m_maxOid;
        }

        /**
         * @return the lowest oid in this range.
         */
        public String getMinOid()
        {
            return m_startingOid;
        }

        /**
         * @return the oid just past the end of this range.
         */
        public String getNextMissingOid()
        {
            // Example: start "0A8" with length 3 covers "0A8", "0A9", "0AA", so the max is "0AA"
            // and the next missing oid is "0Aa".
            if (m_maxPlusOneOid == null)
                m_maxPlusOneOid = calculateEndString(m_startingOid, m_length);
            return m_maxPlusOneOid;
        }

        /**
         * Poor implementation for hashCode.
         */
        @Override
        public synchronized int hashCode()
        {
            // It is sometimes useful for compareTo of 0 to imply equals of true.
            return m_startingOid.hashCode();
        }

        /**
         * @return an Iterator that iterates over all OIDs stored in this range.
         */
        @Override
        public synchronized Iterator<String> iterator()
        {
            // The start and length are copied when the iterator is made, so later growth of this
            // range is not seen by it. Each call to next computes the following oid from the
            // previous one.
            final String[] currentOid = { m_startingOid };
            final int localRange = m_length;
            return new Iterator<String>()
            {
                int index;

                @Override
                public boolean hasNext()
                {
                    if (index < localRange)
                        return true;
                    else
                        return false;
                }

                /**
                 * Returns the next oid.  A new String is returned every time.
                 */
                @Override
                public String next()
                {
                    String returnValue = currentOid[0];
                    currentOid[0] = calculateEndString(currentOid[0], 1);
                    index++;
                    return new String(returnValue);
                }

                /**
                 * Unsupported, because this object actually represents a range
                 * of things.
                 */
                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * Returns a short description of what this range is.  It lists the
         * range's min and max oids.  If the range holds a single oid, then
         * only one value is printed.
         * @see java.lang.Object#toString()
         */
        @Override
        public synchronized String toString()
        {
            // This is the form the parsing constructor reads back: a single oid, or "min-max".
            if (m_length == 1)
                return m_startingOid;
            return new StringBuilder(String.valueOf(m_startingOid)).append("-").append(getMaxOid()).toString();
        }

        /**
         * Increments the length of this range by 'delta'.
         */
        void incrementLength(int delta)
        {
            // Every change to the start or length must pass through here or clear the caches
            // itself. Otherwise getMaxOid and getNextMissingOid return stale values.
            m_length += delta;
            m_maxOid = null;
            m_maxPlusOneOid = null;
        }
    }

    /**
     * The ranges stored in this collection.
     * The key of the map is the first 3 digits of the included OidRange.  The
     * List values are those OidRange objects, in order by their starting value.
     */
    SortedMap<String, List<OidRange>> m_ranges = new TreeMap<String, List<OidRange>>();

    /**
     * Constructor
     */
    public OidCluster()
    {
    }

    /**
     * This constructor exists to help clone the object.
     */
    public OidCluster(OidCluster other)
    {
        this();

        // Each OidRange is copied, so growing a range in the clone leaves this cluster's range
        // unchanged.
        for (String prefix : other.m_ranges.keySet())
        {
            List<OidRange> otherList = other.m_ranges.get(prefix);
            List<OidRange> myList = new ArrayList<OidRange>();

            for (OidRange r : otherList)
                myList.add(new OidRange(r));
            m_ranges.put(prefix, myList);
        }
    }

    /**
     * Creates an OidCluster from a string in the usual way, using ranges and
     * commas and such.  This would usually be a string returned by
     * toString/write.
     * @throws NullPointerException if input is null.
     */
    public OidCluster(String input)
    {
        // Accepted form: terms separated by commas, each term one oid or "start-end", with
        // whitespace allowed around separators. For example "00A1-00A3, 00B0" yields four oids. An
        // empty string yields an empty cluster.
        StringBuffer sb = new StringBuffer(input);
        while (sb.length() > 0)
        {
            String oid = parseOid(sb);
            removeLeadingWhitespace(sb);

            if (sb.length() == 0)
                add(oid);
            else if (sb.charAt(0) == ',')
            {
                add(oid);
                sb.delete(0, 1);
            }
            else if (sb.charAt(0) == '-')
            {
                // We have a range, once we parse the next number.
                sb.delete(0, 1);
                removeLeadingWhitespace(sb);

                String endingOid = parseOid(sb);
                if (endingOid.length() == 0)
                    throw new RuntimeException("Expect a range of oid values, but failed to parse the end term of a range.");

                // Both ends must have the same length, or the comparison throws
                // IllegalArgumentException.
                if (!OidRange.isLessThanOrEqualTo(oid, endingOid))
                    throw new RuntimeException("The end term of a range (" + endingOid + ") is before its start term (" + oid + ").");

                // The range grows one step at a time until its max is the end term. The
                // start-before-end check above guarantees this loop stops.
                OidRange range = new OidRange(oid);
                while (!range.getMaxOid().equals(endingOid))
                    range.incrementLength(1);

                // Members are added one by one rather than as a single range, so each lands in the
                // list for its own prefix. A span that crosses a prefix is split across lists.
                for (String member : range)
                    add(member);
                removeLeadingWhitespace(sb);
                if (sb.length() > 0 && sb.charAt(0) == ',')
                    sb.delete(0, 1);
            }
            else
                throw new RuntimeException(new StringBuilder("Unexpected character while parsing oid values: ").append(sb.charAt(0)).toString());

            // Following a comma, it could have more whitespace before the next
            // term.
            removeLeadingWhitespace(sb);
        }
    }

    /**
     * @return a deep clone of this object.
     */
    @Override
    public synchronized OidCluster clone()
    {
        return new OidCluster(this);
    }

    /**
     * Adds all oids from the given cluster to this one.
     */
    public synchronized void add(OidCluster cluster)
    {
        Iterator<String> iter = cluster.iterator();
        while (iter.hasNext())
            add(iter.next());
    }

    /**
     * Adds the given oid to the set in the correct place.
     */
    public synchronized void add(String oid)
    {
        // Oids need at least 3 characters. The first 3 pick the list, so a range never spans two
        // prefixes, and with 3-character oids every list holds single oids. All oids sharing a
        // prefix must have one length, or the range comparisons throw IllegalArgumentException.
        String prefix = oid.substring(0, 3);
        List<OidRange> localRanges = m_ranges.get(prefix);
        if (localRanges == null)
        {
            localRanges = new ArrayList<OidRange>();
            localRanges.add(new OidRange(oid));
            m_ranges.put(prefix, localRanges);
        }
        else
        {
            // Binary search for the range that should contain this oid.
            int min = 0;
            int max = localRanges.size() - 1;
            while (max > min)
            {
                int mid = (min + max) / 2;
                // Each probe is itself an add attempt. A probed range absorbs the oid if it
                // contains it or is adjacent to it, so no separate lookup is needed.
                int k = localRanges.get(mid).add(oid);
                // Added to this range; merge with neighbours if they now touch.
                if (k == 0)
                {
                    // The upper merge runs first. Merging mid-1 with mid first would remove
                    // element mid, and mid, mid+1 would then name the wrong pair. When an added
                    // oid closes a one-oid gap, both neighbours join here.
                    attemptRangeMerge(localRanges, mid, mid + 1);
                    attemptRangeMerge(localRanges, mid - 1, mid);
                    return;
                }
                else if (k < 0)
                    max = mid - 1;
                else
                    min = mid + 1;
            }

            // Add to some range, or add it as a new element or range.
            int k = localRanges.get(min).add(oid);
            // After the loop, min is the one remaining candidate. If it cannot take the oid, k
            // says on which side of it the new single-oid range goes.
            if (k == 0)
            {
                attemptRangeMerge(localRanges, min, min + 1);
                attemptRangeMerge(localRanges, min - 1, min);
                return;
            }
            OidRange newRange = new OidRange(oid);
            if (k < 0)
                localRanges.add(min, newRange);
            else
                localRanges.add(min + 1, newRange);
        }
    }

    /**
     * This method examines the specified two ranges, in the specified list, and
     * if they should merge into one range it does so.  The lower range must be
     * given first or an IllegalArgumentException is thrown.  If either
     * parameter is out of bounds for the list, this method does nothing.
     */
    private void attemptRangeMerge(List<OidRange> ranges, int i1, int i2)
    {
        if (i1 >= i2)
            throw new IllegalArgumentException(new StringBuilder("i1 = ").append(i1).append(", i2 = ").append(i2).toString());
        // Out-of-range indices are ignored, so callers can pass mid-1 or mid+1 at either end of
        // the list.
        if (i1 < 0 || i1 >= ranges.size())
            return;
        if (i2 < 0 || i2 >= ranges.size())
            return;
        OidRange r1 = ranges.get(i1);
        OidRange r2 = ranges.get(i2);

        // Only exactly adjacent ranges merge. r1 takes over r2's oids and r2 is removed.
        if (r1.getNextMissingOid().equals(r2.getMinOid()))
        {
            r1.incrementLength(r2.m_length);
            ranges.remove(r2);
        }
    }

    /**
     * Hashcode based on the prefixes of the ranges it contains.  Unchanged by
     * adding an oid that is already contained.
     */
    @Override
    public int hashCode()
    {
        // Built from the prefixes only, so clusters with equal range maps always hash equally.
        int sum = 0;
        for (String prefix : m_ranges.keySet())
            sum ^= prefix.hashCode();
        // This needs to be improved.
        return sum;
    }

    /**
     * Returns true if obj contains the same ranges.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OidCluster))
            return false;
        OidCluster other = (OidCluster)obj;
        return m_ranges.equals(other.m_ranges);
    }

    /**
     * @return true if this cluster contains the given id.
     */
    public synchronized boolean contains(String oid)
    {
        String prefix = oid.substring(0, 3);
        List<OidRange> localRanges = m_ranges.get(prefix);
        if (localRanges == null)
            return false;
        int min = 0;
        int max = localRanges.size() - 1;
        // Same search as add, but through compareTo(String), which only reads and never grows a
        // range.
        while (max > min)
        {
            int mid = (min + max) / 2;
            int k = localRanges.get(mid).compareTo(oid);
            if (k == 0)
                return true;
            else if (k < 0)
                max = mid - 1;
            else
                min = mid + 1;
        }

        // The last candidate is checked with contains, which returns false for an oid of another
        // length.
        return localRanges.get(min).contains(oid);
    }

    /**
     * @return all the ranges in this cluster.
     */
    public synchronized OidRange[] getOidRanges()
    {
        // Prefixes come out in the TreeMap's String order, which is by char value and can differ
        // from the oid digit order ("0B0" before "0a0"). The array holds the stored range objects
        // themselves.
        List<OidRange> returnValue = new ArrayList<OidRange>(m_ranges.size());
        for (Collection<OidRange> ranges : m_ranges.values())
            returnValue.addAll(ranges);
        return returnValue.toArray(new OidRange[returnValue.size()]);
    }

    /**
     * @return an Iterator over all the oids in this cluster.
     */
    @Override
    public synchronized Iterator<String> iterator()
    {
        final OidRange[] localRanges = getOidRanges();
        return new Iterator<String>()
        {
            Iterator<String> currentIter;
            int rangeIndex;
            {
                // An empty cluster leaves currentIter null, so hasNext is false from the start.
                currentIter = (localRanges.length > 0) ? localRanges[0].iterator() : null;
                rangeIndex = 0;
            }

            @Override
            public boolean hasNext()
            {
                if (currentIter == null || !currentIter.hasNext())
                    return false;
                else
                    return true;
            }

            @Override
            public String next()
            {
                String returnValue = currentIter.next();

                // Once we reach the end of one range, we need to move on to the next one.
                while (rangeIndex < localRanges.length && !currentIter.hasNext())
                {
                    rangeIndex++;
                    if (rangeIndex < localRanges.length)
                        currentIter = localRanges[rangeIndex].iterator();
                    else
                        currentIter = null;
                }
                return returnValue;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Not implemented; does nothing.
     */
    public synchronized void remove(String oid)
    {
    }

    /**
     * @return how many ids are stored in this collection.
     */
    public synchronized int size()
    {
        int sum = 0;
        for (Collection<OidRange> localRange : m_ranges.values())
            for (OidRange range : localRange)
                sum += range.m_length;
        return sum;
    }

    /**
     * Gets a string version of those OIDs (using regular syntax, with commas
     * and ranges as appropriate).
     */
    @Override
    public String toString()
    {
        StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }

    /**
     * Writes the cluster of IDs to the given writer, using nice syntax with
     * ranges and commas in the appropriate places.
     */
    public synchronized void write(StringWriter writer)
    {
        // a counts the ranges written, so ", " goes only between terms. The output is a form the
        // parsing constructor accepts.
        int a = 0;
        for (String prefix : m_ranges.keySet())
            for (OidRange range : m_ranges.get(prefix))
            {
                if (a != 0)
                    writer.write(", ");
                writer.write(range.toString());
                a++;
            }
    }

    /**
     * @return the string representation of the next oid in the given parsing
     * input, clearing sb based on what it read.
     * sb will end up on a character that is not an oid digit, unless it is an
     * empty string.
     */
    private String parseOid(StringBuffer sb)
    {
        StringBuffer returnValue = new StringBuffer();
        // Reads the longest run of oid digits. It returns an empty string, leaving the buffer
        // untouched, when the buffer starts with anything else.
        while (sb.length() > 0 && "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz$".indexOf(sb.charAt(0)) != -1)
        {
            char ch = sb.charAt(0);
            sb.delete(0, 1);
            returnValue.append(ch);
        }
        return returnValue.toString();
    }

    /**
     * Removes any leading whitespace in sb.  It will be empty or start with
     * a non-whitespace character.
     */
    private void removeLeadingWhitespace(StringBuffer sb)
    {
        while (sb.length() > 0 && Character.isWhitespace(sb.charAt(0)))
            sb.delete(0, 1);
    }
}
