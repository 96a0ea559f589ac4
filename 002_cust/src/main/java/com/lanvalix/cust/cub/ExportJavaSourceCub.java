/*
 * Adapts the platform export tool so that its broker, tool monitor and export helper are created
 * on first use and then reused, with the broker converted by a factory from the parent broker.
 * initialize starts the monitor before the parent setup, and cleanup closes it even when the
 * parent cleanup throws. When the helper chooses its own export path, the helper's file type sets
 * both a generated file name and the job's input format. Column names are copied from the gathered
 * grid, so they stay null until afterGatherData has run.
 */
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
 * ExportJavaSourceCub is an intermediate class which a programmer can extend to
 * easily manipulate information prior to returning it to the user.&nbsp; Some
 * of the methods in this class may be overridden to customize how the class
 * functions.
 *
 */
public abstract class ExportJavaSourceCub extends ExportJavaSource implements AbstractExportJavaSourceCub, ParameterConstantsCub {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after deserialization these are null and are rebuilt lazily by their getters.
	 */
	private transient BrokerCub brokerCub;
	private transient ToolMonitorCub toolMonitor;
	private transient ExportHelperCub helper;
	private List<String> columnNames;
	/**
	 * Set only in saveState; getPrivilegeSet returns null before that call.
	 */
	private PrivilegeSet privilegeSet;
	private String customFileName;
	
	/**
	 * Instantiates a new CUB.
	 */
	public ExportJavaSourceCub() {
		super();
	}
	
	/**
	 * Initialize.
	 *
	 * @throws X2BaseException the x2 base exception
	 */
	@Override
	protected void initialize() throws X2BaseException {
		getToolMonitor().start();
		super.initialize();
		initializeFileInfo();
	}

	@Override
	public String getCustomFileName() {
		initializeFileInfo();
		
		if (customFileName != null) {
			return customFileName;
		} else {
			return super.getCustomFileName();
		}
	}
	
	@Override
	public void logToolMessage(Level level, String message, boolean appendStackTrace) 
	{
		super.logToolMessage(level, message, appendStackTrace);
	}
	
	private void initializeFileInfo() {
		// Runs its body at most once, because customFileName is non-null afterwards. Example: a
		// file type with extension "csv" gives a name like export417.csv, the number being random
		// from 0 to 999.
		if (customFileName == null && getHelper().isUseCubExport()) {
			ExportHelperCub.FileType fileType = getHelper().getFileType();
			Random rand = new Random();
			customFileName = "export" + rand.nextInt(1000)  + "." + fileType.fileExtension;
			
			// The format is changed only together with the generated name, so the job's format
			// matches the file extension.
			getJob().getInput().setFormat(fileType.toolInputType);
		}
	}
	
	@Override
	public String getCharacterEncoding() {
		return super.getCharacterEncoding();
	}
	
	
	@Override
	protected void writeResults(DataGrid dataGrid) throws Exception {
		// A false result means the helper did not write the grid, so the parent writer produces
		// the output instead.
		if (!getHelper().publishResults(getResultHandler().getOutputStream(), dataGrid)) {
			super.writeResults(dataGrid);
		}
	}
	
	@Override
	public synchronized ExportHelperCub getHelper() {
		if (helper == null) {
			helper = new ExportHelperCub(this);
		}
		return helper;
	}
	
	@Override
	public synchronized BrokerCub getBroker() {
		if (brokerCub == null) {
			X2Broker parentBroker = getParentBroker();
			brokerCub = BrokerCubFactory.get().convert(parentBroker);
		}
		return brokerCub;
	}
	
	protected X2Broker getParentBroker() {
		return super.getBroker();
	}

    
	@Override
	protected void saveState(UserDataContainer userData) throws X2BaseException {
		super.saveState(userData);
		privilegeSet = userData.getPrivilegeSet();
		ToolHelperCub.saveState(this, userData);
	}
	
	@Override
	public PrivilegeSet getPrivilegeSet() {
		return privilegeSet;
	}
	
	@Override
	public Map getParameters() {
		return super.getParameters();
	}
	
	@Override
	public synchronized ToolMonitorCub getToolMonitor() {
		if (toolMonitor == null) {
			// The first call to this method also creates the broker through getBroker.
			toolMonitor = createToolMonitor(getBroker());
		}
		return toolMonitor;
	}
	
	@Override
	public ToolJob getJob() {
		return super.getJob();
	}
	
	@Override
	public Organization getOrganization() {
		return super.getOrganization();
	}
	
	@Override
	public User getUser() {
		return super.getUser();
	}
	
	protected ToolMonitorCub createToolMonitor(BrokerCub brokerCub) {
		return new ToolMonitorCub(brokerCub, this, getJob());
	}
	
	/**
	 * The name of each column.
	 *
	 * @return List
	 */
	@Override
	public List getColumnNames() {
		return columnNames;
	}
	
	/**
	 * The user name of each column.
	 *
	 * @return List
	 */
	@Override
	public List getColumnUserNames() {
		// Returns the same list as getColumnNames, so display names equal the grid's column names.
		return columnNames;
	}
	
	@Override
	public String getComment() {
		return null;
	}

	@Override
	public String getHeader() {
		return null;
	}
	
	@Override
	protected void cleanup() {
		try {
			super.cleanup();
		} finally {
			// In finally so the monitor is closed even if the parent cleanup throws.
			getToolMonitor().close();
		}
	}
	
	@Override
	protected void afterGatherData(DataGrid data) {
		super.afterGatherData(data);
		columnNames = data.getColumns();
	}


}
