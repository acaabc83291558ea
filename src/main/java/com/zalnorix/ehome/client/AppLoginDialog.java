/*
 * Runs the client's login. A modal dialog collects a user name and password, refuses either one if
 * it contains a single or double quote, posts them to JWSLoginServlet, and reads an integer result
 * code from the returnValue response header. Codes 0 and 15 are followed by a serialized
 * SessionSchema, which is read through a class-name-filtered ObjectInputStream and handed to
 * Helper before the dialog closes. Other known codes show a message and usually move focus to the
 * field to correct. LoginPanel lays out the dialog's components and registers the dialog as their
 * listener, so every input event arrives in actionPerformed.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.SessionSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AppLoginDialog extends JDialog implements ActionListener
{
    /**
     * Used to load the bundled onlinePay.url resource relative to this class's package.
     */
    private Class                       dialogClass = this.getClass();
    private Font                        font = new Font("宋体", Font.PLAIN, 12);
    private JLabel                      msgLabel = new JLabel();
    private MainFrameApp                handle;
    private ImageIcon                   loginAdsLogo;
    private JLabel                      titleLabel;
    private JLabel                      userLabel = new JLabel("用户名：");
    private JTextField                  userField = new JTextField(15);
    private JLabel                      passwordLabel = new JLabel("密  码：");
    private JPasswordField              passwordField = new JPasswordField(15);
    private JPanel                      controlPanel = new JPanel();
    private JButton                     okButton = new JButton("  登 录  ");
    private JButton                     registerButton = new JButton("免费注册");
    /**
     * Per-user working directory and its Temp subdirectory, both created by the constructor if
     * absent; ehomeFavorites is created only when the renewal shortcut is written.
     */
    private File                        eHome = new File(System.getProperty("user.home") + File.separator + ".EHome");
    private File                        temp = new File(eHome, "Temp");
    private File                        ehomeFavorites = new File(System.getProperty("user.home") + File.separator + "Favorites" + File.separator + ".EHome");
    
    public AppLoginDialog(MainFrameApp handle)
    {
        super(handle, true);
        this.addWindowListener(
            new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    // Closing the login dialog ends the whole process, not just the dialog.
                    System.exit(0);
                }
            }
        );    
        
        this.handle = handle;
        try
        {        
            // Tries the GIF first. ImageIcon reports height -1 when an image failed to load, so
            // one -1 triggers the JPG attempt and a second -1 falls back to a text label.
            loginAdsLogo = new ImageIcon(new URL(handle.getCodeBase() + "/images/ads/login_ads.gif"));
            if(loginAdsLogo.getIconHeight() == -1)
                loginAdsLogo = new ImageIcon(new URL(handle.getCodeBase() + "/images/ads/login_ads.jpg"));
            if(loginAdsLogo.getIconHeight() != -1)
                titleLabel = new JLabel(loginAdsLogo);
            else
                titleLabel = new JLabel("如果您看到这行文字，说明现在有网络故障！");
        }
        catch(Exception e)
        {
        }
        msgLabel.setFont(font);
        this.setSize(450, 300);
        this.setTitle("星海网络U盘8.1.3 www.netdisk.example");
        // LoginPanel reads titleLabel and the other fields directly, so it must be built after the
        // title label is chosen above.
        this.getContentPane().add(new LoginPanel(this), BorderLayout.CENTER);

        if (!eHome.exists())
            eHome.mkdir();
        if (!temp.exists())
            temp.mkdir();
    }
    
    /**
     * Fills in the user name and moves focus to the password field, for a caller that already
     * knows the name.
     */
    public void setUser(String user)
    {
        userField.setText(user);
        passwordField.requestFocus();
    }
    
    /**
     * Deserialization resolves only classes whose names start with java. or com.zalnorix.ehome.;
     * any other class throws InvalidClassException. Because that is an IOException, it reaches the
     * network-failure message in actionPerformed.
     */
    private static ObjectInputStream openSessionStream(InputStream source) throws IOException
    {
        return new ObjectInputStream(source)
        {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                // Object-array names lose their leading brackets and the L...; wrapper before the
                // prefix check, so [[Ljava.lang.String; counts dims 2 and is checked as
                // java.lang.String.
                int dims = 0;
                while (dims < name.length() && name.charAt(dims) == '[')
                    dims++;
                if (dims > 0)
                {
                    if (dims < name.length() && name.charAt(dims) == 'L' && name.endsWith(";"))
                        name = name.substring(dims + 1, name.length() - 1);
                    else
                        return super.resolveClass(desc);
                }
                if (!name.startsWith("java.") && !name.startsWith("com.zalnorix.ehome."))
                    throw new InvalidClassException(desc.getName(), "unexpected class in session data");
                return super.resolveClass(desc);
            }
        };
    }
    
    /**
     * Hands a file path to the Windows shell so that its associated program opens it; on any other
     * os.name it does nothing.
     */
    private void open(String url)
    {
        String onThisPlatform = System.getProperty("os.name");
        if (onThisPlatform.toLowerCase().indexOf("windows")!=-1) 
        {
            try
            {
                Runtime rt = Runtime.getRuntime();
                String	command = new String("");
                // These four os.name values use cmd.exe and every other Windows name uses
                // command.com. The path is wrapped in double quotes, so C:\a\b.url becomes cmd.exe
                // /C "C:\a\b.url".
                if (onThisPlatform.equals("Windows NT") || onThisPlatform.equals("Windows 2000") || onThisPlatform.equals("Windows XP") || onThisPlatform.equals("Windows 2003"))
                    command += "cmd.exe /C \"";
                else
                    command += "command.com /C \"";
                command += url + "\"";
                rt.exec(command);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        Object obj = evt.getSource();
        if(obj == registerButton)
        {
			new RegisterDialog(this, handle).show();
        }
        else if(obj == userField)
        {
            // Enter in the user field moves to the password only when something was typed; Enter
            // in the password field submits, as the OK button does.
            if(userField.getText().length() > 0)
                passwordField.requestFocus();
        }
        else if(obj == okButton || obj == passwordField)
        {
            String user = userField.getText().trim();
            String password = new String(passwordField.getPassword());
            // Quotes are refused before any request, in this order: user single, user double,
            // password single, password double. Each case shows its own message and focuses the
            // offending field.
            if(user.indexOf("'") != -1)
            {
                JOptionPane.showMessageDialog(this, new JLabel("用户名包含非法字符'"));
                userField.requestFocus();
            }
            else if(user.indexOf("\"") != -1)
            {
                JOptionPane.showMessageDialog(this, new JLabel("用户名包含非法字符\""));
                userField.requestFocus();
            }
            else if(password.indexOf("'") != -1)
            {
                JOptionPane.showMessageDialog(this, new JLabel("密码包含非法字符'"));
                passwordField.requestFocus();
            }
            else if(password.indexOf("\"") != -1)
            {
                JOptionPane.showMessageDialog(this, new JLabel("密码包含非法字符\""));
                passwordField.requestFocus();
            }
            else if(user.indexOf("'") == -1 && user.indexOf("\"") == -1 && password.indexOf("'") == -1 && password.indexOf("\"") == -1)
            {
                try
                {
                    // The user name goes in the query string and the password in the POST body,
                    // both UTF-8 URL-encoded.
                    URL url = new URL(handle.getCodeBase() + "/servlet/JWSLoginServlet?User=" + URLEncoder.encode(user, "UTF-8"));
                    URLConnection newConn = Helper.post(url, "Password=" + URLEncoder.encode(password, "UTF-8"));
                    // A missing returnValue header leaves the dialog silent and open, and codes
                    // not handled below also show nothing.
                    String ans = newConn.getHeaderField("returnValue");
                    if(ans != null)
                    {
                        Integer ti = new Integer(ans);
                        int i = ti.intValue();
                        // 0 and 15 mean the login succeeded and a session schema follows
                        if(i == 0 || i == 15)
                        {
                            // Only the successful codes read the body, as a single SessionSchema
                            // object. It is stored in Helper before dispose, so it is already set
                            // when the modal dialog's show call returns.
                            ObjectInputStream in = openSessionStream(newConn.getInputStream());
                            SessionSchema sessionSchema = (SessionSchema)in.readObject();
                            in.close();
                            Helper.setSessionSchema(sessionSchema);
                            this.dispose();
                        }
                        else if(i == 5)
                        {
                            // Expired account: after the notice, the bundled onlinePay.url
                            // resource is copied into Favorites/.EHome/onlinePay.url and opened
                            // through the shell. Any failure there shows a different message
                            // instead.
                            msgLabel.setText("您的帐户已过期，请续费后再使用！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                            try
                            {
								String urlString = "";
								InputStream in = dialogClass.getResourceAsStream("resources/onlinePay.url");
								InputStreamReader conInR = new InputStreamReader(in);
								BufferedReader bin = new BufferedReader(conInR);
								String inLine = "";
								// Each line is rejoined with a newline, and println adds one more
								// at the end of the file.
								while ((inLine = bin.readLine()) != null)
									urlString += inLine + "\n";
								bin.close();
								conInR.close();
								in.close();
								if (!ehomeFavorites.exists())
									ehomeFavorites.mkdir();
								File onlinePay = new File(ehomeFavorites + File.separator + "onlinePay.url");
								PrintWriter out = new PrintWriter(new FileOutputStream(onlinePay));
								out.println(urlString);
								out.close();
								open(onlinePay.toString());
                            }
                            catch(Exception e)
                            {
                                msgLabel.setText("调用升级页面错误：" + e.getMessage() + "，请到www.netdisk.example进行续费！");
                                JOptionPane.showMessageDialog(this, msgLabel);
                            }
                        }
                        else if(i == 1)
                        {
                            // Codes 1, 3, 16, 18 and 19 move focus to the field their message
                            // points at, while 17 only shows its message.
                            msgLabel.setText("您登录的用户" + user + "不存在，请检查！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                            userField.requestFocus();
                        }
                        else if(i == 3)
                        {
                            msgLabel.setText("您的密码不正确，请检查！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                            passwordField.requestFocus();
                        }
                        else if(i == 17)
                        {
                            msgLabel.setText("主用户的帐户已经过期！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                        }
                        else if(i == 16)
                        {
                            msgLabel.setText("主用户不存在，请检查！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                            userField.requestFocus();
                        }
                        else if(i == 19)
                        {
                            msgLabel.setText("子用户的密码不正确，请检查！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                            passwordField.requestFocus();
                        }
                        else if(i == 18)
                        {
                            msgLabel.setText("子用户不存在，请检查！");
                            JOptionPane.showMessageDialog(this, msgLabel);
                            userField.requestFocus();
                        }
                    }
                }
                catch(MalformedURLException e)
                {
                    JOptionPane.showMessageDialog(this, "登录的URL不正确：" + e.getMessage());
                }
                catch(IOException e)
                {
                    JOptionPane.showMessageDialog(this, "网络故障，请检查：" + e.getMessage());
                }
                catch(ClassNotFoundException e)
                {
                    // Raised when readObject cannot load a class that passed the name filter.
                    JOptionPane.showMessageDialog(this, "Java造型出错：" + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the login form from the dialog's own components. gridy advances after each row, so
     * title, user, password and buttons stack in four rows, with each label at x 0 and its field
     * at x 1.
     */
    static class LoginPanel extends XLPanel
    {
        private final AppLoginDialog dialog;
        
        public LoginPanel(AppLoginDialog dialog)
        {
            this.dialog = dialog;
            this.setBorder(BorderFactory.createLineBorder(Color.BLUE));
            int fill = GridBagConstraints.HORIZONTAL;
            int anchor = GridBagConstraints.WEST;
            int weightx = 0;
            int weighty = 100;
            int gridy = 0;
            dialog.titleLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));        
            add(dialog.titleLabel, 0, gridy, 2, 1, fill, anchor, weightx, weighty); gridy++;
            dialog.userLabel.setFont(dialog.font);
            // Registering the dialog here is what routes Enter in both fields and clicks on both
            // buttons to actionPerformed.
            dialog.userField.addActionListener(dialog);
            add(dialog.userLabel, 0, gridy, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.userField, 1, gridy, 1, 1, fill, anchor, weightx, weighty); gridy++;
            dialog.passwordLabel.setFont(dialog.font);
            dialog.passwordField.addActionListener(dialog);
            add(dialog.passwordLabel, 0, gridy, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.passwordField, 1, gridy, 1, 1, fill, anchor, weightx, weighty); gridy++;
            dialog.okButton.setFont(dialog.font);
            dialog.registerButton.setFont(dialog.font);
            dialog.okButton.addActionListener(dialog);
            dialog.registerButton.addActionListener(dialog);
            dialog.controlPanel.add(dialog.okButton);
            dialog.controlPanel.add(dialog.registerButton);
            add(dialog.controlPanel, 0, gridy, 2, 1, fill, anchor, weightx, weighty);
        }
    }
}
