/*
 * Shows a modal dialog with a ChildUserPanel in update mode, filled from the given schema, and
 * sends the edited schema to the server when OK is pressed. OK first has the panel verify its
 * fields, then posts the panel's schema as one serialized object and reads a one-line true or
 * false reply. Success closes the dialog, while a false reply or an error shows a message and
 * keeps the dialog open.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.ChildUserSchema;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UpdateChildUserDialog extends JDialog implements ActionListener
{
    private ChildUserPanel updateChildUserPanel;
    private JPanel controlPanel = new JPanel();
    private JButton updateButton = new JButton(Helper.get("OK"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));

    public UpdateChildUserDialog(java.awt.Frame parent,ChildUserSchema schema)
    {
        super(parent,true);
        setTitle(Helper.get("UpdateSharedUser"));
        setSize(300,400);
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window discards any edits, just as Cancel does.
                dispose();
            }
        });

        updateChildUserPanel = new ChildUserPanel(ChildUserPanel.UPDATE,schema);

        Container contentPane = getContentPane();
        // The panel scrolls in the center area, while OK and Cancel stay fixed below it.
        contentPane.add(new JScrollPane(updateChildUserPanel),BorderLayout.CENTER);

        controlPanel.add(updateButton);
        controlPanel.add(cancelButton);
        updateButton.addActionListener(this);
        cancelButton.addActionListener(this);
        contentPane.add(controlPanel,BorderLayout.SOUTH);
    }
    public void actionPerformed( ActionEvent ae )
    {
        Object obj = ae.getSource();
        if(obj == cancelButton)
        {
            dispose();
        }
        else if(obj == updateButton)
        {
            // A failed check returns before any request is made, so the dialog stays open.
            if(!updateChildUserPanel.verify())
            {
                return;
            }
            URL u;
            URLConnection uc;
            InputStream is;
            InputStreamReader isr;
            BufferedReader br;
            ObjectOutputStream oos;
            boolean success=false;
            try
            {
                u = new URL(Helper.getCodeBase(),"/ehome/servlet/UpdateChildUserServlet");
                uc=u.openConnection();
                uc.setDoOutput(true);
                uc.setDoInput(true);
                // Enabling output lets the schema be sent as the request body, which is written
                // and closed before getInputStream asks for the reply.
                oos = new ObjectOutputStream(uc.getOutputStream());
                oos.writeObject(updateChildUserPanel.getSchema());
                oos.close();
                is = uc.getInputStream();
                isr=new InputStreamReader(is);
                br=new BufferedReader(isr);
                // Only a first line reading true, in any case, counts as success; an empty reply
                // gives false.
                success = new Boolean(br.readLine()).booleanValue();
                br.close();isr.close();is.close();
                if(success)
                {
                        dispose();
                }
                else
                {
                        JOptionPane.showMessageDialog(this,Helper.get("UpdateSharedUserFailed"));
                }
            } catch(Exception e)
            {
                // Network or stream errors are printed and shown, and the dialog stays open.
                e.printStackTrace();
                JOptionPane.showMessageDialog(this,Helper.get("UpdateSharedUserFailed"));
            }
        }
    }
}
