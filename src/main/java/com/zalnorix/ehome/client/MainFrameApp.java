/*
 * Runs the desktop client for a code base URL: main configures Helper, shows the frame and calls
 * start. start shows the login dialog, reads the session from Helper to enable the account items,
 * and asks for the licence. If it is accepted, the frame is filled with a split pane holding a
 * local and a remote tree; otherwise only a decline label appears. The account menu goes through
 * actionPerformed to the dialogs or to logoff, which disposes owned windows, empties the content
 * pane and calls start again.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.SessionSchema;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * 文件管理器的桌面程序(JWS版)：登录后左右显示本地树和远程树
 */
public class MainFrameApp extends JFrame implements ActionListener {
	/**
	 * URL taken from the command line; handed to both trees and returned by getCodeBase.
	 */
	private URL codeBase;
	private JMenuItem changePwdItem = new JMenuItem("修改密码");
	private JMenuItem changeProfileItem = new JMenuItem("修改资料");
	private JMenuItem upgradeItem = new JMenuItem("在线升级");
	private JMenuItem logoffItem = new JMenuItem("注销");

	public MainFrameApp(URL codeBase) {
		super("星海网络U盘");
		this.codeBase = codeBase;
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800, 600);
		JMenu menu = new JMenu("帐户");
		// All four items share this frame as their listener, and actionPerformed tells them apart
		// by comparing the event source.
		JMenuItem[] items = { changePwdItem, changeProfileItem, upgradeItem, logoffItem };
		for (int i = 0; i < items.length; i++) {
			items[i].addActionListener(this);
			menu.add(items[i]);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);
	}

	public URL getCodeBase() {
		return codeBase;
	}

	// 显示登录对话框，登录成功并接受许可协议后加载本地树和远程树
	public void start() {
		AppLoginDialog loginDialog = new AppLoginDialog(this);
		loginDialog.setLocationRelativeTo(this);
		loginDialog.show();
		// Read as soon as show returns, so the login dialog must have stored the session in Helper
		// by then.
		SessionSchema sessionSchema = Helper.getSessionSchema();
		// 修改密码和修改资料只对主用户的会话有效
		changePwdItem.setEnabled(sessionSchema.isMainUser);
		changeProfileItem.setEnabled(sessionSchema.isMainUser);
		// Stays false when reading or writing the licence throws, so an I/O error shows its
		// message and then the decline text.
		boolean accepted = false;
		try {
			accepted = acceptLicence();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
		if (!accepted) {
			// No trees are built; choosing logoff runs start again and asks for the licence once
			// more.
			getContentPane().add(new JLabel(Helper.get("DeclineText"), JLabel.CENTER), BorderLayout.CENTER);
			validate();
			return;
		}
		LocalTree localTree = new LocalTree(codeBase, sessionSchema.availableDays);
		RemoteTree remoteTree = new RemoteTree(codeBase, sessionSchema.user);
		Helper.setRemoteTree(remoteTree);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localTree, remoteTree);
		splitPane.setOneTouchExpandable(true);
		// With the initial 800-pixel width set in the constructor, this puts the divider at 400.
		splitPane.setDividerLocation(getWidth() / 2);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		// Needed because components are added after the frame is already visible, both from main
		// and from logoff.
		validate();
	}

	// 同MainFrame：已接受的协议与随程序的协议相同且文件夹都在时直接启动，否则请用户接受
	private boolean acceptLicence() throws IOException {
		File eHome = new File(System.getProperty("user.home"), ".EHome");
		File licenceFile = new File(eHome, "EHome.lic");
		// folders[0] is the .EHome folder itself; only the recycler and Temp folders are checked
		// below, and all three are created once the licence is accepted.
		File[] folders = { eHome, new File(eHome, Helper.get("Recycler")), new File(eHome, "Temp") };
		String licence = read(MainFrame.class.getResourceAsStream("resources/EHome.lic"));
		// Both texts pass through read, so line endings are made the same before comparing; a
		// bundled licence that differs from the saved copy asks the user again.
		if (licenceFile.exists() && folders[1].exists() && folders[2].exists() && licence.equals(read(new FileInputStream(licenceFile))))
			return true;
		JTextArea licenceArea = new JTextArea(licence, 18, 60);
		licenceArea.setEditable(false);
		licenceArea.setLineWrap(true);
		Object[] buttons = { Helper.get("Accept"), Helper.get("Decline") };
		// showOptionDialog returns the index of the chosen button, so Accept gives 0, equal to
		// YES_OPTION; Decline gives 1 and closing the dialog gives -1, and both return false.
		if (JOptionPane.showOptionDialog(this, new JScrollPane(licenceArea), Helper.get("LicenceTitle"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]) != JOptionPane.YES_OPTION)
			return false;
		// mkdir makes one level only, so .EHome comes first in the array; folders that already
		// exist are left as they are.
		for (int i = 0; i < folders.length; i++)
			folders[i].mkdir();
		FileOutputStream out = new FileOutputStream(licenceFile);
		// getBytes and read both use the platform charset, so the saved copy compares equal to the
		// bundled text on the next start.
		out.write(licence.getBytes());
		out.close();
		return true;
	}

	private static String read(InputStream in) throws IOException {
		// Each line gets a trailing newline, including the last, so the result does not depend on
		// the source's line endings; empty input gives an empty string. The stream is closed here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String text = "", line;
		while ((line = reader.readLine()) != null)
			text += line + '\n';
		reader.close();
		return text;
	}

	// 结束会话，关闭所有对话框，重新从登录开始
	public void logoff() {
		// Dialogs opened with this frame as owner are disposed so that none outlives the session.
		Window[] windows = getOwnedWindows();
		for (int i = 0; i < windows.length; i++) {
			windows[i].dispose();
		}
		getContentPane().removeAll();
		repaint();
		start();
	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if (obj == changePwdItem) {
			new ChangePwdDialog(this, this).show();
		} else if (obj == changeProfileItem) {
			new ChangeProfileDialog(this, this).show();
		} else if (obj == upgradeItem) {
			new UpgradeDialog(this).show();
		} else if (obj == logoffItem) {
			logoff();
		}
	}

	public static void main(String[] args) throws Exception {
		// args[0] must hold the code base; with no argument this throws
		// ArrayIndexOutOfBoundsException, and a malformed one throws MalformedURLException.
		URL codeBase = new URL(args[0]);
		Helper.setEdition("JWS");
		Helper.setLocale(Locale.getDefault().toString());
		Helper.setResouceStream(MainFrameApp.class.getResourceAsStream("resources/charset.properties"));
		Helper.setCodeBase(codeBase);
		MainFrameApp app = new MainFrameApp(codeBase);
		// Made visible before start so the login dialog can be placed relative to the frame.
		app.setVisible(true);
		app.start();
	}
}
