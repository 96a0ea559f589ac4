/* Stand-in for the host's X2BrokerListener: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

/**
 * Told by a broker when a transaction ends.
 */
public interface X2BrokerListener {
    /**
     * The end of a transaction.
     */
    enum Event {
        /** The transaction was committed. */
        TRANSACTION_COMMIT,
        /** The transaction was rolled back. */
        TRANSACTION_ROLLBACK
    }

    /**
     * Handles the end of a transaction.
     *
     * @param event Event
     * @param container the beans saved and deleted in the transaction
     * @param broker the broker
     */
    void handleBrokerEvent(Event event, TransactionContainer container, X2Broker broker);
}
