package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.beans.Organization;

/**
 * Implemented by classes that hold an {@link Organization} instance.
 *
 */
public interface HasOrganization {
	/**
	 * Return the {@link Organization} instance.
	 * 
	 * @return the organization
	 */
	public Organization getOrganization();
}
