/*
 * Shows a modal dialog that collects a new shared user's details in a ChildUserPanel and sends
 * them to AddChildUserServlet. Pressing Add first runs the panel's verify check. It then builds a
 * query URL whose parameters depend on the edition Helper reports, and posts the password
 * separately in the request body. The dialog closes only when the first line of the server's reply
 * reads as true; otherwise it stays open and shows an error.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.ChildUserSchema;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AddChildUserDialog extends JDialog implements ActionListener
{
    private ChildUserPanel addChildUserPanel;
    private JPanel controlPanel = new JPanel();
    private JButton addButton = new JButton(Helper.get("Add"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));
    
    public AddChildUserDialog(Frame parent)
    {
        super(parent, true);
        setTitle(Helper.get("AddShareUser"));
        setSize(300, 400);
        this.addWindowListener(
            new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    // Closing the window discards the dialog without sending anything.
                    dispose();
                }
            }
        );    
        // The panel is the only source of the user, email, notify flag and password read in
        // actionPerformed.
        addChildUserPanel= new ChildUserPanel(ChildUserPanel.ADD, null);
        Container contentPane = this.getContentPane();
        contentPane.add(new JScrollPane(addChildUserPanel), BorderLayout.CENTER);
        controlPanel.add(addButton);
        controlPanel.add(cancelButton);
        addButton.addActionListener(this);
        cancelButton.addActionListener(this);
        contentPane.add(controlPanel, BorderLayout.SOUTH);
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        Object obj = evt.getSource();
        if (obj == cancelButton)
        {
            dispose();
        }
        else if (obj == addButton && addChildUserPanel.verify())
        {
            // Nothing is sent unless verify accepted the panel's input.
            try
            {
                URL url = null;
                // APPLET requests carry no user ID, while JWS requests add the session's userID.
                // In both, user and email are UTF-8 URL-encoded and NeedNotify is appended as its
                // string form.
                if(Helper.getEdition().equals("APPLET"))
                {
                    ChildUserSchema schema = addChildUserPanel.getSchema();
                    url = new URL(
                        Helper.getCodeBase() +
                        "/servlet/AddChildUserServlet?Edition=" +
                        Helper.getEdition() +
                        "&ChildUser=" + URLEncoder.encode(schema.User, "UTF-8") +
                        "&Email=" + URLEncoder.encode(schema.Email, "UTF-8") +
                        "&NeedNotify=" + schema.NeedNotify
                    );
                }
                else if(Helper.getEdition().equals("JWS"))
                {
                    ChildUserSchema schema = addChildUserPanel.getSchema();
                    url = new URL(
                        Helper.getCodeBase() +
                        "/servlet/AddChildUserServlet?Edition=" +
                        Helper.getEdition() +
                        "&UserID=" + 
                        Helper.getSessionSchema().userID +
                        "&ChildUser=" + URLEncoder.encode(schema.User, "UTF-8") +
                        "&Email=" + URLEncoder.encode(schema.Email, "UTF-8") +
                        "&NeedNotify=" + schema.NeedNotify
                    );
                }
                // The password goes in the POST body rather than the query string, read from a
                // fresh getSchema call.
                URLConnection newConn = Helper.post(url, "Password=" + URLEncoder.encode(addChildUserPanel.getSchema().Password, "UTF-8"));
                InputStream conIn = newConn.getInputStream();
                InputStreamReader conInR = new InputStreamReader(conIn);
                BufferedReader in = new BufferedReader(conInR);
                // Boolean(String) is true only for "true" in any case. "false", other text, or a
                // null line from an empty reply all give false, which keeps the dialog open.
                boolean ans = new Boolean(in.readLine()).booleanValue();
                in.close();
                conInR.close();
                conIn.close();
                if(ans)
                    dispose();
                else
                    JOptionPane.showMessageDialog(this, Helper.get("AddShareUserError"));
            }
            catch(Exception ex)
            {
                // Any failure, such as an I/O or encoding error, shows its message after the error
                // text, and the dialog stays open for another try.
                JOptionPane.showMessageDialog(this, Helper.get("AddShareUserError") + ":" + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    } 
}
