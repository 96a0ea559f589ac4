/*
 * Bundles several runtime exceptions into one, whose message joins their messages, each followed
 * by a newline.
 */
package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.List;

public class MultipleRuntimeException extends RuntimeException
{
	private List<RuntimeException> m_exceptions;
	
	private static String createMessage(List<RuntimeException> exceptions)
	{
		StringBuffer sb=new StringBuffer();
		
		for(int a=0; a < exceptions.size(); a++)
		{
			sb.append(exceptions.get(a).getMessage()+"\n");
		}
		
		return sb.toString();
	}
	
	public MultipleRuntimeException(List<RuntimeException> exceptions)
	{
		super(createMessage(exceptions));
		
		// The list is copied here and again in getExceptions, so caller references cannot change
		// it; an empty list gives an empty message.
		m_exceptions=new ArrayList<RuntimeException>(exceptions);
	}
	
	public List<RuntimeException> getExceptions()
	{
		return new ArrayList<RuntimeException>(m_exceptions);
	}
}
