/*
 * Exports the blob column of the rows whose search column matches a LIKE phrase, writing them as
 * entries of one zip file sent to the job's result stream. initialize must run first: it reads the
 * "class#column" parameter and the entry extension that run and writeBlob rely on. run queries the
 * search column and the blob column, ordered by the search column, and names each entry after that
 * column's value. For compiled Report layouts, writeBlob also adds a JRXML copy of the layout.
 */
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

public class DownloadProcedureSource extends ToolJavaSource {
  private static final long serialVersionUID              = 1L;

  public static final String PARAM_COLUMN                 = "column";
  public static final String PARAM_ENTRY_EXTENSION        = "entryFileExt";
  public static final String PARAM_CRITERIA_SEARCH_PHRASE = "searchPhrase";
  public static final String PARAM_SEARCH_COLUMN          = "searchColumn";

  protected Class            m_beanType;
  protected String           m_blobColumnName;
  protected String           m_fileExtension;
  protected String           m_className;

  @SuppressWarnings( "unchecked" )
  @Override
  protected void run() throws Exception {
    // m_className is set in initialize, so this fails if initialize has not run.
    m_beanType = Class.forName( m_className );

    Criteria criteria = new Criteria();

    String searchPhrase = (String) getParameter( PARAM_CRITERIA_SEARCH_PHRASE );
    String searchColumn = (String) getParameter( PARAM_SEARCH_COLUMN );
    if( searchColumn == null || searchColumn.length() == 0 ) {
      searchColumn = "oid";
    }
    // An empty search column falls back to "oid", and the phrase is passed unchanged as the LIKE
    // pattern.
    criteria.addLike( searchColumn, searchPhrase );

    // The order of this column array sets the row layout read below: row[0] is the search value
    // and row[1] is the blob.
    ColumnQuery query = new ColumnQuery( m_beanType, new String[] {searchColumn, m_blobColumnName},
                                         criteria );
    query.addOrderByAscending( searchColumn );

    ReportQueryIterator iterator = getBroker().getReportQueryIteratorByQuery( query );
    try {
      try( OutputStream out = getResultHandler().getOutputStream();
           ZipOutputStream zipOut = new ZipOutputStream( out ); ) {
        while( iterator.hasNext() ) {
          Object[] row = (Object[]) iterator.next();
          byte[] blob = (byte[]) row[1];
          // Entry names come from the search column, so two rows with equal values give the same
          // name, which ZipOutputStream rejects with a ZipException.
          String entryName = row[0] + m_fileExtension;
          writeBlob( blob, entryName, zipOut );
        }
      }
    }
    finally {
      // The iterator is closed only after the inner try has finished the zip and closed the output
      // stream.
      iterator.close();
    }
  }

  @Override
  protected void initialize() throws X2BaseException {
    super.initialize();
    getJob().getInput().setFormat( 6 );
    // Random number in the result file name
    getJob().getResultHandler().setCustomFileName( "results" + ( new Random() ).nextInt( 100000 ) + ".zip" );
    String fullName = (String) getParameter( PARAM_COLUMN );
    // The parameter must contain '#'. For "pkg.Bean#blobCol", the class is "pkg.Bean" and the blob
    // column is "blobCol". Without '#', indexOf gives -1 and substring throws.
    int i = fullName.indexOf( '#' );
    m_className = fullName.substring( 0, i );
    m_blobColumnName = fullName.substring( i + 1 );
    m_fileExtension = (String) getParameter( PARAM_ENTRY_EXTENSION );
    // The extension is normalized: null or empty becomes "", "txt" becomes ".txt", and ".txt"
    // stays as it is.
    if( m_fileExtension == null || m_fileExtension.length() == 0 ) {
      m_fileExtension = "";
    }
    else // not null
    {
      if( !m_fileExtension.startsWith( "." ) ) {
        m_fileExtension = "." + m_fileExtension;
      }
    }
  }

  protected void writeBlob( byte[] blob, String entryName, ZipOutputStream zipOut ) throws Exception {
    // Rows with a null blob get no zip entry.
    if( blob == null ) {
      return;
    }
    zipOut.putNextEntry( new ZipEntry( entryName ) );
    zipOut.write( blob );
    zipOut.closeEntry();
    // The raw entry is written and closed first. For Report compiledFormat blobs, the bytes are
    // then deserialized and checked against three JasperReports package variants in order, and the
    // first match writes a second entry named entryName plus ".xml". An object that matches none
    // of them gets only the raw entry.
    if( ( m_beanType.equals( Report.class ) ) && ( m_blobColumnName.equals( "compiledFormat" ) ) ) {
      try( ByteArrayInputStream byteIn = new ByteArrayInputStream( blob );
           ObjectInputStream objIn = new ObjectInputStream( byteIn ); ) {
        Object obj = objIn.readObject();
        if( obj instanceof JasperReport ) {
          JasperReport jr = (JasperReport) obj;
          zipOut.putNextEntry( new ZipEntry( entryName + ".xml" ) );
          JRXmlWriter.writeReport( jr, zipOut, "UTF-8" );
          zipOut.closeEntry();
        }
        else if( obj instanceof net.sf.jasperreports3.engine.JasperReport ) {
          net.sf.jasperreports3.engine.JasperReport jr = (net.sf.jasperreports3.engine.JasperReport) obj;
          zipOut.putNextEntry( new ZipEntry( entryName + ".xml" ) );
          net.sf.jasperreports3.engine.xml.JRXmlWriter.writeReport( jr, zipOut, "UTF-8" );
          zipOut.closeEntry();
        }
        else if( obj instanceof net.sf.jasperreports.engine.JasperReport ) {
          net.sf.jasperreports.engine.JasperReport jr = (net.sf.jasperreports.engine.JasperReport) obj;
          zipOut.putNextEntry( new ZipEntry( entryName + ".xml" ) );
          net.sf.jasperreports.engine.xml.JRXmlWriter.writeReport( jr, zipOut, "UTF-8" );
          zipOut.closeEntry();
        }
      }
    }
  }
}
