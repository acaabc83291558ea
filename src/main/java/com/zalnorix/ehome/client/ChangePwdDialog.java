/*
 * Modal dialog that collects the old password and the new password twice, checks them locally, and
 * posts the new password to a server servlet. The nested panel lays out the three password fields
 * and routes each field's action events to the dialog. Pressing Enter therefore moves focus down
 * the fields and finally clicks OK. OK runs verify first and sends the request only if it passes.
 * The server's reply header then decides whether the dialog closes or stays open for a retry.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.swing.XLPanel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * 通过Servlet修改当前用户密码的对话框
 */
public class ChangePwdDialog extends JDialog
   implements ActionListener {
   /**
    * Column count given to each JPasswordField, so all three fields have the same preferred width.
    */
   private static final int LEN = 20;
   /**
    * Provides the code base that the change request URL is resolved against.
    */
   private MainFrameApp handle;       //主控程序实例

   private JLabel oldPwdLabel = new JLabel("原密码：");
   private JPasswordField oldPwdField = new JPasswordField(LEN); //原密码入口
   private JLabel pwdLabel = new JLabel("新密码：");
   private JPasswordField pwdField = new JPasswordField(LEN); //密码入口
   private JLabel pwd_confirmLabel = new JLabel("新密码确认：");
   private JPasswordField pwd_confirmField = new JPasswordField(LEN); //密码确认入口
   private JPanel controlPanel = new JPanel();
   private JButton okButton = new JButton(Helper.get("OK"));
   private JButton cancelButton = new JButton(Helper.get("Cancel"));

   /**
    * Field initializers run before this body, so the panel built below can already reach the
    * labels and password fields and register their Enter-key listeners.
    */
   public ChangePwdDialog(Frame parent, MainFrameApp handle) {
      super(parent, true);
      this.handle = handle;
      setTitle("修改密码");
      setSize(350, 300);
      //关闭窗口时释放对话框
      this.addWindowListener(
         new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               dispose();
            }
         }
      );
      Container contentPane = this.getContentPane();
      contentPane.add(new ChangePwdPanel(this), "Center");
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      controlPanel.add(okButton);
      controlPanel.add(cancelButton);
      contentPane.add(controlPanel, "South");
   }

   /**
    * Enter in a password field fires an action event from that field. Old moves focus to new, new
    * moves to confirm, and confirm clicks OK, so the form can be filled and submitted without the
    * mouse.
    */
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == oldPwdField)
         pwdField.requestFocus();
      else if (source == pwdField) {
         pwd_confirmField.requestFocus();
      } else if (source == pwd_confirmField)
         okButton.doClick();
      else if (source == okButton) {
         if (verify()) {
            try {
               //用URLConnection方式向服务器发送修改请求
               URL url = new URL(handle.getCodeBase(), "/ehome/servlet/ChangePwdServlet?Edition=" + Helper.getEdition() + "&UserID="
                                 + Helper.getSessionSchema().userID);
               // The new password is sent in the posted body as a UTF-8 form-encoded value, so
               // characters such as & or + cannot split the parameter.
               URLConnection urlConn = Helper.post(url, "NewPwd=" + URLEncoder.encode(new String(pwdField.getPassword()), "UTF-8"));

               // The Boolean string constructor gives true only for the text "true", in any case.
               // A missing header gives false and is reported as a network failure, leaving the
               // dialog open.
               Boolean reVal = new Boolean(urlConn.getHeaderField("ChangePwdFlag"));
               if (reVal.booleanValue()) {
                  JOptionPane.showMessageDialog(this, new JLabel("密码修改成功，重启客户端才会生效！"));
                  dispose();
               } else
                  JOptionPane.showMessageDialog(this, new JLabel("由于网络故障密码修改失败，请重试！"));
            } catch (Exception ex) {
               // Any failure while building the URL, posting or reading the reply ends up here,
               // and the dialog stays open.
               JOptionPane.showMessageDialog(this, "ChangePwdDialog:" + ex.getMessage());
            }
         }
      } else if (source == cancelButton) {
         dispose();
      }
   }

   //验证原密码及新密码与其确认是否相同
   public boolean verify() {
      // Stays true unless a check fails; an edition other than JWS or APPLET skips every check and
      // passes.
      boolean reVal = true;
      if (Helper.getEdition().equals("JWS")) {
         String oldPassword = new String(oldPwdField.getPassword());
         String password = new String(pwdField.getPassword());
         String confirmPassword = new String(pwd_confirmField.getPassword());
         // Compares against the password held in the session, so a wrong old password is rejected
         // without a server round trip.
         if (!Helper.getSessionSchema().password.equals(oldPassword)) {
            JOptionPane.showMessageDialog(this, new JLabel("您输入的原密码不正确！"));
            oldPwdField.requestFocus();
            reVal = false;
         }
         // This chain runs even when the old password was wrong, so two messages can appear, and
         // focus ends on the new-password field. Only the first failure in the chain is reported,
         // in this order: single quote, double quote, mismatch.
         if (password.indexOf("'") != -1) {
            JOptionPane.showMessageDialog(this, new JLabel("新密码包含非法字符'"));
            pwdField.requestFocus();
            reVal = false;
         } else if (password.indexOf("\"") != -1) {
            JOptionPane.showMessageDialog(this, new JLabel("新密码包含非法字符\""));
            pwdField.requestFocus();
            reVal = false;
         } else if (!password.equals(confirmPassword)) {
            JOptionPane.showMessageDialog(this, new JLabel("两次输入的密码不一致！"));
            pwdField.requestFocus();
            reVal = false;
         }
      } else if (Helper.getEdition().equals("APPLET")) {
         // The APPLET edition always fails verification, so OK never sends a request in that
         // edition.
         JOptionPane.showMessageDialog(this, new JLabel("本对话框只能用于JWS版！"));
         reVal = false;
      }
      return reVal;

   }

//设计密码输入框架
   static class ChangePwdPanel extends XLPanel {
      private final ChangePwdDialog dialog;

      public ChangePwdPanel(ChangePwdDialog dialog) {
         // Shared by every cell: horizontal fill, left anchoring, no horizontal weight and the
         // same vertical weight for each row.
         int fill = GridBagConstraints.HORIZONTAL;
         int anchor = GridBagConstraints.WEST;
         int weightx = 0;
         int weighty = 100;

         this.dialog = dialog;
         // Each label and its field get the same rowY value, which goes up by one after each pair;
         // labels get 0 and fields get 1 as the column argument.
         int rowY = 0;
         this.setBorder(BorderFactory.createEtchedBorder());
         dialog.oldPwdField.addActionListener(dialog);
         this.add(dialog.oldPwdLabel, 0, rowY, 1, 1, fill, anchor, weightx, weighty);
         this.add(dialog.oldPwdField, 1, rowY, 1, 1, fill, anchor, weightx, weighty);
         rowY++;
         dialog.pwdField.addActionListener(dialog);
         this.add(dialog.pwdLabel, 0, rowY, 1, 1, fill, anchor, weightx, weighty);
         this.add(dialog.pwdField, 1, rowY, 1, 1, fill, anchor, weightx, weighty);
         rowY++;
         dialog.pwd_confirmField.addActionListener(dialog);
         this.add(dialog.pwd_confirmLabel, 0, rowY, 1, 1, fill, anchor, weightx, weighty);
         this.add(dialog.pwd_confirmField, 1, rowY, 1, 1, fill, anchor, weightx, weighty);
      }

   }
}
