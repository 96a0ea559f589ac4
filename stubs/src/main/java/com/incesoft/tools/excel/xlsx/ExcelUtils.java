/* Stand-in for the host's com.incesoft.tools.excel.xlsx.ExcelUtils (an .xlsx row reader): only the members the cust program calls. */
package com.incesoft.tools.excel.xlsx;

import java.io.File;
import java.io.IOException;

import org.apache.poi.poifs.filesystem.FileMagic;

/**
 * Excel file helpers.
 */
public class ExcelUtils
{
    /**
     * Returns the kind of an Excel file from its content (not its name): "xls" for the binary
     * (OLE2) format, "xlsx" for the zipped XML format, null for anything else.
     *
     * @param file File
     * @return String
     * @throws IOException if the file cannot be read
     */
    public static String getExcelExtensionName(File file) throws IOException
    {
        FileMagic magic = FileMagic.valueOf(file);
        if (magic == FileMagic.OLE2)
        {
            return "xls";
        }
        if (magic == FileMagic.OOXML)
        {
            return "xlsx";
        }
        return null;
    }
}
