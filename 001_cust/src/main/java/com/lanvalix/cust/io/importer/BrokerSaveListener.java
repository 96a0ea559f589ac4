package com.lanvalix.cust.io.importer;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Listener allowing the importer to notify objects interested in the
 * expected lifespan of the various beans being saved as part of the
 * import operation.
 *
 */
public abstract class BrokerSaveListener implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Saved bean.
     *
     * @param bean X2BaseBean
     * @param oldDD DataDictionary
     * @param errors List<ValidationError>
     * @param rowData Map<String, Object>
     * @param isNew boolean
     */
    public abstract void savedBean(X2BaseBean bean, DataDictionary oldDD, List<ValidationError> errors,
            Map<String, Object> rowData, boolean isNew);

    /**
     * Saved bean forced.
     *
     * @param bean X2BaseBean
     * @param disableDateFixing boolean
     * @param disableAutoNumber boolean
     * @param dictionary DataDictionary
     * @param rowData Map<String, Object>
     * @param isNew boolean
     */
    public abstract void savedBeanForced(X2BaseBean bean,
                                         boolean disableDateFixing,
                                         boolean disableAutoNumber,
                                         DataDictionary dictionary,
                                         Map<String, Object> rowData,
                                         boolean isNew);

    /**
     * Deleted bean.
     *
     * @param bean X2BaseBean
     */
    public abstract void deletedBean(X2BaseBean bean);
}
