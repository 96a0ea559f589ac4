/* Stand-in for the host's BrokerConnectionListener: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.business;

import java.util.Map;

/**
 * Told when a broker borrows or returns a database connection. (The stand-in's in-memory broker
 * uses no connections, so it never calls its connection listeners.)
 */
public interface BrokerConnectionListener {
    /**
     * The kind of a connection event.
     */
    enum EventType {
        /** A connection was borrowed. */
        CONNECTION_BORROWED,
        /** A connection was returned. */
        CONNECTION_RETURNED
    }

    /**
     * A connection event.
     */
    class BrokerConnectionEvent {
        private final X2Broker m_broker;
        private final EventType m_type;
        private final Map<String, Object> m_data;

        /**
         * Creates an event.
         *
         * @param broker X2Broker
         * @param type EventType
         * @param data Map
         */
        public BrokerConnectionEvent(X2Broker broker, EventType type, Map<String, Object> data) {
            m_broker = broker;
            m_type = type;
            m_data = data;
        }

        /**
         * @return the broker
         */
        public X2Broker getBroker() {
            return m_broker;
        }

        /**
         * @return the details of the event
         */
        public Map<String, Object> getData() {
            return m_data;
        }

        /**
         * @return the kind of event
         */
        public EventType getType() {
            return m_type;
        }
    }

    /**
     * Handles a connection event.
     *
     * @param event BrokerConnectionEvent
     */
    void handleConnectionEvent(BrokerConnectionEvent event);
}
