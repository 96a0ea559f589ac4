/*
 * Profiles running threads from inside a tool job. run checks the requested minutes against the
 * job queue's auto-kill limit. It then polls the live threads, at most every 250 ms, and adds each
 * new one to a PerformanceTimer whose observer thread samples their stacks; the timer starts on
 * the first added thread and is stopped in a finally block once the time is up. The data is then
 * written as a zip with one text entry per thread, and optionally also as tool messages, each
 * prefixed with job details found by reflection on the thread. initialize must run before
 * getThreads, because it sets whether only tool-job threads are watched.
 */
package com.lanvalix.cust.debug;

import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.ToolJobStatus;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.ThreadUtils;
import com.x2dev.utils.X2BaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
  * Samples the stack traces of running threads for a number of minutes and writes the results
  * as a zip file with one text entry per thread.
  * 
  * Parameters can be passed as JSON, for example:
  * 
  * {"minutes":"1","appServer":"true","writeToolMessages":"true"}
  */
public class PerformanceMonitorToolSource extends ToolJavaSource {
	private static final long serialVersionUID = 1L;
	public static final Key<Number> PARAM_MINUTES = new Key<Number>("minutes", Number.class);
	public static final Key<Boolean> PARAM_RUN_ON_APP_SERVER = new Key<Boolean>("appServer", Boolean.class);
	public static final Key<Boolean> PARAM_WRITE_TOOL_MESSAGES = new Key<Boolean>("writeToolMessages", Boolean.class);
	public static final Key<Boolean> PARAM_TOOLS_ONLY = new Key<Boolean>("onlyMonitorTools", Boolean.class); // DEFAULT TO TRUE
	String customFileName;
	boolean onlyMonitorTools;

	/**
	 * Hook for subclasses to supply a differently configured timer; the default polls every 50 ms.
	 */
	protected PerformanceTimer createPerformanceTimer() {
		return new PerformanceTimer();
	}
    /**
     * Returning null makes PerformanceData.write fall back to its default filter.
     */
    protected Function<PerformanceTimer.StackTraceNode,Boolean> getLogFunction() {
    	return null;
    }

