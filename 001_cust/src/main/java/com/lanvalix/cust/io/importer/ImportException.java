/*
 * Reports a problem, either an error or a warning, found while importing one row. It carries the
 * row id, the affected column names, a detailed exception message and a separate overview message;
 * null messages are replaced by GENERIC_ERROR. A consumed flag lets handlers mark the report as
 * dealt with. equals and hashCode compare contents, so hash-based collections treat matching
 * reports as one.
 */
package com.lanvalix.cust.io.importer;

import java.util.Arrays;
import java.util.Objects;

public class ImportException extends java.lang.Exception
{
    public static final String GENERIC_ERROR = "An unknown error occurred.";
    private static final long serialVersionUID = 1L;
    /**
     * Starts false and is set only by consume; equals and hashCode ignore it.
     */
    boolean m_consumed = false;
    String[] m_columnNames;
    boolean m_isWarning;
    String m_rowID;
    /**
     * Backs getOverviewMessage; it is never null once any constructor finishes.
     */
    String m_similarMap;
    
    public ImportException(String rowID, String message, String overviewMessage, String[] columnNames)
    {
        this(rowID, message, overviewMessage, columnNames, false);
    }
    
    public ImportException(String rowID, String message, String overviewMessage, String[] columnNames, boolean isWarning)
    {
        // Both the detail message and the overview message fall back to GENERIC_ERROR when null.
        super(message == null ? GENERIC_ERROR : message);
        if(overviewMessage == null)
        {
            overviewMessage = GENERIC_ERROR;
        }
        
        m_rowID = rowID;
        m_columnNames = columnNames;
        m_similarMap = overviewMessage;
        setWarning(isWarning);
    }
    
    /**
     * Unlike the constructor above, this one never sets the warning flag, so it stays false.
     */
    public ImportException(String rowID, String message, String overviewMessage, Throwable cause, String[] columnNames) 
    {
        super(message == null ? GENERIC_ERROR : message, cause);
        if(overviewMessage == null)
        {
            overviewMessage = GENERIC_ERROR;
        }

        m_rowID = rowID;
        m_columnNames = columnNames;
        m_similarMap = overviewMessage;
    }
    
    public ImportException(String rowID, String overviewMessage, Throwable cause, String[] columnNames)
    {
        // Throwable then derives the message from the cause's toString, or leaves it null when the
        // cause is null, which is why hashCode handles a null message.
        super(cause);
        if(overviewMessage == null)
        {
            overviewMessage = GENERIC_ERROR;
        }

        m_rowID = rowID;
        m_columnNames = columnNames;
        m_similarMap = overviewMessage;
    }
    
    public void consume()
    {
        m_consumed = true;
    }

    @Override
    public int hashCode()
    {
        // Hashing on the message alone stays consistent with equals, which requires equal
        // messages; a null message hashes to 0.
        String msg = getMessage();
        if(msg == null)
        {
            return 0;
        }
        else
        {
            return msg.hashCode();
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Also returns false for null, since instanceof is false for it.
        if(obj instanceof ImportException == false)
        {
            return false;
        }
        
        ImportException that = (ImportException) obj;
        
        if(that.m_isWarning != this.m_isWarning)
        {
            return false;
        }
        
        if(Objects.equals(this.m_rowID, that.m_rowID) == false)
        {
            return false;
        }
        
        if(Objects.equals(this.m_similarMap, that.m_similarMap) == false)
        {
            return false;
        }
        
        if(Objects.equals(this.getMessage(), that.getMessage()) == false)
        {
            return false;
        }

        // A null array equals only another null, so null and an empty array differ here even
        // though getColumnNames returns an empty array for both.
        if(this.m_columnNames != null && that.m_columnNames != null)
        {
            if(Arrays.equals(this.m_columnNames, that.m_columnNames) == false)
            {
                return false;
            }
        }
        else if(this.m_columnNames != null || that.m_columnNames != null)
        {
            return false;
        }

        return true;
    }
    
    public String[] getColumnNames()
    {
        // A stored array is returned directly, not copied.
        if(m_columnNames == null)
        {
            return new String[0];
        }
        else
        {
            return m_columnNames;
        }
    }

    public String getRowID()
    {
        return m_rowID;
    }
    
    public String getOverviewMessage()
    {
        return m_similarMap;
    }
    
    public boolean isConsumed()
    {
        return m_consumed;
    }
    
    public boolean isWarning()
    {
        return m_isWarning;
    }
    
    /**
     * May change after construction; this affects equals but not hashCode.
     */
    public void setWarning(boolean isWarning)
    {
        m_isWarning = isWarning;
    }
}
