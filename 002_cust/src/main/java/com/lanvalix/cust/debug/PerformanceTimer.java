package com.lanvalix.cust.debug;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * A timer that periodically samples the stack trace of the current thread (and any other threads
 * that it is in charge of) at a fixed interval in order to capture and report performance results.
 *
 */
public class PerformanceTimer {
	/**
	 * Performance data for an observed thread.
	 *
	 */
	public static class PerformanceData {
		/*
		 * Does not expand org.apache*, com.mysql* and java.* frames, except java.lang.reflect and
		 * java.lang.Thread.
		 */
		public static Function<StackTraceNode,Boolean> DEFAULT_LOG_FUNCTION =
				new Function<StackTraceNode,Boolean>() {
			@Override
			public Boolean apply(StackTraceNode node) {
				boolean abort = node.m_name.startsWith("org.apache")
						|| node.m_name.startsWith("com.mysql");

				if (node.m_name.contains("java.") && !node.m_name.contains("java.lang.reflect")
						&& !node.m_name.contains("java.lang.Thread")) {

					abort = true;
				}

				return !abort;
			}
		};

		protected StackTraceNode m_root;
		protected Thread m_observedThread;
		protected long m_elapsedMillis;

		protected PerformanceData(Thread observedThread) {
			m_observedThread = observedThread;
			reset();
		}

		protected void setElapsedMillis(long elapsedMillis) {
			m_elapsedMillis = elapsedMillis;
		}

		public long getElapsedMillis() {
			return m_elapsedMillis;
		}

		public Thread getObservedThread() {
			return m_observedThread;
		}

		/**
		 * Returns the root of the call tree
		 *
		 * @return
		 */
		public StackTraceNode getRoot() {
			return m_root;
		}

		/**
		 * Resets the performance data
		 */
		public void reset() {
			// Only the call tree is replaced; the elapsed time is kept.
			m_root = new StackTraceNode("root");
		}

		/**
		 * Writes the performance data to the writer using the default log function
		 *
		 * @param writer
		 *
		 * @throws IOException
		 * @see {@link #write(Writer, Function)}
		 */
		public void write(Writer writer) throws IOException {
			write(writer, null);
		}

		/**
		 * Writes the performance data to the writer
		 *
		 * @param writer
		 * @param logFunction
		 *
		 * @throws IOException
		 */
		public void write(Writer writer, Function<StackTraceNode, Boolean> logFunction)
				throws IOException {

			// For example, 12345 ms is printed as 12.3 seconds.
			double seconds = getElapsedMillis() / 1000.0;

			writer.write("PerformanceTimer Results (" + DECIMAL_FORMAT.format(seconds)
					+ " seconds, " + getRoot().getFrequency() + " snapshots):\n");

			// The root is not printed. All percentages are relative to its frequency, which is the
			// total snapshot count. A node with 30 of 200 snapshots shows 15.0, and gets "=>" if
			// it is not expanded.
			write(getRoot(), false, writer, "", false, getRoot().getFrequency(), logFunction);
		}

		private void write(StackTraceNode node, boolean print, Writer writer,
				String indentation, boolean last, long totalSnapshots,
				Function<StackTraceNode, Boolean> logFunction) throws IOException {

			if (logFunction == null) {
				logFunction = DEFAULT_LOG_FUNCTION;
			}

			String nodeText = node.toString();
			boolean log = logFunction.apply(node);

			// Get the percent of the total snapshots that bubble-up through this node
			double percent = (node.getFrequency()) / (double) (totalSnapshots) * 100;

			// If this node is not expanded and it has more than 10% of samples, send '=>' to
			// signify that you need to expand it
			String prefix = (!log && percent > 10) ? "=> " : "   ";

			if (print) {
				// Right justify the percent with precision
				String paddedPercent = DECIMAL_FORMAT.format(percent);

				// Pads to width 6, so "5.0" becomes "   5.0" and "100.0" becomes " 100.0".
				while (paddedPercent.length() < 6) {
					paddedPercent = " " + paddedPercent;
				}

				writer.write(prefix + " " + paddedPercent + "% " + indentation + nodeText + "\n");
			}

			if (!log) {
				return;
			}

			int lastLogInd = -1;

			StringBuffer sb = new StringBuffer();

			// Turns the parent's prefix into the one for this node's children. A '+' becomes '|'
			// so the branch continues downward, and a '-' becomes a space. lastLogInd keeps the
			// last '+', which belongs to this node.
			for (int ind = 0; ind < indentation.length(); ind++) {
				char ch = indentation.charAt(ind);

				// A '+' marks a branch; it continues below as a vertical line
				if (ch == '+') {
					lastLogInd = ind;
					ch = '|';
				}

				if (ch == '-') {
					ch = ' ';
				}

				sb.append(ch);

			}

			indentation = sb.toString();

			// For a last sibling, "| +-" becomes "|   " instead of "| | ".
			if (last && lastLogInd != -1) {
				/*
				 * The last child has no further siblings, so its branch line ends here
				 */
				indentation = indentation.substring(0, lastLogInd) + ' '
						+ indentation.substring(lastLogInd + 1);
			}

			String parentIndentation = indentation;
			Collection<StackTraceNode> children = node.getChildren();
			int size = children.size();
			int index = 0;

			for (StackTraceNode child : children) {
				write(child, true, writer, parentIndentation + "+-", (index == size - 1),
						totalSnapshots, logFunction);

				index++;
			}
		}
	}

