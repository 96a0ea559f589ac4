package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.Collection;
import java.util.Collections;

/**
 * Evaluation context for creating only a single new bean.
 *
 */
public class CreateBeanEvaluationContext<T extends X2BaseBean> extends ImportEvaluationContext<T> {

    private T newNode;

    /**
     * Instantiates a new creates the bean evaluation context.
     *
     * @param beanType Class<T>
     * @param operationContext OperationContext
     */
    public CreateBeanEvaluationContext(Class<T> beanType, OperationContext operationContext) {
        newNode = (T) X2BaseBean.newInstance(beanType, operationContext.getBroker().getPersistenceKey());
    }

    /**
     * @see com.lanvalix.cust.io.importer.ImportEvaluationContext#getReturnValue()
     */
    @Override
    public T getReturnValue() {
        return newNode;
    }

    /**
     * @see com.lanvalix.cust.io.importer.ImportEvaluationContext#getBeansToModify()
     */
    @Override
    public Collection<T> getBeansToModify() {
        return Collections.singleton(newNode);
    }

}
