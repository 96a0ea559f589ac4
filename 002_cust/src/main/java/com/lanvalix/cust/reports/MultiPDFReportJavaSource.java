package com.lanvalix.cust.reports;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/**
 * Base class for merging PDFs together.
 *
 * @param <T> Object
 */
public abstract class MultiPDFReportJavaSource<T> extends MultiReportJavaSource<T> {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	@Override
	protected void saveResults(Map<T, File> results) throws Exception {
		// 2 is the PDF input format
		getJob().getInput().setFormat(2);

		if (results.size() == 0) {
			getResultHandler().setEmpty(true);
		} else {
			try (
				OutputStream out = getResultHandler().getOutputStream();
				PdfConcatenator concatenator = new PdfConcatenator(out, getJob().getTempFolder());
			) {
				for (File f : results.values()) {
					concatenator.add(f);
				}

				log("Merged " + results.size() + " files together.");
			}
		}
	}

}
