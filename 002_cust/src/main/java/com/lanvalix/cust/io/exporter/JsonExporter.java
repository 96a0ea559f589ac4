/*
 * Streams rows as a JSON-style array of objects to a character writer. The first row opens the
 * array through start, each later row is preceded by a comma, and close writes the closing bracket
 * and closes the writer, so close must be the last call. Each row becomes one object: its keys are
 * the group's column names or the map keys, and its values go through the recursive write, which
 * expands streams, byte arrays, lists, maps and grids and quotes everything else as a string.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.Cell;
import com.x2dev.utils.Base64;
import com.x2dev.utils.DataGrid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.util.IOUtils;

public class JsonExporter extends RowExporter {
	/**
	 * Set once the opening bracket has been written. It is shared by both row writers and by
	 * close, so the bracket appears exactly once.
	 */
	private boolean started = false;
	private Writer writer;

	public JsonExporter(OutputStream out) {
		// Uses the platform default charset; the other constructor lets the caller choose one.
		writer = new OutputStreamWriter(out);
	}

	/**
	 * @throws UnsupportedEncodingException
	 */
	public JsonExporter(OutputStream out, String characterEncoding) throws UnsupportedEncodingException {
		writer = new OutputStreamWriter(out, characterEncoding);
	}

	@Override
	public void close() throws Exception {
		// Calling start first means an export with no rows still produces an empty array, "[\n"
		// followed by "\n]".
		start();
		writer.write("\n]");
		writer.close();
	}

	@Override
	public String getFileExtension() {
		return "txt";
	}

	@Override
	public TableDataFormat getFormat() {
		return null;
	}

	@Override
	public String getFormatDescription() {
		return "JSON";
	}

	@Override
	public void writeCells(CellGroup group, List<Cell<?>> row) throws Exception {
		// start returns false from the second row on, so rows are separated by commas with none
		// after the last.
		if (!start()) {
			writer.write(",");
		}

		String[] columnNames = group.getColumnNames();

		writer.write("\n\t{");

		// Column names are matched by index, so a row longer than the group's column list throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < row.size(); i++) {
			if (i > 0) {
				writer.write(",");
			}

			writer.write("\n\t\t");
			write(columnNames[i], "\t\t");
			writer.write(": ");
			write(row.get(i).getValue(), "\t\t");
		}

		writer.write("\n\t}");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void writeMap(Map data) throws Exception {
		if (!start()) {
			writer.write(",");
		}

		writer.write("\n\t{");

		int ctr = 0;

		for (Map.Entry entry: (Set<Map.Entry>)data.entrySet()) {
			if (ctr > 0) {
				writer.write(",");
			}

			writer.write("\n\t\t");
			write(entry.getKey(), "\t\t");
			writer.write(": ");
			write(entry.getValue(), "\t\t");

			ctr += 1;
		}

		writer.write("\n\t}");
	}

	/**
	 * Wraps the string in quotes and backslash-escapes quotes, backslashes, the five named control
	 * characters and forward slashes. For example, a/b"c becomes "a\/b\"c" including the enclosing
	 * quotes; all other characters pass through unchanged.
	 */
	protected String encode(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append("\"");
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '/':
					sb.append("\\/");
					break;
				default:
					sb.append(ch);
					break;
			}
		}
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * Writes the opening bracket on the first call.
	 *
	 * @return true if this call started the output
	 * @throws IOException
	 */
	protected boolean start() throws IOException {
		if (!started) {
			started = true;
			writer.write("[\n");
			return true;
		}

		return false;
	}

	/**
	 * @param obj
	 * @param indentation
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void write(Object obj, String indentation) throws IOException {
		// The stream is read fully into memory and then takes the byte-array path, so binary
		// content is written as a Base64 string.
		if (obj instanceof InputStream) {
			byte[] array = IOUtils.toByteArray((InputStream)obj);

			write(array, indentation);
		}
		else if (obj instanceof byte[]) {
			byte[] array = (byte[])obj;

			array = Base64.encode(array);

			write(new String(array), indentation);
		}
		else if (obj == null) {
			writer.write("\"\"");
		}
		else if (obj instanceof List) {
			writer.write("[");

			List list = (List)obj;

			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					writer.write(", ");
				}

				writer.write("\n" + indentation + "\t");

				write(list.get(i), indentation + "\t");
			}

			writer.write("\n" + indentation + "]");
		}
		else if (obj instanceof Map) {
			Map map = (Map)obj;
			int ctr = 0;

			writer.write("{");

			// Keys also go through write, so a key that is not a string is quoted from its
			// toString.
			for (Map.Entry entry: (Set<Map.Entry>)map.entrySet()) {
				if (ctr > 0) {
					writer.write(", ");
				}

				write(entry.getKey(), indentation + "\t");
				writer.write(" : ");
				write(entry.getValue(), indentation + "\t");

				ctr += 1;
			}

			writer.write("}");
		}
		else if (obj instanceof DataGrid) {
			// A grid is written as the list of its rows, which then recurse through the list and
			// map branches.
			write(((DataGrid)obj).getRows(), indentation);
		}
		else {
			writer.write(encode(obj.toString()));
		}
	}

	@Override
	public void writeNoData(CellGroup cellGroup) throws Exception {
	}
}
