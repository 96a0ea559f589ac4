/*
 * Runs the platform's XML-definition export with a converted broker, a tool monitor and a helper
 * that can publish results in its own format. initialize starts the monitor before the base setup
 * runs, then picks a file name and input format when the helper reports that the cub export is in
 * use. The helper, broker and monitor sit in transient fields and are built lazily in synchronized
 * getters, so after deserialization they are rebuilt on first use. saveState captures the
 * privilege set, and cleanup always closes the monitor, even when the base cleanup throws.
 */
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

public class XmlDefinitionExportCub extends XmlDefinitionExport implements AbstractExportJavaSourceCub, ParameterConstantsCub {

	private static final long serialVersionUID = 1L;
	private transient BrokerCub brokerCub;
	private transient ToolMonitorCub toolMonitor;
	private transient ExportHelperCub helper;
	private PrivilegeSet privilegeSet;
	/**
	 * Stays null until initializeFileInfo sets it, and stays null for good when the helper does
	 * not use the cub export; in that case getCustomFileName falls back to the base name.
	 */
	private String customFileName;

	@Override
	protected void initialize() throws X2BaseException {
		// getToolMonitor builds the monitor, and through getBroker the converted broker, before
		// the base initialization runs.
		getToolMonitor().start();
		super.initialize();
		// Runs after super.initialize because it reads the helper and the job input.
		initializeFileInfo();
	}

	@Override
	public String getCustomFileName() {
	       // Make sure the file name is generated.
		initializeFileInfo();

        // Calling initializeFileInfo first means a caller reaching this before initialize still
        // gets the generated name.
        if (customFileName != null) {
            return customFileName;
        }

        return super.getCustomFileName();
	}

	@Override
	public void logToolMessage(Level level, String message, boolean systemLog) {
		super.logToolMessage(level, message, systemLog);
	}

    private void initializeFileInfo() {
        // The null check makes the name fixed after the first call, so later calls from initialize
        // or getCustomFileName keep the same random number.
        if (customFileName == null) {
            if (getHelper().isUseCubExport()) {
                ExportHelperCub.FileType fileType = getHelper().getFileType();

                Random random = new Random();
                // nextInt(1000) gives 0 to 999, so the name runs from "export0." to "export999."
                // followed by the file type's extension.
                customFileName = "export" + random.nextInt(1000) + "." + fileType.fileExtension;
                // Sets the job input format to the same file type, so the job's format follows the
                // chosen extension.
                getJob().getInput().setFormat(fileType.toolInputType);
            }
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

    @Override
    protected void writeResults(DataGrid dataGrid) throws Exception
    {
        // The base grid writer runs only when publishResults returns false, meaning the helper did
        // not write the results itself.
        if (!getHelper().publishResults(getResultHandler().getOutputStream(), dataGrid))
        {
            super.writeResults(dataGrid);
        }
    }

    /**
	 * @see AbstractExportJavaSourceCub#getHelper()
	 */
	@Override
	public synchronized ExportHelperCub getHelper() {
		// Because the method is synchronized, concurrent first calls still share one helper.
		if (helper == null) {
			helper = new ExportHelperCub(this);
		}

		return helper;
	}

	/**
	 * @see AbstractExportJavaSourceCub#getBroker()
	 */
	@Override
	public synchronized BrokerCub getBroker() {
		if (brokerCub == null) {
			X2Broker parentBroker = getParentBroker();
			// The conversion happens once; later calls return the cached BrokerCub.
			brokerCub = BrokerCubFactory.get().convert(parentBroker);
		}

		return brokerCub;
	}

	/**
	 * Return the parent broker.
	 *
	 * @return X2Broker
	 */
	protected X2Broker getParentBroker() {
		// Calls super because getBroker is overridden here; calling it would recurse back into the
		// conversion.
		return super.getBroker();
	}

	/**
	 * @see com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport#saveState(com.lanvalix.fsc.core.k12.web.UserDataContainer)
	 */
	@Override
	protected void saveState(UserDataContainer userData) throws X2BaseException {
		super.saveState(userData);
		// getPrivilegeSet returns null until saveState has run.
		this.privilegeSet = userData.getPrivilegeSet();
		ToolHelperCub.saveState(this, userData);
	}

	/**
	 * @return PrivilegeSet
	 */
	@Override
	public PrivilegeSet getPrivilegeSet() {
		return privilegeSet;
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
	 * @see AbstractExportJavaSourceCub#getToolMonitor()
	 */
	@Override
	public synchronized ToolMonitorCub getToolMonitor() {
		if (toolMonitor == null) {
			// Uses the converted broker, so the first monitor request also triggers the broker
			// conversion; subclasses can replace the monitor through createToolMonitor.
			toolMonitor = createToolMonitor(getBroker());
		}

		return toolMonitor;
	}

	/**
	 * @see AbstractExportJavaSourceCub#getJob()
	 */
	@Override
	public ToolJob getJob() {
		return super.getJob();
	}

	/**
	 * @see AbstractExportJavaSourceCub#getOrganization()
	 */
	@Override
	public Organization getOrganization() {
		return super.getOrganization();
	}

	/**
	 * Gets the user.
	 *
	 * @return User
	 */
	@Override
	public User getUser() {
		return super.getUser();
	}

	/**
	 * Creates the tool monitor.
	 *
	 * @param broker BrokerCub
	 * @return ToolMonitorCub
	 */
	protected ToolMonitorCub createToolMonitor(BrokerCub broker) {
		return new ToolMonitorCub(broker, this, getJob());
	}

	/**
	 * Gets the column names.
	 *
	 * @return List
	 */
	@Override
	public List getColumnNames() {
		return super.getColumnNames();
	}

	/**
	 * Gets the column user names.
	 *
	 * @return List
	 */
	@Override
    public List getColumnUserNames() {
        return super.getColumnUserNames();
    }

    /**
     * Gets the comment.
     *
     * @return String
     */
    @Override
    public String getComment() {
        return super.getComment();
    }

    /**
     * Gets the header.
     *
     * @return String
     */
    @Override
    public String getHeader() {
        return super.getHeader();
    }

    /**
     * Cleanup.
     */
	@Override
	protected void cleanup() {
		try {
			super.cleanup();
		} finally {
			// getToolMonitor creates a monitor if none exists yet, so close always has an instance
			// to act on.
			getToolMonitor().close();
		}
	}


}
