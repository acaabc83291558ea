/*
 * Serializable session state; explore in RemoteTreeNodeSchema reads user, childUser and isMainUser
 * from it. returnValue starts at -1 and isMainUser at true.
 */
package com.zalnorix.ehome.schema;

import java.io.Serializable;

public class SessionSchema implements Serializable{
	
	public static final long serialVersionUID = 2518846720441423229L;
	
	public boolean isMainUser = true;
	public String user = null;
	public int userID = 0;
	public String childUser = null;
	public int childUserID = 0;
	public String password = null;
	public int totalCapacity = 0;
	public int enterpriseUserID = 0;
	public double availableDays = 0;
	public int returnValue = -1;
	
}
