package com.lanvalix.cust.io.importer.app;

import com.lanvalix.cust.io.importer.ImportException;

import java.util.List;

/**
 * An ImportException for a record that failed validation, with the validation errors.
 */
public class ValidationImportException extends ImportException
{
    private static final long serialVersionUID = 1L;
    List<String> m_validationErrors;

    /**
     * @param rowID the row of the record
     * @param message the message
     * @param overviewMessage the message shared by similar exceptions
     * @param columnNames the columns involved
     * @param validationErrors the validation errors
     */
    public ValidationImportException(String rowID, String message, String overviewMessage, String[] columnNames,
            List<String> validationErrors)
    {
        super(rowID, message, overviewMessage, columnNames);
        m_validationErrors = validationErrors;
    }

    /**
     * @return the validation errors
     */
    public List<String> getValidationErrors()
    {
        return m_validationErrors;
    }
}
