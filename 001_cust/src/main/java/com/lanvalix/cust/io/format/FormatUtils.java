/*
 * Chooses candidate formats for a target class and uses them to convert values. getFormat maps a
 * class to an ordered array of shared format instances, building EnumFormat and ArrayFormat
 * objects on demand, and convert parses a value's text with the first candidate only.
 */
package com.lanvalix.cust.io.format;

import com.x2dev.utils.types.PlainDate;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.ParseException;

public class FormatUtils {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> expectedType) throws ParseException {
        ParameterizedFormat<T>[] formats = getFormat(expectedType);
        return formats[0].parse(value.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> ParameterizedFormat<T>[] getFormat(final Class<T> returnType) {
        // Object is offered every general format, numbers and booleans before strings and dates;
        // convert uses only the first, BigDecimalFormat.
        if (Object.class.equals(returnType)) {
            return new ParameterizedFormat[]{
                BigDecimalFormat.GLOBAL,
                BooleanFormat.GLOBAL,
                IntegerFormat.GLOBAL,
                LongFormat.GLOBAL,
                StringFormat.GLOBAL,
                PlainDateFormat.MMDDYYYY,
                PlainDateFormat.DDMMYYYY,
                PlainDateFormat.YYYYMMDD,
                PlainDateFormat.MICROSOFT_1904,
                PlainDateFormat.MICROSOFT_1904_W,
            };
        } else if (int.class.equals(returnType) || Integer.class.equals(returnType)) {
            return new ParameterizedFormat[]{IntegerFormat.GLOBAL};
        } else if (boolean.class.equals(returnType) || Boolean.class.equals(returnType)) {
            return new ParameterizedFormat[]{BooleanFormat.GLOBAL};
        } else if (File.class.equals(returnType)) {
            return new ParameterizedFormat[]{FileFormat.GLOBAL};
        } else if (PlainDate.class.equals(returnType)) {
            return new ParameterizedFormat[]{PlainDateFormat.MMDDYYYY, PlainDateFormat.DDMMYYYY,
                PlainDateFormat.YYYYMMDD, PlainDateFormat.MICROSOFT_1904, PlainDateFormat.MICROSOFT_1904_W};
        } else if (Date.class.equals(returnType)) {
            // java.sql.Date tries YYYYMMDD_DASH first, then the same formats, in the same order,
            // as PlainDate.
            return new ParameterizedFormat[]{PlainDateFormat.YYYYMMDD_DASH, PlainDateFormat.MMDDYYYY,
                PlainDateFormat.DDMMYYYY, PlainDateFormat.YYYYMMDD, PlainDateFormat.MICROSOFT_1904, PlainDateFormat.MICROSOFT_1904_W};
        } else if (BigDecimal.class.equals(returnType)) {
            return new ParameterizedFormat[]{BigDecimalFormat.GLOBAL};
        } else if (long.class.equals(returnType) || Long.class.equals(returnType)) {
            return new ParameterizedFormat[]{LongFormat.GLOBAL};
        } else if (String.class.equals(returnType)) {
            return new ParameterizedFormat[]{StringFormat.GLOBAL};
        } else if (returnType != null && returnType.isEnum()) {
            return new ParameterizedFormat[]{new EnumFormat<T>(returnType)};
        } else if (returnType != null && returnType.getSuperclass() != null && returnType.getSuperclass().isEnum()) {
            return new ParameterizedFormat[]{new EnumFormat<T>((Class<T>) returnType.getSuperclass())};
        } else if (returnType != null && ((Class<?>) returnType).isArray()) {
            // Recursing on the component type also covers nested arrays; each candidate component
            // format gets its own ArrayFormat, so PlainDate[] yields five array formats in the
            // same order.
            ParameterizedFormat[] componentType = getFormat(((Class<?>) returnType).getComponentType());
            ParameterizedFormat<?>[] returnValue = new ParameterizedFormat[componentType.length];
            for (int i = 0; i < componentType.length; i++) {
                returnValue[i] = new ArrayFormat(((Class<?>) returnType).getComponentType(),
                    componentType[i]);
            }
            return (ParameterizedFormat<T>[]) returnValue;
        }
        // A null or unrecognized type gets an empty array, never null.
        return new ParameterizedFormat[0];
    }
}
