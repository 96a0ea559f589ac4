/*
 * Defines typed keys for reading report parameters out of a map; each key pairs a parameter name
 * with the class of its value. Interface fields are implicitly public static final, so every
 * implementer and caller shares one instance of each key. The save-behavior and export-file-type
 * keys are anonymous subclasses whose one-argument get forwards to a two-argument overload with a
 * fixed value.
 */
package com.lanvalix.cust.reports;

import com.lanvalix.cust.util.Key;

import java.io.File;
import java.util.Map;

public interface ArborParameterConstants
{
    public final Key<File> PARAMETER_FILE = new Key<File>("file", File.class);

    public final Key<Boolean> PARAMETER_USE_TIMER = new Key<Boolean>("useTimer", Boolean.class);

    public final Key<Boolean> PARAMETER_TABS_IN_OUTPUT =
            new Key<Boolean>("tabsInOutput", Boolean.class);

    public final Key<Boolean> PARAMETER_VALIDATE_BEANS =
            new Key<Boolean>("validateBeans", Boolean.class);

    public final Key<String> PARAMETER_EMAIL_RECIPIENTS =
            new Key<String>("emailRecipients", String.class);

    /**
     * The constants are the values that PARAMETER_SAVE_BEHAVIOR is typed to carry.
     */
    public enum SaveBehavior
    {
        SAVE_ALWAYS, SAVE_NEVER, SAVE_ZERO_ERRORS;
    }

    public final Key<SaveBehavior> PARAMETER_SAVE_BEHAVIOR =
            new Key<SaveBehavior>("saveBehavior", SaveBehavior.class) {
                private static final long serialVersionUID = 1L;

                // Forwards to the two-argument overload with SAVE_ALWAYS as the second argument.
                @Override
                public SaveBehavior get(Map<?, ?> performance) {
                    return get(performance, SaveBehavior.SAVE_ALWAYS);
                }
            };

    public final Key<Integer> PARAMETER_ERRORS_AND_WARNINGS_TABLE_LIMIT =
            new Key<Integer>("errorsAndWarningsTableLimit", Integer.class);

    public final Key<Integer> PARAMETER_BEAN_AUDIT_TABLE_LIMIT =
            new Key<Integer>("beanAuditTableLimit", Integer.class);

    public final Key<Integer> PARAMETER_MAX_DECIMAL_LENGTH =
            new Key<Integer>("maxDecimalLength", Integer.class);

    public final Key<String> PARAMETER_EXPORT_FILE_TYPE =
            new Key<String>("exportFileType", String.class) {
                private static final long serialVersionUID = 1L;

                // Calls the superclass two-argument get with "csv" as the second argument.
                @Override
                public String get(Map<?, ?> performance) {
                    return super.get(performance, "csv");
                }
            };
}
