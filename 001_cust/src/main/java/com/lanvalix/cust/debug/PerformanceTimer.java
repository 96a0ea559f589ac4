/*
 * Sampling profiler for a set of threads. An ObserverThread wakes every polling interval, takes
 * each observed thread's stack trace and merges it into that thread's PerformanceData, a tree of
 * StackTraceNode counts in which each node records how many snapshots passed through its frame.
 * The observed-thread map and the listener list are each guarded by their own monitor, and the
 * observer reference is guarded by the timer's monitor. stop clears that reference, after which
 * the observer leaves its loop and sends a last report with finished notices to the listeners.
 * Listeners also receive interim results, and PerformanceData.write renders a tree as indented
 * text with percentages.
 */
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

public class PerformanceTimer {
	/**
	 * Shared format for seconds and percentages, with one decimal place.
	 */
	public static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.0");

	/**
	 * Logs each line of a thread's results at a fixed level; interim notices are logged only when
	 * dumpEveryNotification is true, while the final notice is always logged.
	 */
	public class LogResultsListener implements ResultsListener {
		Level m_level;
		Logger m_logger;
		boolean m_dumpEveryNotification;

		public LogResultsListener(Level level, boolean dumpEveryNotification, Logger logger) {
			super();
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
				// Lines are logged one by one so each one becomes its own log record.
				String[] lines = writer.toString().split("\n");
				for (String line : lines) {
					m_logger.log(m_level, line);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void notifyFinished(PerformanceData data) {
			writeResults(data);
			m_logger.log(m_level, "The PerformanceTimer for " + data.getObservedThread().getName() + " finished.");
		}
	}
	
	public static class StackTraceNode {
		/**
		 * Children are ordered by line number first and then by the full frame text, so distinct
		 * frames on the same line stay separate.
		 */
		protected Map<StackTraceElement, StackTraceNode> m_children = new TreeMap<StackTraceElement, StackTraceNode>(
				new Comparator<StackTraceElement>() {
					@Override
					public int compare(StackTraceElement o1, StackTraceElement o2) {
						int l1 = o1.getLineNumber();
						int l2 = o2.getLineNumber();
						
						if(l1 < l2){
							return -1;
						}
						if(l1 > l2){
							return 1;
						}
						
						return o1.toString().compareTo(o2.toString());
					}
				});
		/**
		 * Number of snapshots that passed through this node; the root counts every snapshot.
		 */
		protected long m_frequency = 0;
		protected String m_name;

		protected StackTraceNode(String name) {
			super();
			m_name = name;
		}

		public Collection<StackTraceNode> getChildren() {
			return m_children.values();
		}

		public long getFrequency() {
			return m_frequency;
		}

		@Override
		public String toString() {
			return m_frequency + " " + m_name;
		}

		/**
		 * Called with index at the outermost frame, it walks down to index 0 and adds one to each
		 * node on the path. For a stack [c, b, a] where a is outermost, root, a, b and c each gain
		 * one; c's call gets index -1 and stops there.
		 */
		protected void add(StackTraceElement[] elements, int index) {
			m_frequency += 1;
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

	public static class PerformanceData {
		public static Function<StackTraceNode, Boolean> DEFAULT_LOG_FUNCTION = new Function<StackTraceNode, Boolean>() {
			@Override
			public Boolean apply(StackTraceNode node) {
				// A node is not expanded when its name starts with org.apache or com.mysql, or
				// when it contains "java." and is not a java.lang.reflect or java.lang.Thread
				// frame.
				boolean abort = node.m_name.startsWith("org.apache") || node.m_name.startsWith("com.mysql");
				if (node.m_name.contains("java.")) {
					if (!node.m_name.contains("java.lang.reflect") && !node.m_name.contains("java.lang.Thread")) {
						abort = true;
					}
				}
				return !abort;
			}
		};

		protected StackTraceNode m_root;
		protected Thread m_observedThread;
		protected long m_elapsedMillis;

		protected PerformanceData(Thread observedThread) {
			super();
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

		public StackTraceNode getRoot() {
			return m_root;
		}

		/**
		 * Discards all samples; the elapsed time is left unchanged.
		 */
		public void reset() {
			m_root = new StackTraceNode("root");
		}

		public void write(Writer writer) throws IOException {
			write(writer, null);
		}

		public void write(Writer writer, Function<StackTraceNode, Boolean> logFunction) throws IOException {
			double seconds = ((double) getElapsedMillis()) / 1000.0d;
			// The snapshot count in the header is the root's frequency.
			writer.write("PerformanceTimer Results (" + DECIMAL_FORMAT.format(seconds) + " seconds, "
					+ getRoot().getFrequency() + " snapshots):\n");
			// The root itself is not printed, only its descendants.
			write(getRoot(), false, writer, "", false, getRoot().getFrequency(), logFunction);
		}

		private void write(StackTraceNode node, boolean print, Writer writer, String indentation, boolean last,
				long totalSnapshots, Function<StackTraceNode, Boolean> logFunction) throws IOException {
			if (logFunction == null) {
				logFunction = DEFAULT_LOG_FUNCTION;
			}

			String str = node.toString();
			String prefix;

			boolean log = logFunction.apply(node);
			// For example, 30 of 200 snapshots gives 15.0.
			double percent = ((double) node.getFrequency()) / totalSnapshots * 100;

			// A frame that is not expanded but covers more than 10% of snapshots is flagged with
			// "=>".
			if (!log && percent > 10) {
				prefix = "=> ";
			} else {
				prefix = "   ";
			}

			if (print) {
				String p = DECIMAL_FORMAT.format(percent);
				// Left-pads the percentage to six characters, e.g. "15.0" becomes "  15.0", so the
				// columns line up.
				while (p.length() < 6) {
					p = " " + p;
				}

				writer.write(prefix + " " + p + "% " + indentation + str + "\n");
			}
			// Children of a node rejected by the log function are not printed.
			if (!log) {
				return;
			}

			// Turns the parent's branch marks into vertical lines and dashes into spaces, so
			// "+-+-" becomes "| | ". If this node is its parent's last child, its own mark (the
			// last converted '+') becomes a space, giving "|   ", since no sibling follows below
			// it.
			StringBuffer sb = new StringBuffer();
			int lastConversion = -1;
			for (int i = 0; i < indentation.length(); i++) {
				char ch = indentation.charAt(i);
				if (ch == '+') {
					lastConversion = i;
					ch = '|';
				}
				if (ch == '-') {
					ch = ' ';
				}
				sb.append(ch);
			}
			indentation = sb.toString();

			if (last && lastConversion != -1) {
				indentation = indentation.substring(0, lastConversion) + ' '
						+ indentation.substring(lastConversion + 1);
			}
			String childPrefix = indentation;

			Collection<StackTraceNode> children = node.getChildren();
			int size = children.size();
			int childIndex = 0;

			for (StackTraceNode child : children) {
				// Each child adds "+-" to the indentation and is told whether it is the last
				// child.
				write(child, true, writer, childPrefix + "+-", childIndex == size - 1, totalSnapshots, logFunction);
				childIndex++;
			}
		}
	}

	protected class ObserverThread extends Thread {
		/**
		 * Elapsed time for every observed thread is measured from the construction of this
		 * observer.
		 */
		long startTime = System.currentTimeMillis();
		long lastResults = startTime;

		protected ObserverThread() {
			// Named after the thread that calls start, plus "-observer".
			super(Thread.currentThread().getName() + "-observer");
		}

		@Override
		public void run() {
			try{
				while (true) {
					// Stop once this is no longer the timer's observer thread
					synchronized (PerformanceTimer.this) {
						if (m_observerThread != this) {
							break;
						}
					}
					long time = System.currentTimeMillis();
					long elapsedSinceResults = time - lastResults;
					// Interim results go out once more than m_resultsThreshold ms have passed
					// since the last report.
					if (elapsedSinceResults > m_resultsThreshold) {
						reportResults(false);
					}
	
					synchronized (observedThreads) {
						for (Map.Entry<Thread, PerformanceData> entry : observedThreads.entrySet()) {
							StackTraceElement[] elements = entry.getKey().getStackTrace();
	
							// An empty stack, as for a thread not yet started or already ended,
							// adds no snapshot and leaves that thread's elapsed time unchanged.
							if (elements.length > 0) {
								entry.getValue().m_root.add(elements, elements.length - 1);
								entry.getValue().setElapsedMillis(time - startTime);
							}
						}
					}
					try {
						Thread.sleep(m_pollingInterval);
					} catch (InterruptedException e) {
					}
				}
			}finally{				
				// shut down
				reportResults(true);
			}
		}
		protected void reportResults(boolean alsoNotifyFinished){
			// Locks observedThreads before m_listeners, and listener callbacks run while both
			// locks are held.
			synchronized (observedThreads) {
				synchronized(m_listeners){
					for (PerformanceData performanceData : observedThreads.values()) {
						for(ResultsListener listener : m_listeners){
							listener.notifyResults(performanceData);
						}
						
						if(alsoNotifyFinished){
							for(ResultsListener listener : m_listeners){
								listener.notifyFinished(performanceData);
							}
						}
					}
				}
			}				
			lastResults = System.currentTimeMillis();
		}		
	}
	public static interface ResultsListener{
		public void notifyResults(PerformanceData data);
		public void notifyFinished(PerformanceData data);
	}
	
	protected List<ResultsListener> m_listeners = new ArrayList<ResultsListener>();
	protected ObserverThread m_observerThread;
	protected long m_pollingInterval;
	/**
	 * Five minutes between interim reports.
	 */
	protected long m_resultsThreshold = 300000;
	/**
	 * Insertion order is kept, so results come out in the order the threads were added.
	 */
	protected Map<Thread, PerformanceData> observedThreads = new LinkedHashMap<Thread, PerformanceData>();

	public PerformanceTimer() {
		// Polls every 50 ms, does not start, and adds no logging listener.
		this(50, false, null);// poll every 50 ms
	}

	public PerformanceTimer(long pollingInterval, boolean startImmediately, Logger lastResortLogger) {
		super();
		m_pollingInterval = pollingInterval;
		if (lastResortLogger != null) {
			// Such a listener logs only the final results, at WARNING.
			addListener(new LogResultsListener(Level.WARNING, false, lastResortLogger));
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

	public synchronized void start(boolean addCurrentThread) {
		// Throws only while an observer is set; after stop, start can be called again and creates
		// a new observer.
		if (m_observerThread != null) {
			throw new IllegalStateException(".start() has already been invoked by this PerformanceTimer.");
		}

		m_observerThread = new ObserverThread();
		if (addCurrentThread) {
			// The calling thread is registered before sampling begins, so it is sampled on the
			// first pass.
			addThread(Thread.currentThread());
		}
		m_observerThread.start();
	}

	public Map<Thread, PerformanceData> getPerformanceData() {
		synchronized (observedThreads) {
			// Returns a copy of the map, but the PerformanceData values are the same ones the
			// observer keeps updating.
			return new LinkedHashMap<Thread, PerformanceData>(observedThreads);
		}
	}

	public synchronized Thread getObserverThread() {
		return m_observerThread;
	}

	public synchronized boolean stop() {
		// Returns false if the timer was never started or is already stopped. It does not wait for
		// the observer, which may still be sending its final report after this returns.
		if (m_observerThread == null) {
			return false;
		}

		m_observerThread = null;
		return true;
	}

	public synchronized boolean isActive() {
		return m_observerThread != null;
	}

	/**
	 * Returns false for a thread that is already observed, so its existing samples are kept.
	 */
	public boolean addThread(Thread thread) {
		synchronized (observedThreads) {
			if (observedThreads.containsKey(thread)) {
				return false;
			}

			observedThreads.put(thread, new PerformanceData(thread));
		}
		return true;
	}
}
