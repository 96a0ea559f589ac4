package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.cub.HtmlImportResultsCub;
import com.lanvalix.cust.util.MapFilter;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * This filter is designed to shorten values in an import that are numbers
 * consisting solely of digits and a decimal point, and whose length
 * exceeds some maximum value. If such a number is encountered, its length is
 * reduced to the maximum value.
 */
public class ImposeMaxNumberLengthFilter extends MapFilter<String, String>
{
    // Matches only simple decimal numbers
    protected static final Pattern SIMPLE_DECIMAL_PATTERN = Pattern.compile("[-]?[0-9]*\\.+[0-9]+");

    protected int m_maxNumberLength;
    protected ImportResults m_results;
    protected HtmlImportResultsCub m_resultsCub;

    public ImposeMaxNumberLengthFilter(int maxNumberLength,
                                       ImportResults results
    ) {
        this.m_maxNumberLength = maxNumberLength;
        this.m_results = results;
    }

    public ImposeMaxNumberLengthFilter(int maxNumberLength,
                                       HtmlImportResultsCub results
    ) {
        this.m_maxNumberLength = maxNumberLength;
        this.m_resultsCub = results;
    }

    /**
     * @see com.lanvalix.cust.util.MapFilter#filter(java.util.Map)
     */
    @Override
    public Map<String, String>[] filter(Map<String, String> map)
        throws Exception {
        for (String key : map.keySet()) {
            if (!MapImporter.ROW_ID.equals(key)) {
                String value = map.get(key);
                if (value != null && isSimpleDecimal(value)) {
                    if (value.length() > this.m_maxNumberLength) {
                        value = value.substring(0, this.m_maxNumberLength);
                        if (!value.contains(".") || value.endsWith(".")) {
                            String rowID = map.get(MapImporter.ROW_ID);
                            String specificMsg = "This decimal value could not be shortened to "
                                    + this.m_maxNumberLength + " characters.";
                            String overviewMsg = "One or more values could not be shortened to "
                                    + this.m_maxNumberLength + " characters.";
                            ImportException ex = new ImportException(rowID, specificMsg, overviewMsg, new String[] {key});
                            if (m_results != null) {
                                m_results.addThrowable(m_results.getInfoItem(), ex);
                            }
                            if (m_resultsCub != null) {
                                m_resultsCub.addThrowable(m_resultsCub.getInfoItem(), ex, true);
                            }
                        } else {
                            map.put(key, value);
                        }
                    }
                }
            }
        }
        return new Map[] {map};
    }

    protected boolean isSimpleDecimal(String s) {
        return SIMPLE_DECIMAL_PATTERN.matcher(s).matches();
    }
}
