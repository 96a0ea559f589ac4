package com.lanvalix.cust.tools;

import java.io.InputStream;

/**
 * Implemented by classes that hold an Input Format.
 *
 */
public interface HasInputFormat {
	/**
	 * Return the Input Format instance.
	 * 
	 * @return the inputFormat
	 */
	public InputStream getInputFormat();
}
