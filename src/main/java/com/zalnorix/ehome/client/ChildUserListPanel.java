/*
 * Loads the household's user records from a servlet into a table, lets the user add, edit or
 * delete child users, and copies checked users into the shared-user table obtained from Helper.
 * The constructor creates the columns; query then reads a serialized Vector into result and adds
 * one row per ChildUserSchema or UserSchema. Each row keeps the schema object itself in the user
 * column. refresh empties both result and the model, queries again, and runs after every add,
 * every edit and every successful delete. Model row i is read together with result element i, so
 * the two must stay in the same order.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.EntShareFolderSchema;
import com.zalnorix.ehome.schema.ShareFolderSchema;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.schema.VirtualEntShareFolderSchema;
import com.zalnorix.ehome.schema.VirtualShareFolderSchema;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * 读取同一家庭的所有儿童用户，并显示到表上，供用户选择，
 * 也可对其进行添加、修改或删除
 */
public class ChildUserListPanel extends JPanel
      implements ActionListener {

   /**
    * Dialog that OK and Cancel dispose; it is null when the panel is built by the test entry
    * point.
    */
   private ChildUserListDialog handle;
   /**
    * The OK, Edit and Delete handlers read these elements by position, together with the table
    * rows.
    */
   private Vector result = new Vector(); //保存从服务器读取的用户信息
   private XLTableModel model = new XLTableModel();
   private JTable table = new JTable(model);
   private JScrollPane tableSP = new JScrollPane(table);
   private JPanel controlPanel = new JPanel();
   private JButton selectButton = new JButton(Helper.get("Select"));
   private JButton addButton = new JButton(Helper.get("New")); //增加按钮
   private JButton updateButton = new JButton(Helper.get("Edit")); //修改按钮
   private JButton deleteButton = new JButton(Helper.get("Delete")); //删除按钮
   private JPanel control1Panel = new JPanel();
   private JButton okButton = new JButton(Helper.get("OK"));
   private JButton cancelButton = new JButton(Helper.get("Cancel"));

   /**
    * @param p 所属对话框
    */
   public ChildUserListPanel(ChildUserListDialog p) {
      handle = p;

      //设置布局
      this.setLayout(new BorderLayout());
      // The columns must exist before query adds rows, so initTable runs first.
      initTable();
      query();
      this.add(tableSP, "Center");
      addButton.addActionListener(this);
      controlPanel.add(addButton);
      updateButton.addActionListener(this);
      controlPanel.add(updateButton);
      deleteButton.addActionListener(this);
      controlPanel.add(deleteButton);
      okButton.addActionListener(this);
      controlPanel.add(okButton);
      cancelButton.addActionListener(this);
      controlPanel.add(cancelButton);
      this.add(controlPanel, BorderLayout.SOUTH);

   }

//初始化表
   private void initTable() {
      table.setRowHeight(20);
      // In single-selection mode, adding a selection interval replaces the current selection;
      // refresh relies on this.
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // Column 0 holds the check-box flag that OK reads, column 1 the schema object, then
      // password, email and the notify flag.
      Object[] tableCol = new Object[] {
                          Helper.get("Select"), Helper.get("User"),
                          Helper.get("Password"),
                          Helper.get("Email"),
                          Helper.get("EmailNotify")};

      for (int i = 0; i < tableCol.length; i++)
         model.addColumn(tableCol[i]);

   }

//将用户信息读到表中
   private void query() {
      try {
         // Other editions call the servlet without parameters; JWS adds the edition and the
         // session user ID.
         URL url = new URL(Helper.getCodeBase() + "/servlet/ListChildUserServlet");
         if (Helper.getEdition().equals("JWS")) {
            url = new URL(Helper.getCodeBase() + "/servlet/ListChildUserServlet" + "?Edition=" + Helper.getEdition() + "&UserID=" + Helper.getSessionSchema().userID);
         }
         URLConnection urlConn = url.openConnection();
         // The response body must be a Java-serialized Vector. Any failure while connecting,
         // reading or casting is caught below and shown to the user.
         ObjectInputStream objReadFromServlet = new ObjectInputStream(urlConn.getInputStream());
         result = (Vector)objReadFromServlet.readObject();
         objReadFromServlet.close();

         if (result != null) {
            for (int i = 0; i < result.size(); i++) {
               Object obj = result.elementAt(i);
               if (obj instanceof ChildUserSchema) {
                  ChildUserSchema rs = (ChildUserSchema)obj;
                  Boolean isNeedNotify = Boolean.FALSE;
                  // Only the text "1" turns notification on; any other value is shown as off.
                  if (rs.NeedNotify.equals("1"))
                     isNeedNotify = Boolean.TRUE;
                  // The user cell holds the schema itself, so each row maps back to its record,
                  // and the default renderer shows its toString text.
                  Object[] row = new Object[] {Boolean.FALSE, rs, rs.Password, rs.Email, isNeedNotify}; //在显示的同时，将记录集保存下来，供操作使用
                  model.addRow(row); //加入到表中
               } else if (obj instanceof UserSchema) {
                  UserSchema rs = (UserSchema)obj;
                  Boolean isNeedNotify = Boolean.FALSE;
                  // Enterprise users get a fixed masked password and notification off, instead of
                  // values from their schema.
                  Object[] row = new Object[] {Boolean.FALSE, rs, "*******", rs.Email, isNeedNotify}; //在显示的同时，将记录集保存下来，供操作使用
                  model.addRow(row); //加入到表中
               }
            }
            // Selects the first row so Edit and Delete work without a click.
            if (table.getRowCount() > 0)
               table.addRowSelectionInterval(0, 0);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
      }
   }

   //刷新界面（添加、修改或删除用户后）
   public void refresh() {
      // result is cleared along with the model, so a failed query leaves neither stale records nor
      // stale rows.
      if (result != null)
         result.clear();
      while (model.getRowCount() > 0) {
         model.removeRow(0);
      }
      query();
      // query has already selected row 0; in single-selection mode this call moves the selection
      // to the last row, e.g. with 3 rows, row 2 ends up selected.
      if (table.getRowCount() > 0) {
         table.addRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
      }
   }

   /**
    * Returns true only when the server confirms the deletion. Every refusal or error shows a
    * message and returns false, so the caller refreshes only after a real delete.
    */
   private boolean delete(ChildUserSchema rs) {
      boolean deleted = false;
      ShareFolderTableModel shareFolderTableModel = (ShareFolderTableModel)Helper.getUserTable().getModel();
      int i = 0;

      // Compares the text of column 0 in the shared-user table with the child's name; when nothing
      // matches, the loop leaves i equal to the row count.
      for (i = 0; i < shareFolderTableModel.getRowCount(); i++) {
         if (shareFolderTableModel.getValueAt(i, 0).toString().equals(rs.User)) {
            break;
         }
      }
      // A child already listed in the shared-user table is refused here without contacting the
      // server.
      if (i == shareFolderTableModel.getRowCount()) {
         try {
            //监测子用户否被当前用户分享
            URL url = new URL(Helper.getCodeBase() + "/servlet/IsChildUserBeingSharedServlet?ChildUserID=" + rs.ID);
            URLConnection urlConn = url.openConnection();
            // A missing isShared header, or any value other than "true", counts as not shared, so
            // the delete request goes ahead.
            Boolean reVal = new Boolean(urlConn.getHeaderField("isShared"));
            if (!reVal.booleanValue()) {
               //对数据库中儿童用户删除
               url = new URL(Helper.getCodeBase() + "/servlet/DeleteChildUserServlet?ID=" + rs.ID);
               urlConn = url.openConnection();
               InputStream is = urlConn.getInputStream();
               InputStreamReader isr = new InputStreamReader(is);
               BufferedReader br = new BufferedReader(isr);
               //取出对数据库删除的标志
               deleted = new Boolean(br.readLine()).booleanValue();
               br.close();
               isr.close();
               is.close();
               if (deleted == false) {
                  JOptionPane.showMessageDialog(this, Helper.get("DeleteChildUser") + "\"" + rs.User + "\"" + Helper.get("DeleteChildUser2"));
               }
            } else {//被当前用户分享
               JOptionPane.showMessageDialog(this, Helper.get("ChildUser") + " \"" + rs.User + "\" " + Helper.get("DeleteChildUser3"));
            }
         } catch (Exception ex) { //出了其他异常
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, Helper.get("DeleteChildUser4") + ex.getLocalizedMessage());
         }

      } else { //已在用户列表中的子用户，不能删除
         JOptionPane.showMessageDialog(this, Helper.get("ChildUser") + "\"" + rs.User + "\" " + Helper.get("DeleteChildUser5"));
      }
      return deleted;
   }

   /**
    * Test entry point that shows the panel with no owning dialog inside a standalone frame, and
    * exits the process when that frame closes.
    */
   public static void main(String[] args) {
      JFrame frame = new JFrame("test");
      frame.setSize(466, 400);
      frame.addWindowListener(
         new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               System.exit(0);
            }
         }
      );
      ChildUserSchema e = new ChildUserSchema();
      ChildUserListPanel panel = new ChildUserListPanel(null);

      frame.getContentPane().add(panel);
      frame.show();
   }

   public void actionPerformed(ActionEvent e) {
      int index = 0;
      Object obj = null;
      Object source = e.getSource();

      if (source == addButton) {
         //处理添加功能
         AddChildUserDialog addChildUserDialog = new AddChildUserDialog(JOptionPane.getFrameForComponent(this));
         addChildUserDialog.setLocationRelativeTo(this);
         addChildUserDialog.show();
         // Runs once show returns, whether or not a user was added.
         refresh();
      } else if (source == cancelButton) {
         handle.dispose();
      } else if (source == okButton) {
         //将选中的儿童用户添加到用户表中，相当于将用户分享给用户列表中的子用户
         if (result != null) {
            // For each checked row, the user's name is looked up in the shared-user table. An
            // absent name is appended as a new read-only shared entry and selected; a name already
            // present only triggers a duplicate message.
            for (int i = 0; i < result.size(); i++) {
               // Reads model row i for result element i, which matches only while every element of
               // result is one of the two schema types that query turns into a row.
               boolean selected = ((Boolean)this.model.getValueAt(i, 0)).booleanValue();
               obj = result.elementAt(i);
               if (selected) {
                  ChildUserSchema childUserSchema = null;
                  UserSchema userSchema = null;
                  if (obj instanceof ChildUserSchema)
                     childUserSchema = (ChildUserSchema)obj;
                  else if (obj instanceof UserSchema)
                     userSchema = (UserSchema)obj;

                  ShareFolderTableModel sharedUserModel = (ShareFolderTableModel)Helper.getUserTable().getModel();
                  int rowCount = sharedUserModel.getRowCount();
                  int row;
                  for (row = 0; row < rowCount; row++) {
                     String shareUser = "";
                     if (obj instanceof UserSchema)
                        shareUser = userSchema.User;else if (obj instanceof ChildUserSchema)
                        shareUser = childUserSchema.User;

                     if (sharedUserModel.getValueAt(row, 0).toString().equals(shareUser))
                        break;
                  }
                  // row equals rowCount only when the search found no matching name.
                  if (row == rowCount) {

                     if (obj instanceof UserSchema) {

                        EntShareFolderSchema entShareFolderSchema = new EntShareFolderSchema();
                        entShareFolderSchema.Previlege = "R";
                        // Enterprise entries carry only the user's ID as ChildUserID, whereas
                        // household entries below also carry the parent ID.
                        entShareFolderSchema.ChildUserID = userSchema.ID;

                        VirtualEntShareFolderSchema virtualEntShareFolderSchema = new VirtualEntShareFolderSchema(entShareFolderSchema, userSchema.User);
                        //默认权限为读
                        Boolean isR = null;
                        Boolean isRW = null;
                        // Previlege was set to "R" just above, so this branch always gives isR
                        // true and isRW false, and the new row reads {schema, TRUE, FALSE}.
                        if (entShareFolderSchema.Previlege.equals("R")) {
                           isR = Boolean.TRUE;
                           isRW = Boolean.FALSE;
                        } else if (entShareFolderSchema.Previlege.equals("RW")) {
                           isR = Boolean.FALSE;
                           isRW = Boolean.TRUE;
                        }
                        sharedUserModel.addRow(new Object[] {virtualEntShareFolderSchema, isR, isRW});
                     } else if (obj instanceof ChildUserSchema) {
                        ShareFolderSchema shareFolderSchema = new ShareFolderSchema();
                        shareFolderSchema.Previlege = "R";
                        shareFolderSchema.ParentUserID = childUserSchema.ParentUserID;
                        shareFolderSchema.ChildUserID = childUserSchema.ID;

                        VirtualShareFolderSchema virtualShareFolderSchema = new VirtualShareFolderSchema(shareFolderSchema, childUserSchema.User);

                        //默认权限为读
                        Boolean isR = null;
                        Boolean isRW = null;
                        // As with enterprise users, "R" was set just above, so the appended row
                        // always starts as read-only.
                        if (shareFolderSchema.Previlege.equals("R")) {
                           isR = Boolean.TRUE;
                           isRW = Boolean.FALSE;
                        } else if (shareFolderSchema.Previlege.equals("RW")) {
                           isR = Boolean.FALSE;
                           isRW = Boolean.TRUE;
                        }

                        sharedUserModel.addRow(new Object[] {virtualShareFolderSchema, isR, isRW});
                     }
                     // Selects the row just appended, which is the last row of the shared-user
                     // table.
                     Helper.getUserTable().setRowSelectionInterval(sharedUserModel.getRowCount() - 1, sharedUserModel.getRowCount() - 1);
                  } else {
                     if (obj instanceof ChildUserSchema) {
                        JOptionPane.showMessageDialog(this, Helper.get("ChildUser") + "\"" + childUserSchema.User + "\" " + Helper.get("DuplicateChildUser"));
                     } else if (obj instanceof UserSchema) {
                        JOptionPane.showMessageDialog(this, Helper.get("ChildUser") + "\"" + userSchema.User + "\" " + Helper.get("DuplicateChildUser"));
                     }
                  }
               }
            }
         }
         // OK closes the dialog even when nothing was checked or every choice was a duplicate.
         // Execution then continues below, where neither the Edit nor the Delete branch matches.
         handle.dispose();
      }

      // Edit and Delete act on the highlighted row, not on the check boxes in column 0; with no
      // highlighted row they do nothing.
      index = table.getSelectedRow();
      if (index != -1) { //在有表的情况下，操作才有意义
         obj = result.elementAt(index);
         if (source == updateButton) {
            //处理修改功能
            if (obj instanceof ChildUserSchema) {
               ChildUserSchema rs = (ChildUserSchema)obj;
               UpdateChildUserDialog updateChildUserDialog = new UpdateChildUserDialog(JOptionPane.getFrameForComponent(this), rs);
               updateChildUserDialog.setLocationRelativeTo(this);
               updateChildUserDialog.show();
               //操作完修改后，无论操作用户是确定还是取消，总要进行刷新
               refresh();
            } else if (obj instanceof UserSchema) {
               UserSchema rs = (UserSchema)obj;
               // Enterprise users are read-only here: Edit and Delete only show a message for
               // them.
               JOptionPane.showMessageDialog(this, "用户" + rs.User + "为企业用户，您没有权限更新！");
            }
         } else if (source == deleteButton) {
            //处理删除功能
            if (obj instanceof ChildUserSchema) {
               ChildUserSchema rs = (ChildUserSchema)obj;
               //确认是否删除子用户
               if (JOptionPane.showConfirmDialog(this, Helper.get("DeleteChildUserConfirm?") + " \"" + rs.User + "\"" + Helper.get("Ma"), Helper.get("DeleteChildUserConfirm"), JOptionPane.YES_NO_OPTION) ==
                   JOptionPane.YES_OPTION) {
                  // The table is refreshed only when delete reports success, so a refused delete
                  // keeps the current rows and selection.
                  if (delete(rs)) {
                     refresh(); //刷新儿童表，使删除后的儿童不再显示
                  }
               }
            } else if (obj instanceof UserSchema) {
               UserSchema rs = (UserSchema)obj;
               JOptionPane.showMessageDialog(this, "用户" + rs.User + "为企业用户，您没有权限删除！");
            }
         }
      }
   }
}
