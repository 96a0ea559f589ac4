/*
 * Turns arbitrary objects into tables of their getter values for debugging. createGrid reads every
 * public no-argument getter of the first object's class, calls it on each object, and gathers the
 * results into one sorted name-to-value map per object. It then lays the maps out either as one
 * row per object or as one row per property with a value column per object. Getters that return
 * beans are expanded into nested grids one level deep. Getters named like "Field..." are
 * relabelled through findAliasName, which looks them up in the district data dictionary and caches
 * the label.
 */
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

public class Debug {
	/**
	 * Cache of labels keyed by "prefix#javaName", filled by findAliasName and never cleared, so
	 * each pair scans the dictionary at most once.
	 */
	private static Map<String,String> aliasNameMap = new HashMap<String,String>();
	
	/**
	 * Returns the name alone when the matching field's user short name equals it, "name (short)"
	 * when it differs, and the name alone when no field matches. For example, "FieldA001" with
	 * short name "Grade" gives "FieldA001 (Grade)". The Java name is matched ignoring case, and
	 * the database name must start with the prefix.
	 */
	public static String findAliasName(X2Broker broker, String tableObjectPrefix, String javaName){
		String key = tableObjectPrefix+"#"+javaName;
		String returnValue = aliasNameMap.get(key);
		if(returnValue==null){
			DataDictionary dictionary =  DataDictionary.getDistrictDictionary(broker.getPersistenceKey());
			Iterator<DataDictionaryField> iter = dictionary.getFieldIterator();
			while(iter.hasNext() && returnValue==null){
				DataDictionaryField field = iter.next();
				if(field.getJavaName().equalsIgnoreCase(javaName)  &&  field.getDatabaseName().startsWith(tableObjectPrefix)){
					String shortName = field.getUserShortName();
					if(Objects.equals(shortName, javaName)){
						returnValue =  javaName;
					}else{
						returnValue =  javaName+" ("+shortName+")";						
					}
				}
			}
			// Names with no matching field are cached as well, so the dictionary is not rescanned
			// for them.
			if(returnValue==null){
				returnValue = javaName;
			}
			aliasNameMap.put(key, returnValue);
		}		
		return returnValue;
	}
	public static String describe(X2Broker broker, boolean includeOneRecursionLayer, Object...objects){
		DataGrid grid = createGrid(broker,includeOneRecursionLayer,true, objects);
		StringTable table = new StringTable(grid);
		return table.toString(99999999);
	}
	public static DataGrid createGrid(X2Broker broker, boolean includeOneRecursionLayer, boolean horizontal, Object...objects){
		// At least one object is required, because the getter list and OBJECT_PREFIX come from the
		// class of objects[0].
		if(objects==null){throw new NullPointerException();}
		if(objects.length==0){throw new IllegalArgumentException();}
		Method [] methods = objects[0].getClass().getMethods();
		Collection<String> unimportantGetters = new HashSet<String>();
		unimportantGetters.add("getFirstIdentifyingValue");
		unimportantGetters.add("getClass");
		unimportantGetters.add("getDirtyMembers");
		unimportantGetters.add("getLastModifiedTime");
		unimportantGetters.add("getPersistenceKey");
		String objectPrefix;
		
		// Reads the static OBJECT_PREFIX field; if the class has none or it cannot be read, the
		// prefix stays null and alias lookup is skipped.
		try{
			objectPrefix = objects[0].getClass().getField("OBJECT_PREFIX").get(null).toString();
		}catch(Throwable t){		
			objectPrefix = null;
		}
			
		
		List<SortedMap<String,Object>> maps = new ArrayList<SortedMap<String,Object>>();
		for(int i=0;i<objects.length;i++){
			SortedMap<String,Object> map = new TreeMap<String,Object>();
			maps.add(map);
			for(Method method : methods){
				String name = method.getName();
				Object value = null;
				try{
					boolean include = method.getName().startsWith("get") 
							&& method.getParameterTypes().length==0
							&& !unimportantGetters.contains(method.getName());
					
					// Bean-returning getters are kept only when one recursion layer is allowed;
					// other getters are kept unless they return a Collection.
					boolean isBean = X2BaseBean.class.isAssignableFrom(method.getReturnType());
					if(isBean){
						include &= includeOneRecursionLayer;
					}else{
						include &= !Collection.class.isAssignableFrom(method.getReturnType());
					}
					if(include){
						name = name.substring(3); // remove word get
						try{
							// Invoking a method of the first object's class on an object of an
							// unrelated class throws, so such values show as "ERROR".
							value = method.invoke(objects[i]);
						}catch(Throwable t){
							value = "ERROR";
						}
						if(isBean){
							if(value==null){
								value = "null";
							}else if(value instanceof X2BaseBean){
								 // The nested call passes false for recursion, so beans inside
								 // beans are not expanded, and it flips the orientation of the
								 // sub-grid.
								 value = createGrid(broker, false, !horizontal, value);
							}
						}else if(value!=null){
							if(name.startsWith("Field") && objectPrefix!=null){
								name = findAliasName(broker, objectPrefix, name);
							}
							// Empty byte arrays become null and are dropped; arrays shorter than
							// 50 bytes are shown as text in the platform charset; longer ones are
							// shown only by their length.
							if(method.getReturnType().isArray() && method.getReturnType().getComponentType().equals(byte.class)){
								byte[] data = (byte[])value;
								if(data.length==0){
									value = null;
								}else if(data.length<50){
									value = "byte[] \""+new String(data)+"\"";
								}else{
									value = "byte["+data.length+"] ...";
								}
							}else if(method.getReturnType().isArray() && method.getReturnType().getComponentType().equals(String.class)){
								String[] data = (String[])value;
								StringBuffer sb = new StringBuffer();
								// Each element is quoted and appended with no separator, so
								// {"a","b"} becomes "a""b".
								for (String s: data){
									sb.append("\""+s+"\"");
								}
								value = sb.toString().trim();
							}
						}
					}
				}catch(Throwable t){
					// Any other failure records the stack trace text as the value.
					String msg = LoggerUtils.convertThrowableToString(t);
					value = msg;
				}
				
				// Nulls are left out, so a non-bean getter returning null does not appear, while a
				// null bean shows as "null".
				if(value!=null){
					map.put(name, value);
				}
			}
		}
		 
		DataGrid grid = new DataGrid();
		 
		if(horizontal){
			for(int i=0;i<maps.size();i++){
				grid.append();
				for(String key : maps.get(i).keySet()){
					Object value = maps.get(i).get(key);
					grid.set(key, value);
				}
			}		
		}else{
			// Rows come from the union of all property names, so an object lacking a property gets
			// null in its column.
			SortedSet<String> allKeys = new TreeSet<String>();
			for(int i=0;i<maps.size();i++){
				allKeys.addAll(maps.get(i).keySet());
			}
			for(String key : allKeys){
				grid.append();
				grid.set("Property", key);
				for(int i=0;i<maps.size();i++){
					// A single object gets a plain "Value" column; several objects get "Value #0",
					// "Value #1" and so on.
					if(i==0 && maps.size()==1){
						grid.set("Value", maps.get(i).get(key));
					}else{
						grid.set("Value #"+i, maps.get(i).get(key));
					}
				}
			}
		}
		return grid;
		
	}

}
