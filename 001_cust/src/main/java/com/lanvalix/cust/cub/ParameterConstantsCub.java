package com.lanvalix.cust.cub;

import com.lanvalix.cust.util.Key;

import java.io.File;
import java.util.Map;

/**
 * Constants used for parameter keys in Arbor.
 * 
 * ToolJavaSource.getParameters().get(ParameterConstantsCub.PARAMETER_FILE);
 * 
 */
public interface ParameterConstantsCub {

    /** OpeningTarget: File */
    public static final Key<File> PARAMETER_FILE = new Key<File>("file", File.class);

    /** Show the summary view of the results? */
    public static final Key<Boolean> PARAMETER_BEAN_SHOW_SUMMARY = new Key<Boolean>("showSummary", Boolean.class);

    /** If present, tabs will be used. Otherwise, the sections will be sequential headings */
    public static final Key<Boolean> PARAMETER_TABS_IN_OUTPUT = new Key<Boolean>("tabsInOutput", Boolean.class);


    /** comma separated list of email addresses */
    public static final Key<String> PARAMETER_EMAIL_RECIPIENTS = new Key<String>("emailRecipients", String.class);

    /** Determines when the changes made should be saved. */
    public static enum SaveBehavior {
        SAVE_ALWAYS, SAVE_NEVER, SAVE_ZERO_ERRORS
    }

    public static final Key<SaveBehavior> PARAMETER_SAVE_BEHAVIOR =
            new Key<SaveBehavior>("saveBehavior", SaveBehavior.class) {
                private static final long serialVersionUID = 1L;

                @Override
                public SaveBehavior get(Map<?, ?> parameters) {
                    return get(parameters, SaveBehavior.SAVE_ALWAYS);
                }
            };

    /** Limit on the number of errors and warnings to display */
    public static final Key<Integer> PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT =
            new Key<Integer>("errorsAndWarningsTableLimit", Integer.class);


    /** Limit on the number of new, modified or deleted beans to display */
    public static final Key<Integer> PARAMETER_BEAN_AUDIT_TABLE_LIMIT =
            new Key<Integer>("beanAuditTableLimit", Integer.class);

    /** Limit on the number of queries to display */
    public static final Key<Integer> PARAMETER_QUERY_AUDIT_TABLE_LIMIT =
            new Key<Integer>("queryAuditTableLimit", Integer.class);


    /** The maximum length allowed for a decimal value. */
    public static final Key<Integer> PARAMETER_MAX_DECIMAL_LENGTH =
            new Key<Integer>("maxDecimalLength", Integer.class);

    /** The export file type; defaults to csv. */
    public static final Key<String> PARAMETER_EXPORT_FILE_TYPE =
            new Key<String>("exportFileType", String.class) {
                private static final long serialVersionUID = 1L;

                @Override
                public String get(Map<?, ?> parameters) {
                    return super.get(parameters, "csv");
                }
            };

    /**
     * Use the CUB version of the export utilities.
     */
    public static final Key<Boolean> PARAMETER_USE_CUB_EXPORT =
            new Key<Boolean>("useCubExport", Boolean.class);

}
