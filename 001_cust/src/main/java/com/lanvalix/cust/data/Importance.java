/*
 * Three-level scale whose ordinal order follows the declaration sequence below.
 */
package com.lanvalix.cust.data;

public enum Importance
{
	REQUIRED,
	RECOMMENDED,
	OPTIONAL;
}
