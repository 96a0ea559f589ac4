/*
 * Generates source for a subclass or implementation of a given type whose overridden methods
 * return values stored by method name, then has a concrete subclass compile that source, caching
 * the compiled class for each input class. mock goes through getMockableClass to find or create
 * that class and instantiates it with its no-argument constructor. The generated class keeps a
 * name-to-value map behind public getMockValue and setMockValue methods, which the static helpers
 * of the same names call reflectively on any object, and which isMockable checks for. Each
 * override returns a stored value first, then forwards to an optional delegate, then falls back to
 * inherited code or throws.
 */
package com.lanvalix.cust.data;

import com.lanvalix.cust.io.IndentedPrintStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generates mock classes (or rather mockable classes) from classes that are difficult to use in unit
 * tests but which could be subclassed with dummy/fake/mock implementations of the details.
 * 
 * 
 */
@SuppressWarnings({"rawtypes", "unused"})
abstract public class Mockster
{
	// Finds the public setMockValue(String,Object) that generated classes declare and calls it
	// reflectively; the result is the value previously stored under fieldName, or null. An object
	// lacking the method gets an IllegalArgumentException, and an exception thrown inside the call
	// comes back wrapped in a RuntimeException.
	public static Object/*previous value*/ setMockValue(Object mockableObject,String fieldName,Object value)
	{
		Method setMethod = null;
		try
		{
			setMethod = mockableObject.getClass().getMethod("setMockValue", String.class,Object.class);
		}
		catch(NoSuchMethodException ex)
		{
			throw new IllegalArgumentException("This object does not appear to have passed through the Mockster.mock(..) method.");
		}
		catch(SecurityException ex)
		{
			throw new RuntimeException(ex);
		}
		try
		{
			return setMethod.invoke(mockableObject, fieldName, value);
		}
		catch (IllegalAccessException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (IllegalArgumentException ex)
		{
			// Rethrown as is, so an argument mismatch keeps its own type instead of being wrapped.
			throw ex;
		}
		catch (InvocationTargetException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// Reflective counterpart of setMockValue: returns what is stored under fieldName, which in a
	// generated class is the value its override of the method with that name returns, or null if
	// nothing was set.
	public static Object getMockValue(Object mockableObject,String fieldName)
	{
		Method getMethod = null;
		try
		{
			getMethod = mockableObject.getClass().getMethod("getMockValue", String.class);
		}
		catch(NoSuchMethodException ex)
		{
			throw new IllegalArgumentException("This object does not appear to have passed through the Mockster.mock(..) method.");
		}
		catch(SecurityException ex)
		{
			throw new RuntimeException(ex);
		}
		try
		{
			return getMethod.invoke(mockableObject, fieldName);
		}
		catch (IllegalAccessException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (IllegalArgumentException ex)
		{
			throw ex;
		}
		catch (InvocationTargetException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// True only when both accessors are public on the class, declared or inherited, which is how
	// getMockableClass recognises a type that needs no generation.
	public static boolean isMockable(Class clazz)
	{
		try
		{
			clazz.getMethod("getMockValue", String.class);
			clazz.getMethod("setMockValue", String.class, Object.class);
			return true;
		}
		catch (NoSuchMethodException ex)
		{
			return false;
		}
		catch (SecurityException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// Input class to its compiled generated class; the size at generation time also becomes the
	// name suffix, so the first generated class ends in Mockable0, the second in Mockable1.
	Map<Class, Class/*mockable*/> realClassToMockableClass = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T mock(Class<T> clazz) throws Exception 
	{
		Class mockClass = getMockableClass(clazz);
		// Relies on the public no-argument constructor each generated class declares; an input
		// that was already mockable must supply its own.
		T mock = (T) mockClass.newInstance();
		return mock;
	}

	protected Class getMockableClass(Class clazz) throws Exception
	{
		Class mockable = null;
		// An already mockable class is used directly and never cached.
		if(isMockable(clazz))
			mockable = clazz;
		else
			mockable = realClassToMockableClass.get(clazz);
		if(mockable==null)
		{
			mockable = createMockableClass(clazz);
			// Stored only after compilation succeeds, so an exception leaves no entry and a later
			// call tries again.
			realClassToMockableClass.put(clazz, mockable);
		}
		return mockable;
	}

	protected Class createMockableClass(Class clazz) throws Exception 
	{
		SourceCode javaSource = writeMockableSource(clazz);
		return compileSourceCode(javaSource);
	}

	// Subclasses turn the source into a loaded class, compiling the body under the package and
	// simple name the SourceCode carries.
	protected abstract Class compileSourceCode(SourceCode javaSource) throws Exception ;

	
	// Holds the generated source together with the package and simple name of the class it
	// declares.
	public static class SourceCode
	{
		public SourceCode(String packageName, String simpleClassName, String body)
		{
			super();
			this.packageName = packageName;
			this.simpleClassName = simpleClassName;
			this.body = body;
		}
		String packageName;
		String simpleClassName;
		String body;
		public String getPackageName() {
			return packageName;
		}
		public String getSimpleName() {
			return simpleClassName;
		}
		public String getBody() {
			return body;
		}
	}
	
	/**
	 * Write the java source code for the given class.
	 * @param clazz the class to generate a mockable subclass for
	 * @return the generated source code
	 */
	protected SourceCode  writeMockableSource(Class clazz)
	{
		/*
		 * Prohibit classes that shouldn't be mocked
		 */
		if( (clazz.getModifiers() & Modifier.FINAL) > 0)
			throw new IllegalArgumentException("Illegal attempt to mock a final class ("+clazz.getName()+").");
		if( clazz.isPrimitive())
			throw new IllegalArgumentException("Illegal attempt to mock a primitive class ("+clazz.getName()+").");
		if( clazz.isEnum())
			throw new IllegalArgumentException("Illegal attempt to mock an enum ("+clazz.getName()+").");

		//The package name
		String packageName = clazz.getName();
		// Keeps everything before the last dot, so com.a.Foo gives com.a, and a nested
		// com.a.Outer$Inner also gives com.a.
		packageName = packageName.substring(0,packageName.lastIndexOf('.'));
		

		try
		{
			String encoding = "UTF-8";
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) 
			{
				String className;
				try (IndentedPrintStream ps = new IndentedPrintStream(baos, true, encoding);)
				{
					//the package declaration
					ps.println("package "+packageName+";");
					ps.println();
					//
					// Create the Java class
					//
					className = clazz.getSimpleName()+"Mockable"+realClassToMockableClass.size();
					if(clazz.isInterface())
						ps.println("public class "+className+" implements "+toString(clazz)+" {");
					else
						ps.println("public class "+className+" extends "+toString(clazz)+" {");
					ps.pushIndentation();
		
					ps.println();
					// Backs getMockValue and setMockValue; keys are method names, so overloads
					// sharing a name share one stored value.
					ps.println("private java.util.Map<String, Object> map = new java.util.HashMap<>();");
					ps.println("private "+toString(clazz)+" delegate;");

					ps.println();
					ps.println("public "+className + "("+toString(clazz)+" delegate"+") {");
					// Both generated constructors make the same super call with placeholder
					// arguments, since they have no real values to pass.
					ps.println("\t"+getSuperConstructor(clazz)+";");
					ps.println("\tthis.delegate = delegate;");
					ps.println("}");

					ps.println();
					ps.println("public "+className + "() {");
					ps.println("\t"+getSuperConstructor(clazz)+";");
					ps.println("}");
					
					// Re-declares each other public constructor with parameters arg0, arg1 and so
					// on passed straight to super; the no-argument and single clazz-parameter ones
					// are skipped because the two constructors above already have those
					// signatures.
					for(Constructor constructor : clazz.getConstructors())
					{
						Class[] parameters = constructor.getParameterTypes();
						boolean noArgsConstructor = parameters.length == 0;
						boolean cloneConstructor = parameters.length == 1 && constructor.getParameterTypes()[0] == clazz;
						if(noArgsConstructor || cloneConstructor)
							continue;
						ps.println();
						ps.println("public "+className+"(");
						String args = "";
						for(int na=0;na<parameters.length;na++)
						{
							ps.print("\t\t\t"+toString(parameters[na])+" "+"arg"+na);
							args += "arg"+na;
							if(na!=parameters.length-1)
							{
								ps.println(",");
								args+=", ";
							}
							else
								ps.println();
						}
						ps.println("\t\t\t) {");
						ps.println("\tsuper("+args+");");
						ps.println("}");
					}

					ps.println();
					ps.println("public Object getMockValue(String name) {");
					ps.println("\treturn map.get(name);");
					ps.println("}");


					ps.println();
					ps.println("public Object setMockValue(String name,Object value) {");
					ps.println("\treturn map.put(name, value);");
					ps.println("}");


					Collection<Method> methods = getMethods(clazz);
					for(Method method:methods)
					{
						//
						// Write the method declaration
						//
						Class returnType = method.getReturnType();
						/*
						 * Convert primitive types to nonprimitive types because we want the returned value
						 * to be nullable.
						 */
						Class nullableReturnType = returnType.isPrimitive() ? getPrimitiveType(returnType) : returnType;
						ps.println("@Override");
						Class[] parameters = method.getParameterTypes();
						// The declaration keeps the original return type; only the local value
						// variable uses the wrapper. Types come from erased Class objects, so
						// generic signatures are written in raw form.
						String methodDecl = "public "+toString(returnType)+" "+method.getName()+"(";
						if(parameters.length==0)
							methodDecl+=")";
						ps.println(methodDecl);
						for(int na=0;na<parameters.length;na++)
						{
							String methodParam = "\t\t\t"+toString(parameters[na])+" "+"arg"+na;
							if(na!=parameters.length-1)
								methodParam+=",";
							else
								methodParam+=")";
							ps.println(methodParam);
						}
						Class[] exceptionTypes = method.getExceptionTypes();
						if(exceptionTypes.length>0)
						{
							String throwsDecl = "\t\tthrows ";
							for(int na=0;na<exceptionTypes.length;na++)
							{
								if(na!=0)
									throwsDecl+=", ";
								throwsDecl+=toString(exceptionTypes[na]);
							}
							ps.println(throwsDecl);
						}
	
						ps.println("{");
						ps.pushIndentation();
						// For int size() this emits java.lang.Integer value =
						// (java.lang.Integer)map.get("size"); a null means nothing was set, and a
						// non-null wrapper is unboxed on return.
						ps.println(toString(nullableReturnType)+" value = ("+toString(nullableReturnType)+")map.get(\""+method.getName()+"\");");
						ps.println("if(value!=null)");
						ps.println("\treturn value;");
						/*
						 * Build the list of parameters that we need to pass to the delegate call.
						 */
						String argumentList = "(";
						for(int na=0;na<parameters.length;na++)
						{
							/*
							 * Simple case with no special handling required - just pass the incoming parameter
							 */
							argumentList+="arg"+na;
							if(na!=parameters.length-1)
								argumentList+=", ";
						}
						argumentList+=")";
	
						// Only public methods are forwarded to the delegate; protected ones go
						// straight to the fallback below.
						if(Modifier.isPublic(method.getModifiers()))
						{
							ps.println("if(delegate!=null)");
							ps.println("\treturn delegate."+method.getName()+argumentList+";");
						}
						// An abstract method has no inherited code to call; a non-abstract
						// interface method reaching this point is a default method, called through
						// the Interface.super form.
						if(Modifier.isAbstract(method.getModifiers()))
							ps.println("throw new UnsupportedOperationException(\""+method.getName()+"\");");
						else if(clazz.isInterface())
							ps.println("return "+toString(clazz)+".super."+method.getName()+argumentList+";");
						else
							ps.println("return super."+method.getName()+argumentList+";");
						ps.popIndentation();
						ps.println("}");
					}
					// Close the java class
					ps.popIndentation();
					ps.println("}");
				}
				// Decoded with the encoding the stream wrote, so non-ASCII characters in names
				// round-trip.
				String body = new String(baos.toByteArray(),encoding);
				return new SourceCode(packageName,className,body);
			}
		}
		catch(IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// Builds the super call used by the delegate and no-argument constructors. An interface
	// declares no constructors, which yields super() on Object. Otherwise the first public or
	// protected declared constructor found is chosen, so one must exist; a (int, String)
	// constructor gives super(0, (java.lang.String)null), the casts keeping overloads apart.
	protected String getSuperConstructor(Class clazz)
	{
		Constructor[] constructors = clazz.getDeclaredConstructors();
		if(constructors.length==0)
			return "super()";
		else
		{
			Constructor superConstructor = null;
			for(int na =0;na<constructors.length && superConstructor==null;na++)
			{
				if(Modifier.isPublic(constructors[na].getModifiers()) || Modifier.isProtected(constructors[na].getModifiers()))
					superConstructor = constructors[na];
			}
			String superCall = "super(";
			Class[] parameterTypes = superConstructor.getParameterTypes();
			for(int na=0;na<parameterTypes.length;na++)
			{
				if(na!=0)
					superCall+=", ";
				if(parameterTypes[na].isPrimitive())
					superCall+=getPrimitiveValue(parameterTypes[na]);
				else
					superCall+="("+toString(parameterTypes[na])+")null";
			}
			superCall+=")";
			return superCall;
		}
	}

	// Walks from clazz up through its superclasses, but not superinterfaces, so an interface
	// contributes only its own declared methods. Kept are public or protected, non-static,
	// non-final, non-bridge methods with a non-void return, since a void method has no value to
	// take from the map.
	protected Collection<Method> getMethods(Class clazz) 
	{
		List<Method> list = new ArrayList<Method>();
		while(clazz!=null)
		{
			for(Method method : clazz.getDeclaredMethods())
			{
				int m = method.getModifiers();
				boolean isStatic = (m&Modifier.STATIC)>0;
				boolean isFinal = (m&Modifier.FINAL)>0;
				boolean isPublic = (m&Modifier.PUBLIC)>0;
				boolean isProtected = (m&Modifier.PROTECTED)>0;
				boolean isVisible = isPublic || isProtected;
				boolean alter = isStatic || isFinal;
	
				if(isVisible && !alter && !method.isBridge())
				{
					Class returnType = method.getReturnType();
					if(Void.TYPE != returnType)//void foo(){} we don't want to override in any conceivable way
					{
						// A match needs equal name and parameter types, and the narrower return
						// type wins. Subclasses come first, so a covariant String get() is
						// collected before the superclass Object get(), which is then dropped.
						Method similarMethod = getSimilarMethod(list,method);
						if(similarMethod==null)
							list.add(method);
						else //an already collected method has the same name and parameter count
						{
							Class returnTypeOfExistingMethod = similarMethod.getReturnType();
							Class returnTypeOfFoundMethod = method.getReturnType();

							if(returnTypeOfExistingMethod.isAssignableFrom(returnTypeOfFoundMethod))
							{//Replace the existing method with the one having the narrower return type
								list.add(method);
								list.remove(similarMethod);
							}
							else if(returnTypeOfFoundMethod.isAssignableFrom(returnTypeOfExistingMethod))
							{//The existing method already has the narrower return type
								//Don't do anything
							}
							else
							{//Incompatible return types
								// Neither return type is assignable to the other, so one override
								// could not satisfy both.
								throw new IllegalStateException(method+" vs "+similarMethod);
							}
							
						}
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
		return list;
	}
	// Returns the first collected method with the same name and exactly equal parameter type
	// arrays, or null.
	private Method getSimilarMethod(List<Method> list, Method method) 
	{
		for(Method m:list)
		{
			if(m.getName().equals(method.getName()))
				if(Arrays.equals(m.getParameterTypes(), method.getParameterTypes()))
					return m;
		}
		return null;
	}
	// Placeholder literal of the given primitive type for a super-constructor argument, such as 0L
	// for long or false for boolean.
	private static String getPrimitiveValue(Class clazz)
	{
		if(int.class== clazz)
			return "0";
		else if(long.class== clazz)
			return "0L";
		else if(short.class== clazz)
			return "0";
		else if(double.class== clazz)
			return "0.0";
		else if(float.class== clazz)
			return "0.0f";
		else if(char.class== clazz)
			return "'?'";
		else if(boolean.class== clazz)
			return "false";
		else if(byte.class== clazz)
			return "(byte)0";
		else
			throw new IllegalArgumentException(clazz.getName()+" is not a primitive type");
		}

	// Wrapper class for a primitive so the generated value variable can hold null; void throws
	// here, but getMethods drops void methods beforehand.
	private static Class getPrimitiveType(Class clazz)
	{
		if(int.class== clazz)
			return Integer.class;
		else if(long.class== clazz)
			return Long.class;
		else if(short.class== clazz)
			return Short.class;
		else if(double.class== clazz)
			return Double.class;
		else if(float.class== clazz)
			return Float.class;
		else if(char.class== clazz)
			return Character.class;
		else if(boolean.class== clazz)
			return Boolean.class;
		else if(byte.class== clazz)
			return Byte.class;
		else
			throw new IllegalArgumentException(clazz.getName()+" is not a primitive type");
		}

	// Source form of a type name: arrays recurse on the component type, so int[][] stays int[][],
	// and dollar signs become dots, so com.a.Outer$Inner becomes com.a.Outer.Inner.
	@SuppressWarnings("rawtypes")
	private String/*component type of an array*/ toString(Class clazz)
	{
		if(clazz.isArray())
			return toString(clazz.getComponentType())+"[]";
		else
			return clazz.getName().replace('$', '.');
	}

}
