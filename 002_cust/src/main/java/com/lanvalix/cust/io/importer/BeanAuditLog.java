/*
 * Records which beans an import creates, changes and deletes, grouped into one BeanTypeLog per
 * uppercased first three characters of each OID. Broker save and delete callbacks pass the active
 * check and are routed to that log. The log keeps OID clusters and, up to the capacity, detail
 * maps of column values or before/after pairs tagged with the current source row. Query-level
 * insert, update and delete callbacks only adjust counters that are added to the cluster sizes.
 * Capacity starts at zero, so setCapacity must be given a positive value before any details are
 * kept; the Type enum and the cached HTML components read the results back per category.
 */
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
 * Audit log of the beans created, modified and deleted during an import.
 * 
 * Saves and deletes are recorded per bean type, together with the current
 * source row ID, while the log is active. Query-level inserts, updates and
 * deletes only adjust the record counts.
 */
 public class BeanAuditLog extends com.lanvalix.cust.io.importer.BrokerSaveListener
 implements com.lanvalix.cust.cub.BrokerSaveListener, BrokerQueryListener, Serializable
 {
     private static final long serialVersionUID = 1L;
 
     /**
      * Selects one of the three result categories. Each constant pairs a category word and an HTML
      * section id with accessors for its header, its distinct detail count and its per-bean detail
      * map.
      */
     public enum Type {
         ADDED("new", HTML_ID_NEW_RECORDS) {
             @Override
             public ImportResults.Header getHeader(BeanAuditLog auditLog) {
                 return auditLog.getNewBeanHeader();
             }
 
             @Override
             public int getBeanRecordCount(BeanAuditLog auditLog) {
                 // Counts distinct OIDs across the detail maps of every bean-type log, not the OID
                 // clusters, so each log contributes at most capacity beans; getNewOidCount gives
                 // the full total instead.
                 Set<String> newBeans = new HashSet<>();
                 for (BeanTypeLog log : auditLog.logs.values()) {
                             newBeans.addAll(log.newBeanData.keySet());                    
                 }
                 return newBeans.size();
             }
 
             @Override
             public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog) {
                 // The raw Map lets the Object-valued detail map be returned under the wildcard
                 // value type.
                 Map map = beanLog.newBeanData;
                 return map;
             }
         },
         UPDATED("updated", HTML_ID_MODIFIED_RECORDS) {
             @Override
             public ImportResults.Header getHeader(BeanAuditLog auditLog) {
                 return auditLog.getModifiedBeanHeader();
             }
 
             @Override
             public int getBeanRecordCount(BeanAuditLog auditLog) {
                 // Same distinct-OID count as ADDED, taken over the before/after maps of modified
                 // beans.
                 Set<String> modifiedBeans = new HashSet<>();
                 for (BeanTypeLog log : auditLog.logs.values()) {
                             modifiedBeans.addAll(log.modifiedBeanData.keySet());                
                 }
                 return modifiedBeans.size();
             }
 
             @Override
             public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog) {
                 // Values in this map are StateChange pairs rather than plain column values.
                 Map map = beanLog.modifiedBeanData;
                 return map;
             }
         },
         DELETED("deleted", HTML_ID_DELETED_RECORDS) {
             @Override
             public ImportResults.Header getHeader(BeanAuditLog auditLog) {
                 return auditLog.getDeletedBeanHeader();
             }
 
             @Override
             public int getBeanRecordCount(BeanAuditLog auditLog) {
                 Set<String> deletedBeans = new HashSet<>();
                 for (BeanTypeLog log : auditLog.logs.values()) {
                     // Deleted detail entries hold every non-null column of the bean as it was
                     // when deleted.
                     deletedBeans.addAll(log.deletedBeanData.keySet());                
                 }
                 return deletedBeans.size();
             }
 
             @Override
             public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog) {
                 Map map = beanLog.deletedBeanData;
                 return map;
             }
         };
 
         /**
          * Category word given per constant; divID is the matching HTML section id.
          */
         String adjective;
         String divID;
 
         Type(String adjective, String divID)
         {
             this.adjective = adjective;
             this.divID = divID;
         }
 
         abstract public ImportResults.Header getHeader(BeanAuditLog auditLog);
 
         abstract public int getBeanRecordCount(BeanAuditLog auditLog);
 
         abstract public Map<String, Map<String, ?>> getDataMap(BeanTypeLog beanLog);
 
     }
     
     /**
      * Section ids handed to the Type constants as their divID.
      */
     public static final String HTML_ID_NEW_RECORDS = "newRecordsPageSection";
     public static final String HTML_ID_MODIFIED_RECORDS = "modifiedRecordsPageSection";
     public static final String HTML_ID_DELETED_RECORDS = "deletedRecordsPageSection";
 
     /**
      * Old and new value of one field of a modified bean; the source row and sheet are also stored
      * as pairs whose two sides are equal.
      */
     public static class StateChange {
         /**
          * before and after states of a modified field
          */
         Object before, after;
 
         public StateChange(Object before, Object after) {
             super();
             this.before = before;
             this.after = after;
         }
     }
 
     /**
      * Log details for a bean class within the audit.
      * 
      * The entire object state is synchronized on the outer class, 
      * so it's OK to use nonsynchronized data structures here.
      * 
      */
     public class BeanTypeLog {
         /**
          * OID clusters are not limited by capacity and feed the counts, while the three detail
          * maps below stop growing at capacity; LinkedHashMap keeps insertion order so that
          * updateCapacity can drop the oldest entries first.
          */
         OidCluster newBeanOids = new OidCluster();
         OidCluster modifiedBeanOids = new OidCluster();
         OidCluster deletedBeanOids = new OidCluster();
 
         Map<String, Map<String, StateChange>> modifiedBeanData = new LinkedHashMap();
         Map<String, Map<String, Object>> newBeanData = new LinkedHashMap();
         Map<String, Map<String, Object>> deletedBeanData = new LinkedHashMap();
         
         /**
          * Human-readable form of the bean class's DATABASE_NAME, or null when that constant can't
          * be read.
          */
         public final String tableName;
         
         public BeanTypeLog (Class<? extends X2BaseBean> beanClass) {
             String s = null;
             try {
                 // Reads the public static constant reflectively; any failure, such as a missing
                 // field or a value that is not a String, is swallowed and leaves the name null.
                 Field field = beanClass.getField("DATABASE_NAME");
                 s = (String) field.get(null);
                 s = TextUtils.convertToHumanExpression(s, false);
             } catch (Throwable t) {                
             }
             tableName = s;
         }
 
         /**
          * A delete cancels earlier bookkeeping for the OID. A bean modified and then deleted
          * moves to deleted. A bean created and then deleted in the same import drops out of new
          * and is not logged as deleted at all.
          */
         protected void recordDelete(String oid, X2BaseBean bean)
         {
             synchronized(BeanAuditLog.this) {
                 boolean recordAsDeletion = true;
                 if (modifiedBeanOids.contains(oid)) {
                     modifiedBeanOids.remove(oid);
                     modifiedBeanData.remove(oid);
                 }
                 if (newBeanOids.contains(oid)) {
                     newBeanOids.remove(oid);
                     newBeanData.remove(oid);
                     recordAsDeletion = false;
                 }
                 if (recordAsDeletion) {
                     deletedBeanOids.add(oid);
                     
                     // Store a copy of the bean while under capacity.
                     if (deletedBeanData.size() < capacity) {
                         // Null columns make record copy every non-null column value, so the
                         // deleted bean's full state is kept.
                         record (deletedBeanData, bean, null); 
                     } 
                 }
             }
         }
       
         /**
          * Decides whether the save counts as new or modified. Once an OID is in the new cluster,
          * its later saves stay new and never enter the modified cluster.
          */
         protected void recordSave (String oid, 
                                    X2BaseBean bean, 
                                    Map<String, Object> dirtyMembers, 
                                    boolean newBean) 
         {
             synchronized(BeanAuditLog.this) {
                 if (newBean) {
                     newBeanOids.add(oid);
                 } else {
                     if (newBeanOids.contains(oid)) {
                         // A bean created during this import is still recorded as new.
                         newBean = true;
                     } else {
                         modifiedBeanOids.add(oid);
                     }
                 }
 
                 if (newBean) {
                     // New beans keep only the columns this save dirtied; because record clears an
                     // existing entry first, a second save of the same new bean replaces the
                     // earlier columns with the ones it dirtied.
                     record(newBeanData, bean, dirtyMembers.keySet());
                 } else {
                     // Modified beans keep a before/after pair per dirty field, accumulated across
                     // saves.
                     recordModifiedBeanData (modifiedBeanData, bean, dirtyMembers); 
                 } 
             }
         }
 
         /**
          * Update details of an imported bean in a data hierchy.
          * @param record a map of beans, by oid, to stats
          * @param bean a base bean
          * @param columns an optional collection of Beanpaths (most common) or back-end names for the columns,
          *        whose details must be replicated. If null, the entire bean is articulated.
          */
         protected void record(Map<String, Map<String, Object>> record, X2BaseBean bean, Collection<String> columns)
         {
             // A missing entry is created only while the map holds fewer than capacity beans; with
             // capacity 0 nothing is stored and the method does no more.
             Map<String, Object> data = record.get(bean.getOid());
             if (data == null) {
                 if (record.size() < capacity) {
                     data = new HashMap();
                     record.put(bean.getOid(), data);
                 }
             } else {
                 // An existing entry is rebuilt from scratch so that it reflects only this call.
                 data.clear();
             }
             if (data != null) {
                 BeanTablePath table = BeanTablePath.getTable(bean.getClass());
                 Collection<BeanColumnPath> allColumns = table.getColumns();
                 // With null columns, each column of the bean's table is copied, skipping null
                 // values and keying by the column path string.
                 if (columns == null) {
                     for (BeanColumnPath column : allColumns) {
                         Object value = column.get(bean, null);
                         if (value != null) {
                             data.put(column.toString(), value);
                         }
                     }
                 } else {
                     // With explicit columns, the entry also gets the oid and the source row from
                     // the current row ID, plus the sheet when there is one.
                     String oid = bean.getOid();
                     if (oid != null) {
                         data.put("oid", oid);
                     }
                     // store the source row
                     if (getCurrentRowID() != null) {
                         String id = getCurrentRowID();
                         // The row ID may carry a sheet name; MapImporter splits them so the row
                         // and the sheet are stored under separate keys.
                         String sheet = MapImporter.getSheetName(id);
                         id = MapImporter.removeSheetName(id);
                         data.put(KEY_SOURCE_ROW, id);
 
                         // add the sheet name, if it's relevant
                         if (sheet != null) {
                             data.put(KEY_SOURCE_SHEET, sheet);
                         }
                     }
         
                     for (String column : columns) {
                         // Names may be bean paths or back-end names, and ones that don't resolve
                         // on this table are skipped. The value is read and keyed by the resolved
                         // path, so both name forms land under the same key.
                         BeanColumnPath c = BeanPathUtils.getColumn(table, column);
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
         
         // record details of modified bean data
         protected void recordModifiedBeanData(Map<String, Map<String, StateChange>> record, 
                                               X2BaseBean bean, 
                                               Map<String, Object> dirtyMembers)
         {
             // Unlike record, an existing entry is kept and added to, so the earliest before value
             // of each field survives repeated saves.
             String oid = bean.getOid();
             Map<String, StateChange> changes = record.get(oid);
 
             // Don't try to create it if we're over capacity.
             if (null == changes && record.size() < capacity) {
                 changes = new HashMap();
                 record.put(oid, changes);
             }
 
             if (null != changes) {
                 // The source row is stored with equal before and after sides so it fits the
                 // StateChange map; a later save from another row overwrites it.
                 if (getCurrentRowID() != null) {
                     String id = getCurrentRowID();
                     String sheet = MapImporter.getSheetName(id);
                     id = MapImporter.removeSheetName(id);
                     changes.put(KEY_SOURCE_ROW, new StateChange(id, id));
 
                     // add the sheet name, if it's relevant
                     if (sheet != null) {
                         changes.put(KEY_SOURCE_SHEET, new StateChange(sheet, sheet));
                     }
                 }
 
                 BeanTablePath table = BeanTablePath.getTable(bean.getClass());
                 // A missing table or an unresolvable dirty field throws here, whereas record
                 // skips unknown columns.
                 if (table == null) {
                     throw new NullPointerException("The table for " + bean.getClass() + " is null.");
                 }
                 for (Map.Entry<String, Object> entry : dirtyMembers.entrySet()) {
                     String field = entry.getKey();
                     StateChange b = changes.get(field);
                     // The first time a field is seen, before takes its value from dirtyMembers
                     // and after is set below from the bean. Example: a field dirtied in two saves
                     // with dirty values A then B, where the bean ends at C, is stored as before
                     // A, after C.
                     if (b == null) {
                         b = new StateChange(entry.getValue(), null);
                         changes.put(field, b);
                     }
                     BeanColumnPath bcp = BeanPathUtils.getColumn(table, field);
                     if (bcp == null) {
                         throw new NullPointerException("The field \"" + field + "\" wasn't found on " + table.getValueType());
                     }
                     String path = bcp.toString();
                     Object currentValue = bean.getFieldValueByBeanPath(path);
                     b.after = currentValue;
                 }
             }
         }
 
         /**
          * Trim the stored details down to the current capacity.
          */
         protected void updateCapacity()
         {
             // Synchronizes on the BeanAuditLog class object, whereas the record methods lock the
             // enclosing instance; setCapacity calls this while also holding the instance lock.
             synchronized(BeanAuditLog.class) {
                 // If capacity has been exceeded on these, throw away the older ones.
                 int excess = deletedBeanData.size() - capacity;
                 if (excess > 0) {
                     Iterator<String> iter = deletedBeanData.keySet().iterator();
                     while (excess > 0 && iter.hasNext()) {
                         iter.next();
                         iter.remove();
                         excess--;
                     }
                 }
                 excess = modifiedBeanData.size() - capacity;
                 if (excess > 0) {
                     Iterator<String> iter = modifiedBeanData.keySet().iterator();
                     while (excess > 0 && iter.hasNext()) {
                         iter.next();
                         iter.remove();
                         excess--;
                     }
                 }
                 excess = newBeanData.size() - capacity;
                 if (excess > 0) {
                     Iterator<String> iter = newBeanData.keySet().iterator();
                     while (excess > 0 && iter.hasNext()) {
                         iter.next();
                         iter.remove();
                         excess--;
                     }
                 }
             }
         }
     }
 
     
     // names for storing elements in a preview line item.
     protected static final String KEY_SOURCE_ROW = BeanAuditLog.class.getSimpleName() + "#sourceRow";
     /**
      * These names are stored in the same detail maps as column values and are built from the
      * class simple name.
      */
     protected static final String KEY_SOURCE_SHEET = BeanAuditLog.class.getSimpleName() + "#sourceSheet";
     protected static final String ROW_ID_MULTIPLE = BeanAuditLog.class.getSimpleName() + "#MultipleRowIDs";
     
     
     /**
      * Per-log limit on the number of beans with stored details; zero, the starting value, stores
      * none until setCapacity raises it.
      */
     protected int capacity = 0;
     
     /**
      * make a log by bean type
      */
     protected Map<String, BeanTypeLog> logs= new LinkedHashMap();
     
     
     /**
      * Save and delete callbacks are ignored while this is false; the query-level counters still
      * change.
      */
     protected boolean auditingActive = true;
     /**
      * Source row ID tagged onto detail entries; it may include a sheet name, which MapImporter
      * separates.
      */
     protected String currentRowID;
 
     // adjust the total calculated OID counts by these amounts. This handles
     // query deletes and such, where we may have a count, but we won't have
     // updated our OID cluster.
     int newOidIncrement;
     int modifiedOidIncrement;
     int deletedOidIncrement;
     
     /**
      * Headers are built once in the constructor and returned by the Type constants.
      */
     ImportResults.Header newBeanHeader;
     ImportResults.Header modifiedBeanHeader;
     ImportResults.Header deletedBeanHeader;
     
     /**
      * Create a set of headers.
      */
     public BeanAuditLog()
     {
         super();
         newBeanHeader = new ImportResults.Header("New Records", "The following records were created during this import.");
         modifiedBeanHeader = new ImportResults.Header("Changed Records", "The following records were modified during this import.");
         deletedBeanHeader = new ImportResults.Header("Deleted Records", "The following records were deleted during this import.");
     }
     public ImportResults.Header getNewBeanHeader()
     {
         return this.newBeanHeader;
     }
     public ImportResults.Header getModifiedBeanHeader()
     {
         return this.modifiedBeanHeader;
     }
     public ImportResults.Header getDeletedBeanHeader()
     {
         return this.deletedBeanHeader;
     }
     
     /**
      * Only saves without validation errors are logged; a null error list and an empty one both
      * count as none.
      */
     @Override
     public synchronized void savedBean(X2BaseBean bean, DataDictionary dictionary,
             List<ValidationError> errors,
             Map<String, Object> dirtyMembers, boolean newBean)
     {
     
         if (isActive()) {
     
             // Don't record invalid changes
             if (errors == null || errors.size() == 0) {
                 recordSave(bean, dirtyMembers, newBean);
             }
         }
     }
     /**
      * Forced saves carry no error list and are recorded whenever auditing is active.
      */
     @Override
     public synchronized void savedBeanForced(X2BaseBean bean, boolean bypassEvents,
             boolean bypassLastModifiedTime, DataDictionary dictionary,
                     Map<String, Object> dirtyMembers, boolean newBean)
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
     
     public synchronized int getCapacity()
     {
         return this.capacity;
     }
     
     /**
      * Logs are keyed by the uppercased prefix, so prefixes that differ only in case share one
      * log; the first bean class seen for a prefix fixes that log's table name.
      */
     protected synchronized BeanTypeLog getLog(String prefix, Class<? extends X2BaseBean> beanClass) 
     {
         prefix = prefix.toUpperCase();
         BeanTypeLog log = logs.get(prefix);
         if (log == null) {
             log = new BeanTypeLog(beanClass);
             logs.put (prefix,  log);
         }
         return log;
     }
     
     /**
      * Not synchronized itself, though its callers shown here are; BeanTypeLog.recordSave takes
      * the same instance lock again, which Java's reentrant monitors allow. A null OID throws
      * here.
      */
     protected void recordSave(X2BaseBean bean, Map<String, Object> dirtyMembers, boolean newBean) 
     {
             String oid = bean.getOid();
             if (oid == null) {
                 throw new NullPointerException("Unexpected condition.");
             }
 
             // The first three characters pick the log; an OID shorter than that makes substring
             // throw.
             String prefix = oid.substring(0,3);
             BeanTypeLog log = getLog(prefix, bean.getClass());
             log.recordSave(oid, bean, dirtyMembers, newBean);            
     }
     
     
     
     protected void recordDelete(X2BaseBean bean) 
     {
         // Unlike recordSave, a bean without an OID is silently skipped.
         String oid = bean.getOid();
         if (oid == null) {
             return;
         }
         String prefix = oid.substring(0,3);
         BeanTypeLog log = getLog(prefix, bean.getClass());
         log.recordDelete(oid, bean);            
     }
 
     /**
      * Trims the detail maps of every existing log to the new limit. Lowering it discards the
      * oldest details; raising it keeps what is there and lets later records be stored.
      */
     public synchronized void setCapacity(int newCapacity)
     {
         this.capacity = newCapacity;
         
         for (BeanTypeLog log : logs.values()) {
             log.updateCapacity();
         }
     }
     
     /**
      * Builds a new cluster and adds each log's new-bean cluster to it; rows counted through
      * newOidIncrement have no OIDs and are not included.
      */
     public synchronized OidCluster getNewBeanOids()
     {
         OidCluster returnValue = new OidCluster();
         
         for (BeanTypeLog log : logs.values()) {
             returnValue.add(log.newBeanOids);
         }
         
         return returnValue;
     }
         
     public synchronized void setActive(boolean b)
     {
         this.auditingActive = b;
     }
     
     public synchronized void setCurrentRowID(String rowID)
     {
         this.currentRowID = rowID;
     }
     
     /**
      * Read without the lock, unlike setCurrentRowID; the record methods call it while already
      * holding the instance lock.
      */
     public String getCurrentRowID()
     {
         return this.currentRowID;
     }
 
     public synchronized boolean isActive()
     {
         return auditingActive;
     }
     
     public synchronized OidCluster getModifiedBeanOids()
     {
         OidCluster returnValue = new OidCluster();
         
         for (BeanTypeLog log : logs.values()) {
             returnValue.add(log.modifiedBeanOids);
         }
         
         return returnValue;
     }
     
     public synchronized OidCluster getDeletedBeanOids()
     {
         OidCluster returnValue = new OidCluster();
         
         for (BeanTypeLog log : logs.values()) {
             returnValue.add(log.deletedBeanOids);
         }
         
         return returnValue;
     }
     
     /**
      * Merges the three category clusters into one new cluster.
      */
     public synchronized OidCluster getAllOids()
     {
         OidCluster cluster = new OidCluster();
         cluster.add(getDeletedBeanOids());
         cluster.add(getModifiedBeanOids());
         cluster.add(getNewBeanOids());
         return cluster;
     }
 
     /**
      * Total of the tracked OIDs plus the query-level increment. Example: two logs holding 3 and 4
      * new OIDs, plus an insert query reporting 10 rows, give 17.
      */
     public synchronized int getNewOidCount() {
         int sum = newOidIncrement;
         for (BeanTypeLog log : logs.values()) {
                         sum += log.newBeanOids.size();        
         }
         return sum;
     }
     public synchronized int getModifiedOidCount() {
         int sum = modifiedOidIncrement;
         for (BeanTypeLog log : logs.values()) {
                         sum += log.modifiedBeanOids.size();        
         }
         return sum;
     }
     
     public synchronized int getDeletedOidCount() {
         int sum = deletedOidIncrement;
         for (BeanTypeLog log : logs.values()) {
                         sum += log.deletedBeanOids.size();        
         }
         return sum;
     }
     
     public synchronized int getAllOidCount()
     {
         // Each category total already includes its query-level increment.
         int sum = getNewOidCount() + getModifiedOidCount() + getDeletedOidCount();
         return sum;
         
     }
     
     /**
      * False when no changes were counted or when capacity is zero, which is the case in which no
      * detail entries were kept. Capacity is read here without the lock.
      */
     public boolean isDetailSummaryAvailable()
     {
         int newOidCount = getNewOidCount();
         int modifiedOidCount = getModifiedOidCount();
         int deletedOidCount = getDeletedOidCount();
         int allOidCount = newOidCount + modifiedOidCount + deletedOidCount;
         if (allOidCount == 0 || capacity == 0)
         {
             return false;
         }
         else
         {
             return true;
         }
     }
     /**
      * Built lazily per Type by BeanAuditHtmlComponent and reused on later calls; this map is not
      * guarded by the instance lock.
      */
     private Map<Type, HtmlComponent> cachedComponents = new HashMap(); 
 
     
     /**
      * Returns the cached component for the category, creating it on the first request.
      */
     public HtmlComponent getHtmlComponent(Type type)
     {
         HtmlComponent returnValue = cachedComponents.get(type);
         if (returnValue == null) {
             returnValue = BeanAuditHtmlComponent.create(this, type);
             cachedComponents.put(type, returnValue);
         }
         return returnValue;
         
    }
 
     /**
      * BrokerSaveListener implementation. Forwards the broker events to our own
      * methods.
      */
     @Override
     public void savedBean(BrokerCub broker, X2BaseBean bean,
                           DataDictionary dictionary, long elapsedMillis,
                           List<ValidationError> errors,
                           Map<String, Object> dirtyMembers, boolean newBean ) 
     {
         // Drops the broker and the timing and forwards to the synchronized method, which applies
         // the active and error checks.
         savedBean(bean, dictionary, errors, dirtyMembers, newBean);
     }
 
     @Override
     public void savedBeanForced(BrokerCub broker, X2BaseBean bean,
                                 DataDictionary dictionary, long elapsedMillis,
                                 boolean bypassEvents,
                                 boolean bypassLastModifiedTime,
                                 Map<String, Object> dirtyMembers, boolean newBean ) 
     {
         // Forwarded the same way; the bypass flags are passed on but play no part in what is
         // recorded.
         savedBeanForced(bean, bypassEvents, bypassLastModifiedTime, dictionary, dirtyMembers, newBean);
     }
     
     @Override
     public void deletedBean(BrokerCub broker, X2BaseBean bean,
                             long elapsedMillis, List<ValidationError> errors) 
     {
         // The error list is dropped here, so deletes are recorded even when the broker reported
         // validation errors.
         deletedBean(bean);
     }
 
 
     /**
      * track some query-level additions/deletions when the OID of each bean isn't tracked
      * (like during batch deletions and insertions).
      */
     public void incrementNewOidCount(int count)
     {
         // These counters change outside the instance lock and adjust only the totals, never the
         // clusters or the detail maps.
         newOidIncrement += count;        
     }
     public void incrementModifiedOidCount(int count)
     {
         modifiedOidIncrement += count;        
     }
     public void incrementDeletedOidCount(int count)
     {
         deletedOidIncrement += count;        
     }
 
     // Implementations: BrokerQueryListener
     @Override
     public void deletedByQuery(BrokerCub broker, Query query, int count, long elapsedMillis)
     {
         // A query delete has no per-bean OIDs, so only the total changes, and the active flag is
         // not checked.
         incrementDeletedOidCount(count);
     }
 
     @Override
     public void executedInsertQuery(BrokerCub broker, InsertQuery query, int count, long elapsedMillis)
     {
         // Inserted rows count as new without any OIDs being recorded.
         incrementNewOidCount(count);
     }
 
     @Override
     public void executedUpdateQuery(BrokerCub broker, UpdateQuery  query, int count, long elapsedMillis)
     {
         // Updated rows count as modified without any before/after details.
         incrementModifiedOidCount(count);        
     }
 
 
     // Implementations: BrokerQueryListener (empty)
     @Override
     public void getBeanByQuery(BrokerCub broker, Query query, X2BaseBean bean, long elapsedMillis){}
     /**
      * Read-only query callbacks change no data, so they leave the log untouched.
      */
     @Override
     public void getCollectionByQuery(BrokerCub broker, Query query, Collection collection, long elapsedMillis){}
     @Override
     public void getCount(BrokerCub broker, Query query, int count, long elapsedMillis){}
     @Override
     public void getGroupedCollectionByQuery(BrokerCub broker, Query query,                                                                                    String groupColumn,                                                                                    int initialMapSize,                                                                                    Map map,                                                                                    long elapsedMillis){}
     @Override
     public void getGroupedCollectionByQuery(BrokerCub broker, Query query,                                                                                    String[] columnKeys,                                                                                    int[] mapSizes,                                                                                    Map map,                                                                                    long elapsedMillis){}
     @Override
     public void getGroupedColumnCollectionByQuery(BrokerCub broker, ReportQueryByCriteria query,                                                                                    int initialMapSize,                                                                                    Map map,                                                                                    long elapsedMillis){}
     @Override
     public void getMapByQuery(BrokerCub broker, Query query, String keyColumn,                                                                                int initialMapSize,                                                                                Map map,                                                                                long elapsedMillis){}
     @Override
     public void getNestedMapByQuery(BrokerCub broker, Query query, String outerKeyColumn,                                                                                    String innerKeyColumn,                                                                                    int initialOuterMapSize,                                                                                    int initialInnerMapSize,                                                                                    Map map,                                                                                    long elapsedMillis) {}
 
     @Override
     public void getNestedMapByQuery(BrokerCub broker, Query query, String[] columns,                                                                                int[] initialMapSizes,                                                                                Map map,                                                                                long elapsedMillis){}
     @Override
     public void getSelectSql(BrokerCub broker, Query query, String sql, long elapsedMillis) {}
     @Override
     public void getSubQueryCollectionByQuery(BrokerCub broker, SubQuery query, Collection c, long elapsedMillis){}
     @Override
     public void getSubQueryValueByQuery(BrokerCub broker, SubQuery query, Object value,                                                                                long elapsedMillis) {}
 
 
     /**
      * Lookups by OID change nothing and are ignored as well.
      */
     @Override
     public void getBeanByOid(BrokerCub broker, Class beanType,
     		                 String beanOid, X2BaseBean bean, long elapsedMillis) 
     { }
 
 
 }
