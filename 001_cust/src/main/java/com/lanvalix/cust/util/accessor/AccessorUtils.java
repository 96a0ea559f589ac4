/*
 * Finds getter methods on a class by name pattern and wraps each one in an accessor. Writable
 * accessors are built when a matching setter exists. Getters that take parameters, or whose return
 * type is related to a forbidden type, are left out.
 */
package com.lanvalix.cust.util.accessor;

import com.lanvalix.cust.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AccessorUtils {
	
	/**
	 * A method name must fully match one of these to count as a getter, so "is.*" also accepts
	 * names such as "issue".
	 */
	public static Pattern [] GOOD_GETTER_PATTERNS = new Pattern[]{
		Pattern.compile("is.*"), Pattern.compile("get.*")
	};

	/**
	 * Names matching any of these are skipped even when they also match a good pattern, for
	 * example "isDirty" or "getClass".
	 */
	public static Pattern [] BAD_GETTER_PATTERNS = new Pattern[]{
		Pattern.compile(".*Dirty"), Pattern.compile("getAutoSetOids"), Pattern.compile("getClass"),
		Pattern.compile(".*Locking"), Pattern.compile("getFirstIdentifyingValue"),
		Pattern.compile("isNew")
	};
	
	public static <T> List<Accessor<T,?>> getAccessors ( Class<T> containerType, Collection<Class<?>> forbiddenReturnTypes ) {
		Set<String> getterNames = new HashSet<>();
		List<Accessor<T,?>> returnValue = new ArrayList<>();

		Class<?> currentClass = containerType;

		// getMethods already returns inherited public methods, so a pass over a superclass meets
		// names that were already seen, and the name set keeps them from being added twice.
		while ( currentClass != null ) {
			Method [] allMethods = currentClass.getMethods();
			for ( Method method : allMethods ) {
				String methodName = method.getName();

				if ( passesAny ( GOOD_GETTER_PATTERNS, methodName ) &&
						!  passesAny ( BAD_GETTER_PATTERNS, methodName )
						) {
					// so this looks like a getter


					Class<?> returnType = method.getReturnType();
					String strippedGetterName = methodName;

					if ( methodName.startsWith("is") ) {
						strippedGetterName = methodName.substring(2);
					} else if ( methodName.startsWith("get") ) {
						strippedGetterName = methodName.substring(3);
					}

					boolean isForbidden = false;

					// Only the first method seen with a given name is handled. A later overload
					// with that name is ignored, even when this one is rejected below.
					if ( getterNames.add( methodName ) ) {
						String setterMethodName;
						Method setMethod;

						setterMethodName = "set"+strippedGetterName+"Oid";

						setMethod = ReflectionUtils.getMethod(containerType, setterMethodName, String.class);


						// check to make sure that it is not a forbidden return type
						if ( forbiddenReturnTypes != null ) {
							for (Class c : forbiddenReturnTypes ) {

								// A return type equal to, a subtype of, or a supertype of a
								// forbidden type is rejected, so forbidding Number rejects getters
								// that return Integer and also those that return Object.
								if ( c.equals ( returnType ) || c.isAssignableFrom ( returnType ) ||
										returnType.isAssignableFrom ( c ) ) {

									isForbidden = true;
								}
							}
						}

						if ( method.getParameterTypes().length != 0 ) {
							isForbidden = true;
						}

						if ( ! isForbidden ) {
							// An Oid setter taking a String wins over a plain setter. For
							// getOwner, setOwnerOid(String) is tried before setOwner with the
							// getter's return type, and with neither the accessor is read-only.
							if ( setMethod != null ) {
								returnValue.add (new SimpleMethodReferenceMutableAccessor<T,Object>(method, setMethod));
							} else {

								setterMethodName = "set"+strippedGetterName;
								setMethod = ReflectionUtils.getMethod(containerType, setterMethodName, returnType);

								if ( setMethod != null ) {
									returnValue.add(new SimpleMethodMutableAccessor<T, Object>(method, setMethod));
								} else {
									returnValue.add(new SimpleMethodAccessor<T, Object>(method));
								}
							}
						}
					}
				}
			}

			currentClass = currentClass.getSuperclass();
		}

		return returnValue;
	}

	/**
	 * Needs a whole-string match and returns on the first pattern that hits; an empty array gives
	 * false.
	 */
	public static boolean passesAny ( Pattern [] patterns, String text ) {
		for ( Pattern pattern : patterns) {
			if ( pattern.matcher(text).matches() ) {
				return true;
			}
		}

		return false;
	}

}
