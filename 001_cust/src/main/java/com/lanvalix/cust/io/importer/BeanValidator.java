package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.html.Checklist;
import com.x2dev.sis.model.beans.RubricCriterion;
import com.x2dev.sis.model.beans.RubricRatingScalePoints;

/**
 * Utility class for bean validation before saving the bean.
 */
public class BeanValidator {

    static BeanValidator sharedValidator = new BeanValidator();

    /**
     * Returns a instance of this BeanValidator.
     *
     * @return Bean validator
     */
    public static BeanValidator get() {
        return sharedValidator;
    }

    /**
     * Validate.
     *
     * @param <T> the bean type
     * @param rowID String
     * @param newBean T
     * @param context OperationContext
     * @param relatedColumnNames String[]
     * @param results ImportResults
     * @param task SummaryItem
     * @return T
     */
    public static <T> T validate(String rowID,
                                 T newBean,
                                 OperationContext context,
                                 String[] relatedColumnNames,
                                 ImportResults results,
                                 Checklist.SummaryItem task) {
        return sharedValidator.run(rowID, newBean, context, relatedColumnNames, results, task);
    }

    /**
     * Bridge method to call this instance's bean validation methods.
     *
     * @param <T> the bean type
     * @param rowID String
     * @param newBean T
     * @param context OperationContext
     * @param relatedColumnNames String[]
     * @param results ImportResults
     * @param task SummaryItem
     * @return T
     *
     */
    public <T> T run(String rowID,
                     T newBean,
                     OperationContext context,
                     String[] relatedColumnNames,
                     ImportResults results,
                     Checklist.SummaryItem task) {
        if (relatedColumnNames == null) {
            relatedColumnNames = new String[0];
        }

        /*
         * Identify the exception columns, if any. Columns are only reported
         * when exactly one related column is given.
         */
        String[] reportingColumnNames = relatedColumnNames.length == 1 ? relatedColumnNames : new String[0];

        if (newBean instanceof RubricCriterion) {
            /*
             * Validate Criterion (AKA MapSubcriterion)
             * Save only if a RubricDefinition is defined.
             */
            RubricCriterion rc = (RubricCriterion) newBean;
            String rbdOid = rc.getRubricDefinitionOid();
            if (rbdOid == null) {
                results.addThrowable(task,
                                new ImportException(rowID,
                                                "A RubricCriterion requires a RubricDefinition to save.",
                                                "A RubricCriterion requires a RubricDefinition to save.",
                                                reportingColumnNames));

                
            }
        } else if (newBean instanceof RubricRatingScalePoints) {
                /*
                 * Validate Rating (AKA MapSubcriterionRating)
                 * Save only if a RubricRatingScale is defined.
                 */
                RubricRatingScalePoints rrsp = (RubricRatingScalePoints) newBean;
            if (rrsp.getRubricRatingScale() == null) {
                results.addThrowable(task, 
                                new ImportException(rowID,
                                                "A RubricRatingScalePoints requires a RubricRatingScale to save.",
                                                "A RubricRatingScalePoints requires a RubricRatingScale to save.",
                                                reportingColumnNames));
            }
        }

        return newBean;
    }
}
