package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A <em>oneroster v1.1</em> bean for the "users" file.
 *
 */
public class User extends OneRosterBean {

    /**
     * Definition of fields for "users" file.
     */
    public static final OneRosterBeanType<User> TYPE = new OneRosterBeanType<User>("oneroster.v1_1.csv.users") {
        @Override
        public LinkedHashMap<String, Field> getStandardFields() {
            return groupByName(FIELD_SOURCED_ID, FIELD_STATUS, FIELD_DATE_LAST_MODIFIED, FIELD_ENABLED_USER,
                    FIELD_ORG_SOURCED_IDS,
                    FIELD_ROLE,
                    FIELD_USERNAME, FIELD_USER_IDS, FIELD_GIVEN_NAME, FIELD_FAMILY_NAME, FIELD_MIDDLE_NAME,
                    FIELD_IDENTIFIER, FIELD_EMAIL, FIELD_SMS, FIELD_PHONE, FIELD_AGENT_SOURCED_IDS, FIELD_GRADES,
                    FIELD_PASSWORD);
        }

        @Override
        public Field<String> getIdField() {
            return FIELD_SOURCED_ID;
        }
    };

    private static final long serialVersionUID = 1L;

    /**
     * User is enabled for data access.
     */
    public static final Field<Boolean> FIELD_ENABLED_USER = new Field<Boolean>("enabledUser", true, null);

    /**
     * list of IDs for organizations that the user is associated with.
     */
    public static final Field<List<String>> FIELD_ORG_SOURCED_IDS = new Field<List<String>>("orgSourcedIds",
            Organization.TYPE, true, new List[0]);

    /**
     * One value from the list of Role Types.
     */
    public static final Field<RoleType> FIELD_ROLE = new Field<RoleType>("role", true, RoleType.values());

    /**
     * Unique identifier for user on the local system of the granting authority.
     */
    public static final Field<String> FIELD_USERNAME = new Field<String>("username", true, new String[0]);
    /**
     * Unique identifiers for the user on internal systems.
     */
    public static final Field<List<String>> FIELD_USER_IDS = new Field<List<String>>("userIds");
    /**
     * First name.
     */
    public static final Field<String> FIELD_GIVEN_NAME = new Field<String>("givenName", true, new String[0]);
    /**
     * Last name.
     */
    public static final Field<String> FIELD_FAMILY_NAME = new Field<String>("familyName", true, new String[0]);
    /**
     * Middle name.
     */
    public static final Field<String> FIELD_MIDDLE_NAME = new Field<String>("middleName", false, new String[0]);
    /**
     * Identifier of the user.
     */
    public static final Field<String> FIELD_IDENTIFIER = new Field<String>("identifier");
    /**
     * Email address.
     */
    public static final Field<String> FIELD_EMAIL = new Field<String>("email");
    /**
     * SMS address.
     */
    public static final Field<String> FIELD_SMS = new Field<String>("sms");
    /**
     * Phone number.
     */
    public static final Field<String> FIELD_PHONE = new Field<String>("phone");
    /**
     * list of sourcedids for agent users to this user.
     */
    public static final Field<List<String>> FIELD_AGENT_SOURCED_IDS = new Field<List<String>>("agentSourcedIds", TYPE);
    /**
     * list of grades for students.
     */
    public static final Field<List<GradeLevel>> FIELD_GRADES =
            new Field<List<GradeLevel>>("grades", false, new List[0]);

    /**
     * The user's password.
     */
    public static final Field<String> FIELD_PASSWORD = new Field<String>("password", false, new String[0]);

    /**
     * Create a blank record, usually in prep for reading a field set.
     *
     */
    public User() {
        super();
        setStrictFieldValidation(false);
    }

    /**
     * Create.
     *
     * @param sourcedId String
     */
    public User(String sourcedId) {
        super(sourcedId, false);
    }

    /**
     * Get bean type.
     *
     * @return the beanType
     */
    @Override
    public OneRosterBeanType getBeanType() {
        return TYPE;
    }

    /**
     * Gets the ID of the user.
     *
     * @return the sourcedId of the user.
     */
    public String getSourcedId() {
        return OneRosterBeanType.FIELD_SOURCED_ID.get(this.fieldMap);

    }

    /**
     * Gets the IDs of the user's organizations.
     *
     * @return the organization sourcedIds of the user.
     */
    public List<String> getOrgSourcedIds() {
        return FIELD_ORG_SOURCED_IDS.get(this.fieldMap);

    }

    /**
     * Gets the User Password.
     *
     * @return the Password of the user.
     */
    public String getPassword() {
        return FIELD_PASSWORD.get(this.fieldMap);

    }

    /**
     * Gets the User Role.
     *
     * @return the role Type of the user.
     */
    public RoleType getRole() {
        return FIELD_ROLE.get(this.fieldMap);

    }

    /**
     * Gets the User Username.
     *
     * @return the Username of the user.
     */
    public String getUsername() {
        return FIELD_USERNAME.get(this.fieldMap);

    }

    /**
     * Gets the Unique User IDs.
     *
     * @return the User IDs of the user.
     */
    public List<String> getUserIds() {
        return FIELD_USER_IDS.get(this.fieldMap);

    }

    /**
     * Gets the User given name.
     *
     * @return the given name of the user.
     */
    public String getGivenName() {
        return FIELD_GIVEN_NAME.get(this.fieldMap);

    }

    /**
     * Gets the User's Grade Levels.
     *
     * @return the User's Grades.
     */
    public List<GradeLevel> getGrades() {
        return FIELD_GRADES.get(this.fieldMap);

    }

