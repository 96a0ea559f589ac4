package com.lanvalix.cust.io.html;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Syntax sugar to be used with {@link HtmlResults}.
 *
 *
 */
public class Checklist {
    /**
     * Section Identifiers that come with Checklist. You can also roll your own.
     */
    static public enum Common {
        INITIALIZATION("initialization", 20),

        INFO("info", 40),

        EXECUTE("execute", 60),

        AUDIT_QUERIES("auditQueries", 70),
        AUDIT_RECORDS("auditRecords", 80);

        private Common(String id, int priority) {
            this.id = id;
            this.priority = priority;
        }

        int priority;
        String id;

        public int getPriority() {
            return priority;
        }

        public String getID() {
            return id;
        }
    }

    /**
     * Allows results to be sorted. By default the notes come in three types: plain, warning, and error.
     *
     */
    static public class NoteType implements Comparable<NoteType> {
        public static final int PRIORITY_PLAIN = 0;
        public static final int PRIORITY_WARNING = 50;
        public static final int PRIORITY_ERROR = 100;

        public static NoteType PLAIN = new NoteType(PRIORITY_PLAIN, null, null, null);
        public static NoteType WARNING = new NoteType(PRIORITY_WARNING, "Warning:", "Warnings:", HtmlImage.WARNING_16);
        public static NoteType ERROR = new NoteType(PRIORITY_ERROR, "Error:", "Errors:", HtmlImage.ERROR_16);

        /** Sort priority; lower values sort first. */
        public final int priority;

        /** I.e. "Warning:". Optional. */
        public final String singleHeader;

        /** I.e. "Warnings:". Optional. */
        public final String pluralHeader;

        protected HtmlImage image;

        /**
         *
         * @param priority
         * @param singleHeader Optional, e.g. "Warning:"
         * @param pluralHeader Optional, e.g. "Warnings:"
         */
        public NoteType(int priority, String singleHeader, String pluralHeader, HtmlImage image) {
            this.priority = priority;
            this.singleHeader = singleHeader;
            this.pluralHeader = pluralHeader;
            setImage(image);
        }

