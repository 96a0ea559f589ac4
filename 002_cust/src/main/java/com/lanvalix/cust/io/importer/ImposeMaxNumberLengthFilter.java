/*
 * Shortens over-long plain decimal strings in each imported row map to a configured length, and
 * reports the values it cannot shorten. filter walks every value except the row id entry and
 * truncates matching decimals. It either writes the shortened text back or builds an
 * ImportException, which goes to whichever results sink the constructor set.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.cub.HtmlImportResultsCub;
import com.lanvalix.cust.util.MapFilter;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ImposeMaxNumberLengthFilter extends MapFilter<String, String> {
    /**
     * Matches only whole strings with at least one dot followed by digits, with an optional
     * leading minus, so integers such as "12345" never match and are left alone.
     */
    protected static final Pattern SIMPLE_DECIMAL_PATTERN = Pattern.compile("[-]?[0-9]*\\.+[0-9]+");

    protected int m_maxNumberLength;
    protected ImportResults m_results;
    protected HtmlImportResultsCub m_resultsCub;

    public ImposeMaxNumberLengthFilter(int maxNumberLength, ImportResults results) {
        this.m_maxNumberLength = maxNumberLength;
        this.m_results = results;
    }

    public ImposeMaxNumberLengthFilter(int maxNumberLength, HtmlImportResultsCub results) {
        this.m_maxNumberLength = maxNumberLength;
        this.m_resultsCub = results;
    }

    @Override
    public Map<String,String>[] filter(Map<String,String> map) throws Exception {
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            if (! "MapImporter#rowID".equals(key)) {
                String value = map.get(key);
                // Null values and values already within the limit pass through untouched.
                if (value != null && isSimpleDecimal(value) && value.length() > m_maxNumberLength) {
                    //trim the value down to the maximum length
                    value =  value.substring(0, m_maxNumberLength);
                    // With a limit of 5, "123.4567" becomes "123.4" and is written back.
                    // "123456.7" gives "12345" and "1234.56" gives "1234.", so both are reported,
                    // and the map keeps the untruncated original because nothing is put.
                    if (value.contains(".") && ! value.endsWith(".")) {
                        //we successfully trimmed a distant decimal, no warning required.
                        map.put(key, value);
                    } else {
                        //we couldn't discard non-integer values efficiently, so make a mention of what happened
                        ImportException t = new ImportException(
                                map.get("MapImporter#rowID"),
                                "This decimal value could not be shortened to " + m_maxNumberLength + " characters.",
                                "One or more values could not be shortened to " + m_maxNumberLength + " characters.",
                                new String[] {key}
                        );
                        // Each constructor sets only one of the two sinks and leaves the other
                        // null.
                        if (this.m_results != null) {
                            this.m_results.addThrowable(this.m_results.getInfoItem(), t);
                        }
                        if (this.m_resultsCub != null) {
                            this.m_resultsCub.addThrowable(this.m_resultsCub.getInfoItem(), t, true);
                        }
                    }    
                }
            }
        }
        // The row is returned as a single-element array, whether or not anything was shortened.
        return new Map[]{map};
    }

    protected boolean isSimpleDecimal(String s) {
        return SIMPLE_DECIMAL_PATTERN.matcher(s).matches();
    }
}
