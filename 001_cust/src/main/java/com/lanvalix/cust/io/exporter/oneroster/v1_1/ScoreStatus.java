/*
 * Pairs each score status with its export text; toString returns that text, and get maps it back
 * to a constant.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

public enum ScoreStatus {
	EXEMPT("exempt"), FULLY_GRADED("fully graded"), NOT_SUBMITTED("not submitted"), PARTIALLY_GRADED(
			"partially graded"), SUBMITTED("submitted");

	String m_name = null;

	private ScoreStatus(String value) {
		m_name = value;
	}

	/**
	 * Compares case-insensitively, so "Fully Graded" yields FULLY_GRADED; unmatched or null input
	 * returns null.
	 */
	public static ScoreStatus get(String name) {
		for (ScoreStatus l : values()) {
			if (l.m_name.equalsIgnoreCase(name))
				return l;
		}

		return null;
	}

	@Override
	public String toString() {
		return m_name;
	}
}
