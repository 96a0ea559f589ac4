/*
 * Describes one step of a reflective call chain as a method name plus a params string; realize
 * resolves it against a caller class and caches the found Method and its return type for the
 * getters. Equality compares name, params and the cached resolution, while hashing uses only the
 * name(params) text.
 */
package com.lanvalix.cust.reflect;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Encapsulates an instruction to execute a Method during
 * reflection.
 * 
 */
public class MethodChainElement
{
	protected final String methodName;
	protected final String params;
	/**
	 * Stays null until a realize call succeeds.
	 */
	protected Class returnType;
	protected Method method;
	
	public MethodChainElement(String methodName, String params) 
	{
		this.methodName = methodName;
		this.params = params;
	}
	
	public Class getReturnType()
	{
		return returnType;
	}
	
	public Method getMethod()
	{
		return method;
	}
	
	@Override
	public int hashCode() 
	{
		// Equal elements share methodName and params, so hashing their name(params) text keeps
		// hashCode consistent with equals.
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof MethodChainElement))
			return false;
		MethodChainElement other = (MethodChainElement) obj;
		if (!Objects.equals(returnType, other.returnType))
			return false;
		if (!Objects.equals(method, other.method))
			return false;
		if (!Objects.equals(methodName, other.methodName))
			return false;
		if (!Objects.equals(params, other.params))
			return false;
		return true;
	}
	
	@Override
	public String toString() 
	{
		return methodName +"("+params +")";
	}
	
	public Class realize(Class callerType)
	{
		Class retval;
		try {
			// Looks up only a public method with no parameters; params plays no part in the
			// lookup.
			method = callerType.getMethod(methodName);
			retval = returnType = method.getReturnType();
		} catch (NoSuchMethodException | SecurityException e) 
		{
			// The cached method and returnType keep whatever values they had before.
			retval = null;
		}
		
		return retval;
	}
}
