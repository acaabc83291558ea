/*
 * Collects a user name, email and a password entered twice, checks them, and posts a registration
 * request to the server. RegisterPanel places the dialog's own label and field objects into a
 * grid, and the dialog supplies the free-registration button. On the button press, verify runs
 * first, and the request is sent only when it returns true. The server's answer is an integer
 * response header, and each known code either closes the dialog after passing the user name back
 * to the login dialog or shows a message and moves focus to the field at fault.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.swing.XLPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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
import javax.swing.JTextField;

public class RegisterDialog extends JDialog implements ActionListener {
    /**
     * parent receives the registered user name on success; handle supplies the code base the
     * request URL is resolved against.
     */
    private AppLoginDialog parent;
    private MainFrameApp handle;
    private JLabel titleLabel = new JLabel("注：用户名不能为中文，电子邮件确保有效，否则可能影响您的正常使用！");
    private static final int LEN = 20;
    private JLabel userLabel = new JLabel("用户名：");
    private JTextField userField = new JTextField(LEN);
    private JLabel emailLabel = new JLabel("电子邮件：");
    private JTextField emailField = new JTextField(LEN);
    private JLabel pwdLabel = new JLabel("新密码：");
    private JPasswordField pwdField = new JPasswordField(LEN);
    private JLabel pwd_confirmLabel = new JLabel("新密码确认：");
    private JPasswordField pwd_confirmField = new JPasswordField(LEN);
    private JPanel controlPanel = new JPanel();
    private JButton okButton = new JButton("免费注册");

    public RegisterDialog(AppLoginDialog parent, MainFrameApp handle) {
        super(parent, true);
        this.parent = parent;
        this.handle = handle;
        setTitle("免费注册");
        setSize(450, 300);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        Container contentPane = this.getContentPane();
        // RegisterPanel is built here, after every field initializer has run, because it adds the
        // dialog's components directly.
        contentPane.add(new RegisterPanel(this), BorderLayout.CENTER);
        okButton.addActionListener(this);
        controlPanel.add(okButton);
        contentPane.add(controlPanel, BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            if (verify() == true) {
                try {
                    // User, email and edition go in the query string and the password goes as a
                    // separate Pwd body argument. User, email and password are URL-encoded as
                    // UTF-8, so a space or an ampersand cannot split a parameter; the edition is
                    // added unencoded. The path begins with a slash, so it replaces the code
                    // base's path and keeps only its scheme, host and port.
                    URLConnection connection = Helper.post(new URL(handle.getCodeBase(),
                            "/ehome/servlet/RegisterServlet?"
                            + "Edition="
                            + Helper.getEdition()
                            + "&User="
                            + URLEncoder.encode(userField.getText()
                            .trim(), "UTF-8")
                            + "&Email="
                            + URLEncoder.encode(emailField.getText()
                            .trim(), "UTF-8")), "Pwd="
                            + URLEncoder.encode(new String(pwdField
                            .getPassword()), "UTF-8"));
                    // 取Servlet头值
                    int returnValue = new Integer(
                            connection
                                    .getHeaderField("RegisterReturnValue"))
                            .intValue();
                    // Codes 0 to 3 each show a message; any other value shows nothing and leaves
                    // the dialog open. A missing or non-numeric header makes the Integer
                    // constructor throw a NumberFormatException, which the catch below reports
                    // with a RegisterDialog prefix.
                    if (returnValue == 0) {
                        JOptionPane.showMessageDialog(this, new JLabel(
                                "用户注册成功，请登录！"));
                        parent.setUser(userField.getText().trim());
                        this.dispose();
                    } else if (returnValue == 1) {
                        JOptionPane.showMessageDialog(this, new JLabel(
                                "用户名已经存在，请选择其它用户名注册！"));
                        userField.requestFocus();
                    } else if (returnValue == 2) {
                        JOptionPane.showMessageDialog(this, new JLabel(
                                "电子邮件已经存在，请选择其它电子邮件！"));
                        emailField.requestFocus();
                    } else if (returnValue == 3) {
                        JOptionPane.showMessageDialog(this, new JLabel(
                                "由于网络故障注册失败，请稍侯重试！"));
                    }
                } catch (Exception exception) {
                    JOptionPane.showMessageDialog(this, "RegisterDialog:"
                            + exception.getMessage());
                }
            }
        }
    }

    /**
     * Full checks run only for the JWS edition, APPLET is always rejected, and any other edition
     * returns true without checks. Only the first failing check is reported. The email check needs
     * only a dot and an at sign somewhere: a@b fails, a.b@c passes. Two empty passwords count as
     * matching.
     */
    public boolean verify() {
        boolean valid = true;
        if (Helper.getEdition().equals("JWS")) {
            String user = userField.getText().trim();
            String email = emailField.getText().trim();
            String pwd = new String(pwdField.getPassword());
            String pwd_confirm = new String(pwd_confirmField.getPassword());
            if (user.length() == 0) {
                JOptionPane.showMessageDialog(this, new JLabel("用户名不能为空！"));
                userField.requestFocus();
                valid = false;
            } else if (email.indexOf('.') == -1
                    || email.indexOf('@') == -1) {
                JOptionPane.showMessageDialog(this, new JLabel("您的邮件为无效邮件！"));
                emailField.requestFocus();
                valid = false;
            } else if (!pwd.equals(pwd_confirm)) {
                JOptionPane.showMessageDialog(this, new JLabel("两次输入的密码不一致！"));
                pwdField.requestFocus();
                valid = false;
            }
        } else if (Helper.getEdition().equals("APPLET")) {
            JOptionPane.showMessageDialog(this, new JLabel("本对话框只能用于JWS版！"));
            valid = false;
        }
        return valid;
    }

    static class RegisterPanel extends XLPanel {
        private final RegisterDialog dialog;

        /**
         * The title label spans both columns and is coloured red; every later row holds a label in
         * column 0 and its field in column 1.
         */
        public RegisterPanel(RegisterDialog dialog) {
            this.dialog = dialog;
            int fill = GridBagConstraints.HORIZONTAL;
            int anchor = GridBagConstraints.WEST;
            int weightx = 0;
            int weighty = 100;
            int row = 0;    // 1
            setBorder(BorderFactory.createEtchedBorder());
            dialog.titleLabel.setForeground(Color.RED);
            add(dialog.titleLabel, 0, row, 2, 1, fill, anchor, weightx, weighty);
            row++;    // 2
            add(dialog.userLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.userField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 3
            add(dialog.emailLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.emailField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 4
            add(dialog.pwdLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.pwdField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;    // 5
            add(dialog.pwd_confirmLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.pwd_confirmField, 1, row, 1, 1, fill, anchor, weightx, weighty);
        }
    }
}
