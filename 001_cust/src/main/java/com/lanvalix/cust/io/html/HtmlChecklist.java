/*
 * Renders a Checklist as an HTML table with one header row per summary item, holding an optional
 * image, the encoded title and a formatted time. A second row groups the item's notes by type
 * under an optional icon and header. installDependencies and writeHtml both walk the list filtered
 * by getSummaryItems, so images are installed for exactly the items that are written. getNotes is
 * always called with includeSummaryOnlyNotes and its negation, so the flag chooses which notes
 * appear.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.Checklist.SummaryItem;
import com.lanvalix.cust.util.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HtmlChecklist implements HtmlComponent
{
	protected Checklist checklist;
	/**
	 * When true, notes are fetched with (true, false), otherwise with (false, true); how Checklist
	 * reads these arguments is defined there.
	 */
	protected boolean includeSummaryOnlyNotes;


	public HtmlChecklist(Checklist checklist, boolean includeSummaryOnlyNotes)
	{
		if (checklist == null) { throw new NullPointerException(); }
		this.checklist = checklist;
		this.includeSummaryOnlyNotes = includeSummaryOnlyNotes;
	}

	/**
	 * Starts from a new Checklist with summary-only notes excluded.
	 */
	public HtmlChecklist()
	{
		this.checklist = new Checklist();
		this.includeSummaryOnlyNotes = false;
	}

	@Override
	public void installDependencies(HtmlPage page)
	{
		for (SummaryItem item : this.getSummaryItems())
		{
			HtmlImage image = item.getImage();
			if (image != null) { image.installDependencies(page); }

			// Only note types present in the map have their icons installed, matching the icons
			// writeHtml can print.
			Map<NoteType, LinkedHashSet<String>> allNotes = item.getNotes(includeSummaryOnlyNotes, !includeSummaryOnlyNotes);
			for (NoteType type : allNotes.keySet())
			{
				HtmlImage icon = type.getImage();
				if (icon != null) { icon.installDependencies(page); }
			}
		}
	}


	/**
	 * Gets a list of all summary items that have notes to show, depending on
	 * includeSummaryOnlyNotes.
	 */
	private List<SummaryItem> getSummaryItems()
	{
		List<SummaryItem> originalList = this.checklist.getSummaryItems();
		List<SummaryItem> returnValue = new ArrayList<SummaryItem>();

		for (SummaryItem i : originalList)
		{
			// Uses the same getNotes arguments as writeHtml, so an item is kept only if it has at
			// least one note type to show.
			if (i.getNotes(includeSummaryOnlyNotes, !includeSummaryOnlyNotes).isEmpty())
			{
				 // skip blanks
			}
			else
			{
				returnValue.add(i);
			}
		}
		return returnValue;
	}

	public Checklist getChecklist()
	{
		return this.checklist;
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer)
	{
		writer.printPush("<table class=\"Checklist\">");
		writer.printPush("<tbody>");
		for (SummaryItem item : this.getSummaryItems())
		{
			// isEmpty is a separate test from the note filter, so an item with notes can still be
			// skipped here.
			if (item.isEmpty()) { continue; }

			writer.printPush("<tr>");
				writer.printPush("<td>");
					HtmlImage image = item.getImage();
					if (image != null)
					{
						writer.println(image.getHtml(page));
					}
				writer.printPop("</td>");

				writer.printPush("<td class=\"HeaderMajor\">");
					String title = item.getTitle();
					if (title != null)
					{
						// The title is HTML-encoded, unlike the notes printed below.
						title = HtmlEncoder.encode(title);
						writer.println(title);
					}

					long time = item.getTime();
					// A time of zero or less leaves out the time label.
					if (time > 0)
					{
						String str = TextUtils.formatTime(time);
						writer.println("<strong class=\"Time\">(" + str + ")</strong>");
					}
				writer.printPop("</td>");
			writer.printPop("</tr>");

			Map<NoteType, LinkedHashSet<String>> allNotes = item.getNotes(includeSummaryOnlyNotes, !includeSummaryOnlyNotes);

			// Counts notes across all types; for example, types holding 2 and 0 notes give 2, so
			// the notes row is written, while keys holding only empty sets skip it.
			int lines = 0;
			for (NoteType type : allNotes.keySet())
			{
				lines += allNotes.get(type).size();
			}

			if (lines > 0)
			{
				writer.printPush("<tr>");
					writer.printPush("<td>");
					// The empty cell keeps the notes under the title column instead of the image
					// column.
					writer.printPop("</td>");

					writer.printPush("<td class=\"HeaderMinor\">");
						for (NoteType type : allNotes.keySet())
						{
							Set<String> notes = allNotes.get(type);

							HtmlImage icon = type.getImage();
							String headerText = null;
							// One note uses singleHeader and three use pluralHeader; an empty set
							// also falls to singleHeader.
							if (notes.size() > 1)
							{
								headerText = type.pluralHeader;
							}
							else
							{
								headerText = type.singleHeader;
							}

							boolean addedBreak = false;
							if (icon != null || headerText != null)
							{
								writer.println("<p>");
								addedBreak = true;

								if (icon != null)
								{
									writer.println(icon.getHtml(page));
								}

								if (headerText != null)
								{
									writer.println("<strong>" + HtmlEncoder.encode(headerText) + "</strong>");
								}
							}

							boolean first = true;
							for (String note : notes)
							{
								// After a header every note starts with a line break, which
								// separates the first note from the header; without one, only the
								// notes after the first are separated.
								if (first && !addedBreak)
								{
									// no leading <br> before the first note when no header was written
								}
								else
								{
									writer.println("<br>");
								}
								// Notes are printed without encoding, so any markup they contain
								// reaches the page.
								writer.println(note);
								first = false;
							}
						}
					writer.printPop("</td>");
				writer.printPop("</tr>");
			}
		}
		// These pops close the tbody and table opened at the start, pairing with those first two
		// pushes.
		writer.printPop("</tbody>");
		writer.printPop("</table>");
	}

}
