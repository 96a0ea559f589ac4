/*
 * Checks several io helpers by their outputs: Gzip round trips, XmlBuilder trees rendered as text,
 * DataSource implementations read back as bytes, and ResettingByteArrayInputStream rewinding
 * either when its data runs out or when it is closed. Each test builds its input in memory, except
 * the jar resource, which is the test's own compiled class.
 */
package com.lanvalix.cust.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * L18: io utilities: gzip, XML builder, data sources, resetting input streams.
 */
public class IoUtilitiesTest {

    @Test
    public void gzipRoundTrips() {
        // more than one 4096-byte block, and an empty array
        byte[] data = new byte[10_000];
        // A fixed seed gives the same bytes on every run; 10000 bytes fill two 4096-byte blocks
        // and part of a third.
        new Random(1).nextBytes(data);
        assertArrayEquals(data, Gzip.decompress(Gzip.compress(data)));
        assertArrayEquals(new byte[0], Gzip.decompress(Gzip.compress(new byte[0])));
        try {
            // decompress reports data that is not gzip as an unchecked RuntimeException.
            Gzip.decompress(data);
            fail();
        } catch (RuntimeException e) {
            // not gzip
        }
    }

    @Test
    public void buildsXml() throws Exception {
        XmlBuilder root = new XmlBuilder("school");
        // attribute returns the same builder and add returns the new child, so value sets the
        // student's text; the "&" in the attribute and the "<" and ">" in the text come out
        // escaped.
        XmlBuilder student = root.attribute("id", "s&1").add("student").value("Ann <B>");
        student.parent().add("empty");
        // Runs of whitespace are squeezed to single spaces so that indentation does not affect the
        // comparison.
        String xml = root.toXml(false, "UTF-8").replaceAll("\\s+", " ").trim();
        assertEquals("<school id=\"s&amp;1\"> <student>Ann &lt;B&gt;</student> <empty/> </school>", xml);
        // With the declaration requested and a null encoding, the header names ISO-8859-1.
        assertEquals(true, root.toXml(true, null).startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
        try {
            student.toXml(false, null);
            fail();
        } catch (RuntimeException e) {
            // only the root writes the document
        }
    }

    @Test
    public void copiesAnElementWithItsOwnText() throws Exception {
        // The parsed element has text before its children; copying it keeps the attribute, the
        // text and the order of the children.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<class room=\"4\">Art<student>Cy</student><student>Di</student></class>".getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        XmlBuilder root = new XmlBuilder("school");
        root.add(element);
        assertEquals("<school> <class room=\"4\"> Art <student>Cy</student> <student>Di</student> </class> </school>",
                root.toXml(false, "UTF-8").replaceAll("\\s+", " ").trim());
    }

    @Test
    public void dataSourcesGiveTheirBytes() throws Exception {
        // Encoded as ISO-8859-1, each accented character is a single byte; once the encoding is
        // set to null, the bytes read back decode as UTF-8.
        StringDataSource text = new StringDataSource("t", "\u00e9t\u00e9", "ISO-8859-1");
        try (InputStream in = text.getInputStream()) {
            assertArrayEquals("\u00e9t\u00e9".getBytes(StandardCharsets.ISO_8859_1), IOUtils.toByteArray(in));
        }
        text.setEncodingName(null);
        try (InputStream in = text.getInputStream()) {
            assertEquals("\u00e9t\u00e9", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        try (InputStream in = new ByteDataSource("b", new byte[] {1, 2}).getInputStream()) {
            assertArrayEquals(new byte[] {1, 2}, IOUtils.toByteArray(in));
        }
        // Reads the test's own class file as a resource next to the class; its four leading bytes,
        // assembled big-endian, must equal the class-file magic number.
        try (InputStream in = new JarResourceDataSource(IoUtilitiesTest.class, "IoUtilitiesTest.class").getInputStream()) {
            assertEquals(0xCAFEBABE, (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read());
        }
        try {
            text.getOutputStream();
            fail();
        } catch (UnsupportedOperationException e) {
            // read only
        }
    }

    @Test
    public void resettingStreamStartsOver() throws Exception {
        // With the second flag set, reading all 3 bytes rewinds the stream, so the next read gives
        // 1 again.
        ResettingByteArrayInputStream whenComplete = new ResettingByteArrayInputStream(new byte[] {1, 2, 3}, false, true);
        byte[] buffer = new byte[3];
        assertEquals(3, whenComplete.read(buffer));
        assertEquals(1, whenComplete.read());
        // With only the first flag set, the end of the data gives -1, and only close rewinds the
        // stream to its first byte.
        ResettingByteArrayInputStream atClose = new ResettingByteArrayInputStream(new byte[] {1, 2, 3}, true, false);
        assertEquals(2, atClose.skip(2));
        assertEquals(3, atClose.read());
        assertEquals(-1, atClose.read());
        atClose.close();
        assertEquals(1, atClose.read());
    }
}