	protected void run() throws Exception {
		// Fractional minutes are allowed; 2 is passed as the default when the parameter is
		// missing.
		double minutes = PARAM_MINUTES.get(getParameters(), 2d).doubleValue();
		
		if(!getJob().getTool().getDisableAutoKill()){
			// complain if minutes is greater than autokill time
			int autoKillMinutes = Integer.parseInt(AppGlobals.getConfig()
					.getProperty("jobQueue.autoKillMinutes"));
			if(minutes > autoKillMinutes){
				throw new RuntimeException("The AutoKillMonitor will kill this thread after "+autoKillMinutes+", so I can't run this for "+minutes+" as you requested. Either disable autokill or reduce the length of this profiler.");
			}			
		}
		
		
		// For example, 1.5 minutes gives 90000 ms.
		long duration = (long)(minutes * 60d * 1000d); 
		long start = System.currentTimeMillis();
	    PerformanceTimer timer = createPerformanceTimer();		
		try{
			// Starts positive so the loop body, and with it the first thread scan, runs at least
			// once.
			long remaining = 1;
			do{
				ThreadUtils.checkInterrupt();
				Thread[] threadsToMonitor = getThreads();
				for(Thread thread : threadsToMonitor){
					// The timer's own observer thread is never sampled. Threads are rescanned on
					// each pass so jobs that begin during the window are picked up, and addThread
					// returns false for threads already watched.
					if(!(thread instanceof PerformanceTimer.ObserverThread)){
						if(timer.addThread(thread)){
							if(!timer.isActive()){
								timer.start(false);
							}
						}
					}
				}
				long time = System.currentTimeMillis();
				long elapsed = time - start;
	
				remaining = duration-elapsed;
				if(remaining > 0){
					try{
						// Sleeps at most 250 ms so new threads are noticed quickly and the loop
						// ends close to the deadline.
						Thread.sleep(Math.min(remaining, 250));
					}catch(InterruptedException e){
					}
				}
				 
			} while(remaining > 0);
		}finally{
			// stop only clears the observer reference; the observer leaves its loop on its next
			// check and sends its final report itself.
			timer.stop();
		}
		
		
		
		// SHOW THE RESULTS
		getResultHandler().setEmpty(false);
		boolean writeAsToolMessages = PARAM_WRITE_TOOL_MESSAGES.get(getParameters(), false);
		Collection<String> entryNames = new HashSet<>();
		try (OutputStream out = getResultHandler().getOutputStream()) {
			try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
				 
				// Entries follow the order in which threads were first added to the timer.
				for (Map.Entry<Thread, PerformanceTimer.PerformanceData> entry : timer.getPerformanceData().entrySet()) {
					String writeup = toString(entry.getKey(),entry.getValue());
					String entryName = entry.getKey().getName();
					// Names are compared ignoring case, so a second "Worker" or "worker" becomes
					// "Worker-2", then "Worker-3", and so on.
					if(!entryNames.add(entryName.toLowerCase())){
						int ctr=2;
						do{
							entryName = entry.getKey().getName() + "-" + (ctr++);
						}while(!entryNames.add(entryName.toLowerCase()));
					}
					
					// STORE PERFORMANCE INFO IN ZIP ENTRY
					ZipEntry zipEntry = new ZipEntry(entryName + ".txt");
					zipOut.putNextEntry(zipEntry);
					zipOut.write(writeup.getBytes("UTF-8"));
					zipOut.closeEntry();

					
					// STORE PERFORMANCE AS TOOL MESSAGES
					if(writeAsToolMessages){
						logToolMessage(Level.INFO, writeup, false);
					}
					
				}
			}
		}
	}

	/**
	 * Job details appear only when a ToolJob is found on the thread; the sample tree follows them.
	 */
	protected String toString(Thread thread, PerformanceTimer.PerformanceData data) throws IOException{
		ToolJob job = getToolJob(thread);
		StringWriter writer = new StringWriter();
		if(job!=null){
			ToolJobStatus status = job.getJobStatus();
			writer.write("Job ID:     "+status.getJobId()+"\r\n");
			writer.write("Tool Name:  "+status.getToolName()+" ("+status.getToolOid()+")\r\n");
			writer.write("User Login: "+status.getUserLoginName()+" ("+status.getUserNameView()+")\r\n");        
			writer.write("Parameters: "+job.getInput().generateInputMap()+"\r\n\r\n");
		}
		data.write(writer,getLogFunction());
		return writer.toString();
	}
	
	@Override
	protected void saveState(UserDataContainer userData) throws X2BaseException {
		super.saveState(userData);
		// With appServer true, the job is moved to the application server when its state is saved.
		if (PARAM_RUN_ON_APP_SERVER.get(getParameters(), false)) {
			runOnApplicationServer();
		}
	}
	/**
	 * Walks from the thread's runtime class up through its superclasses and returns the first
	 * declared field holding a ToolJob. Fields that cannot be made accessible are skipped, read
	 * errors are printed, and null means none was found.
	 */
	public static ToolJob getToolJob(Thread thread){
		Class<?> type = thread.getClass();
		while(type!=null){
			for(Field field : type.getDeclaredFields()){
				if(!field.trySetAccessible()){ continue; }
				try{
					Object value = field.get(thread);
					if(value instanceof ToolJob){
						return (ToolJob)value;
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
			type = type.getSuperclass();
		}
		return null;
	}
	
	
	
	@Override
	protected void initialize() throws X2BaseException {
		super.initialize();
		onlyMonitorTools = PARAM_TOOLS_ONLY.get(getParameters(),true);
	}
	
	
	/**
	 * The name is chosen once with a number from 0 to 99999, e.g. "results4821.zip", and is reused
	 * after that.
	 */
	private void initializeFileInfo() {
		if (customFileName == null) {
			customFileName = "results" + new Random().nextInt(100000) + ".zip";
		}
	}

	/**
	 * Gets the name of the zip file holding the results; it is chosen once and then reused.
	 *
	 * @return the file name of the tool output.
	 */
	public String getCustomFileName() {
		initializeFileInfo();
		return customFileName;
	}

	protected Thread[] getThreads(){
		Map<Thread,StackTraceElement[]> all = Thread.getAllStackTraces();
		// Keeps only threads whose current stack contains ToolJob.run.
		if(onlyMonitorTools){
			List<Thread> returnValue = new ArrayList<Thread>();
			for(Thread thread : all.keySet()){
				StackTraceElement[] stackTrace = all.get(thread);
				for(StackTraceElement e : stackTrace){
					if(e.getClassName().equals(ToolJob.class.getName()) && e.getMethodName().equals("run")){
						returnValue.add(thread);
						break;
					}
				}
				
			}
			return returnValue.toArray(new Thread[returnValue.size()]);
		}else{
			// Otherwise every live thread is returned.
			return all.keySet().toArray(new Thread[all.size()]);
		}
	}
}
