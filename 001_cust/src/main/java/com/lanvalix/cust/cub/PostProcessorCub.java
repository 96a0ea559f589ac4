package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.MapImporterFactory;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for processing steps that run on the imported beans.
 *
 * PostProcessorCub
 */
public abstract class PostProcessorCub {

    /**
     * Run.
     *
     * @param beansByRootId Map<String,List<X2BaseBean>>
     * @param operationContext OperationContext
     * @param results HtmlImportResultsCub
     * @param importerFactory MapImporterFactory
     * @throws Exception exception
     */
    public abstract void run(Map<String, List<X2BaseBean>> beansByRootId,
                             OperationContext operationContext,
                             HtmlImportResultsCub results,
                             MapImporterFactory importerFactory)
                             throws Exception;

    /**
     * Returns all beans of specified type.
     *
     * @param <T> Generic class type of return beans
     * @param allBeans Map<Integer,List<X2BaseBean>>
     * @param clazz Class<T>
     * @return Collection
     */
    protected <T> Collection<T> getAllBeans(Map<Integer, List<X2BaseBean>> allBeans, Class<T> clazz) {
        Set<T> returnValue = new HashSet<>();
        for (List<X2BaseBean> list : allBeans.values()) {
            for (X2BaseBean bean : list) {
                if (clazz.isInstance(bean)) {
                    returnValue.add((T) bean);
                }
            }
        }
        return returnValue;
    }
}
