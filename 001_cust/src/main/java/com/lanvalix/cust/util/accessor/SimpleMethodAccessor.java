/*
 * Reads a property through a no-argument getter invoked by reflection, and takes the property name
 * from the method name. The constructor checks the method and the name and makes the method
 * accessible. deriveMutable can later search the class chain for a matching setter and return a
 * writable accessor built from the pair.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.io.OperationContext;

import java.lang.reflect.Method;

public class SimpleMethodAccessor<K,T> implements Accessor<K,T> {
	
	protected Method getterMethod;
	protected String attrName;
	
	/**
	 * Returns the method name from its first uppercase letter on: "getFirstName" gives
	 * "FirstName", while "size" gives null, which the constructor rejects.
	 */
	private static String getAttributeName ( Method method ) {
		String name = method.getName();
		
		for ( int index = 0; index < name.length(); index++ ) {
			char ch = name.charAt(index);
			if ( Character.isUpperCase(ch) ) {
				return name.substring(index);
			}
		}
		
		return null;
	}
	
	public SimpleMethodAccessor ( Method method ) {
		this ( method, getAttributeName(method) );
	}
	
	/**
	 * Both exceptions extend NullPointerException, so code catching NullPointerException also
	 * catches them.
	 */
	public static class MissingAttributeNameException extends NullPointerException {

		private static final long serialVersionUID = 1L;

		public MissingAttributeNameException() {
			super();
		}

		public MissingAttributeNameException(String s) {
			super(s);
		}
		
		
	}
	
	public static class MissingMethodException extends NullPointerException {

		private static final long serialVersionUID = 1L;

		public MissingMethodException() {
			super();
		}

		public MissingMethodException(String s) {
			super(s);
		}
	}
	
	public SimpleMethodAccessor ( Method method, String attributeName ) {
		
		// The method is checked first, so a null method is reported with the attribute name
		// instead of failing in method.toString().
		if ( method == null ) {
			throw new MissingMethodException("attributeName: " + attributeName);
		}
		
		if ( attributeName == null ) {
			throw new MissingAttributeNameException("method: " + method.toString());
		}
		
		this.attrName = attributeName;
		this.getterMethod = method;
		
		if ( method.getParameterTypes().length != 0 ) {
			throw new IllegalArgumentException ( "this class only interacts with methods with no parameters (" +method.toString()+")");
		}
		
		if ( ! method.isAccessible() ) {
			method.setAccessible(true);
		}
	}

	@Override
	public int hashCode() {
		return getterMethod.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only the getter is compared, so a mutable subclass instance equals a plain accessor that
		// has the same getter.
		if ( ! (obj instanceof SimpleMethodAccessor) ) {
			return false;
		}
		
		SimpleMethodAccessor other = (SimpleMethodAccessor)obj;
		
		return getterMethod.equals(other.getterMethod);
	}
	
	@SuppressWarnings("unchecked")
	public Class<T> getReturnType() {
		return (Class<T>) getterMethod.getReturnType();
	}

	@SuppressWarnings("unchecked")
	public T getValue ( K container, OperationContext context ) throws Exception {
		// An exception thrown by the getter arrives wrapped in InvocationTargetException.
		return (T) getterMethod.invoke(container);
	}
	
	public String toString() {
		return "SimpleMethodAccessor[ " + getterMethod.getDeclaringClass().getName()+"."+getterMethod.getName() + "]";
	}

	public Method getGetterMethod() {
		return getterMethod;
	}

	@Override
	public String getName() {
		return attrName;
	}


	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getValueType() {
		return (Class<T>)getterMethod.getReturnType();
	}


	@SuppressWarnings("unchecked")
	@Override
	public Class<K> getContainerType() {
		return (Class<K>) getterMethod.getDeclaringClass();
	}
	
	/**
	 * Looks for "set" plus attrName taking exactly the getter's return type. The search runs from
	 * the declaring class up through its superclasses and includes non-public methods.
	 * getDeclaredMethod throws instead of returning null, so the catch moves on to the next class,
	 * and null means no class matched.
	 */
	public SimpleMethodMutableAccessor deriveMutable() {
		String methodName = "set" + attrName;
		
		for ( Class<?> t = getterMethod.getDeclaringClass(); t != null; t = t.getSuperclass() ) {
			try {
				Method setterMethod = t.getDeclaredMethod ( methodName, getterMethod.getReturnType() );
				
				if ( setterMethod == null ) {
					continue;
				} else {
					return new SimpleMethodMutableAccessor<>(getterMethod, setterMethod);
				}
			} catch ( NoSuchMethodException | SecurityException e ) {
			}
		}
		
		return null;
	}
	
}
