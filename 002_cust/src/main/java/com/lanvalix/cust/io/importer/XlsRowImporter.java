/*
 * Reads rows from Excel workbooks, using POI's HSSF classes for xls files and the incesoft reader
 * for xlsx files. create() picks the reader from the file name and then from the library's own
 * check. Each call to nextRow fills a caller-supplied list with the cell values of one row and
 * returns false once there are no rows left. getSheetNames lists the sheet names by trying both
 * parsers, and the xlsx reader uses it to name its sheet.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.TableDataFormat;
import com.incesoft.tools.excel.ExcelRowIterator;
import com.incesoft.tools.excel.support.XLSXReaderSupport;
import com.incesoft.tools.excel.xlsx.ExcelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads Excel xls and xlsx files. */
public abstract class XlsRowImporter extends RowImporter<Object> {

    /**
     * Set only by HSSFImporter; close() closes it when present.
     */
    protected InputStream m_inputStream;

    /**
     * Each subclass returns a workbook's sheet names in sheet order, or throws when the file is
     * not in its format.
     */
    protected abstract static class SheetParser {
        public abstract String[] getSheets(File excelFile) throws Exception;
    }

    protected static class HSSFSheetParser extends SheetParser {
        @Override
        public String[] getSheets(File excelFile) throws Exception {
            List<String> returnValue = new ArrayList<String>();
            // The stream is closed by try-with-resources even if POI fails to parse the workbook.
            try (FileInputStream in = new FileInputStream(excelFile);) {
                POIFSFileSystem fileSystem = new POIFSFileSystem(in);
                HSSFWorkbook workbook = new HSSFWorkbook(fileSystem);
                for (int index = 0; index < workbook.getNumberOfSheets(); index++) {
                    returnValue.add(workbook.getSheetName(index));
                }
            }

            return returnValue.toArray(new String[returnValue.size()]);
        }
    }

