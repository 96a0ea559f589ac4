/*
 * Keeps a set of fixed-length oid strings compactly, as runs of consecutive oids listed per
 * three-character prefix in a sorted map. Two oids are consecutive when the second is the first
 * advanced one step in the character order of OID_DIGIT_SCHEME, with carries into earlier
 * characters, as OidRange.calculateEndString computes. Adding an oid finds its run by binary
 * search and either grows that run or inserts a new one-oid run, then merges runs that have become
 * adjacent. Removing an oid splits its run around it. The text written by toString,
 * comma-separated single oids and start-end runs, is the form the String constructor parses back,
 * and most public methods of both classes synchronize on their own instance.
 */
package com.lanvalix.cust.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A set of oids, stored as ranges of consecutive oids grouped by their three-character prefix.
 *
 */
@SuppressWarnings({"javadoc", "deprecation"})
public class OidCluster implements Iterable<String>, OidDigits {
    // Maps each three-character prefix to its runs, kept in ascending oid order so add and
    // contains can binary-search them; a prefix whose last run is removed is dropped from the map.
    SortedMap<String, List<OidRange>> m_ranges = new TreeMap<String, List<OidRange>>();

    public OidCluster() {
    }

    // Deep-copies the source: each prefix gets a new list of new OidRange copies, so growing or
    // merging runs in one cluster leaves the other unchanged.
    public OidCluster(OidCluster source) {
        this();
        for (String prefix : source.m_ranges.keySet()) {
            List<OidRange> sourceList = source.m_ranges.get(prefix);
            List<OidRange> targetList = new ArrayList<OidRange>();
            for (OidRange r : sourceList) {
                targetList.add(new OidRange(r));
            }
            m_ranges.put(prefix, targetList);
        }
    }

    // Parses comma-separated terms, each a single oid or 'start-end' made of OID_DIGIT_SCHEME
    // characters; a range adds every oid from start through end inclusive, and whitespace after
    // each oid, comma or dash is skipped. An empty string gives an empty cluster, while a dash
    // with no end oid, an end before its start, or any other character throws RuntimeException.
    public OidCluster(String rangeString) {
        StringBuffer sb = new StringBuffer(rangeString);
        while (sb.length() > 0) {
            String oid = parseOid(sb);
            removeLeadingWhitespace(sb);

            if (sb.length() == 0) {
                add(oid);
            } else if (sb.charAt(0) == ',') {
                add(oid);
                sb.delete(0, 1);
            } else if (sb.charAt(0) == '-') {
                sb.delete(0, 1);
                removeLeadingWhitespace(sb);
                String endingOid = parseOid(sb);

                if (endingOid.length() == 0) {
                    throw new RuntimeException("Expect a range of oid values, but failed to parse " + "the end term of a range.");
                }

                // The two terms must have the same length, since isLessThanOrEqualTo throws
                // IllegalArgumentException for oids of different length.
                if (!OidRange.isLessThanOrEqualTo(oid, endingOid)) {
                    throw new RuntimeException("The end term of a range (" + endingOid + ") is before its start term (" + oid + ").");
                }

                OidRange range = new OidRange(oid);

                // Grows a one-oid run step by step until its last oid is endingOid; when start
                // equals end the loop does not run and the run holds just that oid.
                while (!range.getMaxOid().equals(endingOid))
                    range.incrementLength(1);

                // Members are added one at a time so they merge with any runs the cluster already
                // holds.
                for (String member : range) {
                    add(member);
                }
                removeLeadingWhitespace(sb);

                // A comma after a range is optional; without one, the next loop pass parses the
                // following term directly.
                if (sb.length() > 0 && sb.charAt(0) == ',') {
                    sb.delete(0, 1);
                }
            } else {
                throw new RuntimeException("Unexpected character '" + sb.charAt(0) + "' in oid range string.");
            }

            removeLeadingWhitespace(sb);
        }
    }

    @Override
    public synchronized OidCluster clone() {
        return new OidCluster(this);
    }

