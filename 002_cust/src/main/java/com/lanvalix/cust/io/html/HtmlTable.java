package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.DataGridIterator;
import com.lanvalix.cust.util.Key;
import com.lanvalix.cust.util.MatrixIterator;
import com.lanvalix.cust.util.strings.StringExpression;
import com.lanvalix.cust.util.strings.StringHtmlFilter;
import com.lanvalix.cust.util.strings.StringLiteral;
import com.x2dev.utils.DataGrid;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Table represents an HTML table that may be turned into a jQuery dataTable. The contents may be
 * appended directly or supplied by a DataGrid, a 2D array or a sequence of rows.
 *
 */
public class HtmlTable implements HtmlComponent, HtmlTableConstants {
	/** A key used to assign a custom HTML class to an individual cell in the table. */
	public static final Key<String> KEY_CLASS = new Key<>("class", String.class);

	/**
	 * A key used to indicate the html of a cell is already encoded and should not be encoded again.
	 */
	public static final Key<Boolean> KEY_HTML_ENCODED = new Key<Boolean>("html-encoded", Boolean.class);

	/** The date/time formatter */
	private static SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Formats the given color as something that is acceptable as an HTML color.
	 */
	protected static String formatColor(Color color) {
		// getRGB() carries alpha in the top byte, so it is masked off, and toHexString drops
		// leading zeros, so the loop pads to six digits. Example: pure blue gives 0xff0000ff &
		// 0xffffff = 0xff, so "ff" becomes "#0000ff".
		String hex = Integer.toHexString(color.getRGB() & 0xffffff);
		while (hex.length() < 6) {
			hex = "0" + hex;
		}
		return "#" + hex;
	}

	/**
	 * Returns a copy of the given array.
	 */
	private static Cell[] copy(Cell[] array) {
		// This is a shallow copy: the array is new, but the Cell objects are shared with the
		// caller.
		Cell[] copy = new Cell[array.length];
		System.arraycopy(array, 0, copy, 0, copy.length);
		return copy;
	}

	protected String m_caption = null;

	/**
	 * Never null after construction. An empty array means no thead or tfoot is written.
	 */
	protected Cell[] headers = new Cell[0];

	/** The ID of the table relative to a particular HTML page */
	protected String m_htmlID = "data";

	/**
	 * The HTML class to apply to the table. This should be a class accepted by jQuery's
	 * data-tables plug-in.
	 */
	protected String htmlClass = "display";

	/**
	 * If true then table headers are repeated as a footer row at the bottom of the table.
	 */
	protected boolean m_repeatHeadersAsFooter = true;

	/** If true then headers will be written to the HTML page. */
	protected boolean m_showHeaders = true;

	/**
	 * If true then JavaScript code will be generated to turn this table into a data-table via
	 * jQuery. This will only possible if the page that the table is written on already references
	 * the proper jQuery libraries.
	 */
	protected boolean m_useDataTables = false;

	/** List of dependency resources which are added to the page that this table is added to. */
	protected List<DependencyResource> dependencies = new ArrayList<>();

	/**
	 * An abstraction for providing the table with rows, which may be retrieved lazily or from a
	 * permanent in-memory data structure.
	 */
	TableDataFactory dataSrc;

	/**
	 * Creates a table from the given DataGrid.
	 */
	public HtmlTable(final DataGrid dataGrid) {
		this(dataGrid, "data");
	}

	/**
	 * Create a new table from the given DataGrid.
	 */
	public HtmlTable(final DataGrid dataGrid, String htmlID) {
		// A fresh iterator on each call lets writeHtml and getRowCount both read the grid.
		dataSrc = new TableDataFactory() {
			@Override
			public Iterator<List<Cell<?>>> createIterator() {
				return new DataGridIterator(dataGrid);
			}
		};

		m_htmlID = htmlID;
		List<String> cols = dataGrid.getColumns();
		setHeaders(cols.toArray(new String[cols.size()]));
	}

	/**
	 * Create a new table from the given 2D Object array.
	 */
	public HtmlTable(final Object[][] matrix, boolean readFirstRowAsHeaders) {
		this(matrix, readFirstRowAsHeaders, "data");
	}

