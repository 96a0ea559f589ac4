package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A post processor runs after all of the rows have been created for beans from
 * a MapImporter.
 */
public abstract class PostProcessor {
    /**
     * @param allBeans
     *            the map containing all of the created beans; the key
     *            should be the bean row, as assigned through the
     *            <code>ImportBuilder</code>
     * @param context
     *            the <code>OperationContext</code> in which the beans were
     *            created
     * @param results
     *            the <code>ImportResults</code> with which any problems were
     *            reported
     * @param factory
     *            the <code>MapImporterFactory</code> that was used to generate
     *            the requests that created the beans
     * @throws Exception
     */
    public abstract void run(
            Map<String, List<X2BaseBean>> allBeans,
            OperationContext context,
            ImportResults results, MapImporterFactory factory
            ) throws Exception;

    /**
     * Returns all of the beans of a specified type
     * 
     * @param allBeans
     * @param type
     * @return the beans that are instances of the given type
     */
    protected <T> Collection<T> getAllBeans(
            Map<Integer, List<X2BaseBean>> allBeans,
            Class<T> type) {
        Set<T> returnValue = new HashSet<T>();

        for (List<X2BaseBean> list : allBeans.values()) {
            for (X2BaseBean bean : list) {
                if (type.isInstance(bean)) {
                    returnValue.add((T) bean);
                }
            }
        }

        return returnValue;
    }
}