    // Adds the other cluster's oids one at a time through its iterator, so runs from both clusters
    // merge wherever they touch.
    public synchronized void add(OidCluster otherCluster) {
        Iterator<String> iter = otherCluster.iterator();
        while (iter.hasNext()) {
            add(iter.next());
        }
    }

    public synchronized void add(String oid) {
        // The prefix is the first three characters, so an oid shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String prefix = oid.substring(0, 3);
        List<OidRange> localRanges = m_ranges.get(prefix);

        // First oid with this prefix; it is as easy as it gets...
        if (localRanges == null) {
            localRanges = new ArrayList<OidRange>();
            localRanges.add(new OidRange(oid));
            m_ranges.put(prefix, localRanges);
            return;
        }

        // Search for the existing range (if any) that can add this oid in.
        // If we found it, we attempt to merge it with its neighbours right away.
        // Else a new single-oid range is inserted next to the last range examined.
        int min = 0;
        int max = localRanges.size() - 1;
        int k;
        int mid;

        while (max > min) {
            mid = (min + max) / 2;
            // OidRange.add both probes and mutates: 0 means the oid was already inside the run or
            // has just been appended or prepended to it, -1 means it lies before the run and 1
            // means after it.
            k = localRanges.get(mid).add(oid);

            if (k == 0) {
                // The upper pair is merged first; merging mid-1 with mid first would remove index
                // mid and shift the later run down, so mid+1 would no longer point at the
                // neighbour.
                attemptRangeMerge(localRanges, mid, mid + 1);
                attemptRangeMerge(localRanges, mid - 1, mid);
                return;
            } else if (k < 0) {
                max = mid - 1;
            } else {
                min = mid + 1;
            }
        }

        // The loop stops once min is no longer below max, leaving the run at min as the last one
        // to try. Example with three runs and an oid past all of them: min 0, max 2, mid 1 returns
        // 1, so min becomes 2 and the loop ends; the run at 2 then absorbs the oid or returns 1.
        k = localRanges.get(min).add(oid);

        if (k == 0) {
            attemptRangeMerge(localRanges, min, min + 1);
            attemptRangeMerge(localRanges, min - 1, min);
            return;
        }

        OidRange newRange = new OidRange(oid);

        // A -1 places the new one-oid run in front of the run at min, and a 1 places it right
        // after that run.
        if (k < 0) {
            localRanges.add(min, newRange);
        } else {
            localRanges.add(min + 1, newRange);
        }
    }

    // Does nothing when the oid is absent. Example: a run of length 5 holding the oid as its third
    // member gives before 2 and after 2, leaving a two-oid run at the old start and a two-oid run
    // starting one step past the removed oid.
    public synchronized void remove(String oid) {
        String prefix = oid.substring(0, 3);
        List<OidRange> localRanges = m_ranges.get(prefix);

        if (localRanges == null) {
            return;
        }

        // Split the range that holds the oid into the oids before it and the oids after it
        for (int i = 0; i < localRanges.size(); i++) {
            OidRange range = localRanges.get(i);

            if (range.contains(oid)) {
                int before = 0;
                // Counts the members ahead of the oid; contains has already confirmed the oid is
                // in the run, so the loop stops before the iterator runs out.
                for (Iterator<String> iter = range.iterator(); !iter.next().equals(oid);) {
                    before++;
                }

                int after = range.m_length - before - 1;
                localRanges.remove(i);

                if (after > 0) {
                    // The after part goes in at i first, and the before part then inserted at the
                    // same index pushes it right, giving before then after; a part of length 0 is
                    // skipped because the OidRange constructor rejects lengths below 1.
                    localRanges.add(i, new OidRange(OidRange.calculateEndString(oid, 1), after));
                }

                if (before > 0) {
                    localRanges.add(i, new OidRange(range.getMinOid(), before));
                }

                // Removing a one-oid run can empty the list; the prefix entry is then dropped so
                // equals and hashCode see only prefixes that hold oids.
                if (localRanges.isEmpty()) {
                    m_ranges.remove(prefix);
                }

                return;
            }
        }
    }

