package com.lanvalix.cust.io.format;

import java.io.File;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Parse a String path to a file.
 *
 */
public class FileFormat extends ParameterizedFormat<File> {
	private static final long serialVersionUID = 1L;

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#getDescription()
	 */
	@Override
	public String getDescription() {
		return "This expression shouold be a file path.";
	}

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#generateConstructorJava()
	 */
	@Override
	public String generateConstructorJava() {
		return "FileFormat.GLOBAL";
	}

	/**
	 * @see com.lanvalix.cust.io.format.ParameterizedFormat#getType()
	 */
	@Override
	public Class<File> getType() {
		return File.class;
	}

	/**
	 * Appends the absolute path of the file.
	 *
	 * @param obj the file to be formatted
	 * @param toAppendTo where the text is to be appended
	 * @param pos its end index is advanced by the length of the path
	 * @return toAppendTo
	 *
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		File file = (File) obj;
		String path = file.getAbsolutePath();

		toAppendTo.append(path);
		pos.setEndIndex(pos.getEndIndex() + path.length());
		return toAppendTo;
	}

	/**
	 * Treats the whole string as a file path.
	 *
	 * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	@Override
	public File parseObject(String source, ParsePosition pos) {
		pos.setIndex(source.length());

		return new File(source);
	}

	public static FileFormat GLOBAL = new FileFormat();

}
