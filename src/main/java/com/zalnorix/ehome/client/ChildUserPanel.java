/*
 * Builds a form for one child user account (name, password, a yes/no email-notify choice and an
 * email address) and converts between it and a ChildUserSchema. The constructor's mode sets the
 * flow: ADD starts empty, UPDATE fills the fields from a schema, and VIEW fills them and then
 * locks every input. getSchema runs verify first and yields null when a check fails. The yes/no
 * buttons feed actionPerformed, which toggles whether the email area can be edited.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ChildUserPanel extends XLPanel implements ActionListener {
    /**
     * Mode codes compared in the constructor and getSchema; any other value behaves like ADD.
     */
    public final static int ADD = 1;
    public final static int VIEW = 3;
    public final static int UPDATE = 5;

    private int currentType;
    /**
     * Set by setSchema and written back by getSchema only in UPDATE mode, so an edited record
     * keeps its identity and parent link.
     */
    private int ID;
    private int parentUserID = 0;

    private JLabel userLabel = new JLabel(Helper.get("UserLabel"));
    private JTextField userField = new JTextField(20);

    private JLabel passwordLabel = new JLabel(Helper.get("PasswordLabel"));
    private JTextField passwordField = new JTextField(20);

	private JLabel needNotifyLabel = new JLabel(Helper.get("NeedEmailNotify"));
	private ButtonGroup group = new ButtonGroup();
	private JRadioButton yesRB = new JRadioButton(Helper.get("Yes"));
	private JRadioButton noRB = new JRadioButton(Helper.get("No"));

    private JLabel emailLabel = new JLabel(Helper.get("EmailLabel"));
	private JTextArea emailArea = new JTextArea(3, 16);

    /**
     * VIEW and UPDATE dereference schema, so it must be non-null there; ADD never reads it, which
     * is why main can pass null.
     */
    public ChildUserPanel(int currentType, ChildUserSchema schema) {
        this.currentType = currentType;
        initComponents();
        if (this.currentType == VIEW) {
            setSchema(schema);
            setReadOnly();
        } else if (this.currentType == UPDATE) {
            setSchema(schema);
		}
    }

    private void initComponents() {
        int x = 0;
        int y = 0;
        int width = 1;
        int height = 1;
		int fill = GridBagConstraints.HORIZONTAL;
        int anchor = GridBagConstraints.WEST;
        int weightx = 0;
        int weighty = 500;

        y = 0;
        // row 0
        add(userLabel, x, y, width, height, fill, anchor, weightx, weighty);
        add(userField, x+1, y, width, height, fill, anchor, weightx, weighty);

        // row 1
        y++;
        add(passwordLabel, x, y, width, height, fill, anchor, weightx, weighty);
        add(passwordField, x+1, y, width, height, fill, anchor, weightx, weighty);


		// row 2
		y++;
		add(needNotifyLabel, x, y, width, height, fill, anchor, weightx, weighty);
		JPanel rbPanel = new JPanel();
		// setSelected below fires no action event, so the email area starts with the JTextArea
		// default of editable.
		yesRB.addActionListener(this);
		noRB.addActionListener(this);
		rbPanel.add(yesRB);
		rbPanel.add(noRB);
		group.add(yesRB);
		group.add(noRB);
		yesRB.setSelected(true);	// default selected

		add(rbPanel, x+1, y, width, height, fill, anchor, weightx, weighty);


        // row 3
        y++;
        add(emailLabel, x, y, width, height, fill, anchor, weightx, weighty);
		add(new JScrollPane(emailArea), x+1, y, width, height, fill, anchor, weightx, weighty);
		emailArea.setToolTipText(Helper.get("ChildUserPanelMsg1"));

    }

    public void refresh() {
        userField.setText("");
        passwordField.setText("");
		emailArea.setText("");
    }

    /**
     * Called after setSchema in VIEW mode, because setSchema's doClick on yes makes the email area
     * editable; running this last leaves everything locked.
     */
    private void setReadOnly() {
        userField.setEditable(false);
        passwordField.setEditable(false);
		yesRB.setEnabled(false);
		noRB.setEnabled(false);
        emailArea.setEditable(false);
    }

    /**
     * The else-if chain reports and focuses only the first failure. After trimming, the name must
     * be 1 to 15 characters, the password 0 to 15, and an email is required only while yes is
     * selected; "  bob  " trims to 3 characters and passes.
     */
    public boolean verify() {
        boolean result = true;

        String tmpUserName = userField.getText().trim();
        String tmpPassword = passwordField.getText().trim();
        String tmpEmailName = emailArea.getText().trim();

        if (tmpUserName.length() == 0) {
            JOptionPane.showMessageDialog(this, Helper.get("ChildUserPanelMsg2"));
            userField.requestFocus();
            result = false;
        } else if (tmpUserName.length() > 15) {
            JOptionPane.showMessageDialog(this, Helper.get("ChildUserPanelMsg3"));
            userField.requestFocus();
            result = false;
        } else if (tmpPassword.length() > 15) {
            JOptionPane.showMessageDialog(this, Helper.get("ChildUserPanelMsg4"));
            passwordField.requestFocus();
            result = false;
		} else if (yesRB.isSelected() && tmpEmailName.length() == 0) {
			JOptionPane.showMessageDialog(this, Helper.get("ChildUserPanelMsg5"));
			emailArea.requestFocus();
			result = false;
		}

        return result;
    }

    /**
     * doClick, unlike setSelected, fires actionPerformed, so the email area's editability follows
     * the stored choice. NeedNotify must be non-null; any value but "1" selects no.
     */
    private void setSchema(ChildUserSchema schema) {
        ID = schema.ID;
        parentUserID = schema.ParentUserID;
        userField.setText(schema.User);
        passwordField.setText(schema.Password);
        emailArea.setText(schema.Email);
        if (schema.NeedNotify.equals("1")) {
            yesRB.doClick();
        } else {
            noRB.doClick();
        }
    }

    /**
     * Callers must check for null, which comes back after verify has shown its message. In ADD
     * mode ID and ParentUserID keep whatever a new ChildUserSchema holds.
     */
    public ChildUserSchema getSchema() {
        if (verify()) {
            ChildUserSchema schema = new ChildUserSchema();
            if(this.currentType==UPDATE){
                schema.ID = ID;
                schema.ParentUserID = parentUserID;
            }
            schema.User = userField.getText().trim();
            schema.Password = passwordField.getText().trim();
            schema.Email = emailArea.getText().trim();
            if(yesRB.isSelected()) {
                schema.NeedNotify = "1";
            } else {
                schema.NeedNotify = "0";
            }
            return schema;
        }
        return null;
    }

    public static void main(String args[]) {
        JFrame frame = new JFrame("test");
        frame.setSize(400, 400);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                System.exit(0);
            }
        });

        frame.getContentPane().add(new JScrollPane(new ChildUserPanel(ADD, null)));
        frame.show();
    }

    /**
     * Choosing no only blocks editing; text already in the email area stays and getSchema still
     * returns it.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == yesRB) {
            emailArea.setEditable(true);
        } else if (source == noRB) {
            emailArea.setEditable(false);
        }
    }

}
