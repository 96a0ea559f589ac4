/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.reports.Publishable: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.reports;

/**
 * Marks a report tool whose results can be published: broken into parts (see {@link Breakable})
 * that are delivered one by one.
 */
public interface Publishable {
    // the program calls no member
}
