/*
 * Writes rows into an in-memory HSSF workbook, one sheet per cell group, and writes the whole
 * workbook to the output stream only in close. Each group's sheet is created on its first write or
 * writeNoData call, and a header row of column names goes in first. Sheet names have reserved
 * characters removed, are cut to 28 characters and get a counter when they collide. A per-sheet
 * counter gives the index of the next row. Numbers become numeric cells, dates get a shared date
 * style, and every other value is written as its string.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.cust.io.TableDataFormat;
import com.lanvalix.cust.util.Cell;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XlsRowExporter extends RowExporter {
	protected HSSFWorkbook m_workbook = new HSSFWorkbook();
	protected OutputStream m_outputStream = null;
	protected Map<CellGroup, HSSFSheet> m_worksheets = new HashMap<>();
	protected Map<HSSFSheet, String> m_sheetNames = new HashMap<>();
	/**
	 * Maps each sheet to the index of the next row to create; the entry is made on the sheet's
	 * first write, so the header lands at row 0.
	 */
	protected Map<HSSFSheet, org.apache.commons.lang3.mutable.MutableInt> worksheetRowCount = new HashMap<>();
	private HSSFCellStyle m_dateCellStyle = null;

	/**
	 * Builds the style once per workbook, so every date cell reuses one style object.
	 */
	private HSSFCellStyle getDateCellStyle() {
		if (m_dateCellStyle == null) {
			m_dateCellStyle = m_workbook.createCellStyle();
			m_dateCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
		}
		return m_dateCellStyle;
	}

	/**
	 * @throws Exception
	 */
	public XlsRowExporter(File dest) throws Exception {
		// The exporter owns the opened stream, and close closes it.
		this(RowExporter.createFileOutputStream(dest));
	}

	public XlsRowExporter(OutputStream dest) throws Exception {
		super();

		m_outputStream = dest;
	}

	/*
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() throws IOException {
		try {
			// The workbook is serialized only here, so rows written after close never reach the
			// stream.
			m_workbook.write(m_outputStream);
			m_outputStream.flush();
		}
		finally {
			// Runs even if the write or flush throws, so the stream is always released.
			m_outputStream.close();
		}
	}

	@Override
	public String getFileExtension() {
		return "xls";
	}

	@Override
	public TableDataFormat getFormat() {
		return null;
	}

	@Override
	public String getFormatDescription() {
		return "Microsoft Excel (HSSF)";
	}

	public synchronized Set<String> getSheetNames() {
		Set<String> allNames = new HashSet<>();

		for (HSSFSheet sheet : m_worksheets.values()) {
			// Sheets appear here only once getSheet has registered them in m_worksheets.
			allNames.add(m_sheetNames.get(sheet));
		}

		return allNames;
	}

	@Override
	public synchronized void writeCells(CellGroup group, List<Cell<?>> row) throws Exception {
		if (group == null) {
			throw new NullPointerException();
		}

		if (row == null) {
			throw new NullPointerException();
		}

		HSSFSheet sheet = getSheet(group);

		writeCells(sheet, row);
	}

	/**
	 * Returns the sheet for the group, creating it with a header row of column names if needed.
	 *
	 * @throws Exception
	 */
	private HSSFSheet getSheet(CellGroup group) throws Exception {
		HSSFSheet sheet = m_worksheets.get(group);

		// On the first call for a group, the header fills row 0 and the caller's row then goes to
		// row 1.
		if (sheet == null) {
			sheet = createNewSheet(group.getShortName());

			String[] columnNames = group.getColumnNames();

			List<Cell<?>> columnCells = new ArrayList<>();

			for (int a = 0; a < columnNames.length; a += 1) {
				columnCells.add(new Cell<>(columnNames[a]));
			}

			writeCells(sheet, columnCells);
			// Registration comes after the header is written, so a failed header write leaves the
			// group unregistered.
			m_worksheets.put(group, sheet);
			return sheet;
		}

		return sheet;
	}

	@Override
	public void writeNoData(CellGroup cellGroup) throws Exception {
		// An empty group still gets a sheet that holds only its header row.
		getSheet(cellGroup);
	}

	private synchronized HSSFSheet createNewSheet(String requestedSheetName) {
		String candidateSheetName = requestedSheetName;

		if (requestedSheetName == null) {
			// A null name makes "Sheet 1" the first candidate, with "Sheet" as the base for " 2",
			// " 3" and so on.
			requestedSheetName = "Sheet";
			candidateSheetName = "Sheet 1";
		}
		else {
			candidateSheetName = requestedSheetName;
		}

		// Strip characters that Excel does not allow in sheet names.
		for (char reservedChar : new char[] { '/', '\\', '*', '?', '[', ']', ':' }) {
			candidateSheetName = candidateSheetName.replace(Character.toString(reservedChar), "");
			// Both names are cleaned, so suffixed retries built from requestedSheetName also avoid
			// the reserved characters.
			requestedSheetName = requestedSheetName.replace(Character.toString(reservedChar), "");
		}

		/*
		 * 31 is the max-length of the name; leave room for a numeric suffix on name-collisions.
		 */
		if (candidateSheetName.length() > 28) {
			// A 35-character name is cut to 28 characters, and with a " 2" suffix it becomes 30.
			candidateSheetName = candidateSheetName.substring(0, 28);
		}

		if (requestedSheetName.length() > 28) {
			requestedSheetName = requestedSheetName.substring(0, 28);
		}

		Set<String> existingNames = getSheetNames();

		// Append a counter until the name is unique.
		int ctr = 2;

		// If "Orders" is taken, the loop tries "Orders 2", then "Orders 3", until a name is free.
		while (existingNames.contains(candidateSheetName)) {
			candidateSheetName = requestedSheetName + " " + ctr;
			ctr += 1;
		}

		try {
			HSSFSheet newSheet = m_workbook.createSheet(candidateSheetName);

			m_sheetNames.put(newSheet, candidateSheetName);
			return newSheet;
		}
		catch (RuntimeException e) {
			// The rejected name is printed before the exception propagates unchanged.
			System.err.println("candidateSheetName = " + candidateSheetName);
			throw e;
		}
	}

	/**
	 * Writes one row to the sheet, after the rows already written to it.
	 *
	 * @throws Exception
	 */
	protected void writeCells(HSSFSheet sheet, List<Cell<?>> row) throws Exception {
		MutableInt rowCount = worksheetRowCount.get(sheet);

		if (rowCount == null) {
			rowCount = new MutableInt(0);
			worksheetRowCount.put(sheet, rowCount);
		}

		// The counter is advanced only after all cells are set, at the end of this method.
		HSSFRow hRow = sheet.createRow(rowCount.intValue());

		for (short a = 0; a < row.size(); a += 1) {
			Cell<?> cell = row.get(a);

			if (cell.getValue() instanceof Number) {
				// Any Number subtype is stored as a double.
				HSSFCell hCell = hRow.createCell(a, HSSFCell.CELL_TYPE_NUMERIC);

				hCell.setCellValue(((Number)cell.getValue()).doubleValue());
			}
			else if (cell.getValue() instanceof Date) {
				HSSFCell hCell = hRow.createCell(a);

				hCell.setCellValue((Date)cell.getValue());
				hCell.setCellStyle(getDateCellStyle());
			}
			else {
				HSSFCell hCell = hRow.createCell(a, HSSFCell.CELL_TYPE_STRING);

				// Uses the cell's toString, so a null value is written as whatever that method
				// returns.
				hCell.setCellValue(cell.toString());

			}

			cell.getComment();

			if (!cell.isBold() && !cell.isItalic() && !cell.isStrikeThrough() && (cell.getFontName() == null)
					&& (cell.getForeground() == null)) {
				if (cell.getBackground() == null) {
					cell.getForeground();
				}
			}
			else {
				String fontDescription = cell.isBold() + " " + cell.isItalic() + " " + cell.isStrikeThrough() + " "
						+ cell.getFontName();
			}
		}

		rowCount.setValue(rowCount.intValue() + 1);
	}
}
