/*
 * Runs a Worker's evaluate over submitted inputs on a fixed set of threads and collects results
 * and exceptions keyed by input. Each thread creates its own broker on its first input. Callers
 * push inputs into a bounded queue that the threads poll, and results and errors land in maps
 * guarded by separate locks. The pull methods hand over the whole map and start a fresh one, sized
 * by the running average of past sizes. With zero threads, pushInput evaluates on the caller's
 * thread with one shared broker. close marks the pool closed, after which workers drain or drop
 * the queue and close their brokers once every worker has stopped.
 */
package com.lanvalix.cust.util;

import com.lanvalix.fsc.core.k12.business.X2Broker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BrokerThreadPool<Input, Output> implements java.lang.AutoCloseable
{
    /**
     * Callback supplying the evaluation and the broker lifecycle; each broker the pool creates
     * through createBroker is later passed once to close.
     */
    public interface Worker<Input, Output>
    {
        public Output evaluate(
                X2Broker broker,
                Input input) throws Exception;

        public X2Broker createBroker();

        public void close(X2Broker broker);
    }

    /**
     * Keeps a running integer mean of the samples it receives; addSample returns the truncated
     * mean including the new sample, e.g. samples 4 then 10 return 4 and then 14/2 = 7.
     */
    private static class Average
    {
        private long m_sampleCount;
        private long m_sum;

        public int addSample(int value)
        {
            m_sum += value;
            m_sampleCount += 1L;

            return (int) (m_sum / m_sampleCount);
        }
    }

    /**
     * Pool thread that owns at most one broker, created on its first input and closed only after
     * all threads have left pumpInputs.
     */
    private class WorkerThread extends Thread
    {
        private X2Broker m_broker;

        public WorkerThread(String threadName)
        {
            super(threadName);
        }

        @Override
        public void run()
        {
            try
            {
                pumpInputs();
            }
            finally
            {
                try
                {
                    // Counting this thread as inactive happens even if pumpInputs threw, for
                    // example from createBroker, so the wait below can still finish for every
                    // thread.
                    m_inactiveWorkerCtr.incrementAndGet();

                    if (m_broker != null)
                    {
                        // wait until every worker is done before closing this thread's broker
                        while (m_inactiveWorkerCtr.get() != m_threads.length)
                        {
                            try
                            {
                                sleep(10L);
                            }
                            catch (InterruptedException iex)
                            {
                                // An interrupt does not end the wait; the loop yields and checks
                                // the counter again.
                                Thread.yield();
                            }
                        }

                        m_worker.close(m_broker);
                    }
                }
                finally
                {
                    m_broker = null;
                }
            }
        }

        /**
         * Loops until the pool is closed and the queue is empty; while open it polls with a 100 ms
         * timeout, so a close is noticed even when no input arrives.
         */
        protected void pumpInputs()
        {
            Input input;
            boolean exitWhenQueueIsEmpty = false;
            for (;;)
            {
                {
                    try
                    {
                        if (exitWhenQueueIsEmpty)
                        {
                            // After close, a non-blocking poll drains what is left and returns on
                            // the first empty poll.
                            input = m_inputQueue.poll();
                            if (input == null)
                            {
                                return;
                            }
                        }
                        else
                        {
                            input = m_inputQueue.poll(100L, TimeUnit.MILLISECONDS);
                        }
                    }
                    catch (InterruptedException iex)
                    {
                        // An interrupt is treated like an empty poll, and the thread keeps running
                        // until the close check below.
                        input = null;
                    }

                    if (input != null)
                    {
                        // When closing with ignorePendingInputs, inputs already taken from the
                        // queue are discarded without evaluation.
                        if (m_ignorePendingInputs)
                        {
                            continue;
                        }

                        if (m_broker == null)
                        {
                            m_broker = m_worker.createBroker();
                        }

                        // Any Exception from evaluate is stored against its input instead of
                        // ending the thread; a duplicate input replaces the earlier map entry
                        // while the count still rises.
                        try
                        {
                            Output output = m_worker.evaluate(m_broker, input);
                            synchronized (m_outputLock)
                            {
                                m_outputCount += 1;
                                m_outputMap.put(input, output);
                            }
                        }
                        catch (Exception e)
                        {
                            synchronized (m_errorLock)
                            {
                                m_errorCount += 1;
                                m_errorMap.put(input, e);
                            }
                        }
                    }

                    // The closed check comes after handling an input, so an input already taken is
                    // still evaluated before draining begins.
                    if (isClosed())
                    {
                        exitWhenQueueIsEmpty = true;
                    }
                }
            }
        }
    }

    private boolean m_isClosed = false;
    protected final BlockingQueue<Input> m_inputQueue;
    protected final Object m_errorLock = new Object();
    protected HashMap<Input, Exception> m_errorMap = new HashMap<>();
    protected int m_errorCount;
    /**
     * Running averages of pulled map sizes, used to size the replacement maps.
     */
    private Average m_errorMapCapacity = new Average();
    protected final Object m_outputLock = new Object();
    protected HashMap<Input, Output> m_outputMap = new HashMap<>();
    protected int m_outputCount;
    private Average m_outputMapCapacity = new Average();
    protected boolean m_ignorePendingInputs = false;
    /**
     * Number of threads that have left pumpInputs; each worker closes its broker only when this
     * equals the thread count.
     */
    protected AtomicInteger m_inactiveWorkerCtr = new AtomicInteger(0);
    protected final Worker<Input, Output> m_worker;
    protected final BrokerThreadPool<Input, Output>.WorkerThread[] m_threads;
    /**
     * Broker for zero-thread mode, created on the first push and closed by close.
     */
    private X2Broker m_singleThreadedBroker;

    /**
     * Threads start at once and block polling the queue, whose capacity is twice the thread count
     * or 1 with no threads, e.g. 4 threads give a queue of 8.
     */
    public BrokerThreadPool(
            int threadCount,
            String name,
            Worker<Input, Output> worker)
    {
        if (threadCount < 0)
        {
            throw new IllegalArgumentException("threadCount must be non-negative");
        }

        if (threadCount > 41)
        {
            throw new IllegalArgumentException("threadCount must be less than 41");
        }

        Objects.requireNonNull(name);
        Objects.requireNonNull(worker);

        m_worker = worker;
        m_inputQueue = new ArrayBlockingQueue<>(Math.max(1, threadCount * 2));
        m_threads = new BrokerThreadPool.WorkerThread[threadCount];
        for (int i = 0; i < threadCount; i++)
        {
            m_threads[i] = new WorkerThread(name + "-" + i);
            m_threads[i].start();
        }
    }

    /**
     * Returns whether the input was accepted: true in zero-thread mode, where it is evaluated
     * synchronously, otherwise false if the queue stayed full for the whole timeout.
     */
    public boolean pushInput(
            Input input,
            long timeout,
            TimeUnit unit)
    {
        if (isClosed())
        {
            throw new IllegalStateException("This BrokerThreadPool is closed.");
        }

        if (m_threads.length == 0)
        {
            // case of single-threaded run. m_singleThreadedBroker is lazy 
            // initialized and closed with this BrokerThreadPool 
            if (m_singleThreadedBroker == null)
            {
                m_singleThreadedBroker = m_worker.createBroker();
            }

            try
            {
                Output output = m_worker.evaluate(m_singleThreadedBroker, input);
                synchronized (m_outputLock)
                {
                    m_outputCount += 1;
                    m_outputMap.put(input, output);
                }
            }
            catch (Exception e)
            {
                synchronized (m_errorLock)
                {
                    m_errorCount += 1;
                    m_errorMap.put(input, e);
                }
            }

            return true;
        }
        else
        {
            boolean inputWasAdded = false;
            while (true)
            {
                try
                {
                    inputWasAdded =
                            m_inputQueue.offer(
                                    input,
                                    timeout,
                                    unit);

                    break;
                }
                catch (InterruptedException iex2)
                {
                    // Interrupts while waiting are swallowed, and the offer restarts with a fresh
                    // full timeout.
                    continue;
                }
            }

            return inputWasAdded;
        }
    }

    /**
     * Lets workers finish every queued input and waits for all threads to end.
     */
    @Override
    public void close() throws Exception
    {
        close(false, true);
    }

    /**
     * Closing the single-threaded broker comes before the closed check, so it runs on every call;
     * it is done under m_outputLock, which pushInput also holds while recording a result.
     */
    public void close(
            boolean ignorePendingInputs,
            boolean blockUntilWorkerThreadsFinish)
            throws Exception
    {
        synchronized (m_outputLock)
        {
            if (m_singleThreadedBroker != null)
            {
                m_worker.close(m_singleThreadedBroker);
                m_singleThreadedBroker = null;
            }
        }

        if (m_isClosed)
        {
            return;
        }

        if (ignorePendingInputs)
        {
            m_ignorePendingInputs = true;
        }

        if (m_ignorePendingInputs)
        {
            m_inputQueue.clear();
        }

        // Setting the flag after clearing means that in ignore mode, workers begin draining an
        // already emptied queue.
        m_isClosed = true;

        // Without blocking, the method returns while workers may still be evaluating and their
        // brokers are still open.
        if (blockUntilWorkerThreadsFinish)
        {
            for (BrokerThreadPool<Input, Output>.WorkerThread thread : m_threads)
            {
                thread.join();
            }
        }
    }

    /**
     * Total errors since construction; pullErrors does not reset it.
     */
    public int getErrorCount()
    {
        synchronized (m_errorLock)
        {
            return m_errorCount;
        }
    }

    public int getOutputCount()
    {
        synchronized (m_outputLock)
        {
            return m_outputCount;
        }
    }

    public boolean isClosed()
    {
        return m_isClosed;
    }

    /**
     * Hands the caller the current error map itself and swaps in a new one under the lock, so
     * later errors go only to the new map. An empty map yields an immutable empty map and leaves
     * the state unchanged. The new map's initial capacity is the running average of pulled sizes,
     * at least 2, e.g. pulls of 3 then 7 size the next maps 3 then 5.
     */
    public Map<Input, Exception> pullErrors()
    {
        synchronized (m_errorLock)
        {
            if (m_errorMap.isEmpty())
            {
                return Collections.emptyMap();
            }

            Map<Input, Exception> returnValue = m_errorMap;

            int capacity = m_errorMapCapacity.addSample(m_errorMap.size());
            m_errorMap = new HashMap<>(
                    Math.max(
                            2,
                            capacity));

            return returnValue;
        }
    }

    /**
     * Same hand-over as pullErrors, for results under the output lock; getOutputCount keeps
     * counting across pulls while this map restarts empty.
     */
    public Map<Input, Output> pullOutputs()
    {
        synchronized (m_outputLock)
        {
            if (m_outputMap.isEmpty())
            {
                return Collections.emptyMap();
            }

            Map<Input, Output> returnValue = m_outputMap;

            int capacity = m_outputMapCapacity.addSample(m_outputMap.size());
            m_outputMap = new HashMap<>(
                    Math.max(
                            2,
                            capacity));

            return returnValue;
        }
    }
}