	/**
	 * Create a new table from the given 2D Object array and specify the HTML ID.
	 */
	public HtmlTable(final Object[][] matrix, final boolean readFirstRowAsHeaders, String htmlID) {
		dataSrc = new TableDataFactory() {
			@Override
			public Iterator<List<Cell<?>>> createIterator() {
				// A new iterator is made for every pass. When the first row holds the headers it
				// is skipped, so it is not repeated as a data row.
				Iterator<List<Cell<?>>> iter = new MatrixIterator(matrix);
				if (readFirstRowAsHeaders) {
					iter.next();
				}
				return iter;
			}
		};
		m_htmlID = htmlID;

		if (readFirstRowAsHeaders) {
			List<Cell<?>> row = new MatrixIterator(matrix).next();
			headers = row.toArray(new Cell[row.size()]);
		} else {
			// headers stays empty here, so the footer is also omitted.
			m_showHeaders = false;
		}
	}

	/**
	 * Creates a table from the given sequence of rows of cells. The headers array may be null or
	 * empty, in which case no headers are set. If no headers are set, no table header is presented.
	 */
	public HtmlTable(Iterator<List<Cell<?>>> tableData, String[] headers) {
		// The source iterator can only be read once, so its rows are copied into a list that can
		// be walked any number of times.
		final List<List<Cell<?>>> permanentList = new ArrayList<>();
		while (tableData.hasNext()) {
			List<Cell<?>> row = tableData.next();
			permanentList.add(row);
		}
		dataSrc = new TableDataFactory() {
			@Override
			public Iterator<List<Cell<?>>> createIterator() {
				return permanentList.iterator();
			}
		};

		// A null array leaves headers empty. A later append() will then take its first row as the
		// headers.
		if (null != headers) {
			this.setHeaders(headers);
		}
	}

	/**
	 * Creates an empty table component.
	 */
	public HtmlTable() {
		// dataSrc stays null. writeHtml then writes an empty tbody and getRowCount returns 0.
		super();
	}

	public String getCaption() {
		return m_caption;
	}

	public Cell<String>[] getHeaders() {
		return copy(headers);
	}

	@Override
	public void installDependencies(HtmlPage page) {
		for (DependencyResource r : dependencies) {
			page.add(r);
		}

	}

	public boolean isRepeatHeadersAsFooter() {
		return m_repeatHeadersAsFooter;
	}

	public void setCaption(String caption) {
		m_caption = caption;
	}

	/**
	 * Assigns the headers of this table.
	 */
	public void setHeaders(String... columnHeaders) {
		Cell[] h = new Cell[columnHeaders.length];
		for (int i = 0; i < h.length; i++) {
			h[i] = new Cell<>(columnHeaders[i]);
		}
		setHeaders(h);
	}

	/**
	 * Assigns the headers of this table.
	 */
	public void setHeaders(Cell... columnHeaders) {
		this.headers = copy(columnHeaders);
	}

	/**
	 * Sets whether the headers are repeated as a footer row.
	 */
	public void setRepeatHeadersAsFooter(boolean b) {
		this.m_repeatHeadersAsFooter = b;
	}