	/**
	 * Contains performance data for a thread and all of its children. A child is any StackElement
	 * found in a StackTrace.
	 *
	 */
	public static class StackTraceNode {
		/**
		 * Children sort by line number, then by frame text. The same frame therefore merges into
		 * one child, and frames with negative line numbers sort first.
		 */
		protected Map<StackTraceElement, StackTraceNode> m_children =
				new TreeMap<StackTraceElement, StackTraceNode>(
						new Comparator<StackTraceElement>() {

							/**
							 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
							 */
							@Override
							public int compare(StackTraceElement o1, StackTraceElement o2) {
								int l1 = o1.getLineNumber();
								int l2 = o2.getLineNumber();

								if (l1 < l2) {
									return -1;
								} else if (l1 > l2) {
									return 1;
								}

								return o1.toString().compareTo(o2.toString());
							}
						});

		// Start with zero; each call to add() counts one snapshot through this node
		protected long m_frequency = 0l;
		protected String m_name;

		/**
		 * Creates a new instance of the StackTraceNode class.
		 *
		 * @param name
		 */
		protected StackTraceNode(String name) {
			m_name = name;

		}

		public Collection<StackTraceNode> getChildren() {
			return m_children.values();
		}

		/**
		 * Returns the number of times we have been encountered in snapshots
		 *
		 * @return
		 */
		public long getFrequency() {
			return m_frequency;
		}

		@Override
		public String toString() {
			return m_frequency + " " + m_name;
		}

		/**
		 * Walks the stack from the outermost frame (index length-1) down to index 0, raising the
		 * frequency of every node passed. A three-frame snapshot adds one to the root and to three
		 * nodes, so each node counts the snapshots that went through it.
		 */
		protected void add(StackTraceElement[] elements, int index) {
			// Count this snapshot
			m_frequency++;

			// Past the innermost frame; this node is the leaf for this snapshot.
			if (index < 0) {
				return;
			}

			StackTraceNode node = m_children.get(elements[index]);

			if (node == null) {
				node = new StackTraceNode(elements[index].toString());
				m_children.put(elements[index], node);
			}

			node.add(elements, index - 1);
		}
	}

	public class LogResultsListener implements ResultsListener {
		Logger m_logger;
		Level m_level;
		boolean m_dumpEveryNotification;

		public LogResultsListener(Level level, boolean dumpEveryNotification, Logger logger) {
			m_level = level;
			m_logger = logger;
			m_dumpEveryNotification = dumpEveryNotification;
		}

		@Override
		public void notifyResults(PerformanceData data) {
			if (m_dumpEveryNotification) {
				writeResults(data);
			}
		}

		protected void writeResults(PerformanceData data) {
			try {
				StringWriter writer = new StringWriter();
				data.write(writer, null);

				// Each output line becomes a separate log record.
				for (String line : writer.toString().split("\n")) {
					m_logger.log(m_level, line);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void notifyFinished(PerformanceData data) {
			writeResults(data);
			m_logger.log(m_level,
					"The PerformanceTimer for " + data.getObservedThread().getName() + " finished.");
		}

	}

	public interface ResultsListener {
		void notifyResults(PerformanceData data);

		void notifyFinished(PerformanceData data);

	}


	protected class ObserverThread extends Thread {
		long startTime = System.currentTimeMillis();
		long lastResults = startTime;

		/**
		 * Creates a new instance of the ObserverThread class.
		 */
		protected ObserverThread() {
			// Named after the thread that calls start().
			super(Thread.currentThread().getName() + "-observer");
		}

		/**
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			try {
				while (true) {
					/*
					 * Test if we have been terminated via stop method.
					 */
					synchronized (PerformanceTimer.this) {
						// stop() clears m_observerThread under this same monitor, and a later
						// start() replaces it, so either way this thread sees it is no longer
						// current and leaves the loop.
						if (m_observerThread != this) {
							break;
						}
					}

					long time = System.currentTimeMillis();
					long elapsedSinceResults = time - lastResults;

					// With the default threshold of 300000 ms, interim results go out roughly
					// every 5 minutes.
					if (elapsedSinceResults > m_resultsThreshold) {
						reportResults(false);
					}

					// Sampling holds this lock, so addThread blocks while a sample is taken.
					synchronized (observedThreads) {
						for (Map.Entry<Thread, PerformanceData> entry : observedThreads.entrySet()) {
							StackTraceElement[] elements = entry.getKey().getStackTrace();

							// A thread with no frames (not started or already finished) is
							// skipped, and its elapsed time is left unchanged.
							if (elements.length > 0) {
								// We start at the tail, which is the outermost frame of the thread
								entry.getValue().m_root.add(elements, elements.length - 1);
								entry.getValue().setElapsedMillis(time - startTime);
							}
						}
					}

					// An interrupt only shortens this sleep. Only stop() ends the loop.
					try {
						Thread.sleep(m_pollingInterval);
					} catch (InterruptedException e) {
						// We just resume after the context switch
					}
				}

			} finally {
				// Runs even if sampling throws, so listeners always receive a final report and
				// notifyFinished.
				reportResults(true);
			}

		}

