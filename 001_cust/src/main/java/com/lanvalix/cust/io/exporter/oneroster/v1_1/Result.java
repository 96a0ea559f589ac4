/*
 * Holds one result record for the v1_1 results CSV export, storing values in the inherited
 * fieldMap through static Field constants. TYPE gives the row's fields in order and names
 * sourcedId as the identity. Getters read through Field.get, and setters call Field.put with the
 * bean's strict-validation flag.
 */
package com.lanvalix.cust.io.exporter.oneroster.v1_1;

import com.lanvalix.cust.io.exporter.oneroster.Field;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBean;
import com.lanvalix.cust.io.exporter.oneroster.OneRosterBeanType;

import java.util.Date;
import java.util.LinkedHashMap;

public class Result extends OneRosterBean {
	
	
		
	/**
	 * Carries the key "oneroster.v1_1.csv.results"; inside the anonymous subclass, its standard
	 * fields are reached through the Result class name.
	 */
	public static final OneRosterBeanType<Enrollment> TYPE = new OneRosterBeanType<Enrollment>(
			"oneroster.v1_1.csv.results"
	){
	
	
	@Override
	public LinkedHashMap<String,Field>getStandardFields(){  
		// The three inherited fields lead, then lineItemSourcedId, studentSourcedId, scoreStatus,
		// score, scoreDate and comment, kept in that order by the LinkedHashMap.
		return groupByName(
			FIELD_SOURCED_ID,
			FIELD_STATUS,
			FIELD_DATE_LAST_MODIFIED,
			Result.FIELD_LINE_ITEM_SOURCED_ID,
			Result.FIELD_STUDENT_SOURCED_ID,
			Result.FIELD_SCORE_STATUS,
			Result.FIELD_SCORE,
			Result.FIELD_SCORE_DATE,
			Result.FIELD_COMMENT
		);
	}
	
	
	@Override
	public Field<String> getIdField(){
		
		return FIELD_SOURCED_ID;
	}
	
};

	

	
	
	/**
	 * Every field of this class except comment passes true as the second argument; comment alone
	 * passes false with an empty String array.
	 */
	public static final Field<String> FIELD_LINE_ITEM_SOURCED_ID = new Field<String>("lineItemSourcedId",true);
	
	public static final Field<String> FIELD_STUDENT_SOURCED_ID = new Field<String>("studentSourcedId",true);
	
	public static final Field<ScoreStatus> FIELD_SCORE_STATUS = new Field<ScoreStatus>("scoreStatus",true);
	
	/**
	 * Score uses a boxed Float, so setScore can accept null.
	 */
	public static final Field<Float> FIELD_SCORE = new Field<Float>("score",true);
	
	public static final Field<Date> FIELD_SCORE_DATE = new Field<Date>("scoreDate",true);
	
	public static final Field<String> FIELD_COMMENT = new Field<String>("comment",false,new String[0]);
	

	/**
	 * Strict validation is off for beans made here, so setters pass false to Field.put.
	 */
	public Result(){
		
		// Disable strict field validation
		setStrictFieldValidation(false);
	}
	public Result(String uid){
		
		// The uid and false go to the parent constructor; strict validation is not set here.
		super(uid,false);
	}
	@Override
	public OneRosterBeanType getBeanType(){
		
		return TYPE;
	}
	
	public String getSourcedId(){
		
		return OneRosterBeanType.FIELD_SOURCED_ID.get(fieldMap);
	}
	
	public String getLineItemSourcedId(){
		
		return FIELD_LINE_ITEM_SOURCED_ID.get(fieldMap);
	}
	
	public String getStudentSourcedId(){
		
		return FIELD_STUDENT_SOURCED_ID.get(fieldMap);
	}
	
	public ScoreStatus getScoreStatus(){
		
		return FIELD_SCORE_STATUS.get(fieldMap);
	}
	
	public Float getScore(){
		
		return FIELD_SCORE.get(fieldMap);
	}
	
	public Date getScoreDate(){
		
		return FIELD_SCORE_DATE.get(fieldMap);
	}
	
	public String getComment(){
		
		return FIELD_COMMENT.get(fieldMap);
	}
	
	public String setSourcedId(String newSourcedId){
		
		return OneRosterBeanType.FIELD_SOURCED_ID.put(this, newSourcedId,isStrictFieldValidation());
	}
	
	public String setLineItemSourcedId(String newLineItemSourcedId){
		
		return FIELD_LINE_ITEM_SOURCED_ID.put(this, newLineItemSourcedId,isStrictFieldValidation());
	}
	
	public String setStudentSourcedId(String newStudentSourcedId){
		
		return FIELD_STUDENT_SOURCED_ID.put(this, newStudentSourcedId,isStrictFieldValidation());
	}
	
	public ScoreStatus setScoreStatus(ScoreStatus newScoreStatus){
		
		return FIELD_SCORE_STATUS.put(this, newScoreStatus,isStrictFieldValidation());
	}
	
	public Float setScore(Float newScore){
		
		return FIELD_SCORE.put(this, newScore,isStrictFieldValidation());
	}
	
	public Date setScoreDate(Date newScoreDate){
		
		return FIELD_SCORE_DATE.put(this, newScoreDate,isStrictFieldValidation());
	}
	
	public String setComment(String newComment){
		
		return FIELD_COMMENT.put(this, newComment,isStrictFieldValidation());
	}
}
