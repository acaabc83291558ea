/*
 * Modal, undecorated login dialog that sends the user name in the query string and the password in
 * a POST body to a login servlet under the main frame's codebase. It then acts on the integer in
 * the response's returnValue header. On 0 or 15 it reads a serialized SessionSchema from the
 * response body, stores it through Helper and closes. On 5 it fills the user and password into a
 * bundled payment page, writes the page to a Temp folder under the user's home and opens it
 * through the Windows shell. The other listed codes show a message and move focus. LoginPanel lays
 * out the dialog's components and registers the dialog as their ActionListener.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.SessionSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog implements ActionListener {

    /**
     * Used to load the payment page resource relative to this class's package.
     */
    private Class dialogClass = getClass();
    private Font font = new Font("宋体", Font.PLAIN, 12);
    private JLabel msgLabel = new JLabel();
    private MainFrame handle;
    private ImageIcon zalnorixLogo;
    private JLabel titleLabel;
    private JLabel userLabel = new JLabel("用户名：");
    private JTextField userField = new JTextField(15);
    private JLabel passwordLabel = new JLabel("密  码：");
    private JPasswordField passwordField = new JPasswordField(15);
    private JPanel controlPanel = new JPanel();
    private JButton okButton = new JButton("登录");
    private JButton cancelButton = new JButton("取消");
    private RegisterDialog registerDialog;
    /**
     * Nothing here creates the .EHome or Temp folders; if they are missing, the payment-page write
     * throws and the inner catch shows an error message.
     */
    private File eHome = new File(System.getProperty("user.home") + File.separator + ".EHome");
    private File temp = new File(eHome, "Temp");

    public LoginDialog(Frame f, MainFrame handle) {
        super(f, true);
        this.handle = handle;
        // A logo that fails to load is ignored; zalnorixLogo stays null and the title label shows
        // no image.
        try {
            zalnorixLogo = new ImageIcon(new URL(handle.getCodeBase() + "/images/sloganEHome.jpg"));
        } catch (Exception ex) {
        }
        titleLabel = new JLabel(zalnorixLogo);

        msgLabel.setFont(font);

        setSize(400, 300);
        setTitle("示例网络U盘-登录");
        // With no title bar, the dialog closes only through Cancel or a successful login.
        setUndecorated(true);

        getContentPane().add(new LoginPanel(LoginDialog.this), BorderLayout.CENTER);
        // pack() resizes to the panel's preferred size, overriding the earlier setSize.
        pack();
    }

    /**
     * Passes command to the Windows shell, which opens a file path with its associated program.
     * cmd.exe is used for the four listed NT-family names and command.com for other Windows names;
     * on other systems nothing happens.
     */
    private void open(String command) {
        String osname = System.getProperty("os.name");
        if (osname.toLowerCase().indexOf("windows") != -1) {
            try {
                Runtime r = Runtime.getRuntime();
                String prefix = "";
                String cmd;
                if (osname.equals("Windows NT")
                        || osname.equals("Windows 2000")
                        || osname.equals("Windows XP")
                        || osname.equals("Windows 2003")) {
                    cmd = prefix + "cmd.exe /C \"";
                } else {
                    cmd = prefix + "command.com /C \"";
                }
                // The command is wrapped in double quotes so paths with spaces reach the shell as
                // one argument.
                r.exec(cmd + command + "\"");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void actionPerformed(ActionEvent ae) {
        Object obj = ae.getSource();
        int returnValue;
        if (obj == cancelButton) {
            dispose();
        } else if (obj == userField) {
            // Enter in an empty user field leaves focus where it is.
            if (userField.getText().length() > 0) {
                passwordField.requestFocus();
            }
        } else if (obj == okButton) {
            try {

                // The user name is trimmed; the password is sent exactly as typed.
                String user = userField.getText().trim();
                String password = new String(passwordField.getPassword());
                URL url = new URL(
                        handle.getCodeBase() + "/servlet/JWSLoginServlet?" + "User=" + URLEncoder.encode(user, "UTF-8"));

                URLConnection connection = Helper.post(url, "Password=" + URLEncoder.encode(password, "UTF-8"));
                String value = connection.getHeaderField("returnValue");
                // Without the header nothing happens and the dialog stays open; a non-numeric
                // value throws, and the outer catch shows its message.
                if (value != null) {
                    returnValue = (new Integer(value)).intValue();
                    if (returnValue == 0 || returnValue == 15) {
                        // The body must be a Java-serialized SessionSchema; any other object
                        // causes a ClassCastException, which the outer catch reports.
                        ObjectInputStream streamFromServlet = new ObjectInputStream(connection.getInputStream());
                        SessionSchema sessionSchema = (SessionSchema) streamFromServlet.readObject();
                        streamFromServlet.close();
                        Helper.setSessionSchema(sessionSchema);
                        dispose();
                    } else if (returnValue == 5) {
                        msgLabel.setText("您的帐户已过期，请到续费后再使用！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                        try {
                            String fileContent = "";
                            // A missing resource gives null, which fails when read, and the inner
                            // catch then shows the error text.
                            InputStream is = dialogClass.getResourceAsStream("resources/onlinePay.html");
                            InputStreamReader isr = new InputStreamReader(is);
                            BufferedReader br = new BufferedReader(isr);
                            String s = "";
                            while ((s = br.readLine()) != null) {
                                fileContent += s + "\n";
                            }
                            br.close();
                            isr.close();
                            is.close();

                            // quoteReplacement inserts the values literally; for example, a
                            // password "a$1" would otherwise be read as a group reference and
                            // throw.
                            fileContent = fileContent.replaceAll("onlinepay_user", Matcher.quoteReplacement(user));
                            fileContent = fileContent.replaceAll("onlinepay_pwd", Matcher.quoteReplacement(password));
                            File f = new File(temp + File.separator + "onlinePay.html");
                            PrintWriter pw = new PrintWriter(new FileOutputStream(f));
                            pw.println(fileContent);
                            pw.close();
                            // The page is opened only on Windows; elsewhere it is written but
                            // nothing opens it.
                            open(f.toString());//用默认浏览器执行html文件
                        } catch (Exception ex) {
                            msgLabel.setText("调用升级页面错误：" + ex.getMessage() + "，请到www.renewal.example进行续费！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                        }
                    } else if (returnValue == 1) {
                        msgLabel.setText("您登录的用户" + user + "不存在，请检查！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                        userField.requestFocus();
                    } else if (returnValue == 3) {
                        msgLabel.setText("您的密码不正确，请检查！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                        passwordField.requestFocus();
                    } else if (returnValue == 17) {
                        msgLabel.setText("主用户的帐户已经过期！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                    } else if (returnValue == 16) {
                        msgLabel.setText("主用户不存在，请检查！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                        userField.requestFocus();
                    } else if (returnValue == 19) {
                        msgLabel.setText("子用户的密码不正确，请检查！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                        passwordField.requestFocus();
                    } else if (returnValue == 18) {
                        msgLabel.setText("子用户不存在，请检查！");
                        JOptionPane.showMessageDialog(this, msgLabel);
                        userField.requestFocus();
                    }
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        } else if (obj == passwordField) {
            // Enter in the password field runs the same login path as the OK button.
            okButton.doClick();
        }
    }

    /**
     * Adds the logo, user row, password row and button row in that order, and routes Enter and
     * button clicks to the dialog's actionPerformed.
     */
    static class LoginPanel extends XLPanel {
        private final LoginDialog dialog;

        public LoginPanel(final LoginDialog dialog) {
            this.dialog = dialog;
            this.setBorder(BorderFactory
                    .createEtchedBorder());
            // The dialog's constructor builds titleLabel before creating this panel, so the label
            // exists by this point.
            add(dialog.titleLabel, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 100);
            dialog.userLabel.setFont(dialog.font);
            // Registering here is what makes Enter in the user field move focus to the password
            // field.
            dialog.userField.addActionListener(dialog);
            add(dialog.userLabel, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 100);
            add(dialog.userField, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 100);
            dialog.passwordLabel.setFont(dialog.font);
            dialog.passwordField.addActionListener(dialog);
            add(dialog.passwordLabel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 100);
            add(dialog.passwordField, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 100);
            dialog.okButton.setFont(dialog.font);
            dialog.cancelButton.setFont(dialog.font);
            dialog.okButton.addActionListener(dialog);
            dialog.cancelButton.addActionListener(dialog);
            dialog.controlPanel.add(dialog.okButton);
            dialog.controlPanel.add(dialog.cancelButton);
            add(dialog.controlPanel, 0, 3, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 100);
        }
    }
}
