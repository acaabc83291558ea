/*
 * Serializable record tying a Folder path and Previlege string to a parent and a child user ID.
 */
package com.zalnorix.ehome.schema;

import java.io.Serializable;

public class EntShareFolderSchema implements Serializable{
	
	public static final long serialVersionUID = -8725643279232682287L;
	
	public int ID = 0;
	public int ParentUserID = 0;
	public int ChildUserID = 0;
	public String Folder = "";
	public String Previlege = "";
}
