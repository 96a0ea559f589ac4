package com.lanvalix.cust.integration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * A wrapper for HTTP responses.
 */
public class HttpResponse {

    /**
     * Read the contents of a URL into a String.
     *
     * @param connection a URLConnection
     * @return a new HttpResponse instance
     * @throws IOException i/o exception
     */
    public static HttpResponse get(URLConnection connection) throws IOException {
        HttpURLConnection hConnection = (HttpURLConnection) connection;
        hConnection.connect();

        try {
            try (InputStream in = hConnection.getInputStream()) {
                return new HttpResponse(read(in), false, hConnection.getResponseCode(), hConnection.getResponseMessage(),
                        hConnection);
            }
        } catch (IOException | RuntimeException ex) {
            try {
                try (InputStream in = hConnection.getErrorStream()) {
                    return new HttpResponse(read(in), true, hConnection.getResponseCode(), hConnection.getResponseMessage(),
                            hConnection);
                }
            } catch (IOException | RuntimeException inner) {
                throw ex;
            }
        } finally {
            hConnection.disconnect();
        }
    }

    /**
     * Read an InputStream into a String.
     *
     * @param in an InputStream
     * @return the resulting String
     * @throws IOException i/o exception
     */
    private static String read(InputStream in) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            IOUtils.copy(in, out);
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    protected String result;
    protected boolean isError;
    protected int responseCode;
    protected String responseMessage;
    protected HttpURLConnection source;

    /**
     * Constructor.
     *
     * @param result a String
     * @param error a bool
     * @param responseCode an int
     * @param responseMessage a String
     * @param source a HttpURLConnection
     */
    public HttpResponse(String result, boolean error, int responseCode, String responseMessage, HttpURLConnection source) {
        this.result = result;
        this.responseCode = responseCode;
        this.isError = error;
        this.responseMessage = responseMessage;
        this.source = source;
    }

    /**
     * @return the Response Code as an int
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the response as a String
     */
    public String getResponse() {
        return result;
    }

    /**
     * @return a String
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @return a bool
     */
    public boolean isError() {
        return isError;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // If this isn't an error response.
        if (!isError) {
            return result;
        }

        return "RESPONSE: " + responseCode + " (" + responseMessage + ") from " + source.getURL().toString() + ": " + result;
    }
}
