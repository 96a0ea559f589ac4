/*
 * Forwards each broker event to every transaction listener the handler returns, passing them the
 * handler's broker cub rather than the raw broker. Afterwards it checks its registration on the
 * broker under the handler's listener key.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.business.TransactionContainer;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.X2BrokerListener;

class BrokerTransactionEventRelay implements X2BrokerListener {
    BrokerTransactionEventRelay(final BrokerCubFactory.BrokerCubInvocationHandler handler) {
        this.handler = handler;
    }
    final BrokerCubFactory.BrokerCubInvocationHandler handler;

    @Override
    public void handleBrokerEvent(Event event, TransactionContainer container, X2Broker broker) {
        for (final BrokerTransactionListener listener : handler.getTransactionListeners()) {
            try {
                listener.handleBrokerEvent(event, container, handler.brokerCub);
            } catch (Exception ex) {
                // A listener's exception goes to the handler instead of propagating, so the
                // remaining listeners still receive the event.
                handler.handleUncaughtException(ex);
            }
        }
        // Re-register this listener if the broker dropped it
        if (handler.broker.getBrokerListener(handler.brokerListenerKey) == null) {
            handler.broker.addBrokerListener(handler.brokerListenerKey, this);
        }
    } 
}
