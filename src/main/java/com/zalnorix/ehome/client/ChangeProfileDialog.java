/*
 * A modal Swing dialog that loads the signed-in user's profile from a server, shows it as a grid
 * of labelled fields, checks the edits and sends the profile back. The nested panel's constructor
 * fetches a serialized UserSchema over a URLConnection, stores it through Helper.setUserSchema and
 * fills the dialog's fields from it. Its stream only accepts classes tied to UserSchema's own type
 * or declared field types. On OK, actionPerformed runs verify, then getSchema copies the trimmed
 * field text into Helper.getUserSchema's schema, which is written to a second servlet. A response
 * header decides success. When loading fails, OK is disabled, so a blank schema cannot be sent
 * over the stored profile.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The dialog owns every input component and acts as the listener for both buttons. The nested
 * panel reaches into these private fields to place and fill them.
 */
public class ChangeProfileDialog extends JDialog implements ActionListener {
    /**
     * Supplies the code base URL that both servlet requests are resolved against; it is set before
     * the panel is built because the panel reads it.
     */
    private MainFrameApp handle=null;
    /**
     * Column width for every single-line text field; the address area uses its own 3 rows by 10
     * columns instead.
     */
    private static final int LEN=30;

    private JLabel         titleLabel=new JLabel("带*号的项为必填项，用户名不能为中文！");

    private JLabel         userLabel=new JLabel("用户名(*)：");
    private JTextField     userField=new JTextField(LEN);
    private JLabel         emailLabel=new JLabel("电子邮件(*)：");
    private JTextField     emailField=new JTextField(LEN);
    private JLabel         nameLabel=new JLabel("姓名：");
    private JTextField     nameField=new JTextField(LEN);
    private JLabel         workPhoneLabel=new JLabel("工作电话：");
    private JTextField     workPhoneField=new JTextField(LEN);
    private JLabel         mobileLabel=new JLabel("移动电话：");
    private JTextField     mobileField=new JTextField(LEN);
    private JLabel         homePhoneLabel=new JLabel("家庭电话：");
    private JTextField     homePhoneField=new JTextField(LEN);
    private JLabel         addressLabel=new JLabel("地址：");
    private JTextArea      addressArea=new JTextArea(3,10);
    private JLabel         postcodeLabel=new JLabel("邮编：");
    private JTextField     postcodeField=new JTextField(LEN);
    private JLabel         companyLabel=new JLabel("公司：");
    private JTextField     companyField=new JTextField(LEN);
    private JLabel         jobTitleLabel=new JLabel("职位：");
    private JTextField     jobTitleField=new JTextField(LEN);
    private JLabel         passwordQuestionLabel=new JLabel("忘记密码提示：");
    private JTextField     passwordQuestionField=new JTextField(LEN);
    private JLabel         passwordAnswerLabel=new JLabel("忘记密码答案：");
    private JTextField     passwordAnswerField=new JTextField(LEN);
    private JPanel         controlPanel=new JPanel();
    private JButton        okButton=new JButton(Helper.get("OK"));
    private JButton        cancelButton=new JButton(Helper.get("Cancel"));

    /**
     * The dialog is modal (the true passed to super). Building the panel performs the load request
     * synchronously, and may disable okButton, before the dialog is shown. Field initializers have
     * already run by then, so the panel finds every component in place.
     */
    public ChangeProfileDialog(final Frame frame, MainFrameApp handle) {
        super(frame, true);
        // Must be assigned before the panel is created, because ChangeProfilePanel reads
        // dialog.handle to build its URL.
        this.handle=handle;

        this.setTitle("修改资料");
        this.setSize(400, 600);
        // Closing the window disposes it without saving, the same as Cancel.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        Container container=this.getContentPane();

        container.add(new ChangeProfilePanel(this), BorderLayout.CENTER);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        controlPanel.add(okButton);
        controlPanel.add(cancelButton);
        container.add(controlPanel, BorderLayout.SOUTH);
    }

