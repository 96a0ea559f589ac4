package com.lanvalix.cust.bean;

/**
 * Interface for accepting/rejecting objects from a set.
 */
public interface BeanFilter {
    public boolean accept(Object bean);
}
