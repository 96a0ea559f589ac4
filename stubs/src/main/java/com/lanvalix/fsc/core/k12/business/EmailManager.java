/* Stand-in for the host's com.lanvalix.fsc.core.k12.business.EmailManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import java.io.File;
import java.util.regex.Pattern;

/**
 * E-mail of the host. The stand-in sends no mail: it writes each message into an outbox folder,
 * named by the system property <code>cust.outbox</code> (default <code>cust-outbox</code> under
 * <code>java.io.tmpdir</code>).
 */
public class EmailManager {
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s,;<>\"]+@[^@\\s,;<>\"]+\\.[^@\\s,;<>\".]+");

    /**
     * Returns true if the text is one e-mail address (name@domain.tld).
     *
     * @param address String
     * @return boolean
     */
    public static boolean validateEmailAddress(String address) {
        return address != null && ADDRESS.matcher(address).matches();
    }

    /**
     * Returns the outbox folder.
     *
     * @return File
     */
    static File getOutbox() {
        return new File(System.getProperty("cust.outbox",
                new File(System.getProperty("java.io.tmpdir"), "cust-outbox").getPath()));
    }
}
