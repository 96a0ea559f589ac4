/*
 * Unchecked exception that carries only a message.
 */
package com.lanvalix.cust.util.scrambler;

public class MissingCharacterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MissingCharacterException(String msg) {
		super(msg);
	}
}
