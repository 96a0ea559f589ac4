package com.lanvalix.cust.io;

import com.lanvalix.cust.io.importer.CsvMapImporterFactory;
import com.lanvalix.cust.io.importer.MapImporterFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

public class CsvFormat extends TableDataFormat {
  public static final CsvFormat DEFAULT = new CsvFormat(Charset.forName("UTF-8"), ',', '\"');

  private static final long serialVersionUID = 1L;

  protected Character textQualifier;
  protected char delimiter;
  protected Charset charset;

  /**
   * If true, then all cells will have the text qualifier placed around them; if false, then a cell
   * will only have it placed around it if the cell contains the text qualifier or the delimiter
   * character.
   *
   */
  protected boolean applyTextQualifierToAllCells;

  public CsvFormat(final Charset charset, final char delimiter, final Character textQualifier) {
    this(charset, delimiter, textQualifier, false);
  }

  /**
   * @param charset
   * @param delimiter
   * @param textQualifier
   * @param applyTextQualifierToAllCells if true, then all cells will have the text qualifier
   *        placed around them; if false, then a cell will only have it placed around it if the cell
   *        contains the text qualifier or the delimiter character.
   */
  public CsvFormat(final Charset charset, final char delimiter, final Character textQualifier,
      final boolean applyTextQualifierToAllCells) {
    super(toString(charset, delimiter, textQualifier, applyTextQualifierToAllCells));
    this.charset = charset;
    this.delimiter = delimiter;
    this.textQualifier = textQualifier;
    this.applyTextQualifierToAllCells = applyTextQualifierToAllCells;

    // This check runs after super() has already been given the description. Quoting every cell is
    // meaningless without a qualifier, so this combination is refused.
    if (applyTextQualifierToAllCells && textQualifier == null) {
      throw new NullPointerException();
    }
  }

  public Character getTextQualifier() {
    return textQualifier;
  }

  public char getDelimiter() {
    return delimiter;
  }

  public Charset getCharset() {
    return charset;
  }

  public boolean isApplyTextQualifierToAllCells() {
    return applyTextQualifierToAllCells;
  }

  /**
   * Makes a shallow clone of this CSVFormat, except for the given Charset change.
   *
   * @param newCharset
   * @return the new instance
   */
  public CsvFormat deriveCharset(final Charset newCharset) {
    return new CsvFormat(newCharset, delimiter, textQualifier, applyTextQualifierToAllCells);
  }

  /**
   * Makes a shallow clone of this CSVFormat, except for the given textQualifier change.
   *
   * @param newTextQualifier
   * @return the new instance
   */
  public CsvFormat deriveTextQualifier(final Character newTextQualifier) {
    // This goes through the constructor, so passing null throws when this format quotes all cells.
    return new CsvFormat(charset, delimiter, newTextQualifier, applyTextQualifierToAllCells);
  }

  /**
   * Makes a shallow clone of this CSVFormat, except for the given delimiter change.
   *
   * @param newDelimiter
   * @return the new instance
   */
  public CsvFormat deriveDelimiter(final char newDelimiter) {
    return new CsvFormat(charset, newDelimiter, textQualifier, applyTextQualifierToAllCells);
  }

  protected static String toString(final Charset charset, final char delimiter,
      final Character textQualifier, boolean applyTextQualifierToAllCells) {
    StringBuffer returnValue = new StringBuffer(
        "CSV: " + charset + ", delimiter=" + toString(delimiter, false));
    // The qualifier is omitted when it is null, and ", alwaysEncode" appears only when the flag is
    // set.
    if (textQualifier != null) {
      returnValue.append(", textQualifier=" + toString(textQualifier.charValue(), false));
    }
    if (applyTextQualifierToAllCells) {
      returnValue.append(", alwaysEncode");
    }

    return returnValue.toString();
  }

  @Override
  public MapImporterFactory createMapImporterFactory(final File sourceFile,
      final String[] columnNames) throws Exception {
    return new CsvMapImporterFactory(sourceFile, this, columnNames);
  }

  /**
   * This emits source text for the four-argument constructor. For DEFAULT it reads as new
   * CsvFormat( Charset.forName( "UTF-8"), then the delimiter, the qualifier and false.
   */
  @Override
  public String generateConstructorJava() {
    StringBuffer sb = new StringBuffer();
    sb.append("new CsvFormat( ");
    sb.append("Charset.forName( \"" + charset.name() + "\"), ");
    sb.append('\'' + toString(delimiter, true) + "', ");
    if (textQualifier == null) {
      sb.append(" null");
    } else {
      sb.append("Character.valueOf( '" + toString(textQualifier.charValue(), true) + "' )");
    }
    sb.append(", " + applyTextQualifierToAllCells);
    sb.append(" )");

    return sb.toString();
  }

  /**
   * The leading int is a format version that readObject checks before anything else. Bump it and
   * extend readObject whenever a field is added here.
   */
  private void writeObject(final ObjectOutputStream out) throws IOException {
    // internal version number
    out.writeInt(1);

    out.writeChar(delimiter);
    out.writeObject(textQualifier);

    // The charset is stored by name and rebuilt with Charset.forName on read. A null charset is
    // written as null and leaves the field null after reading.
    String name = charset == null ? null : charset.displayName();
    out.writeObject(name);
    out.writeBoolean(applyTextQualifierToAllCells);
  }

  /**
   * Reads must follow the write order exactly. A version 0 stream has no trailing boolean, so
   * applyTextQualifierToAllCells keeps its default of false, and any version above 1 is rejected.
   */
  private void readObject(final ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    int i = in.readInt();
    if (i > 1) {
      throw new RuntimeException("unsupported internal version: " + i);
    }
    if (i == 0 || i == 1) {
      delimiter = in.readChar();
      textQualifier = (Character) (in.readObject());

      Object o = in.readObject();
      String name = ((o == null) ? null : o.toString());
      if (name != null) {
        charset = Charset.forName(name);
      }

    }
    // version 1 added applyTextQualifierToAllCells
    if (i == 1) {
      applyTextQualifierToAllCells = in.readBoolean();
    }
  }
}
