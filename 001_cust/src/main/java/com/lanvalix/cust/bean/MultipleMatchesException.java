package com.lanvalix.cust.bean;

import java.util.Collection;

/**
 * Thrown when more than one match is found where only one was expected.
 *
 */
public class MultipleMatchesException extends IllegalStateException {
    private static final long serialVersionUID = 1L;
    Collection m_multipleMatches;
    
    public MultipleMatchesException(Collection multipleMatches) {
        this.m_multipleMatches = multipleMatches;
    }
    
    public MultipleMatchesException(String msg, Collection multipleMatches) {
        super(msg);
        this.m_multipleMatches = multipleMatches;
    }
    
    public Collection getMultipleMatches() {
        return m_multipleMatches;
    }
}
