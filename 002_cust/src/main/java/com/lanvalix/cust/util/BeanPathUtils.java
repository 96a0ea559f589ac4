/*
 * Finds a table's column by a name given in any letter case, trying each column in turn against
 * its last path segment, its database name and its column oid, and returning the first column that
 * matches.
 */
package com.lanvalix.cust.util;

import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;

public class BeanPathUtils
{
    public static BeanColumnPath<?, ?, ?> getColumn(BeanTablePath<?, ?, ?> table, String columnName)
    {
        for (BeanColumnPath<?, ?, ?> column : table.getColumns())
        {
            // match by the column path name
            int dotIndex = column.getPath().lastIndexOf('.');
            // With no dot, lastIndexOf gives -1, so the whole path is used; "a.b.c" gives "c".
            String name = column.getPath().substring(dotIndex + 1);
            if (columnName.equalsIgnoreCase(name))
                return column;

            // match by the database name
            if (columnName.equalsIgnoreCase(column.getDatabaseName()))
                return column;

            // match by the column oid
            if (columnName.equalsIgnoreCase(column.getColumnOid()))
                return column;

        }
        // Reached when no column matches.
        return null;
    }
}
