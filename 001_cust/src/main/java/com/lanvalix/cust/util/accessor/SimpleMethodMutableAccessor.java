/*
 * Adds writing through a one-parameter setter; the getter, name and equality come from the
 * superclass.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.io.OperationContext;

import java.lang.reflect.Method;

public class SimpleMethodMutableAccessor<K,T> extends SimpleMethodAccessor<K,T> implements MutableAccessor<K,T> {
	
	protected Method setterMethod;
	
	/**
	 * The superclass validates the getter first, and the setter's parameter type is never compared
	 * with the getter's return type.
	 */
	public SimpleMethodMutableAccessor ( Method getterMethod, Method setterMethod ) {
		super(getterMethod);
		this.setterMethod = setterMethod;
		
		if ( setterMethod.getParameterTypes().length != 1 ) {
			throw new IllegalArgumentException ( "this class only interacts with setter methods with one parameter (" +setterMethod.toString()+")");
		}
		
		if ( ! setterMethod.isAccessible() ) {
			setterMethod.setAccessible(true);
		}
	}
	
	@Override
	public void setValue ( K container, T value , OperationContext context ) throws Exception {
		// A value that does not fit the setter's parameter makes invoke throw
		// IllegalArgumentException.
		setterMethod.invoke(container, value);
	}

	@Override
	public String toString() {
		return "SimpleMethodMutableAccessor[ " + getterMethod.getDeclaringClass().getName()+"."+getterMethod.getName() +
					" and " + setterMethod.getDeclaringClass().getName() + "." + setterMethod.getName() + "]";
	}
	
	public Method getSetterMethod() {
		return setterMethod;
	}	
}
