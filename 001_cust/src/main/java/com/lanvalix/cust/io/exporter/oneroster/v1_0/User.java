/*
 * Defines the user record of the export as a OneRosterBean whose fourteen columns are listed by
 * the anonymous TYPE, with the sourced id as key. Values are stored in the inherited fieldMap.
 * Typed getters read them, and setters pass them to Field.put together with this bean and the
 * strict-validation flag given at construction. Two fields hold lists of ids instead of single
 * strings. orgSourcedIds references Organization.TYPE, and agents references this class's own
 * TYPE, so one user can name other users.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_0;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

public class User extends OneRosterBean
    {

    private static final long serialVersionUID = 1L;

    /**
     * getStandardFields runs only when it is invoked, after all static fields below have been
     * assigned, so it can refer to them.
     */
    public static final OneRosterBeanType<User> TYPE = new OneRosterBeanType<User>("oneroster.v0.csv.users")
    {

        @Override
        public LinkedHashMap<String, Field> getStandardFields()
        {
            // @formatter:off
            return groupByName(FIELD_SOURCED_ID, FIELD_STATUS,
                FIELD_DATE_LAST_MODIFIED,
                FIELD_ORG_SOURCED_IDS,
                FIELD_ROLE, FIELD_USERNAME, FIELD_USER_ID, FIELD_GIVEN_NAME,
                    FIELD_FAMILY_NAME, 
                FIELD_IDENTIFIER, FIELD_EMAIL, FIELD_SMS, FIELD_PHONE,
                    FIELD_AGENTS);
            // @formatter:on
        }

        @Override
        public Field<String> getIdField()
        {
            return FIELD_SOURCED_ID;
        }

    };

    /**
     * This is a List of ids, so a user can belong to several organizations. Enrollment, by
     * contrast, holds a single school id.
     */
    public static final Field<List<String>> FIELD_ORG_SOURCED_IDS = new Field<List<String>>("orgSourcedIds", Organization.TYPE,
        true);
    /**
     * The role strings match those in Enrollment.FIELD_ROLE but start with teacher instead of
     * student.
     */
    public static final Field<String> FIELD_ROLE = new Field<String>("role", true, "teacher", "student", "parent", "guardian",
        "relative", "aide", "administrator");

    /**
     * username, givenName and familyName pass the true flag. userId and the contact fields below
     * pass only a name.
     */
    public static final Field<String> FIELD_USERNAME = new Field<String>("username", true);
    public static final Field<String> FIELD_USER_ID = new Field<String>("userId");

    public static final Field<String> FIELD_GIVEN_NAME = new Field<String>("givenName", true);
    public static final Field<String> FIELD_FAMILY_NAME = new Field<String>("familyName", true);

    public static final Field<String> FIELD_IDENTIFIER = new Field<String>("identifier");
    public static final Field<String> FIELD_EMAIL = new Field<String>("email");
    public static final Field<String> FIELD_SMS = new Field<String>("sms");
    public static final Field<String> FIELD_PHONE = new Field<String>("phone");

    /**
     * Static fields are initialized in textual order, so TYPE must stay declared above this line.
     * Otherwise this field would be built with a null referenced type.
     */
    public static final Field<List<String>> FIELD_AGENTS = new Field<List<String>>("agents", TYPE);

    /**
     * The parameter is named sourcedId where Enrollment and Organization say uid, but it goes to
     * the same base constructor.
     */
    public User(String sourcedId, boolean strictFieldValidation)
    {
        super(sourcedId, strictFieldValidation);
    }

    public User()
    {

    }

    @Override
    public OneRosterBeanType getBeanType()
    {
        return TYPE;
    }

    /**
     * Reads the shared OneRosterBeanType.FIELD_SOURCED_ID descriptor, the one getIdField returns,
     * not a field declared in User.
     */
    public String getSourcedId()
    {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
    }

    /**
     * The result has whatever List was last stored through setOrgSourcedIds or the base class. It
     * is null when nothing was stored, if Field.get returns null for a missing key.
     */
    public List<String> getOrgSourcedIds()
    {
        return FIELD_ORG_SOURCED_IDS.get(fieldMap);
    }

    public String getRole()
    {
        return FIELD_ROLE.get(fieldMap);
    }

    public String getUsername()
    {
        return FIELD_USERNAME.get(fieldMap);
    }

    public String getUserId()
    {
        return FIELD_USER_ID.get(fieldMap);
    }

    public String getGivenName()
    {
        return FIELD_GIVEN_NAME.get(fieldMap);
    }

    public String getFamilyName()
    {
        return FIELD_FAMILY_NAME.get(fieldMap);
    }

    public String getIdentifier()
    {
        return FIELD_IDENTIFIER.get(fieldMap);
    }

    public String getEmail()
    {
        return FIELD_EMAIL.get(fieldMap);
    }

    public String getSms()
    {
        return FIELD_SMS.get(fieldMap);
    }

    public String getPhone()
    {
        return FIELD_PHONE.get(fieldMap);
    }

    public List<String> getAgents()
    {
        return FIELD_AGENTS.get(fieldMap);
    }

    /**
     * Takes the whole list in one call. There is no method here that adds a single organization
     * id.
     */
    public List<String> setOrgSourcedIds(List<String> newSourcedIds)
    {
        return FIELD_ORG_SOURCED_IDS.put(this, newSourcedIds, isStrictFieldValidation());
    }

    public String setRole(String newRole)
    {
        return FIELD_ROLE.put(this, newRole, isStrictFieldValidation());
    }

    public String setUsername(String newUsername)
    {
        return FIELD_USERNAME.put(this, newUsername, isStrictFieldValidation());
    }

    public String setUserId(String newUserId)
    {
        return FIELD_USER_ID.put(this, newUserId, isStrictFieldValidation());
    }

    public String setGivenName(String newGivenName)
    {
        return FIELD_GIVEN_NAME.put(this, newGivenName, isStrictFieldValidation());
    }

    public String setFamilyName(String newFamilyName)
    {
        return FIELD_FAMILY_NAME.put(this, newFamilyName, isStrictFieldValidation());
    }

    public String setIdentifier(String newIdentifier)
    {
        return FIELD_IDENTIFIER.put(this, newIdentifier, isStrictFieldValidation());
    }

    public String setEmail(String newEmail)
    {
        return FIELD_EMAIL.put(this, newEmail, isStrictFieldValidation());
    }

    public String setSms(String newSms)
    {
        return FIELD_SMS.put(this, newSms, isStrictFieldValidation());
    }

    public String setPhone(String newPhone)
    {
        return FIELD_PHONE.put(this, newPhone, isStrictFieldValidation());
    }

    /**
     * Each entry is meant to be the sourced id of another User, matching the User.TYPE reference
     * on FIELD_AGENTS.
     */
    public List<String> setAgents(List<String> newAgents)
    {
        return FIELD_AGENTS.put(this, newAgents, isStrictFieldValidation());
    }

    /**
     * Writes the record key. This is the same descriptor that getSourcedId reads and
     * TYPE.getIdField returns.
     */
    public String setSourcedId(String newSourcedId)
    {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());
    }

}
