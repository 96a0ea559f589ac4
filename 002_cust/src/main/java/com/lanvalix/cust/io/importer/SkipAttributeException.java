package com.lanvalix.cust.io.importer;

import org.apache.ojb.broker.query.Criteria;

/** An exception encountered when populating an attribute indicating that the value collected should be skipped.
 * The import may continue, however the actual value should not be used.
 */
public class SkipAttributeException extends ImportException {

    private static final long serialVersionUID = 1L;

    Alarm m_alarm;

    Criteria m_criteria;

    /** The alarm levels associated with a {@link SkipAttributeException}. */
    public enum Alarm {

        /** No alarm is raised. */
        NONE(false) {
            @Override
            protected SkipAttributeException create(String rowID, Criteria criteria, String singleMessage,
                    String patternMessage) {
                return new SkipAttributeException(Alarm.NONE, rowID, singleMessage, patternMessage, criteria);
            }
        },

        /** A warning is raised; this level is not treated as an error. */
        WARNING(false) {
            @Override
            protected SkipAttributeException create(String rowID, Criteria criteria, String singleMessage,
                    String patternMessage) {
                return new SkipAttributeException(Alarm.WARNING, rowID, singleMessage, patternMessage, criteria);
            }
        },

        /** An error is raised. */
        ERROR(true) {
            @Override
            protected SkipAttributeException create(String rowID, Criteria criteria, String singleMessage,
                    String patternMessage) {
                return new SkipAttributeException(Alarm.ERROR, rowID, singleMessage, patternMessage, criteria);
            }
        };

        /** Constructs the alarm */
        Alarm(boolean isError) {
            m_isError = isError;
        }

        public SkipAttributeException create(String attributeName, String simpleClassName, String rowID,
                int resultCount, Criteria criteria) {
            String singleMessage;
            String patternMessage;
            if (attributeName == null) {
                if (resultCount == 1) {
                    singleMessage = "This query for a " + simpleClassName + " resulted in 1 match.\n" + criteria;
                    patternMessage = "One or more queries for a " + simpleClassName + " resulted in 1 match.";
                } else {
                    singleMessage = "This query for a " + simpleClassName + " resulted in " + resultCount
                            + " matches.\n" + criteria;
                    patternMessage = "One or more queries for a " + simpleClassName + " resulted in " + resultCount
                            + " matches.";
                }
            } else {
                if (resultCount == 1) {
                    singleMessage = "This query for the attribute \"" + attributeName + "\" (a " + simpleClassName
                            + ") resulted in 1 match.\n" + criteria;
                    patternMessage = "One or more queries for \"" + attributeName + "\" (a " + simpleClassName
                            + ") resulted in 1 match.";
                } else {
                    singleMessage = "The query for the attribute \"" + attributeName + "\" (a " + simpleClassName
                            + ") resulted in " + resultCount + " matches.\n" + criteria;
                    patternMessage = "One or more queries for \"" + attributeName + "\" (a " + simpleClassName
                            + ") resulted in " + resultCount + " matches.";
                }
            }
            return create(rowID, criteria, singleMessage, patternMessage);
        }

        protected abstract SkipAttributeException create(String rowID, Criteria criteria, String singleMessage,
                String patternMessage);

        public boolean isError() {
            return m_isError;
        }

        /* package */ boolean m_isError;
    }

    /** Constructs the exception.
     * @param alarm
     *            The level of attention required.
     * @param message
     *            The specific message to be displayed, typically a description of the exact attribute which could not
     *            be matched.
     * @param overviewMessage
     *            The generic display of the problem. This is a general message that describes the kind of problem
     *            rather than the specific case and is used to aggregate multiple occurrences of this problem type. */
    protected SkipAttributeException(Alarm alarm, String rowID, String message, String overviewMessage,
            Criteria criteria) {
        super(rowID, message, overviewMessage, null, !alarm.isError());
        m_criteria = criteria;
        m_alarm = alarm;
    }

    /** Returns the criteria associated with this match which created a condition where one or multiple results
     * exist.
     * @return The criteria to be used to identify the problem matched. */
    public Criteria getCriteria() {
        return m_criteria;
    }

    public Alarm getAlarm() {
        return m_alarm;
    }

}
