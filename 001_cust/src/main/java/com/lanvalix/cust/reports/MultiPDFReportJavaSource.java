package com.lanvalix.cust.reports;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/**
 * Generates a series of subreports and merges them into one PDF.
 * <p>
 * <b>Usage</b>
 * <ul>
 * <li>Create a subclass that defines the getSubreportIterator() method. The iterator you return
 * should be able to iterate over a series of identifiers to tag subreports with.</li>
 * </ul>
 * </p>
 *
 * @param <T> the data type used to identify subreports.
 */
public abstract class MultiPDFReportJavaSource<T> extends MultiReportJavaSource<T> {

    /**
     * Version ID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Given a map that binds keys to PDFs, this method takes all of the seperate PDFs returned from
     * the wrapped JavaSource and combines them into one combined PDF.
     * 
     * @param results Map<T,File>
     * @throws Exception if anything goes wrong
     */
    @Override
    protected void saveResults(Map<T, File> results) throws Exception {
        // PDF format
        getJob().getInput().setFormat(2);
        if (results.size() == 0) {
            getResultHandler().setEmpty(true);
        } else {
            try (OutputStream out = getResultHandler().getOutputStream();) {
                try (PdfConcatenator concatenator = new PdfConcatenator(out, getJob().getTempFolder());) {

                    for (File pdfFile : results.values()) {
                        concatenator.add(pdfFile);
                    }

                    log("Merged " + results.size() + " files together.");
                }
            }
        }
    }
}
