package com.lanvalix.cust.tools;

import java.io.OutputStream;
import java.io.Serializable;

/**
 * The configuration for a specific type of data publisher.
 * @param <T> type of publisher
 *
 */
public interface DataPublisherConfiguration<T extends DataPublisher> extends Serializable {
	public String getFileExtension();
	public T create(OutputStream out) throws Exception;
}
