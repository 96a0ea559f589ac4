/* Stand-in for the host's com.lanvalix.fsc.core.k12.business.EmailAttachmentDataSource: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import java.io.File;

import javax.activation.FileDataSource;

/**
 * A file attached to an e-mail.
 */
public class EmailAttachmentDataSource extends FileDataSource {
    /**
     * Attaches a file (by its name and content).
     *
     * @param file File
     */
    public EmailAttachmentDataSource(File file) {
        super(file);
    }
}
