package com.lanvalix.cust.util;

import java.util.Map;

/**
 * An object that may be chained into a map importation process
 * in order to modify (filter) its contents before persistence.
 */
public abstract class MapFilter<K,V>
{
	/**
	 * The returned array is the complete result of filtering the Map given to this
	 * function; thus, to discard the Map, return a zero-length array. If the map
	 * should be passed unchanged to the next filter in the chain, return
	 * <code><pre>{filter}</pre></code>. If the contents of the map should be
	 * subdivided into multiple maps, placing that content into new map objects,
	 * return that array and discard the given map.
	 * 
	 * @param filter The filter that the implementing filter can choose to modify
	 * or discard.
	 */
	public abstract Map<K,V>[] filter(Map<K,V> filter) throws Exception;
	
	public void applySubsectionIDs(String importRowID, Map[] newMaps)
	{
		int seqNum = 1;
		int ordinalWidth = Integer.toString(newMaps.length).length();
		
		for (Map youngMap : newMaps)
		{
			if (newMaps.length > 1)
			{
				if (importRowID != null)
				{
					// zero-pad the sequence number to a common width
					String seqNumStr = Integer.toString(seqNum);
					while (seqNumStr.length() < ordinalWidth)
						seqNumStr = "0" + seqNumStr;
					
					youngMap.put("MapImporter#rowID", importRowID + "." + seqNumStr);
				}
				else
					youngMap.put("MapImporter#rowID", Integer.toString(seqNum));
			}
			else
				youngMap.put("MapImporter#rowID", importRowID);
			
			seqNum++;
		}
	}
}
