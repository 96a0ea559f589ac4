/* Stand-in for the host's DataDictionary: only the members the cust program calls, and the table
   descriptions the rest of the stand-in (bean paths, beans, broker) reads. */
package com.lanvalix.fsc.core.k12.business.dictionary;

import com.lanvalix.fsc.core.k12.beans.Address;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.FolderFile;
import com.lanvalix.fsc.core.k12.beans.ImportExportDefinition;
import com.lanvalix.fsc.core.k12.beans.JobResult;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.School;
import com.lanvalix.fsc.core.k12.beans.ToolSourceCode;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.UserToolDetail;
import com.lanvalix.fsc.core.k12.beans.UserToolLog;
import com.x2dev.sis.model.beans.RubricCriterion;
import com.x2dev.sis.model.beans.RubricRatingScale;
import com.x2dev.sis.model.beans.RubricRatingScalePoints;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data dictionary: the tables of the bean classes and their fields. Every table has the
 * field <code>oid</code> (its 14 character primary key); a foreign key field names the
 * relationship it leads through and the bean class it points to.
 */
public class DataDictionary implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Map<Class, String[]> TABLES = new LinkedHashMap<>();
    private static final Map<Class, List<DataDictionaryField>> FIELDS = new LinkedHashMap<>();
    private static final Map<PersistenceKey, DataDictionary> DICTIONARIES = new HashMap<>();

    static {
        table(Person.class, "PERSON", "PSN",
                "lastName PSN_NAME_LAST C 50",
                "firstName PSN_NAME_FIRST C 50",
                "middleName PSN_NAME_MIDDLE C 50",
                "dob PSN_DOB D 0",
                "email01 PSN_EMAIL_01 C 100",
                "genderCode PSN_GENDER_CODE C 10",
                "studentIndicator PSN_STUDENT_IND L 0",
                "staffIndicator PSN_STAFF_IND L 0",
                "hispanicLatinoIndicator PSN_HISPANIC_IND L 0",
                "physicalAddressOid PSN_ADR_OID_PHY C 14 physicalAddress", Address.class);
        table(Address.class, "ADDRESS", "ADR",
                "addressLine01 ADR_ADDRESS_LINE_01 C 60",
                "addressLine02 ADR_ADDRESS_LINE_02 C 60",
                "streetNumber ADR_STREET_NUMBER N 0",
                "streetPreDirection ADR_STREET_PRE_DIR C 10",
                "streetName ADR_STREET_NAME C 50",
                "streetType ADR_STREET_TYPE C 10",
                "streetPostDirection ADR_STREET_POST_DIR C 10");
        table(Organization.class, "ORGANIZATION", "ORG",
                "id ORG_ID C 10",
                "name ORG_NAME C 50");
        table(School.class, "SCHOOL", "SKL",
                "name SKL_SCHOOL_NAME C 50",
                "organization1Oid SKL_ORG_OID_1 C 14 organization1", Organization.class);
        table(User.class, "USER_INFO", "USR",
                "loginName USR_LOGIN_NAME C 32",
                "nameView USR_NAME_VIEW C 100",
                "personOid USR_PSN_OID C 14 person", Person.class,
                "organization1Oid USR_ORG_OID_1 C 14 organization1", Organization.class);
        table(FolderFile.class, "FOLDER_FILE", "FLD",
                "filename FLD_FILENAME C 100",
                "fileExtension FLD_FILE_EXTENSION C 10",
                "description FLD_DESCRIPTION C 100",
                "file FLD_FILE X 0",
                "creationDate FLD_CREATION_DATE D 0",
                "expireDate FLD_EXPIRE_DATE D 0",
                "uploadTimestamp FLD_UPLOAD_TIMESTAMP N 0",
                "publicIndicator FLD_PUBLIC_IND L 0",
                "ownerType FLD_OWNER_TYPE N 0",
                "ownerOid FLD_OWNER_OID C 14",
                "userCreatorOid FLD_USR_OID_CREATOR C 14 userCreator", User.class,
                "organization1Oid FLD_ORG_OID_1 C 14 organization1", Organization.class);
        table(ImportExportDefinition.class, "IMPORT_EXPORT_DEFINITION", "IED",
                "id IED_ID C 50",
                "name IED_NAME C 100",
                "definition IED_DEFINITION X 0",
                "fullInputDefinition IED_INPUT_DEFINITION X 0",
                "jarPluginPath IED_JAR_PLUGIN_PATH C 250",
                "disableAutoKill IED_DISABLE_AUTO_KILL L 0");
        table(JobResult.class, "JOB_RESULT", "JRS",
                "comments JRS_COMMENTS X 0");
        table(Report.class, "REPORT", "RPT",
                "id RPT_ID C 50",
                "name RPT_NAME C 100",
                "compiledFormat RPT_COMPILED_FORMAT X 0",
                "engineVersion RPT_ENGINE_VERSION C 10",
                "fullInputDefinition RPT_INPUT_DEFINITION X 0",
                "jarPluginPath RPT_JAR_PLUGIN_PATH C 250",
                "disableAutoKill RPT_DISABLE_AUTO_KILL L 0",
                "sourceCodeOid RPT_TSC_OID C 14 sourceCode", ToolSourceCode.class);
        table(ToolSourceCode.class, "TOOL_SOURCE_CODE", "TSC",
                "inputDefinition TSC_INPUT_DEFINITION X 0");
        table(UserToolLog.class, "USER_TOOL_LOG", "UTL",
                "title UTL_TITLE C 100",
                "logDetails UTL_LOG_DETAILS X 0");
        table(UserToolDetail.class, "USER_TOOL_DETAIL", "UTD",
                "message UTD_MESSAGE X 0",
                "timestamp UTD_TIMESTAMP N 0",
                "type UTD_TYPE C 50",
                "userToolLogOid UTD_UTL_OID C 14 userToolLog", UserToolLog.class);
        table(RubricCriterion.class, "RUBRIC_CRITERION", "RBC",
                "id RBC_ID C 10",
                "rubricDefinitionOid RBC_RBD_OID C 14");
        table(RubricRatingScale.class, "RUBRIC_RATING_SCALE", "RRS",
                "id RRS_ID C 10");
        table(RubricRatingScalePoints.class, "RUBRIC_RATING_SCALE_POINTS", "RSP",
                "points RSP_POINTS N 0",
                "rubricRatingScaleOid RSP_RRS_OID C 14 rubricRatingScale", RubricRatingScale.class);
    }

    /**
     * Describes one table: after the class, its database name and object prefix come the field
     * specifications "javaName DATABASE_NAME type length [relationship]", a foreign key spec being
     * followed by the class it points to.
     */
    private static void table(Class beanClass, String tableName, String prefix, Object... specs) {
        TABLES.put(beanClass, new String[] {tableName, prefix});
        List<DataDictionaryField> fields = new ArrayList<>();
        fields.add(new DataDictionaryField(beanClass, tableName, prefix, "oid", prefix + "_OID", "C", 14, null, null));
        for (int i = 0; i < specs.length; i++) {
            String[] words = ((String) specs[i]).split(" ");
            Class related = null;
            if (words.length > 4) {
                related = (Class) specs[++i];
            }
            fields.add(new DataDictionaryField(beanClass, tableName, prefix, words[0], words[1], words[2],
                    Integer.parseInt(words[3]), words.length > 4 ? words[4] : null, related));
        }
        FIELDS.put(beanClass, Collections.unmodifiableList(fields));
    }

    /**
     * Returns the dictionary of the district (the database) the key names.
     *
     * @param persistenceKey PersistenceKey
     * @return DataDictionary
     */
    public static synchronized DataDictionary getDistrictDictionary(PersistenceKey persistenceKey) {
        DataDictionary dictionary = DICTIONARIES.get(persistenceKey);
        if (dictionary == null) {
            dictionary = new DataDictionary(persistenceKey);
            DICTIONARIES.put(persistenceKey, dictionary);
        }
        return dictionary;
    }

    /**
     * Returns the class whose table holds beans of the given class (the class itself or the
     * nearest superclass that has a table), or null.
     *
     * @param beanClass Class
     * @return Class
     */
    public static Class getTableClass(Class beanClass) {
        for (Class c = beanClass; c != null; c = c.getSuperclass()) {
            if (TABLES.containsKey(c)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the classes of all tables.
     *
     * @return List&lt;Class&gt;
     */
    public static List<Class> getTableClasses() {
        return new ArrayList<>(TABLES.keySet());
    }

    /**
     * Returns the fields of the table of a bean class (none if it has no table).
     *
     * @param beanClass Class
     * @return List&lt;DataDictionaryField&gt;
     */
    public static List<DataDictionaryField> getTableFields(Class beanClass) {
        List<DataDictionaryField> fields = FIELDS.get(getTableClass(beanClass));
        return fields == null ? Collections.<DataDictionaryField>emptyList() : fields;
    }

    /**
     * Returns the field of a table by Java name, or null.
     *
     * @param beanClass Class
     * @param javaName String
     * @return DataDictionaryField
     */
    public static DataDictionaryField getTableField(Class beanClass, String javaName) {
        for (DataDictionaryField field : getTableFields(beanClass)) {
            if (field.getJavaName().equals(javaName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the foreign key field whose relationship has the given name, or null.
     *
     * @param beanClass Class
     * @param relationshipName String
     * @return DataDictionaryField
     */
    public static DataDictionaryField getRelationshipField(Class beanClass, String relationshipName) {
        for (DataDictionaryField field : getTableFields(beanClass)) {
            if (relationshipName.equals(field.getRelationshipName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the database name of a bean class's table, or null.
     *
     * @param beanClass Class
     * @return String
     */
    public static String getTableName(Class beanClass) {
        String[] table = TABLES.get(getTableClass(beanClass));
        return table == null ? null : table[0];
    }

    /**
     * Returns the object prefix (three letters, the start of every OID) of a bean class's table,
     * or null.
     *
     * @param beanClass Class
     * @return String
     */
    public static String getTablePrefix(Class beanClass) {
        String[] table = TABLES.get(getTableClass(beanClass));
        return table == null ? null : table[1];
    }

    private final PersistenceKey m_persistenceKey;

    private DataDictionary(PersistenceKey persistenceKey) {
        m_persistenceKey = persistenceKey;
    }

    /**
     * Iterates over the fields of all tables.
     *
     * @return Iterator&lt;DataDictionaryField&gt;
     */
    public Iterator<DataDictionaryField> getFieldIterator() {
        List<DataDictionaryField> all = new ArrayList<>();
        for (List<DataDictionaryField> fields : FIELDS.values()) {
            all.addAll(fields);
        }
        return Collections.unmodifiableList(all).iterator();
    }

    /**
     * Returns the fields of the table of a bean class, named by its full class name (none when
     * the class is unknown or has no table).
     *
     * @param beanClassName String
     * @return List&lt;DataDictionaryField&gt;
     */
    public List<DataDictionaryField> getFieldsForContext(String beanClassName) {
        try {
            return getTableFields(Class.forName(beanClassName));
        } catch (ClassNotFoundException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the key of the district this dictionary describes.
     *
     * @return PersistenceKey
     */
    public PersistenceKey getPersistenceKey() {
        return m_persistenceKey;
    }
}
