/*
 * Reads and writes one field of a container directly by reflection. The field's type and declaring
 * class serve as the value and container types.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.io.OperationContext;

import java.lang.reflect.Field;

public class SimpleFieldAccessor<K,T> implements MutableAccessor<K,T> {
	protected Field field;
	
	
	public SimpleFieldAccessor ( Field field ) {
		this.field = field;
		// Made accessible once at construction so that private fields can be read and written.
		this.field.setAccessible(true);
	}
	
	@Override
	public int hashCode() {
		return field.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality and hash code depend only on the field, whatever the type parameters.
		if ( ! (obj instanceof SimpleFieldAccessor) ) {
			return false;
		}
		
		SimpleFieldAccessor other = (SimpleFieldAccessor)obj;
		return field.equals(other.field);
	}
	
	@Override
	public String getName() {
		return field.getName();
	}
	
	@SuppressWarnings("unchecked")
	public T getValue ( K container, OperationContext context ) throws Exception {
		// Primitive field values come back boxed, and for a static field the container argument is
		// ignored.
		return (T)field.get(container);
	}
	
	public void setValue ( K container, T value, OperationContext context ) throws Exception {
		field.set(container,value);
		
	}
	
	public Field getField() {
		return field;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getValueType() {
		return (Class<T>)field.getType();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<K> getContainerType() {
		return (Class<K>)field.getDeclaringClass();
	}

}
