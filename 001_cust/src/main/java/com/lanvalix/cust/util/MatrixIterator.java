/*
 * Walks a two-dimensional array row by row, returning each row as a new list with every element
 * wrapped in a Cell.
 */
package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatrixIterator implements Iterator<List<Cell<?>>>
{
	Object[][] m_matrix;
	int row=0;
	
	/**
	 * Null rows are rejected here, with their index in the message, so next never meets one; rows
	 * may differ in length.
	 */
	public MatrixIterator(Object[][] matrix)
	{
		if(matrix == null)
		{
			throw new NullPointerException();
		}
		
		for(int a=0; a < matrix.length; a++)
		{
			if(matrix[a] == null)
			{
				throw new NullPointerException("a = "+a);
			}
		}
		
		m_matrix=matrix;
	}

	public boolean hasNext()
	{
		return row < m_matrix.length;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	
	public List<Cell<?>> next()
	{
		List<Cell<?>> returnValue=new ArrayList<Cell<?>>();
		
		// row is not checked, so calling next after hasNext returns false throws
		// ArrayIndexOutOfBoundsException.
		for(int col=0; col < m_matrix[row].length; col++)
		{
			returnValue.add(new Cell<Object>(m_matrix[row][col]));
		}
		
		row += 1;
		
		return returnValue;
	}
}