	/**
	 * Writes a cell. If the cell is null, this method effectively does nothing.
	 */
	protected void writeCell(IndentedPrintStream writer, String cellTag, Cell<?> cell) {
		// A null cell emits no tag at all, so later cells in that row shift one column left.
		if (cell == null)
			return;

		// lhs collects opening tags in order and rhs gets each closing tag prepended. The result
		// nests as td > strong > i > s > span, closed in reverse.
		StringExpression lhs = new StringLiteral("<" + cellTag);
		String rhs;

		String customHtmlClass = cell.get(KEY_CLASS);
		if (null != customHtmlClass)
			lhs = lhs.append(" class=\"" + customHtmlClass + "\"");

		if (null != cell.getBackground())
			lhs = lhs.append(" style=\"background-color:" + formatColor(cell.getBackground()) + "\"");

		StringExpression comment = cell.getComment();
		// An empty comment adds no handlers. The handlers call a toolTip function that the page
		// itself must define.
		if (null != comment && comment.length() > 0L) {
			lhs = lhs.append(" onMouseOver=\"toolTip('");
			lhs = lhs.append(new StringHtmlFilter(comment, true));
			lhs = lhs.append("')\" onMouseOut=\"toolTip()\" ");
		}

		lhs = lhs.append(">");
		rhs = "</" + cellTag + ">";

		if (cell.isBold()) {
			lhs = lhs.append("<strong>");
			rhs = "</strong>" + rhs;
		}

		if (cell.isItalic()) {
			lhs = lhs.append("<i>");
			rhs = "</i>" + rhs;
		}

		if (cell.isStrikeThrough()) {
			lhs = lhs.append("<s>");
			rhs = "</s>" + rhs;
		}

		String styleLHS = "";
		String styleRHS = "";
		Color foreground = cell.getForeground();
		// A span is emitted only when a font or a foreground colour is set.
		if (cell.getFontName() != null || foreground != null) {
			styleLHS = "<span style=\"";
			if (cell.getFontName() != null)
				styleLHS += "font-family:" + cell.getFontName() + ";";
			if (foreground != null)
				styleLHS += "color:" + formatColor(foreground);
			styleLHS += "\">";
			styleRHS = "</span>";
		}

		Object value = cell.getValue();
		StringExpression valueString = new StringLiteral();
		// Dates are written in yyyy-MM-dd form in both the datetime attribute and the text. This
		// branch skips the KEY_HTML_ENCODED check.
		if (value instanceof Date) {
			Date date = (Date) value;

			String formatted = YYYYMMDD.format(date);
			formatted = formatted.replace('/', '-');

			valueString = new StringLiteral(
					"<time datetime=\"" + formatted +
							"\">" +
							formatted +
							"</time>");
		} else {

			if (value instanceof StringExpression)
				valueString = (StringExpression) value;
			else
				valueString = new StringLiteral(cell.toString());

			// A missing flag counts as false, so the value is escaped unless the cell is
			// explicitly marked as encoded.
			Boolean isEncoded = cell.get(KEY_HTML_ENCODED);
			if (isEncoded == null || !isEncoded) {
				valueString = new StringHtmlFilter(valueString, false);
			}
		}
		StringExpression e = lhs.append(styleLHS).append(valueString).append(styleRHS).append(rhs);
		// This method declares no checked exceptions, so an IOException is rethrown unchecked.
		try {
			e.print(writer);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
	}

	@Override
	public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
		// The id argument, not m_htmlID, sets the element id. The DataTable selector below uses
		// the same id.
		writer.printPush("<table id=\"" + id + "\" class=\"" + htmlClass + "\" cellspacing=\"0\" width=\"100%\">");

		String caption = getCaption();
		if (null != caption && caption.length() > 0) {
			writer.println("<caption>" + HtmlEncoder.encode(caption) + "</caption>");
		}

		if (m_showHeaders && headers.length > 0) {
			writer.printPush("<thead>");
			writer.printPush("<tr>");
			for (int i = 0; i < headers.length; i++) {
				writeCell(writer, "th", headers[i]);
			}
			writer.printPop("</tr>");
			writer.printPop("</thead>");
		}

		// The footer depends only on its own flag and on non-empty headers, not on m_showHeaders.
		if (m_repeatHeadersAsFooter && headers.length > 0) {
			writer.printPush("<tfoot>");
			writer.printPush("<tr>");
			for (int i = 0; i < headers.length; i++) {
				writeCell(writer, "th", headers[i]);
			}
			writer.printPop("</tr>");
			writer.printPop("</tfoot>\n");
		}

		writer.printPush("<tbody>");

		Iterator<List<Cell<?>>> iter = dataSrc == null ? null : dataSrc.createIterator();
		while (iter != null && iter.hasNext()) {
			List<Cell<?>> rowData = iter.next();
			writer.printPush("<tr>");
			// Rows are written at their own length and are not padded to the header count.
			for (int i = 0; i < rowData.size(); i++) {
				Cell<?> cell = rowData.get(i);
				writeCell(writer, "td", cell);
			}
			writer.printPop("</tr>");
		}

		writer.printPop("</tbody>");
		writer.printPop("</table>");

		// The script follows the table so the element exists when it runs. It only works if the
		// page loads jQuery and DataTables.
		if (m_useDataTables) {
			writer.printPush("<script>");
			writer.println("$('#" + id + "').DataTable();");
			writer.printPop("</script>");
		}
	}

