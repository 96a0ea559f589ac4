/*
 * Subclasses split one row map into several maps, and applySubsectionIDs stamps each resulting map
 * with a row ID derived from its parent's.
 */
package com.lanvalix.cust.util;

import java.util.Map;

public abstract class MapFilter<K, V>
{
	public abstract Map<K, V>[] filter(Map<K, V> row) throws Exception;
	
	/**
	 * With more than one child, indexes start at 1 and are zero-padded to the widest index, e.g.
	 * parent "7" with 12 children gives "7.01" to "7.12". A null parent gives plain "1", "2". A
	 * single child takes the parent ID, even null.
	 */
	public void applySubsectionIDs(String parentRowID, Map[] newChildren)
	{
		int subsectionDigits=Integer.toString(newChildren.length).length();
		
		int subsectionIndex=1;
		
		for(Map newChild : newChildren)
		{
			if(newChildren.length > 1)
			{
				if(parentRowID == null)
				{
					newChild.put("MapImporter#rowID", Integer.toString(subsectionIndex));
				}
				else
				{
					String subsection=null; 
					
					// left-pad with zeros to the digit count of the largest index
					for(subsection=Integer.toString(subsectionIndex); subsection.length() < subsectionDigits; subsection="0"+subsection); 
					
					newChild.put("MapImporter#rowID", parentRowID+"."+subsection);
				}
			}
			else
			{
				newChild.put("MapImporter#rowID", parentRowID);
			}
			
			subsectionIndex++;
		}
	}
}
