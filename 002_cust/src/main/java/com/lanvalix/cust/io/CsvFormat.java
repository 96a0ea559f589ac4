/*
 * Describes one CSV layout: the character set, the cell delimiter, an optional text qualifier, and
 * whether every cell is quoted or only cells that need it. The constructor passes a summary string
 * built by the static toString to the superclass. The derive methods copy the other three settings
 * into a new instance and leave this one unchanged. createMapImporterFactory hands this format to
 * a CsvMapImporterFactory for reading a file. generateConstructorJava emits Java source that
 * rebuilds the same format, and the custom serialization methods write and read a versioned field
 * list.
 */
package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.CsvMapImporterFactory;
import com.lanvalix.cust.io.importer.MapImporterFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

public class CsvFormat extends TableDataFormat {
	private static final long serialVersionUID = 1l;

	/**
	 * Default: comma-separated, double-quote text qualified, Unicode, and qualify only when needed
	 */
	public static final CsvFormat DEFAULT = new CsvFormat( Charset.forName( "UTF-8" ), ',', '"' );

	/**
	 * Quotes only where needed, because the flag is passed as false.
	 */
	public CsvFormat(Charset charset, char delimiter, Character textQualifier) {
		this( charset, delimiter, textQualifier, false );
	}

	public CsvFormat(Charset charset, char delimiter, Character textQualifier, boolean applyTextQualifierToAllCells) {
		super( toString( charset, delimiter, textQualifier, applyTextQualifierToAllCells ) );
		this.charset = charset;
		this.delimiter = delimiter;
		this.textQualifier = textQualifier;
		this.applyTextQualifierToAllCells = applyTextQualifierToAllCells;

		// The fields and the superclass are already set when this runs, so a format that must
		// quote every cell still fails here if it has no qualifier. A null qualifier with the flag
		// false is accepted and simply omits the textQualifier part.
		if (applyTextQualifierToAllCells && (textQualifier == null)) {
			throw new NullPointerException();
		}
	}

	public Character getTextQualifier() {
		return textQualifier;
	}
	protected Character textQualifier;

	public char getDelimiter() {
		return delimiter;
	}
	protected char delimiter;

	public Charset getCharset() {
		return charset;
	}
	protected Charset charset;

	/**
	 * Returns flag indicating whether or not to encode every cell with quotes around it, or only
	 * where needed (e.g. when the cell contains embedded quotes, commas, or whitespace around it).
	 * The default is false, which will only encode when needed.
	 *
	 * @return true to always encode with quotes, false to only encode when needed
	 */
	public boolean isApplyTextQualifierToAllCells() {
		return applyTextQualifierToAllCells;
	}
	protected boolean applyTextQualifierToAllCells;

	public CsvFormat deriveCharset(Charset newCharset) {
		return new CsvFormat( newCharset, delimiter, textQualifier, applyTextQualifierToAllCells );
	}

	public CsvFormat deriveTextQualifier(Character newTextQualifier) {
		return new CsvFormat( charset, delimiter, newTextQualifier, applyTextQualifierToAllCells );
	}

	public CsvFormat deriveDelimiter(char newDelimiter) {
		return new CsvFormat( charset, newDelimiter, textQualifier, applyTextQualifierToAllCells );
	}

	/**
	 * Builds text shaped like "CSV: UTF-8, delimiter=…, textQualifier=…, alwaysEncode". The
	 * qualifier part appears only when a qualifier is set, and the last part only when every cell
	 * is quoted. Each character is rendered by the two-argument toString.
	 */
	protected static String toString(Charset charset, char delimiter, Character textQualifier,
			boolean applyTextQualifierToAllCells) {
		StringBuffer returnValue = new StringBuffer( "CSV: " + charset + ", delimiter=" +
				toString( delimiter, false ) );

		if (textQualifier != null) {
			returnValue.append( ", textQualifier=" + toString( textQualifier.charValue(), false ) );
		}

		if (applyTextQualifierToAllCells) {
			returnValue.append( ", alwaysEncode" );
		}

		return returnValue.toString();
	}

	@Override
	public MapImporterFactory createMapImporterFactory(File sourceFile, String[] columnNames)
			throws Exception {
		return new CsvMapImporterFactory( sourceFile, this, columnNames );
	}

	@Override
	public String generateConstructorJava() {
		StringBuffer sb = new StringBuffer();
		sb.append( "new CsvFormat( " );
		// Uses the charset's canonical name so that Charset.forName can resolve it again.
		sb.append( "Charset.forName( \"" + charset.name() + "\"), " );
		sb.append( '\'' + toString( delimiter, true ) + "', " );

		// A null qualifier is written as the literal null, so the generated call still has four
		// arguments.
		if (textQualifier == null) {
			sb.append( " null" );
		}
		else {
			sb.append( "Character.valueOf( '" + toString( textQualifier.charValue(), true ) + "' )" );
		}

		// The flag is always written, so the generated code calls the four-argument constructor.
		sb.append( ", " + applyTextQualifierToAllCells );

		sb.append( " )" );

		return sb.toString();
	}

	//- Serialization Methods -----------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The version 1 stream holds, in order, the version int, the delimiter char, the qualifier
		// object, the charset name or null, and the flag boolean. readObject reads them in this
		// same order.
		out.writeInt( 1 ); // version
		out.writeChar( delimiter );
		out.writeObject( textQualifier );

		String name = (charset == null) ? null : charset.displayName();
		out.writeObject( name );

        out.writeBoolean(applyTextQualifierToAllCells);
	}

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		// Only newer versions are rejected. A negative version falls through both branches below
		// and reads nothing.
		if (version > 1) {
			throw new RuntimeException( "unsupported internal version: " + version );
		}

		// Version 0 streams have every field except the flag.
		if ((version == 0) || (version == 1)) {
			delimiter = in.readChar();
			textQualifier = (Character) in.readObject();

			Object storedName = in.readObject();
			String name = (storedName == null) ? null : storedName.toString();
			// If no name was stored, charset is not assigned here.
			if (name != null) {
				charset = Charset.forName( name );
			}
		}

		// For version 0 the flag is never read, so it stays false and cells are quoted only when
		// needed.
		if (version == 1) {
			applyTextQualifierToAllCells = in.readBoolean();
		}
	}
}
