package com.lanvalix.cust.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A collection of utilities for simplifying reflection operations.
 */
public class ReflectionUtils {
    /**
     * An Exception thrown when multiple matches are found to the search terms provided.
     */
    public static class MultipleMatchException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        protected Collection m_matches;

        public MultipleMatchException(String msg, Collection matches) {
            super(msg);
            this.m_matches = matches;
        }

        /**
         * Returns a Collection of all the matches found.
         *
         * @return Collection
         */
        public Collection getMatches() {
            // A new list on each call, so callers can change it without touching the stored
            // matches.
            return new ArrayList(m_matches);
        }
    }

    /**
     * Searching the class provided, gets the fields matching the criteria provided. Will return fields
     * even if they are private. Superclasses are searched only if requested.
     *
     * @param clazz The Class to scan.
     * @param fieldPattern The Regex to provide for searching the fields available in the source class.
     * @param onlyPublicFields True if only fields marked as public should be returned. False otherwise.
     * @param onlyStaticFields True if only static fields should be returned.
     * @param includeSuperclass True if the superclasses should be searched as well.
     * @return The Fields filling the requirements.
     */
    public static Field[] getFields(Class<?> clazz, String fieldPattern, boolean onlyPublicFields,
            boolean onlyStaticFields, boolean includeSuperclass) {
        // A null pattern skips name filtering; otherwise the whole name must match, so "id" does
        // not match "userId".
        Pattern pattern = fieldPattern == null ? null : Pattern.compile(fieldPattern);

        List<Field> results = new ArrayList<Field>();
        // Runs once for clazz alone unless includeSuperclass is true; interfaces are never
        // searched.
        Class currentClass = clazz;
        while (currentClass != null) {
            // Iterate over the declared fields...
            for (Field field : currentClass.getDeclaredFields()) {
                String fName = field.getName();
                boolean include = true;
                if (pattern != null && !pattern.matcher(fName).matches()) {
                    include = false;
                }

                int modifiers = field.getModifiers();
                if ((modifiers & Modifier.PUBLIC) == 0 && onlyPublicFields) {
                    include = false;
                }
                if ((modifiers & Modifier.STATIC) == 0 && onlyStaticFields) {
                    include = false;
                }

                if (include) {
                    results.add(field);
                }
            }

            if (includeSuperclass) {
                currentClass = currentClass.getSuperclass();
            } else {
                currentClass = null;
            }
        }

        return results.toArray(new Field[results.size()]);
    }

    /**
     * Returns the method that matches the name and whose parameters are of the argument types provided.
     * If arguments is null, only the name is matched. Superclasses are searched as well.
     * If multiple matches are found, an exception is thrown.
     *
     * @param clazz The Class to scan.
     * @param methodName The method name to search for.
     * @param arguments The argument types to filter on.
     * @return The matching method, or null if none is found.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Method getMethod(Class<?> clazz, String methodName, Class... arguments)
            throws MultipleMatchException {
        // matches is a HashSet, so the order in which candidates are checked below is not defined.
        Set<Method> matches = new HashSet<Method>();
        Set<String> signatures = new HashSet<String>();

        Class currentClass = clazz;
        while (currentClass != null) {
            for (Method method : currentClass.getDeclaredMethods()) {
                String fName = method.getName();
                if (!fName.equals(methodName)) {
                    continue;
                }

                Class[] argTypes = method.getParameterTypes();
                // A null array matches by name only. Calling with no varargs passes an empty array
                // instead, which matches only zero-parameter methods.
                if (arguments != null) {
                    // The argument count must match...
                    if (argTypes.length != arguments.length) {
                        continue;
                    }

                    // validate the types.
                    boolean skip = false;
                    for (int i = 0; i < arguments.length; i++) {
                        Class<?> given = arguments[i];
                        Class<?> required = argTypes[i];

                        // A given type may be a subclass or implementation of the parameter type;
                        // primitive types must be the same. A null element in arguments throws
                        // NullPointerException here.
                        if (!required.isAssignableFrom(given)) {
                            skip = true;
                            break;
                        }
                    }

                    if (skip) {
                        continue;
                    }
                }

                // Skip bridge methods (0x40).
                int modifiers = method.getModifiers();
                if ((modifiers & 0x40) > 0) {
                    continue;
                }

                // Check for a duplicate include in the response...
                String signature = method.getName() + " " + argTypes.length + " ";
                for (Class<?> argType : argTypes) {
                    signature += argType.getName() + " ";
                }

                if (signatures.add(signature)) {
                    matches.add(method);
                }
            }
            // Superclasses are always searched; methods declared only in interfaces, including
            // default methods, are not.
            currentClass = currentClass.getSuperclass();
        }

        if (matches.size() == 0) {
            return null;
        } else if (matches.size() == 1) {
            return matches.iterator().next();
        }
        // With several candidates, one whose parameter types equal arguments exactly wins. A null
        // arguments array never equals here, so overloads found by name only end in the exception.
        for (Method match : matches) {
            if (Arrays.equals(match.getParameterTypes(), arguments)) {
                return match;
            }
        }

        throw new MultipleMatchException("Multiple instances of the method \"" + methodName + "\" were found in " +
                clazz.getName() + ".", matches);
    }

    /**
     * Given a Class, search for the static Field matching the value provided. If multiple fields of the
     * same value exist, an Exception of type MultipleMatchException will be thrown. If there are no
     * matches, null is returned.
     *
     * @param type The type to search through.
     * @param value the object value to search for. If it is null, then it is compared against the
     *        value=null object.
     * @param fieldPattern The regex to use in filtering field names to look through.
     * @return The matching Field.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Field getStaticFieldByValue(Class type, Object value, String fieldPattern)
            throws MultipleMatchException {
        List<Field> matches = new ArrayList<Field>();
        Set<String> names = new HashSet<String>();

        Pattern pattern = fieldPattern == null ? null : Pattern.compile(fieldPattern);

        Class currentClass = type;
        while (currentClass != null) {

            for (Field field : currentClass.getDeclaredFields()) {
                // only look at static fields...
                if ((field.getModifiers() & Modifier.STATIC) > 0 && (pattern == null ||
                        pattern.matcher(field.getName()).matches())) {
                    // Lets private static fields be read.
                    field.setAccessible(true);
                    Object fieldValue;
                    try {
                        // A null receiver is valid for static fields; reading one initializes its
                        // class if that has not happened yet.
                        fieldValue = field.get(null);
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }

                    // A null value matches fields holding null. Primitive fields come back boxed,
                    // so Integer 5 matches an int field holding 5 but Long 5 does not.
                    if (Objects.equals(value, fieldValue)) {
                        // prevent duplicates from causing exceptions.
                        if (names.add(field.getName())) {
                            matches.add(field);
                        }
                    }
                }
            }

            // Move up the hierarchy.
            currentClass = currentClass.getSuperclass();
        }

        // More than one distinct field name holding the value is an error; no match gives null.
        if (matches.size() == 0) {
            return null;
        } else if (matches.size() == 1) {
            return matches.get(0);
        }

        throw new MultipleMatchException("Multiple fields matching \"" + value + "\" were found in " + type.getName() +
                ".", matches);

    }
}
