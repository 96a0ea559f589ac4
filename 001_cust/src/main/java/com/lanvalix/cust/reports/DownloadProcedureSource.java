package com.lanvalix.cust.reports;

import com.lanvalix.fsc.core.framework.persistence.ColumnQuery;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.ReportQueryIterator;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.x2dev.utils.X2BaseException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports5.engine.JasperReport;
import net.sf.jasperreports5.engine.xml.JRXmlWriter;

import org.apache.ojb.broker.query.Criteria;

/**
 * A tool that downloads the BLOB values of a single column as entries
 * of a zip file.
 * 
 */
public class DownloadProcedureSource extends ToolJavaSource {
	private static final long serialVersionUID = 1L;

	public static final String PARAM_COLUMN = "column";
	public static final String PARAM_ENTRY_EXTENSION = "entryFileExt";
	public static final String PARAM_CRITERIA_SEARCH_PHRASE = "searchPhrase";

	public static final String PARAM_SEARCH_COLUMN = "searchColumn";

	protected Class m_beanType;

	protected String m_blobColumnName;
	protected String m_fileExtension;
	protected String m_className;

	/**
	 * Run.
	 *
	 * @throws Exception exception
	 */
	@Override
	protected void run() throws Exception {
		/*
		 * Prepare the query
		 */
		m_beanType = Class.forName(m_className);

		Criteria criteria = new Criteria();

		/*
		 * Add the criteria to the query. We default out to matching
		 * the OID of the records if no search column was set up.
		 */
		String searchPhrase = (String) getParameter(PARAM_CRITERIA_SEARCH_PHRASE);
		String searchColumn = (String) getParameter(PARAM_SEARCH_COLUMN);
		if (searchColumn == null || searchColumn.length() == 0) {
			searchColumn = "oid";
		}
		criteria.addLike(searchColumn, searchPhrase);

		/*
		 * Create the column query with only the search column and the blob column
		 */
		ColumnQuery query = new ColumnQuery(m_beanType, new String[] { searchColumn, m_blobColumnName }, criteria);
		query.addOrderByAscending(searchColumn);

		/*
		 * Run the query
		 */
		ReportQueryIterator iter = getBroker().getReportQueryIteratorByQuery(query);

		// The iterator is closed only after the zip streams close. Closing zipOut writes the zip
		// directory before the stream is closed.
		try {
			try (OutputStream out = getResultHandler().getOutputStream();
					ZipOutputStream zipOut = new ZipOutputStream(out)) {
				/*
				 * For each row in the query,
				 */
				while (iter.hasNext()) {
					// Row cells follow the column array order: [0] is the search column and [1] is
					// the blob.
					Object[] row = (Object[]) iter.next();

					/*
					 * Extract out the BLOB we want out of the SQL data.
					 */
					byte[] blob = (byte[]) row[1];

					/*
					 * Name the output zip file entry based off the search column value of this row.
					 */
					String entryName = row[0] + m_fileExtension;

					/*
					 * Write a zip entry out with the blob entry
					 */
					writeBlob(blob, entryName, zipOut);
				}
			}
		} finally {
			iter.close();
		}
	}

	/**
	 * Initialize.
	 *
	 * @throws X2BaseException exception
	 */
	@Override
	protected void initialize() throws X2BaseException {
		super.initialize();

		/*
		 * Set the output to binary mode
		 */
		getJob().getInput().setFormat(6);

		/*
		 * Name the output file
		 */
		getJob().getResultHandler().setCustomFileName("results" + new Random().nextInt(100000) + ".zip");

		/*
		 * Set up the file extensions and the table and column names
		 */
		// Format has to be className#columnName
		String fullName = (String) getParameter(PARAM_COLUMN);
		// The parameter must hold a '#'; without one, indexOf returns -1 and substring(0, -1)
		// throws. Null also fails here.
		int separatorIndex = fullName.indexOf('#');
		// For example, "a.b.C#col" gives class "a.b.C" and column "col". The class part must be
		// fully qualified for Class.forName in run().
		m_className = fullName.substring(0, separatorIndex);
		m_blobColumnName = fullName.substring(separatorIndex + 1);

		m_fileExtension = (String) getParameter(PARAM_ENTRY_EXTENSION);
		// "jrxml" becomes ".jrxml", ".txt" is kept as it is, and null or empty means no extension.
		if (m_fileExtension == null || m_fileExtension.length() == 0) {
			m_fileExtension = "";
		} else if (!m_fileExtension.startsWith("."))

		{
			m_fileExtension = "." + m_fileExtension;
		}
	}

	/**
	 * Write the BLOB to the output zip file.
	 *
	 * @param blob the blob
	 * @param entryName the entry name
	 * @param zipOut the zip out
	 * @throws Exception exception
	 */
	protected void writeBlob(byte[] blob, String entryName, ZipOutputStream zipOut) throws Exception {
		// Rows with a null blob get no entry at all, and no XML entry either.
		if (blob == null) {
			return;
		}

		/*
		 * Add the entry
		 */
		zipOut.putNextEntry(new ZipEntry(entryName));
		zipOut.write(blob);
		zipOut.closeEntry();

		// The XML entry is written only after the raw entry closes, giving the names "x.ext" and
		// "x.ext.xml".
		if (m_beanType.equals(Report.class) && m_blobColumnName.equals("compiledFormat")) {
			try (ByteArrayInputStream byteIn = new ByteArrayInputStream(blob);
					ObjectInputStream objIn = new ObjectInputStream(byteIn)) {
				/*
				 * Try to convert the compiled report into a string XML representation
				 * of the jasper report
				 */
				Object object = objIn.readObject();
				// Each JasperReports package has its own JasperReport class and writer, so each
				// one needs its own branch. Any other object gets no XML entry.
				if (object instanceof JasperReport) {
					JasperReport jr = (JasperReport) object;

					zipOut.putNextEntry(new ZipEntry(entryName + ".xml"));
					JRXmlWriter.writeReport(jr, zipOut, "UTF-8");
					zipOut.closeEntry();
				} else if (object instanceof net.sf.jasperreports3.engine.JasperReport) {
					net.sf.jasperreports3.engine.JasperReport jr = (net.sf.jasperreports3.engine.JasperReport) object;

					zipOut.putNextEntry(new ZipEntry(entryName + ".xml"));
					net.sf.jasperreports3.engine.xml.JRXmlWriter.writeReport(jr, zipOut, "UTF-8");
					zipOut.closeEntry();
				} else if (object instanceof net.sf.jasperreports.engine.JasperReport) {
					net.sf.jasperreports.engine.JasperReport jr = (net.sf.jasperreports.engine.JasperReport) object;

					zipOut.putNextEntry(new ZipEntry(entryName + ".xml"));
					net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport(jr, zipOut, "UTF-8");
					zipOut.closeEntry();
				}
			}
		}
	}
}
