/*
 * Converts PlainDate values to and from text, either through a non-lenient SimpleDateFormat
 * pattern or, in the nested subclass, as an Excel serial number computed by ExcelDateUtil. Shared
 * constants provide three slash-separated patterns and two Excel variants. generateConstructorJava
 * turns each constant back into source text naming it, and any other instance into a constructor
 * call carrying its pattern. Pattern instances leave m_name and m_description null, while Excel
 * instances leave m_simpleDateFormat null, so inherited methods that read the pattern serve
 * pattern instances unless overridden.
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

/**
 * I/O format for dates. The up-side of this class is that you can explain the date
 * format you want in natural language.
 *
 */
public class PlainDateFormat extends ParameterizedFormat<PlainDate> {
    private static final long serialVersionUID = 1L;

    /**
     * Writes and reads the date as a plain number, passing m_use1904window straight to
     * ExcelDateUtil in both directions so that a value written by format parses back under the
     * same setting.
     */
    private static class ExcelHSSFDateFormat extends PlainDateFormat {
        private static final long serialVersionUID = 1L;

        private boolean m_use1904window;

        ExcelHSSFDateFormat(String name, boolean use1904window) {
            super(name, "This expression is a several digit number recognizable only to Microsoft Excel.");
            m_use1904window = use1904window;
        }

        /**
         * @see com.lanvalix.cust.io.format.ParameterizedFormat#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
         */
        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            PlainDate date = (PlainDate)obj;

            double value;
            value = ExcelDateUtil.getExcelDate(date, m_use1904window);
            String s = Double.toString(value);

            // Drop a trailing ".0" so whole numbers are written without a fraction.
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }

            toAppendTo.append(s);
            // The end index covers only the text appended here: a five-character number with begin
            // index 0 gives end index 5.
            pos.setEndIndex(pos.getBeginIndex() + s.length());
            return toAppendTo;
        }

        @Override
        public PlainDate parseObject(String source, ParsePosition pos) {
            // Parsing advances pos past the digits, so the caller sees how much of source was
            // consumed.
            BigDecimal bigD = BigDecimalFormat.GLOBAL.parseObject(source, pos);
            Date date = ExcelDateUtil.getJavaDate(bigD.doubleValue(), m_use1904window);
            return new PlainDate(date);
        }
    }

    static public final PlainDateFormat MMDDYYYY = new PlainDateFormat(new SimpleDateFormat("MM/dd/yyyy"));
    static public final PlainDateFormat DDMMYYYY = new PlainDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
    static public final PlainDateFormat YYYYMMDD = new PlainDateFormat(new SimpleDateFormat("yyyy/MM/dd"));
    static public final PlainDateFormat MICROSOFT_1904 = new ExcelHSSFDateFormat("Microsoft Excel HSSF", false);
    static public final PlainDateFormat MICROSOFT_1904_W = new ExcelHSSFDateFormat("Microsoft Excel HSSF, use 1904 windowing", true);

    SimpleDateFormat m_simpleDateFormat;
    String m_name;
    String m_description;

    public PlainDateFormat(SimpleDateFormat simpleDateFormat) {
        m_simpleDateFormat = simpleDateFormat;
        // Non-lenient parsing makes out-of-range fields such as month 13 fail instead of rolling
        // into the next year.
        simpleDateFormat.setLenient(false);
    }

    /**
     * Used by the Excel subclass, which supplies its own name and description and has no pattern.
     */
    PlainDateFormat(String name, String description) {
        m_name = name;
        m_description = description;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
     */
    @Override
    public Class<PlainDate> getType() {
        return PlainDate.class;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlainDateFormat)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        PlainDateFormat other = (PlainDateFormat)obj;
        // Only unnamed pattern instances compare by pattern, so two separate MM/dd/yyyy instances
        // are equal. A named instance is equal only to itself.
        if (m_name == null && other.m_name == null) {
            String pattern1 = m_simpleDateFormat == null ? null : m_simpleDateFormat.toPattern();
            String pattern2 = other.m_simpleDateFormat == null ? null : other.m_simpleDateFormat.toPattern();
            return Objects.equals(pattern1, pattern2);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return m_simpleDateFormat == null ? 0 : m_simpleDateFormat.hashCode();
    }

    @Override
    public String toString() {
        if (m_name != null) {
            return m_name;
        }
        return m_simpleDateFormat.toPattern();
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
     */
    @Override
    public String generateConstructorJava() {
        // Identity checks let generated code reuse the shared constants instead of building new
        // instances.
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
        String s = m_simpleDateFormat.toPattern();
        // The pattern is run through JavaEncoding before it is placed inside the quoted string
        // literal below.
        s = JavaEncoding.encode(s);
        return "new PlainDateFormat(new java.text.SimpleDateFormat(\"" + s + "\"))";
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return m_simpleDateFormat.format((PlainDate)obj, toAppendTo, pos);
    }

    @Override
    public PlainDate parseObject(String source, ParsePosition pos) {
        // The trial parse works on a copy of pos, so a failed attempt leaves the caller's position
        // untouched for the retry.
        if (m_simpleDateFormat.parse(source, clone(pos)) != null) {
            Date date = m_simpleDateFormat.parse(source, pos);
            return new PlainDate(date);
        }
        /*
         * Replace every separator character with '/' and try again.
         */
            StringBuffer newSource = new StringBuffer();
            // Digits, letters and whitespace are kept, and anything else becomes '/'. With pattern
            // MM/dd/yyyy, "03-15-2021" fails the first pass but "03/15/2021" then parses.
            for (int i=0; i < source.length(); i++) {
                char ch = source.charAt(i);
                if (!Character.isDigit(ch) &&
                    !Character.isWhitespace(ch) &&
                    !Character.isLetter(ch)) {
                    newSource.append('/');
                } else {
                    newSource.append(ch);
                }
            }
            Date date = (Date)m_simpleDateFormat.parseObject(newSource.toString(), pos);
            if (date == null) {
                // A failed retry is reported as a NullPointerException whose message quotes the
                // original, unrewritten source.
                throw new NullPointerException("date " + "\"" + source + "\"" + " could not be parsed");
            }
            return new PlainDate(date);
    }

    /**
     * Builds a fresh ParsePosition at the same index for the trial parse in parseObject.
     */
    private ParsePosition clone(ParsePosition pos) {
        ParsePosition p = new ParsePosition(pos.getIndex());
        p.setErrorIndex(p.getErrorIndex());
        return p;
    }

    /**
     * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
     */
    @Override
    public String getDescription() {
        if (m_description != null) {
            return m_description;
        }
        // Pattern instances describe themselves by pattern, for example "This expression should
        // resemble: dd/MM/yyyy".
        return "This expression should resemble: " + m_simpleDateFormat.toPattern();
    }
}
