/*
 * Describes a fixed-width text layout as a charset plus one positive width per column. It passes a
 * readable description to TableDataFormat, hands itself to a FixedWidthMapImporterFactory to
 * import a file, and can emit Java source that rebuilds an equal format. Custom serialization
 * writes a version number, the widths and the charset name, and readObject reads them back in that
 * same order.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.FixedWidthMapImporterFactory;
import com.lanvalix.cust.io.importer.MapImporterFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.List;

public class FixedWidthFormat extends TableDataFormat {
	private static final long serialVersionUID = 1l;

	/**
	 * Unboxes the list into an array and delegates, so the same validation applies.
	 */
	public FixedWidthFormat(Charset charset, List<Integer> columnWidths) {
		this(charset, convertList(columnWidths));
	}

	private static int[] convertList(List<Integer> columnWidths) {
		int[] _columnWidths = new int[columnWidths.size()];
		for (int i=0; i < _columnWidths.length; ++i)
			_columnWidths[i] = columnWidths.get(i);
		return _columnWidths;
	}

	/**
	 * Rejects a null charset or width array and any width of zero or less, e.g. {5, 0} fails with
	 * "columnWidths[1] must be positive, but it was 0". The caller's array is kept itself, not a
	 * copy.
	 */
	public FixedWidthFormat(Charset charset, int[] columnWidths) {
		super( toString( charset, columnWidths ) );

		if (columnWidths == null) {
			throw new NullPointerException();
		}

		if (charset == null) {
			throw new NullPointerException();
		}

		m_charset = charset;
		m_columnWidths = columnWidths;

		for (int i = 0; i < columnWidths.length; i++) {
			if (columnWidths[i] <= 0) {
				throw new IllegalArgumentException( "columnWidths[" + i + "] must be positive, but it was " +
						columnWidths[i] );
			}
		}
	}

	/**
	 * For UTF-8 and widths {3, 5} this builds "FixedWidth: UTF-8, { 3, 5 }".
	 */
	private static String toString(Charset charset, int[] columnWidths) {
		StringBuffer sb = new StringBuffer();
		sb.append( "FixedWidth: " + charset + ", { " );

		for (int i = 0; i < columnWidths.length; i++) {
			if (i != 0) {
				sb.append( ", " );
			}
			sb.append( columnWidths[i] );
		}

		sb.append( " }" );

		return sb.toString();
	}

	@Override
	public MapImporterFactory createMapImporterFactory(File sourceFile, String[] columnNames)
			throws Exception {
		// The factory receives this format, so it can read the charset and widths when splitting
		// lines into the named columns.
		return new FixedWidthMapImporterFactory( sourceFile, this, columnNames );
	}

	public Charset getCharset() {
		return m_charset;
	}

	public int[] getColumnWidths() {
		// Hands out a copy so callers cannot change the stored widths.
		int[] returnValue = new int[m_columnWidths.length];
		System.arraycopy( m_columnWidths, 0, returnValue, 0, returnValue.length );

		return returnValue;
	}

	protected Charset m_charset;
	protected int[] m_columnWidths;

	@Override
	public String generateConstructorJava() {
		// For UTF-8 and {3, 5} the result is: new FixedWidthFormat( Charset.forName( "UTF-8"), new
		// int[] {3, 5} ).
		StringBuffer sb = new StringBuffer();
		sb.append( "new FixedWidthFormat( " );
		sb.append( "Charset.forName( \"" + m_charset.name() + "\"), " );
		sb.append( "new int[] " );

		sb.append( "{" );
		for (int i = 0; i < m_columnWidths.length; ++i) {
			if (i != 0) {
				sb.append( ", " );
			}
			sb.append( m_columnWidths[i] );
		}
		sb.append( "} " );

		sb.append( ")" );

		return sb.toString();
	}


	//- Serialization Methods -----------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stream layout is version 0, the width array, then the charset display name or null;
		// readObject relies on this order.
		out.writeInt( 0 ); // version#
		out.writeObject( m_columnWidths );

		String name = (m_charset == null) ? null : m_charset.displayName();
		out.writeObject( name );
	}

	/**
	 * Reads fields in the order writeObject wrote them and rejects any version other than 0, then
	 * looks the charset up again by its name.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();

		if (version != 0) {
			throw new RuntimeException( "unsupported internal version: " + version );
		}

		m_columnWidths = (int[]) in.readObject();

		String name = in.readObject().toString();
		if (name != null) {
			m_charset = Charset.forName( name );
		}
	}
}
