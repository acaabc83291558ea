/*
 * Describes one node of a remote file tree: name, path, type flags, size, time, sharing and access
 * flags, icon and account strings. explore() sends the node's converted path and its canRead and
 * canWrite flags to a server servlet. It then reads back a serialized RemoteTreeNodeSchema and
 * copies its type, size, time and sharing fields, after which isExplored returns true. Set the
 * path and the access flags before calling explore.
 */
package com.zalnorix.ehome.schema;

import com.zalnorix.ehome.client.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

public class RemoteTreeNodeSchema implements Serializable{
	
	public static final long serialVersionUID = 6930195099618967946L;
	
	private boolean isFile = false;
	private boolean isDirectory= false;
	private String name;
	private String path;
	private long size;
	private long lastModifiedTime;
	private boolean isShared;
	private boolean canRead = false;
	private boolean canWrite = false;
	/**
	 * The icon is serialized with the node, which is why explore accepts javax.swing.ImageIcon
	 * classes in a response.
	 */
	private ImageIcon icon = null;
	/**
	 * These six account strings are only stored and returned; explore never changes them.
	 */
	private String emailSP; 
	private String emailUser;
	private String emailPwd;
	private String forumSP; 
	private String forumUser;
	private String forumPwd;
	private boolean isNetworkNeighbour = false; 
	private boolean isNetworkNeighbourRoot = false; 
	private boolean explored = false;
	
	/**
	 * Leaves name and path null, so toString returns null and getConvertedPath throws until
	 * setPath is called.
	 */
	public RemoteTreeNodeSchema(){}
	
	public RemoteTreeNodeSchema(String name) {
	  this.name = name;
	}
	
	public void setFile(boolean isFile) {
	  this.isFile = isFile;
	}
	
	public boolean isFile() {
	  return isFile;
	}
	
	public void setDirectory(boolean isDirectory) {
	  this.isDirectory = isDirectory;
	}
	
	public boolean isDirectory() {
	  return isDirectory;
	}
	
	public void setName(String name) {
	  this.name = name;
	}
	
	public String getName() {
	  return name;
	}
	
	public String toString() {
	  return name;
	}
	
	public void setPath(String path) {
	  this.path = path;
	}
	
	public String getPath() {
	  return path;
	}
	
	/**
	 * Prefixes each path segment with a tilde. With separator \ the path docs\a.txt gives
	 * ~docs~a.txt, and StringTokenizer drops empty segments from leading or repeated separators.
	 */
	public String getConvertedPath(){
		String convertedPath = "";
		if(path.indexOf(File.separator)!=-1){
		    StringTokenizer st = new StringTokenizer(path, File.separator);
			while(st.hasMoreTokens()){
				convertedPath = convertedPath + "~" +st.nextToken();
			}
		}else{
		  // A path with no separator is returned unchanged, without any leading tilde.
		  convertedPath = path;
		}
		return convertedPath;
	}
	
	public void setSize(long size) {
	  this.size = size;
	}
	
	public long getSize() {
	  return size;
	}
	
	public void setLastModifiedTime(long lastModifiedTime) {
	  this.lastModifiedTime = lastModifiedTime;
	}
	
	public long getLastModifiedTime() {
	  return lastModifiedTime;
	}
	
	public void setShared(boolean isShared) {
	  this.isShared = isShared;
	}
	
	public boolean isShared() {
	  return isShared;
	}
	
	public void setRead(boolean canRead) {
	  this.canRead = canRead;
	}
	public boolean canRead() {
	  return canRead;
	}
	
	public void setWrite(boolean canWrite) {
	  this.canWrite = canWrite;
	}
	
	public boolean canWrite(){
	  return canWrite;
	}
	
	public void setIcon(ImageIcon icon) {
	  this.icon = icon;
	}
	
	public ImageIcon getIcon() {
	  return icon;
	}
	
	public void setEmailSP(String emailSP) {
	  this.emailSP = emailSP;
	}
	
	public String getEmailSP() {
	  return emailSP;
	}
	
	public void setEmailUser(String emailUser) {
	  this.emailUser = emailUser;
	}
	
	public String getEmailUser() {
	  return emailUser;
	}
	
