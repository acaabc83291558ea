package com.zalnorix.ehome.schema;

import java.io.File;
import java.io.Serializable;

public class EmailSchema implements Serializable{
	public String From = null;  //Sender's email address
	public String To = null;    //To
	public String Cc = null;  
	public String Bcc = null;  
	public String Subject = null;
	public String Text = null;  //Text of the email
	public String[] Files = null;  //Paths of files to attach, relative to rootDir
	private String rootDir = null;
	
	public void setRootDir(String rootDir){
		this.rootDir=rootDir;
	}
	
	public File[] toFile(){
		if(rootDir!=null&&Files!=null){
			File f[] = new File[Files.length];
			for(int i=0;i<Files.length;i++) f[i]=new File(rootDir+Files[i]);
			return f;
		}
		return null;
	}
}
