package com.lanvalix.cust.cub;

import java.util.List;

public interface AbstractExportJavaSourceCub extends ToolJavaSourceCub<ExportHelperCub>
{

	abstract ExportHelperCub getHelper();

	abstract List getColumnNames();

        // these should match the ones in getColumnNames()
	abstract List getColumnUserNames();
	
	/**
	 * Subclasses can provide a comment here which gets added to the job result bean.
	 *
	 * @return null if no comment change should be made, or a String to overwrite any existing comment.
	 */
	abstract String getComment();
        
	/**
	 * Subclasses can supply a header for the data set that should be printed before
	 * any data printed. This is used for HTML and CSV files and emails; XLS, ZIP and JSON
	 * output reject a header.
	 * 
	 * @return the header, or {@code null} to print no header.
	 */
	String getHeader();

	/**
	 * Subclasses can provide the name of the character set to use when encoding the data. If this is
	 * {@code null} then the default encoding is used.
	 *
	 * @return name acceptable to {@code Charset.forName(...)}, or {@code null} to use the default.
	 */
        String getCharacterEncoding();

}
