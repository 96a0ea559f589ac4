package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.beans.School;

/**
 * Implemented by classes that hold a {@link School} instance.
 *
 */
public interface HasSchool {
	/**
	 * Return the {@link School} instance.
	 * 
	 * @return the school
	 */
	public School getSchool();
}
