/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.ToolJob: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools;

import com.lanvalix.fsc.core.k12.beans.JobResult;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.UserToolLog;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.FolderUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Runs one tool the way the host does. The job creates the tool's Java source (a
 * {@link ToolJavaSource} subclass with a public no-argument constructor), hands it the broker,
 * organization, user, privilege set, parameters and input file (the parameter <code>file</code>),
 * calls {@link ToolJavaSource#saveState(UserDataContainer)}, then the lifecycle its base class
 * defines (<code>initialize</code>, <code>run</code>, which each base class fills in), then
 * <code>releaseResources</code> and <code>cleanup</code>, and keeps what the tool wrote through its
 * {@link ResultHandler} in the result file.
 * <p>
 * The result format (the job input's format code, which the tool may change) starts from the
 * result file's extension: csv 0, html 1, pdf 2, xls 3, docx 4, txt 5, zip 6; any other is csv.
 * A {@link Throwable} the tool throws ends the run; {@link #getThrowable()} returns it.
 */
public class ToolJob implements Runnable {
    private static final AtomicLong s_jobIds = new AtomicLong();

    private final Tool m_tool;
    private final Class<? extends ToolJavaSource> m_toolClass;
    private final X2Broker m_broker;
    private final Organization m_organization;
    private final User m_user;
    private final PrivilegeSet m_privilegeSet;
    private final Map<String, Object> m_parameters;
    private final LocalResultHandler m_resultHandler;
    private final ToolInput m_input;
    private final JobLogManager m_jobLogManager = new JobLogManager();
    private final long m_jobId = s_jobIds.incrementAndGet();
    private String m_jobResultOid;
    private File m_tempFolder;
    private volatile Throwable m_throwable;
    private volatile boolean m_complete;

    /**
     * Sets up a job.
     *
     * @param tool the tool's bean (e.g. a Report or an ImportExportDefinition)
     * @param toolClass the tool's Java source
     * @param broker X2Broker
     * @param organization Organization
     * @param user the user running the job
     * @param privilegeSet the user's privileges
     * @param parameters the tool's parameters (the job keeps and changes this map)
     * @param inputFile the file to import, or null
     * @param resultFile the file the result is written to
     */
    public ToolJob(Tool tool,
                   Class<? extends ToolJavaSource> toolClass,
                   X2Broker broker,
                   Organization organization,
                   User user,
                   PrivilegeSet privilegeSet,
                   Map<String, Object> parameters,
                   File inputFile,
                   File resultFile) {
        m_tool = tool;
        m_toolClass = toolClass;
        m_broker = broker;
        m_organization = organization;
        m_user = user;
        m_privilegeSet = privilegeSet;
        m_parameters = parameters;
        if (inputFile != null) {
            m_parameters.put("file", inputFile);
        }
        String name = resultFile.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        int format = 0;
        for (int code = 0; code <= 6; code++) {
            if (ResultHandler.getFileExtention(code).equals(extension)) {
                format = code;
            }
        }
        m_input = new ToolInput(format);
        File folder = resultFile.getAbsoluteFile().getParentFile();
        m_resultHandler = new LocalResultHandler(folder, name, format, tool);
    }

    /**
     * Runs the tool (see the class comment). Errors are kept, not thrown: see
     * {@link #getThrowable()}.
     */
    @Override
    public void run() {
        m_resultHandler.open(this, null);
        ToolJavaSource source = null;
        try {
            m_jobLogManager.start();
            JobResult result = (JobResult) X2BaseBean.newInstance(JobResult.class, m_broker.getPersistenceKey());
            m_broker.saveBeanForced(result);
            m_jobResultOid = result.getOid();

            source = m_toolClass.getDeclaredConstructor().newInstance();
            source.setUp(this, m_broker, m_organization, m_user, m_privilegeSet, m_parameters, m_resultHandler);
            source.saveState(new UserDataContainer(m_user, m_organization, m_privilegeSet));
            source.initialize();
            source.run();
        } catch (Throwable t) {
            fail(t);
        } finally {
            try {
                if (source != null) {
                    try {
                        source.releaseResources();
                    } finally {
                        source.cleanup();
                    }
                }
            } catch (Throwable t) {
                fail(t);
            } finally {
                try {
                    m_resultHandler.close();
                } catch (Throwable t) {
                    fail(t);
                }
                if (m_tempFolder != null) {
                    FolderUtils.recursiveRemoveDir(m_tempFolder, true);
                }
                m_jobLogManager.finish();
                m_complete = true;
            }
        }
    }

    /**
     * Keeps the first error of the run and writes it to the host's log.
     *
     * @param t Throwable
     */
    private void fail(Throwable t) {
        if (m_throwable == null) {
            m_throwable = t;
        }
        AppGlobals.getLog().log(Level.SEVERE, "Job " + m_jobId + " (" + m_tool.getName() + ") failed", t);
    }

    /**
     * Returns the tool's bean.
     *
     * @return Tool
     */
    public Tool getTool() {
        return m_tool;
    }

    /**
     * Returns the job's input: its result format and parameters.
     *
     * @return ToolInput
     */
    public ToolInput getInput() {
        return m_input;
    }

    /**
     * Returns the handler that receives the result.
     *
     * @return ResultHandler
     */
    public ResultHandler getResultHandler() {
        return m_resultHandler;
    }

    /**
     * Returns the file the result went to (its name may have been changed by the tool); after the
     * run it does not exist if the tool left an empty result.
     *
     * @return File
     */
    public File getResultFile() {
        return m_resultHandler.getFile();
    }

    /**
     * Returns the first error the tool threw, or null.
     *
     * @return Throwable
     */
    public Throwable getThrowable() {
        return m_throwable;
    }

    /**
     * Returns true once the run has ended.
     *
     * @return boolean
     */
    public boolean getComplete() {
        return m_complete;
    }

    /**
     * Returns the job's number.
     *
     * @return long
     */
    public long getJobId() {
        return m_jobId;
    }

    /**
     * Returns the OID of the JobResult bean the job saved for its result.
     *
     * @return String
     */
    public String getJobResultOid() {
        return m_jobResultOid;
    }

    /**
     * Returns a temporary folder of the job, removed when the run ends.
     *
     * @return File
     */
    public synchronized File getTempFolder() {
        if (m_tempFolder == null) {
            m_tempFolder = new File(AppGlobals.getRootTemporaryFolder(), "job" + m_jobId);
            m_tempFolder.mkdirs();
        }
        return m_tempFolder;
    }

    /**
     * Returns the job's status: the job, its tool and its user.
     *
     * @return ToolJobStatus
     */
    public ToolJobStatus getJobStatus() {
        return new ToolJobStatus(m_jobId, m_tool, m_user);
    }

    /**
     * Returns the manager of the job's log.
     *
     * @return JobLogManager
     */
    public JobLogManager getJobLogManager() {
        return m_jobLogManager;
    }

    /**
     * Notes that the tool has prepared its data and now formats its result.
     */
    public void notifyFormatting() {
        AppGlobals.getLog().log(Level.INFO, "Job " + m_jobId + " (" + m_tool.getName() + ") is formatting its result");
    }

    /**
     * A job's input: the result format and the parameters.
     */
    public class ToolInput {
        private int m_format;

        /**
         * Creates the input.
         *
         * @param format int
         */
        ToolInput(int format) {
            m_format = format;
        }

        /**
         * Returns the result format code (see {@link ResultHandler#getFileExtention(int)}).
         *
         * @return int
         */
        public int getFormat() {
            return m_format;
        }

        /**
         * Sets the result format code.
         *
         * @param format int
         */
        public void setFormat(int format) {
            m_format = format;
        }

        /**
         * Returns a copy of the job's parameters.
         *
         * @return Map<String, Object>
         */
        public Map<String, Object> generateInputMap() {
            return new LinkedHashMap<>(m_parameters);
        }
    }

    /**
     * Keeps the job's log, a UserToolLog bean saved through the broker.
     */
    public class JobLogManager {
        private UserToolLog m_userToolLog;
        private long m_start;

        /**
         * Saves the job's log bean.
         */
        void start() {
            m_start = System.currentTimeMillis();
            m_userToolLog = (UserToolLog) X2BaseBean.newInstance(UserToolLog.class, m_broker.getPersistenceKey());
            m_userToolLog.setLogDetails("Job " + m_jobId + " (" + m_tool.getName() + ") started");
            m_broker.saveBeanForced(m_userToolLog);
        }

        /**
         * Returns the job's log bean.
         *
         * @return UserToolLog
         */
        public UserToolLog getUserToolLog() {
            return m_userToolLog;
        }

        /**
         * Adds to the log how long the tool took to prepare its data.
         */
        public void updatePrepTime() {
            append("Data prepared in " + (System.currentTimeMillis() - m_start) + " ms");
        }

        /**
         * Adds to the log how the run ended.
         */
        void finish() {
            if (m_userToolLog != null) {
                append((m_throwable == null ? "Completed" : "Failed: " + m_throwable) + " in "
                        + (System.currentTimeMillis() - m_start) + " ms");
            }
        }

        /**
         * Adds a line to the log's details and saves the log.
         *
         * @param line String
         */
        private void append(String line) {
            String details = m_userToolLog.getLogDetails();
            m_userToolLog.setLogDetails(details == null ? line : details + "\n" + line);
            m_broker.saveBeanForced(m_userToolLog);
        }
    }
}
