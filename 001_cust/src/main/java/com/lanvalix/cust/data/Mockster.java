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
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class is for creating mock objects, so to speak, such as Student
 * objects.
 * <p>
 * For example, you could do:
 * 
 * <pre>
 * Mockster mockster = //get a mockster implementation somewhere...
 * SisStudent mockStudent = mockster.mock(SisStudent.class);
 * Mockster.setMockValue(mockStudent, &quot;getOid&quot;, &quot;studentOid&quot;);
 * Mockster.setMockValue(mockStudent, &quot;getLocalId&quot;, &quot;studentLocalID&quot;);
 * Mockster.setMockValue(mockStudent, &quot;getYog&quot;, 2000);
 * </pre>
 * 
 * All methods on that object for which you called
 * Mockster.setMockValue(mock, name, value) will return that value. Other
 * method calls go to the delegate, if there is one, or else to the superclass.
 * <p>
 * The objects that <code>mock</code> returns are always very similar to their
 * source class. Slightly bulked up.
 * <p>
 * They support the following methods:
 * 
 * <pre>
 * public Object getMockValue( String methodName );
 * public Object setMockValue( String methodName, Object returnValue );
 * </pre>
 * 
 * For example, if you had:
 * 
 * <pre>
 * public Student Student( String name, Person person );
 * </pre>
 * 
 * then you could call...
 * 
 * <pre>
 * Mockster msm = //get a mockster implementation somewhere...
 * Student student = msm.mock( Student.class );
 * Person person = msm.mock( Person.class );
 * Mockster.setMockValue(student,&quot;getPerson&quot;,person);
 * Mockster.setMockValue(student,&quot;getName&quot;,&quot;Sample Name&quot;);
 * 
 * String name = (String) student.getName();
 * </pre>
 * 
 * and name would be equal to Sample Name.
 * 
 * @see StubBeanManager
 */
