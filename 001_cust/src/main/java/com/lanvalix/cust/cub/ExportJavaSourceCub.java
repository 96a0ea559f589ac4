package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.X2BaseException;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * A wrapper for the Tool objects providing new factories.
 *
 */
public abstract class ExportJavaSourceCub extends ExportJavaSource implements AbstractExportJavaSourceCub,
        ParameterConstantsCub {

    private static final long serialVersionUID = 1L;

    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;
    private transient ExportHelperCub helper;

    private List<String> columnNames;
    private PrivilegeSet privilegeSet;
    private String customFileName;

    /**
     * Initialize.
     *
     * @throws X2BaseException exception
     */
    @Override
    protected void initialize() throws X2BaseException {
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }

    /**
     * Gets the custom file name.
     *
     * @return String
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getCustomFileName()
     */
    @Override
    public String getCustomFileName() {
        initializeFileInfo();

        if (customFileName != null) {
            return customFileName;
        }

        return super.getCustomFileName();
    }

    /**
     * Log tool message.
     *
     * @param level Level
     * @param message String
     * @param systemLog boolean
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#logToolMessage(java.util.logging.Level,
     *      java.lang.String, boolean)
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    /**
     * Initialize file info.
     */
    private void initializeFileInfo() {
        if (customFileName == null && getHelper().isUseCubExport()) {
            ExportHelperCub.FileType fileType = getHelper().getFileType();

            Random random = new Random();
            customFileName = "export" + random.nextInt(1000) + "." + fileType.fileExtension;

            getJob().getInput().setFormat(fileType.toolInputType);
        }
    }

    /**
     * Gets the character encoding.
     *
     * @return String
     */
    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }

    /**
     * Write results.
     *
     * @param dataGrid DataGrid
     * @throws Exception exception
     */
    @Override
    protected void writeResults(DataGrid dataGrid) throws Exception {
        if (!getHelper().publishResults(getResultHandler().getOutputStream(), dataGrid)) {
            super.writeResults(dataGrid);
        }
    }

    /**
     * Gets the helper.
     *
     * @return Export helper cub
     */
    @Override
    public synchronized ExportHelperCub getHelper() {
        if (helper == null) {
            helper = new ExportHelperCub(this);
        }

        return helper;
    }

    /**
     * Gets the broker.
     *
     * @return Broker cub
     */
    @Override
    public synchronized BrokerCub getBroker() {
        if (brokerCub == null) {
            X2Broker parentBroker = getParentBroker();
            brokerCub = BrokerCubFactory.get().convert(parentBroker);
        }

        return brokerCub;
    }

    /**
     * Gets the parent broker.
     *
     * @return X 2 broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Save state.
     *
     * @param userData UserDataContainer
     * @throws X2BaseException exception
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);

        this.privilegeSet = userData.getPrivilegeSet();
        ToolHelperCub.saveState(this, userData);
    }

    /**
     * Gets the privilege set.
     *
     * @return Privilege set
     */
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return this.privilegeSet;
    }

    /**
     * Gets the parameters.
     *
     * @return Map
     */
    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    /**
     * Gets the tool monitor.
     *
     * @return Tool monitor cub
     */
    @Override
    public synchronized ToolMonitorCub getToolMonitor() {
        if (toolMonitor == null) {
            toolMonitor = createToolMonitor(getBroker());
        }

        return toolMonitor;
    }

    /**
     * Gets the job.
     *
     * @return Tool job
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getJob()
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    /**
     * Gets the organization.
     *
     * @return Organization
     */
    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    /**
     * Gets the user.
     *
     * @return User
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getUser()
     */
    @Override
    public User getUser() {
        return super.getUser();
    }

    /**
     * Creates a new ToolMonitor instance for this tool. This does
     * not necessarily have to be the same instance as getToolMonitor. In fact getToolMonitor will call
     * this method to create a tool monitor for itself. The intention of this method is to provide subclasses
     * with an opportunity to return monitoring objects of their own flavor.
     *
     * @param broker BrokerCub
     *
     * @return An instance of the ToolMonitor class.
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    /**
     * Gets the column names.
     *
     * @return List
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getColumnNames()
     */
    @Override
    public List getColumnNames() {
        return this.columnNames;
    }

    /**
     * Gets the column user names.
     *
     * @return List
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getColumnUserNames()
     */
    @Override
    public List getColumnUserNames() {
        return this.columnNames;
    }

    /**
     * Gets the comment.
     *
     * @return String
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getComment()
     */
    @Override
    public String getComment() {
        return null;
    }

    /**
     * Gets the header.
     *
     * @return String
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getHeader()
     */
    @Override
    public String getHeader() {
        return null;
    }

    /**
     * Cleanup.
     */
    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            getToolMonitor().close();
        }
    }

    /**
     * After gather data.
     *
     * @param data DataGrid
     */
    @Override
    protected void afterGatherData(DataGrid data) {
        super.afterGatherData(data);

        this.columnNames = data.getColumns();
    }
}
