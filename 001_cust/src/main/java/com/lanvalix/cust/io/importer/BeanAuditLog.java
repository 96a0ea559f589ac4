package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.cub.BrokerCub;
import com.lanvalix.cust.cub.BrokerQueryListener;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.util.BeanPathUtils;
import com.lanvalix.cust.util.OidCluster;
import com.lanvalix.cust.util.TextUtils;
import com.lanvalix.fsc.core.framework.persistence.InsertQuery;
import com.lanvalix.fsc.core.framework.persistence.SubQuery;
import com.lanvalix.fsc.core.framework.persistence.UpdateQuery;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.ReportQueryByCriteria;

/**
 * A plug-in for {@link BeanImporter} (as a {@link BrokerSaveListener}) that
 * tracks the beans being created, modified etc. This also maintains the HTML to
 * display these records in a web page.
 */
public class BeanAuditLog extends BrokerSaveListener implements com.lanvalix.cust.cub.BrokerSaveListener, BrokerQueryListener, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * A class for recording a change in a bean data member. It maintains a
     * record of its original value and ending value.
     */
    public static class StateChange
    {
        Object before;
        Object after;

        /**
         * @param before beginning value
         * @param after ending value
         */
        public StateChange(Object before, Object after)
        {
            this.before = before;
            this.after = after;
        }
    }

    /**
     * A class for recording data about certain bean types, to be used
     * internally by {@link BeanAuditLog}.
     */
    public class BeanTypeLog {
        OidCluster newBeanOids = new OidCluster();

        OidCluster modifiedBeanOids = new OidCluster();

        OidCluster deletedBeanOids = new OidCluster();
        Map<String, Map<String, StateChange>> modifiedBeanData = new LinkedHashMap<String, Map<String, StateChange>>();
        Map<String, Map<String, Object>> newBeanData = new LinkedHashMap<String, Map<String, Object>>();
        Map<String, Map<String, Object>> deletedBeanData = new LinkedHashMap<String, Map<String, Object>>();

        /**
         * The table for the particular bean type. This can be null in some
         * cases.
         */
        public final String tableName;

        /**
         * @param beanType - this is used to attempt to get the name of the
         *        database table for that bean.
         */
        public BeanTypeLog(Class<? extends X2BaseBean> beanType) {
            String tableName = null;
            try {
                // Reads the static DATABASE_NAME field by reflection. Any failure, such as a
                // missing, non-public or non-String field, leaves the table name null.
                Field field = beanType.getField("DATABASE_NAME");
                tableName = (String) field.get(null);
                tableName = TextUtils.convertToHumanExpression(tableName, false);
            } catch (Throwable t) {
                // the table name stays unknown
            }
            this.tableName = tableName;
        }

        /**
         * Record the deletion of a bean.
         *
         * @param oid Bean's Object identifier
         * @param bean
         */
        protected void recordDelete(String oid, X2BaseBean bean) {
            // Locks the enclosing log, the same monitor held by its synchronized methods, so
            // updates from several beans do not interleave.
            synchronized (BeanAuditLog.this) {
                boolean recordAsDeletion = true;
                // A modified bean that is later deleted leaves the modified list and shows up only
                // as deleted.
                if (modifiedBeanOids.contains(oid)) {
                    modifiedBeanOids.remove(oid);
                    modifiedBeanData.remove(oid);
                }
                // A bean created and then deleted by the same audit log is dropped from the new
                // list and never listed as deleted, so it does not appear in the results at all.
                if (newBeanOids.contains(oid)) {
                    newBeanOids.remove(oid);
                    newBeanData.remove(oid);
                    recordAsDeletion = false;
                }
                if (recordAsDeletion) {
                    deletedBeanOids.add(oid);
                    // Once the deleted data reaches capacity, the deletion is still counted
                    // through its OID, but no column data is kept.
                    if (deletedBeanData.size() < capacity) {
                        record(deletedBeanData, bean, null);
                    }
                }
            }
        }

        /**
         * Record the creation or modification of a bean.
         *
         * @param oid Bean's Object identifier
         * @param bean the bean
         * @param dirtyMembers columns that were modified
         * @param newBeanFlag - optional flag that says that this bean is new.
         */
        protected void recordSave(String oid, X2BaseBean bean, Map<String, Object> dirtyMembers, boolean newBeanFlag) {
            boolean newBean = newBeanFlag;
            synchronized (BeanAuditLog.this) {
                if (newBean) {
                    newBeanOids.add(oid);
                } else if (newBeanOids.contains(oid)) {
                    newBean = true;
                } else {
                    modifiedBeanOids.add(oid);
                }
                if (newBean) {
                    record(newBeanData, bean, dirtyMembers.keySet());
                } else {
                    recordModifiedBeanData(modifiedBeanData, bean, dirtyMembers);
                }
            }
        }

        /**
         * Record the following: new, modified or deleted bean. This tracks the
         * bean (by its OID) and the data members that were changed.
         *
         * @param record The a collection of records that this bean is being
         *        added to.
         * @param bean
         * @param columns Columns whose values changed
         */
        protected void record(Map<String, Map<String, Object>> record, X2BaseBean bean, Collection<String> columns)
        {
            Map<String, Object> data = record.get(bean.getOid());
            if (data == null) {
                // The map size is checked only when a new OID would be added, so detail is kept
                // for at most capacity beans. OIDs past that limit are still counted in the OID
                // clusters, but their column data is not kept. With the default capacity of 0, no
                // detail is recorded until setCapacity is called.
                if (record.size() < capacity) {
                    data = new HashMap<String, Object>();
                    record.put(bean.getOid(), data);
                }
            } else {
                // Existing data is cleared before refilling, so repeated saves of a new bean keep
                // only the dirty columns of the latest save, not the union of all saves.
                data.clear();
            }
            if (data != null) {
                BeanTablePath table = BeanTablePath.getTable(bean.getClass());
                Collection<BeanColumnPath> allColumns = table.getColumns();
                // A null column list means every non-null column is captured, as for deletions.
                // Otherwise only the OID, the source row and sheet, and the listed dirty columns
                // are kept.
                if (columns == null) {
                    for (BeanColumnPath column : allColumns) {
                        Object value = column.get(bean, null);
                        if (value != null) {
                            data.put(column.toString(), value);
                        }
                    }
                } else {
                        String oid = bean.getOid();
                        if (oid != null) {
                            data.put("oid", oid);
                        }
                    // The current row ID may carry a sheet name. It is split so the row and the
                    // sheet are stored under separate keys.
                    if (getCurrentRowID() != null) {
                        String id = getCurrentRowID();
                        String sheet = MapImporter.getSheetName(id);
                        id = MapImporter.removeSheetName(id);
                        data.put(KEY_SOURCE_ROW, id);
                        if (sheet != null) {
                            data.put(KEY_SOURCE_SHEET, sheet);
                        }
                    }
                    for (String column : columns)
                    {
                        BeanColumnPath c = BeanPathUtils.getColumn(table,
                                column);
                        // Dirty member names with no matching column are skipped here, while
                        // recordModifiedBeanData throws for them.
                        if (c != null) {
                            Object value = bean.getFieldValueByBeanPath(c.toString());
                            if (value != null) {
                                data.put(c.toString(), value);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Record the changes to a modified bean.
         *
         * @param record The records to write to.
         * @param rootBean
         * @param dirtyMembers fields that are known to be modified, with their
         *        original values.
         */
        protected void recordModifiedBeanData(Map<String, Map<String, StateChange>> record, X2BaseBean rootBean, Map<String, Object> dirtyMembers){
            String oid = rootBean.getOid();
            Map<String, StateChange> changes = record.get(oid);
            if (changes == null) {
                if (record.size() < capacity) {
                    changes = new HashMap<String, StateChange>();
                    record.put(oid, changes);
                }
            }
            if (changes != null) {
                if (getCurrentRowID() != null) {
                    String id = getCurrentRowID();
                    String sheet = MapImporter.getSheetName(id);
                    id = MapImporter.removeSheetName(id);
                    // The source row is stored with the same value as before and after, so it fits
                    // the StateChange map next to real field changes.
                    changes.put(KEY_SOURCE_ROW, new StateChange(id,id));
                    if (sheet != null) {
                        changes.put(KEY_SOURCE_SHEET, new StateChange(sheet,sheet));
                    }
                }
                BeanTablePath table = BeanTablePath.getTable(rootBean.getClass());
                if (table == null) {
                    // A bean class with no table path cannot be mapped to columns, so the failure
                    // is raised here rather than later in the column lookup.
                    throw new NullPointerException("The table for "
                            + rootBean.getClass() + " is null.");
                }
                for (Map.Entry<String, Object> entry : dirtyMembers.entrySet()) {
                    String field = entry.getKey();
                    StateChange b = changes.get(field);
                    // The before value is taken only the first time a field is seen. Later saves
                    // update only the after value, so the entry spans from the original value to
                    // the latest one. For example, saves changing a field from 1 to 2 and then
                    // from 2 to 3 give before 1 and after 3.
                    if (b == null) {
                        b = new StateChange(entry.getValue(), null);
                        changes.put(field, b);
                    }
                    BeanColumnPath bcp = BeanPathUtils.getColumn(table, field);
                    // An unknown dirty field throws instead of being skipped. By then, entries for
                    // earlier fields of this bean may already have been written.
                    if (bcp == null) {
                        throw new NullPointerException("The field \"" + field
                                + "\" wasn't found on " + table.getValueType());
                    }
                    String path = bcp.toString();
                    Object currentValue =  rootBean.getFieldValueByBeanPath(path);
                    b.after = currentValue;
                }
            }
        }

        /**
         * If the log is too large, remove excess records.
         */
        protected void updateCapacity()
        {
            synchronized(BeanAuditLog.class)
            {
                // The maps are LinkedHashMaps, so iteration runs in insertion order and the oldest
                // entries are removed first. For example, with 5 entries and a new capacity of 3,
                // the first two recorded are dropped. The OID clusters are not trimmed, so the
                // counts still cover every bean.
                int excess = deletedBeanData.size() - capacity;
                if (excess > 0)
                {
                    Iterator<String> iter = deletedBeanData.keySet().iterator();
                    while (excess > 0 && iter.hasNext())
                    {
                        iter.next();
                        iter.remove();
                        excess--;
                    }
                }
                excess = modifiedBeanData.size() - capacity;
                if (excess > 0)
                {
                    Iterator<String> iter = modifiedBeanData.keySet().iterator();
                    while (excess > 0 && iter.hasNext())
                    {
                        iter.next();
                        iter.remove();
                        excess--;
                    }
                }
                excess = newBeanData.size() - capacity;
                if (excess > 0)
                {
                    Iterator<String> iter = newBeanData.keySet().iterator();
                    while (excess > 0 && iter.hasNext())
                    {
                        iter.next();
                        iter.remove();
                        excess--;
                    }
                }
            }
        }
    }


    /**
     * The keys carry the class name and a '#' suffix to avoid conflicts with
     * other keys such as field names.
     */
    protected static final String KEY_SOURCE_ROW = BeanAuditLog.class.getSimpleName() + "#sourceRow";
    protected static final String KEY_SOURCE_SHEET = BeanAuditLog.class.getSimpleName() + "#sourceSheet";
    protected static final String ROW_ID_MULTIPLE = BeanAuditLog.class.getSimpleName() + "#MultipleRowIDs";
    protected int capacity = 0;

    protected Map<String, BeanTypeLog> logs = new LinkedHashMap<String, BeanTypeLog>();
    protected boolean auditingActive = true;
    protected String currentRowID;

    /**
     * Use these to record data that isn't captured in the maps.
     */
    int newOidIncrement;
    int modifiedOidIncrement;
    int deletedOidIncrement;
    ImportResults.Header newBeanHeader = new ImportResults.Header("New Records", "The following records were created during this import.");
    ImportResults.Header modifiedBeanHeader =new ImportResults.Header("Changed Records", "The following records were modified during this import.");
    ImportResults.Header deletedBeanHeader = new ImportResults.Header("Deleted Records", "The following records were deleted during this import.");

    public ImportResults.Header getNewBeanHeader()
    {
        return newBeanHeader;
    }

    public ImportResults.Header getModifiedBeanHeader()
    {
        return modifiedBeanHeader;
    }

    public ImportResults.Header getDeletedBeanHeader()
    {
        return deletedBeanHeader;
    }
    /**
     * This is for bean dictionary auditing. When a bean is saved. Record it, so
     * that it can be listed in the results.
     */
    @Override
    public synchronized void savedBean(X2BaseBean bean, DataDictionary dictionary, List<ValidationError> errors, Map<String, Object> dirtyMembers, boolean newBean)
    {
        // Saves that produced validation errors are not recorded. Forced saves have no error list
        // and are always recorded while auditing is active.
        if (isActive() && (errors == null || errors.size() == 0)) {
            recordSave(bean, dirtyMembers, newBean);
        }
    }

    @Override
    public synchronized void savedBeanForced(X2BaseBean bean, boolean bypassEvents,
            boolean bypassLastModifiedTime, DataDictionary dictionary, Map<String, Object> dirtyMembers, boolean newBean)
    {
        if (isActive()) {
            recordSave(bean, dirtyMembers, newBean);
        }
    }

    @Override
    public synchronized void deletedBean(X2BaseBean bean)
    {
        if (isActive()) {
            recordDelete(bean);
        }
    }

    /**
     * Retrieves the current maximum capacity of how many changes will be
     * recorded for
     * each
     * relevant bean type.
     *
     * @return int
     */
    public synchronized int getCapacity()
    {
        return capacity;
    }

    /**
     * @param prefix a 3 letter value (will be converted to upper case)
     * @return new or existing log for new, existing or modified beans.
     */
    protected synchronized BeanTypeLog getLog(String prefix,
            Class<? extends X2BaseBean> beanType) {
        // Upper-casing makes prefixes that differ only in case share one log. The bean class
        // passed on first use fixes that log's table name.
        prefix = prefix.toUpperCase();
        BeanTypeLog log = logs.get(prefix);
        if (log == null) {
            log = new BeanTypeLog(beanType);
            logs.put(prefix, log);
        }
        return log;
    }

    /**
     * Record information about the creation or modification of the bean.
     *
     * @param bean the bean
     * @param dirtyMembers dirty fields in the bean
     * @param newBeanFlag - optional flag that says that this bean is new.
     */
    protected void recordSave(X2BaseBean bean, Map<String, Object> dirtyMembers, boolean newBeanFlag) {
        String oid = bean.getOid();
        // Object oid should *not* be null.
        if (oid == null)
        {
            // A saved bean must have an OID, because it is the key in every log. Deletions, by
            // contrast, silently skip beans without one.
            throw new NullPointerException("Unexpected condition.");
        }
        // The log is keyed by the first three characters of the OID. An OID shorter than three
        // characters throws StringIndexOutOfBoundsException here.
        String prefix = oid.substring(0, 3);
        BeanTypeLog log = getLog(prefix, bean.getClass());
        log.recordSave(oid, bean, dirtyMembers, newBeanFlag);
    }

    /**
     * Record information about the deletion of a bean.
     *
     * @param bean the bean
     */
    protected void recordDelete(X2BaseBean bean)
    {
        String oid = bean.getOid();
        if (oid == null)
        {
            // A bean without an OID is not recorded.
            return;
        }

        String prefix = oid.substring(0, 3);
        BeanTypeLog log = getLog(prefix, bean.getClass());

        log.recordDelete(oid, bean);
    }

    /**
     * Modifies the maximum capacity of how many changes will be recorded for
     * each
     * relevant bean type.
     *
     * @param newCapacity int
     */
    public synchronized void setCapacity(int newCapacity)
    {
        // Lowering the capacity trims each log's existing detail maps right away, while raising it
        // affects only later records.
        this.capacity = newCapacity;
        // Each log is trimmed against the new capacity, with its oldest entries removed first.
        for (BeanTypeLog log: logs.values()) {
            log.updateCapacity();
        }
    }

    /**
     * @return a cluster of OIDs for new beans.
     */
    public synchronized OidCluster getNewBeanOids()
    {
        // Builds a new cluster joining every log's new OIDs, so callers get a combined view
        // instead of any single log's cluster.
        OidCluster returnValue = new OidCluster();
        for (BeanTypeLog log: logs.values()) {
            returnValue.add(log.newBeanOids);
        }
        return returnValue;
    }

    /**
     * Turn on or off the auditing.
     *
     * @param b boolean
     */
    public synchronized void setActive(boolean b)
    {
        this.auditingActive = b;
    }

    public synchronized void setCurrentRowID(String s)
    {
        currentRowID = s;
    }

    public String getCurrentRowID()
    {
        return currentRowID;
    }

    public synchronized boolean isActive()
    {
        return auditingActive;
    }

    /**
     * @return a cluster of OIDs for modified beans.
     */
    public synchronized OidCluster getModifiedBeanOids()
    {
        OidCluster returnValue = new OidCluster();
        for (BeanTypeLog log: logs.values()) {
            returnValue.add(log.modifiedBeanOids);
        }
        return returnValue;
    }

    /**
     * @return a cluster of OIDs for deleted beans.
     */
    public synchronized OidCluster getDeletedBeanOids()
    {
        OidCluster returnValue = new OidCluster();
        for (BeanTypeLog log: logs.values()) {
            returnValue.add(log.deletedBeanOids);
        }
        return returnValue;
    }

    /**
     * A convenience method to join all new, changed and saved OID clusters.
     *
     * @return OIDs of all beans that were created, modified or deleted.
     */
    public synchronized OidCluster getAllOids()
    {
        // Joins the clusters from all three kinds. Bulk-query increments are not included because
        // they carry no OIDs.
        OidCluster cluster = new OidCluster();
        cluster.add(getDeletedBeanOids());
        cluster.add(getModifiedBeanOids());
        cluster.add(getNewBeanOids());
        return cluster;
    }

    /**
     * @return number of entries in the 'new' OID Cluster.
     */
    public synchronized int getNewOidCount()
    {
        // The total is the count of bulk-query rows plus the OIDs tracked per bean. Bulk queries
        // carry no OIDs, so getAllOids does not include them.
        int sum = newOidIncrement;
        for (BeanTypeLog log: logs.values()) {
            sum += log.newBeanOids.size();
        }
        return sum;
    }

    /**
     * @return number of entries in the 'modified' OID Cluster.
     */
    public synchronized int getModifiedOidCount()
    {
        int sum = modifiedOidIncrement;
        for (BeanTypeLog log: logs.values()) {
            sum += log.modifiedBeanOids.size();
        }
        return sum;
    }

    /**
     * @return number of entries in the 'deleted' OID Cluster.
     */
    public synchronized int getDeletedOidCount()
    {
        int sum = deletedOidIncrement;
        for (BeanTypeLog log: logs.values()) {
            sum += log.deletedBeanOids.size();
        }
        return sum;
    }

    /**
     * Convenience method for getting the total about of oids recorded.
     * @return getNewOidCount() + getModifiedOidCount() + getDeletedOidCount()
     */
    public synchronized int getAllOidCount()
    {
        // Each getter is synchronized, and this method holds the same lock, so the three counts
        // are read together.
        int sum = getNewOidCount() + getModifiedOidCount() + getDeletedOidCount();
        return sum;
    }

    /**
     * Returns true when any OIDs were recorded, and the capacity is not 0.
     * @return {@code true} if details are available
     */
    public boolean isDetailSummaryAvailable()
    {
        int newOidCount = getNewOidCount();
        int modifiedOidCount = getModifiedOidCount();
        int deletedOidCount = getDeletedOidCount();
        int allOidCount = newOidCount + modifiedOidCount + deletedOidCount;

        // Both counts must be non-zero: with capacity 0, no per-bean detail exists to show even
        // when changes were counted.
        if ((allOidCount != 0) && (capacity != 0))
        {
            return true;
        }
        return false;
    }

    public enum Type {

        ADDED("new", HTML_ID_NEW_RECORDS) {

            @Override
            public ImportResults.Header getHeader(BeanAuditLog auditLog)
            {
                return auditLog.getNewBeanHeader();
            }

            @Override
            public int getBeanRecordCount(BeanAuditLog auditLog)
            {
                // Keys from every log are collected into one set, so the count covers only beans
                // whose detail was kept within capacity. It is not the full OID count.
                Set<String> newBeans = new HashSet<String>();
                for (BeanTypeLog log: auditLog.logs.values()) {
                    newBeans.addAll(log.newBeanData.keySet());
                }
                return newBeans.size();
            }

            @Override
            public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog)
            {
                // The raw cast only retypes the map for callers. It returns the log's own map, not
                // a copy.
                Map<String, Map<String, ?>> map = (Map) beanLog.newBeanData;
                return map;
            }
        },
        UPDATED("updated", HTML_ID_MODIFIED_RECORDS) {

            @Override
            public ImportResults.Header getHeader(BeanAuditLog auditLog)
            {
                return auditLog.getModifiedBeanHeader();
            }

            @Override
            public int getBeanRecordCount(BeanAuditLog auditLog)
            {
                Set<String> modifiedBeans = new HashSet<String>();
                for (BeanTypeLog log: auditLog.logs.values()) {
                    modifiedBeans.addAll(log.modifiedBeanData.keySet());
                }
                return modifiedBeans.size();
            }

            @Override
            public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog)
            {
                Map<String, Map<String, ?>> map = (Map) beanLog.modifiedBeanData;
                return map;
            }
        },
        DELETED("deleted", HTML_ID_DELETED_RECORDS) {

            @Override
            public ImportResults.Header getHeader(BeanAuditLog auditLog)
            {
                return auditLog.getDeletedBeanHeader();
            }

            @Override
            public int getBeanRecordCount(BeanAuditLog auditLog)
            {
                Set<String> deletedBeans = new HashSet<String>();
                for (BeanTypeLog log: auditLog.logs.values()) {
                    deletedBeans.addAll(log.deletedBeanData.keySet());
                }
                return deletedBeans.size();
            }

            @Override
            public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog)
            {
                Map<String, Map<String, ?>> map = (Map) beanLog.deletedBeanData;
                return map;
            }
        };

        String adjective;
        String divID;

        Type(String adjective, String divID)
        {
            this.adjective = adjective;
            this.divID = divID;
        }

        public abstract ImportResults.Header getHeader(BeanAuditLog auditLog);

        public abstract int getBeanRecordCount(BeanAuditLog auditLog);

        public abstract Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog);

    }

    public static final String HTML_ID_NEW_RECORDS = "newRecordsPageSection";
    public static final String HTML_ID_MODIFIED_RECORDS = "modifiedRecordsPageSection";
    public static final String HTML_ID_DELETED_RECORDS = "deletedRecordsPageSection";

    private Map<Type, HtmlComponent> cachedComponents = new HashMap<Type, HtmlComponent>();

    public HtmlComponent getHtmlComponent(Type type)
    {
        HtmlComponent returnValue = cachedComponents.get(type);
        if (returnValue == null) {
            // One component is built per type and then reused for the life of this log.
            returnValue = BeanAuditHtmlComponent.create(this, type);
            cachedComponents.put(type, returnValue);
        }
        return returnValue;
    }






    /* (non-Javadoc)
     * @see com.lanvalix.cust.cub.BrokerSaveListener#savedBean(com.lanvalix.cust.cub.BrokerCub, com.lanvalix.fsc.core.k12.beans.X2BaseBean, com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary, long, java.util.List, java.util.Map, boolean)
     */
    @Override
    public void savedBean(BrokerCub broker, X2BaseBean bean, DataDictionary dictionary, long elapsedTime, List<ValidationError> errors, Map<String, Object> dirtyMembers, boolean newBean)
    {
        // Delegates to the synchronized form, so the broker and elapsed time are ignored.
        savedBean(bean, dictionary, errors, dirtyMembers, newBean);
    }


    /* (non-Javadoc)
     * @see com.lanvalix.cust.cub.BrokerSaveListener#savedBeanForced(com.lanvalix.cust.cub.BrokerCub, com.lanvalix.fsc.core.k12.beans.X2BaseBean, com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary, long, boolean, boolean, java.util.Map, boolean)
     */
    @Override
    public void savedBeanForced(BrokerCub broker, X2BaseBean bean, DataDictionary dictionary, long elapsedTime, boolean bypassEvents, boolean bypassLastModifiedTime, Map<String, Object> dirtyMembers, boolean newBean)
    {
        // Delegates to the synchronized form, so the broker and elapsed time are ignored.
        savedBeanForced(bean, bypassEvents, bypassLastModifiedTime, dictionary, dirtyMembers, newBean);
    }


    /* (non-Javadoc)
     * @see com.lanvalix.cust.cub.BrokerSaveListener#deletedBean(com.lanvalix.cust.cub.BrokerCub, com.lanvalix.fsc.core.k12.beans.X2BaseBean, long, java.util.List)
     */
    @Override
    public void deletedBean(BrokerCub broker, X2BaseBean bean, long elapsedTime, List<ValidationError> errors)
    {
        // The validation error list is ignored, so deletions are recorded even when errors were
        // reported.
        deletedBean(bean);
    }


    /**
     * Increments # records added so far - directly.
     */
    public void incrementNewOidCount(int count)
    {
        newOidIncrement += count;
    }


    /**
     * Increments # records modified so far - directly.
     */
    public void incrementModifiedOidCount(int count)
    {
        modifiedOidIncrement += count;
    }


    /**
     * Increments # records deleted so far - directly.
     */
    public void incrementDeletedOidCount(int count)
    {
        deletedOidIncrement += count;
    }


    /* (non-Javadoc)
     * @see com.lanvalix.cust.cub.BrokerQueryListener#deletedByQuery(com.lanvalix.cust.cub.BrokerCub, org.apache.ojb.broker.query.Query, int, long)
     */
    @Override
    public void deletedByQuery(BrokerCub broker, Query query, int count, long elapsedMillis)
    {
        // Bulk deletes report only a row count, with no beans, so they are added to the deleted
        // total directly. These counts are added even when auditing is inactive.
        incrementDeletedOidCount(count);
    }


    /* (non-Javadoc)
     * @see com.lanvalix.cust.cub.BrokerQueryListener#executedInsertQuery(com.lanvalix.cust.cub.BrokerCub, com.lanvalix.fsc.core.framework.persistence.InsertQuery, int, long)
     */
    @Override
    public void executedInsertQuery(BrokerCub broker, InsertQuery query, int count, long elapsedMillis) {
        // Rows inserted by a bulk query are counted without per-bean detail.
        incrementNewOidCount(count);
    }


    /* (non-Javadoc)
     * @see com.lanvalix.cust.cub.BrokerQueryListener#executedUpdateQuery(com.lanvalix.cust.cub.BrokerCub, com.lanvalix.fsc.core.framework.persistence.UpdateQuery, int, long)
     */
    @Override
    public void executedUpdateQuery(BrokerCub broker,
            UpdateQuery query, int count, long elapsedMillis)
    {
        // Rows updated by a bulk query are counted without per-bean detail.
        incrementModifiedOidCount(count);
    }
    // The following query listener methods are not needed here and do nothing.


    /**
     * @see com.lanvalix.cust.cub.BrokerQueryListener#getBeanByOid(com.lanvalix.cust.cub.BrokerCub, java.lang.Class, java.lang.String, com.lanvalix.fsc.core.k12.beans.X2BaseBean, long)
     */
    @Override
    public void getBeanByOid(BrokerCub broker, Class beanType, String oid, X2BaseBean bean, long elapsedMillis)
    {
    }

    @Override
    public void getBeanByQuery(BrokerCub broker, Query query, X2BaseBean bean, long elapsedMillis)
    {
    }

    @Override
    public void getCollectionByQuery(BrokerCub broker, Query query, Collection results, long elapsedMillis)
    {
    }


    @Override
    public void getCount(BrokerCub broker, Query query, int count, long elapsedMillis)
    {
    }

    @Override
    public void getGroupedCollectionByQuery(BrokerCub broker,
            Query query, String keyColumn, int entries, Map results,
            long elapsedMillis)
    {
    }

    @Override
    public void getGroupedCollectionByQuery(BrokerCub broker,
            Query query, String[] keyColumns, int[] entries, Map results,
            long elapsedMillis)
    {
    }



    @Override
    public void getGroupedColumnCollectionByQuery(BrokerCub broker,
            ReportQueryByCriteria query, int count,
            Map results,
            long elapsedMillis)
    {
    }

    @Override
    public void getMapByQuery(BrokerCub broker,
            Query query, String keyColumn, int entries, Map results,
            long elapsedMillis)
    {
    }

    @Override
    public void getNestedMapByQuery(BrokerCub broker, Query query, String keyColumn1, String keyColumn2, int entries1, int entries2, Map results, long elapsedMillis)
    {
    }

    @Override
    public void getNestedMapByQuery(BrokerCub broker, Query query, String[] keyColumns,
            int[] entries, Map results, long elapsedMillis)
    {
    }

    @Override
    public void getSelectSql(BrokerCub broker, Query query, String sql, long elapsedMillis)
    {
    }


    @Override
    public void getSubQueryCollectionByQuery(BrokerCub broker,
            SubQuery query, Collection results, long elapsedMillis)
    {
    }

    @Override
    public void getSubQueryValueByQuery(BrokerCub broker, SubQuery query,
            Object result, long elapsedMillis)
    {
    }

}
