/*
 * Checks a dependency resource both ways it is used. Rendered inline into a page head, the file
 * extension chooses a script or style tag, and Base64 gzip content is unpacked first. Written out
 * as a file into a temporary folder, a repeat write of the same content passes, while a write of
 * different content under the same name throws and leaves the first file as it was.
 */
package com.lanvalix.cust.io.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.Base64;
import com.lanvalix.cust.io.Gzip;
import com.lanvalix.cust.io.StringDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scripts and styles a page depends on.
 */
public class DependencyResourceTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the a.js written here
     * never meets a file left from another run.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * The file type picks the tag; packed data is unpacked; a file is written once and never overwritten.
     */
    @Test
    public void tagsDataAndFiles() throws Exception {
        String js = "var a = 1;";
        // The content is gzip-compressed and Base64-encoded, and the expected script tag below
        // holds the plain text, so the resource must unpack it before rendering.
        DependencyResource packed = new DependencyResource("a.js",
                Base64.encode(Gzip.compress(js.getBytes(StandardCharsets.UTF_8))));
        assertEquals("<script>var a = 1;</script>", packed.getHtml());
        assertEquals("<style>p {}</style>",
                new DependencyResource(new StringDataSource("b.css", "p {}", "UTF-8")).getHtml());
        // A .txt name has no tag to go in, so rendering it must throw.
        try {
            new DependencyResource(new StringDataSource("c.txt", "x", "UTF-8")).getHtml();
            fail("a text file was put in a page's head");
        } catch (RuntimeException expected) {
            // unsupported
        }

        File dir = m_folder.getRoot();
        packed.writeFile(dir);
        // Writing the same resource a second time must not throw, because the content on disk
        // already matches.
        packed.writeFile(dir);
        assertEquals(js, new String(Files.readAllBytes(new File(dir, "a.js").toPath()), StandardCharsets.UTF_8));
        try {
            // Same file name but different content: this write has to be refused.
            new DependencyResource(new StringDataSource("a.js", "var b;", "UTF-8")).writeFile(dir);
            fail("a different a.js was overwritten");
        } catch (RuntimeException expected) {
            // kept
        }
        // Read again after the refused write to prove the first content was not replaced.
        assertEquals(js, new String(Files.readAllBytes(new File(dir, "a.js").toPath()), StandardCharsets.UTF_8));
    }
}
