package com.lanvalix.cust.io.importer;

import org.apache.ojb.broker.query.Criteria;

/**
 * A special type of exception that indicates that its bean's property should be
 * skipped
 */
public class SkipAttributeException extends ImportException
{
    public enum Alarm
    {
        NONE(false)
        {
            @Override
            protected SkipAttributeException create(String rowID, Criteria criteria, String singleMessage, String patternMessage)
            {
                return new SkipAttributeException(NONE, rowID, singleMessage, patternMessage, criteria);
            }
        },
        WARNING(false)
        {
            @Override
            protected SkipAttributeException create(String rowID, Criteria criteria, String singleMessage, String patternMessage)
            {
                return new SkipAttributeException(WARNING, rowID, singleMessage, patternMessage, criteria);
            }
        },
        ERROR(true)
        {
            @Override
            protected SkipAttributeException create(String rowID, Criteria criteria, String singleMessage, String patternMessage)
            {
                return new SkipAttributeException(ERROR, rowID, singleMessage, patternMessage, criteria);
            }
        }
        ;

        boolean isError;

        Alarm(boolean isError)
        {
            this.isError = isError;
        }

        /**
         * Creates an exception describing how many matches a query produced.
         * 
         * @param attributeName
         * @param simpleClassName
         * @param rowID
         * @param resultCount
         * @param criteria
         * @return the new exception
         */
        public SkipAttributeException create(String attributeName, String simpleClassName, String rowID,
                int resultCount,
                Criteria criteria
        )
        {
            String singleMessage;
            String patternMessage;
            if (attributeName == null)
            {
                if (resultCount == 1)
                {
                    singleMessage = "This query for a " + simpleClassName + " resulted in 1 match.\n" + criteria;
                    patternMessage = "One or more queries for a " + simpleClassName + " resulted in 1 match.";
                }
                else
                {
                    singleMessage = "This query for a " + simpleClassName + " resulted in " + resultCount + " matches.\n" + criteria;
                    patternMessage = "One or more queries for a " + simpleClassName + " resulted in " + resultCount + " matches.";
                }
            }
            else
            {
                if (resultCount == 1)
                {
                    singleMessage = "This query for the attribute \"" + attributeName + "\" (a " + simpleClassName + ") resulted in 1 match.\n"
                            + criteria;
                    patternMessage = "One or more queries for \"" + attributeName + "\" (a " + simpleClassName + ") resulted in 1 match.";
                }
                else
                {
                    singleMessage = "The query for the attribute \"" + attributeName + "\" (a " + simpleClassName + ") resulted in "
                            + resultCount + " matches.\n" + criteria;
                    patternMessage = "One or more queries for \"" + attributeName + "\" (a " + simpleClassName + ") resulted in " + resultCount
                            + " matches.";
                }
            }
            return create(rowID, criteria, singleMessage, patternMessage);
        }

        protected abstract SkipAttributeException create(String rowID, Criteria criteria, String singleMessage, String patternMessage);

        public boolean isError()
        {
            return this.isError;
        }
    }

    Alarm m_alarm;
    Criteria m_criteria;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param alarm
     * @param rowID
     * @param message
     * @param overviewMessage
     * @param criteria
     */
    protected SkipAttributeException(Alarm alarm, String rowID, String message, String overviewMessage, Criteria criteria)
    {
        super(rowID, message, overviewMessage, null, !alarm.isError());
        this.m_criteria = criteria;
        this.m_alarm = alarm;
    }

    public Criteria getCriteria()
    {
        return this.m_criteria;
    }

    public Alarm getAlarm()
    {
        return this.m_alarm;
    }
}
