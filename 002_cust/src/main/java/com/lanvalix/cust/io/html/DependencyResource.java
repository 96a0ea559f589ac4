package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.Base64;
import com.lanvalix.cust.io.Gzip;
import com.lanvalix.cust.io.StringDataSource;
import com.lanvalix.cust.io.exporter.RowExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

import org.apache.commons.io.IOUtils;

/**
 * A file, such as a script or stylesheet, that an HTML page depends on.
 *
 */
public class DependencyResource {
    protected String m_filename;
    protected DataSource m_data;
    /**
     * Indicates whether we need to unzip and re-format this to get it back to its original form (Gzip and then Base64.)
     */
    protected boolean base64Encoded = false;

    /**
     *
     * @param data
     */
    public DependencyResource(DataSource data) {
        if (data == null) {
            throw new NullPointerException();
        }
        m_filename = data.getName();
        m_data = data;
    }

    /**
     * Uses the last path segment of the URL as the file name.
     *
     * @param data
     */
    public DependencyResource(URL data) {
        if (data == null) {
            throw new NullPointerException();
        }
        m_filename = data.toString();
        m_filename = m_filename.substring(m_filename.lastIndexOf('/') + 1);
        m_data = new URLDataSource(data);
    }

    /**
     * @param filename
     * @param base64CompressedData gzip-compressed, base64-encoded data, possibly split into several strings
     */
    public DependencyResource(String filename, String... base64CompressedData) {
        m_filename = filename;

        StringBuilder sb = new StringBuilder();
        base64Encoded = true;
        for (String s : base64CompressedData) {
            sb.append(s);
        }

        // decoded and decompressed in getData():
        m_data = new StringDataSource(sb.toString());
    }

    /**
     * @return A binary representation of this file.
     */
    public byte[] getData() {
        byte[] data;

        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
            try (InputStream in = m_data.getInputStream()) {
                IOUtils.copy(in, byteOut);
            }
            data = byteOut.toByteArray();

            // decompress the data:
            if (base64Encoded) {
                String str = new String(data, "ISO-8859-1");
                // base64 decode
                 data = Base64.decode(str);
                 // ungzip
                 data = Gzip.decompress(data);
            }

            return data;

        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return name without path information (e.g. "instatest.js")
     */
    public String getFilename() {
        return m_filename;
    }

    /**
     * @return The HTML representation of this dependency file. Only js and css files are supported.
     */
    public String getHtml() {
        try {
            String tagName;
            if (m_filename.toLowerCase().endsWith("js")) {
                tagName = "script";
            }
            else if (m_filename.toLowerCase().endsWith("css")) {
                tagName = "style";
            }
            else {
                throw new RuntimeException("Unsupported file: " + m_filename);
            }
            return "<" + tagName + ">" + new String(getData(), "UTF-8") + "</" + tagName + ">";
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Write this resource to an OutputStream.
     *
     * @param out
     * @throws IOException
     */
    public void write(OutputStream out) throws IOException {
        out.write(getData());
    }

    /**
     * For most use cases you will want to call {@link #getHtml()} and place this information inline.
     *
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void writeFile(File dir) throws FileNotFoundException, IOException {
        File file = new File(dir, m_filename);
        byte[] data = getData();
        if (file.exists()) {
            // if we created this file the contents must match:
            byte[] fileData = read(file);
            if (equals(fileData, data)) {
                return;
            }
            throw new RuntimeException("A file named " + "\"" + m_filename + "\"" + " already exists.");
        }
        if (!file.createNewFile()) {
           throw new RuntimeException("File.createNewFile() failed for " + m_filename);
        }
        try (FileOutputStream out = RowExporter.createFileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * @param array1 any array
     * @param array2 any array
     * @return whether each byte matches.
     */
    private boolean equals(byte[] array1, byte[] array2) {
        if (array1.length != array2.length) {
            return false;
        }

        for (int i=0; i< array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param file
     * @return the contents of the file
     * @throws FileNotFoundException
     * @throws IOException
     */
    private byte[] read(File file) throws FileNotFoundException, IOException {
        final byte[] chunk = new byte[4096];
        int read;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (FileInputStream in = new FileInputStream(file)) {
            while ((read = in.read(chunk, 0, chunk.length)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }
}
