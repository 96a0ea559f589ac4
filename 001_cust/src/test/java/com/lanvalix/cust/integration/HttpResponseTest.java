/*
 * Starts a JDK HttpServer on the loopback address before each test, serving fixed JSON bodies at
 * two paths, and reads them back through HttpResponse.get. One test parses the body with
 * JSONObject and reads typed values through JSONField and its formats. The other checks an error
 * status and its text form, and checks that an IOException is thrown once the server is stopped.
 * The server is stopped after each test.
 */
package com.lanvalix.cust.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.io.format.ArrayFormat;
import com.lanvalix.cust.io.format.IntegerFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HTTP responses read from a server on this machine, and JSON fields read from them.
 */
public class HttpResponseTest {
    private HttpServer m_server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the bound port back.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The title holds a non-ASCII character, so reading it back checks the UTF-8 handling end
        // to end.
        serve("/assignment", 200, "{ \"id\": 5699937, \"title\": \"Caf\u00e9 quiz\", \"published\": 1,"
                + " \"assignees\": [\"12345\", \"4567\"] }");
        serve("/missing", 404, "{\"error\": \"no such assignment\"}");
        m_server.start();
    }

    @After
    public void stopServer() {
        m_server.stop(0);
    }

    private void serve(String path, int code, String body) {
        // Each context answers every request with the same status and body, sent as UTF-8.
        m_server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length given is the byte count, not the character count: the accented character
            // takes two bytes in UTF-8.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private URL url(String path) throws IOException {
        // Uses the numeric loopback address and the port the server actually bound.
        return new URL("http", "127.0.0.1", m_server.getAddress().getPort(), path);
    }

    /**
     * L4: a JSON answer is read over HTTP and its fields come out typed.
     */
    @Test
    public void readsJsonFieldsFromAResponse() throws Exception {
        HttpResponse response = HttpResponse.get(url("/assignment").openConnection());
        assertFalse(response.isError());
        assertEquals(200, response.getResponseCode());

        JSONObject json = JSONObject.parseObject(new StringReader(response.getResponse()));
        // IntegerFormat yields an Integer from the JSON number, BooleanIntegerFormat reads 1 as
        // true, and ArrayFormat turns each string in the list into an Integer.
        assertEquals(Integer.valueOf(5699937), new JSONField<Integer>("id", IntegerFormat.GLOBAL).get(json));
        assertEquals("Caf\u00e9 quiz", new JSONField<String>("title").get(json));
        assertEquals(Boolean.TRUE, new JSONField<Boolean>("published", BooleanIntegerFormat.GLOBAL).get(json));
        assertArrayEquals(new Integer[] {12345, 4567}, new JSONField<Integer[]>("assignees",
                new ArrayFormat<Integer>(Integer.class, IntegerFormat.GLOBAL)).get(json));
        // A field that is absent from the object gives null.
        assertEquals(null, new JSONField<String>("absent", IntegerFormat.GLOBAL).get(json));
    }

    /**
     * An error status keeps the server's body and says where it came from; a server that is gone throws.
     */
    @Test
    public void errorResponses() throws Exception {
        HttpResponse response = HttpResponse.get(url("/missing").openConnection());
        assertTrue(response.isError());
        assertEquals(404, response.getResponseCode());
        assertEquals("{\"error\": \"no such assignment\"}", response.getResponse());
        // toString shows the status code, its reason phrase, the URL and the body.
        assertEquals("RESPONSE: 404 (Not Found) from " + url("/missing") + ": {\"error\": \"no such assignment\"}",
                response.toString());

        URL gone = url("/assignment");
        // Stopping the server before the request makes the connection fail, so get throws an
        // IOException instead of giving a response.
        m_server.stop(0);
        try {
            HttpResponse.get(gone.openConnection());
            fail("a stopped server gave a response");
        } catch (IOException expected) {
            // connection refused
        }
    }
}
