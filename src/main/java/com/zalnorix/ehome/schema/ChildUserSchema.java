/*
 * Serializable account record for a child user, tied to a parent by ParentUserID; toString returns
 * only User.
 */
package com.zalnorix.ehome.schema;

import java.io.Serializable;

public class ChildUserSchema implements Serializable{
	
	public static final long serialVersionUID = 7198497458408656878L;
	
	public int ID = 0;
	public int ParentUserID = 0;
	public String User = "";
	public String Password = "";
	public String Email = "";
	public String NeedNotify = "0";	

    public String toString(){
		return User;
	}
}
