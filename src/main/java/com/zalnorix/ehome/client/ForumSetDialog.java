/*
 * A modal dialog that lets the user enter or change a forum account (provider, user name, password
 * and its confirmation) for one node of the remote tree. The form starts filled from the node's
 * RemoteTreeNodeSchema. When OK is pressed, actionPerformed runs verify, then checks the node's
 * children for a duplicate name. It then sends the provider and user in the query and the password
 * in a POST body to ForumSetServlet. A first response line of "true" refreshes the tree and closes
 * the dialog; any other reply leaves it open.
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
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/**帖吧设置类
 */
@SuppressWarnings("serial")
public class ForumSetDialog extends JDialog implements
		ActionListener {
	/**
	 * Column count shared by all three text fields.
	 */
	private static final int LEN = 20;

	private RemoteTree remoteTree;

	private DefaultMutableTreeNode node;
	private RemoteTreeNodeSchema remoteSchema;

	/**
	 * 帖吧服务商标签
	 */
	private JLabel serviceProviderLabel = new JLabel("服务商：");

	/**
	 * Items offered by the provider combo; actionPerformed maps only this one entry to a provider
	 * identifier.
	 */
	private Object[] serviceProviders = { "天涯" };

	private JComboBox serviceProviderBox = new JComboBox(serviceProviders);

	/**
	 * 帖吧用户名标签
	 */
	private JLabel userLabel = new JLabel("用户名：");

	private JTextField userField = new JTextField(LEN);

	/**
	 * 帖吧密码标签
	 */
	private JLabel pwdLabel = new JLabel("密码：");

	private JTextField pwdField = new JTextField(LEN);

	/**
	 * 密码确认标签
	 */
	private JLabel pwd_confirmLabel = new JLabel("密码确认：");

	private JTextField pwd_confirmField = new JTextField(LEN);

	private JPanel controlPanel = new JPanel();
	/**
	 * 确定按钮
	 */
	private JButton okButton = new JButton(Helper.get("OK"));

	/**
	 * 取消按钮
	 */
	private JButton cancelButton = new JButton(Helper.get("Cancel"));

	/**
	 * 帖吧设置面板
	 */
	static class ForumSetPanel extends XLPanel {
		/**
		 * The dialog whose components this panel lays out and whose remoteSchema it reads.
		 */
		private final ForumSetDialog owner;

		/**
		 * Builds four label/field rows in a two-column grid, incrementing gridy per row, and fills
		 * each field from the stored schema values that are non-null. A stored provider locks the
		 * combo, which is how actionPerformed later tells editing an existing setting from
		 * creating a new one.
		 */
		public ForumSetPanel(ForumSetDialog dialog,
				DefaultMutableTreeNode node) {
			owner = dialog;
			int gridy = 0;
			int gridWidth = 1;
			int fill = GridBagConstraints.HORIZONTAL;
			int anchor = GridBagConstraints.WEST;
			String serviceProvider = owner.remoteSchema.getForumSP();
			if (serviceProvider != null) {
				dialog.serviceProviderBox.setSelectedItem(serviceProvider);
				dialog.serviceProviderBox.setEditable(false);
				dialog.serviceProviderBox.setEnabled(false);
			}
			// Every row gets the same vertical weight, so extra dialog height is split evenly
			// among the four rows.
			int weighty = 100;
			add(dialog.serviceProviderLabel, 0, gridy, gridWidth, 1, fill,
					anchor, 0, weighty);

			add(dialog.serviceProviderBox, 1, gridy, gridWidth, 1, fill, anchor,
					0, weighty);
			
			gridy++;
			String forumUser = owner.remoteSchema.getForumUser();
			if (forumUser != null) {
				dialog.userField.setText(forumUser);
			}
			add(dialog.userLabel, 0, gridy, gridWidth, 1, fill, anchor, 0,
					weighty);
			add(dialog.userField, 1, gridy, gridWidth, 1, fill, anchor, 0,
					weighty);
			
			gridy++;
			String forumPwd = owner.remoteSchema.getForumPwd();
			if (forumPwd != null) {
				dialog.pwdField.setText(forumPwd);
			}
			add(dialog.pwdLabel, 0, gridy, gridWidth, 1, fill, anchor, 0,
					weighty);
			add(dialog.pwdField, 1, gridy, gridWidth, 1, fill, anchor, 0,
					weighty);
			
			gridy++;
			// The confirmation field gets the same stored password, so reopening and pressing OK
			// without edits passes verify.
			if (forumPwd != null) {
				dialog.pwd_confirmField.setText(forumPwd);
			}
			add(dialog.pwd_confirmLabel, 0, gridy, gridWidth, 1, fill, anchor,
					0, weighty);
			add(dialog.pwd_confirmField, 1, gridy, gridWidth, 1, fill, anchor,
					0, weighty);
		}

	}

	public ForumSetDialog(Frame frame, RemoteTree remoteTree,
			DefaultMutableTreeNode node) {
		// Modal, so showing the dialog blocks the caller until dispose is called.
		super(frame, true); // modal!
		this.remoteTree = remoteTree;
		this.node = node;

		// The node's user object must be a RemoteTreeNodeSchema, or this cast throws
		// ClassCastException; it must be set before the panel is built, because the panel reads
		// it.
		remoteSchema = (RemoteTreeNodeSchema) node.getUserObject();
		setTitle("我的论坛设置");
		setSize(260, 300);

		// close on window close
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		Container contentPane = getContentPane();

		// Constructed after remoteSchema is assigned, since ForumSetPanel reads the stored
		// provider, user and password from it.
		contentPane.add(new ForumSetPanel(this, node), BorderLayout.CENTER);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		controlPanel.add(okButton);
		controlPanel.add(cancelButton);
		contentPane.add(controlPanel, BorderLayout.SOUTH);

	}

	/**
	 * Compares text with the toString of each direct child only. On the first match it shows a
	 * message and stops; with no children it returns false.
	 */
	private boolean nodeNameExists(DefaultMutableTreeNode parentNode,
			String text) {
		boolean nameExist = false;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			String nodeName = parentNode.getChildAt(i).toString();
			if (text.equals(nodeName) == true) {
				nameExist = true;
				JLabel label = new JLabel(text + "论坛设置已经存在！");
				JOptionPane.showMessageDialog(this, label);
				break;
			}
		}
		return nameExist;
	}

	/**
	 * Handles both buttons; OK runs validation, the duplicate check and the server call in that
	 * order, and closes only on a confirmed success.
	 */
	public void actionPerformed(ActionEvent event) {
		Object obj = event.getSource();
		if (obj == okButton) {
			if (verify() == true) {
				String serviceProvider = "";
				// An enabled combo means a new setting, so the selection is translated; any other
				// selection would leave the provider empty and the node name ".forum". A disabled
				// combo reuses the stored provider.
				if (serviceProviderBox.isEnabled() == true) {
					if (serviceProviderBox.getSelectedItem().toString()
							.equals("天涯")) {
						serviceProvider = "tianya";
					}
				} else {
					serviceProvider = remoteSchema.getForumSP();
				}
				String forumUser = userField.getText().trim();
				String forumPwd = pwdField.getText().trim();
				// Child name for the setting, formed as the provider identifier plus ".forum",
				// used for the duplicate check.
				String nodeName = serviceProvider + ".forum";

				// A duplicate name blocks only new settings; when the schema already has a
				// provider, the existing setting is saved again.
				if (nodeNameExists(node, nodeName) == false
						|| remoteSchema.getForumSP() != null) { // 验证是否存在
					try {
						// Provider and user travel URL-encoded in the query string; the password
						// is kept out of the URL and sent in the POST body below.
						String urlString = "/ehome/servlet/ForumSetServlet?serviceProvider="
								+ URLEncoder.encode(serviceProvider, "UTF-8")
								+ "&user="
								+ URLEncoder.encode(forumUser, "UTF-8");

						// The JWS edition also identifies the session user, so Helper's session
						// schema must be set before this runs.
						if (Helper.getEdition().equals("JWS")) {
							urlString += "&Edition="
									+ URLEncoder.encode(Helper.getEdition(), "UTF-8")
									+ "&User="
									+ URLEncoder.encode(
											Helper.getSessionSchema().user,
											"UTF-8");
						}
						// The path starts with "/", so it resolves against the codebase host root,
						// not the codebase directory.
						URL url = new URL(Helper.getCodeBase(), urlString);
						URLConnection connection = Helper.post(url, "pwd=" + URLEncoder.encode(forumPwd, "UTF-8"));
						InputStream inputStream = connection.getInputStream();
						InputStreamReader inputStreamReader = new InputStreamReader(
								inputStream);
						BufferedReader reader = new BufferedReader(
								inputStreamReader);
						String returnInfo = reader.readLine();
						// Boolean parsing treats only "true", ignoring case, as success; any other
						// line, or null on an empty response, leaves the dialog open without a
						// message.
						boolean isSuccess = new Boolean(returnInfo).booleanValue();
						reader.close();
						inputStreamReader.close();
						inputStream.close();
						if (isSuccess == true) {
							// A leaf cannot be reloaded as a container, so its parent is refreshed
							// instead.
							if (node.isLeaf() == true) {
								remoteTree.refresh((DefaultMutableTreeNode) node
										.getParent());
							} else {
								remoteTree.refresh(node);
							}

							JLabel label = new JLabel(serviceProvider
									+ "论坛设置成功！");
							JOptionPane.showMessageDialog(this, label);
							dispose();
						}
					} catch (IOException e) {
						// Network errors are shown to the user and the dialog stays open for
						// another try.
						JOptionPane.showMessageDialog(this, e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} else if (obj == cancelButton) {
			dispose();
		}
	}

	/**
	 * Runs both checks so every failure is reported, and when both fail focus ends on the password
	 * field. Matching empty passwords pass.
	 */
	public boolean verify() {
		boolean isSuccess = true;

		String forumUser = userField.getText().trim();
		String forumPwd = pwdField.getText().trim();
		String pwd_confirm = pwd_confirmField.getText().trim();

		if (forumUser.length() == 0) {
			JOptionPane.showMessageDialog(this, "论坛的用户名不能为空！");
			isSuccess = false;
			userField.requestFocus();
		}
		if (forumPwd.equals(pwd_confirm) == false) {
			JOptionPane.showMessageDialog(this, "两次输入的论坛密码不一致！");
			isSuccess = false;
			pwdField.requestFocus();
		}

		return isSuccess;
	}
}
