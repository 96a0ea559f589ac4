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
 * Represents a list of items.  This object works nicely for writing messages
 * that are generated as a Java process executes.  This object
 * just keeps track of the messages.<br>
 * <br>
 * The summary items must be defined prior to adding notes.  For example:
 * <pre><code>
 * Checklist checklist = new Checklist();
 *
 * // Define default summary items.
 * SummaryItem initialization = checklist.addSummaryItem(Common.INITIALIZATION.getPriority(), Common.INITIALIZATION.getID());
 * SummaryItem info = checklist.addSummaryItem(Common.INFO.getPriority(), Common.INFO.getID());
 * SummaryItem execute = checklist.addSummaryItem(Common.EXECUTE.getPriority(), Common.EXECUTE.getID());
 *
 * // Optional custom summary item.
 * SummaryItem product = checklist.addSummaryItem(75, "Product Uploads");
 *
 * // Mark some progress.
 * initialization.addNote(NoteType.PLAIN, "The import file \"" + file.getName() + "\" is being used.");
 * info.addNote(NoteType.PLAIN, rows.size() + " rows were read from the file \"" + file.getName() + "\".");
 * product.addNote(NoteType.WARNING, "Row " + rowNumber + ": the MSRP value was truncated.");
 * ...
 * execute.addNote(NoteType.PLAIN, "The table was updated.", true, false);
 * execute.addNote(NoteType.ERROR, "Row " + rowNumber + ": update failed: " + ex.getMessage());
 * ...
 * info.addNote(NoteType.PLAIN, (rows.size() - processed) + " items were not updated.");
 * </code></pre>
 *
 */
public class Checklist
{
	/**
	 * A note with a singular and a plural wording; the plural wording may
	 * contain "{0}" for the number of occurrences.
	 */
	public static class Note
	{
		public final String single;
		public final String plural;
		public final boolean showInSummary;
		public final boolean showInDetails;

		public Note(String single, String plural, boolean showInSummary, boolean showInDetails)
		{
			this.single     = single;
			this.plural     = plural;
			this.showInSummary = showInSummary;
			this.showInDetails = showInDetails;
		}

		@Override
		public int hashCode()
		{
			return single.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Note)) { return false; }
			Note other = (Note)obj;

			if (!Objects.equals(this.single, other.single)) { return false; }
			if (!Objects.equals(this.plural, other.plural)) { return false; }

