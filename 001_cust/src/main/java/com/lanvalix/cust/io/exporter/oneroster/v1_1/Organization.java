/*
 * Holds one organization record for the v1_1 orgs CSV export, with every value kept in the
 * inherited fieldMap and read or written through a static Field descriptor. TYPE supplies the
 * row's field list and its identifying field, and the setters pass the bean's strict-validation
 * flag to Field.put.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;

public class Organization extends OneRosterBean {

	
	
private static final long serialVersionUID = 1L;

	
		
	/**
	 * TYPE is declared before the Field constants because FIELD_PARENT_SOURCED_ID takes it as an
	 * argument, and Java initializes static fields in textual order.
	 */
	public static final OneRosterBeanType<Organization> TYPE = new OneRosterBeanType<Organization>(
			"oneroster.v1_1.csv.orgs"
	){
	
	
	@Override
	public LinkedHashMap<String,Field>getStandardFields(){  
		// Inherited sourcedId, status and dateLastModified come first, then this class's four
		// fields, returned in a LinkedHashMap, which keeps insertion order.
		return groupByName(
			FIELD_SOURCED_ID,
			FIELD_STATUS,
			FIELD_DATE_LAST_MODIFIED,
			Organization.FIELD_NAME,
			Organization.FIELD_TYPE,
			Organization.FIELD_IDENTIFIER,
			Organization.FIELD_PARENT_SOURCED_ID
		);
	}
	
	
	@Override
	public Field<String> getIdField(){
		
		return FIELD_SOURCED_ID;
	}
	
};

	

	
	public static final Field<String> FIELD_NAME = new Field<String>("name",true);
	public static final Field<OrgType> FIELD_TYPE = new Field<OrgType>("type",true,OrgType.values());
	public static final Field<String> FIELD_IDENTIFIER = new Field<String>("identifier");
	public static final Field<String> FIELD_PARENT_SOURCED_ID = new Field<String>("parentSourcedId",TYPE);
		


	
	/**
	 * Because strict validation is switched off here, setters called on a bean made this way pass
	 * false to Field.put.
	 */
	public Organization(){
		
		// Disable strict field validation
		setStrictFieldValidation(false);
	}
	public Organization(String uid){
		
		// This path does not call setStrictFieldValidation itself; the uid and false go to the
		// parent constructor.
		super(uid,false);
	}
	@Override
	public OneRosterBeanType getBeanType(){
		
		return TYPE;
	}
	public String getSourcedId(){
		
		return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
	}

	public String getName(){
		
		return FIELD_NAME.get(fieldMap);
	}
	public OrgType getType(){
		
		return FIELD_TYPE.get(fieldMap);
	}
	public String getIdentifier(){
		
		return FIELD_IDENTIFIER.get(fieldMap);
	}
	public String getParentSourcedId(){
		
		return FIELD_PARENT_SOURCED_ID.get(fieldMap);
	}
	
	public String setName(String newName){
		
		return FIELD_NAME.put(this, newName,isStrictFieldValidation());
	}
	
	public OrgType setType(OrgType newType){
		
		return FIELD_TYPE.put(this, newType,isStrictFieldValidation());
	}
	
	public String setIdentifier(String newIdentifier){
		
		return FIELD_IDENTIFIER.put(this, newIdentifier,isStrictFieldValidation());
	}
	
	public String setParentSourcedId(String newParentSourcedId){
		
		return FIELD_PARENT_SOURCED_ID.put(this,newParentSourcedId,isStrictFieldValidation());
	}
	public String setSourcedId(String newSourcedId){
		
		return OneRosterBeanType.FIELD_SOURCED_ID.put(this,newSourcedId,isStrictFieldValidation());
		
	}
}
