/*
 * Shows a modal dialog that sets which users may use one folder, and with what privilege, and
 * keeps that list on the server through servlets under /ehome/servlet. When the panel is built, it
 * loads the folder's current shares into a three-column table: the share wrapper object, a Read
 * Only flag and a Full Control flag. Checkbox edits pass through ShareFolderTableModel, which
 * writes the choice into the wrapped schema and rebuilds the row. OK posts the whole list back,
 * and Delete removes one share on the server before dropping its row. Cancel either closes the
 * dialog or, when the list is empty, stores that empty list through OK.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.EntShareFolderSchema;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.schema.ShareFolderSchema;
import com.zalnorix.ehome.schema.VirtualEntShareFolderSchema;
import com.zalnorix.ehome.schema.VirtualShareFolderSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Holds the folder path given by the caller and shows a single ShareFolderPanel, which reads the
 * path back through its owner field.
 */
public class ShareFolderDialog extends JDialog
{
    private String sharedFolder;
    public ShareFolderDialog(java.awt.Frame parent,String sf)
    {
        // Passing true makes the dialog modal, so showing it blocks the caller until the dialog is
        // disposed.
        super(parent,true);
        sharedFolder = sf;
        setTitle(Helper.get("ShareFolder"));
        setSize(400,300);
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                 // Closing the window only disposes the dialog and sends nothing to the server,
                 // unlike Cancel when the list is empty.
                 dispose();
            }
        });
        // This step must come after sharedFolder is assigned, because the panel's constructor
        // reads the path and contacts the server while the dialog is still being built.
        getContentPane().add(new ShareFolderPanel(this));
    }

    /**
     * Builds the form, loads the current shares and handles all five buttons, telling them apart
     * by the event source.
     */
    static class ShareFolderPanel extends XLPanel implements ActionListener
    {
        private JLabel sharedFolderLabel,userLabel;
        private JTextField sharedFolderField;
        /**
         * The edit listener and the button handlers both read the selected row from table and
         * change rows only through tableModel.
         */
        ShareFolderTableModel tableModel;
        JTable table;
        private JScrollPane tableSP;
        private JButton addButton,removeButton,nameListButton,okButton,cancelButton;
        private JPanel controlPanel;
        /**
         * This is the dialog that is disposed when OK succeeds or Cancel closes, and it is also
         * where the folder path comes from.
         */
        private final ShareFolderDialog owner;
        public ShareFolderPanel(ShareFolderDialog sfd)
        {
            int gridY,fill,anchor,weighty;
            owner = sfd;
            sharedFolderLabel = new JLabel(Helper.get("ShareFolderLabel"));
            sharedFolderField = new JTextField(20);
            userLabel = new JLabel(Helper.get("SharedUser"));
            tableModel = new ShareFolderTableModel();
            table = new JTable(tableModel);
            tableSP = new JScrollPane(table);
            addButton = new JButton(Helper.get("Add"));
            removeButton = new JButton(Helper.get("Delete"));
            nameListButton = new JButton(Helper.get("UserList"));
            controlPanel = new JPanel();
            okButton = new JButton(Helper.get("OK"));
            cancelButton = new JButton(Helper.get("Cancel"));
            fill = GridBagConstraints.HORIZONTAL;
            anchor = GridBagConstraints.WEST;
            weighty = 100;
            gridY = 0;
            // The field is read-only because both the load and the store build their request URLs
            // from its text.
            sharedFolderField.setEditable(false);
            sharedFolderField.setText(sfd.sharedFolder);
            add(sharedFolderLabel,0,gridY,1,1,fill,anchor,0,weighty);
            add(sharedFolderField,1,gridY,2,1,fill,anchor,0,weighty);
            gridY++;

            // initTable must run before initUserList, because the three columns have to exist
            // before rows with three cells each are added.
            initTable();
            Helper.setUserTable(table);
            initUserList();
            // The listener is added after the initial load, so it sees only later changes, and it
            // acts only on UPDATE events, which a checkbox edit fires.
            tableModel.addTableModelListener(new TableModelListener()
                {
                    public void tableChanged(TableModelEvent tme)
                    {
                        if(tme.getType() == TableModelEvent.UPDATE)
                        {
                            // The edited checkbox is taken from the selected cell. update removes
                            // and reinserts that row, which fires DELETE and INSERT events rather
                            // than UPDATE, so this listener does not run again. The removal does
                            // clear the selection, however, and the next lines restore it.
                            int i = table.getSelectedRow();
                            tableModel.update(i,table.getSelectedColumn());
                            table.setRowSelectionInterval(i,i);
                            table.repaint();
                        } 
                    }
                }
            );
            add(userLabel,0,gridY,1,1,fill,anchor,0,weighty);
            add(tableSP,1,gridY,1,1,fill,anchor,0,weighty);
            tableSP.setPreferredSize(new Dimension(200,180));

            //Vertical Box
            Box vb = Box.createVerticalBox();
            vb.add(addButton);
            addButton.addActionListener(this);
            vb.add(Box.createVerticalStrut(20));
            vb.add(removeButton);
            removeButton.addActionListener(this);
            vb.add(Box.createVerticalStrut(20));
            vb.add(nameListButton);
            nameListButton.addActionListener(this);
            add(vb,2,gridY,1,1,fill,anchor,0,weighty);
            gridY++;

            // The two 40-pixel struts together leave an 80-pixel gap between OK and Cancel.
            controlPanel.add(okButton);
            controlPanel.add(Box.createHorizontalStrut(40));
            controlPanel.add(Box.createHorizontalStrut(40));
            controlPanel.add(cancelButton);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            add(controlPanel,0,gridY,3,1,fill,anchor,0,weighty);
        }
        /**
         * Single selection means getSelectedRow names one row for Delete and for the edit
         * listener. The column order fixes the indexes used throughout: column 0 holds the share
         * object, and columns 1 and 2 match READ_ONLY and FULL_CONTROL in ShareFolderTableModel.
         */
        private void initTable()
        {
            table.setRowHeight(20);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            Object columnNames[] = {Helper.get("User"),
                Helper.get("ReadOnly"),Helper.get("FullControl")};
            for(int j = 0;j < columnNames.length;j++)
            {
                 tableModel.addColumn(columnNames[j]);
            }
        }
        /**
         * Fills the table from the server's current share list for the folder. Any failure,
         * including a reply without the isShared header or an unexpected class in it, is shown and
         * disables OK, so that a list the server could not give is never stored over its shares.
         */
        private void initUserList()
        {
            try
            {
                URL u;
                URLConnection uc;
                ObjectInputStream ois;
                Vector v;
                // The path becomes a caret-joined form without its first component. Where
                // File.separator is a backslash, C:\docs\photos splits into C:, docs and photos;
                // the first token is dropped, giving ^docs^photos, which URL-encodes to
                // %5Edocs%5Ephotos.
                String sharedFolderToBeLoaded = sharedFolderField.getText().trim();
                StringTokenizer st = new StringTokenizer(sharedFolderToBeLoaded,File.separator);
                String tokenizedFolder = "";
                // This guard stops a blank path from throwing here; a blank path then yields an
                // empty SharedFolder parameter.
                if(st.hasMoreTokens())
                {
                    st.nextElement();//Ignore the disk designation
                }
                while(st.hasMoreTokens())
                {
                    tokenizedFolder = tokenizedFolder+"^"+st.nextToken();
                }
                // The zh_CN locale URL-encodes the folder in GB2312, other locales in UTF-8.
                if(Helper.getLocale().equals("zh_CN"))
                {
                    tokenizedFolder = URLEncoder.encode(tokenizedFolder,"GB2312");
                }
                else
                {
                    tokenizedFolder = URLEncoder.encode(tokenizedFolder,"UTF-8");
                }
                // The JWS edition adds Edition and UserID parameters to the same servlet request,
                // while other editions send only the folder.
                u = new URL(Helper.getCodeBase(),"/ehome/servlet/LoadShareFolderServlet?SharedFolder="+tokenizedFolder);
                if(Helper.getEdition().equals("JWS"))
                {
                    u = new URL(Helper.getCodeBase(),"/ehome/servlet/LoadShareFolderServlet?SharedFolder="+tokenizedFolder+"&Edition="+Helper.getEdition()+"&UserID="+Helper.getSessionSchema().userID);
                }
                // openConnection does not contact the server by itself; reading the first header
                // below is what sends the request.
                uc = u.openConnection();
                // new Boolean(String) is true only for "true" in any case. A missing header means
                // no answer (no server, or an error on it), so the load has failed.
                if(uc.getHeaderField("isShared") == null)
                {
                    throw new IOException("no isShared header");
                }
                Boolean isShared = new Boolean(uc.getHeaderField("isShared"));
                // Any header value other than true means the folder has no shares, so the table
                // stays empty and both OK and Delete stay enabled.
                if(isShared.booleanValue())
                {
                    // The body is a serialized Vector read through openSchemaStream, so a class
                    // outside its allowed set makes readObject throw and ends in the catch below.
                    ois = openSchemaStream(uc.getInputStream());
                    v = (Vector)ois.readObject();
                    VirtualEntShareFolderSchema vesw;
                    VirtualShareFolderSchema vsw;
                    Boolean isR,isRW;
                    // Each element becomes one row. A Previlege of R gives Read Only true and Full
                    // Control false, RW gives the reverse, and any other value leaves both flags
                    // null. Elements of neither wrapper type are skipped.
                    for(int j = 0;j < v.size();j++)
                    {
                        Object obj = v.elementAt(j);
                        if(obj instanceof VirtualEntShareFolderSchema)
                        {
                            vesw = (VirtualEntShareFolderSchema)obj;
                            isR = null;
                            isRW = null;
                            if(vesw.entShareFolderSchema.Previlege.equals("R"))
                            {
                                isR = new Boolean(true);
                                isRW = new Boolean(false);
                            }
                            else if(vesw.entShareFolderSchema.Previlege.equals("RW"))
                            {
                                isR = new Boolean(false);
                                isRW = new Boolean(true);
                            }
                            Object rd[] = {vesw,isR,isRW};
                            tableModel.addRow(rd);

                        }
                        else if(obj instanceof VirtualShareFolderSchema)
                        {
                            vsw = (VirtualShareFolderSchema)obj;
                            isR = null;
                            isRW = null;
                            if(vsw.shareFolderSchema.Previlege.equals("R"))
                            {
                                isR = new Boolean(true);
                                isRW = new Boolean(false);
                            }
                            else if(vsw.shareFolderSchema.Previlege.equals("RW"))
                            {
                                isR = new Boolean(false);
                                isRW = new Boolean(true);
                            }
                            Object rd[] = {vsw,isR,isRW};
                            tableModel.addRow(rd);
                        }
                    }
                    ois.close();
                    // When there are rows, the first is selected so Delete has a target; an empty
                    // list disables Delete.
                    if(v.size() > 0)
                    {
                        table.addRowSelectionInterval(0,0);
                    }
                    else
                    {
                        removeButton.setEnabled(false);
                    }
                }
            } catch( Exception e )
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this,Helper.get("ShareFailedError"));
                okButton.setEnabled(false);
            }
        }
        /**
         * Returns a stream whose resolveClass admits only the schema package, java.util.Vector and
         * classes directly in java.lang; any other name throws InvalidClassException.
         */
        private static ObjectInputStream openSchemaStream(InputStream in) throws IOException
        {
            return new ObjectInputStream(in)
            {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    while(name.startsWith("["))
                    {
                        name = name.substring(1);
                    }
                    if(name.length() == 1)
                    {
                        return super.resolveClass(desc);
                    }
                    if(name.startsWith("L") && name.endsWith(";"))
                    {
                        name = name.substring(1,name.length() - 1);
                    }
                    // The indexOf test accepts java.lang.String but rejects
                    // java.lang.reflect.Method, because that name has a further dot after the
                    // java.lang. prefix.
                    if(name.startsWith("com.zalnorix.ehome.schema.")
                        || name.equals("java.util.Vector")
                        || (name.startsWith("java.lang.") && name.indexOf('.',"java.lang.".length()) < 0))
                    {
                        return super.resolveClass(desc);
                    }
                    throw new InvalidClassException(desc.getName(),"Unexpected class in share folder data");
                }
            };
        }
        /**
         * Dispatches on the event source. Each server call here runs inside the listener, so the
         * dialog waits for the server's answer before it responds again.
         */
        public void actionPerformed(ActionEvent ae)
        {
            Object obj = ae.getSource();
            if(obj == okButton)
            {
                try
                {
                    URL u;
                    URLConnection uc;
                    ObjectOutputStream oos;
                    InputStream is;
                    InputStreamReader isr;
                    BufferedReader br;
                    Boolean success;
                    // The folder is converted as in initUserList. A blank path has no first token,
                    // so nextElement throws and the catch below shows the failure message.
                    String sharedFolderToBeStored = sharedFolderField.getText().trim();
                    StringTokenizer st = new StringTokenizer(sharedFolderToBeStored,File.separator);
                    String tokenizedFolder = "";
                    st.nextElement();//Ignore the disk designation
                    while(st.hasMoreTokens())
                    {
                        tokenizedFolder = tokenizedFolder+"^"+st.nextToken();
                    }
                    if(Helper.getLocale().equals("zh_CN"))
                    {
                        tokenizedFolder = URLEncoder.encode(tokenizedFolder,"GB2312");
                    }
                    else
                    {
                        tokenizedFolder = URLEncoder.encode(tokenizedFolder,"UTF-8");
                    }
                    u = new URL(Helper.getCodeBase(),"/ehome/servlet/StoreShareFolderServlet?SharedFolder="+tokenizedFolder);
                    // The JWS edition also sends Edition, the URL-encoded user name and the
                    // UserID.
                    if(Helper.getEdition().equals("JWS"))
                    {
                        u = new URL(Helper.getCodeBase(),"/ehome/servlet/StoreShareFolderServlet?SharedFolder="+tokenizedFolder+"&Edition="+Helper.getEdition()+"&User="+URLEncoder.encode(Helper.getSessionSchema().user,"UTF-8")+"&UserID="+Helper.getSessionSchema().userID);
                    }
                    uc = u.openConnection();
                    // Enabling output makes the request carry the serialized list as its body, and
                    // caching is turned off so that the reply is read fresh.
                    uc.setDoOutput(true);
                    uc.setDoInput(true);
                    uc.setUseCaches(false);
                    uc.setDefaultUseCaches(false);
                    uc.setRequestProperty("Content-Type","application/octet-stream");
                    Vector results = new Vector();
                    Object share;

                    // Each row's schema gets Folder set to the same caret form sent in the query,
                    // URL-encoded as there. Only the inner schemas are sent, not their
                    // Virtual wrappers, and rows of other types are left out.
                    for(int j = 0;j < tableModel.getRowCount();j++)
                    {
                        share = tableModel.getValueAt(j,0);
                        if(share instanceof VirtualEntShareFolderSchema)
                        {
                            EntShareFolderSchema esfs = ((VirtualEntShareFolderSchema)share).entShareFolderSchema;
                            // These schema objects are the ones held in the table, so they keep
                            // the new Folder value after the request, whether or not it succeeds.
                            esfs.Folder = tokenizedFolder;
                            results.addElement(esfs);
                        }
                        else if(share instanceof VirtualShareFolderSchema)
                        {
                            ShareFolderSchema sfs = ((VirtualShareFolderSchema)share).shareFolderSchema;
                            sfs.Folder = tokenizedFolder;
                            results.addElement(sfs);
                        }
                    }

                    // The body must be written and closed before getInputStream asks for the
                    // reply, because the request is sent at that point.
                    oos = new ObjectOutputStream(uc.getOutputStream());
                    oos.writeObject(results);
                    oos.flush();
                    oos.close();
                    is = uc.getInputStream();
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);
                    // Only a first line reading true, in any case, counts as success; an empty
                    // reply gives a null line, which yields false.
                    success = new Boolean(br.readLine());
                    br.close();
                    isr.close();
                    is.close();
                    if(success.booleanValue())
                    {
                        // On success the dialog closes and the node held in
                        // RemoteTree.selectedNode at that moment is marked shared.
                        owner.dispose();
                        ((RemoteTreeNodeSchema)RemoteTree.selectedNode.getUserObject()).setShared(true);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(this,Helper.get("ShareFailedError"));
                    }
                    // This check runs after either branch, so an empty list ends with the node
                    // marked not shared, both right after a successful store and when the server
                    // reported failure.
                    if(tableModel.getRowCount() == 0)
                    {
                        ((RemoteTreeNodeSchema)RemoteTree.selectedNode.getUserObject()).setShared(false);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this,Helper.get("ShareFailedError"));
                }
            }
            else if(obj == cancelButton)
            {
                // With no users left, closing stores the empty list through OK so the server sees
                // it. With users left, or when the list could not be loaded (OK disabled), the
                // dialog just closes and nothing is sent.
                if(tableModel.getRowCount() == 0 && okButton.isEnabled())
                {
                    okButton.doClick();
                }
                else
                {
                    owner.dispose();
                }
            }
            else if(obj == addButton ||  obj == nameListButton)
            {
                // Add and User List both open the same ChildUserListDialog, positioned over this
                // panel.
                ChildUserListDialog dlg = new ChildUserListDialog(JOptionPane.getFrameForComponent(this));
                dlg.setLocationRelativeTo(this);
                dlg.show();
            }
            else if(obj == removeButton)
            {
                // Delete acts only on the selected row; with no selection it just shows a message.
                int removedRow = table.getSelectedRow();
                if(removedRow != -1)
                {
                    URL u;
                    URLConnection uc;
                    InputStream is;
                    InputStreamReader isr;
                    BufferedReader br;
                    Boolean success;
                    Object share;
                    share = tableModel.getValueAt(removedRow,0);
                    if(share instanceof VirtualEntShareFolderSchema)
                    {
                        VirtualEntShareFolderSchema vesw  = (VirtualEntShareFolderSchema)share;
                        // A row whose ParentUserID is above zero is first deleted on the server by
                        // its ID, and leaves the table only when the reply is true. A failed call
                        // is printed, and the row stays with no message; rows that fail this test
                        // are simply removed from the table.
                        if(vesw.entShareFolderSchema.ParentUserID > 0)
                        {
                            try
                            {
                                u = new URL(Helper.getCodeBase(),"/ehome/servlet/DeleteShareFolderServlet?ID="+vesw.entShareFolderSchema.ID);
                                if(Helper.getEdition().equals("JWS"))
                                {
                                    u = new URL(Helper.getCodeBase(),"/ehome/servlet/DeleteShareFolderServlet?ID="+vesw.entShareFolderSchema.ID+"&Edition="+Helper.getEdition()+"&User="+URLEncoder.encode(Helper.getSessionSchema().user,"UTF-8"));
                                }
                                uc = u.openConnection();
                                is = uc.getInputStream();
                                isr=new InputStreamReader(is);
                                br=new BufferedReader(isr);
                                success = new Boolean(br.readLine());
                                br.close();
                                isr.close();
                                is.close();
                                if(success.booleanValue())
                                {
                                    tableModel.removeRow(removedRow);
                                }
                            } catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            tableModel.removeRow(removedRow);
                        }
                    }
                    else if(share instanceof VirtualShareFolderSchema)
                    {
                        VirtualShareFolderSchema vsw  = (VirtualShareFolderSchema)share;
                        // The same rule applies here, keyed on the share's own ID: an ID above
                        // zero needs a true reply from the server before the row is removed.
                        if(vsw.shareFolderSchema.ID > 0)
                        {
                            try
                            {
                                u = new URL(Helper.getCodeBase(),"/ehome/servlet/DeleteShareFolderServlet?ID="+vsw.shareFolderSchema.ID);
                                if(Helper.getEdition().equals("JWS"))
                                {
                                    u = new URL(Helper.getCodeBase(),"/ehome/servlet/DeleteShareFolderServlet?ID="+vsw.shareFolderSchema.ID+"&Edition="+Helper.getEdition()+"&User="+URLEncoder.encode(Helper.getSessionSchema().user,"UTF-8"));
                                }
                                uc = u.openConnection();
                                is = uc . getInputStream ();
                                isr=new InputStreamReader(is);
                                br=new BufferedReader(isr);
                                success = new Boolean(br.readLine());
                                br.close();isr.close();is.close();
                                if(success.booleanValue())
                                {
                                    tableModel.removeRow(removedRow);
                                }
                            } catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            tableModel.removeRow(removedRow);
                        }
                    }
                }
                else
                {
                    JOptionPane.showMessageDialog(this,Helper.get("ShareFolderDialogMsg1"));
                }
            }
        }
    }
}
