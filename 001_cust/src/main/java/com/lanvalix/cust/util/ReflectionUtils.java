/*
 * Looks up fields and methods by reflection, walking from a class up through its superclasses.
 * getFields filters declared fields by a full-match name regex and by the public and static
 * modifiers. getMethod finds a method by name and assignable parameter types, and
 * getStaticFieldByValue finds the static fields holding a given value. The two single-result
 * lookups return null when nothing matches and throw MultipleMatchException, carrying the
 * candidates, when they cannot settle on one.
 */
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

@SuppressWarnings("unchecked")
public class ReflectionUtils {


    /**
     * Thrown by the lookups when several members fit; it carries the candidates.
     */
    public static class MultipleMatchException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        protected Collection m_matches;

        /**
         * Constructor
         *
         * @param s java.lang.String
         * @param matches java.util.Collection
         */
        public MultipleMatchException(String s, Collection matches) {
            super(s);
            m_matches = matches;
        }

        /**
         * Returns a copy of the matches.
         *
         * @return java.util.Collection
         */
        public Collection getMatches() {
            return new ArrayList<>(m_matches);
        }
    }

    /**
     * Collects declared fields of beanClass and, when inheritable is true, of each superclass,
     * with subclass fields first. A null pattern accepts every name; otherwise the whole name must
     * match. publicOnly and staticOnly each drop fields that lack that modifier, and an empty
     * array is returned when nothing passes.
     */
    public static Field[] getFields(Class<?> beanClass, String fieldNamePattern, boolean publicOnly, boolean staticOnly,
            boolean inheritable) {

        Pattern pattern = (fieldNamePattern == null) ? null : Pattern.compile(fieldNamePattern);

        List<Field> fields = new ArrayList<>();
        Class currentClass = beanClass;

        while (currentClass != null) {
            Field[] allFields = currentClass.getDeclaredFields();

            for (Field field : allFields) {
                String t_field = field.getName();

                boolean pass = true;

                if ((pattern != null) && !pattern.matcher(t_field).matches()) {
                    pass = false;
                }

                int modifiers = field.getModifiers();

                if (((modifiers & Modifier.PUBLIC) == 0) && publicOnly) {
                    pass = false;
                }

                if (((modifiers & Modifier.STATIC) == 0) && staticOnly) {
                    pass = false;
                }

                if (pass) {
                    fields.add(field);
                }
            }

            if (inheritable) {
                currentClass = currentClass.getSuperclass();
            } else {
                currentClass = null;
            }
        }

        return fields.toArray(new Field[fields.size()]);

    }

    public static Method getMethod(Class<?> beanClass, String methodName, Class... arguments)
            throws MultipleMatchException {
        Set<Method> results = new HashSet<>();
        Set<String> t_discoveredSignatures = new HashSet<>();

        Class currentClass = beanClass;

        while (currentClass != null) {
            Method[] methods = currentClass.getDeclaredMethods();

            methodLoop: for (Method method : methods) {
                String t_method = method.getName();

                if (t_method.equals(methodName)) {
                    Class[] t_arguments = method.getParameterTypes();

                    // A null arguments array matches methods of any arity; otherwise the counts
                    // must agree and each declared parameter type must accept the given type, so a
                    // declared Object parameter matches a String argument.
                    if ((arguments == null) || (t_arguments.length == arguments.length)) {
                        if (arguments != null) {
                            for (int index = 0; index < arguments.length; ++index) {
                                if (!t_arguments[index].isAssignableFrom(arguments[index])) {
                                    //Arguments do not match, so fail.
                                    continue methodLoop;
                                }
                            }
                        }

                        int modifiers = method.getModifiers();

                        //Skip compiler-generated bridge methods (0x40).
                        if ((modifiers & 0x40) <= 0) {
                            // The signature key is the name, arity and parameter type names;
                            // because subclasses are scanned first, a superclass method with the
                            // same signature as an override is skipped.
                            String t_signature = method.getName() + " " + t_arguments.length + " ";

                            for (Class t_argument : t_arguments) {
                                t_signature += t_argument.getName() + " ";
                            }

                            if (t_discoveredSignatures.add(t_signature)) {
                                results.add(method);
                            }
                        }
                    }
                }
            }

            currentClass = currentClass.getSuperclass();
        }

        // With several candidates, one whose parameter types equal the given ones exactly wins, so
        // m(String) beats m(Object) for a String argument; with null arguments Arrays.equals fails
        // for every candidate and the exception is thrown.
        if (results.size() == 0) {
            return null;
        } else if (results.size() == 1) {
            return results.iterator().next();
        } else {
            for (Method result : results) {
                if (Arrays.equals(result.getParameterTypes(), arguments)) {
                    return result;
                }
            }
            throw new MultipleMatchException("Multiple instances of the method \"" + methodName + "\" were found in " + beanClass.getName() + ".", results);
        }
    }

    /**
     * Get the static field of a class or its superclasses whose value equals the given value.
     *
     * @param beanClass              java.lang.Class
     * @param value                  java.lang.Object
     * @param constantPatternToMatch regular expression the field name must match, or null for any
     * @return java.lang.reflect.Field, or null if no field matched
     * @throws MultipleMatchException thrown if multiple fields matched the pattern, and all of their values matched the value.
     */
    public static java.lang.reflect.Field getStaticFieldByValue(Class beanClass, Object value, String constantPatternToMatch) throws MultipleMatchException {
        List<java.lang.reflect.Field> matches = new ArrayList<>();
        Set<String> t_matchingFieldNames = new HashSet<>();
        java.util.regex.Pattern pattern = (constantPatternToMatch != null) ? java.util.regex.Pattern.compile(constantPatternToMatch) : null;

        //Search this class and its superclasses to see if any field matches.
        for (Class c = beanClass; c != null; c = c.getSuperclass()) {
            // Only static fields are read, since field.get(null) works without an instance only
            // for them.
            java.lang.reflect.Field[] fields = c.getDeclaredFields();

            for (java.lang.reflect.Field field : fields) {
                int modifiers = field.getModifiers();

                if ((modifiers & java.lang.reflect.Modifier.STATIC) > 0) {
                    if ((pattern == null) || pattern.matcher(field.getName()).matches()) {
                        // Made accessible so private and protected static fields can be read too;
                        // a failed read is rethrown unchecked.
                        field.setAccessible(true);

                        Object fieldValue;

                        try {
                            fieldValue = field.get(null);
                        } catch (IllegalArgumentException | IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }

                        // Objects.equals lets a null value match static fields that hold null; the
                        // name set keeps a superclass field hidden by a same-named subclass field,
                        // which is found first, from counting twice.
                        if (Objects.equals(value, fieldValue) && t_matchingFieldNames.add(field.getName())) {
                            //This field matches.
                            matches.add(field);
                        }
                    }
                }
            }
        }

        if (matches.size() == 0) {
            return null;
        } else if (matches.size() == 1) {
            return matches.get(0);
        } else {
            throw new MultipleMatchException("Multiple fields matching \"" + value + "\" were found in " + beanClass.getName() + ".", matches);
        }
    }
}