	/**
	 * Dynamically creates an iterator that combines its child factories into a chain.
	 *
	 */
	static class CombinedFactory implements TableDataFactory {
		/**
		 * Rows come out in the order the factories were added.
		 */
		List<TableDataFactory> allFactories = new ArrayList<>();

		@Override
		public Iterator<List<com.lanvalix.cust.util.Cell<?>>> createIterator() {
			return new Iterator<List<com.lanvalix.cust.util.Cell<?>>>() {
				Iterator<TableDataFactory> masterIter = allFactories.iterator();
				Iterator<List<Cell<?>>> currentIter = null;

				@Override
				public boolean hasNext() {
					validate();
					return currentIter != null && currentIter.hasNext();
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}

				// Moves on to the next factory that still has rows and skips empty ones.
				// currentIter is left null once every factory is exhausted.
				private void validate() {
					do {
						if (currentIter != null)
							if (currentIter.hasNext())
								return;
							else
								currentIter = null;
						if (currentIter == null) {
							if (masterIter.hasNext()) {
								currentIter = masterIter.next().createIterator();
							} else
								return;
						}
					} while (true);
				}

				@Override
				public List<Cell<?>> next() {
					validate();
					// When exhausted, this returns null rather than throwing
					// NoSuchElementException.
					return currentIter == null ? null : currentIter.next();
				}
			};
		}
	}

	/**
	 * Interface for something that can generate iterator over table data (i.e. a set of rows).
	 */
	protected interface TableDataFactory {

		/**
		 * Creates an iterator.
		 *
		 * @return iterator
		 */
		Iterator<List<Cell<?>>> createIterator();
	}

	/**
	 * Appends row to the table from the given list of cells. If headers have not yet been set, then
	 * the first row is interpreted as the table headers.
	 */
	public void append(final List<Cell> cellData) {
		// While there are no headers, the appended row becomes the headers instead of a data row.
		if (headers == null || headers.length == 0) {
			headers = cellData.toArray(new Cell[cellData.size()]);
		} else {
			// Any existing source is wrapped first, so earlier rows stay ahead of appended ones.
			if (!(dataSrc instanceof CombinedFactory)) {
				CombinedFactory newFactory = new CombinedFactory();
				if (dataSrc != null) {
					newFactory.allFactories.add(dataSrc);
				}
				dataSrc = newFactory;
			}
			CombinedFactory combined = (CombinedFactory) dataSrc;
			combined.allFactories.add(new TableDataFactory() {
				@Override
				public Iterator<List<Cell<?>>> createIterator() {
					// The list is held by reference, so later changes to cellData show up when the
					// table is written.
					Iterator iter = Collections.singleton(cellData).iterator();
					return iter;
				}
			});
		}
	}

	/**
	 * Adds a single row to the table from the given array of Strings. If headers have not yet been
	 * set, then the first row is interpreted as the table headers.
	 */
	public void append(final String... cellData) {
		List<Cell> cells = new ArrayList<>(cellData.length);
		for (String value : cellData) {
			cells.add(new Cell(value));
		}
		append(cells);
	}

	/**
	 * Adds an Html dependency that will be added to the page when this is added to the same page.
	 * This could be a JS or CSS library for example.
	 */
	public void addDependency(DependencyResource dependency) {
		dependencies.add(dependency);
	}

	/**
	 * Returns the HTML class to be applied to the table. This should be a class accepted by
	 * jQuery's data-tables plug-in, e.g. "display" or "cell-border".
	 */
	public String getHtmlClass() {
		return htmlClass;
	}

	/**
	 * Set the Html class of the table.
	 *
	 * @see #getHtmlClass()
	 */
	public void setHtmlClass(String newHtmlClass) {
		this.htmlClass = newHtmlClass;
	}

	/**
	 * Returns the number of data rows in the table. Does not include headers or footers.
	 */
	public int getRowCount() {
		// Walks the whole source on every call, creating a new iterator each time.
		int rowCtr = 0;
		if (dataSrc == null) {
			return rowCtr;
		}
		Iterator<List<Cell<?>>> iter = dataSrc.createIterator();
		while (iter.hasNext()) {
			iter.next();
			rowCtr++;
		}
		return rowCtr;
	}
}
