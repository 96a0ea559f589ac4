/*
 * Opens an HTTP connection, reads the whole body as text and keeps it with the status code, status
 * message and connection. A body from the input stream is marked as a success. If that read fails,
 * the error stream is read and the response is flagged as an error, so callers check isError()
 * instead of catching an exception for an HTTP failure status.
 */
package com.lanvalix.cust.integration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class HttpResponse {
	protected String result;
	protected boolean isError;
	protected int responseCode;
	protected String responseMessage;
	protected HttpURLConnection source;
	
	/**
	 * The connection must be an HttpURLConnection or the cast throws; the finally block
	 * disconnects it before the response reaches the caller.
	 */
	public static HttpResponse get(URLConnection connection) throws IOException {
		 HttpURLConnection hConnection = (HttpURLConnection)connection;

		 hConnection.connect();
		
		try (InputStream in = hConnection.getInputStream()) {
			return new HttpResponse(read(in), false, hConnection.getResponseCode(), hConnection.getResponseMessage(), hConnection);
		} catch (IOException | RuntimeException e) {
			try (InputStream in = hConnection.getErrorStream()) {
				return new HttpResponse(read(in), true, hConnection.getResponseCode(), hConnection.getResponseMessage(), hConnection);
			} catch (IOException | RuntimeException ignored) {
				throw e;
			}
		} finally {
			hConnection.disconnect();
		}
	}
	private static String read(InputStream in) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {         
			IOUtils.copy(in, out);
			
			// Bytes are always decoded as UTF-8, whatever charset the server declares.
			return new String(out.toByteArray(), "UTF-8"); 
		}
	}
  
	public HttpResponse(String result, boolean error, int responseCode, String responseMessage, HttpURLConnection source) {
		this.result = result;
		this.responseCode = responseCode;
		this.isError = error;
		this.responseMessage = responseMessage;
		this.source = source;
	}
	

	public int getResponseCode() {
		return responseCode;
	}
	public String getResponse() {
		return result;
	}
	public String getResponseMessage() {
		return responseMessage;
	}
	public boolean isError() {
		return isError;
	}
	@Override
	public String toString() {
		// A success gives only the body; an error gives, for example, "RESPONSE: 404 (Not Found)
		// from <url>: <body>".
		if (!isError)
			return result;
		
		return new StringBuilder("RESPONSE: ").append(responseCode).append(" (").append(responseMessage).append(") from ").append(source.getURL().toString()).append(": ").append(result).toString();
	}
}
