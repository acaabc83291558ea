/*
 * Draws each node of a Swing file tree: the default renderer first sets text and colours, then
 * this code picks the icon and tooltip. Local FileNode nodes get the platform's system icon, with
 * fixed icons for desktop, documents and recycler folders, and tooltips taken from the file
 * itself. Nodes holding a RemoteTreeNodeSchema get icons from their parent, sharing flag, special
 * names and extension, and tooltips from the schema's size and time. Each later setIcon replaces
 * the earlier one, so the order of the checks decides which icon wins.
 */
package com.zalnorix.ehome.swing;

import com.zalnorix.ehome.client.FileNode;
import com.zalnorix.ehome.client.Helper;
import com.zalnorix.ehome.client.LocalTree;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;

import java.awt.Component;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class LTreeCellRenderer extends DefaultTreeCellRenderer{

    /**
     * getClass returns the runtime class, so these relative resource paths resolve against the
     * package of whatever class is instantiated, including a subclass.
     */
    private Class cl = this.getClass();
    /**
     * All icons are loaded once when the renderer is built and shared by every cell it draws.
     */
    private ImageIcon myComputerIcon = new ImageIcon(cl.getResource("resources/MyComputer16.gif"));
    private ImageIcon desktopIcon = new ImageIcon(cl.getResource("resources/Desktop.gif")); 
    private ImageIcon recyclerEmptyIcon = new ImageIcon(cl.getResource("resources/recyclerEmpty16.gif"));   
	private ImageIcon recyclerFullIcon = new ImageIcon(cl.getResource("resources/recyclerFull16.gif"));  
	private ImageIcon myDocumentsIcon = new ImageIcon(cl.getResource("resources/MyDocuments.gif"));  
	private ImageIcon harddiskIcon = new ImageIcon(cl.getResource("resources/harddisk16.gif"));  
	private ImageIcon netDriveIcon = new ImageIcon(cl.getResource("resources/netDrive16.gif"));
	private ImageIcon classIcon = new ImageIcon(cl.getResource("resources/class16.gif"));
	private ImageIcon closedFolderIcon = new ImageIcon(cl.getResource("resources/closedFolder16.gif"));
	private ImageIcon dllIcon = new ImageIcon(cl.getResource("resources/dll16.gif"));
	private ImageIcon iniIcon = new ImageIcon(cl.getResource("resources/ini16.gif"));
	private ImageIcon jarIcon = new ImageIcon(cl.getResource("resources/jar16.gif"));
	private ImageIcon javaIcon = new ImageIcon(cl.getResource("resources/java16.gif"));
	private ImageIcon mp3Icon = new ImageIcon(cl.getResource("resources/mp3.gif"));
	private ImageIcon openedFolderIcon = new ImageIcon(cl.getResource("resources/openedFolder16.gif"));
    private ImageIcon sharedFolderIcon = new ImageIcon(cl.getResource("resources/sharedFolder16.gif"));
	private ImageIcon txtIcon = new ImageIcon(cl.getResource("resources/txt16.gif"));
	private ImageIcon warIcon = new ImageIcon(cl.getResource("resources/war16.gif"));
	private ImageIcon xmlIcon = new ImageIcon(cl.getResource("resources/xml16.gif"));
	private ImageIcon zipIcon = new ImageIcon(cl.getResource("resources/zip16.gif"));
	
	private ImageIcon wordIcon = new ImageIcon(cl.getResource("resources/word16.gif"));
	private ImageIcon excelIcon = new ImageIcon(cl.getResource("resources/excel16.gif"));
	private ImageIcon pptIcon = new ImageIcon(cl.getResource("resources/ppt16.gif"));
	private ImageIcon mdbIcon = new ImageIcon(cl.getResource("resources/mdb16.gif"));
	private ImageIcon pubIcon = new ImageIcon(cl.getResource("resources/pub16.gif"));
	private ImageIcon xsnIcon = new ImageIcon(cl.getResource("resources/xsn16.gif"));
	private ImageIcon rmIcon = new ImageIcon(cl.getResource("resources/rm16.gif"));
	private ImageIcon rarIcon = new ImageIcon(cl.getResource("resources/rar16.gif"));
	private ImageIcon pdfIcon = new ImageIcon(cl.getResource("resources/pdf16.gif"));
	private ImageIcon aviIcon = new ImageIcon(cl.getResource("resources/avi16.gif"));
	private ImageIcon batIcon = new ImageIcon(cl.getResource("resources/bat16.gif"));
	private ImageIcon htmlIcon = new ImageIcon(cl.getResource("resources/html16.gif"));
	private ImageIcon exeIcon = new ImageIcon(cl.getResource("resources/exe16.gif"));
	
	private ImageIcon elseIcon = new ImageIcon(cl.getResource("resources/else16.gif"));
	private ImageIcon myPicIcon = new ImageIcon(cl.getResource("resources/MyPic16.gif"));
	private ImageIcon myMusicIcon = new ImageIcon(cl.getResource("resources/MyMusic16.gif"));	
	private ImageIcon imageIcon = new ImageIcon(cl.getResource("resources/image16.gif"));
	private ImageIcon noneIcon = new ImageIcon(cl.getResource("resources/none16.gif"));	
	private ImageIcon myContactIcon = new ImageIcon(cl.getResource("resources/Contact16.gif")); 
	private ImageIcon myMsgIcon = new ImageIcon(cl.getResource("resources/myMsg16.gif")); 
    private ImageIcon myMobileIcon = new ImageIcon(cl.getResource("resources/Mobile16.gif"));
    private ImageIcon myCalendarIcon = new ImageIcon(cl.getResource("resources/Calendar16.gif"));
	private ImageIcon myTaskIcon = new ImageIcon(cl.getResource("resources/Task16.gif"));
	private ImageIcon myWebIcon = new ImageIcon(cl.getResource("resources/MyWeb16.gif"));  
	private ImageIcon myEmailIcon = new ImageIcon(cl.getResource("resources/ComposeMail16.gif"));
	private ImageIcon myForumIcon = new ImageIcon(cl.getResource("resources/Information16.gif"));
	private ImageIcon cdIcon = new ImageIcon(cl.getResource("resources/cd16.gif"));
    /**
     * Supplies the system icon and type description for local files.
     */
    private FileSystemView fileSystemView = FileSystemView.getFileSystemView();
	
    /**
     * Returns this same component for every cell, reconfigured each time. The value must be a
     * DefaultMutableTreeNode or the cast throws ClassCastException.
     */
    public Component getTreeCellRendererComponent(JTree tree, 
                Object value, boolean sel, boolean expanded,  
                boolean leaf, int row, boolean hasFocus) {
        // Invoke superclass behavior, which usually calls setText()
        super.getTreeCellRendererComponent(tree, value, sel, expanded,
                              leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        // Base icon: folder icons, open or closed by expansion state, for nodes allowed to have
        // children, and the generic icon otherwise; later checks may replace it.
        if(node.getAllowsChildren()) {
          if(expanded) setIcon(openedFolderIcon);
          else setIcon(closedFolderIcon);
        } else {
          setIcon(elseIcon);
        }
        
        // Matched by display text, so any node whose toString equals LocalTree.MY_COMPUTER gets
        // this icon unless a FileNode check below replaces it.
        if(node.toString().equals(LocalTree.MY_COMPUTER)){  
           setIcon(myComputerIcon);
        }
        String toolTip="";
        if(node instanceof FileNode){
           FileNode fileNode = (FileNode)node;
           // The system icon replaces every icon chosen above; the name checks that follow
           // override it only for the listed folders.
           setIcon(fileSystemView.getSystemIcon(fileNode.getFile()));
           // Compared by exact file name, each against the English name and one other literal.
           if(fileNode.getFile().getName().equals("桌面")||fileNode.getFile().getName().equals("Desktop")){
              setIcon(desktopIcon);            
           }else if(fileNode.getFile().getName().equals("My Documents")||fileNode.getFile().getName().equals("我的文档")){
              setIcon(myDocumentsIcon);
           }else if(fileNode.getFile().getName().equals(Helper.get("Recycler"))){
              if(fileNode.getChildCount()==0) setIcon(recyclerEmptyIcon);
              else if (fileNode.getChildCount()>0) setIcon(recyclerFullIcon);
           }
           File file = fileNode.getFile();
           String description = fileSystemView.getSystemTypeDescription(file);
           // Files show their bare name, replacing the text set from toString, plus a tooltip of
           // size, time and system description; anything else shows only the description.
           if(file.isFile()){
             setText(file.getName());
             toolTip = getToolTipMsg(file);
             setToolTipText(toolTip + " " + description);
           } else {
             setToolTipText(description); 
           }
           String ext =  getFileExt(node.toString());
           ext=ext.toLowerCase();
        }else if(node.getUserObject() instanceof RemoteTreeNodeSchema){
          RemoteTreeNodeSchema rs = (RemoteTreeNodeSchema)node.getUserObject();	
		  TreeNode parent = node.getParent();
		  // The parent check runs first, so the shared-folder icon overrides the network-drive
		  // icon for a shared child of the node named Remote.
		  if(parent!=null&&parent.toString().equals("Remote"))   setIcon(netDriveIcon);	
          if(rs.isShared()) setIcon(sharedFolderIcon);
          // Remote files show size and time in the tooltip and directories show none; a node with
          // neither flag leaves the tooltip untouched.
          if(rs.isFile()){                                   
        	setToolTipText(getToolTipMsg(rs.getName(),rs.getSize(),rs.getLastModifiedTime()));
          }
          else if(rs.isDirectory()) setToolTipText(null);
          
           // The name must not be null, because it is lowercased here.
           String name = rs.getName();
           String ext =  getFileExt(name.toLowerCase());
           // Special folder names override the drive and shared icons. Most are looked up through
           // Helper.get; the last three checks use fixed literals.
           if(name.equals(Helper.get("MyDocument"))) setIcon(myDocumentsIcon);
           else if(name.equals(Helper.get("MyPicture"))) setIcon(myPicIcon);	
		   else if(name.equals(Helper.get("MyMusic"))) setIcon(myMusicIcon);
		   else if(name.equals(Helper.get("MyMobile"))) setIcon(myMobileIcon);
		   else if(name.equals(Helper.get("MyContacts"))) setIcon(myContactIcon);
		   else if(name.equals(Helper.get("MyMsg"))) setIcon(myMsgIcon);
		   else if(name.equals(Helper.get("MyCalendar"))) setIcon(myCalendarIcon);
		   else if(name.equals(Helper.get("MyTask"))) setIcon(myTaskIcon);
		   else if(name.equals("我的网站")||name.equals("My Webs")) setIcon(myWebIcon);  
		   else if(name.equals("我的邮件")) setIcon(myEmailIcon);
		   else if(name.equals("我的论坛")) setIcon(myForumIcon);
          
           // Checked last, so an extension match wins over any folder, shared or special-name
           // icon, even on a directory. Since ext comes from the lowercased name, Report.PDF gives
           // pdf and the PDF icon; unlisted extensions keep the earlier icon.
           if(ext.equals("class")) setIcon(classIcon);        
           else if(ext.equals("dll")) setIcon(dllIcon);
           else if(ext.equals("ini")) setIcon(iniIcon);
           else if(ext.equals("jar")) setIcon(jarIcon);
           else if(ext.equals("java")) setIcon(javaIcon);
           else if(ext.equals("jpg")||ext.equals("jpeg")||ext.equals("gif")) setIcon(imageIcon);
           else if(ext.equals("mp3")) setIcon(mp3Icon);
           else if(ext.equals("txt")) setIcon(txtIcon);
           else if(ext.equals("war")) setIcon(warIcon);
           else if(ext.equals("xml")) setIcon(xmlIcon);
           else if(ext.equals("zip")) setIcon(zipIcon);
           else if(ext.equals("doc")) setIcon(wordIcon);
           else if(ext.equals("xls")) setIcon(excelIcon);
           else if(ext.equals("ppt")) setIcon(pptIcon);
           else if(ext.equals("mdb")) setIcon(mdbIcon);
           else if(ext.equals("pub")) setIcon(pubIcon);
           else if(ext.equals("xsn")) setIcon(xsnIcon);
           else if(ext.equals("pdf")) setIcon(pdfIcon);
           else if(ext.equals("rm")||ext.equals("rmvb")) setIcon(rmIcon);
           else if(ext.equals("rar")) setIcon(rarIcon);
           else if(ext.equals("avi")) setIcon(aviIcon);
           else if(ext.equals("bat")||ext.equals("cmd")) setIcon(batIcon);
           else if(ext.equals("html")||ext.equals("htm")) setIcon(htmlIcon);
           else if(ext.equals("exe")) setIcon(exeIcon);
        }     
        return this;
    }
    
	/**
	 * Tooltip text for a local file: localized size and time labels from Helper, with the file's
	 * length and last-modified time.
	 */
	private String getToolTipMsg(File file){
      return Helper.get("SizeLabel")+Helper.getConvertedBytes(file.length())+"   "+
                            Helper.get("TimeLabel")+Helper.getLocalTime(file.lastModified());
    }
	
	/**
	 * Builds the same text from size and time values already held by a remote schema, so nothing
	 * is read from disk.
	 */
	private String getToolTipMsg(String name , long size , long time) {
		return Helper.get("SizeLabel")+Helper.getConvertedBytes(size)+"   "+
        			Helper.get("TimeLabel")+Helper.getLocalTime(time);
	}
	
	/**
	 * Returns the text after the last dot, or an empty string if there is none: archive.tar.gz
	 * gives gz, .profile gives profile, and name. gives an empty string.
	 */
	private String getFileExt(String fileName){
		String ext = "";
		int i = fileName.lastIndexOf('.');
		if(i!=-1) ext = fileName.substring(i+1);
		return ext;
	}
  
}
