/*
 * Runs the file manager as an applet that signs the user in, shows a licence for acceptance and
 * then lays out the local and remote file trees side by side. init takes the edition, user and
 * locale from applet parameters or from a login dialog, hands the locale's resource stream to
 * Helper, then builds the fonts and components. It then shows a progress panel and starts
 * LoadThread. That thread compares the bundled licence with the stored copy, asks for acceptance
 * when they differ, and either swaps in the split pane or shows the decline text.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.swing.XLPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * 文件管理器的主入口
 * 可以作为Applet运行，也可以运行在JWS中
 */
public class MainFrame extends JApplet {
	/**
	 * Picks the resource file: "zh_CN" selects resources/charset_zh_CN.properties when that
	 * resource exists.
	 */
	private String locale;
	private String user;
	private double availableDays;
	private XLPanel progressPanel;
	/**
	 * Package-private so LoadThread's update Runnable can reach them.
	 */
	JProgressBar progressBar;
	JLabel progressLabel;
	/**
	 * Resource paths below are resolved against this class's package.
	 */
	private Class cl = getClass();
	private ImageIcon zalnorixLogo = new ImageIcon(cl.getResource("resources/ZalnorixLogo.gif"));
	/**
	 * Per-user folder holding the licence copy, the temp folder and the recycler.
	 */
	private File eHome = new File(System.getProperty("user.home") + File.separator + ".EHome");
	/**
	 * recycler is only assigned in initComponents, because its folder name comes from Helper.get.
	 */
	private File recycler, temp = new File(eHome, "Temp");
	private File licenceFile = new File(eHome, "EHome.lic");
	private Container contentPane;
	private Font systemFont, titleFont;
	private JTextArea licenceArea;

	/**
	 * Both texts are built one line at a time, each followed by '\n', and are compared for an
	 * exact match before loading.
	 */
	private String newLicenceInfo = "";
	private String oldLicenceInfo = "";
	private JLabel noLicenceLabel;
	private JSplitPane splitPane;
	private LocalTree localTree;
	private RemoteTree remoteTree;
	/**
	 * Held open until LoadThread finishes, which closes it.
	 */
	private java.io.InputStream is = null;