	public void setEmailPwd(String emailPwd) {
	  this.emailPwd = emailPwd;
	}
	
	public String getEmailPwd() {
	  return emailPwd;
	}
	
	public void setForumSP(String forumSP) {
	  this.forumSP = forumSP;
	}
	
	public String getForumSP() {
	  return forumSP;
	}
	
	public void setForumUser(String forumUser) {
	  this.forumUser = forumUser;
	}
	
	public String getForumUser() {
	  return forumUser;
	}
	
	public void setForumPwd(String forumPwd) {
	  this.forumPwd = forumPwd;
	}
	
	public String getForumPwd() {
	  return forumPwd;
	}
		
	public void setNetworkNeighbour(boolean isNetworkNeighbour) {
	  this.isNetworkNeighbour = isNetworkNeighbour;
	}
	
	public boolean isNetworkNeighbour() {
	  return isNetworkNeighbour;
	}
	
	public void setNetworkNeighbourRoot(boolean isNetworkNeighbourRoot) {
	  this.isNetworkNeighbourRoot = isNetworkNeighbourRoot;
	}
	
	public boolean isNetworkNeighbourRoot() {
	  return isNetworkNeighbourRoot;
	}
	
	public boolean isExplored(){
		return explored;
	}
	
	public void explore(){
		try{
			String convertedPath = getConvertedPath();
			// Encodes as UTF-8, then re-encodes as GB2312 when Helper reports the zh_CN locale.
			String refreshPath = URLEncoder.encode(convertedPath,"UTF-8");	
			if(Helper.getLocale().equals("zh_CN"))
				refreshPath = URLEncoder.encode(convertedPath,"GB2312"); 
			// The servlet path starts with a slash, so it replaces the path part of the code base
			// URL while keeping its host and port.
			URL url = new URL(Helper.getCodeBase(), "/ehome/servlet/RefreshServlet2"+"?RefreshLocation="+refreshPath+"&canWrite="+canWrite()+"&canRead="+canRead());
			
			// The JWS edition also sends the session's user, child user and main-user flag;
			// String.valueOf turns a null childUser into the text null.
			if(Helper.getEdition().equals("JWS")){
				SessionSchema ss = Helper.getSessionSchema();
				url = new URL(Helper.getCodeBase(), "/ehome/servlet/RefreshServlet2"+"?RefreshLocation="+refreshPath+"&canWrite="+canWrite()+"&canRead="+canRead()+"&Edition="+Helper.getEdition()+"&User="+URLEncoder.encode(ss.user,"UTF-8")+"&ChildUser="+URLEncoder.encode(String.valueOf(ss.childUser),"UTF-8")+"&isMainUser="+ss.isMainUser);
			}
			URLConnection urlc = url.openConnection();
			// Resolves only classes in the schema package, ImageIcon and its nested classes, and
			// primitive arrays of any depth such as [B or [[I. Any other class aborts the read
			// with InvalidClassException.
			ObjectInputStream objin = new ObjectInputStream(urlc.getInputStream()){
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String n = desc.getName();
					if(!n.startsWith("com.zalnorix.ehome.schema.")
							&& !n.equals("javax.swing.ImageIcon")
							&& !n.startsWith("javax.swing.ImageIcon$")
							&& !n.matches("\\[+[ZBCSIJFD]"))
						throw new InvalidClassException(n, "Unexpected class in response");
					return super.resolveClass(desc);
				}
			};
			// The response must be one object of this class; otherwise the cast throws and the
			// catch below handles it.
			RemoteTreeNodeSchema rs = (RemoteTreeNodeSchema)objin.readObject();
			objin.close();
			// Only type, size, time and sharing are copied; this node keeps its own name, path,
			// access flags, icon and account strings.
			isFile = rs.isFile;
			isDirectory = rs.isDirectory;
			size = rs.size;
			lastModifiedTime = rs.lastModifiedTime;
			isShared = rs.isShared;
			explored = true;
		}catch(Exception e){
			// Any failure, from encoding to reading, is printed and swallowed, leaving this node's
			// fields and its explored flag as they were.
			e.printStackTrace();
		}
	}
	
}
