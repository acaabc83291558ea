/*
 * Modal dialog that shows a ChildUserListPanel in its centre and disposes itself when its window
 * is closed.
 */
package com.zalnorix.ehome.client;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * 本类负责显示子用户信息对话框
 */
public class ChildUserListDialog extends JDialog {
   private ChildUserListPanel childUserListPanel;

   public ChildUserListDialog(Frame parent) {
      super(parent, true);
      this.setTitle(Helper.get("ShareUserInfo"));
      this.setSize(350, 300);
      //关闭窗口时释放对话框
      this.addWindowListener(
         new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               dispose();
            }
         }
      );
      Container contentPane = this.getContentPane();
      // The panel gets this dialog so that its OK and Cancel buttons can dispose it. The panel
      // queries the server while it is being built, so the list is filled before the dialog is
      // shown.
      childUserListPanel = new ChildUserListPanel(this);
      contentPane.add(childUserListPanel, "Center");
   }

}