	public void init() {
		String edition = getParameter("edition");
		Helper.setEdition(edition);

		// For JWS the session schema is read after loginDialog.show() returns, so user and days
		// come from the login.
		if (edition.equals("JWS")) {
			locale = Locale.getDefault().toString();
			LoginDialog loginDialog = new LoginDialog(JOptionPane.getFrameForComponent(this), this);
			loginDialog.setLocationRelativeTo(this);
			loginDialog.show();
			setUser(Helper.getSessionSchema().user);
			setAvailableDays(Helper.getSessionSchema().availableDays);
		} else if (edition.equals("APPLET")) {
			user = getParameter("user");
			Helper.setChildUser(getParameter("childUser"));
			// "30" gives 30.0.
			availableDays = new Double(getParameter("availableDays")).doubleValue();
			locale = getParameter("locale");
		}
		Helper.setUser(user);
		Helper.setLocale(locale);
		String propFile = "resources/charset_" + locale + ".properties";
		if (cl.getResource(propFile) == null)
			propFile = "resources/charset.properties";
		is = cl.getResourceAsStream(propFile);
		// The stream reaches Helper before initLookAndFeel and initComponents, which both fetch
		// text through Helper.get.
		Helper.setResouceStream(is);
		Helper.setCodeBase(getCodeBase());
		initLookAndFeel();
		initComponents();
		// Tooltips stay visible for 60 seconds.
		ToolTipManager.sharedInstance().setDismissDelay(60000);
		contentPane = getContentPane();
		int fill = GridBagConstraints.HORIZONTAL;
		int anchor = GridBagConstraints.CENTER;
		int weightx = 0;
		int weighty = 100;
		progressPanel.setBackground(Color.WHITE);
		Box progressBox = Box.createVerticalBox();
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(600, 18));
		progressBox.add(progressBar);
		progressBox.add(Box.createVerticalStrut(10));
		progressLabel = new JLabel(Helper.get("Initializing"));
		progressBox.add(progressLabel);
		progressPanel.add(progressBox, 0, 0, 1, 1, fill, anchor, weightx, weighty);
		contentPane.add(progressPanel);
		// Loading runs off the event thread, so the progress panel can repaint between steps.
		new LoadThread(this).start();
	}

	public void setUser(String u) {
		user = u;
	}

	public void setAvailableDays(double d) {
		availableDays = d;
	}

	private void initLookAndFeel() {
		try {
			// If this look and feel cannot be loaded, the stack trace is printed and the current
			// one stays; the font overrides below then go to its defaults.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The font family name comes from the locale's resource file, so it can match the
		// language.
		systemFont = new Font(Helper.get("Font"), Font.PLAIN, 12);
		titleFont = new Font(Helper.get("Font"), Font.BOLD, 30);
		UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
		uiDefaults.put("Label.font", systemFont); 
		uiDefaults.put("MenuItem.font", systemFont);
		uiDefaults.put("FileChooser.font", systemFont);
		uiDefaults.put("ComboBox.font", systemFont);
		uiDefaults.put("CheckBox.font", systemFont);
		uiDefaults.put("List.font", systemFont);
		uiDefaults.put("Tree.rowHeight", new Integer(18));
		uiDefaults.put("RadioButton.font", systemFont);
		uiDefaults.put("Button.font", systemFont);
		uiDefaults.put("Table.font", systemFont);
		uiDefaults.put("TextField.font", systemFont);
		uiDefaults.put("PasswordField.font", systemFont);
		uiDefaults.put("TabbedPane.font", systemFont);
		uiDefaults.put("ToolTip.font", systemFont);
	}

	private void addContentPane() {
		splitPane.setContinuousLayout(false);
		splitPane.setOneTouchExpandable(true);
		// The split pane has not been laid out yet, so its width is still 0 and the divider lands
		// at half the applet width, e.g. 800 gives 400.
		splitPane.setDividerLocation((getWidth() - splitPane.getWidth()) / 2);
		splitPane.setLeftComponent(localTree);
		splitPane.setRightComponent(remoteTree);
		contentPane.add(splitPane, BorderLayout.CENTER);
		// Re-validating makes the newly added split pane appear without a resize.
		contentPane.invalidate();
		contentPane.validate();
	}

	/**
	 * Must run before init uses progressPanel and progressBar and before LoadThread reads
	 * licenceArea, noLicenceLabel or splitPane.
	 */
	public void initComponents() {
		recycler = new File(eHome, Helper.get("Recycler"));
		progressPanel = new XLPanel();
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setStringPainted(true);
		licenceArea = new JTextArea(18, 60);
		noLicenceLabel = new JLabel(Helper.get("DeclineText"));
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	}

	static class LoadThread extends Thread {
		final MainFrame frame;
		Runnable updateThread;
		/**
		 * value and loadingMsg are set on the loader thread, then updateThread is posted so the
		 * event thread copies them into the bar and label.
		 */
		int value;
		String loadingMsg;
		long sleepTime;

		public LoadThread(MainFrame c) {
			frame = c;
			sleepTime = 1;
			// One Runnable serves every step, since it reads the fields at the moment it runs.
			updateThread = new Runnable() {
				public void run() {
					frame.progressBar.setValue(value);
					frame.progressLabel.setText(loadingMsg);
				}
			};
		}

		public void run() {
			try {
				BufferedReader br;
				InputStreamReader isr;
				FileInputStream fis;
				// Set to true only when the licence is already accepted or is accepted now.
				boolean start = false;
				try {
					sleep(sleepTime);
					value = 10;
					loadingMsg = Helper.get("ReadingNewLicence");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					InputStream inputStream = frame.cl.getResourceAsStream("resources/EHome.lic");
					isr = new InputStreamReader(inputStream);
					br = new BufferedReader(isr);
					String s = "", line;
					while ((line = br.readLine()) != null)
						frame.newLicenceInfo += line + '\n';
					br.close();
					isr.close();
					inputStream.close();
					value = 20;
					loadingMsg = Helper.get("ReadNewLicenceOver");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					value = 30;
					loadingMsg = Helper.get("ReadingOldLicence");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					// With no folder or no stored licence, oldLicenceInfo stays "" and cannot
					// match a non-empty bundled text.
					if (frame.eHome.exists()) {
						if (frame.licenceFile.exists()) {
							fis = new FileInputStream(frame.licenceFile);
							isr = new InputStreamReader(fis);
							br = new BufferedReader(isr);
							s = "";
							while ((line = br.readLine()) != null)
								frame.oldLicenceInfo += line + '\n';
							br.close();
							isr.close();
							fis.close();
						}
					}
				} catch (java.io.IOException e) {
					// A read error is reported, but loading still goes on to verification.
					JOptionPane.showMessageDialog(frame, e.getLocalizedMessage());
				}
				value = 40;
				loadingMsg = Helper.get("ReadOldLicenceOver");
				SwingUtilities.invokeLater(updateThread);
				sleep(sleepTime);

				value = 50;
				loadingMsg = Helper.get("VerifyLicence");
				SwingUtilities.invokeLater(updateThread);
				sleep(sleepTime);
				// On a first run, or after the bundled licence text changes, one of these checks
				// fails and the licence dialog is shown.
				if (frame.licenceFile.exists() && frame.newLicenceInfo.equals(frame.oldLicenceInfo) && frame.recycler.exists() && frame.temp.exists()) {
					start = true;
				} else {
					frame.licenceArea.setEditable(false);
					frame.licenceArea.setWrapStyleWord(true);
					frame.licenceArea.setLineWrap(true);
					frame.licenceArea.setText(frame.newLicenceInfo);
					frame.licenceArea.setFont(frame.systemFont);
					Object[] buttons = { Helper.get("Accept"), Helper.get("Decline") };
					// The dialog returns the index of the pressed button, so Accept gives 0, which
					// equals YES_OPTION; Decline gives 1 and closing the dialog gives -1, and both
					// leave start false.
					int n = JOptionPane.showOptionDialog(frame, new JScrollPane(frame.licenceArea), Helper.get("LicenceTitle"), JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.INFORMATION_MESSAGE, frame.zalnorixLogo, buttons, buttons[0]);
					if (n == JOptionPane.YES_OPTION) {
						try {
							// eHome is created first because recycler and temp sit inside it.
							if (!frame.eHome.exists())
								frame.eHome.mkdir();
							if (!frame.recycler.exists())
								frame.recycler.mkdir();
							if (!frame.temp.exists())
								frame.temp.mkdir();
							FileOutputStream fos = new FileOutputStream(frame.licenceFile);
							// getBytes uses the platform default charset.
							fos.write(frame.newLicenceInfo.getBytes());
							fos.flush();
							fos.close();
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}
						// Loading starts even if creating the folders or writing the licence
						// threw.
						start = true;
					}
				}
				if (start) {
					value = 60;
					loadingMsg = Helper.get("LoadingLocalSystem");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					// Both trees are built on this thread, before the event-thread swap that shows
					// them.
					frame.localTree = new LocalTree(frame.getCodeBase(), frame.availableDays);
					value = 70;
					loadingMsg = Helper.get("LoadedLocalSystem");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					value = 80;
					loadingMsg = Helper.get("LoadingRemoteSystem");
					SwingUtilities.invokeLater(updateThread);
					frame.remoteTree = new RemoteTree(frame.getCodeBase(), frame.user);
					Helper.setRemoteTree(frame.remoteTree);
					value = 90;
					loadingMsg = Helper.get("LoadedRemoteSystem");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					value = 100;
					loadingMsg = Helper.get("LoadOver");
					SwingUtilities.invokeLater(updateThread);
					sleep(sleepTime);
					// Replaces the progress panel with the split pane on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							frame.contentPane.remove(frame.progressPanel);
							frame.addContentPane();
						}
					});
				} else {
					// Declined: the progress panel gives way to the decline text in a large red
					// font.
					JPanel p1 = new JPanel();
					frame.noLicenceLabel.setFont(frame.titleFont);
					frame.noLicenceLabel.setForeground(Color.RED);
					p1.add(frame.noLicenceLabel);
					frame.contentPane.remove(frame.progressPanel);
					frame.contentPane.add(p1);
					frame.contentPane.validate();
				}
				frame.is.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, e.getMessage());
			} catch (InterruptedException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, e.getMessage());
			}
			// clear the temp directory; it may not exist if the licence was declined
			File[] files = frame.temp.listFiles();
			// listFiles returns null when temp does not exist; only its direct entries are
			// deleted.
			if (files != null)
				for (int i = 0; i < files.length; i++)
					files[i].delete();
		}
	}
}
