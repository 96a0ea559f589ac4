package com.lanvalix.cust.io.importer;

import com.lanvalix.fsc.core.k12.beans.X2BaseBean;

import java.util.Collection;

/**
 * Represents the builtin variables that are always available in an evaluation context.
 */
public abstract class ImportEvaluationContext <T extends X2BaseBean>
{
    public abstract T getReturnValue();
    public abstract Collection<T> getBeansToModify() throws SkipAttributeException;
}
