/*
 * Modal dialog for sending an email whose attachment names are already set in the given
 * EmailSchema. The nested panel lays out recipient, copy, blind copy and subject fields, a
 * read-only list of the schema's file names and a body area. On send, verify requires a recipient
 * and a body. The field values are then written into the same schema object, which is serialized
 * to a servlet on the code base host, and the dialog closes only when the servlet answers true.
 * Cancel or the window close button dispose it without sending.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.EmailSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 发送邮件对话框
 *
 *
 */
public class SendMailDialog extends JDialog implements ActionListener
{
    private EmailSchema emailSchema;
    /**
     * LEN is the column count for the single-line fields, which sets their preferred width.
     */
    private static final int LEN = 45;
    private JLabel titleLabel = new JLabel(Helper.get("SendMailDialogMsg3"));
    private JLabel toLabel = new JLabel(Helper.get("Recipients"));
    private JTextField toField = new JTextField(LEN);
    private JLabel ccLabel = new JLabel(Helper.get("CC"));
    private JTextField ccField = new JTextField(LEN);
    private JLabel bccLabel = new JLabel(Helper.get("BCC"));
    private JTextField bccField = new JTextField(LEN);
    private JLabel subjectLabel = new JLabel(Helper.get("Subject"));
    private JTextField subjectField = new JTextField(LEN);
    private JLabel attachmentLabel = new JLabel(Helper.get("Attachment"));
    private JTextArea attachementArea = new JTextArea(3, 20);
    private JLabel textLabel = new JLabel(Helper.get("Body"));
    private JTextArea textArea = new JTextArea(10, 20);
    private JPanel controlPanel = new JPanel();
    private JButton sendButton = new JButton(Helper.get("Send"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));

    public SendMailDialog(Frame frame, EmailSchema schema)
    {
        super(frame, true);
        // The schema is kept by reference and its fields are overwritten on send, so the caller's
        // object holds the last attempted message even if sending fails.
        emailSchema = schema;
        setTitle(Helper.get("SendFile"));
        setSize(400, 430);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
        Container contentPane = getContentPane();
        contentPane.add(new SendMailPanel(this), "Center");
        sendButton.addActionListener(this);
        cancelButton.addActionListener(this);
        controlPanel.add(sendButton);
        controlPanel.add(cancelButton);
        contentPane.add(controlPanel, "South");
    }

    public void actionPerformed(ActionEvent e)
    {
        Object obj = e.getSource();
        if(obj == sendButton)
        {
            if(verify())
            {
                // Values are trimmed before being stored; verify checks only To and the body, so
                // an empty Cc, Bcc or Subject is sent as an empty string.
                emailSchema.To = toField.getText().trim();
                emailSchema.Cc = ccField.getText().trim();
                emailSchema.Bcc = bccField.getText().trim();
                emailSchema.Subject = subjectField.getText().trim();
                emailSchema.Text = textArea.getText().trim();
                try
                {
                    // The servlet path starts with a slash, so it replaces any path in the code
                    // base URL and keeps only its protocol, host and port.
                    URL url = new URL(Helper.getCodeBase(), "/ehome/servlet/SendMailServlet");
                    URLConnection connection = url.openConnection();
                    // setDoOutput makes the connection send a request body, which for HTTP means a
                    // POST; caching is switched off for this request.
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);
                    connection.setRequestProperty("Content-Type",
                                                     "application/octet-stream");
                    // The request body is a Java serialization stream of the EmailSchema, so the
                    // server needs a compatible class to read it.
                    ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
                    oos.writeObject(emailSchema);
                    oos.flush();
                    oos.close();
                    // The reply is read only after the output stream is closed, which completes
                    // the request.
                    InputStream inputStream = connection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(
                            inputStream);
                    BufferedReader bufferedReader = new BufferedReader(
                            inputStreamReader);
                    // Only the first reply line counts: "true" in any letter case gives success,
                    // and any other text, or no line at all (null), gives false.
                    boolean success = new Boolean(bufferedReader.readLine()).
                                           booleanValue();
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                    // On false the dialog stays open with no message, so the user may edit and
                    // send again.
                    if(success)
                    {
                        JOptionPane.showMessageDialog(this,
                                                      Helper.get("SendFileResult"));
                        dispose();
                    }
                }
                catch(IOException ioe)
                {
                    // Network or stream errors show the exception message and leave the dialog
                    // open.
                    JOptionPane.showMessageDialog(this, ioe.getMessage());
                    ioe.printStackTrace();
                }
            }
        }
        else if(obj == cancelButton)
        {
            dispose();
        }
    }

    public boolean verify()
    {
        boolean isValidated = true;
        // Recipients are checked before the body, so with both empty only the recipient message
        // appears and focus goes to the To field.
        if(toField.getText().trim().length() == 0)
        {
            JOptionPane.showMessageDialog(this, Helper.get("SendMailDialogMsg1"));
            toField.requestFocus();
            isValidated = false;
        }
        else if(textArea.getText().trim().length() == 0)
        {
            JOptionPane.showMessageDialog(this, Helper.get("SendMailDialogMsg2"));
            textArea.requestFocus();
            isValidated = false;
        }
        return isValidated;
    }

    static class SendMailPanel extends XLPanel
    {
        private final SendMailDialog dialog;

        public SendMailPanel(SendMailDialog sd)
        {
            dialog = sd;
            int fill = GridBagConstraints.HORIZONTAL;
            int anchor = GridBagConstraints.WEST;
            int weightx = 0;
            int weighty = 100;
            int row = 0;
            add(dialog.toLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.toField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
            add(dialog.ccLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.ccField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
            add(dialog.bccLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.bccField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
            add(dialog.subjectLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(dialog.subjectField, 1, row, 1, 1, fill, anchor, weightx, weighty);
            row++;
            // File names are joined with a comma and line break between them and none after the
            // last: {"a.txt", "b.txt"} shows as "a.txt," then "b.txt" on the next line; an empty
            // array leaves the area blank.
            for(int k = 0; k < dialog.emailSchema.Files.length; k++)
            {
                String filename = dialog.emailSchema.Files[k];
                if(k != dialog.emailSchema.Files.length - 1)
                {
                    dialog.attachementArea.append(filename + ",\n");
                }
                else
                {
                    dialog.attachementArea.append(filename);
                }
            }
            // The attachment list is display-only; attachments come from the schema and cannot be
            // edited here.
            dialog.attachementArea.setEditable(false);
            dialog.attachementArea.setWrapStyleWord(true);
            dialog.attachementArea.setLineWrap(true);
            add(dialog.attachmentLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(new JScrollPane(dialog.attachementArea), 1, row, 1, 1, fill, anchor, weightx,
                weighty);
            row++;
            // Word wrapping in both areas makes long text break at word boundaries inside the
            // scroll panes instead of scrolling sideways.
            dialog.textArea.setWrapStyleWord(true);
            dialog.textArea.setLineWrap(true);
            add(dialog.textLabel, 0, row, 1, 1, fill, anchor, weightx, weighty);
            add(new JScrollPane(dialog.textArea), 1, row, 1, 1, fill, anchor, weightx, weighty);
        }
    }
}
