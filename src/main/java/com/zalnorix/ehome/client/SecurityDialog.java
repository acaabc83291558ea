/*
 * Modal, undecorated dialog that asks the current user to re-enter their password before it goes
 * away. The nested panel shows the user name read-only and sends the OK button and Enter in the
 * password field to actionPerformed. That method checks the password by the edition Helper
 * reports; otherwise it shows an error and keeps the dialog open. The cancel button is disabled,
 * there is no title bar, and dispose is called only after a matching password, so within this
 * class that is the one way to close it.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.swing.XLPanel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * 系统灵敏数据保护
 *
 *
 */
public class SecurityDialog extends JDialog implements ActionListener
{
    private JLabel title1Label = new JLabel(Helper.get("SecurityDialogTitle1"));
    private JLabel title2Label = new JLabel(Helper.get("SecurityDialogTitle2"));
    private JLabel userLabel = new JLabel(Helper.get("UserLabel"));
    private JTextField userField = new JTextField(15);
    private JLabel passwordLabel = new JLabel(Helper.get("PasswordLabel"));
    private JPasswordField passwordField = new JPasswordField(15);
    private JPanel controlPanel = new JPanel();
    private JButton okButton = new JButton(Helper.get("OK"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));

    public SecurityDialog(Frame frame)
    {
        // Modal: the call that shows the dialog blocks until it is disposed.
        super(frame, true);
        setSize(300, 200);
        setUndecorated(true);
        getContentPane().add(new SecurityPanel(this), "Center");
    }

    /**
     * Clears the password field and moves focus there, letting callers prepare the dialog for
     * another entry.
     */
    public void reset()
    {
        passwordField.setText("");
        passwordField.requestFocus();
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if(source == okButton || source == passwordField)
        {
            // getPassword returns a char array; it is turned into a String so it can be compared
            // with equals.
            String password = new String(passwordField.getPassword());
            // In the APPLET edition the typed text is accepted when Helper.getPassword of it is
            // non-null and equal to it; in the JWS edition it must equal the session schema's
            // password; any other edition always ends in the error message.
            if((Helper.getEdition().equals("APPLET") &&
                Helper.getPassword(password) != null &&
                password.equals(Helper.getPassword(password)))
               || (Helper.getEdition().equals("JWS") &&
                   password.equals(Helper.getSessionSchema().password)))
            {
                dispose();
            }
            else
            {
                JOptionPane.showMessageDialog(this,
                                              Helper.get("SecurityDialogPasswordError"),
                                              Helper.get("SecurityDialogPasswordErrorTitle"),
                                              JOptionPane.ERROR_MESSAGE); //密码输入错误提示
                // Focus returns to the password field so the user can retype without clicking; the
                // wrong text is not cleared here.
                passwordField.requestFocus();
            }
        }
    }

    static class SecurityPanel extends XLPanel
    {
        private final SecurityDialog dialog;

        public SecurityPanel(SecurityDialog sd)
        {
            dialog = sd;
            setBorder(BorderFactory.createLineBorder(Color.BLUE));
            int fill = GridBagConstraints.HORIZONTAL;
            int anchor = GridBagConstraints.WEST;
            int weightx = 0;
            int weighty = 500;
            int row = 0;
                add(dialog.title1Label, 0, row, 2, 1, fill, anchor, weightx, weighty);
            row++;
                add(dialog.title2Label, 0, row, 2, 1, fill, anchor, weightx, weighty);
            row++;
                dialog.userField.setEditable(false);
                // The user name comes from the same edition switch as the password check; with any
                // other edition the field stays empty.
                if(Helper.getEdition().equals("JWS"))
                {
                    dialog.userField.setText(Helper.getSessionSchema().user);
                }
                else if(Helper.getEdition().equals("APPLET"))
                {
                    dialog.userField.setText(Helper.getUser());
                }
                add(dialog.userLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
                add(dialog.userField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
                dialog.passwordField.addActionListener(dialog);
                add(dialog.passwordLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
                add(dialog.passwordField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
                dialog.okButton.addActionListener(dialog);
                dialog.cancelButton.setEnabled(false);
                dialog.controlPanel.add(dialog.okButton);
                dialog.controlPanel.add(dialog.cancelButton);
                add(dialog.controlPanel, 0, row, 2, 1, fill, anchor, weightx, weighty);
        }
    }
}
