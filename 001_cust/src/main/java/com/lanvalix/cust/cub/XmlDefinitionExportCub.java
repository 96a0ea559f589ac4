package com.lanvalix.cust.cub;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.X2BaseException;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * Subclass of XmlDefinitionExport which provides CUB enhanced exporting.
 *
 */
public class XmlDefinitionExportCub extends XmlDefinitionExport
        implements
        AbstractExportJavaSourceCub,
        ParameterConstantsCub {
    private static final long serialVersionUID = 1L;

    private transient BrokerCub brokerCub;
    private transient ToolMonitorCub toolMonitor;
    private transient ExportHelperCub helper;
    private PrivilegeSet privilegeSet;

    private String customFileName;

    /**
     * CUB implementation.
     *
     * @see com.lanvalix.cust.cub.ToolJavaSourceCub#initialize()
     *
     */
    @Override
    protected void initialize() throws X2BaseException {
        getToolMonitor().start();
        super.initialize();
        initializeFileInfo();
    }

    /**
     * CUB Implementation.
     *
     * @return String
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getCustomFileName()
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getCustomFileName()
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
     * CUB Implementation.
     *
     * @param level Level
     * @param message String
     * @param systemLog boolean
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#logToolMessage(java.util.logging.Level,
     *      java.lang.String, boolean)
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#logToolMessage(java.util.logging.Level, java.lang.String,
     *      boolean)
     */
    @Override
    public void logToolMessage(Level level, String message, boolean systemLog) {
        super.logToolMessage(level, message, systemLog);
    }

    /**
     * Initialize file info.
     */
    private void initializeFileInfo() {
        // the customFileName indicates initialize fileInfo has already occurred.
        if (customFileName == null && getHelper().isUseCubExport()) {
            ExportHelperCub.FileType fileType = getHelper().getFileType();
            Random random = new Random();
            customFileName = "export" + random.nextInt(1000) + "." + fileType.fileExtension;
            getJob().getInput().setFormat(fileType.toolInputType);
        }
    }

    /**
     * CUB Implementation.
     *
     * @return String
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getCharacterEncoding()
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getCharacterEncoding()
     */
    @Override
    public String getCharacterEncoding() {
        return super.getCharacterEncoding();
    }

    /**
     * Publish the results through the CUB helper; if the helper does not handle them,
     * fall back to the default output.
     *
     * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#writeResults(com.x2dev.utils.DataGrid)
     */
    @Override
    protected void writeResults(DataGrid dataGrid) throws Exception {
        if (!getHelper().publishResults(getResultHandler().getOutputStream(), dataGrid)) {
            super.writeResults(dataGrid);
        }
    }

    /**
     * CUB Implementation.
     *
     * @return Helper cub
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getHelper()
     */
    @Override
    public synchronized ExportHelperCub getHelper() {
        if (helper == null) {
            helper = new ExportHelperCub(this);
        }
        return helper;
    }

    /**
     * CUB implementation.
     *
     * @return BrokerCub
     * @see com.lanvalix.cust.cub.ToolJavaSourceCub#getBroker()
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
     * Returns the parent class's implementation of getBroker.
     *
     * @return X 2 Broker
     */
    protected X2Broker getParentBroker() {
        return super.getBroker();
    }

    /**
     * Save state for the job.
     *
     * @param userData UserDataContainer
     * @throws X2BaseException exception
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
     */
    @Override
    protected void saveState(UserDataContainer userData) throws X2BaseException {
        super.saveState(userData);
        privilegeSet = userData.getPrivilegeSet();
        ToolHelperCub.saveState(this, userData);
    }

    /**
     * CUB Implementation.
     *
     * @return PrivilegeSet
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getPrivilegeSet()
     * @see com.lanvalix.cust.cub.ToolJavaSourceCub#getPrivilegeSet()
     */
    @Override
    public PrivilegeSet getPrivilegeSet() {
        return privilegeSet;
    }

    /**
     * CUB implementation.
     *
     * @return Map
     * @see com.lanvalix.cust.cub.ParameterConstantsCub#getParameters()
     */
    @Override
    public Map getParameters() {
        return super.getParameters();
    }

    /**
     * Return a new ToolMonitor for this java source.
     * Subclasses may override to customize the behavior or the X2ToolMonitor, but MUST call
     * the super implementation to guarantee correct behavior.
     */
    protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
        return new ToolMonitorCub(broker, this, getJob());
    }

    /**
     * CUB implementation.
     *
     * @return ToolMonitorCub
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getToolMonitor()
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
     * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#getJob()
     */
    @Override
    public ToolJob getJob() {
        return super.getJob();
    }

    /**
     * Gets the organization.
     *
     * @return Organization
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getOrganization()
     */
    @Override
    public Organization getOrganization() {
        return super.getOrganization();
    }

    /**
     * Gets the user.
     *
     * @return User
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#getUser()
     */
    @Override
    public User getUser() {
        return super.getUser();
    }

    /**
     * Gets the column names.
     *
     * @return List
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getColumnNames()
     * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#getColumnNames()
     */
    @Override
    public List getColumnNames() {
        return super.getColumnNames();
    }

    /**
     * Gets the column user names.
     *
     * @return List
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getColumnUserNames()
     * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#getColumnUserNames()
     */
    @Override
    public List getColumnUserNames() {
        return super.getColumnUserNames();
    }

    /**
     * Gets the comment.
     *
     * @return String
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getComment()
     * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#getComment()
     */
    @Override
    public String getComment() {
        return super.getComment();
    }

    /**
     * Gets the header.
     *
     * @return String
     * @see com.lanvalix.cust.cub.AbstractExportJavaSourceCub#getHeader()
     * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#getHeader()
     */
    @Override
    public String getHeader() {
        return super.getHeader();
    }

    /**
     * CUB Implementation.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#cleanup()
     */
    @Override
    protected void cleanup() {
        try {
            super.cleanup();
        } finally {
            getToolMonitor().close();
        }
    }
}
