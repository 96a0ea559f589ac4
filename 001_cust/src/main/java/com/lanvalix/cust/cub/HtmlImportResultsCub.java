/*
 * Collects import exceptions per source row and renders them as an HTML section of an import
 * results report. The result class sends each ImportException from addThrowable to the nested log,
 * which groups it by row ID and note type. The log also tracks error rows and warning rows
 * separately in arrival order. When the report is written, the log picks up to its capacity of
 * rows, errors first. It then reads the source data again through a MapImporter and builds one or
 * more tables from those rows. Rows that cannot be found in the source are listed as plain
 * messages instead.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.Checklist;
import com.lanvalix.cust.io.html.Checklist.NoteType;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlEncoder;
import com.lanvalix.cust.io.html.HtmlGenericBlock;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlOverlayManager;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.MapImporter;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.cust.io.importer.SkipAttributeException;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.strings.StringExpression;
import com.lanvalix.cust.util.strings.StringLiteral;
import com.x2dev.utils.LoggerUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class HtmlImportResultsCub extends HtmlResultsCub
{
	/**
	 * Records import errors and warnings per row and renders them as HTML.
	 */
	public static class ImportExceptionLog
	{
		/** Pseudo column used to show the sheet name. */
		protected static final String SHEET_ID = ImportExceptionLog.class.getName() + "#sheetID";

		/**
		 * Maps each row ID to its exceptions, grouped by note type. Rows keep their order of first
		 * record, and within a row the TreeMap orders note types by their natural order.
		 */
		protected Map<String, SortedMap<NoteType, Collection<ImportException>>> rowIDtoExceptionMap = new LinkedHashMap<String, SortedMap<NoteType, Collection<ImportException>>>();

		/**
		 * Insertion-ordered sets, so a row that fails many times appears once and keeps its first
		 * position. The same row can be in both sets.
		 */
		protected Collection<String> errorRowIDs = new LinkedHashSet<String>();
		protected Collection<String> warningRowIDs = new LinkedHashSet<String>();
		protected String title = "Errors and Warnings";
		/**
		 * Highest number of rows shown in tables or messages. It starts at zero, so until it is
		 * set the component reports that there are no errors or warnings.
		 */
		protected int capacity;

		/**
		 * Built on the first getHtmlComponent call and reused after that.
		 */
		HtmlComponent htmlComponent;

		public int getCapacity()
		{
			return capacity;
		}

		/**
		 * Only rows chosen when the component is first built are affected, so capacity must be set
		 * before the first getHtmlComponent call.
		 */
		public synchronized void setCapacity(int capacity)
		{
			this.capacity = capacity;
		}

		public synchronized String getTitle()
		{
			return title;
		}

		public synchronized void setTitle(String title)
		{
			this.title = title;
		}

		/**
		 * The row ID is taken as given, including any sheet-name part that
		 * MapImporter.getSheetName can later extract. The same exception object added twice is
		 * kept once, because each bucket is a LinkedHashSet.
		 */
		public synchronized void record(ImportException exception)
		{
			String rowID = exception.getRowID();

			if (!exception.isWarning())
			{
				errorRowIDs.add(rowID);
			}
			else
			{
				warningRowIDs.add(rowID);
			}

			SortedMap<NoteType, Collection<ImportException>> rowSpecifics = rowIDtoExceptionMap.get(rowID);

			if (rowSpecifics == null)
			{
				rowSpecifics = new TreeMap<NoteType, Collection<ImportException>>();
				rowIDtoExceptionMap.put(rowID, rowSpecifics);
			}

			// Every exception is filed as either WARNING or ERROR here, so the log itself never
			// creates any other note type.
			NoteType noteType = exception.isWarning() ? NoteType.WARNING : NoteType.ERROR;
			Collection<ImportException> knownExceptions = rowSpecifics.get(noteType);

			if (knownExceptions == null)
			{
				knownExceptions = new LinkedHashSet<ImportException>();

				rowSpecifics.put(noteType, knownExceptions);
			}

			knownExceptions.add(exception);
		}

		public boolean isEmpty()
		{
			return rowIDtoExceptionMap.isEmpty();
		}

		/**
		 * The row selection is fixed on the first call, and later calls return the same component
		 * whatever arguments they pass. Exceptions recorded afterwards still show up in existing
		 * rows, because the component reads the map at write time.
		 */
		public HtmlComponent getHtmlComponent(MapImporterFactory importerFactory, HtmlOverlayManager overlayManager)
		{
			if (htmlComponent == null)
			{
				htmlComponent = createHtmlComponent(importerFactory, overlayManager);
			}

			return htmlComponent;
		}

		private HtmlComponent createHtmlComponent(final MapImporterFactory importerFactory,
												  final HtmlOverlayManager overlayManager)
		{
			// Error rows are chosen first, then other recorded rows fill any free places. With
			// 1,200 error rows and a capacity of 1000, only the first 1000 error rows are shown
			// and no warning-only row is shown.
			final Collection<String> rowsToInclude = new LinkedHashSet<String>();
			final Iterator<String> errorRowIter = errorRowIDs.iterator();

			while (errorRowIter.hasNext() && rowsToInclude.size() < capacity)
			{
				rowsToInclude.add(errorRowIter.next());
			}

			Iterator<String> allRowIter = rowIDtoExceptionMap.keySet().iterator();

			while (allRowIter.hasNext() && rowsToInclude.size() < capacity)
			{
				rowsToInclude.add(allRowIter.next());
			}

			if (rowsToInclude.size() == 0)
			{
				return new HtmlGenericBlock("There are no errors or warnings.");
			}

			return new HtmlComponent()
			{
				/**
				 * @see com.lanvalix.cust.io.html.HtmlComponent#installDependencies(com.lanvalix.cust.io.html.HtmlPage)
				 */
				@Override
				public void installDependencies(HtmlPage htmlWriter)
				{
					// The warning icon is always installed, because the capacity notice can use it
					// even when no row has a warning.
					HtmlImage.WARNING_16.installDependencies(htmlWriter);

					for (SortedMap<NoteType, Collection<ImportException>> map : rowIDtoExceptionMap.values())
					{
						for (NoteType type : map.keySet())
						{
							HtmlImage image = type.getImage();

							if (image != null)
							{
								image.installDependencies(htmlWriter);
							}
						}
					}
				}

				// Decides whether the show and hide column links are offered. It returns true as
				// soon as any recorded exception, in any row, names at least one column.
				private boolean includeTargetedColumns()
				{
					for (SortedMap<NoteType, Collection<ImportException>> c1 : rowIDtoExceptionMap.values())
					{
						for (Collection<ImportException> c2 : c1.values())
						{
							for (ImportException i : c2)
							{
								String[] c = i.getColumnNames();

								if (c != null && c.length > 0)
								{
									return true;
								}
							}
						}
					}

					return false;
				}

				/**
				 * @see com.lanvalix.cust.io.html.HtmlComponent#writeHtml(com.lanvalix.cust.io.html.HtmlPage, java.lang.String, com.lanvalix.cust.io.IndentedPrintStream)
				 */
				@Override
				public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer)
				{
					writer.println("<div class=\"Results\" id=\"" + HTML_ID_ERRORS_AND_WARNINGS + "\">");

					NumberFormat f = NumberFormat.getInstance();
					// The Sheet column appears only when the selected rows name at least two
					// distinct sheets. Rows with no sheet name are ignored, and the scan stops
					// once the second sheet is found.
					boolean includeSheetColumn = false;

					{
						Collection<String> recordedSheets = new HashSet<String>();
						Iterator<String> rowIDIter = rowsToInclude.iterator();

						while (rowIDIter.hasNext() && !includeSheetColumn)
						{
							String rowID = rowIDIter.next();
							String sheet = MapImporter.getSheetName(rowID);

							if (sheet != null)
							{
								recordedSheets.add(sheet);
								includeSheetColumn = recordedSheets.size() > 1;
							}
						}
					}

					LinkedList<HtmlTable> tables = new LinkedList<HtmlTable>();
					Collection<String> rowIDsInTable = new HashSet<String>();

					// The source is read again from the start, so row values shown here are the
					// current data, not copies made during import. Try-with-resources closes the
					// importer on every path.
					try (MapImporter importer = importerFactory.createMapImporter())
					{
						Map<String, Object> rowData = new LinkedHashMap<String, Object>();
						String[] columns = null;
						String lastSheet = null;

						while (importer.nextMap(rowData))
						{
							// The importer puts the row ID under this pseudo key, and that ID is
							// matched against the IDs used when recording.
							String rowID = (String) rowData.get("MapImporter#rowID");

							if (rowsToInclude.contains(rowID))
							{
								rowIDsInTable.add(rowID);
								List<Cell<String>> cellData = new ArrayList<Cell<String>>();
								Map<NoteType, Collection<ImportException>> allIssues = rowIDtoExceptionMap.get(rowID);

								if (allIssues == null)
								{
									allIssues = new HashMap<NoteType, Collection<ImportException>>();
								}

								Map<String, SortedMap<NoteType, Collection<ImportException>>> exceptionsByColumn =
										new HashMap<String, SortedMap<NoteType, Collection<ImportException>>>();
								Collection<String> requiredColumns = new HashSet<String>();

								requiredColumns.add("MapImporter#rowID");

								// The sheet is read from the full row ID before the sheet part is
								// removed. Rows without a sheet are shown as Untitled.
								String sheet = MapImporter.getSheetName(rowID);

								if (sheet == null)
								{
									sheet = "Untitled";
								}

								if (includeSheetColumn)
								{
									requiredColumns.add(SHEET_ID);
								}

								rowID = MapImporter.removeSheetName(rowID);

								// Columns are fetched again whenever the sheet changes, since each
								// sheet can have its own header set.
								if (columns == null || !Objects.equals(sheet, lastSheet))
								{
									columns = getColumns(importer, includeSheetColumn);
									lastSheet = sheet;
								}

								for (NoteType noteType : allIssues.keySet())
								{
									Collection<ImportException> issues = allIssues.get(noteType);

									for (ImportException issue : issues)
									{
										String[] issueColumns = issue.getColumnNames();

										// If none of an issue's named columns exists in this row,
										// the issue is attached to the Row cell and every column
										// is marked required. Otherwise only the named columns are
										// required.
										issueColumns = filterIssueColumns(rowData.keySet(), issueColumns);

										if (issueColumns.length == 0)
										{
											issueColumns = new String[] {"MapImporter#rowID"};

											for (String column : columns)
											{
												requiredColumns.add(column);
											}
										}
										else
										{
											for (String column : issueColumns)
											{
												requiredColumns.add(column);
											}
										}

										for (String column : issueColumns)
										{
											SortedMap<NoteType, Collection<ImportException>> columnMap =
													exceptionsByColumn.get(column);

											if (columnMap == null)
											{
												columnMap = new TreeMap<NoteType, Collection<ImportException>>();
												exceptionsByColumn.put(column, columnMap);
											}

											Collection<ImportException> c = columnMap.get(noteType);

											if (c == null)
											{
												c = new LinkedHashSet<ImportException>();
												columnMap.put(noteType, c);
											}

											c.add(issue);
										}
									}
								}

								// Builds one cell per column. Cells in columns that no issue
								// targets get the Unflagged class, a null value becomes an italic
								// (missing), and note icons link to overlays holding the
								// exceptions.
								for (String column : columns)
								{
									Object v;

									if ("MapImporter#rowID".equals(column))
									{
										v = rowID;
									}
									else if (SHEET_ID.equals(column))
									{
										v = sheet;
									}
									else
									{
										v = rowData.get(column);
									}

									if (v != null)
									{
										v = v.toString();
									}

									Cell<String> cell = new Cell<String>((String) v);

									if (!requiredColumns.contains(column))
									{
										cell.put(HtmlTable.KEY_CLASS, "Unflagged");
									}

									if (v == null)
									{
										cell.setValue("(missing)");
										cell.setItalic(true);
									}

									SortedMap<NoteType, Collection<ImportException>> columnMap = exceptionsByColumn.get(column);
									StringBuffer additionalLinks = new StringBuffer();

									if (columnMap != null)
									{
										NoteType[] noteTypes = columnMap.keySet().toArray(new NoteType[columnMap.size()]);

										// Note types are walked from last to first in sorted
										// order, so the icon of the last type in that order comes
										// first.
										for (int a = noteTypes.length - 1; a >= 0; a--)
										{
											Collection<ImportException> c = columnMap.get(noteTypes[a]);

											if (c != null)
											{
												Throwable[] t = c.toArray(new Throwable[c.size()]);
												String s = overlayManager.createOverlayLink(noteTypes[a].getImage().getHtml(page), t);

												additionalLinks.append(s + " ");
											}
										}
									}

									// The value is encoded here and the link markup is appended
									// unencoded. That is why the cell is marked as already
									// encoded, so the table will not encode it again.
									cell.put(HtmlTable.KEY_HTML_ENCODED, Boolean.TRUE);

									String s = additionalLinks.toString().trim();

									if (s.length() > 0)
									{
										s = "&nbsp; " + s;
									}

									cell.setValue(HtmlEncoder.encode(cell.getValue()) + s);

									cellData.add(cell);
								}

								// A new table starts when there is no table yet, when the column
								// count changes, or when the pattern of flagged columns differs
								// from the last table's headers. Rows that share a layout
								// therefore stay in one table.
								if (tables.size() == 0 || tables.peekLast().getHeaders().length != columns.length ||
										!isUsingSameColumns(tables.peekLast(), requiredColumns))
								{
									tables.add(new HtmlTable());

									// Header 0 is always the row ID and header 1 is the sheet when
									// that column is on, which matches the order that getColumns
									// builds.
									Cell<String>[] headers = new Cell[columns.length];

									for (int a = 0; a < columns.length; a++)
									{
										if (a == 0)
										{
											headers[a] = new Cell<String>("Row");
										}
										else if (a == 1 && includeSheetColumn)
										{
											headers[a] = new Cell<String>("Sheet");
										}
										else
										{
											headers[a] = new Cell<String>(columns[a]);
										}

										if (!requiredColumns.contains(columns[a]))
										{
											headers[a].put(HtmlTable.KEY_CLASS, "Unflagged");
										}
									}

									tables.peekLast().setHeaders(headers);
									tables.peekLast().setRepeatHeadersAsFooter(false);
								}

								Cell<String>[] headers = tables.peekLast().getHeaders();

								// Each header's comment collects the simple class names of the
								// values seen in its column. A name is added only when the comment
								// text does not already contain it, so a column holding a String
								// and then an Integer ends up with "String Integer".
								for (int i = 0; i < columns.length; i++)
								{
									String column = columns[i];
									Object v = rowData.get(column);

									if (v != null)
									{
										@SuppressWarnings("unchecked")
										Class<Object> type = (Class<Object>) v.getClass();
										String sn = type.getSimpleName();
										StringExpression hv = headers[i].getComment();

										if (hv == null || hv.toString().contains(sn) == false)
										{
											StringExpression newV = new StringLiteral(type.getSimpleName());

											if (hv == null)
											{
												hv = newV;
											}
											else
											{
												hv = hv.append(" ").append(newV);
											}

											headers[i].setComment(hv);
										}
									}
								}

								tables.peekLast().append((List) cellData);
							}
						}

						// Selected rows that never matched a source row are printed as messages.
						// Their note types are listed as ERROR, WARNING and PLAIN first, then any
						// other type in the row's own order.
						Collection<String> leftoverRowIDs = new HashSet<String>(rowsToInclude);

						leftoverRowIDs.removeAll(rowIDsInTable);

						for (String leftoverRowID : leftoverRowIDs)
						{
							Map<NoteType, Collection<ImportException>> exceptions = rowIDtoExceptionMap.get(leftoverRowID);
							Collection<NoteType> orderedNoteTypes = new LinkedHashSet<NoteType>(Arrays.asList(NoteType.ERROR, NoteType.WARNING, NoteType.PLAIN));

							orderedNoteTypes.addAll(exceptions.keySet());

							for (NoteType type : orderedNoteTypes)
							{
								Collection<ImportException> e = exceptions.get(type);

								if (e != null)
								{
									for (ImportException i : e)
									{
										String msg = i.getMessage();

										if (StringUtils.isEmpty(msg))
										{
											msg = "An unknown error occurred.";
										}

										// The overlay shows the encoded stack trace, and the
										// visible text is the encoded message, or a default text
										// when the message is empty.
										String stackTrace = LoggerUtils.convertThrowableToString(i);
										String s = overlayManager.createOverlayLink(type.getImage().getHtml(page), HtmlEncoder.encode(stackTrace)) +
												" &nbsp; " + HtmlEncoder.encode(msg);

										writer.println(s + "<p> ");
									}
								}
							}
						}

						if (leftoverRowIDs.size() > 0)
						{
							writer.println("<br>");
						}

						int rowCount = 0;

						for (HtmlTable table : tables)
						{
							rowCount += table.getRowCount();
						}

						// The wording depends on the table row count: exactly 1, 2 to 10, or more
						// than 10.
						if (rowCount > 0)
						{
							if (rowCount == 1)
							{
								writer.println("<p> Below is one row of the source data that contains errors or warnings. ");
							}
							else if (rowCount <= 10)
							{
								writer.println("<p> Below are some rows of the source data that contain errors or warnings. ");
							}
							else
							{
								writer.println("<p> Below are several rows of the source data that contain errors or warnings. ");
							}

							if (includeTargetedColumns())
							{
								writer.println("<a href=\"javascript:void(0);\" onclick=\"showUnusedColumns();\" id=\"ShowUnusedColumns\">Show all columns</a> <a href=\"javascript:void(0);\" onclick=\"hideUnusedColumns()\" class=\"Unflagged\">Hide unflagged columns</a>");
							}

							Collection<String> allBadRowIDs = new HashSet<String>();

							allBadRowIDs.addAll(warningRowIDs);
							allBadRowIDs.addAll(errorRowIDs);

							// Distinct problem rows minus the rows that were shown. For example,
							// 1,500 problem rows with 1000 shown in tables and none left over
							// gives 500 missing rows.
							int missingRowCount = allBadRowIDs.size() - rowCount - leftoverRowIDs.size();

							if (missingRowCount > 0)
							{
								writer.println("<p>");
								writer.println(HtmlImage.WARNING_16.getHtml(page));

								if (missingRowCount == 1)
								{
									writer.println(" &nbsp; I only recorded up to " + f.format(rowCount) +
											" rows before I reached this log's capacity, so there is 1 row with problems that I did <em>not</em> include in this table.");
								}
								else
								{
									writer.println(" &nbsp; I only recorded up to " + f.format(rowCount) +
											" rows before I reached this log's capacity, so there are " +
											f.format(missingRowCount) +
											" rows with problems that I did <em>not</em> include in this table.");
								}
							}

							int tableCtr = 0;

							for (HtmlTable table : tables)
							{
								table.writeHtml(page, id + ".table" + (++tableCtr), writer);
							}
						}
					}
					catch (RuntimeException e)
					{
						// Runtime exceptions pass through unchanged, and checked exceptions from
						// the importer, including those from close, are wrapped.
						throw e;
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}

					writer.println("</div>");
				}

				// All or nothing: the issue's full column list is kept if at least one of its
				// columns is a key of the row. For example, columns A and Z with only A present
				// keeps both. A null list, or one with no match, returns an empty array.
				private String[] filterIssueColumns(Set<String> keySet, String[] issueColumns)
				{
					if (issueColumns == null)
					{
						issueColumns = new String[0];
					}

					boolean containsAny = false;

					for (String column : issueColumns)
					{
						if (keySet.contains(column))
						{
							containsAny = true;
						}
					}

					if (!containsAny)
					{
						return new String[0];
					}

					return issueColumns;
				}

				// Places the row ID first and the sheet pseudo column second when it is enabled.
				// Both are removed first so they never appear twice, even if the importer already
				// lists them.
				private String[] getColumns(MapImporter importer, boolean includeSheetColumn)
				{
					List<String> allColumns = new ArrayList<String>(Arrays.asList(importer.getColumns()));

					allColumns.remove("MapImporter#rowID");
					allColumns.remove(SHEET_ID);

					allColumns.add(0, "MapImporter#rowID");

					if (includeSheetColumn)
					{
						allColumns.add(1, SHEET_ID);
					}

					String[] columns = allColumns.toArray(new String[allColumns.size()]);

					return columns;
				}

				// Maps the Row and Sheet header labels back to their keys. It returns false as
				// soon as a header's Unflagged class does not match the required state that the
				// new row has for that column.
				private boolean isUsingSameColumns(HtmlTable currentTable, Collection<String> requiredColumns)
				{
					Cell<String>[] headers = currentTable.getHeaders();

					for (Cell<String> header : headers)
					{
						String v = header.getValue();

						if ("Row".equals(v))
						{
							v = "MapImporter#rowID";
						}

						if ("Sheet".equals(v))
						{
							v = SHEET_ID;
						}

						if ("Unflagged".equals(header.get(HtmlTable.KEY_CLASS)) == requiredColumns.contains(v))
						{
							return false;
						}
					}

					return true;
				}
			};
		}

		/**
		 * Counts exception objects, not rows, so a row with three distinct errors adds three.
		 */
		public synchronized int getErrorCount()
		{
			int sum = 0;

			for (Map<NoteType, Collection<ImportException>> v : rowIDtoExceptionMap.values())
			{
				for (Collection<ImportException> c : v.values())
				{
					for (ImportException e : c)
					{
						if (!e.isWarning())
						{
							sum++;
						}
					}
				}
			}

			return sum;
		}

		public synchronized int getWarningCount()
		{
			int sum = 0;

			for (Map<NoteType, Collection<ImportException>> v : rowIDtoExceptionMap.values())
			{
				for (Collection<ImportException> c : v.values())
				{
					for (ImportException e : c)
					{
						if (e.isWarning())
						{
							sum++;
						}
					}
				}
			}

			return sum;
		}
	}

	public static final String HTML_ID_ERRORS_AND_WARNINGS = "resultsErrorsAndWarnings";

	protected ImportExceptionLog importExceptionLog = new ImportExceptionLog();

	public HtmlImportResultsCub(ToolJavaSourceCub tool, boolean useTabs, HtmlOverlayManager overlayManager)
	{
		super(tool, useTabs, overlayManager);
		// Limits the report to 1000 rows before any exception is recorded or rendered.
		getImportExceptionLog().setCapacity(1000);
	}

	/**
	 * Add the given throwable to the given summary item.
	 *
	 * @param item            Summary item the note is added to
	 * @param t               Throwable
	 * @param showInSummary   True if the throwable should be displayed in summary view
	 */
	@Override
	public boolean addThrowable(Checklist.SummaryItem item, Throwable t, boolean showInSummary)
	{
		// A SkipAttributeException whose alarm is NONE is dropped: it is not recorded and no note
		// is added, and false is returned. Other alarms go on to the checks below.
		if (t instanceof SkipAttributeException)
		{
			SkipAttributeException s = (SkipAttributeException) t;

			if (SkipAttributeException.Alarm.NONE.equals(s.getAlarm()))
			{
				return false;
			}
		}

		if (t instanceof ImportException)
		{
			ImportException exception = (ImportException) t;

			// The exception is logged for the detailed HTML section, and a short overview note is
			// added to the summary item as well.
			importExceptionLog.record(exception);

			if (exception.isWarning())
			{
				item.addNote(NoteType.WARNING,
						exception.getOverviewMessage(),
						showInSummary,
						true);
			}
			else
			{
				item.addNote(NoteType.ERROR,
						exception.getOverviewMessage(),
						showInSummary,
						true);
			}

			return true;
		}

		// Throwables that are not import exceptions are handled by the parent class.
		return super.addThrowable(item, t, showInSummary);
	}

	public ImportExceptionLog getImportExceptionLog()
	{
		return importExceptionLog;
	}
}