        @Override
        public int hashCode() {
            return priority;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof NoteType)) {
                return false;
            }
            if (compareTo((NoteType) obj) == 0) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return pluralHeader;
        }

        /**
         * @param image the image to set
         */
        public void setImage(HtmlImage image) {
            this.image = image;
        }

        /**
         * @return the image
         */
        public HtmlImage getImage() {
            return image;
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(NoteType o) {
            if (priority < o.priority) {
                return -1;
            }
            if (priority > o.priority) {
                return 1;
            }
            int result = compareTo(singleHeader, o.singleHeader);
            if (result != 0) {
                return result;
            }
            return compareTo(pluralHeader, o.pluralHeader);
        }

        private static int compareTo(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            return s1.compareTo(s2);
        }
    }

    static public class Note {
        public final String single;

        public final String plural;

        /**
         * Does this note belong in the summary view?
         */
        public final boolean showInSummary;

        /**
         * Does this note belong in the detailed view?
         */
        public final boolean showInDetails;
        /**
         * @param single
         * @param plural
         * @param showInSummary
         * @param showInDetails
         */
        public Note(String single, String plural, boolean showInSummary, boolean showInDetails) {
            this.single = single;
            this.plural = plural;
            this.showInSummary = showInSummary;
            this.showInDetails = showInDetails;
        }
        @Override
        public int hashCode() {
            return single.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Note)) {
                return false;
            }
            Note other = (Note) obj;
            if (!Objects.equals(single, other.single)) {
                return false;
            }
            if (!Objects.equals(plural, other.plural)) {
                return false;
            }
            return true;
        }

        /**
         * @return name
         */
        @Override
        public String toString() {
            return plural;
        }

        /**
         * Use special formatting to get a string for e.g. 14 rows vs. 1 row.
         *
         * @param occurrences
         * @return Text version of note.
         */
        public String toString(int occurrences) {
            if (occurrences == 1) {
                return single;
            }
            String s = NumberFormat.getInstance().format(occurrences);
            return plural.replace("{0}", s);
        }
    }

    /**
     * A section of the checklist that collects notes grouped by type.
     *
     */
    public class SummaryItem {
        /**
         * Lower numbers come first.
         */
        protected final int priority;

        protected final String id;
        protected long millis = -1;
        protected String title;

        /**
         * {@link HtmlImage} default image
         */
        protected HtmlImage defaultImage = HtmlImage.GENERIC_PASS_48;

        /**
         * An image to show when there is an error, e.g. a software error
         */
        protected HtmlImage errorImage = HtmlImage.GENERIC_FAIL_48;

        /**
         * Notes grouped by type, with the number of times each note was added.
         */
        protected SortedMap<NoteType, LinkedHashMap<Note, Integer>> notes = new TreeMap<>();

        /**
         * @param priority
         * @param id
         */
        public SummaryItem(int priority, String id) {
            if (id == null) {
                throw new NullPointerException();
            }
            this.priority = priority;
            this.id = id;
            if (allSummaryItems.put(id, this) != null) {
                throw new IllegalArgumentException("The summary item " + "\"" + id + "\"" + " was already defined for this HtmlResults object.");
            }
        }


        public SortedMap<NoteType, LinkedHashSet<String>> getNotes() {
            return getNotes(false, true);
        }
        public SortedMap<NoteType, LinkedHashSet<String>> getNotes(boolean includeSummaryViewNotes, boolean includeDetailViewNotes) {
            SortedMap<NoteType, LinkedHashSet<String>> returnValue = new TreeMap<>();
            for (NoteType type : notes.keySet()) {
                LinkedHashMap<Note, Integer> s = notes.get(type);
                if (s.size() > 0) {
                    LinkedHashSet<String> s2 = new LinkedHashSet<>();
                    for (Note n : s.keySet()) {
                        boolean include = (n.showInDetails && includeDetailViewNotes) || (n.showInSummary && includeSummaryViewNotes);
                        if (include) {
                            Integer count = s.get(n);
                            s2.add(n.toString(count));
                        }
                    }
                    if (s2.size() > 0) {
                        returnValue.put(type, s2);
                    }
                }
            }
            return returnValue;
        }
        /**
         * @return An image suitable for the summary view.
         */
        public HtmlImage getImage() {
            Map<Note, Integer> data = notes.get(NoteType.ERROR);
            if (data == null || data.size() == 0) {
                return getDefaultImage();
            }
            return getErrorImage();
        }

        /**
         * @return An image to show only for successful completion
         */
        public HtmlImage getDefaultImage() {
            return defaultImage;
        }

        /**
         * @return An image used to signal an error.
         */
        public HtmlImage getErrorImage() {
            return errorImage;
        }

        /**
         * @param singleNote
         * @param pluralNote
         * @param showInSummary
         * @param showInDetails
         */
        public synchronized void addNote(NoteType type, String singleNote, String pluralNote, boolean showInSummary, boolean showInDetails) {
            Note note = new Note(singleNote, pluralNote, showInSummary, showInDetails);
            addNote(type, note);
        }

        /**
         * @param noteType
         * @param message
         */
        public synchronized void addNote(NoteType noteType, String message) {
            addNote(noteType, message, message, false, true);
        }

        /**
         * @param noteType
         * @param message
         */
        public synchronized void addNote(NoteType noteType, String message, boolean showInSummary, boolean showInDetails) {
            addNote(noteType, message, message, showInSummary, showInDetails);
        }

        /**
         * @param type
         * @param note
         */
        public synchronized void addNote(NoteType type, Note note) {
            if (note == null) {
                throw new NullPointerException();
            }
            Map<Note, Integer> s = getNotes(type, true);
            Integer count = s.get(note);
            if (count == null) {
                s.put(note, 1);
            } else {
                s.put(note, count + 1);
            }
        }

        /**
         * @param type
         * @param returnRawData whether to return the stored map itself rather than a copy
         * @return the notes of the given type, created empty if missing
         */
        private synchronized LinkedHashMap<Note, Integer> getNotes(NoteType type, boolean returnRawData) {
            LinkedHashMap<Note, Integer> s = notes.get(type);
            if (s == null) {
                s = new LinkedHashMap<>();
                notes.put(type, s);
            }
            if (returnRawData) {
                return s;
            }
            return new LinkedHashMap<>(s);
        }

        /**
         * @param ms
         */
        public void setTime(long ms) {
            millis = ms;
        }

        /**
         * @param newTitle
         */
        public void setTitle(String newTitle) {
            title = newTitle;
        }

        public long getTime() {
            return millis;
        }
        public String getTitle() {
            return title;
        }
        /**
         * @param newDefaultImage
         */
        public void setDefaultImage(HtmlImage newDefaultImage) {
            defaultImage = newDefaultImage;
        }

        /**
         * @param newErrorImage
         */
        public void setErrorImage(HtmlImage newErrorImage) {
            errorImage = newErrorImage;
        }

        /**
         * Overwrite both error image and default image.
         *
         * @param newImage
         */
        public void setImage(HtmlImage newImage) {
            setErrorImage(newImage);
            setDefaultImage(newImage);
        }

        /**
         * @return true if there are no notes
         */
        public boolean isEmpty() {
            return notes.isEmpty();
        }
    }

    protected Map<String, SummaryItem> allSummaryItems = new HashMap<>();
    protected Map<Integer, List<SummaryItem>> sortedSummaryItems = new TreeMap<>();

    /**
     * See {@link Common}
     *
     * @param common
     * @return
     */
    public SummaryItem getSummaryItem(Common common) {
        return getSummaryItem(common.getID());
    }

    /**
     * @return all summary items created with {@link #addSummaryItem(int, String)} or {@link #getSummaryItem(String)}
     */
    public List<SummaryItem> getSummaryItems() {
        List<SummaryItem> returnValue = new ArrayList<>();
        for (List<SummaryItem> list : sortedSummaryItems.values()) {
            returnValue.addAll(list);
        }
        return returnValue;
    }

    /**
     * This method is idempotent.
     *
     * @param id the identifier of the summary item
     * @return An existing summary item, a newly created one for a {@link Common} identifier, or null.
     */
    public SummaryItem getSummaryItem(String id) {
        if (id == null) {
            throw new NullPointerException();
        }
        SummaryItem item = allSummaryItems.get(id);
        if (item == null) {
            for (Common c : Common.values()) {
                if (id.equals(c.getID())) {
                    return addSummaryItem(c.getPriority(), c.getID());
                }
            }
            return item;
        }
        return item;
    }

    /**
     * @param priority
     * @param id
     */
    public SummaryItem addSummaryItem(int priority, String id) {
        SummaryItem item = new SummaryItem(priority, id);
        Integer key = Integer.valueOf(priority);
        List<SummaryItem> list = sortedSummaryItems.get(key);
        if (list == null) {
            list = new ArrayList<>();
            sortedSummaryItems.put(key, list);
        }
        list.add(item);
        return item;
    }
    /**
     * @param noteType
     * @return Returns the number of notes for this NoteType
     */
    public int getCount(NoteType noteType) {
        if (noteType == null) {
            throw new NullPointerException();
        }
        int sum = 0;
        for (SummaryItem item : allSummaryItems.values()) {
            SortedMap<NoteType, LinkedHashSet<String>> map = item.getNotes();
            Collection<String> s = map.get(noteType);
            if (s != null) {
                sum += s.size();
            }
        }
        return sum;
    }
}
