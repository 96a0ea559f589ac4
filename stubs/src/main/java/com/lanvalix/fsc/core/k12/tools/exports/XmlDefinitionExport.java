/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.exports.XmlDefinitionExport: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.exports;

import com.lanvalix.fsc.core.k12.beans.ImportExportDefinition;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelProperty;
import com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionManager;
import com.x2dev.utils.DataGrid;
import com.x2dev.utils.X2BaseException;

import java.util.ArrayList;
import java.util.List;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;

/**
 * Exports the beans the job's import/export definition (the job's tool, see
 * {@link XmlDefinitionManager}) describes: every stored bean of the definition's class becomes a
 * row holding, per direct field, the value at its bean path (the column is the bean path).
 */
public class XmlDefinitionExport extends ExportJavaSource {
    private static final long serialVersionUID = 1L;

    private transient XmlDefinitionManager m_xmlManager;

    /**
     * Reads the definition.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#initialize()
     */
    @Override
    protected void initialize() throws X2BaseException {
        super.initialize();
        m_xmlManager = new XmlDefinitionManager(((ImportExportDefinition) getJob().getTool()).getDefinition());
    }

    /**
     * Reads the stored beans of the definition's class into a grid.
     *
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#gatherData()
     */
    @Override
    protected DataGrid gatherData() throws Exception {
        DataGrid dataGrid = new DataGrid();
        QueryByCriteria query = new QueryByCriteria(m_xmlManager.getBeanClass(), new Criteria());
        for (Object bean : getBroker().getCollectionByQuery(query)) {
            dataGrid.append();
            for (ModelProperty field : m_xmlManager.getDirectFields()) {
                dataGrid.set(field.toString(), ((X2BaseBean) bean).getFieldValueByBeanPath(field.toString()));
            }
        }
        return dataGrid;
    }

    /**
     * Returns the direct fields' bean paths, the grid's columns.
     *
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getColumnNames()
     */
    @Override
    public List getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ModelProperty field : m_xmlManager.getDirectFields()) {
            names.add(field.toString());
        }
        return names;
    }

    /**
     * Returns the direct fields' column names.
     *
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getColumnUserNames()
     */
    @Override
    public List getColumnUserNames() {
        List<String> names = new ArrayList<>();
        for (ModelProperty field : m_xmlManager.getDirectFields()) {
            names.add(m_xmlManager.getColumnName(field));
        }
        return names;
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getComment()
     */
    @Override
    public String getComment() {
        return m_xmlManager.getComment();
    }

    /**
     * @see com.lanvalix.fsc.core.k12.tools.exports.ExportJavaSource#getHeader()
     */
    @Override
    public String getHeader() {
        return m_xmlManager.getHeader();
    }
}
