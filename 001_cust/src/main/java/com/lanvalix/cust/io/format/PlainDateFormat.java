/*
 * Formats and parses PlainDate values, either through a wrapped SimpleDateFormat or, for the two
 * Excel constants, as Excel serial day numbers. Pattern-based instances are made non-lenient and
 * compare equal by pattern, while named instances equal only themselves. Parsing tries the text as
 * given first, then again after turning punctuation into '/'. generateConstructorJava returns a
 * constant reference for five of the seven shared instances, and otherwise a constructor call
 * rebuilt from the pattern.
 */
package com.lanvalix.cust.io.format;

import com.lanvalix.cust.io.ExcelDateUtil;
import com.lanvalix.cust.io.JavaEncoding;
import com.x2dev.utils.types.PlainDate;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class PlainDateFormat extends ParameterizedFormat<PlainDate> {
    /**
     * A named variant whose m_simpleDateFormat stays null, so it overrides both format and
     * parseObject instead of using the pattern path.
     */
    private static class ExcelHSSFDateFormat extends PlainDateFormat {
        private static final long serialVersionUID = 1L;

        ExcelHSSFDateFormat(String name, boolean use1904window) {
            super(name, "This expression is a several digit number recognizable only to Microsoft Excel.");
            m_use1904window = use1904window;
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            // A non-PlainDate argument throws ClassCastException.
            PlainDate date = (PlainDate) obj;
            double value = ExcelDateUtil.getExcelDate(date, m_use1904window);
            String s = Double.toString(value);
            // Whole serial numbers drop the trailing ".0", so 43831.0 is written as "43831", while
            // fractional values keep their decimals.
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }
            toAppendTo.append(s);
            // The end index is measured from the caller's begin index, not from the buffer length.
            pos.setEndIndex(pos.getBeginIndex() + s.length());
            return toAppendTo;
        }

        @Override
        public PlainDate parseObject(String source, ParsePosition pos) {


            // BigDecimalFormat.GLOBAL advances pos past the number. The value is then narrowed to
            // double for ExcelDateUtil.
            BigDecimal bigD = BigDecimalFormat.GLOBAL.parseObject(source, pos);
            Date date = ExcelDateUtil.getJavaDate(bigD.doubleValue(), m_use1904window);

            return new PlainDate(date);
        }

        private boolean m_use1904window;
    }

    private static final long serialVersionUID = 1L;

    public PlainDateFormat(SimpleDateFormat simpleDateFormat) {
        m_simpleDateFormat = simpleDateFormat;
        // This changes the passed instance, so out-of-range fields such as month 13 fail to parse
        // instead of rolling over.
        simpleDateFormat.setLenient(false);
    }

    /**
     * @param name
     * @param description
     */
    PlainDateFormat(String name, String description) {
        // Used only by the Excel variant. It leaves m_simpleDateFormat null, so getDescription and
        // toString rely on the name and description set here.
        m_name = name;
        m_description = description;
    }

    @Override
    public Class<PlainDate> getType() {
        return PlainDate.class;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for a null argument.
        if (!(obj instanceof PlainDateFormat)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        PlainDateFormat other = (PlainDateFormat) obj;
        // Pattern comparison happens only when both names are null. Two named instances are equal
        // only when they are the same object, which the earlier identity check handles.
        if (m_name == null && other.m_name == null) {
            String pattern1 = m_simpleDateFormat == null ? null : m_simpleDateFormat.toPattern();
            String pattern2 = other.m_simpleDateFormat == null ? null : other.m_simpleDateFormat.toPattern();
            return Objects.equals(pattern1, pattern2);
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Named instances hash to 0, which is consistent with equals because they equal only
        // themselves.
        return m_simpleDateFormat == null ? 0 : m_simpleDateFormat.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (m_name != null) {
            return m_name;
        }
        return m_simpleDateFormat.toPattern();
    }

    public static final PlainDateFormat MMDDYYYY = new PlainDateFormat(new SimpleDateFormat("MM/dd/yyyy"));
    public static final PlainDateFormat DDMMYYYY = new PlainDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
    public static final PlainDateFormat YYYYMMDD = new PlainDateFormat(new SimpleDateFormat("yyyy/MM/dd"));
    public static final PlainDateFormat YYYYMMDD_DASH = new PlainDateFormat(new SimpleDateFormat(
        "yyyy-MM-dd"));
    public static final PlainDateFormat YYYYMMDD_DASH2 = new PlainDateFormat(new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss.S"));

    public static final PlainDateFormat MICROSOFT_1904 = new ExcelHSSFDateFormat("Microsoft Excel HSSF",
        false);
    public static final PlainDateFormat MICROSOFT_1904_W = new ExcelHSSFDateFormat(
        "Microsoft Excel HSSF, use 1904 windowing", true);

    /**
     * Gets the constructor(as java) for the format object.
     * This can be used to recreate the format object by storing it in a string.
     * 
     * @return String - the java string for the format object constructor
     */
    @Override
    public String generateConstructorJava() {
        if (this == MMDDYYYY) {
            return "PlainDateFormat.MMDDYYYY";
        }
        if (this == DDMMYYYY) {
            return "PlainDateFormat.DDMMYYYY";
        }
        if (this == YYYYMMDD) {
            return "PlainDateFormat.YYYYMMDD";
        }
        if (this == MICROSOFT_1904_W) {
            return "PlainDateFormat.MICROSOFT_1904_W";
        }
        if (this == MICROSOFT_1904) {
            return "PlainDateFormat.MICROSOFT_1904";
        }
        // This fallback covers instances without a shared-constant name, including YYYYMMDD_DASH
        // and YYYYMMDD_DASH2. The pattern goes through JavaEncoding.encode before it is placed
        // inside the quoted literal.
        String s = m_simpleDateFormat.toPattern();
        s = JavaEncoding.encode(s);
        return "new PlainDateFormat(new java.text.SimpleDateFormat(\"" + s + "\"))";
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return m_simpleDateFormat.format((PlainDate) obj, toAppendTo, pos);
    }

    @Override
    public PlainDate parseObject(String source, ParsePosition pos) {
        // The trial parse uses a copy, so a failed attempt leaves the caller's index and error
        // index untouched for the retry.
        if (m_simpleDateFormat.parse(source, clone(pos)) != null) {
            // if the source can be parsed by our format as-is, just do it.
            Date date = m_simpleDateFormat.parse(source, pos);
            return new PlainDate(date);
        }
        //
        // Otherwise, replace every character that is not a digit, letter or
        // whitespace with '/' and try the format again.
        //
        StringBuffer newSource = new StringBuffer();
        // Only separators are rewritten, so with MM/dd/yyyy, input separated by '-' or '.' can
        // match. Letters and spaces stay unchanged, which keeps month names and time text intact.
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (Character.isDigit(ch) || Character.isWhitespace(ch) || Character.isLetter(ch)) {
                newSource.append(ch);
            } else {
                newSource.append('/');
            }

        }
        Date date = (Date) m_simpleDateFormat.parseObject(newSource.toString(), pos);
        if (date == null) {
            // Failure raises NullPointerException carrying the original text rather than returning
            // null; pos has already recorded the error index.
            throw new NullPointerException("date \"" + source + "\" could not be parsed");
        }
        return new PlainDate(date);
    }

    /**
     * @param pos
     * @return a copy of pos
     */
    private ParsePosition clone(ParsePosition pos) {
        // Copies both the index and the error index.
        ParsePosition p = new ParsePosition(pos.getIndex());
        p.setErrorIndex(pos.getErrorIndex());
        return p;
    }

    /**
     * @return String
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
    @Override
    public String getDescription() {
        // The Excel variants return their fixed text. Pattern instances build the description from
        // the pattern, e.g. "This expression should resemble: MM/dd/yyyy".
        if (m_description != null) {
            return m_description;
        }
        return "This expression should resemble: " + m_simpleDateFormat.toPattern();
    }

    String m_description;
    /**
     * Non-null only for the Excel variants, and toString returns it in place of the pattern.
     */
    String m_name;
    /**
     * Null for the Excel variants, which override every method that reads it.
     */
    SimpleDateFormat m_simpleDateFormat;
}