    /**
     * Only the twelve edited properties are overwritten. Any other state in the schema returned by
     * Helper.getUserSchema goes to the server unchanged. Every value is trimmed, so "  bob " is
     * sent as "bob", and a field holding only spaces is sent as an empty string.
     */
    private UserSchema getSchema() {
        UserSchema schema=Helper.getUserSchema();

        schema.User=userField.getText().trim();
        schema.Email=emailField.getText().trim();
        schema.Name=nameField.getText().trim();
        schema.WorkPhone=workPhoneField.getText().trim();
        schema.Mobile=mobileField.getText().trim();
        schema.HomePhone=homePhoneField.getText().trim();
        schema.Address=addressArea.getText().trim();
        schema.Postcode=postcodeField.getText().trim();
        schema.Company=companyField.getText().trim();
        schema.JobTitle=jobTitleField.getText().trim();
        schema.PasswordQuestion=passwordQuestionField.getText().trim();
        schema.PasswordAnswer=passwordAnswerField.getText().trim();

        return schema;
    }

    public void actionPerformed(ActionEvent ae) {
        Object obj=ae.getSource();

        // Nothing is sent unless verify returns true. On failure the dialog stays open so the user
        // can correct the fields.
        if(obj==okButton) {
            if(verify()) {
                try {
                    URL codeBase=handle.getCodeBase();
                    URL url=new URL(codeBase, new StringBuffer("/ehome/servlet/StoreProfileServlet?Edition=").append(Helper
                                .getEdition()
                                ).toString()
                            );
                    URLConnection con=url.openConnection();

                    // Enabling output is what lets the schema travel as the request body; caches
                    // are turned off so the response always comes from the server.
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    con.setRequestProperty("Content-Type", "application/octet-stream");

                    ObjectOutputStream outstream=new ObjectOutputStream(con.getOutputStream());

                    // The whole schema object is serialized as the body. Closing the stream
                    // finishes the body before the response header is read below.
                    outstream.writeObject(getSchema());
                    outstream.flush();
                    outstream.close();

                    // Boolean(String) is true only for "true" in any letter case. A missing header
                    // (null) or any other value counts as failure, and the dialog remains open.
                    if(new Boolean(con.getHeaderField("ChangeProfileFlag")).booleanValue()) {
                        JOptionPane.showMessageDialog(this, new JLabel("资料修改成功，如果您修改了用户名，则须重启客户端才会生效！"));
                        dispose();
                    } else {
                        JOptionPane.showMessageDialog(this, new JLabel("由于网络故障资料修改失败，请重试！"));
                    }
                } catch(Exception excep) {
                    // Any error, from building the URL to reading the reply, is shown with its
                    // message and leaves the dialog open for another try.
                    JOptionPane.showMessageDialog(this, new StringBuffer("ChangeProfileDialog:").append(excep.getMessage()).toString());
                }
            }
        } else if(obj==cancelButton) {
            dispose();
        }
    }

    /**
     * Every field is checked independently, so one call can show several message boxes. Focus ends
     * on the last field that failed. Only the "JWS" edition is checked; "APPLET" always fails, and
     * any other edition passes with no checks at all.
     */
    public boolean verify() {
        boolean flag=true;

        // In the JWS edition, every field rejects both the single quote and the double quote. Only
        // the user name and the e-mail address must also be non-empty.
        if(Helper.getEdition().equals("JWS")) {
            String user=userField.getText().trim();
            if(user.length()==0) {
                JOptionPane.showMessageDialog(this, new JLabel("用户名不能为空！"));
                userField.requestFocus();
                flag=false;
            } else if(user.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("用户名包含非法字符'"));
                userField.requestFocus();
                flag=false;
            } else if(user.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("用户名包含非法字符\""));
                userField.requestFocus();
                flag=false;
            }