    @SuppressWarnings("boxing")
     private void attemptRangeMerge(List<OidRange> localRanges, int i1, int i2) {
        if (!(i1 < i2))
            throw new IllegalArgumentException("i1 = " + i1 + ", i2 = " + i2);
        if (i1 < 0 || i1 >= localRanges.size())
            return;
        if (i2 < 0 || i2 >= localRanges.size())
            return;

        OidRange r1 = localRanges.get(i1);
        OidRange r2 = localRanges.get(i2);

        if (r1.getNextMissingOid().equals(r2.getMinOid())) {
            // Growing r1 clears its cached end values, so later comparisons see the merged length.
            r1.incrementLength(r2.m_length);
            localRanges.remove(r2);
        }
    }

    @Override
    public int hashCode() {
        int sum = 0;
        for (String prefix : m_ranges.keySet()) {
            sum = sum ^ prefix.hashCode();
        }
        return sum;
    }

    @SuppressWarnings("boxing")
     @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OidCluster)) {
            return false;
        }

        OidCluster otherCluster = (OidCluster) obj;
        // Equal means the same prefixes with pairwise equal run lists, where OidRange.equals
        // compares start oid and length.
        return m_ranges.equals(otherCluster.m_ranges);
    }

    @SuppressWarnings("boxing")
     public synchronized boolean contains(String oid) {
        String prefix = oid.substring(0, 3);
        List<OidRange> localRanges = m_ranges.get(prefix);

        if (localRanges == null) {
            return false;
        }

        int min = 0;
        int max = localRanges.size() - 1;
        int mid;
        int k;

        while (max > min) {
            mid = (min + max) / 2;
            k = localRanges.get(mid).compareTo(oid);

            if (k == 0) {
                return true;
            } else if (k < 0) {
                max = mid - 1;
            } else {
                min = mid + 1;
            }
        }

        return localRanges.get(min).contains(oid);
    }

    // Runs come out in prefix order and then list order; the array holds the cluster's own
    // OidRange objects, not copies.
    public synchronized OidRange[] getOidRanges() {
        List<OidRange> returnValue = new ArrayList<OidRange>(m_ranges.size());
        for (Collection<OidRange> ranges : m_ranges.values()) {
            returnValue.addAll(ranges);
        }

        return returnValue.toArray(new OidRange[returnValue.size()]);
    }

    @Override
    public synchronized Iterator<String> iterator() {
        // The runs are captured once here, while each run's own iterator is created only when
        // iteration reaches it; remove is not supported.
        final OidRange[] localRanges = getOidRanges();

        return new Iterator<String>() {
            Iterator<String> currentIter = localRanges.length > 0 ? localRanges[0].iterator() : null;
            int rangeIndex = 0;

            @Override
            public boolean hasNext() {
                return currentIter != null && currentIter.hasNext();
            }

            @Override
            public String next() {
                String returnValue = currentIter.next();

                // After taking a value, moves on to the next run that still has members, or sets
                // currentIter to null at the end, so hasNext only has to ask currentIter.
                while (rangeIndex < localRanges.length) {
                    if (currentIter.hasNext()) {
                        return returnValue;
                    }

                    rangeIndex++;

                    if (rangeIndex < localRanges.length) {
                        currentIter = localRanges[rangeIndex].iterator();
                    } else {
                        currentIter = null;
                    }
                }

                return returnValue;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    // Counts oids by summing run lengths instead of iterating over members.
    public synchronized int size() {
        int sum = 0;
        for (Collection<OidRange> localRange : m_ranges.values()) {
            for (OidRange range : localRange) {
                sum += range.m_length;
            }
        }

        return sum;
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }

    // Writes each run as 'start' or 'start-max', with ', ' between runs across all prefixes; count
    // only decides whether a separator is needed.
    public synchronized void write(StringWriter writer) {
        int count = 0;
        for (String prefix : m_ranges.keySet()) {
            for (OidRange range : m_ranges.get(prefix)) {
                if (count != 0) {
                    writer.write(", ");
                }

                writer.write(range.toString());
                count++;
            }
        }
    }

    // Strips the longest leading stretch of OID_DIGIT_SCHEME characters from the buffer and
    // returns it, or returns an empty string if the first character is not one of them.
    private String parseOid(StringBuffer sb) {
        StringBuffer returnValue = new StringBuffer();

        while (sb.length() > 0 && OID_DIGIT_SCHEME.indexOf(sb.charAt(0)) != -1) {
            char ch = sb.charAt(0);
            sb.delete(0, 1);
            returnValue.append(ch);
        }

        return returnValue.toString();
    }

    private void removeLeadingWhitespace(StringBuffer sb) {
        while (sb.length() > 0 && Character.isWhitespace(sb.charAt(0))) {
            sb.delete(0, 1);
        }
    }

    // A run of m_length consecutive oids (at least 1) beginning at m_startingOid; the last oid and
    // the one after it are computed on demand and cached.
    public static class OidRange implements Comparable<OidRange>, Iterable<String> {
        int m_length;
        String m_startingOid;
        /**
         * Cached results of getNextMissingOid and getMaxOid; incrementLength resets both to null
         * whenever m_length changes.
         */
        transient String m_maxPlusOneOid;
        transient String m_maxOid;

        @SuppressWarnings("boxing")
         static String calculateEndString(String oid, int length) {
            char[] digits = oid.toCharArray();

            for (; length > 0; length--) {
                int i = digits.length - 1;

                while (OID_DIGIT_SCHEME.indexOf(digits[i]) == OID_DIGIT_SCHEME.length() - 1) {
                    digits[i] = OID_DIGIT_SCHEME.charAt(0);
                    i--;
                }

                digits[i] = OID_DIGIT_SCHEME.charAt(OID_DIGIT_SCHEME.indexOf(digits[i]) + 1);
            }

            return new String(digits);
        }

        @SuppressWarnings("boxing")
             private static boolean isLessThanOrEqualTo(String leftHandSide, String rightHandSide) {
            if (leftHandSide.length() != rightHandSide.length()) {
                throw new IllegalArgumentException("oids must be the same length (" + leftHandSide + " vs " + rightHandSide + ")");
            }

            int length = leftHandSide.length();

            for (int i = 0; i < length; i++) {
                char lhsCh = leftHandSide.charAt(i);
                char rhsCh = rightHandSide.charAt(i);

                if (lhsCh != rhsCh) {
                    int lhsIndex = OID_DIGIT_SCHEME.indexOf(lhsCh);
                    int rhsIndex = OID_DIGIT_SCHEME.indexOf(rhsCh);

                    if (lhsIndex == -1) {
                        throw new IllegalArgumentException("this oid contained unexpected characters: " + leftHandSide);
                    }

                    if (rhsIndex == -1) {
                        throw new IllegalArgumentException("this oid contained unexpected characters: " + rightHandSide);
                    }

                    if (lhsIndex < rhsIndex) {
                        return true;
                    }

                    return false;
                }
            }

            return true;
        }

        /**
         * The cached end values are copied too; they stay valid because they depend only on start
         * and length.
         */
        public OidRange(OidRange range) {
            m_length = range.m_length;
            m_startingOid = range.m_startingOid;
            m_maxPlusOneOid = range.m_maxPlusOneOid;
            m_maxOid = range.m_maxOid;
        }

        public OidRange(String initialOid) {
            if (initialOid == null) {
                throw new NullPointerException();
            }

            m_startingOid = initialOid;
            m_length = 1;
        }

        public OidRange(String initialOid, int initialOidRange) {
            if (initialOid == null) {
                throw new NullPointerException();
            }

            if (initialOidRange < 1) {
                throw new IllegalArgumentException("range (" + initialOidRange + ") must be positive");
            }

            m_startingOid = initialOid;
            m_length = initialOidRange;
        }

        /**
         * Already inside, the oid just after the end, and the oid just before the start all return
         * 0, and the last two grow the run by one. Otherwise -1 means before and 1 means after,
         * which is what OidCluster.add steers its binary search by.
         */
        public synchronized int add(String digitsToAdd) {
            if (contains(digitsToAdd)) {
                return 0;
            }

            if (getNextMissingOid().equals(digitsToAdd)) {
                incrementLength(1);
                return 0;
            }

            // An oid directly before the start extends the range downwards
            if (isLessThanOrEqualTo(digitsToAdd, m_startingOid)) {
                if (calculateEndString(digitsToAdd, 1).equals(m_startingOid)) {
                    m_startingOid = digitsToAdd;
                    incrementLength(1);
                    return 0;
                }

                return -1;
            }

            return 1;
        }

        @Override
        public synchronized int compareTo(OidRange otherRange) {
            if (!m_startingOid.equals(otherRange.m_startingOid)) {
                if (isLessThanOrEqualTo(m_startingOid, otherRange.m_startingOid)) {
                    return -1;
                } else {
                    return 1;
                }
            }

            if (m_length < otherRange.m_length) {
                return -1;
            }

            if (m_length > otherRange.m_length) {
                return 1;
            }

            return 0;
        }

        /**
         * Places an oid relative to this run: -1 before the start, 0 anywhere from the start
         * through the last oid, and 1 after it.
         */
        public synchronized int compareTo(String oid) {
            if (oid.equals(m_startingOid)) {
                return 0;
            }

            if (isLessThanOrEqualTo(oid, m_startingOid)) {
                return -1;
            }

            if (isLessThanOrEqualTo(oid, getMaxOid())) {
                return 0;
            }

            return 1;
        }

        /**
         * A null oid or one of another length is never contained, which also keeps
         * isLessThanOrEqualTo from throwing on a length mismatch.
         */
        public synchronized boolean contains(String oid) {
            if (oid == null || oid.length() != m_startingOid.length()) {
                return false;
            }

            return isLessThanOrEqualTo(m_startingOid, oid) && isLessThanOrEqualTo(oid, getMaxOid());
        }

        @Override
        public synchronized boolean equals(Object obj) {
            if (!(obj instanceof OidRange)) {
                return false;
            }

            return compareTo((OidRange) obj) == 0;
        }

        /**
         * The last oid lies m_length - 1 steps after the start; for a one-oid run it is the start
         * itself.
         */
        public String getMaxOid() {
            if (m_maxOid == null) {
                m_maxOid = calculateEndString(m_startingOid, m_length - 1);
            }

            return m_maxOid;
        }

        public String getMinOid() {
            return m_startingOid;
        }

        /**
         * The oid one step past the end; add uses it to append and attemptRangeMerge uses it to
         * detect touching runs.
         */
        public String getNextMissingOid() {
            if (m_maxPlusOneOid == null) {
                m_maxPlusOneOid = calculateEndString(m_startingOid, m_length);
            }

            return m_maxPlusOneOid;
        }

        @Override
        public synchronized int hashCode() {
            return m_startingOid.hashCode();
        }

        @SuppressWarnings("boxing")
         @Override
        public synchronized Iterator<String> iterator() {
            final String[] currentOid = { m_startingOid };
            final int localRange = m_length;

            return new Iterator<String>() {
                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < localRange;
                }

                @Override
                public String next() {
                    String returnValue = currentOid[0];
                    currentOid[0] = calculateEndString(currentOid[0], 1);
                    index++;
                    return new String(returnValue);
                }

                @SuppressWarnings("deprecation")
                 @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public synchronized String toString() {
            if (m_length == 1) {
                return m_startingOid;
            }

            return m_startingOid + "-" + getMaxOid();
        }

        @SuppressWarnings("boxing")
         void incrementLength(int length) {
            m_length += length;
            m_maxOid = null;
            m_maxPlusOneOid = null;
        }
    }

}
