/*
 * Pairs an EntShareFolderSchema reference with a child user name; toString returns the name, so
 * the pair displays as that child user while carrying the folder record.
 */
package com.zalnorix.ehome.schema;

import java.io.Serializable;

public class VirtualEntShareFolderSchema implements Serializable{
	
	public static final long serialVersionUID = 283795423963943014L;
	
	public EntShareFolderSchema entShareFolderSchema = null;
	public String childUser = "";
	
	public VirtualEntShareFolderSchema(EntShareFolderSchema entShareFolderSchema,String childUser){
		this.entShareFolderSchema = entShareFolderSchema;
		this.childUser = childUser;
	}
	
  	public String toString(){
		return childUser;
	}
}