abstract public class Mockster
{
	/**
	 * Convenience method that sets the method's mock value in the supplied
	 * object.
	 * 
	 * @param mock
	 * @param methodName
	 * @param returnValue
	 * @throws IllegalArgumentException
	 */
	public static Object setMockValue(Object mock, String methodName, Object returnValue)
	{
		java.lang.reflect.Method setMock;
		try
		{
			// Only the runtime class is searched, and getMethod finds public methods only, so the
			// mock must be an instance of a generated class or of a class that already declares a
			// public setMockValue(String, Object). A null mock throws NullPointerException here.
			setMock = mock.getClass().getMethod("setMockValue", new Class[] { String.class, Object.class });
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("This object does not appear to have passed through the Mockster.mock(..) method.");
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}

		try
		{
			// Returns whatever the generated map.put returns: the value previously stored under
			// methodName, or null if there was none.
			return setMock.invoke(mock, new Object[] { methodName, returnValue });
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e)
		{
			// An argument mismatch from invoke is rethrown as it is, not wrapped.
			throw e;
		}
		catch (InvocationTargetException e)
		{
			// An exception thrown inside the mock's own setMockValue arrives here wrapped, with
			// the original as its cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Convenience method that return's the method's mock value from the
	 * supplied object.
	 * 
	 * @param mock
	 * @param methodName
	 * @return
	 */
	public static Object getMockValue(Object mock, String methodName)
	{
		java.lang.reflect.Method getMock;
		try
		{
			getMock = mock.getClass().getMethod("getMockValue", new Class[] { String.class });
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("This object does not appear to have passed through the Mockster.mock(..) method.");
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}

		try
		{
			return getMock.invoke(mock, new Object[] { methodName });
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param objectType
	 * @return
	 */
	public static boolean isMockable(Class objectType)
	{
		try
		{
			// Both accessors must be public and present; a class with only one of them counts as
			// not mockable and gets a generated subclass.
			objectType.getMethod("getMockValue", new Class[] { String.class });
			objectType.getMethod("setMockValue", new Class[] { String.class, Object.class });
			return true;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generated classes are cached per real class for this instance. The map is not synchronized.
	 * Its size also numbers the generated class names.
	 */
	Map<Class, Class> realClassToMockableClass = new HashMap();

	/**
	 * Pass in a class and then override the method that you want to 'return'
	 * values for. Relies on the existence of two methods with signatures
	 * getMockValue(String) and setMockValue(String,Object).
	 * 
	 * @param objectType
	 * @return
	 */
	public <T> T mock(Class<T> objectType) throws Exception
	{
		/*
		 * Get the mock class.
		 */
		Class<T> mockObjectType = getMockableClass(objectType);
		// Uses the generated no-arg constructor, so delegate stays null. Calls with no stored
		// value fall through to the superclass, or throw for abstract methods.
		T returnValue = mockObjectType.newInstance();
		return returnValue;
	}

	/**
	 * If the objectType is already mockable, then it just returns it. If not,
	 * then it looks at an internal cache to find the corresponding Mockable
	 * type. If not there, then it creates one using the writeMockableSource
	 * method.
	 * 
	 * @param objectType
	 * @return
	 */
	protected Class getMockableClass(Class objectType) throws Exception
	{
		Class mockableClass;

		// A class that is already mockable is returned as it is and never enters the cache.
		if (isMockable(objectType))
		{
			mockableClass = objectType;
		}
		else
		{
			mockableClass = realClassToMockableClass.get(objectType);
		}

		// If not found in cache, then create one.
		if (mockableClass == null)
		{
			// The cache is filled only after compilation succeeds, so a failed compile is retried
			// on the next call.
			mockableClass = createMockableClass(objectType);
			realClassToMockableClass.put(objectType, mockableClass);
		}

		return mockableClass;
	}

	/**
	 * @param objectType
	 * @return
	 */
	protected Class createMockableClass(Class objectType) throws Exception
	{
		SourceCode javaSource = writeMockableSource(objectType);
		return compileSourceCode(javaSource);
	}

	/**
	 * 
	 * @param javaSource the generated source code of the mockable class.
	 * @throws Exception
	 */
	protected abstract Class compileSourceCode(SourceCode javaSource) throws Exception;
	
	/**
	 * Bean for containing the java source code for the mockable object.
	 */
	public static class SourceCode
	{
		String packageName;
		String simpleClassName;
		String body;

		public SourceCode(String packageName, String simpleName, String body)
		{
			this.packageName = packageName;
			this.simpleClassName = simpleName;
			this.body = body;
		}

		public String getPackageName()
		{
			return packageName;
		}

		public String getSimpleName()
		{
			return simpleClassName;
		}

		public String getBody()
		{
			return body;
		}
	}

	/**
	 * @param objectType
	 */
	protected SourceCode writeMockableSource(Class objectType)
	{
		// Do some checks.
		if ((objectType.getModifiers() & Modifier.FINAL) > 0)
		{
			// A final class cannot be extended by the generated subclass.
			throw new IllegalArgumentException("Illegal attempt to mock a final class (" + objectType.getName() + ").");
		}

		if (objectType.isPrimitive())
		{
			throw new IllegalArgumentException("Illegal attempt to mock a primitive class (" + objectType.getName() + ").");
		}

		if (objectType.isEnum())
		{
			throw new IllegalArgumentException("Illegal attempt to mock an enum (" + objectType.getName() + ").");
		}

		// The class must be in a named package. For a nested class such as a.b.Outer$Inner this
		// gives "a.b", the package the generated class is declared in.
		String packageName = objectType.getName();
		packageName = packageName.substring(0, packageName.lastIndexOf('.'));

		// UTF8 so that we can reverse it later...
		String encoding = "UTF-8";

		try
		{
			// As I write this java source, I strive for human readability. It takes
			// a few more keystrokes sometimes but I think that it is worth it.
			try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();)
			{
				String simpleName;
				try (IndentedPrintStream ips = new IndentedPrintStream(byteOut, true, encoding);)
				{
					ips.println("package " + packageName + ";");
					ips.println();
					// The suffix is the cache size, for example StudentMockable0 for the first
					// class mocked. Names stay distinct within one Mockster because the cache only
					// grows.
					simpleName = objectType.getSimpleName() + "Mockable" + realClassToMockableClass.size();

					// If a class, then have it extend it. If an interface,
					// then have the new class implement it.
					if (objectType.isInterface())
					{
						ips.println("public class " + simpleName + " implements " + toString(objectType) + " {");
					}
					else
					{
						ips.println("public class " + simpleName + " extends " + toString(objectType) + " {");
					}
					ips.pushIndentation();

					ips.println();
					ips.println("private " + Map.class.getName() + "<String, Object> map = new " + HashMap.class.getName() + "<>();");
					ips.println("private " + toString(objectType) + " delegate;");
					ips.println();
					ips.println("public " + simpleName + "(" + toString(objectType) + " delegate) {");
					// For an interface there are no declared constructors, so this writes super().
					ips.println("\t" + getSuperConstructor(objectType) + ";");
					ips.println("\tthis.delegate = delegate;");
					ips.println("}");
					ips.println();
					ips.println("public " + simpleName + "() {");
					ips.println("\t" + getSuperConstructor(objectType) + ";");
					ips.println("}");

					// getConstructors returns public constructors only. The no-arg and single (T)
					// signatures are skipped because both were already written above, and a second
					// (T) constructor would clash with the delegate constructor.
					for (Constructor constructor : objectType.getConstructors())
					{
						// Ignore the default constructor and the copy constructor.
						Class[] paramTypes = constructor.getParameterTypes();
						boolean isEmpty = paramTypes.length == 0;
						boolean isSingular = paramTypes.length == 1 && constructor.getParameterTypes()[0] == objectType;
						if (isEmpty || isSingular)
						{
							continue;
						}

						ips.println();
						ips.println("public " + simpleName + "(");
						String args = "";
						for (int index = 0; index < paramTypes.length; index++)
						{
							ips.print("\t\t\t" + toString(paramTypes[index]) + " arg" + index);
							args += "arg" + index;
							if (index != paramTypes.length - 1)
							{
								ips.println(",");
								args += ", ";
							}
							else
							{
								ips.println();
							}
						}
						ips.println("\t\t\t) {");
						// Forwarded constructors pass the arguments on to the superclass and leave
						// delegate null.
						ips.println("\tsuper(" + args + ");");
						ips.println("}");
					}

					ips.println();
					ips.println("public Object getMockValue(String name) {");
					// Values are keyed by method name alone, so every overload of a name shares
					// one stored value and the arguments are ignored.
					ips.println("\treturn map.get(name);");
					ips.println("}");
					ips.println();
					ips.println("public Object setMockValue(String name,Object value) {");
					ips.println("\treturn map.put(name, value);");
					ips.println("}");

					for (Method method : getMethods(objectType))
					{
						Class returnType = method.getReturnType();
						// Primitive returns are read through their wrapper so a missing value can
						// be tested for null. For example, int getYog() reads
						// (java.lang.Integer)map.get("getYog"). A stored value of the wrong type
						// throws ClassCastException when the method is called, not when it is set.
						Class castType = returnType.isPrimitive() ? getPrimitiveType(returnType) : returnType;
						ips.println("@Override");
						Class[] paramTypes = method.getParameterTypes();
						String declaration = "public " + toString(returnType) + " " + method.getName() + "(";

						if (paramTypes.length == 0)
						{
							// With no parameters the declaration closes on this line; otherwise
							// the last parameter line closes it.
							declaration += ")";
						}
						ips.println(declaration);

						String line;
						for (int index = 0; index < paramTypes.length; index++)
						{
							line = "\t\t\t" + toString(paramTypes[index]) + " arg" + index;
							if (index != paramTypes.length - 1)
							{
								line += ",";
							}
							else
							{
								line += ")";
							}
							ips.println(line);
						}

						String exceptions = "";
						for (Class exceptionType : method.getExceptionTypes())
						{
							exceptions += (exceptions.length() == 0 ? "\t\tthrows " : ", ") + toString(exceptionType);
						}
						if (exceptions.length() > 0)
						{
							ips.println(exceptions);
						}

						ips.println("{");
						ips.pushIndentation();
						ips.println(toString(castType) + " value = (" + toString(castType) + ")map.get(\"" + method.getName() + "\");");
						// A stored null cannot be told apart from "not set", so a mocked null
						// return is never produced; the call falls through.
						ips.println("if(value!=null)");
						ips.println("\treturn value;");

						String args = "(";
						for (int index = 0; index < paramTypes.length; index++)
						{
							args += "arg" + index;
							if (index != paramTypes.length - 1)
							{
								args += ", ";
							}
						}
						args += ")";

						// Delegate to the real object.
						if (Modifier.isPublic(method.getModifiers()))
						{
							ips.println("if(delegate!=null)");
							ips.println("\treturn delegate." + method.getName() + args + ";");
						}

						// And out of last ditch efforts, call the superclass
						// method (an abstract method has none to call).
						if (Modifier.isAbstract(method.getModifiers()))
						{
							// An abstract method with no stored value has no body to fall back to.
							ips.println("throw new UnsupportedOperationException(\"" + method.getName() + "\");");
						}
						else
						{
							// For an interface this reaches only default methods, called as
							// Iface.super.m(); abstract interface methods were handled above.
							ips.println("return " + (objectType.isInterface() ? toString(objectType) + "." : "") + "super." + method.getName() + args + ";");
						}
						ips.popIndentation();
						ips.println("}");
					}
					ips.popIndentation();
					ips.println("}");
				}

				// Wrap the generated source up for compilation.
				String body = new String(byteOut.toByteArray(), encoding);
				SourceCode sourceCode = new SourceCode(packageName, simpleName, body);
				return sourceCode;
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first public or protected constructor it finds and returns
	 * that Super constructor string. If there are no constructors at all, then
	 * returns super();
	 * 
	 * @param objectType
	 * @return
	 */
	protected String getSuperConstructor(Class objectType)
	{
		/*
		 * Get the declared constructors for the class.
		 */
		Constructor[] constructors = objectType.getDeclaredConstructors();
		String line;
		// Every class has at least one declared constructor, so this branch serves interfaces.
		if (constructors.length == 0)
		{
			line = "super()";
		}
		else
		{
			/*
			 * Find the first public or protected constructor.
			 */
			Constructor choice = null;
			// Takes the first accessible constructor in reflection order. That order is not
			// defined, so the choice can differ between runtimes.
			for (int index = 0; index < constructors.length && choice == null; index++)
			{
				if (Modifier.isPublic(constructors[index].getModifiers()) || Modifier.isProtected(constructors[index].getModifiers()))
				{
					choice = constructors[index];
				}
			}

			// Write the super( method call.
			line = "super(";

			Class[] paramTypes = choice.getParameterTypes();
			for (int index = 0; index < paramTypes.length; index++)
			{
				if (index != 0)
				{
					line += ", ";
				}
				// Primitives get a default literal. References get a typed null so the call
				// resolves to this overload: (String, int) gives super((java.lang.String)null, 0).
				if (paramTypes[index].isPrimitive())
				{
					line += getPrimitiveValue(paramTypes[index]);
				}
				else
				{
					line += "(" + toString(paramTypes[index]) + ")null";
				}
			}
			line += ")";
		}

		return line;
	}

	/**
	 * Returns the public and protected, non-static, non-final, non-void methods
	 * of the class and its superclasses.
	 * 
	 * @param objectType
	 * @return
	 */
	protected Collection<Method> getMethods(Class objectType)
	{
		List<Method> methods = new ArrayList();
		// Only the superclass chain is walked. For an interface that is just the interface itself;
		// superinterfaces and interfaces of a class are not visited.
		for (Class cls = objectType; cls != null; cls = cls.getSuperclass())
		{
			for (Method method : cls.getDeclaredMethods())
			{
				/*
				 * Don't store 1) private or package-private methods, 2) static
				 * methods, 3) final methods, 4) void methods.
				 */
				int m = method.getModifiers();
				boolean isStatic = (m & Modifier.STATIC) > 0;
				boolean isFinal = (m & Modifier.FINAL) > 0;
				boolean isPublic = (m & Modifier.PUBLIC) > 0;
				boolean isProtected = (m & Modifier.PROTECTED) > 0;
				boolean accessible = isPublic || isProtected;
				boolean restricted = isStatic || isFinal;
				// Bridge methods are skipped; the method they bridge to is collected in their
				// place.
				if (accessible && !restricted && !method.isBridge())
				{
					Class returnType = method.getReturnType();
					if (Void.TYPE != returnType)
					{
						// Subclasses are visited first, so an override is seen before the method
						// it overrides.
						Method similarMethod = getSimilarMethod(methods, method);
						if (similarMethod == null)
						{
							methods.add(method);
						}
						/*
						 * The method name and parameter count are the same. But
						 * are the types? If one type extends another, then add
						 * that one. If neither extend one another, then throw
						 * an exception.
						 */
						else
						{
							Class returnA = similarMethod.getReturnType();
							Class returnB = method.getReturnType();
							/*
							 * Keep the method with the more specific return
							 * type.
							 */
							if (returnA.isAssignableFrom(returnB))
							{
								// The more specific return type wins. It must be the one
								// overridden, or the generated @Override would not compile.
								methods.add(method);
								methods.remove(similarMethod);
							}
							else if (returnB.isAssignableFrom(returnA))
							{
								/* Keep the old one. */
							}
							else
							{
								// Same name and parameters with unrelated return types cannot both
								// be overridden.
								throw new IllegalStateException(method + " vs " + similarMethod);
							}
						}
					}
				}
			}
		}

		return methods;
	}

	/**
	 * If a similar method has the same name and same argument types, then
	 * it returns practically identical method.
	 * 
	 * @param methods
	 * @param method
	 * @return
	 */
	private Method getSimilarMethod(List<Method> methods, Method method)
	{
		for (Method m : methods)
		{
			// Matches on name and exact parameter types; the return type is ignored here.
			if (m.getName().equals(method.getName()) && Arrays.equals(m.getParameterTypes(), method.getParameterTypes()))
			{
				return m;
			}
		}
		return null;
	}

	/**
	 * Converts a primitive java class, such as int.class, into the in-code
	 * default value, such as "0".
	 * 
	 * @param returnType
	 * @return
	 */
	private static String getPrimitiveValue(Class returnType)
	{
		if (int.class == returnType)
		{
			return "0";
		}
		else if (long.class == returnType)
		{
			return "0L";
		}
		else if (short.class == returnType)
		{
			return "0";
		}
		else if (double.class == returnType)
		{
			return "0.0";
		}
		else if (float.class == returnType)
		{
			return "0.0f";
		}
		else if (char.class == returnType)
		{
			// Any valid char literal serves as a placeholder constructor argument.
			return "'?'";
		}
		else if (boolean.class == returnType)
		{
			return "false";
		}
		else if (byte.class == returnType)
		{
			return "(byte)0";
		}
		else
		{
			throw new IllegalArgumentException(returnType.getName() + " is not a primitive type");
		}
	}

	/**
	 * Converts a primitive java class, such as int.class, into its wrapper
	 * class, such as Integer.class, so the generated code can cast the mock
	 * value to it.
	 * 
	 * @param returnType
	 * @return
	 */
	private static Class getPrimitiveType(Class returnType)
	{
		if (int.class == returnType)
		{
			return Integer.class;
		}
		else if (long.class == returnType)
		{
			return Long.class;
		}
		else if (short.class == returnType)
		{
			return Short.class;
		}
		else if (double.class == returnType)
		{
			return Double.class;
		}
		else if (float.class == returnType)
		{
			return Float.class;
		}
		else if (char.class == returnType)
		{
			return Character.class;
		}
		else if (boolean.class == returnType)
		{
			return Boolean.class;
		}
		else if (byte.class == returnType)
		{
			return Byte.class;
		}
		else
		{
			throw new IllegalArgumentException(returnType.getName() + " is not a primitive type");
		}
	}

	/**
	 * Returns the type as a compile-able string. If it's an array it treats it
	 * that special way, and otherwise, it just returns the class name (where
	 * dollar-signs are replaced with periods).
	 * 
	 * @param type
	 * @return
	 */
	private String toString(Class type)
	{
		if (type.isArray())
		{
			return toString(type.getComponentType()) + "[]";
		}

		// For example Outer$Inner gives Outer.Inner. Arrays recurse because getName gives the "[I"
		// form: int[][] gives "int[][]". Type arguments are not written, so generic types appear
		// raw.
		return type.getName().replace('$', '.');
	}
}
