/*
 * Wraps a ShareFolderSchema reference together with a child user name; toString returns only the
 * name, so displays show the child user.
 */
package com.zalnorix.ehome.schema;

import java.io.Serializable;

public class VirtualShareFolderSchema implements Serializable{
	
	public static final long serialVersionUID = 283795423963943014L;
	
	public ShareFolderSchema shareFolderSchema = null;
	public String childUser = "";
	
	public VirtualShareFolderSchema(ShareFolderSchema shareFolderSchema,String childUser){
		this.shareFolderSchema = shareFolderSchema;
		this.childUser = childUser;
	}
	
  	public String toString(){
		return childUser;
	}
}
