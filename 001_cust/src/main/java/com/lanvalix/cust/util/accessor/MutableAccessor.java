/*
 * Adds writing a value back into the container under the same context.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.io.OperationContext;

public interface MutableAccessor<K,T> extends Accessor<K,T> {
	
	public void setValue (K container, T value, OperationContext context) throws Exception;
}
