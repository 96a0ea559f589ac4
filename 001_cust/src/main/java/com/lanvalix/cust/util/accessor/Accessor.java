/*
 * Reads a named, typed value out of a container object under an operation context, and reports the
 * container and value classes.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.io.OperationContext;

public interface Accessor<K,T> {
	
	public T getValue ( K container, OperationContext context ) throws Exception;
	public String getName();
	public Class<T> getValueType();
	public Class<K> getContainerType();
}
