/*
 * Reads a property through an inherited getter but writes it through a separate setter that
 * receives the referenced object's getOid() String, so the reference is stored as its identifier.
 * The constructor checks the getter's return type up front, so setValue can call the cached getOid
 * method without further checks.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.util.ReflectionUtils;

import java.lang.reflect.Method;

public class SimpleMethodReferenceMutableAccessor <T,K> extends SimpleMethodAccessor<T,K> implements MutableAccessor<T,K> {
	Method setterMethod;
	Method getOidMethod;
	
	public SimpleMethodReferenceMutableAccessor ( Method getterMethod, Method setterMethod ) {
		// The second super argument drops the first and last three characters of the setter name,
		// so setCustomerOid yields Customer.
		super(getterMethod, setterMethod.getName().substring(3,setterMethod.getName().length()-3));
		
		this.setterMethod = setterMethod;
		
		if ( ! setterMethod.isAccessible() ) {
			setterMethod.setAccessible(true);
		}
		
		// We need to verify that the return type implements getOid, which returns a String
		Class<?> returnType = getterMethod.getReturnType();
		
		getOidMethod = ReflectionUtils.getMethod(returnType, "getOid", (Class<?>[])null);
		
		// A missing or non-String getOid fails construction with a NullPointerException instead of
		// failing at the first setValue.
		if ( getOidMethod == null ) {
			throw new NullPointerException ( "The type " + returnType.getCanonicalName() + " needs to implement the method getOid()." );
		}
		
		if ( ! getOidMethod.getReturnType().equals(String.class)) {
			throw new NullPointerException ( "the type " + returnType.getCanonicalName() + " implements getOid(), but it doesn't return a String.");
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public Class<T> getBeanType() {
		// Returns the getter's return type, which is the referenced bean and not the container.
		return (Class<T>) getterMethod.getReturnType();
	}
	
	public void setValue ( T container, K value , OperationContext context ) throws Exception {
		// A null value stores null without invoking getOid.
		Object oid = value == null ? null : getOidMethod.invoke(value);
		setterMethod.invoke(container, oid);
		
	}
	
	public Method getSetterMethod() {
		return setterMethod;
	}	
	
	@Override
	public String toString() {
		return "SimpleMethodReferenceMutableAccessor[ " + getterMethod.getDeclaringClass().getName()+"."+getterMethod.getName() +
					" and " + setterMethod.getDeclaringClass().getName() + "." + setterMethod.getName() + "]";
	}
}