		/**
		 * Locks are always taken as observedThreads, then m_listeners. Listeners run on the
		 * observer thread while both locks are held, so addThread and addListener callers wait
		 * until they return.
		 */
		protected void reportResults(boolean alsoNotifyFinished) {
			synchronized (observedThreads) {
				synchronized (m_listeners) {
					for (PerformanceData performanceData : observedThreads.values()) {
						// Notify the listeners
						for (ResultsListener listener : m_listeners) {
							listener.notifyResults(performanceData);
						}

						if (alsoNotifyFinished) {
							for (ResultsListener listener : m_listeners) {
								listener.notifyFinished(performanceData);
							}
						}
					}
				}
			}
			lastResults = System.currentTimeMillis();
		}

	}

	protected List<ResultsListener> m_listeners = new ArrayList<>();

	protected ObserverThread m_observerThread;
	protected long m_pollingInterval;

	// Defaults to 5 minutes
	protected long m_resultsThreshold = 300000L;
	protected Map<Thread, PerformanceData> observedThreads =
			new LinkedHashMap<Thread, PerformanceData>();
	public static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.0"); // $NON-NLS-1$

	/**
	 * Creates an instance of this PerformanceTimer. It will use a 50ms (20 snapshots per second)
	 * snapshot rate and not start until {@link #start(boolean)} has been called.
	 */
	public PerformanceTimer() {
		this(50, false, null);
	}

	/**
	 * Creates a new instance of the PerformanceTimer class.
	 *
	 * @param pollingInterval Time in milli seconds between checks
	 * @param startImmediately If true, this timer will begin on the current thread
	 */
	public PerformanceTimer(long pollingInterval, boolean startImmediately, Logger logger) {
		m_pollingInterval = pollingInterval;

		if (logger != null) {
			// With dumpEveryNotification false, this listener logs only when the timer finishes.
			this.addListener(new LogResultsListener(Level.WARNING, false, logger));
		}

		if (startImmediately) {
			start(true);
		}
	}

	public void clearListeners() {
		synchronized (m_listeners) {
			m_listeners.clear();
		}
	}

	public void addListener(ResultsListener listener) {
		synchronized (m_listeners) {
			m_listeners.add(listener);
		}
	}

	public void removeListener(ResultsListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Starts the sampling of the desired threads at the specified delay interval.
	 *
	 * @param addCurrentThread
	 */
	public synchronized void start(boolean addCurrentThread) {
		// Only one observer may be active at a time. After stop(), start() may run again, and the
		// existing data keeps accumulating.
		if (m_observerThread != null) {
			throw new IllegalStateException(
					".start() has already been invoked by this PerformanceTimer.");
		}

		// Assigned before the thread starts, so its first check in run() passes.
		m_observerThread = new ObserverThread();

		if (addCurrentThread) {
			// Registered before the observer starts, so the first sample already includes it.
			addThread(Thread.currentThread());
		}

		m_observerThread.start();
	}

	/**
	 * Gets the Collected performance data
	 *
	 * @return
	 */
	public Map<Thread, PerformanceData> getPerformanceData() {
		synchronized (observedThreads) {
			// Only the map is copied. The PerformanceData values are shared and the observer keeps
			// updating them.
			return new LinkedHashMap<Thread, PerformanceData>(observedThreads);
		}
	}

	public synchronized Thread getObserverThread() {
		return m_observerThread;
	}

	/**
	 * Stops the sampling and data collection. The observer thread reports its results to the
	 * listeners once more as it finishes. Returns true if the timer was active, false otherwise.
	 *
	 * @return
	 */
	public synchronized boolean stop() {
		if (m_observerThread == null) {
			return false;
		}

		m_observerThread = null;

		return true;
	}

	public synchronized boolean isActive() {
		if (m_observerThread != null) {
			return true;
		}

		return false;
	}

	/**
	 * Adds the specified thread to the collection of threads that are sampled. This always returns
	 * true unless the Thread is already being observed
	 *
	 * @param thread
	 *
	 * @return
	 */
	public boolean addThread(Thread thread) {
		synchronized (observedThreads) {
			// A duplicate keeps its existing data.
			if (observedThreads.containsKey(thread)) {
				return false;
			}

			observedThreads.put(thread, new PerformanceData(thread));
		}

		return true;
	}
}
