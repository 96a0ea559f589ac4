/*
 * Holds one user record for the v1_1 users CSV export: all values live in the inherited fieldMap,
 * and each getter or setter goes through a static Field constant. TYPE lists eighteen columns,
 * with sourcedId as the identity. Two list fields carry a bean type: orgSourcedIds points at
 * Organization.TYPE and agentSourcedIds at this class's own TYPE. Setters pass this bean, the
 * value and isStrictFieldValidation() to Field.put and return its result, so strictness follows
 * the constructor used.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

public class User extends OneRosterBean {


	private static final long serialVersionUID = 1L;
	/**
	 * TYPE comes before the Field constants because FIELD_AGENT_SOURCED_IDS takes it as an
	 * argument, and static fields initialize in textual order.
	 */
	public static final OneRosterBeanType<User> TYPE = new OneRosterBeanType<User>(
			"oneroster.v1_1.csv.users"
	){
	
	
	@Override
	public LinkedHashMap<String,Field>getStandardFields(){  
		// Inherited sourcedId, status and dateLastModified lead, followed by the fifteen user
		// fields in the order the LinkedHashMap keeps.
		return groupByName(
			FIELD_SOURCED_ID,
			FIELD_STATUS,
			FIELD_DATE_LAST_MODIFIED,
			User.FIELD_ENABLED_USER,
			User.FIELD_ORG_SOURCED_IDS,
			User.FIELD_ROLE,
			User.FIELD_USERNAME,
			User.FIELD_USER_IDS,
			User.FIELD_GIVEN_NAME,
			User.FIELD_FAMILY_NAME,
			User.FIELD_MIDDLE_NAME,
			User.FIELD_IDENTIFIER,
			User.FIELD_EMAIL,
			User.FIELD_SMS,
			User.FIELD_PHONE,
			User.FIELD_AGENT_SOURCED_IDS,
			User.FIELD_GRADES,
			User.FIELD_PASSWORD
		);
	}
	
	
	@Override
	public Field<String> getIdField(){
		
		return FIELD_SOURCED_ID;
	}
	
};

	/**
	 * The cast types the null as Boolean[] so that it matches the array parameter of the
	 * three-argument constructor.
	 */
	public static final Field<Boolean> FIELD_ENABLED_USER = new Field<Boolean>("enabledUser",true,(Boolean[]) null);
	/**
	 * Takes Organization.TYPE, tying the listed ids to the organization bean type; a raw List[0]
	 * is used because generic arrays cannot be created.
	 */
	public static final Field<List<String>> FIELD_ORG_SOURCED_IDS = new Field<List<String>>("orgSourcedIds",Organization.TYPE,true,new List[0]);
	/**
	 * The role's allowed values are RoleType.values(), the same form Organization uses for its
	 * type field.
	 */
	public static final Field<RoleType> FIELD_ROLE = new Field<RoleType>("role",true,RoleType.values());
	public static final Field<String> FIELD_USERNAME = new Field<String>("username",true);
	/**
	 * Built from the name alone, like identifier, email, sms and phone below.
	 */
	public static final Field<List<String>> FIELD_USER_IDS = new Field<List<String>>("userIds");
	public static final Field<String> FIELD_GIVEN_NAME = new Field<String>("givenName",true);
	public static final Field<String> FIELD_FAMILY_NAME = new Field<String>("familyName",true);
	
	
	
	public static final Field<String> FIELD_MIDDLE_NAME = new Field<String>("middleName",false,new String[0]);
	
	public static final Field<String> FIELD_IDENTIFIER = new Field<String>("identifier");
	public static final Field<String> FIELD_EMAIL = new Field<String>("email");
	public static final Field<String> FIELD_SMS = new Field<String>("sms");
	public static final Field<String> FIELD_PHONE = new Field<String>("phone");
	
	/**
	 * Refers back to User's own TYPE, so the agent ids are tied to the User bean type.
	 */
	public static final Field<List<String>> FIELD_AGENT_SOURCED_IDS = new Field<List<String>>("agentSourcedIds",TYPE);
	public static final Field<List<GradeLevel>> FIELD_GRADES = new Field<List<GradeLevel>>("grades",false,new List[0]);
	public static final Field<String> FIELD_PASSWORD = new Field<String>("password",false,new String[0]);
	
	
	public User(String uid){
		
		// Passes the uid and false to the parent constructor; unlike the no-argument constructor,
		// it does not call setStrictFieldValidation.
		super(uid,false);
	}
	
	/**
	 * Turns strict validation off, so setters on beans made this way pass false to Field.put.
	 */
	public User(){
		// Disable strict field validation
		setStrictFieldValidation(false);
	}
	@Override
	public OneRosterBeanType getBeanType(){
		return TYPE;
	}
	
	public String getSourcedId() {
		return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
	}
	
	public List<String> getOrgSourcedIds(){
		
		return FIELD_ORG_SOURCED_IDS.get(fieldMap);
	}
	public String getPassword(){
		
		return FIELD_PASSWORD.get(fieldMap);
	}
	
	public RoleType getRole(){
		
		return FIELD_ROLE.get(fieldMap);
	}
	
	public String getUsername(){
		
		return FIELD_USERNAME.get(fieldMap);
	}
	
	public List<String> getUserIds(){
		
		return FIELD_USER_IDS.get(fieldMap);
	}
	public String getGivenName(){
		
		return FIELD_GIVEN_NAME.get(fieldMap);
	}
	
	public List<GradeLevel> getGrades(){
		
		return FIELD_GRADES.get(fieldMap);
	}
	
	public String getFamilyName(){
		
		return FIELD_FAMILY_NAME.get(fieldMap);
	}
	
	public String getIdentifier(){
		
		return FIELD_IDENTIFIER.get(fieldMap);
	}
	
	public String getMiddleName(){
		
		return FIELD_MIDDLE_NAME.get(fieldMap);
	}
	
	public String getEmail(){
		
		return FIELD_EMAIL.get(fieldMap);
	}
	public Boolean getEnabledUser(){
		
		return FIELD_ENABLED_USER.get(fieldMap);
	}
	
	public String getSms(){
		
		return FIELD_SMS.get(fieldMap);
	}
	public String getPhone(){
		
		return FIELD_PHONE.get(fieldMap);
	}
	
	/**
	 * Reads the agentSourcedIds field; setAgents writes the same field.
	 */
	public List<String> getAgents(){
		
		return FIELD_AGENT_SOURCED_IDS.get(fieldMap);
	}
	
	
	public List<String> setOrgSourcedIds(
			List<String> newSourcedIds) { 
		return FIELD_ORG_SOURCED_IDS.put(this, newSourcedIds,isStrictFieldValidation());
	}
	
	
	public String setPassword( String newPassword){
		return FIELD_PASSWORD.put(this, newPassword,isStrictFieldValidation());
	}
	
	public RoleType setRole(RoleType newRole){
		
		return FIELD_ROLE.put(this, newRole,isStrictFieldValidation());
	}
	
	
	public String setUsername(String newUsername) {
		
		return FIELD_USERNAME.put(this, newUsername,isStrictFieldValidation());
	}
	
	/**
	 * Writes the userIds list that getUserIds reads.
	 */
	public List<String> setUserId(List<String> newUserIds){
		
		
		return FIELD_USER_IDS.put(this, newUserIds,isStrictFieldValidation());
	}
	public String setGivenName(String newGivenName){
		
		return FIELD_GIVEN_NAME.put(this, newGivenName,isStrictFieldValidation());
	}
	
	public List<GradeLevel> setGrades(List<GradeLevel> newGradesList){
		
		return FIELD_GRADES.put(this, newGradesList,isStrictFieldValidation());
	}
	
	public String setFamilyName(String newFamilyName){
		
		return FIELD_FAMILY_NAME.put(this, newFamilyName,isStrictFieldValidation());
	}
	
	public String setIdentifier(String newIdentifier){
		
		return FIELD_IDENTIFIER.put(this, newIdentifier,isStrictFieldValidation());
	}
	
	public String setMiddleName(String newMiddleName){
		
		return FIELD_MIDDLE_NAME.put(this, newMiddleName,isStrictFieldValidation());
	}
	
	public String setEmail(String newEmail){
		
		return FIELD_EMAIL.put(this, newEmail,isStrictFieldValidation());
	}
	
	public Boolean setEnabledUser(Boolean enabledUser){
		
		return FIELD_ENABLED_USER.put(this, enabledUser,isStrictFieldValidation());
	}
	
	public String setSms(String newSms){
		
		return FIELD_SMS.put(this, newSms,isStrictFieldValidation());
	}
	
	public String setPhone(String newPhone){
		
		return FIELD_PHONE.put(this, newPhone,isStrictFieldValidation());
	}
	
	public List<String> setAgents(List<String> newAgents){
		
		return FIELD_AGENT_SOURCED_IDS.put(this, newAgents,isStrictFieldValidation());
	}
	
	/**
	 * Writes the inherited sourcedId, which getIdField names as the row identity.
	 */
	public String setSourcedId(String newSourcedId){

		return OneRosterBeanType.FIELD_SOURCED_ID.put(this,newSourcedId,isStrictFieldValidation());
		
	}
}