    /**
     * Gets the User family name.
     *
     * @return the family name of the user.
     */
    public String getFamilyName() {
        return FIELD_FAMILY_NAME.get(this.fieldMap);

    }

    /**
     * Gets the User identifier.
     *
     * @return the identifier of the user.
     */
    public String getIdentifier() {
        return FIELD_IDENTIFIER.get(this.fieldMap);

    }

    /**
     * Gets the User middle name.
     *
     * @return the middle name of the user.
     */
    public String getMiddleName() {
        return FIELD_MIDDLE_NAME.get(this.fieldMap);

    }

    /**
     * Gets the User email.
     *
     * @return the email.
     */
    public String getEmail() {
        return FIELD_EMAIL.get(this.fieldMap);

    }

    /**
     * Gets the User enabled user flag.
     *
     * @return the enabledUser.
     */
    public Boolean getEnabledUser() {
        return FIELD_ENABLED_USER.get(this.fieldMap);

    }

    /**
     * Gets the User sms address.
     *
     * @return the sms address.
     */
    public String getSms() {
        return FIELD_SMS.get(this.fieldMap);

    }

    /**
     * Gets the User phone.
     *
     * @return the phone.
     */
    public String getPhone() {
        return FIELD_PHONE.get(this.fieldMap);

    }

    /**
     * Gets the Agent SourcedIds.
     *
     * @return the Agent SourcedIds.
     */
    public List<String> getAgents() {
        return FIELD_AGENT_SOURCED_IDS.get(this.fieldMap);

    }

    /**
     * Sets the Organizations SourcedIds.
     *
     * @param newSourcedIds List<String>
     * @return previous organization SourcedIds.
     */
    public List<String> setOrgSourcedIds(List<String> newSourcedIds) {
        return FIELD_ORG_SOURCED_IDS.put(this, newSourcedIds, isStrictFieldValidation());

    }

    /**
     * Sets the Users Password.
     *
     * @param newPassword String
     * @return previous Password.
     */
    public String setPassword(String newPassword) {
        return FIELD_PASSWORD.put(this, newPassword, isStrictFieldValidation());

    }

    /**
     * Sets the Users Role.
     *
     * @param newRole RoleType
     * @return previous Role.
     */
    public RoleType setRole(RoleType newRole) {
        return FIELD_ROLE.put(this, newRole, isStrictFieldValidation());

    }

    /**
     * Sets the Users Username.
     *
     * @param newUsername String
     * @return previous username.
     */
    public String setUsername(String newUsername) {
        return FIELD_USERNAME.put(this, newUsername, isStrictFieldValidation());

    }

    /**
     * Sets List of the System Unique User IDs.
     *
     * @param newUserIds List<String>
     * @return List<String>
     */
    public List<String> setUserId(List<String> newUserIds) {
        return FIELD_USER_IDS.put(this, newUserIds, isStrictFieldValidation());

    }

    /**
     * Sets the Users Given Name.
     *
     * @param newGivenName String
     * @return String
     */
    public String setGivenName(String newGivenName) {
        return FIELD_GIVEN_NAME.put(this, newGivenName, isStrictFieldValidation());
    }


    /**
     * Sets User Grade List.
     *
     * @param newGradesList List<GradeLevel>
     * @return List<GradeLevel>
     */
    public List<GradeLevel> setGrades(List<GradeLevel> newGradesList) {
        return FIELD_GRADES.put(this, newGradesList, isStrictFieldValidation());

    }

    /**
     * Sets the User Family Name.
     *
     * @param newFamilyName String
     * @return String
     */
    public String setFamilyName(String newFamilyName) {
        return FIELD_FAMILY_NAME.put(this, newFamilyName, isStrictFieldValidation());
    }

    /**
     * Sets the User identifier.
     *
     * @param newIdentifier String
     * @return String
     */
    public String setIdentifier(String newIdentifier) {
        return FIELD_IDENTIFIER.put(this, newIdentifier, isStrictFieldValidation());
    }

    /**
     * Sets the User Middle Name.
     *
     * @param newMiddleName String
     * @return String
     */
    public String setMiddleName(String newMiddleName) {
        return FIELD_MIDDLE_NAME.put(this, newMiddleName, isStrictFieldValidation());
    }

    /**
     * Sets the User email address.
     *
     * @param newEmail String
     * @return String
     */
    public String setEmail(String newEmail) {
        return FIELD_EMAIL.put(this, newEmail, isStrictFieldValidation());
    }

    /**
     * Sets the User enabled user state.
     *
     * @param enabledUser Boolean
     * @return Boolean
     */
    public Boolean setEnabledUser(Boolean enabledUser) {
        return FIELD_ENABLED_USER.put(this, enabledUser, isStrictFieldValidation());
    }

    /**
     * Sets the User sms address.
     *
     * @param newSms String
     * @return String
     */
    public String setSms(String newSms) {
        return FIELD_SMS.put(this, newSms, isStrictFieldValidation());
    }

    /**
     * Sets the User phone.
     *
     * @param newPhone String
     * @return String
     */
    public String setPhone(String newPhone) {
        return FIELD_PHONE.put(this, newPhone, isStrictFieldValidation());
    }

    /**
     * Sets the list of sourcedids for agent users to this user.
     *
     * @param newAgents List<String>
     * @return List<String>
     */
    public List<String> setAgents(List<String> newAgents) {
        return FIELD_AGENT_SOURCED_IDS.put(this, newAgents, isStrictFieldValidation());
    }

    /**
     * Sets the SourcedId of the User.
     *
     * @param newSourcedId String
     * @return String sourcedId
     */
    public String setSourcedId(String newSourcedId) {
        return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId, isStrictFieldValidation());

    }
}
