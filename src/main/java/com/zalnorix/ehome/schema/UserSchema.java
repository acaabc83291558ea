/*
 * Serializable account record whose public fields each start as an empty string or zero, so no
 * field is null unless assigned. toString returns only User, so Swing lists or trees showing this
 * object display that field.
 */
package com.zalnorix.ehome.schema;

import java.io.Serializable;

public class UserSchema implements Serializable{
	
	public static final long serialVersionUID = 4667625101665238082L;
	
	public int ID = 0;
	public String User = "";
	public int EnterpriseUserID = 0;
	public String Password = "";
	public String Email = "";
	public String Name = "";
	public String WorkPhone = "";
	public String Mobile = "";
	public String HomePhone = "";
	public String Address = "";
	public String Postcode = "";
	public String Company = "";
	public String JobTitle = "";	    
	public String PasswordQuestion = "";
	public String PasswordAnswer = "";
	public String RegistrationDate = "";	
	public String ExpiredDate = "";	
	public int Capacity = 0;	
	public String Memo = "";
    public String toString(){
		return User;
	}
}
