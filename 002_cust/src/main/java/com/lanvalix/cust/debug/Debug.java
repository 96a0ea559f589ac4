package com.lanvalix.cust.debug;

import com.lanvalix.cust.util.strings.StringTable;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.LoggerUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility methods during debugging. These methods aren't intended for production
 */
public class Debug
{
    private static Map<String,String> aliasNameMap = new HashMap<String,String>();


    /**
     * For efficiency, saves all alias names
     */
    public static String findAliasName(X2Broker broker, String tableObjectPrefix, String javaName)
    {
        String key = tableObjectPrefix + "#" + javaName;
        String returnValue = aliasNameMap.get(key);
        if (returnValue == null)
        {
            DataDictionary dictionary = DataDictionary.getDistrictDictionary(broker.getPersistenceKey());
            for (Iterator<DataDictionaryField> iter=dictionary.getFieldIterator(); iter.hasNext() && (returnValue == null); )
            {
                DataDictionaryField field = iter.next();
                // The object prefix mapping assumes a 1-1 relationship between table object and database table names
                if (field.getJavaName().equalsIgnoreCase(javaName) && field.getDatabaseName().startsWith(tableObjectPrefix))
                {
                    String shortName = field.getUserShortName();
                    if (Objects.equals(shortName,javaName))
                        returnValue = javaName;
                    else
                        returnValue = javaName + " (" + shortName + ")";
                }
            }
            if (returnValue == null)
                returnValue = javaName;
            aliasNameMap.put(key, returnValue);
        }
        return returnValue;
    }


    public static String describe(X2Broker broker, boolean includeOneRecursionLayer, Object ... objects)
    {
        DataGrid grid = createGrid(broker,includeOneRecursionLayer,true,objects);
        StringTable table = new StringTable(grid);
        return table.toString(99999999);
    }


    /**
     * Identify all of the properties of one or more objects and returns the results as a datagrid.
     * When not horizontal, the grid has a row for each property and a column for each object reviewed.
     *
     * When comparing multiple objects, this gives an easy way to "diff" them.
     *
     * If includeOneRecursionLayer is true, createGrid() will be called once more for any bean-valued properties.
     **/
    public static DataGrid createGrid(X2Broker broker, boolean includeOneRecursionLayer, boolean horizontal, Object ... objects)
    {
        if (objects == null)
            throw new NullPointerException();
        if (objects.length == 0)
            throw new IllegalArgumentException();

        // Identify all getter methods from the first object passed in
        Method[] methods = objects[0].getClass().getMethods();

        // Identify unimportant methods to ignore
        Collection<String> unimportantGetters = new HashSet<String>();
        unimportantGetters.add("getFirstIdentifyingValue");
        unimportantGetters.add("getClass");
        unimportantGetters.add("getDirtyMembers");
        unimportantGetters.add("getLastModifiedTime");
        unimportantGetters.add("getPersistenceKey");

        // Identify the database table name so that we can use it to fetch the bean table name
        String objectPrefix;
        try { objectPrefix = objects[0].getClass().getField("OBJECT_PREFIX").get(null).toString(); }
        catch (Throwable t) { objectPrefix = null; }

        // In order to preserve the order in which the fields should be displayed
        // Map #1 String --> property name
        // Map #2 Object --> property value
        List<SortedMap<String,Object>> maps = new ArrayList<SortedMap<String,Object>>();

        // Gather information from the 1..n objects being reviewed
        for (int objectIndex=0; objectIndex<objects.length; objectIndex++)
        {
            SortedMap<String,Object> map = new TreeMap<String,Object>();
            maps.add(map);

            // Create the column for this object
            for (Method method: methods)
            {
                String name = method.getName();
                Object value = null;

                try
                {
                    // Step 1: Eliminate non-getters and unwanted methods
                    boolean include = ((method.getName().startsWith("get"))
                                      && (method.getParameterTypes().length == 0)
                                      && (!unimportantGetters.contains(method.getName())));

                     // Step 2: Sub-filter based parameters - should we recurse into subelements?
                    boolean isBean = X2BaseBean.class.isAssignableFrom(method.getReturnType());
                    if (isBean)
                        include &= includeOneRecursionLayer;
                    else
                        include &= (!Collection.class.isAssignableFrom(method.getReturnType()));

                    // Step 3: Process the result
                    if (include)
                    {
                        // Remove the "get"
                        name = name.substring(3);
                        // Fetch the value
                        try
                        {
                            value = method.invoke(objects[objectIndex]);
                        }
                        catch (Throwable t)
                        {
                            value = "ERROR";
                        }
                        if (isBean)
                        {
                            if (value == null)
                                value = "null";
                            else if (value instanceof X2BaseBean)
                                value = Debug.createGrid(broker, false, !horizontal, ((X2BaseBean)value));
                        }
                        else if (value != null)
                        {
                            // Fields don't have nice names, so use the alias value
                            if (name.startsWith("Field") && (objectPrefix != null))
                                name = findAliasName(broker, objectPrefix, name);

                            // Special formatting for byte arrays and other compound objects
                            if (method.getReturnType().isArray() && method.getReturnType().getComponentType().equals(byte.class))
                            {
                                byte[] data = (byte[])value;
                                if (data.length == 0)
                                    value = null;
                                else if (data.length < 50)
                                    value = "byte[] \"" + new String(data) + "\"";
                                else
                                    value = "byte[" + data.length + "] ...";
                            }
                            else if (method.getReturnType().isArray() && method.getReturnType().getComponentType().equals(String.class))
                            {
                                String[] data = (String[])value;
                                StringBuffer sb = new StringBuffer();
                                for (String s: data)
                                    sb.append("\"" + s + "\"");
                                value = sb.toString().trim();
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    String msg = LoggerUtils.convertThrowableToString(t);
                    value = msg;
                }

                if (value != null)
                    map.put(name,value);
            }
        }

        DataGrid grid = new DataGrid();
        if (horizontal)
        {
            for (int mapIndex=0; mapIndex<maps.size(); mapIndex++)
            {
                grid.append();
                for (String key: maps.get(mapIndex).keySet())
                {
                    Object value = maps.get(mapIndex).get(key);
                    grid.set(key, value);
                }
            }
        }
        else
        {
            // Insertion order for a grid is defined by the first record.  To account for variance in the
            // order, identify all keys up front
            SortedSet<String> allKeys = new TreeSet<String>();
            for (int mapIndex=0; mapIndex<maps.size(); mapIndex++)
                allKeys.addAll(maps.get(mapIndex).keySet());

            // Each record is ...
            // "Property" -- {db property name}
            // "Value #0" -- {value property}
            // "Value #1" -- {value property}
            for (String key: allKeys)
            {
                grid.append();
                grid.set("Property", key);
                for (int mapIndex=0; mapIndex<maps.size(); mapIndex++)
                {
                    // If only one record being reviewed, call the column 'value'
                    if ((mapIndex == 0) && (maps.size() == 1))
                        grid.set("Value", maps.get(mapIndex).get(key));
                    else
                        grid.set("Value #" + mapIndex, maps.get(mapIndex).get(key));
                }
            }
        }

        return grid;
    }
}
