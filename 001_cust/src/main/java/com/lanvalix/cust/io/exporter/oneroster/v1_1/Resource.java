/*
 * Holds one resource record for the v1_1 resources CSV export; values sit in the inherited
 * fieldMap, and each getter or setter goes through its static Field constant. TYPE lists the row's
 * fields and names sourcedId as the identity field. The setters hand this bean, the value and the
 * strict-validation flag to Field.put and return what put returns.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.LinkedHashMap;
import java.util.List;

public class Resource extends OneRosterBean{
	
	
private static final long serialVersionUID = 1L;

	
	public static final OneRosterBeanType<Resource> TYPE = new OneRosterBeanType<Resource>(
			"oneroster.v1_1.csv.resources"
	){
	
	
	@Override
	public LinkedHashMap<String,Field>getStandardFields(){  
		// The order is the inherited sourcedId, status and dateLastModified, then
		// vendorResourceId, title, roles, importance, vendorId and applicationId, which the
		// LinkedHashMap preserves.
		return groupByName(
			FIELD_SOURCED_ID,
			FIELD_STATUS,
			FIELD_DATE_LAST_MODIFIED,
			Resource.FIELD_VENDOR_RESOURCE_ID,
			Resource.FIELD_TITLE,
			Resource.FIELD_ROLES,
			Resource.FIELD_IMPORTANCE,
			Resource.FIELD_VENDOR_ID,
			Resource.FIELD_APPLICATION_ID
		);
	}
	
	
	@Override
	public Field<String> getIdField(){
		
		return FIELD_SOURCED_ID;
	}
	
};

	

	
	
	/**
	 * Only vendorResourceId is built with true as the second argument; every other field of this
	 * class passes false with an empty array of its value type.
	 */
	public static final Field<String> FIELD_VENDOR_RESOURCE_ID = new Field<String>("vendorResourceId",true);
	
	public static final Field<String> FIELD_TITLE = new Field<String>("title",false,new String[0]);
	
	/**
	 * Java forbids creating an array of List<RoleType>, so a raw new List[0] is passed as the
	 * empty array argument.
	 */
	public static final Field<List<RoleType>> FIELD_ROLES = new Field<List<RoleType>>("roles",false,new List[0]);
	
	public static final Field<Importance> FIELD_IMPORTANCE = new Field<Importance>("importance",false,new Importance[0]);
	
	public static final Field<String> FIELD_VENDOR_ID = new Field<String>("vendorId",false,new String[0]);
	
	public static final Field<String> FIELD_APPLICATION_ID = new Field<String>("applicationId",false,new String[0]);
	

	/**
	 * With strict validation off, setters on a bean built this way pass false to Field.put.
	 */
	public Resource(){
		
		// Disable strict field validation
		setStrictFieldValidation(false);
	}
	public Resource(String uid){
		
		// Passes the uid and false to the parent constructor without calling
		// setStrictFieldValidation.
		super(uid,false);
	}
	@Override
	public OneRosterBeanType getBeanType(){
		
		return TYPE;
	}
	
	public String getSourcedId(){
		
		return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
	}
	
	public String getTitle(){
		
		return FIELD_TITLE.get(fieldMap);
	}
	
	public String getVendorResourceId(){
		
		return FIELD_VENDOR_RESOURCE_ID.get(fieldMap);
	}
	
	public List<RoleType> getRoles(){
		
		return FIELD_ROLES.get(fieldMap);
	}
	
	public Importance getImportance(){
		
		return FIELD_IMPORTANCE.get(fieldMap);
	}
	
	public String getVendorId(){
		
		return FIELD_VENDOR_ID.get(fieldMap);
	}
	
	public String getApplicationId(){
		
		return FIELD_APPLICATION_ID.get(fieldMap);
	}
	
	public String setVendorResourceId(String newVendorResourceId){
		
		return FIELD_VENDOR_RESOURCE_ID.put(this, newVendorResourceId,isStrictFieldValidation());
	}
	
	public List<RoleType> setRoles(List<RoleType> newRoles){
		
		return FIELD_ROLES.put(this, newRoles,isStrictFieldValidation());
	}
	
	public Importance setImportance(Importance newImportance){
		
		return FIELD_IMPORTANCE.put(this, newImportance,isStrictFieldValidation());
	}
	
	public String setVendorId(String newVendorId){
		
		return FIELD_VENDOR_ID.put(this, newVendorId,isStrictFieldValidation());
	}
	
	public String setApplicationId(String newApplicationId){
		
		return FIELD_APPLICATION_ID.put(this, newApplicationId,isStrictFieldValidation());
	}
	
	public String setTitle(String newTitle){
		
		return FIELD_TITLE.put(this, newTitle,isStrictFieldValidation());
	}
	
	
	/**
	 * Writes the inherited sourcedId field, the one getIdField reports as this row's identity.
	 */
	public String setSourcedId(String newSourcedId){
		
		return OneRosterBeanType.FIELD_SOURCED_ID.put(this,newSourcedId,isStrictFieldValidation());
		
	}
}
