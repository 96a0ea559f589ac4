package com.lanvalix.cust.tools;

import java.util.Map;

/**
 * Interface used to publish data to an external source.
 * <p>
 * There exists a one-to-many DataPublisherConfiguration to DataPublisher relationship. One
 * configuration can be reused to produce more than one DataPublisher.
 *
 */
public interface DataPublisher extends AutoCloseable {
	public DataPublisherConfiguration getConfiguration();

	/**
	 * Publish the data rows. Each subsequent call will execute after the last.
	 * 
	 * @param data Map<String, Object>...
	 * @throws Exception exception
	 */
	public void publish(Map<String, Object>... data) throws Exception;
}
