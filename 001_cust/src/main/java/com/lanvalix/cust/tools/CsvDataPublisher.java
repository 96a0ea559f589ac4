package com.lanvalix.cust.tools;

import com.lanvalix.cust.io.exporter.CsvWriter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A {@link DataPublisher} that writes the publication as CSV using the {@link CsvWriter}.
 * <p>
 * The header row is taken from the keys of the first published rows. Rows published later may not
 * contain keys that are not part of that header row. Values missing from a row are written as the
 * configured null cell value.
 * <p>
 * This writer can be configured to omit the header row.
 */
public class CsvDataPublisher implements DataPublisher {
	// Immutables
	private Configuration m_configuration;

	// Mutables
	private OutputStreamWriter m_writer;
	private List<String> m_headerRow;
	private int m_rowCount;

	/**
	 * Configuration of a CsvDataPublisher that may be serialized for later use.
	 */
	public static class Configuration implements DataPublisherConfiguration<CsvDataPublisher> {
		private static final long serialVersionUID = 1L;

		private String m_nullCellValue;
		private String m_charsetName;
		private boolean m_includeHeaderRow;

		private transient Charset m_charset;

		public Configuration(String nullCellValue, String charsetName, boolean includeHeaderRow) {
			if (charsetName == null)
				charsetName = "UTF-8";
			if (nullCellValue == null)
				nullCellValue = "";

			m_includeHeaderRow = includeHeaderRow;
			m_nullCellValue = nullCellValue;
			m_charsetName = charsetName;
			m_charset = Charset.forName(m_charsetName);
		}

		/**
		 * Return the value denoting the absence of data in a cell.
		 * 
		 * @return String
		 */
		public String getDefaultNullCellValue() {
			return m_nullCellValue;
		}

		/**
		 * Return the char set of the publisher.
		 * 
		 * @return Charset
		 */
		public Charset getCharset() {
			return m_charset;
		}

		/**
		 * Return the name of the char set of the publisher.
		 * 
		 * @return String
		 */
		public String getCharsetName() {
			return m_charsetName;
		}

		public String getText(Object value) {
			String returnValue;
			if (value == null) {
				returnValue = getDefaultNullCellValue();
			} else {
				returnValue = value.toString();
			}

			return returnValue;
		}

		@Override
		public String getFileExtension() {
			return "csv";
		}

		@Override
		public CsvDataPublisher create(OutputStream out) throws UnsupportedEncodingException {
			return new CsvDataPublisher(this, out);
		}

		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeInt(0);
			out.writeBoolean(m_includeHeaderRow);
			out.writeObject(m_nullCellValue);
			out.writeObject(m_charsetName);
		}

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			if (version == 0) {
				m_includeHeaderRow = in.readBoolean();
				m_nullCellValue = (String) in.readObject();
				m_charsetName = (String) in.readObject();
				m_charset = Charset.forName(m_charsetName);
			} else {
				throw new IOException("Unsupported internal version: " + version);
			}
		}

		/**
		 * @return the includeHeaderRow
		 */
		public boolean isIncludeHeaderRow() {
			return m_includeHeaderRow;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param configuration Configuration
	 * @param out OutputStream
	 */
	public CsvDataPublisher(Configuration configuration, OutputStream out) {
		if (configuration == null)
			throw new NullPointerException();
		if (out == null)
			throw new NullPointerException();

		m_configuration = configuration;
		m_writer = new OutputStreamWriter(out, getConfiguration().getCharset());
	}

	@Override
	public Configuration getConfiguration() {
		return m_configuration;
	}

	public synchronized int getRowCount() {
		return m_rowCount;
	}

	/**
	 * Subclass access.
	 * 
	 * @return Writer
	 */
	protected Writer getWriter() {
		return m_writer;
	}

	@Override
	public synchronized void close() throws IOException {
		if (m_writer != null) {
			m_writer.close();
			m_writer = null;
		}
	}

	@Override
	protected void finalize() throws IOException {
		close();
	}

	@Override
	public void publish(Map<String, Object>... data) throws IOException {
		// Compute the incoming's header row.
		Collection<String> currentKeys = new LinkedHashSet<>();
		for (Map<String, Object> row : data) {
			currentKeys.addAll(row.keySet());
		}

		if (m_headerRow == null) {
			// Set the header row when the CSV data publisher has not previously seen a row.
			m_headerRow = new ArrayList<>(currentKeys);

			if (getConfiguration().isIncludeHeaderRow()) {
				// Write the header row.
				CsvWriter.write(m_writer, ',', Character.valueOf('"'), true, m_headerRow);
			}
		} else if (!m_headerRow.containsAll(currentKeys)) {
			// Throw an exception when the data being written doesn't match the preexisting unique
			// header
			throw new UnexpectedKeyException(
					"The required headers for these rows of data don't match preexisting header. " + m_headerRow + " != "
							+ currentKeys,
					getRowCount() + 1,
					m_headerRow,
					currentKeys);
		}

		// Write the data rows.
		List<String> values = new ArrayList<>(m_headerRow.size());
		for (Map<String, Object> row : data) {
			values.clear();

			for (Iterator<String> keyIter = m_headerRow.iterator(); keyIter.hasNext();) {
				String key = keyIter.next();
				Object value = row.get(key);
				String valueString = getConfiguration().getText(value);
				values.add(valueString);
			}

			synchronized (this) {
				CsvWriter.write(m_writer, ',', Character.valueOf('"'), true, values);
				m_rowCount++;
			}
		}
	}

	public static class UnexpectedKeyException extends IOException {
		int m_lineNumber;
		Collection<String> m_declaredHeaderRow;
		Collection<String> m_requiredHeaders;

		public UnexpectedKeyException(String msg,
				int lineNumber,
				Collection<String> declaredHeaderRow,
				Collection<String> requiredHeaders) {
			super(msg);
			m_lineNumber = lineNumber;
			m_declaredHeaderRow = declaredHeaderRow;
			m_requiredHeaders = requiredHeaders;
		}

		public int getLineNumber() {
			return m_lineNumber;
		}

		public Collection<String> getDeclaredHeaderRow() {
			return Collections.unmodifiableCollection(m_declaredHeaderRow);
		}

		public Collection<String> getRequiredHeaders() {
			return Collections.unmodifiableCollection(m_requiredHeaders);
		}
	}
}
