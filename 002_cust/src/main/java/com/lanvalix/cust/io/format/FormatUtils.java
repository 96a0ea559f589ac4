package com.lanvalix.cust.io.format;

import com.x2dev.utils.types.PlainDate;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A collection of static utilities dealing with parameterized formats.
 *
 */
public class FormatUtils {
    /**
     * Converts an object into the expected type. The object is first converted to a string via the "toString()"
     * method, then parsed using the first format returned by {@link #getFormat(Class)}.
     *
     * @param source the object to be converted.
     * @param expectedType the type of the resulting object.
     * @return the converted object.
     * @throws ParseException
     */
    public static <T> T convert(Object source, Class<T> expectedType) throws ParseException {
        ParameterizedFormat[] formats = getFormat(expectedType);
        return (T) formats[0].parse(source.toString());
    }

    /**
     * Figures out which formats are supported for a particular return type, then returns them.
     *
     * @param returnType
     * @return the supported formats, or an empty array if there are none.
     */
    public static <T> ParameterizedFormat<T>[] getFormat(Class<T> returnType) {
        if (Object.class.equals(returnType)) { // Untyped objects: try all of the general formats.
            return new ParameterizedFormat[] {
                    BigDecimalFormat.GLOBAL, BooleanFormat.GLOBAL, IntegerFormat.GLOBAL, LongFormat.GLOBAL,
                    StringFormat.GLOBAL,
                    PlainDateFormat.MMDDYYYY,
                    PlainDateFormat.DDMMYYYY,
                    PlainDateFormat.YYYYMMDD,
                    PlainDateFormat.MICROSOFT_1904,
                    PlainDateFormat.MICROSOFT_1904_W
            };
        }
        if (int.class.equals(returnType) || Integer.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    IntegerFormat.GLOBAL
            };
        }
        if (boolean.class.equals(returnType) || Boolean.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    BooleanFormat.GLOBAL
            };
        }
        if (File.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    FileFormat.GLOBAL
            };
        }
        if (PlainDate.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    PlainDateFormat.MMDDYYYY,
                    PlainDateFormat.DDMMYYYY,
                    PlainDateFormat.YYYYMMDD,
                    PlainDateFormat.MICROSOFT_1904,
                    PlainDateFormat.MICROSOFT_1904_W
            };
        }
        if (BigDecimal.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    BigDecimalFormat.GLOBAL
            };
        }
        if (long.class.equals(returnType) || Long.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    LongFormat.GLOBAL
            };
        }
        if (String.class.equals(returnType)) {
            return new ParameterizedFormat[] {
                    StringFormat.GLOBAL
            };
        }
        if (returnType != null && returnType.isEnum()) {
            return new ParameterizedFormat[] {
                    new EnumFormat<T>(returnType)
            };
        }
        if (returnType != null && returnType.getSuperclass() != null && returnType.getSuperclass().isEnum()) {
            return new ParameterizedFormat[] {
                    new EnumFormat(returnType.getSuperclass())
            };
        }
        if (returnType != null && returnType.isArray()) {
            // One array format for each format supported by the component type.
            ParameterizedFormat[] componentType = getFormat(returnType.getComponentType());
            ParameterizedFormat[] returnValue = new ParameterizedFormat[componentType.length];
            for (int a = 0; a < componentType.length; a++) {
                returnValue[a] = new ArrayFormat(returnType.getComponentType(), componentType[a]);
            }
            return returnValue;
        }
        return new ParameterizedFormat[0];
    }

}
