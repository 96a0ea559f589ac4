package com.lanvalix.cust.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The purpose of this class is to iterate over a two-dimensional array
 * of data, row by row. For each iteration, this {@link Iterator} gives
 * back a List with the elements of a row.
 *
 */
public class MatrixIterator
	implements Iterator<List<Cell<?>>>
{
	Object[][] m_matrix;
	int row = 0;

	public MatrixIterator(Object[][] matrix)
	{
		if (matrix == null)
			throw new NullPointerException();
		for (int a = 0; a < matrix.length; a++)
			if (matrix[a] == null)
				throw new NullPointerException("a = " + a);

		m_matrix = matrix;
	}

	@Override
	public boolean hasNext()
	{
		if (row < m_matrix.length)
			return true;
		else
			return false;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Cell<?>> next()
	{
		List<Cell<?>> returnValue = new ArrayList<Cell<?>>();

		for (int col = 0; col < m_matrix[row].length; col++)
			returnValue.add(new Cell<Object>(m_matrix[row][col]));

		row++;
		return returnValue;
	}

}
