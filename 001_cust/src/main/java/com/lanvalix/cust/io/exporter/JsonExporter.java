/*
 * Streams records as a JSON array of objects through a single writer. start writes the opening "["
 * once and tells writeCells and writeMap whether a comma is needed before the next object. close
 * also calls start, so an exporter that wrote nothing still produces "[\n" followed by "\n]".
 * Values are written by the recursive write method. It reads streams fully and Base64-encodes
 * bytes, writes null as an empty string, lists as arrays and maps as objects, and DataGrid through
 * its rows. Anything else is written as a quoted toString.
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

/**
 * Writes out table data as a JSON array.
 */
public class JsonExporter extends RowExporter {

    /**
     * Set by the first start call; it decides both the opening "[" and the comma before each later
     * object.
     */
    private boolean started = false;
    private Writer writer;

    /**
     * Constructs a new JsonExporter with the platform default character
     * encoding.
     *
     * @param out
     */
    public JsonExporter(final OutputStream out) {
        // No charset is given, so the platform default encoding is used.
        writer = new OutputStreamWriter(out);
    }

    /**
     * Constructs a new JsonExporter with an alternative character encoding.
     *
     * @param out
     * @param characterEncoding - e.g., UTF-8 or MacRoman.
     * @throws UnsupportedEncodingException
     */
    public JsonExporter(final OutputStream out, final String characterEncoding) throws UnsupportedEncodingException {
        writer = new OutputStreamWriter(out, characterEncoding);
    }

    @Override
    public void close() throws Exception {
        // Makes sure the opening bracket exists before the closing one, so output with no rows is
        // still a valid empty array.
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
    public void writeCells(final CellGroup group, final List<Cell<?>> row) throws Exception {
        // Start the array if we haven't already started it.
        if (!start()) {
            writer.write(",");
        }

        // Names are matched to cells by position; a row with more cells than names fails with an
        // index error.
        String[] columnNames = group.getColumnNames();
        writer.write("\n\t{");
        for (int index = 0; index < row.size(); index++) {
            if (index > 0) {
                writer.write(",");
            }
            writer.write("\n\t\t");
            // Keys go through write as well, so a name is quoted and escaped like any other
            // string.
            write(columnNames[index], "\t\t");
            writer.write(": ");
            write(row.get(index).getValue(), "\t\t");
        }
        writer.write("\n\t}");
    }

    /**
     * Writes one object per map, with entries in the map's own iteration order; non-string keys
     * become quoted toString values.
     */
    public void writeMap(Map data) throws Exception {
        // Start the array if we haven't already started it.
        if (!start()) {
            writer.write(",");
        }
        writer.write("\n\t{");
        int ctr = 0;
        for (Map.Entry entry : ((Set<Map.Entry>) data.entrySet())) {
            if (ctr > 0) {
                writer.write(",");
            }
            writer.write("\n\t\t");
            write(entry.getKey(), "\t\t");
            writer.write(": ");
            write(entry.getValue(), "\t\t");
            ctr++;
        }
        writer.write("\n\t}");
    }

    /**
     * Encode a java String into a quoted JSON string.
     *
     * @param s
     * @return the encoded string
     */
    protected String encode(final String s) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        // Escapes the characters listed in the cases and copies all others unchanged: a"b becomes
        // "a\"b" and a/b becomes "a\/b".
        for (int charIndex = 0; charIndex < s.length(); charIndex++) {
            char ch = s.charAt(charIndex);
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

            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Writes out the "[" character and sets a flag saying that it's been
     * written out.
     *
     * @return true if the "[" was just written out.
     * @throws IOException
     */
    protected boolean start() throws IOException {
        // Returns true only on the first call; each later call writes nothing and returns false.
        if (!started) {
            started = true;
            writer.write("[\n");
            return true;
        }
        return false;
    }

    protected void write(Object obj, final String indentation) throws IOException {
        if (obj instanceof InputStream) {
            // The whole stream is read into memory and then written like a byte array.
            byte[] array = IOUtils.toByteArray((InputStream) obj);
            write(array, indentation);
        } else if (obj instanceof byte[]) {
            byte[] array = (byte[]) obj;
            array = Base64.encode(array);
            // The Base64 bytes are turned into a String with the platform default charset and then
            // quoted.
            write(new String(array), indentation);
        } else if (obj == null) {
            // Null is written as the empty string "" rather than JSON null.
            writer.write("\"\"");
        } else if (obj instanceof List) {
            writer.write("[");
            List list = (List) obj;
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) {
                    writer.write(", ");
                }
                // Each list element goes on its own line, one tab deeper than its parent; nested
                // values carry that deeper indentation.
                writer.write("\n" + indentation + "\t");
                write(list.get(index), indentation + "\t");
            }
            writer.write("\n" + indentation + "]");
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            int ctr = 0;
            writer.write("{");
            // Map entries are written inline on one line, with keys passed through write and
            // therefore quoted.
            for (Map.Entry entry : ((Set<Map.Entry>) map.entrySet())) {
                if (ctr > 0) {
                    writer.write(", ");
                }
                write(entry.getKey(), indentation + "\t");
                writer.write(" : ");
                write(entry.getValue(), indentation + "\t");
                ctr++;
            }
            writer.write("}");
        } else if (obj instanceof DataGrid) {
            // The grid's rows are passed back through write, so they are written by whichever case
            // matches their type.
            write(((DataGrid) obj).getRows(), indentation);
        } else {
            // The fallback for any other value: its toString is escaped and quoted, so numbers and
            // booleans also appear as JSON strings.
            writer.write(encode(obj.toString()));
        }
    }

    /* (non-Javadoc)
     * @see com.lanvalix.cust.io.exporter.RowExporter#writeNoData(com.lanvalix.cust.io.exporter.RowExporter.CellGroup)
     */
    @Override
    public void writeNoData(final CellGroup cellGroup) throws Exception {
        // Groups without data are not written out.
    }

}
