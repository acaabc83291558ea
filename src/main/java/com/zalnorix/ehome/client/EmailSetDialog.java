/*
 * Runs a modal dialog that records email account settings for one remote tree node and sends them
 * to a servlet. The node's user object supplies a RemoteTreeNodeSchema, and the nested
 * EmailSetPanel lays out the dialog's own fields and prefills them from it, locking the provider
 * choice when one is already stored. OK runs verify, rejects a new provider whose
 * "<provider>.email" child already exists, and posts the settings. On a "true" reply it refreshes
 * the remote tree and closes; Cancel and the window close button discard the input.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.swing.XLPanel;

import java.awt.BorderLayout;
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
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class EmailSetDialog extends JDialog implements ActionListener {
	/**
	 * Adds the owner's components rather than its own and reads owner.remoteSchema, so the dialog
	 * must assign remoteSchema before constructing it. A stored provider marks an existing
	 * setting: the box shows it and is disabled, which actionPerformed later treats as modify
	 * mode.
	 */
	static class EmailSetPanel extends XLPanel {
        private final EmailSetDialog owner;

        public EmailSetPanel(EmailSetDialog owner, DefaultMutableTreeNode node) {
			this.owner = owner;

            int x = 0;
			int y = 0;
			int width = 1;
			int height = 1;
			int fill = GridBagConstraints.HORIZONTAL;
			int anchor = GridBagConstraints.WEST;
			int weightx = 0;
			int weighty = 100;

			y = 0;
			String rsp = null;
			rsp = owner.remoteSchema.getEmailSP();	// remote service provider
			if (rsp != null) {
				this.owner.serviceProviderBox.setSelectedItem(rsp);
				this.owner.serviceProviderBox.setEditable(false);
				this.owner.serviceProviderBox.setEnabled(false);
			}
			add(this.owner.serviceProviderLabel, x, y, width, height, fill, anchor, weightx, weighty);
			add(this.owner.serviceProviderBox, x+1, y, width, height, fill, anchor, weightx, weighty);

			// row 1
			y++;
			rsp = null;
			rsp = owner.remoteSchema.getEmailUser();	// remote user
			if (rsp != null) {
				this.owner.userField.setText(rsp);
			}
			add(this.owner.userLabel, x, y, width, height, fill, anchor, weightx, weighty);
			add(this.owner.userField, x+1, y, width, height, fill, anchor, weightx, weighty);

			// row 2
			y++;
			rsp = null;
			rsp = owner.remoteSchema.getEmailPwd();	// remote password
			if (rsp != null) {
				this.owner.pwdField.setText(rsp);
			}
			add(this.owner.pwdLabel, x, y, width, height, fill, anchor, weightx, weighty);
			add(this.owner.pwdField, x+1, y, width, height, fill, anchor, weightx, weighty);

			// row 3
			y++;
			// rsp still holds the stored password from row 2, so the confirmation starts equal to
			// it and an unchanged form passes verify.
			if (rsp != null) {
				this.owner.pwd_confirmField.setText(rsp);
			}
			add(this.owner.pwd_confirmLabel, x, y, width, height, fill, anchor, weightx, weighty);
			add(this.owner.pwd_confirmField, x+1, y, width, height, fill, anchor, weightx, weighty);

        }
    }


    /**
     * Column count shared by the three text fields.
     */
    private static final int LEN = 20;

	private RemoteTree remoteTree;
	private DefaultMutableTreeNode node;
	private RemoteTreeNodeSchema remoteSchema;

	private JLabel serviceProviderLabel = new JLabel("服务商：");
	private Object[] serviceProviders = {"163", "263", "126", "China", "Sina", "Sohu", "Yahoo"};
	private JComboBox serviceProviderBox = new JComboBox(serviceProviders);

	private JLabel userLabel = new JLabel("用户名：");
	private JTextField userField = new JTextField(LEN);

	private JLabel pwdLabel = new JLabel("密码：");
	private JTextField pwdField = new JTextField(LEN);

	private JLabel pwd_confirmLabel = new JLabel("密码确认：");
	private JTextField pwd_confirmField = new JTextField(LEN);



    private JPanel controlPanel = new JPanel();
    private JButton okButton = new JButton(Helper.get("OK"));
    private JButton cancelButton = new JButton(Helper.get("Cancel"));


    public EmailSetDialog(Frame parent, RemoteTree remoteTree, DefaultMutableTreeNode node) {
        super(parent, true);
		this.remoteTree = remoteTree;
		this.node = node;
		// Must run before the panel is built below, since EmailSetPanel reads remoteSchema in its
		// constructor.
		this.remoteSchema = (RemoteTreeNodeSchema) this.node.getUserObject();

        setTitle("邮件设置");
        setSize(260, 300);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		Container contentPane = getContentPane();
		EmailSetPanel form = new EmailSetPanel(this, node);
		contentPane.add(form, BorderLayout.CENTER);


        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        controlPanel.add(okButton);
        controlPanel.add(cancelButton);
		contentPane.add(controlPanel, "South");
    }

	/**
	 * Compares each direct child's toString with nodeName; on the first match it shows a message
	 * and returns true. A node with no children returns false.
	 */
	private boolean nodeNameExists(DefaultMutableTreeNode parentNode, String nodeName) {
		boolean result = false;
		int childCount = parentNode.getChildCount();
		int i = 0;
		String childName = null;
		TreeNode childNode = null;
		while (i < childCount) {
			childNode = parentNode.getChildAt(i);
			childName = childNode.toString();
			if (nodeName.equals(childName)) {
				result = true;
				JOptionPane.showMessageDialog(this, new JLabel(nodeName+"邮件设置"+"已经存在！"));
				break;
			}
			i++;
		}
		return result;
	}

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == okButton) {
            if (verify() == true) {
				String serviceProvider = "";
				// A disabled box means settings already exist, so the provider comes from the
				// schema rather than the list.
				if (serviceProviderBox.isEnabled()) {
					serviceProvider = serviceProviderBox.getSelectedItem().toString();
				} else {	// for modifying
					serviceProvider = remoteSchema.getEmailSP();
				}
				String user = userField.getText().trim();
				String pwd = pwdField.getText().trim();

				// The sibling check always runs first; the request goes ahead when no child is
				// named, say, "163.email", or when the schema already has a provider.
				if (!this.nodeNameExists(this.node, serviceProvider + ".email") || remoteSchema.getEmailSP() != null) {	// 没有同名邮箱设置或是点击修改邮箱属性按钮时
					try {
						// Only the user name is URL-encoded in the query; the password travels in
						// the POST body below. The JWS edition rebuilds the URL with extra edition
						// and session-user parameters.
						URL url = new URL(Helper.getCodeBase(), "/ehome/servlet/EmailSetServlet?serviceProvider=" + serviceProvider + "&user=" + URLEncoder.encode(user, "UTF-8"));


						if (Helper.getEdition().equals("JWS")) {
							url = new URL(Helper.getCodeBase(), "/ehome/servlet/EmailSetServlet?serviceProvider=" + serviceProvider + "&user=" + URLEncoder.encode(user, "UTF-8") + "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
						}


						InputStream in = Helper.post(url, "pwd=" + URLEncoder.encode(pwd, "UTF-8")).getInputStream();
						InputStreamReader isr = new InputStreamReader(in);
						BufferedReader br = new BufferedReader(isr);

						String returnInfo = br.readLine();
						// Only a first line equal to "true", ignoring case, counts as success; any
						// other reply, or none at all, leaves the dialog open without a message.
						boolean success = new Boolean(returnInfo).booleanValue();
						br.close();
						isr.close();
						in.close();
						if (success) {
							// A leaf's listing belongs to its parent, so the parent is refreshed;
							// otherwise the node itself is.
							if (node.isLeaf()) {
								remoteTree.refresh((DefaultMutableTreeNode)node.getParent());
							} else {
								remoteTree.refresh(node);
							}
							JOptionPane.showMessageDialog(this, new JLabel(serviceProvider+"邮件设置成功！"));
							this.dispose();
						}
					} catch (IOException ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage());
						ex.printStackTrace();
					}
				}
            }
        } else if (source == cancelButton) {
            this.dispose();
        }
	}

	/**
	 * Both checks run, not as an else-if chain, so both messages can appear and focus ends on the
	 * password field. An empty password passes when the confirmation is empty too.
	 */
	public boolean verify() {
		boolean result = true;
		String user = userField.getText().trim();
		String pwd = pwdField.getText().trim();
		String pwd_confirm = pwd_confirmField.getText().trim();

		if (user.length() == 0) {
			JOptionPane.showMessageDialog(this, "邮件的用户名不能为空！");
			userField.requestFocus();
			result = false;
		}
		if (!pwd.equals(pwd_confirm)) {
			JOptionPane.showMessageDialog(this, "两次输入的邮件密码不一致！");
			pwdField.requestFocus();
			result = false;
		}
		return result;
	}

}