			return true;
		}

		@Override
		public String toString()
		{
			return plural;
		}

		public String toString(int occurrences)
		{
			if (occurrences == 1)
			{
				return single;
			}
			else
			{
				String s = NumberFormat.getInstance().format(occurrences);
				return plural.replace("{0}", s);
			}
		}
	}

	public static class NoteType implements Comparable<NoteType>
	{
		public static final int PRIORITY_PLAIN   =   0;
		public static final int PRIORITY_WARNING =  50;
		public static final int PRIORITY_ERROR   = 100;

		public static NoteType PLAIN   = new NoteType(PRIORITY_PLAIN  , null         , null           , null                    );
		public static NoteType WARNING = new NoteType(PRIORITY_WARNING, "Warning:"   , "Warnings:"    , HtmlImage.WARNING_16);
		public static NoteType ERROR   = new NoteType(PRIORITY_ERROR  , "Error:"     , "Errors:"      , HtmlImage.ERROR_16  );

		public final int    priority;
		public final String singleHeader;
		public final String pluralHeader;

		protected HtmlImage image;

		public NoteType(int priority, String singleHeader, String pluralHeader, HtmlImage image)
		{
			this.priority     = priority;
			this.singleHeader = singleHeader;
			this.pluralHeader = pluralHeader;
			setImage(image);
		}

		@Override
		public int hashCode()
		{
			return priority;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof NoteType)) { return false; }
			return compareTo((NoteType)obj) == 0;
		}

		@Override
		public String toString()
		{
			return pluralHeader;
		}

		public void setImage(HtmlImage image)
		{
			this.image = image;
		}

		public HtmlImage getImage()
		{
			return image;
		}

		@Override
		public int compareTo(NoteType o)
		{
			if (this.priority < o.priority) { return -1; }
			else if (this.priority > o.priority) { return  1; }

			int result = compareTo(singleHeader, o.singleHeader);
			if (result != 0) { return result; }

			return compareTo(pluralHeader, o.pluralHeader);
		}

		private static int compareTo(String s1, String s2)
		{
			if (s1 == null && s2 == null) { return  0; }
			if (s1 == null              ) { return -1; }
			if (s2 == null              ) { return  1; }
			return s1.compareTo(s2);
		}
	}

	public class SummaryItem
	{
		protected final int priority;
		protected final String id;
		protected long millis = -1;
		protected String title;
		protected SortedMap<NoteType, LinkedHashMap<Note, Integer>> notes = new TreeMap<NoteType, LinkedHashMap<Note, Integer>>();
		protected HtmlImage defaultImage = HtmlImage.GENERIC_PASS_48;
		protected HtmlImage errorImage = HtmlImage.GENERIC_FAIL_48;

		public SummaryItem(int priority, String id)
		{
			if (id == null) { throw new NullPointerException(); }

			this.priority = priority;
			this.id = id;

			if ((allSummaryItems.putIfAbsent(id, this)) != null)
			{
				throw new IllegalArgumentException(
					"The summary item \"" + id +
					"\" was already defined for this HtmlResults object.");
			}
		}

		public SortedMap<NoteType, LinkedHashSet<String>> getNotes()
		{
			return getNotes(false, true);
		}

		public SortedMap<NoteType, LinkedHashSet<String>> getNotes(
			boolean includeSummaryViewNotes,
			boolean includeDetailViewNotes)
		{
			SortedMap<NoteType, LinkedHashSet<String>> returnValue =
				new TreeMap<NoteType, LinkedHashSet<String>>();

			for (NoteType type : this.notes.keySet())
			{
				LinkedHashMap<Note, Integer> s = this.notes.get(type);
				if (s.size() > 0)
				{
					LinkedHashSet<String> s2 = new LinkedHashSet<String>();
					for (Note n : s.keySet())
					{
						boolean include =
							(n.showInDetails && includeDetailViewNotes) ||
							(n.showInSummary && includeSummaryViewNotes);
						if (include)
						{
							Integer i = s.get(n);
							s2.add(n.toString(i));
						}
					}

					if (s2.size() > 0)
					{
						returnValue.put(type, s2);
					}
				}
			}
			return returnValue;
		}

		public HtmlImage getImage()
		{
			// If there are any errors, mark it as a "fail".
			Map<Note, Integer> data = this.notes.get(NoteType.ERROR);
			if (data != null && data.size() != 0)
			{
				return this.getErrorImage();
			}

			return this.getDefaultImage();
		}

		public HtmlImage getDefaultImage()
		{
			return defaultImage;
		}

		public HtmlImage getErrorImage()
		{
			return errorImage;
		}

		public synchronized void addNote(NoteType type, String singleNote, String pluralNote, boolean showInSummary, boolean showInDetails)
		{
			Note note = new Note(singleNote, pluralNote, showInSummary, showInDetails);
			addNote(type, note);
		}

		public synchronized void addNote(NoteType noteType, String message)
		{
			addNote(noteType, message, message, false, true);
		}

		public synchronized void addNote(NoteType noteType, String message, boolean showInSummary, boolean showInDetails)
		{
			addNote(noteType, message, message, showInSummary, showInDetails);
		}

		public synchronized void addNote(NoteType type, Note note)
		{
			if (note == null) { throw new NullPointerException(); }

			Map<Note, Integer> s = getNotes(type, true);
			Integer i = s.get(note);
			if (i == null)
			{
				s.put(note,  1);
			}
			else
			{
				s.put(note, i + 1);
			}
		}

		private synchronized LinkedHashMap<Note, Integer> getNotes(NoteType type, boolean returnRawData)
		{
			LinkedHashMap<Note, Integer> s = notes.get(type);
			if (s == null)
			{
				s = new LinkedHashMap<Note, Integer>();
				notes.put(type, s);
			}

			if (returnRawData)
			{
				return s;
			}
			else
			{
				return new LinkedHashMap<Note, Integer>(s);
			}
		}

		/**
		 * Lets you export an amount of running time associated with this
		 * summary item.
		 *
		 * @param ms Time to associate with this summary item, or
		 *   <code>-1</code> if no time is associated with it.
		 */
		public void setTime(long ms)
		{
			millis = ms;
		}

		/**
		 * Sets an optional descriptive title for this summary item.
		 *
		 * @param newTitle Title for this summary item, or <code>null</code> if
		 *   no title is to be associated with this summary item.
		 */
		public void setTitle(String newTitle)
		{
			title = newTitle;
		}

		/**
		 * Gets the amount of running time associated with this summary item.
		 * This returns <code>-1</code> if there is no running time associated
		 * with this summary item.
		 *
		 * @return Running time associated with this summary item, or
		 *   <code>-1</code> if no time was specified.
		 */
		public long getTime()
		{
			return millis;
		}

		/**
		 * Gets an optional descriptive title for this summary item.
		 *
		 * @return Title for this summary item, or <code>null</code> if no
		 *   title is associated with this summary item.
		 */
		public String getTitle()
		{
			return title;
		}

		public void setDefaultImage(HtmlImage newDefaultImage)
		{
			this.defaultImage = newDefaultImage;
		}

		public void setErrorImage(HtmlImage newErrorImage)
		{
			this.errorImage = newErrorImage;
		}

		public void setImage(HtmlImage newImage)
		{
			this.setErrorImage(newImage);
			this.setDefaultImage(newImage);
		}

		public boolean isEmpty()
		{
			return notes.isEmpty();
		}
	} // end SummaryItem

	public static enum Common
	{
		INITIALIZATION("initialization", 20),
		INFO          ("info"          , 40),
		EXECUTE       ("execute"       , 60),
		AUDIT_QUERIES ("auditQueries"  , 70),
		AUDIT_RECORDS ("auditRecords"  , 80);

		String id;
		int priority;

		Common(String id, int priority)
		{
			this.id     = id;
			this.priority = priority;
		}

		public int getPriority()
		{
			return priority;
		}

		public String getID()
		{
			return id;
		}
	}

	protected Map<String, SummaryItem> allSummaryItems = new HashMap<String, SummaryItem>();
	protected Map<Integer, List<SummaryItem>> sortedSummaryItems = new TreeMap<Integer, List<SummaryItem>>();

	public SummaryItem getSummaryItem(Common common)
	{
		return this.getSummaryItem(common.getID());
	}

	/**
	 * Lists all summary items that have been defined for this results object.
	 * The items will be returned in priority order with lowest priority values
	 * first.
	 *
	 * @return List of all summary items, in priority order.
	 */
	public List<SummaryItem> getSummaryItems()
	{
		List<SummaryItem> returnValue = new ArrayList<SummaryItem>();
		for (List<SummaryItem> list : sortedSummaryItems.values())
		{
			returnValue.addAll(list);
		}
		return returnValue;
	}

	public SummaryItem getSummaryItem(String id)
	{
		if (id == null) { throw new NullPointerException(); }

		SummaryItem i = allSummaryItems.get(id);
		if (i == null)
		{
			// Common summary items are created on first request.
			for (Common c : Common.values())
			{
				if (id.equals(c.getID()))
				{
					return this.addSummaryItem(c.getPriority(), c.getID());
				}
			}
		}

		return i;
	}

	public SummaryItem addSummaryItem(int priority, String id)
	{
		SummaryItem i = new SummaryItem(priority, id);

		Integer key = priority;
		List<SummaryItem> list = sortedSummaryItems.get(key);
		if (list == null)
		{
			list = new ArrayList<SummaryItem>();
			sortedSummaryItems.put(key,  list);
		}

		list.add(i);
		return i;
	}

	public int getCount(NoteType noteType)
	{
		if (noteType == null) { throw new NullPointerException(); }

		int sum = 0;

		for (SummaryItem item : allSummaryItems.values())
		{
			SortedMap<NoteType, LinkedHashSet<String>> map = item.getNotes();

			Collection<String> s = map.get(noteType);
			if (s != null)
			{
				sum += s.size();
			}
		}

		return sum;
	}

}