            String email=emailField.getText().trim();
            if(email.length()==0) {
                JOptionPane.showMessageDialog(this, new JLabel("电子邮件不能为空！"));
                emailField.requestFocus();
                flag=false;
            } else if(email.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("电子邮件包含非法字符'"));
                emailField.requestFocus();
                flag=false;
            } else if(email.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("邮件包含非法字符\""));
                emailField.requestFocus();
                flag=false;
            } else {
                // The address needs a '.' and an '@' anywhere, in any order. For example, "a.b@c"
                // passes, while "user@host" fails because it has no dot.
                int dotIndex=email.indexOf('.');
                int atIndex=email.indexOf('@');

                if((dotIndex==-1)||(atIndex==-1)) {
                    JOptionPane.showMessageDialog(this, new JLabel("电子邮件无效！"));
                    emailField.requestFocus();
                    flag=false;
                }
            }

            String name=nameField.getText().trim();
            if(name.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("姓名包含非法字符'"));
                nameField.requestFocus();
                flag=false;
            } else if(name.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("姓名包含非法字符\""));
                nameField.requestFocus();
                flag=false;
            }

            String workPhone=workPhoneField.getText().trim();
            if(workPhone.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("工作电话包含非法字符'"));
                workPhoneField.requestFocus();
                flag=false;
            } else if(workPhone.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("工作电话包含非法字符\""));
                workPhoneField.requestFocus();
                flag=false;
            }

            String mobile=mobileField.getText().trim();
            if(mobile.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("移动电话包含非法字符'"));
                mobileField.requestFocus();
                flag=false;
            } else if(mobile.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("移动电话包含非法字符\""));
                mobileField.requestFocus();
                flag=false;
            }

            String homePhone=homePhoneField.getText().trim();
            if(homePhone.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("家庭电话包含非法字符'"));
                homePhoneField.requestFocus();
                flag=false;
            } else if(homePhone.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("家庭电话包含非法字符\""));
                homePhoneField.requestFocus();
                flag=false;
            }

            String address=addressArea.getText().trim();
            if(address.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("地址包含非法字符'"));
                addressArea.requestFocus();
                flag=false;
            } else if(address.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("地址包含非法字符\""));
                addressArea.requestFocus();
                flag=false;
            }

            String postcode=postcodeField.getText().trim();
            if(postcode.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("邮编包含非法字符'"));
                postcodeField.requestFocus();
                flag=false;
            } else if(postcode.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("邮编包含非法字符\""));
                postcodeField.requestFocus();
                flag=false;
            }

            String company=companyField.getText().trim();
            if(company.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("公司包含非法字符'"));
                companyField.requestFocus();
                flag=false;
            } else if(company.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("公司包含非法字符\""));
                companyField.requestFocus();
                flag=false;
            }

            String jobTitle=jobTitleField.getText().trim();
            if(jobTitle.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("职位包含非法字符'"));
                jobTitleField.requestFocus();
                flag=false;
            } else if(jobTitle.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("职位包含非法字符\""));
                jobTitleField.requestFocus();
                flag=false;
            }

            String passwordQuestion=passwordQuestionField.getText().trim();
            if(passwordQuestion.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("忘记密码提示包含非法字符'"));
                passwordQuestionField.requestFocus();
                flag=false;
            } else if(passwordQuestion.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("忘记密码提示包含非法字符\""));
                passwordQuestionField.requestFocus();
                flag=false;
            }

            String passwordAnswer=passwordAnswerField.getText().trim();
            if(passwordAnswer.indexOf("'")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("忘记密码答案包含非法字符'"));
                passwordAnswerField.requestFocus();
                flag=false;
            } else if(passwordAnswer.indexOf("\"")!=-1) {
                JOptionPane.showMessageDialog(this, new JLabel("忘记密码答案包含非法字符\""));
                passwordAnswerField.requestFocus();
                flag=false;
            }
        } else if(Helper.getEdition().equals("APPLET")) {
            JOptionPane.showMessageDialog(this, new JLabel("本对话框只能用于JWS版！"));
            flag=false;
        }

        return flag;
    }

    /**
     * Static nested panel that loads the profile and lays out the dialog's components. It keeps
     * the dialog reference to reach its private fields and its handle.
     */
    static class ChangeProfilePanel extends XLPanel {
        private final ChangeProfileDialog dialog;

        public ChangeProfilePanel(ChangeProfileDialog dialog) {
            this.dialog=dialog;

            this.setBorder(BorderFactory.createEtchedBorder());

            UserSchema schema=null;

            try {
                URL codeBase=dialog.handle.getCodeBase();
                // The request names the edition and the user ID taken from the session schema, so
                // the server returns that user's stored profile.
                URL url=new URL(codeBase, new StringBuffer("/ehome/servlet/LoadProfileServlet?Edition=").append(Helper
                            .getEdition()).append("&UserID=").append(Helper.getSessionSchema().userID).toString());
                URLConnection con=url.openConnection();
                // resolveClass sees each class descriptor in the stream before any object of that
                // class is created. Rejecting one throws InvalidClassException, which the catch
                // below turns into an error message and a disabled OK button.
                ObjectInputStream instream=new ObjectInputStream(con.getInputStream()) {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class cls=super.resolveClass(desc);

                        if(!isProfileClass(cls)) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in profile data");
                        }
                        return cls;
                    }
                };

                // The top-level object can still be any accepted class, for example a field type
                // of UserSchema; the cast then throws ClassCastException, handled the same way as
                // other load failures.
                schema=(UserSchema) (instream.readObject());
                instream.close();
                // The loaded schema is stored so that getSchema can later take its starting point
                // from Helper.getUserSchema.
                Helper.setUserSchema(schema);
            } catch(Exception e) {
                // On any load failure the message is shown, and schema stays null for the fallback
                // below.
                JOptionPane.showMessageDialog(this, new JLabel(new StringBuffer("ChangeProfilePanel:").append(e.getMessage()).toString()));
            }
            // Without a loaded profile the dialog still opens, but nothing may be saved over the profile.
            if(schema==null) {
                schema=new UserSchema();
                dialog.okButton.setEnabled(false);
            }

            // Each profile row puts its label in column 0 and its component in column 1, with row
            // advancing by one. Only the title spans both columns. A zero horizontal weight and a
            // vertical weight of 100 on every cell share extra height across the rows.
            int     row=0;
            int     fill=GridBagConstraints.HORIZONTAL;
            int     anchor=GridBagConstraints.WEST;
            int     weightx=0;
            int     weighty=100;

            // Red title text draws attention to the required-field notice.
            dialog.titleLabel.setForeground(Color.red);
            add(dialog.titleLabel, 0, row, 2, 1, fill, anchor, weightx, weighty);
            row++;

            // Each component is filled from the loaded schema, or from the blank fallback schema
            // when loading failed.
            dialog.userField.setText(schema.User);
            add(dialog.userLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.userField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.emailField.setText(schema.Email);
            add(dialog.emailLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.emailField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.nameField.setText(schema.Name);
            add(dialog.nameLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.nameField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.workPhoneField.setText(schema.WorkPhone);
            add(dialog.workPhoneLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.workPhoneField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.mobileField.setText(schema.Mobile);
            add(dialog.mobileLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.mobileField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.homePhoneField.setText(schema.HomePhone);
            add(dialog.homePhoneLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.homePhoneField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.addressArea.setText(schema.Address);
            add(dialog.addressLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            // The address area is wrapped in a scroll pane so text longer than its three visible
            // rows can still be reached.
            add(new JScrollPane(dialog.addressArea), 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.postcodeField.setText(schema.Postcode);
            add(dialog.postcodeLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.postcodeField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.companyField.setText(schema.Company);
            add(dialog.companyLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.companyField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.jobTitleField.setText(schema.JobTitle);
            add(dialog.jobTitleLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.jobTitleField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.passwordQuestionField.setText(schema.PasswordQuestion);
            add(dialog.passwordQuestionLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.passwordQuestionField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;

            dialog.passwordAnswerField.setText(schema.PasswordAnswer);
            add(dialog.passwordAnswerLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.passwordAnswerField, 1, row, 1, 1, fill, anchor, weightx, weighty);
        }

        /**
         * Decides whether a class may appear in the profile stream. Array types are first reduced
         * to their element type, so String[][] is judged as String, and primitives always pass.
         * The loop then walks UserSchema and each of its superclasses up to Object. It accepts cls
         * when cls is the same as, or a supertype of, one of these classes or of any declared
         * field type, again with arrays stripped. If UserSchema declares String fields, then
         * String, CharSequence, Comparable and Serializable are all accepted. Only fields declared
         * directly on that chain count, not fields of those field types.
         */
        private static boolean isProfileClass(Class cls) {
            while(cls.isArray()) {
                cls=cls.getComponentType();
            }
            if(cls.isPrimitive()) {
                return true;
            }
            for(Class c=UserSchema.class; c!=null; c=c.getSuperclass()) {
                // Because the walk reaches Object, cls equal to Object is always accepted here.
                // The same holds for any interface that UserSchema or a superclass implements.
                if(cls.isAssignableFrom(c)) {
                    return true;
                }
                // getDeclaredFields returns private, static and transient fields too, so their
                // types widen the accepted set as well.
                Field[] fields=c.getDeclaredFields();
                for(int i=0; i<fields.length; i++) {
                    Class type=fields[i].getType();
                    while(type.isArray()) {
                        type=type.getComponentType();
                    }
                    if(cls.isAssignableFrom(type)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
