package com.lanvalix.cust.cub;

/**
 * Provides access to the HTML results.
 *
 */
public interface HasResults {
    /**
     * @return HtmlResultsCub
     */
    HtmlResultsCub getResults();
}
