/*
 * Tests BrokerThreadPool, which passes pushed inputs to a Worker and collects each result or
 * exception keyed by its input. The worker saves one Person per name under this test's persistence
 * key and returns the name's length. It also counts the brokers it creates and closes, so the
 * tests can check how brokers are given out and released. One test uses three threads and one uses
 * none; the last checks that BrokerCub passes on a broker's exception unchanged.
 */
package com.lanvalix.cust.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.cust.cub.BrokerCub;
import com.lanvalix.cust.cub.BrokerCubFactory;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.x2dev.sis.model.beans.SisPerson;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * L20: work spread over threads, each with its own broker.
 */
public class BrokerThreadPoolTest {
    /**
     * A random key per test instance keeps each test's saved persons apart, so savedPersons counts
     * only what this test saved.
     */
    private final BeanManager.PersistenceKey m_key = new BeanManager.PersistenceKey("pool-" + UUID.randomUUID());
    /**
     * JUnit builds a new instance for each test method, so these counters start at zero in every
     * test.
     */
    private final AtomicInteger m_created = new AtomicInteger();
    private final AtomicInteger m_closed = new AtomicInteger();

    /**
     * Saves one person per name; an empty name fails.
     */
    private final BrokerThreadPool.Worker<String, Integer> m_worker = new BrokerThreadPool.Worker<String, Integer>() {
        @Override
        public Integer evaluate(X2Broker broker, String name) {
            // Thrown before anything is saved, so a failed input leaves no Person behind.
            if (name.isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            Person person = new SisPerson(m_key);
            person.setLastName(name);
            broker.saveBeanForced(person);
            // The result is the name's length, so "ccc" maps to 3.
            return name.length();
        }

        @Override
        public X2Broker createBroker() {
            m_created.incrementAndGet();
            // Each call makes a separate broker on the test's key; the count in m_created shows
            // how many the pool asked for.
            return new ModelBroker(new PrivilegeSet(m_key));
        }

        @Override
        public void close(X2Broker broker) {
            m_closed.incrementAndGet();
        }
    };

    private int savedPersons() {
        // Counts every Person saved under m_key, by any of the pool's brokers.
        return new ModelBroker(new PrivilegeSet(m_key)).getCount(new BeanQuery(Person.class, new X2Criteria()));
    }

    @Test(timeout = 20000)
    public void testThreads() throws Exception {
        // Three worker threads share one queue of inputs.
        BrokerThreadPool<String, Integer> pool = new BrokerThreadPool<>(3, "pool", m_worker);
        for (String name : new String[] {"a", "bb", "", "ccc", "dddd"}) {
            // pushInput returns true when the input is accepted within the 5-second wait.
            assertTrue(pool.pushInput(name, 5, TimeUnit.SECONDS));
        }
        // The counts below are checked right after close, so close returns only once all five
        // inputs have been handled.
        pool.close();

        assertEquals(4, pool.getOutputCount());
        // Only the four non-empty names succeed; pulling empties the collected outputs, so a
        // second pull is empty.
        assertEquals(Map.of("a", 1, "bb", 2, "ccc", 3, "dddd", 4), pool.pullOutputs());
        assertTrue(pool.pullOutputs().isEmpty());
        assertEquals(1, pool.getErrorCount());
        // The failure is kept under its input, the empty string, with the exception the worker
        // threw.
        assertEquals("no name", pool.pullErrors().get("").getMessage());
        // Four saves: five inputs minus the empty name, which threw before saving.
        assertEquals(4, savedPersons());
        // With three threads the pool creates between one and three brokers, and every one created
        // is closed.
        assertTrue(m_created.get() >= 1 && m_created.get() <= 3);
        assertEquals(m_created.get(), m_closed.get());
        try {
            // A closed pool rejects new input with IllegalStateException instead of returning
            // false.
            pool.pushInput("late", 1, TimeUnit.SECONDS);
            fail();
        } catch (IllegalStateException e) {
            // closed
        }
    }

    @Test
    public void testWithoutThreads() throws Exception {
        // With zero threads each pushInput runs the worker at once on the calling thread.
        BrokerThreadPool<String, Integer> pool = new BrokerThreadPool<>(0, "inline", m_worker);
        assertTrue(pool.pushInput("ann", 1, TimeUnit.SECONDS));
        assertTrue(pool.pushInput("bo", 1, TimeUnit.SECONDS));
        // the work is done at once, with one broker closed with the pool
        assertEquals(Map.of("ann", 3, "bo", 2), pool.pullOutputs());
        // One broker serves both inputs and is closed only when the pool is closed.
        assertEquals(1, m_created.get());
        pool.close();
        assertEquals(1, m_closed.get());
    }

    @Test
    public void testBrokerCubPassesOnTheBrokersException() {
        BrokerCub broker = BrokerCubFactory.get().convert(new ModelBroker(new PrivilegeSet(m_key)));
        try {
            // No transaction was begun, so the commit fails; the assertions show the wrapped
            // broker's IllegalStateException and message reach the caller unchanged.
            broker.commitTransaction();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("No transaction is open.", e.getMessage());
        }
    }
}
