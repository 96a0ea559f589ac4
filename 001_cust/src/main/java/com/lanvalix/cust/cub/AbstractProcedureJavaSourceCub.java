package com.lanvalix.cust.cub;

import java.util.List;

public interface AbstractProcedureJavaSourceCub extends ToolJavaSourceCub<ProcedureHelperCub>
{

	/**
	 * Get the procedure helper.
	 *
	 * @return ProcedureHelperCub the helper.
	 *
	 * @see com.lanvalix.cust.cub.ToolJavaSourceCub#getHelper()
	 */
	abstract ProcedureHelperCub getHelper();

	abstract List<String> getMessages();

}
