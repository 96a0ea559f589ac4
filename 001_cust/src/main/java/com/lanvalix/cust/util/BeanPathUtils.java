package com.lanvalix.cust.util;

import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;

public class BeanPathUtils
{
    /**
     * Locate the column on the given table.
     *
     * The column name can be a simple name (like StdPrefix), an OID (like SKLStdPrefix), or a
     * database column name (like STDPRE).
     *
     * @param table BeanTablePath&lt;?,?,?&gt;
     * @param columnName String
     * @return The column path, or null if the column was not found.
     */
    public static BeanColumnPath<?,?,?> getColumn(BeanTablePath<?,?,?> table, String columnName)
    {
        for (BeanColumnPath<?,?,?> path : table.getColumns())
        {
            int i = path.getPath().lastIndexOf('.');
            String name = path.getPath().substring(i + 1);
            if (columnName.equalsIgnoreCase(name))
            {
                return path;
            }
            if (columnName.equalsIgnoreCase(path.getDatabaseName()))
            {
                return path;
            }
            if (columnName.equalsIgnoreCase(path.getColumnOid()))
            {
                return path;
            }
        }
        return null;
    }
}