    protected static class SJXLSSheetParser extends SheetParser {
        @Override
        public String[] getSheets(File excelFile) throws Exception {
            try (FileInputStream fileIn = new FileInputStream(excelFile);
                    ZipInputStream zipIn = new ZipInputStream(fileIn);) {
                // Entries are read in order, and the stream is left positioned on the matching
                // entry, so parseSheetNames reads only that entry's XML.
                for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                    if (entry.getName().equals("xl/workbook.xml")) {
                        return parseSheetNames(zipIn);
                    }
                }
            }
            throw new RuntimeException("No entry named \"xl/workbook.xml\" found.");
        }
    }

    /**
     * Both parsers are always tried, with the one that matches the name suffix going first. The
     * check is case-sensitive, so a name ending in ".XLSX" tries HSSF first. The first result
     * wins. If both fail, the first parser's exception is thrown and the second one's is dropped.
     */
    public static String[] getSheetNames(File excelFile) throws Exception {
        List<SheetParser> parsers = new ArrayList<SheetParser>();
        if (excelFile.getName().endsWith(".xlsx")) {
            // we expect new format.
            parsers.add(new SJXLSSheetParser());
            parsers.add(new HSSFSheetParser());
        } else {
            // we expect old format.
            parsers.add(new HSSFSheetParser());
            parsers.add(new SJXLSSheetParser());
        }

        Exception primaryException = null;

        for (SheetParser parser : parsers) {
            try {
                return parser.getSheets(excelFile);
            } catch (Exception e) {
                if (primaryException == null)
                    primaryException = e;
                // eat it.
            }
        }
        throw primaryException;
    }

    /** Parses the workbook.xml entry of an xlsx file to extract the sheet names. */
    private static String[] parseSheetNames(InputStream in) throws Exception {
        List<String> returnValue = new ArrayList<String>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The disallow-doctype-decl feature makes a document with a DOCTYPE fail to parse, rather
        // than have its entities resolved.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document dom = builder.parse(in);
        Element root = dom.getDocumentElement();
        collectSheetNames(root, returnValue);
        return returnValue.toArray(new String[returnValue.size()]);
    }

    /**
     * Walks the tree depth-first in document order and does not descend into a "sheet" element.
     * The order of the names therefore follows the workbook's sheet order. A sheet with no name
     * attribute adds an empty string, as DOM's getAttribute does.
     */
    private static void collectSheetNames(Element element, List<String> returnValue) throws IOException {
        if ("sheet".equals(element.getTagName())) {
            returnValue.add(element.getAttribute("name"));
            return;
        }
        NodeList nl = element.getChildNodes();

        for (int index = 0; index < nl.getLength(); index++) {
            if (nl.item(index) instanceof Element) {
                collectSheetNames((Element) nl.item(index), returnValue);
            }
        }
    }

    public static class HSSFImporter extends XlsRowImporter {

        /** Constructs the importer. */
        public HSSFImporter(File file, int sheetIndex) throws IOException {
            // The stream opened here goes to m_inputStream and is closed by close().
            this(new FileInputStream(file), sheetIndex);
        }

        protected POIFSFileSystem m_fileSystem;
        protected HSSFWorkbook m_workbook;
        protected HSSFSheet m_sheet;
        /**
         * Zero-based sheet position, used again in getSheetName.
         */
        protected int sheetIndex;

        public HSSFImporter(InputStream inputStream, int sheetIndex) throws IOException {
            m_inputStream = inputStream;
            this.sheetIndex = sheetIndex;
            m_fileSystem = new POIFSFileSystem(inputStream);
            m_workbook = new HSSFWorkbook(m_fileSystem);
            // A sheetIndex outside the workbook makes POI throw here, so no importer is built.
            m_sheet = m_workbook.getSheetAt(sheetIndex);
        }

        @Override
        public String getSheetName() {
            return m_workbook.getSheetName(sheetIndex);
        }

        @Override
        public boolean nextRow(List<Object> row) {
            // m_lineNumber and getLastRowNum are both zero-based, so the last stored row is still
            // read.
            if (m_lineNumber > m_sheet.getLastRowNum()) {
                return false;
            }
            try {
                row.clear();
                int emptyFields = 0;
                // a row without any cells is not stored in the sheet
                HSSFRow sheetRow = m_sheet.getRow(m_lineNumber);
                // process the contents of the line
                for (short index = 0;; index++) {
                    Object value;
                    // A row with no stored cells gives null, and every column then counts as
                    // empty, so such a row comes back as an empty list while nextRow still returns
                    // true.
                    HSSFCell cell = sheetRow == null ? null : sheetRow.getCell(index);
                    if (cell == null) {
                        value = ""; // missing cell
                    } else {
                        switch (cell.getCellType()) {
                        case NUMERIC:
                            boolean isDate;
                            try {
                                isDate = HSSFDateUtil.isCellDateFormatted(cell);
                            } catch (NoSuchMethodError e) {
                                isDate = false;
                            }
                            if (isDate)
                                value = cell.getDateCellValue();
                            else
                                value = cell.getNumericCellValue();
                            break;
                        case STRING:
                            value = cell.getRichStringCellValue().getString();
                            break;
                        // Tries three readings in turn: numeric value, then string value, then the
                        // formula text itself.
                        case FORMULA:
                            try {
                                // If a formula returns a number (such as formula of "54321*54321*54321") then the
                                // value is returned as a number instead of an exception being thrown. But if it returns
                                // a String, there will be an exception thrown. So the follows attempts to treat it as
                                // a number first, then it if fails try treating it as a string.
                                value = cell.getNumericCellValue();
                            } catch (Exception e) {
                                try {
                                    value = cell.getRichStringCellValue().getString();
                                } catch (Exception e2) {
                                    value = cell.getCellFormula();
                                }
                            }
                            break;
                        case BLANK:
                            value = "";
                            break;
                        case BOOLEAN:
                            value = cell.getBooleanCellValue();
                            break;
                        case ERROR:
                            // Gives the error code byte after the prefix, for example "Error: 7".
                            value = "Error: " + cell.getErrorCellValue();
                            break;
                        default:
                            value = "";
                            System.err.println("Warning: unsupported cell type " + cell.getCellType() + " for line "
                                    + m_lineNumber + " column " + index);
                        }
                    }
                    // Empty cells are only counted and are not added at once. Trailing empties are
                    // dropped, and inner gaps are filled later. For example, cells "x", blank, "y"
                    // give ["x", "", "y"]: at index 2 the list has 1 element, so one "" is added
                    // before "y".
                    if (value instanceof String && ((String) value).length() == 0) {
                        emptyFields++;
                        // there should be at least 100 empty cells strung together before concluding
                        // that there is nothing further in the line.
                        if (emptyFields > 100) {
                            break;
                        }
                    } else {
                        emptyFields = 0;
                        while (row.size() < index) {
                            row.add("");
                        }
                        row.add(value);
                    }
                }
            } finally {
                // Runs even when reading a cell throws, so the next call moves on to the following
                // row.
                m_lineNumber++;
            }
            return true;
        }

        @Override
        public String getFormatDescription() {
            return "Microsoft Excel (HSSF)";
        }

        @Override
        public TableDataFormat getFormat() {
            return null;
        }

    }

    public static class SJXLSLImporter extends XlsRowImporter {
        /**
         * Created with the importer, so every SJXLSLImporter owns its own reader.
         */
        protected XLSXReaderSupport m_reader = new XLSXReaderSupport();
        protected ExcelRowIterator m_iterator;
        /**
         * The iterator is always one row ahead, and this records whether that look-ahead found no
         * row.
         */
        protected boolean m_finished = false;
        protected int sheetIndex = 0;
        protected File xlsFile;

        public SJXLSLImporter(File xlsFile, int sheetIndex) {
            this.sheetIndex = sheetIndex;
            this.xlsFile = xlsFile;
            m_reader.setInputFile(xlsFile);
            m_reader.open(sheetIndex);
            m_iterator = m_reader.rowIterator();
            m_iterator.init();
            // Reads ahead the first row, so an empty sheet makes the first nextRow return false.
            m_finished = !m_iterator.nextRow();
        }

        private String sheetName;

        @Override
        public String getSheetName() {
            // The names are looked up once from the file and cached. Checked exceptions are
            // wrapped in RuntimeException because the method declares none.
            if (sheetName == null) {
                try {
                    sheetName = getSheetNames(xlsFile)[sheetIndex];
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return sheetName;
        }

        @Override
        public TableDataFormat getFormat() {
            return null;
        }

        @Override
        public boolean nextRow(List<Object> row) throws Exception {
            if (m_finished) {
                return false;
            }
            row.clear();
            // The current row is copied before the iterator advances, and the advance then sets
            // m_finished for the next call.
            for (int index = 0; index < m_iterator.getCellCount(); index++) {
                row.add(m_iterator.getCellValue(index));
            }
            m_finished = !m_iterator.nextRow();
            return true;
        }

        @Override
        public String getFormatDescription() {
            return "Microsoft Excel (XSSF)";
        }

        @Override
        public void close() throws IOException {
            m_reader.close();
            // m_inputStream is never set in this class, so super.close() only acts if a subclass
            // sets it.
            super.close();
        }
    }

    /**
     * The text after the last dot of the name must be xls or xlsx, in any case. A name with no dot
     * is compared whole. ExcelUtils then names the actual format and chooses the reader, so an
     * xlsx file named .xls gets the xlsx reader. Any other answer falls through to
     * IllegalArgumentException.
     */
    public static XlsRowImporter create(File xlsFile, int sheetIndex) throws IOException {
        String ext = xlsFile.getName();
        if (ext.contains(".")) {
            ext = ext.substring(ext.lastIndexOf('.') + 1);
        }
        if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
            ext = ExcelUtils.getExcelExtensionName(xlsFile);
            if ("xls".equals(ext)) {
                try {
                    return new HSSFImporter(xlsFile, sheetIndex);
                } catch (IOException e) {
                    throw e;
                } catch (Throwable t) {
                    // Any non-IO failure, including an Error, is wrapped in an unchecked exception
                    // so that only IOException is declared.
                    throw new RuntimeException(t);
                }
            } else if ("xlsx".equals(ext)) {
                return new SJXLSLImporter(xlsFile, sheetIndex);
            }
        }

        throw new IllegalArgumentException("The file \"" + xlsFile.getName() + "\" is not supported.");
    }

    /**
     * Zero-based index of the next row to read, advanced only by HSSFImporter.
     */
    int m_lineNumber = 0;

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        if (m_inputStream != null) {
            m_inputStream.close();
        }
    }

    /**
     * Each subclass gives the name of the sheet it reads, for use in row IDs.
     */
    public abstract String getSheetName();

}
