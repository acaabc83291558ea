/*
 * Swing panel that shows a file tree held on a server and runs file actions on it through HTTP GET
 * requests to servlets under /ehome/servlet, resolved against the codebase URL. The constructor
 * builds the progress strip, popup menu, quota title bar, tree and vertical toolbar in that order.
 * Loading the tree reads quota headers and a serialized DefaultMutableTreeNode, and toolbar setup
 * then needs a selected row to work out button states. Static fields (tree, selected node, quota
 * numbers and labels, processing flag) are shared with other classes and across instances. Actions
 * dispatch from actionPerformed; downloads run on a DownloadThread that posts progress back to the
 * event thread.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.EmailSchema;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.schema.SessionSchema;
import com.zalnorix.ehome.swing.LTreeCellRenderer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Acts as the single ActionListener for every popup item and toolbar button it creates, so
 * actionPerformed tells actions apart only by comparing the event source against each item/button
 * pair.
 */
public class RemoteTree extends JPanel implements ActionListener {
	
	/**
	 * Type codes passed to verifyFileNameUnique. NEW checks the name against the given node's
	 * children; RENAME checks it against the given node's siblings. No other values are passed in
	 * this class.
	 */
	private static final int NEW = 0;
	private static final int RENAME = 5;	

	/**
	 * Base URL for every servlet request. The servlet paths start with "/", so new URL(codebase,
	 * "/ehome/...") keeps the codebase host and port but replaces its path.
	 */
	private URL codebase;
	private String user;
	/**
	 * Icons below are looked up relative to this class's package through getResource, so the
	 * resources folder must sit beside this class.
	 */
	private Class resourceClass = this.getClass();
	private Font systemFont = new Font(Helper.get("Font"), Font.PLAIN, 12);
	/**
	 * totalCapacity holds megabytes (it is always multiplied by 1024 * 1024 before use) while
	 * usedCapacity holds bytes. Both are static so updateSpaceBar and getAvailableBytes can be
	 * called without an instance.
	 */
	private static long totalCapacity, usedCapacity;

	private JPanel titlePanel = new JPanel();

	private JLabel titleLabel;
	
	/**
	 * Shows the used share of the quota as a whole percent from 0 to 100, as computed by
	 * updateSpaceBar, addRemoteTree, delete and paste.
	 */
	private static JProgressBar spaceBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	private JLabel totalCapacityLabel;
	/**
	 * Static, but assigned in the instance method addTitlePanel, so it points at the label of the
	 * most recently built panel.
	 */
	private static JLabel availableCapacityLabel;

	/**
	 * Public and static so other classes can reach the tree and the node that actions apply to.
	 * selectedNode is moved by tree expansion, double clicks, the popup menu and delete.
	 */
	public static JTree remoteTree;
	public static DefaultMutableTreeNode selectedNode = null;

	private Thread downloadThread;
	/**
	 * Temp file that DownloadThread writes into; the Cancel handler closes it after stopping the
	 * thread.
	 */
	private RandomAccessFile raf = null;
	
	private JPanel progressPanel = new JPanel();
	private JLabel fileSizeLabel = new JLabel();
	/**
	 * Package-visible so the nested DownloadThread can update these while it streams.
	 */
	JLabel progressLabel = new JLabel();
	JLabel downloadSpeedLabel = new JLabel();
	private JButton cancelButton;
	JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);

	private JPopupMenu menu = new JPopupMenu();
	private ImageIcon openIcon = new ImageIcon(resourceClass.getResource("resources/Open16.gif"));
	private JMenuItem openItem;

	private ImageIcon refreshIcon = new ImageIcon(resourceClass.getResource("resources/Refresh16.gif"));
	public static JMenuItem refreshItem;

	/**
	 * True while DownloadThread is writing a file. Download and Cancel set it; the catch path in
	 * DownloadThread leaves it true.
	 */
	public static boolean processing = false;
	private ImageIcon downloadIcon = new ImageIcon(resourceClass.getResource("resources/Down16.gif"));
	private JMenuItem downloadItem;

	private ImageIcon viewPhotoIcon = new ImageIcon(resourceClass.getResource("resources/viewPhoto16.gif"));
	private JMenuItem viewPhotoItem;

	private ImageIcon sendMailIcon = new ImageIcon(resourceClass.getResource("resources/SendMail16.gif"));
	private JMenuItem sendMailItem;

	private ImageIcon searchIcon = new ImageIcon(resourceClass.getResource("resources/Find16.gif"));
	private JMenuItem searchItem;

	private ImageIcon cutIcon = new ImageIcon(resourceClass.getResource("resources/Cut16.gif"));
	private JMenuItem cutItem;
	private ImageIcon copyIcon = new ImageIcon(resourceClass.getResource("resources/Copy16.gif"));
	private JMenuItem copyItem;
	private ImageIcon pasteIcon = new ImageIcon(resourceClass.getResource("resources/Paste16.gif"));
	private JMenuItem pasteItem;

	private ImageIcon deleteIcon = new ImageIcon(resourceClass.getResource("resources/Delete16.gif"));
	JMenuItem deleteItem;

	private ImageIcon newFolderIcon = new ImageIcon(resourceClass.getResource("resources/newFolder16.gif"));
	private JMenuItem newFolderItem;

	private ImageIcon renameIcon = new ImageIcon(resourceClass.getResource("resources/Edit16.gif"));
	JMenuItem renameItem;

	private ImageIcon propertyIcon = new ImageIcon(resourceClass.getResource("resources/Properties16.gif"));
	private JMenuItem propertyItem;
	
	private ImageIcon emailIcon = new ImageIcon(resourceClass.getResource("resources/ComposeMail16.gif"));
	private JMenuItem emailSetItem;

	private ImageIcon lockIcon = new ImageIcon(resourceClass.getResource("resources/Host16.gif"));
	private JMenuItem lockItem;

	private ImageIcon shareIcon = new ImageIcon(resourceClass.getResource("resources/sharedFolder16.gif"));
	private JMenuItem shareItem;

	/**
	 * Clipboard state for cut/copy/paste. fileOpertionType is null when nothing is pending,
	 * otherwise "CUT" or "COPY". setToolBarState and displayPopupMenu read it to decide whether
	 * paste can be enabled.
	 */
	private String fileOpertionType = null;
	/**
	 * fileSrc and fileDest hold '~'-separated converted paths as sent to PasteServlet. srcNode is
	 * set only by cut, so that paste can refresh the folder the item was cut from.
	 */
	private String fileSrc = null;
	private DefaultMutableTreeNode srcNode = null;
	private String fileDest = null;
	private DefaultMutableTreeNode destNode = null;
	
	private ImageViewerDialog imageViewerDialog;

	private JToolBar toolbar = new  JToolBar(JToolBar.VERTICAL);

	JButton openButton = new JButton(openIcon);
	private JButton downloadButton = new JButton(downloadIcon);
	private JButton refreshButton = new JButton(refreshIcon);
	private JButton viewPhotoButton = new JButton(viewPhotoIcon);
	private JButton newFolderButton = new JButton(newFolderIcon);
	private JButton shareButton = new JButton(shareIcon);
	private JButton searchButton = new JButton(searchIcon);
	private JButton sendMailButton = new JButton(sendMailIcon);
	private JButton cutButton = new JButton(cutIcon);
	private JButton copyButton = new JButton(copyIcon);
	private JButton pasteButton = new JButton(pasteIcon);
	private JButton renameButton = new JButton(renameIcon);
	private JButton deleteButton = new JButton(deleteIcon);
	private JButton propertyButton = new JButton(propertyIcon);
	private JButton emailSetButton = new JButton(emailIcon);
	private JButton lockButton = new JButton(lockIcon);

	/**
	 * Filled from the isMainUser response header in addRemoteTree. It selects which branch of
	 * setToolBarState and displayPopupMenu applies.
	 */
	boolean isMainUser;
	private SecurityDialog securityDialog = null;
	int startingRow;

	private SearchDialog searchDialog;
	/**
	 * Per-user settings folder in the home directory; its Temp subfolder receives the generated
	 * forum and mail HTML pages. Nothing here creates either folder.
	 */
	private File eHome = new File(System.getProperty("user.home") + File.separator + ".EHome");
	private File temp = new File(eHome, "Temp");

	/**
	 * Build order matters. addTitlePanel must run before addRemoteTree because the tree load
	 * writes into totalCapacityLabel. addRemoteTree must run before addToolBar because addToolBar
	 * ends in setToolBarState, which reads remoteTree's selection path.
	 */
	public RemoteTree(URL codebase, String user) {
		this.codebase = codebase;
		this.user = user;
		initLookAndFeel();
		setLayout(new BorderLayout());

		// The progress strip starts hidden; DownloadThread shows it when a transfer begins, and
		// the end of a transfer or the Cancel handler hides it again.
		progressPanel.setBorder(BorderFactory.createEtchedBorder());
		progressPanel.setVisible(false);
		progressBar.setStringPainted(true);
		progressPanel.add(fileSizeLabel);
		progressPanel.add(progressBar);
		progressPanel.add(progressLabel);
		progressPanel.add(downloadSpeedLabel);
		cancelButton = new JButton(Helper.get("Cancel"));
		cancelButton.addActionListener(this);
		progressPanel.add(cancelButton);

		initPopupMenu();
		addTitlePanel();
		addRemoteTree();
		addToolBar();

		add(progressPanel, BorderLayout.SOUTH);
	}

	/**
	 * Writes the configured font into the shared look-and-feel defaults. This affects only
	 * components of these kinds created afterwards, anywhere in the application, so it runs before
	 * any label or button of this panel is built.
	 */
	private void initLookAndFeel() {
		UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
		uiDefaults.put("Label.font", systemFont);
		uiDefaults.put("MenuItem.font", systemFont);
		uiDefaults.put("Button.font", systemFont);
		uiDefaults.put("TextField.font", systemFont);
		uiDefaults.put("ComboBox.font", systemFont);
		uiDefaults.put("Panel.font", systemFont);
	}

	/**
	 * Vertical, non-floating toolbar whose buttons pair one-to-one with the popup items. Every
	 * button reports back to actionPerformed. Enabled states are not set here but by
	 * setToolBarState on the last line.
	 */
	private void addToolBar() {
		toolbar.setRollover(true);
		toolbar.setFloatable(false);
		add(toolbar, BorderLayout.EAST);

		openButton.addActionListener(this);
		openButton.setToolTipText(Helper.get("Open"));
		toolbar.add(openButton);
		toolbar.addSeparator();

		downloadButton.addActionListener(this);
		downloadButton.setToolTipText(Helper.get("Download"));
		toolbar.add(downloadButton);
		toolbar.addSeparator();

		refreshButton.addActionListener(this);
		refreshButton.setToolTipText(Helper.get("Refresh"));
		toolbar.add(refreshButton);
		toolbar.addSeparator();

		viewPhotoButton.addActionListener(this);
		viewPhotoButton.setToolTipText(Helper.get("BrowseImages"));
		toolbar.add(viewPhotoButton);

		newFolderButton.addActionListener(this);
		newFolderButton.setToolTipText(Helper.get("NewFolder"));
		toolbar.add(newFolderButton);

		shareButton.addActionListener(this);
		shareButton.setToolTipText(Helper.get("ShareFolder"));
		toolbar.add(shareButton);
		
		toolbar.addSeparator();

		searchButton.addActionListener(this);
		searchButton.setToolTipText(Helper.get("SearchTitle"));
		toolbar.add(searchButton);

		sendMailButton.addActionListener(this);
		sendMailButton.setToolTipText(Helper.get("Send"));
		toolbar.add(sendMailButton);
		toolbar.addSeparator();

		cutButton.addActionListener(this);
		cutButton.setToolTipText(Helper.get("Cut"));
		toolbar.add(cutButton);
		copyButton.addActionListener(this);
		copyButton.setToolTipText(Helper.get("Copy"));
		toolbar.add(copyButton);
		pasteButton.addActionListener(this);
		pasteButton.setToolTipText(Helper.get("Paste"));
		toolbar.add(pasteButton);
		toolbar.addSeparator();

		renameButton.addActionListener(this);
		renameButton.setToolTipText(Helper.get("Rename"));
		toolbar.add(renameButton);
		deleteButton.addActionListener(this);
		deleteButton.setToolTipText(Helper.get("Delete"));
		toolbar.add(deleteButton);
		toolbar.addSeparator();

		propertyButton.addActionListener(this);
		propertyButton.setToolTipText(Helper.get("Property"));
		toolbar.add(propertyButton);
		
		emailSetButton.addActionListener(this);
		emailSetButton.setToolTipText("邮件设置");
		toolbar.add(emailSetButton);
		toolbar.addSeparator();

		// The lock button is added only in the APPLET edition and only when Helper reports no
		// child user. In other cases lockButton is built but never shown.
		String childUser = Helper.getChildUser();
		if (Helper.getEdition().equals("APPLET") && childUser == null) {
			lockButton.addActionListener(this);
			lockButton.setToolTipText(Helper.get("Lock"));
			toolbar.add(lockButton);
			toolbar.addSeparator();
		}

		// Needs remoteTree to exist with at least one selected row. addRemoteTree ensures that on
		// success by selecting either the MyDocument row or row 0.
		setToolBarState(selectedNode, isMainUser);
	}
	
	/**
	 * Builds the context menu in the same order and grouping as the toolbar. Unlike the toolbar,
	 * the lock item is always added here; the mouse handler later toggles it for child users.
	 */
	private void initPopupMenu() {
		openItem = new JMenuItem(Helper.get("Open"), openIcon);
		openItem.addActionListener(this);
		menu.add(openItem);
		menu.addSeparator();

		downloadItem = new JMenuItem(Helper.get("Download"), downloadIcon);
		downloadItem.addActionListener(this);
		menu.add(downloadItem);
		menu.addSeparator();

		refreshItem = new JMenuItem(Helper.get("Refresh"), refreshIcon);
		refreshItem.addActionListener(this);
		menu.add(refreshItem);
		menu.addSeparator();

		viewPhotoItem = new JMenuItem(Helper.get("BrowseImages"), viewPhotoIcon);
		viewPhotoItem.addActionListener(this);
		menu.add(viewPhotoItem);

		newFolderItem = new JMenuItem(Helper.get("NewFolder"), newFolderIcon);
		newFolderItem.addActionListener(this);
		menu.add(newFolderItem);

		shareItem = new JMenuItem(Helper.get("ShareFolder"), shareIcon);
		shareItem.addActionListener(this);
		menu.add(shareItem);
		menu.addSeparator();

		searchItem = new JMenuItem(Helper.get("SearchTitle"), searchIcon);
		searchItem.addActionListener(this);
		menu.add(searchItem);

		sendMailItem = new JMenuItem(Helper.get("Send"), sendMailIcon);
		sendMailItem.addActionListener(this);
		menu.add(sendMailItem);
		menu.addSeparator();

		cutItem = new JMenuItem(Helper.get("Cut"), cutIcon);
		cutItem.addActionListener(this);
		menu.add(cutItem);
		copyItem = new JMenuItem(Helper.get("Copy"), copyIcon);
		copyItem.addActionListener(this);
		menu.add(copyItem);
		pasteItem = new JMenuItem(Helper.get("Paste"), pasteIcon);
		pasteItem.addActionListener(this);
		menu.add(pasteItem);
		menu.addSeparator();

		renameItem = new JMenuItem(Helper.get("Rename"), renameIcon);
		renameItem.addActionListener(this);
		menu.add(renameItem);
		deleteItem = new JMenuItem(Helper.get("Delete"), deleteIcon);
		deleteItem.addActionListener(this);
		menu.add(deleteItem);
		menu.addSeparator();

		propertyItem = new JMenuItem(Helper.get("Property"), propertyIcon);
		propertyItem.addActionListener(this);
		menu.add(propertyItem);
		
		emailSetItem = new JMenuItem("邮件设置", emailIcon);
		emailSetItem.addActionListener(this);
		menu.add(emailSetItem);
		menu.addSeparator();

		lockItem = new JMenuItem(Helper.get("Lock"), lockIcon);
		lockItem.addActionListener(this);
		menu.add(lockItem);
	}

	/**
	 * Title strip: heading, quota bar, and the total and available capacity labels. The labels
	 * stay empty until addRemoteTree reads the quota headers.
	 */
	private void addTitlePanel() {
		titlePanel.setBorder(BorderFactory.createEtchedBorder());
		titleLabel = new JLabel(Helper.get("RemoteSystem"));
		titlePanel.add(titleLabel);
		titlePanel.add(spaceBar);
		totalCapacityLabel = new JLabel();
		titlePanel.add(totalCapacityLabel);
		availableCapacityLabel = new JLabel();
		titlePanel.add(availableCapacityLabel);
		add(titlePanel, BorderLayout.NORTH);
	}

	/**
	 * Adds a byte delta to the used quota and redraws the bar and the free-space label. Example:
	 * total 100 MB and used 52428800 bytes, then adding 10485760 gives 62914560 * 100 / 104857600
	 * = 60 percent, with 41943040 bytes shown as free.
	 */
	public static void updateSpaceBar(long fileSize) {
		usedCapacity += fileSize;
		int value = (int) (usedCapacity * 100 / (totalCapacity * 1024 * 1024));
		spaceBar.setValue(value);
		long availableBytes = totalCapacity * 1024 * 1024 - usedCapacity;
		availableCapacityLabel.setText("  " + Helper.get("SpaceLabel") + Helper.getConvertedBytes(availableBytes));
	}

	/**
	 * Free quota in bytes. Example: 100 MB total and 62914560 bytes used gives 104857600 -
	 * 62914560 = 41943040.
	 */
	public static long getAvailableBytes() {
		return totalCapacity * 1024 * 1024 - usedCapacity;
	}
	
	/**
	 * Sets every toolbar button from the current tree selection rather than from the selectedNode
	 * argument. The main user gets folder and file rules that single out the fixed top-level
	 * folders; other users get rules driven only by write permission and sharing. Requires a
	 * non-null selection path.
	 */
	final void setToolBarState(DefaultMutableTreeNode selectedNode, boolean isMainUser) {
		TreePath path = remoteTree.getSelectionPath();
		if (remoteTree.getSelectionPaths().length == 1) {
			remoteTree.setSelectionPath(path);
		}
		// The node's user object must be a RemoteTreeNodeSchema, as the server's serialized tree
		// provides; any other type fails this cast.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) node.getUserObject();

		TreeNode parentNode = node.getParent();
		// Off by default; only the mail folder branch below turns it back on.
		emailSetButton.setEnabled(false);

		if (isMainUser) {
			if (node.getAllowsChildren()) {
				openButton.setEnabled(false);
				refreshButton.setEnabled(true);
				downloadButton.setEnabled(false);
				viewPhotoButton.setEnabled(true);
				searchButton.setEnabled(true);

				// for paste button
				if (fileOpertionType == null) {
					pasteButton.setEnabled(false);
				} else {
					// With no pending cut or copy, paste is off. With one pending, paste turns on
					// only for a writable folder; otherwise it keeps whatever state it had before.
					if (schema.canWrite()) 
						pasteButton.setEnabled(true);
				}				
				// Matches the fixed folders that sit directly under a user node, whose parent is
				// the hidden root named "Remote". Example: Remote > user > MyDocument matches,
				// while Remote > user > MyDocument > Photos falls to the else branch.
				if (parentNode != null && parentNode.getParent() != null
						&& parentNode.getParent().toString().equals("Remote") && 
						(node.toString().equals(Helper.get("MyDocument")) || node.toString().equals(Helper.get("MyPicture")) 
								|| node.toString().equals(Helper.get("MyMusic")) || node.toString().equals("我的邮件")
								|| node.toString().equals("我的论坛") || node.toString().equals(Helper.get("MyWeb")))) {
					// Of the fixed folders, only MyWeb may get new subfolders, and only when
					// writable.
					if (node.toString().equals(Helper.get("MyWeb")))
						newFolderButton.setEnabled(schema.canWrite());
					else
						newFolderButton.setEnabled(false);
					// The mail folder cannot take pastes or image browsing but enables email
					// settings; the other fixed folders force paste on here, overriding the
					// permission check above.
					if (node.toString().equals("我的邮件")) {
						pasteButton.setEnabled(false);
						viewPhotoButton.setEnabled(false);
						emailSetButton.setEnabled(true);
					}
					else {
						pasteButton.setEnabled(true);
						viewPhotoButton.setEnabled(true);
					}
					if (node.toString().equals("我的论坛")) {
						pasteButton.setEnabled(false);
						viewPhotoButton.setEnabled(false);
					}
					// No sharing for direct children of the root or for mail or forum provider
					// nodes. Otherwise sharing needs write access and a node outside the network
					// neighbourhood.
					if (parentNode.toString().equals("Remote") || 
							schema.getEmailSP() != null || schema.getForumSP() != null) 
						shareButton.setEnabled(false);
					else {
						if (schema.canWrite() && !schema.isNetworkNeighbour())
							shareButton.setEnabled(true);
						else
							shareButton.setEnabled(false);
					}
					// The network neighbourhood entry under the root gets no refresh button.
					if (parentNode.toString().equals("Remote") && node.toString().equals("网上邻居"))
						refreshButton.setEnabled(false);
					else
						refreshButton.setEnabled(true);
					// Fixed folders can never be cut, copied, renamed or deleted, whatever their
					// permissions.
					cutButton.setEnabled(false);
					copyButton.setEnabled(false);
					renameButton.setEnabled(false);
					deleteButton.setEnabled(false);
				} else {
					if (parentNode.toString().equals("Remote") || 
							schema.getEmailSP() != null || schema.getForumSP() != null) 
						shareButton.setEnabled(false);
					else {
						if (schema.canWrite() && !schema.isNetworkNeighbour())
							shareButton.setEnabled(true);
						else
							shareButton.setEnabled(false);
					}
					if (parentNode.toString().equals("Remote") && node.toString().equals("网上邻居"))
						refreshButton.setEnabled(false);
					else
						refreshButton.setEnabled(true);
					// Ordinary folders start from write permission. A network-neighbourhood root
					// or a shared folder then loses cut, copy, rename and delete but may still get
					// new folders, and a direct child of the root can never be deleted.
					boolean canWrite = schema.canWrite();
					newFolderButton.setEnabled(canWrite);
					cutButton.setEnabled(canWrite);
					copyButton.setEnabled(canWrite);
					renameButton.setEnabled(canWrite);
					deleteButton.setEnabled(canWrite);					
					if (schema.isNetworkNeighbourRoot() || schema.isShared()) {
						newFolderButton.setEnabled(schema.canWrite());
						cutButton.setEnabled(false);
						copyButton.setEnabled(false);
						renameButton.setEnabled(false);
						deleteButton.setEnabled(false);						
					}
					if (parentNode.toString().equals("Remote"))
						deleteButton.setEnabled(false);
				}
				// Mail can only be sent for files, so folders always disable it.
				sendMailButton.setEnabled(false);
			} else {
				// Files: download on; folder-only actions off; mail, cut, copy, rename and delete
				// follow write permission.
				openButton.setEnabled(false);
				shareButton.setEnabled(false);
				searchButton.setEnabled(false);
				refreshButton.setEnabled(false);
				downloadButton.setEnabled(true);
				viewPhotoButton.setEnabled(false);
				newFolderButton.setEnabled(false);
				pasteButton.setEnabled(false);
				sendMailButton.setEnabled(schema.canWrite());
				cutButton.setEnabled(schema.canWrite());
				copyButton.setEnabled(schema.canWrite());
				renameButton.setEnabled(schema.canWrite());
				deleteButton.setEnabled(schema.canWrite());

				// A file whose parent is the mail or forum folder and whose great-grandparent is
				// the root is an account entry. It can be opened but not downloaded, mailed, cut,
				// copied or renamed; delete keeps the permission value.
				TreeNode grandParentNode = parentNode.getParent();
				if (grandParentNode != null) {
					TreeNode greatGrandParentNode = grandParentNode.getParent();
					if ((greatGrandParentNode != null) && greatGrandParentNode.toString().equals("Remote") &&
							(parentNode.toString().equals("我的邮件") || parentNode.toString().equals("我的论坛"))) {
						openButton.setEnabled(true);
						downloadButton.setEnabled(false);
						sendMailButton.setEnabled(false);
						cutButton.setEnabled(false);
						copyButton.setEnabled(false);
						renameButton.setEnabled(false);
					}
				}
			}
		}						
		else {
			// Non-main users can never share or send mail. Their remaining buttons follow only the
			// folder/file kind, write permission, and for folders whether they are shared.
			shareButton.setEnabled(false);
			sendMailButton.setEnabled(false);
			if (node.getAllowsChildren()) {
				openButton.setEnabled(false);
				refreshButton.setEnabled(true);
				downloadButton.setEnabled(false);
				viewPhotoButton.setEnabled(true);
				searchButton.setEnabled(true);
				if (schema.canWrite()) {
					newFolderButton.setEnabled(true);
					cutButton.setEnabled(true);
					copyButton.setEnabled(true);
					pasteButton.setEnabled(true);
					renameButton.setEnabled(true);
					deleteButton.setEnabled(true);
				} else {
					newFolderButton.setEnabled(false);
					cutButton.setEnabled(false);
					copyButton.setEnabled(false);
					pasteButton.setEnabled(false);
					renameButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
				// Shared folders lose cut, copy, paste, rename and delete even when writable;
				// refresh, browse, search and new folder stay as set above.
				if (schema.isShared()) {
					cutButton.setEnabled(false);
					copyButton.setEnabled(false);
					pasteButton.setEnabled(false);
					renameButton.setEnabled(false);
					deleteButton.setEnabled(false);					
				}
			}
			else {
				openButton.setEnabled(false);
				refreshButton.setEnabled(false);
				downloadButton.setEnabled(true);
				viewPhotoButton.setEnabled(false);
				newFolderButton.setEnabled(false);
				pasteButton.setEnabled(false);
				searchButton.setEnabled(false);
				if (schema.canWrite()) {
					cutButton.setEnabled(true);
					copyButton.setEnabled(true);
					renameButton.setEnabled(true);
					deleteButton.setEnabled(true);
				} else {
					cutButton.setEnabled(false);
					copyButton.setEnabled(false);
					renameButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}						
			}
		}
		
	}

	/**
	 * Popup counterpart of setToolBarState: the same rules applied to the menu items. It also
	 * moves the static selectedNode to the row under the mouse. Nothing happens when the click
	 * lands outside any row, since getRowForLocation then returns -1.
	 */
	final void displayPopupMenu(boolean isMainUser, MouseEvent e) {
		if (remoteTree.getRowForLocation(e.getX(), e.getY()) != -1) {
			TreePath path = remoteTree.getPathForLocation(e.getX(), e.getY());
			if (remoteTree.getSelectionPaths().length == 1) {
				remoteTree.setSelectionPath(path);
			}
			// The clicked row, not the previous selection, becomes the node that later menu
			// actions act on.
			selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();

			TreeNode parentNode = selectedNode.getParent();
			// As on the toolbar, email settings start disabled and only the mail folder enables
			// them.
			emailSetItem.setEnabled(false);

			if (isMainUser) {
				if (selectedNode.getAllowsChildren()) {
					openItem.setEnabled(false);
					refreshItem.setEnabled(true);
					downloadItem.setEnabled(false);
					viewPhotoItem.setEnabled(true);
					searchItem.setEnabled(true);

					// for paste item
					if (fileOpertionType == null) {
						pasteItem.setEnabled(false);
					} else {
						if (schema.canWrite()) 
							pasteItem.setEnabled(true);
					}				
					if (parentNode != null && parentNode.getParent() != null
							&& parentNode.getParent().toString().equals("Remote") && 
							(selectedNode.toString().equals(Helper.get("MyDocument")) || selectedNode.toString().equals(Helper.get("MyPicture")) 
									|| selectedNode.toString().equals(Helper.get("MyMusic")) || selectedNode.toString().equals("我的邮件")
									|| selectedNode.toString().equals("我的论坛") || selectedNode.toString().equals(Helper.get("MyWeb")))) {
						if (selectedNode.toString().equals(Helper.get("MyWeb")))
							newFolderItem.setEnabled(schema.canWrite());
						else
							newFolderItem.setEnabled(false);
						if (selectedNode.toString().equals("我的邮件")) {
							pasteItem.setEnabled(false);
							viewPhotoItem.setEnabled(false);
							emailSetItem.setEnabled(true);
						}
						else {
							pasteItem.setEnabled(true);
							viewPhotoItem.setEnabled(true);
						}
						if (selectedNode.toString().equals("我的论坛")) {
							pasteItem.setEnabled(false);
							viewPhotoItem.setEnabled(false);
						}
						if (parentNode.toString().equals("Remote") || 
								schema.getEmailSP() != null || schema.getForumSP() != null) 
							shareItem.setEnabled(false);
						else {
							if (schema.canWrite() && !schema.isNetworkNeighbour())
								shareItem.setEnabled(true);
							else
								shareItem.setEnabled(false);
						}
						if (parentNode.toString().equals("Remote") && selectedNode.toString().equals("网上邻居"))
							refreshItem.setEnabled(false);						
						else
							refreshItem.setEnabled(true);
						cutItem.setEnabled(false);
						copyItem.setEnabled(false);
						renameItem.setEnabled(false);
						deleteItem.setEnabled(false);
					} else {
						if (parentNode.toString().equals("Remote") || 
								schema.getEmailSP() != null || schema.getForumSP() != null) 
							shareItem.setEnabled(false);
						else {
							if (schema.canWrite() && !schema.isNetworkNeighbour())
								shareItem.setEnabled(true);
							else
								shareItem.setEnabled(false);
						}
						if (parentNode.toString().equals("Remote") && selectedNode.toString().equals("网上邻居"))
							refreshItem.setEnabled(false);						
						else
							refreshItem.setEnabled(true);
						boolean canWrite = schema.canWrite();
						newFolderItem.setEnabled(canWrite);
						cutItem.setEnabled(canWrite);
						copyItem.setEnabled(canWrite);
						renameItem.setEnabled(canWrite);
						deleteItem.setEnabled(canWrite);						
						if (schema.isNetworkNeighbourRoot() || schema.isShared()) {
							newFolderItem.setEnabled(schema.canWrite());
							cutItem.setEnabled(false);
							copyItem.setEnabled(false);
							renameItem.setEnabled(false);
							deleteItem.setEnabled(false);						
						}
						if (parentNode.toString().equals("Remote"))
							deleteItem.setEnabled(false);
					}
					sendMailItem.setEnabled(false);
				} else {
					this.setEnabled(false);
					shareItem.setEnabled(false);
					searchItem.setEnabled(false);
					refreshItem.setEnabled(false);					
					openItem.setEnabled(false);
					downloadItem.setEnabled(true);
					viewPhotoItem.setEnabled(false);
					newFolderItem.setEnabled(false);
					pasteItem.setEnabled(false);
					sendMailItem.setEnabled(schema.canWrite());
					cutItem.setEnabled(schema.canWrite());
					copyItem.setEnabled(schema.canWrite());
					renameItem.setEnabled(schema.canWrite());
					deleteItem.setEnabled(schema.canWrite());

					TreeNode grandParentNode = parentNode.getParent();
					if (grandParentNode != null) {
						TreeNode greatGrandParentNode = grandParentNode.getParent();
						if ((greatGrandParentNode != null) && greatGrandParentNode.toString().equals("Remote") &&
								(parentNode.toString().equals("我的邮件") || parentNode.toString().equals("我的论坛"))) {
							openItem.setEnabled(true);
							downloadItem.setEnabled(false);
							sendMailItem.setEnabled(false);
							cutItem.setEnabled(false);
							copyItem.setEnabled(false);
							renameItem.setEnabled(false);
						}
					}
				}
			}						
			else {
				openItem.setEnabled(false);
				shareItem.setEnabled(false);
				sendMailItem.setEnabled(false);
				if (selectedNode.getAllowsChildren()) {
					refreshItem.setEnabled(true);
					downloadItem.setEnabled(false);
					viewPhotoItem.setEnabled(true);
					searchItem.setEnabled(true);
					if (schema.canWrite()) {
						newFolderItem.setEnabled(true);
						cutItem.setEnabled(true);
						copyItem.setEnabled(true);
						pasteItem.setEnabled(true);
						renameItem.setEnabled(true);
						deleteItem.setEnabled(true);
					} else {
						newFolderItem.setEnabled(false);
						cutItem.setEnabled(false);
						copyItem.setEnabled(false);
						pasteItem.setEnabled(false);
						renameItem.setEnabled(false);
						deleteItem.setEnabled(false);
					}
					if (schema.isShared()) {
						cutItem.setEnabled(false);
						copyItem.setEnabled(false);
						pasteItem.setEnabled(false);
						renameItem.setEnabled(false);
						deleteItem.setEnabled(false);					
					}
				}
				else {
					refreshItem.setEnabled(false);
					downloadItem.setEnabled(true);
					viewPhotoItem.setEnabled(false);
					newFolderItem.setEnabled(false);
					pasteItem.setEnabled(false);
					searchItem.setEnabled(false);
					if (schema.canWrite()) {
						cutItem.setEnabled(true);
						copyItem.setEnabled(true);
						renameItem.setEnabled(true);
						deleteItem.setEnabled(true);
					} else {
						cutItem.setEnabled(false);
						copyItem.setEnabled(false);
						renameItem.setEnabled(false);
						deleteItem.setEnabled(false);
					}						
				}
			}
			// The menu opens at the click point in tree coordinates once every item's state is
			// set.
			menu.show(remoteTree, e.getX(), e.getY());			
		}
	}

	/**
	 * Fetches the root node and quota from GetRemoteTreeRootNodeServlet, builds the JTree and
	 * wires its listeners. Any failure (network, missing header, bad stream) is only printed,
	 * which leaves remoteTree unset and makes the later addToolBar call fail.
	 */
	private void addRemoteTree() {
		try {
			URL url = new URL(codebase, "/ehome/servlet/GetRemoteTreeRootNodeServlet");
			// The JWS edition passes the session's user, ids, main-user flag and capacity as query
			// parameters; the other edition sends the bare URL.
			if (Helper.getEdition().equals("JWS")) {
				SessionSchema sessionBean = Helper.getSessionSchema();
				url = new URL(codebase, "/ehome/servlet/GetRemoteTreeRootNodeServlet?Edition=" 
						+ Helper.getEdition() + "&User=" + URLEncoder.encode(sessionBean.user, "UTF-8") + "&UserID=" + sessionBean.userID 
						+ "&ChildUser=" + URLEncoder.encode(String.valueOf(sessionBean.childUser), "UTF-8") + "&ChildUserID=" + sessionBean.childUserID
						+ "&isMainUser=" + sessionBean.isMainUser 
						+ "&TotalCapacity=" + sessionBean.totalCapacity);
			}
			URLConnection urlConnection = url.openConnection();

			// Both quota headers must be present and numeric, otherwise the Long constructor
			// throws and the whole tree load is abandoned. Example: TotalCapacity 100 and
			// UsedCapacity 26214400 give a bar at 26214400 * 100 / 104857600 = 25 percent.
			totalCapacity = new Long(urlConnection.getHeaderField("TotalCapacity"));
			totalCapacityLabel.setText(Helper.get("TotalCapacity") + Helper.getConvertedBytes(totalCapacity * 1024 * 1024));
			usedCapacity = new Long(urlConnection.getHeaderField("UsedCapacity"));
			spaceBar.setValue((int) (usedCapacity * 100 / (totalCapacity * 1024 * 1024)));
			long availableBytes = totalCapacity * 1024 * 1024 - usedCapacity;
			availableCapacityLabel.setText("  " + Helper.get("SpaceLabel") + Helper.getConvertedBytes(availableBytes));

			// Only the text "true" in any letter case yields true; a missing header yields false,
			// so the user is then treated as a non-main user.
			isMainUser = new Boolean(urlConnection.getHeaderField("isMainUser"));
			// The response body is a serialized tree, read through the class-restricted stream
			// from openTreeStream.
			ObjectInputStream ois = openTreeStream(urlConnection.getInputStream());
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) ois.readObject();		
			ois.close();
			DefaultTreeModel model = new DefaultTreeModel(root);
			remoteTree = new JTree(model);
			remoteTree.setDragEnabled(true);
			remoteTree.setToolTipText("Remote");
			LTreeCellRenderer renderer = new LTreeCellRenderer();
			remoteTree.setCellRenderer(renderer);
			// The root stays hidden, so row 0 is the first child of the root.
			remoteTree.setRootVisible(false);
			add(new JScrollPane(remoteTree), BorderLayout.CENTER);
			// Expands the first row, then the second-to-last and last rows. The last two row
			// numbers are read again after each expansion because expanding changes the row count.
			remoteTree.expandRow(0);
			remoteTree.expandRow(remoteTree.getRowCount() - 2);
			remoteTree.expandRow(remoteTree.getRowCount() - 1);
			// Looks for MyDocument among the first user's children. Because the root is hidden,
			// row 0 is that user and its children start at row 1, so child index i maps to row i +
			// 1. Example: MyDocument at child index 2 is selected as row 3. Without a match, row 0
			// is selected.
			DefaultMutableTreeNode mainUserNode = (DefaultMutableTreeNode) root.getChildAt(0);
			boolean hasMyDocument = false;
			int selectedIndex = -1;
			for (int i = 0, size = mainUserNode.getChildCount(); i < size; i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) mainUserNode.getChildAt(i);
				if (child.toString().equals(Helper.get("MyDocument"))) {
					selectedIndex = i + 1;
					hasMyDocument = true;
					RemoteTree.selectedNode = child;
					break;
				}
			}
			if (hasMyDocument) {
				remoteTree.addSelectionInterval(selectedIndex, selectedIndex);				
			} else {
				remoteTree.addSelectionInterval(0, 0);
			}
			// Expanding or collapsing a folder clears every selection and selects only that
			// folder, keeping selectedNode in step with the node the user just opened or closed.
			remoteTree.addTreeExpansionListener(new TreeExpansionListener() {
				public void treeExpanded(TreeExpansionEvent e) {
					TreePath path = e.getPath();
					TreePath[] treePaths = remoteTree.getSelectionPaths();
					for (int i = 0; i < treePaths.length; i++) {
						remoteTree.removeSelectionPath(treePaths[i]);
					}
					remoteTree.addSelectionPath(path);
					selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
				}

				public void treeCollapsed(TreeExpansionEvent e) {
					treeExpanded(e);
				}
			});

			// The popup check runs on release, where some platforms report the popup trigger. A
			// plain release refreshes the toolbar for the new selection.
			remoteTree.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					if (Helper.getEdition().equals("JWS")) {
						if (e.isPopupTrigger()) {
							displayPopupMenu(isMainUser, e);		
						} else {
							setToolBarState(selectedNode, isMainUser);
						}
					} else if (Helper.getEdition().equals("APPLET")) {
						if (e.isPopupTrigger()) {
							String childUser = Helper.getChildUser();
							if (childUser != null) {
								// For a child user in the APPLET edition, the lock item turns on
								// only after Helper reports a timeout.
								if (Helper.isTimeout(codebase, RemoteTree.this)) {
									lockItem.setEnabled(true);
								} else {
									lockItem.setEnabled(false);
								}
							}
							displayPopupMenu(isMainUser, e);		
						} else {
							// After a timeout in the APPLET edition, only the lock button is
							// turned on and the other toolbar states are left untouched.
							if (Helper.isTimeout(codebase, RemoteTree.this)) {
								lockButton.setEnabled(true);
							} else {
								setToolBarState(selectedNode, isMainUser);
							}						
						}
					}
				}

				public void mouseClicked(MouseEvent e) {
					if (Helper.getEdition().equals("JWS")) {
						// Any even click count counts as a double click. It moves selectedNode
						// only when exactly one row is selected.
						if (e.getClickCount() % 2 == 0) {
							if (remoteTree.getSelectionCount() == 1)
								selectedNode = (DefaultMutableTreeNode) remoteTree.getSelectionPath().getLastPathComponent();
						}
					} else if (Helper.getEdition().equals("APPLET")) {
						if (!Helper.isTimeout(codebase, RemoteTree.this)) {
							if (e.getClickCount() % 2 == 0) {
								if (remoteTree.getSelectionCount() == 1)
									selectedNode = (DefaultMutableTreeNode) remoteTree.getSelectionPath().getLastPathComponent();
							}
						}
					}
				}
			});
			// Every key except Enter recomputes the toolbar, so arrow-key moves update the
			// buttons.
			remoteTree.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					if (e.getKeyCode() != KeyEvent.VK_ENTER)
						setToolBarState(selectedNode, isMainUser);
				}
			});
			remoteTree.addMouseListener(new RemoteTreeMouseListener(this));
			remoteTree.addKeyListener(new RemoteTreeKeyListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false and shows the duplicate message at the first child whose toString equals the
	 * new name; the comparison is exact and case-sensitive. NEW compares against parent's children
	 * and RENAME against parent's siblings, so a rename is checked inside the folder that holds
	 * the node.
	 */
	private boolean verifyFileNameUnique(DefaultMutableTreeNode parent, String newFileName, int type) {
		boolean unique = true;
		TreeNode newParent = null;
		if (type == RENAME)
			newParent = parent.getParent();
		else if (type == NEW)
			newParent = parent;
		for (int i = 0, n = newParent.getChildCount(); i < n; i++) {
			TreeNode child = newParent.getChildAt(i);
			if (newFileName.equals(child.toString())) {
				unique = false;
				JOptionPane.showMessageDialog(this, Helper.get("DuplicateError"));
				break;
			}
		}
		return unique;
	}
	
	/**
	 * Refuses the whole selection if any node is a folder. Otherwise it sums file sizes and
	 * collects server paths into an EmailSchema for SendMailDialog, which runs only when the total
	 * is at most 10 MiB.
	 */
	private void sendMail() {
		long totalSize = 0;
		boolean isDirectory = false;
		TreePath[] paths = remoteTree.getSelectionPaths();
		for (int i = 0; i < paths.length; i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) node.getUserObject();
			if (schema.isDirectory()) {
				JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("SendError"));
				isDirectory = true;
				break;					
			}
		}
		if (!isDirectory) {
			String[] files = new String [paths.length];
			for (int i = 0; i < paths.length; i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
				RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) node.getUserObject();
				totalSize += schema.getSize();
				files[i] = schema.getPath();
			}
			// The limit is 10 * 1048576 = 10485760 bytes; a total of 10485761 bytes shows a fixed
			// message dialog instead of opening the mail dialog.
			if (totalSize > 10 * 1048576) {	
				JOptionPane.showMessageDialog(RemoteTree.this, "\u60a8\u6240\u8981\u53d1\u9001\u7684\u9644\u8fd1\u5927\u5c0f\u8d85\u8fc7\u6700\u5927\u9650\u523610M\uff01");				
			} else {
				EmailSchema emailSchema = new EmailSchema();
				emailSchema.Files = files;
				SendMailDialog sendMailDialog = new SendMailDialog(JOptionPane.getFrameForComponent(remoteTree), emailSchema);
				sendMailDialog.setLocationRelativeTo(RemoteTree.this);
				sendMailDialog.show();
			}
		}							
	}
	
	/**
	 * Hands a local file to the Windows shell, and only when selectedNode is a leaf. On other
	 * systems nothing runs.
	 */
	private void open(String localPath) {
		String osName = System.getProperty("os.name");
		if ((osName.toLowerCase().indexOf("windows") != -1) && selectedNode.isLeaf()) { 
			try { 
				Runtime runtime = Runtime.getRuntime(); 
				String cmd = "";
				// The listed NT-family names use cmd.exe, and any other Windows name falls back to
				// command.com. The path is wrapped in quotes so spaces survive.
				if (osName.equals("Windows NT") || osName.equals("Windows 2000") 
						|| osName.equals("Windows XP") || osName.equals("Windows 2003")) {
					cmd = cmd + "cmd.exe /C \""; 
				} else {
					cmd = cmd + "command.com /C \""; 
				}
				runtime.exec(cmd + localPath + "\"");
			} catch (IOException ioe) { 
				ioe.printStackTrace(); 
			} 
		}
	}

	/**
	 * Reads the whole response line by line in the platform default charset and rejoins the lines
	 * with CRLF, so the original line endings are not kept.
	 */
	private String getWebContent(String urlString) throws IOException {
		String httpString = "";
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String s = "";
		while ((s = br.readLine()) != null) {
			httpString = httpString + s + "\r\n";
		}
		br.close();                
		isr.close();
		is.close();
		return httpString;
	}	

	/**
	 * Deserializes only classes whose base name starts with java., javax.swing.tree. or
	 * com.zalnorix.ehome.; any other class raises InvalidClassException before it is loaded.
	 */
	private static ObjectInputStream openTreeStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Strips array markers first. Example: "[[I" leaves base "I" (one character, a
				// primitive array, accepted), while "[Ljava.lang.String;" skips the '[' and the
				// 'L' to leave "java.lang.String;", which passes the prefix test.
				int i = 0;
				while (i < name.length() && name.charAt(i) == '[')
					i++;
				if (i > 0 && i < name.length() && name.charAt(i) == 'L')
					i++;
				String base = name.substring(i);
				// A one-character base is accepted only when at least one '[' was stripped, so a
				// bare single-letter class name without the array marker is rejected.
				if ((i > 0 && base.length() <= 1) || base.startsWith("java.") 
						|| base.startsWith("javax.swing.tree.") || base.startsWith("com.zalnorix.ehome."))
					return super.resolveClass(desc);
				throw new InvalidClassException(name, "Unexpected class in tree data");
			}
		};
	}

	/**
	 * Routes each action by comparing the event source against its menu item and toolbar button.
	 * Most branches first check the edition and, in the APPLET edition, that Helper reports no
	 * timeout.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == openItem || source == openButton) {
			// Open builds a local HTML page for a forum or mail account node and launches it. A
			// node that has both a forum and a mail provider produces two pages.
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();						
			try {
				String htmlString = "";
				
				String forum = schema.getForumSP();
				if (forum != null) {
					// The forum page comes from a bundled template named after the provider. Its
					// placeholders forum_user and forum_pwd receive the stored credentials.
					InputStream inForum = resourceClass.getResourceAsStream("resources/" + forum + "_forum.html");
					InputStreamReader inReader = new InputStreamReader(inForum);
					BufferedReader buffReader = new BufferedReader(inReader);
					String strLine = "";
					while ((strLine = buffReader.readLine()) != null)   {
						htmlString = htmlString + strLine + "\n";
					}
					buffReader.close();
					inReader.close();
					inForum.close();
					// quoteReplacement keeps "$" and "\" in credentials literal; without it
					// replaceAll would read them as group references or escapes.
					htmlString = htmlString.replaceAll("forum_user", Matcher.quoteReplacement(schema.getForumUser())).replaceAll("forum_pwd", Matcher.quoteReplacement(schema.getForumPwd()));
					// Written under the Temp folder and named after the provider, so each open
					// overwrites the previous page for that provider. If the folder is missing,
					// the IOException is only printed.
					File htmlFile = new File(temp + File.separator + forum + ".html");
					PrintWriter out = new PrintWriter(new FileOutputStream(htmlFile));
					out.println(htmlString);
					out.close();
					open(htmlFile.toString());
				}
				
				String emailSP = schema.getEmailSP();
				if (emailSP != null) {
					// Two providers are fetched live from their public login pages. For one of
					// them the login inputs are rewritten to carry the email_user and email_pwd
					// placeholders so the shared replacement below can fill them. Other providers
					// use a bundled template.
					if (emailSP.equals("Hotmail") || emailSP.equals("Yahoo")) {
						String urlString = "";
						if (emailSP.equals("Hotmail"))
							urlString = "http://www.hotmail.com";
						else if (emailSP.equals("Yahoo")) 
							urlString = "http://cn.mail.yahoo.com";
						htmlString = getWebContent(urlString);
						if (emailSP.equals("Yahoo")) {
							htmlString = htmlString.replaceAll("<title>雅虎免费邮箱</title>", 
									"<title>首望-雅虎邮箱 Powered By Examplesoft</title>");					
							htmlString = htmlString.replaceAll("<input name=\"login\" id=\"login\" style=\"width:125px\" value=\"\">", 
									"<input name=\"login\" id=\"login\" style=\"width:125px\" value=\"email_user\">");
							htmlString = htmlString.replaceAll("<input name=\"passwd\" type=\"password\" style=\"width:125px\">", 
									"<input name=\"passwd\" type=\"password\" style=\"width:125px\" value=\"email_pwd\">");					
						}						
					} else {
						InputStream inEmail = resourceClass.getResourceAsStream("resources/" + emailSP + ".html");
						InputStreamReader inReader = new InputStreamReader(inEmail);
						BufferedReader buffReader = new BufferedReader(inReader);
						String strLine = "";
						while ((strLine = buffReader.readLine()) != null)   {
							htmlString = htmlString + strLine + "\n";
						}
						buffReader.close();
						inReader.close();
						inEmail.close();
					}
					// One provider gets a fixed mail domain appended to the stored user name; all
					// others get the name as stored.
					if (emailSP.equals("Hotmail")) 
						htmlString = htmlString.replaceAll("email_user", Matcher.quoteReplacement(schema.getEmailUser() + "@hotmail.com"));
					else 
						htmlString = htmlString.replaceAll("email_user", Matcher.quoteReplacement(schema.getEmailUser()));
					htmlString = htmlString.replaceAll("email_pwd", Matcher.quoteReplacement(schema.getEmailPwd()));
					File htmlFile = new File(temp + File.separator + emailSP + ".html");
					PrintWriter out = new PrintWriter(new FileOutputStream(htmlFile));
					out.println(htmlString);
					out.close();
					open(htmlFile.toString());
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}			
		}
		else if (source == emailSetItem || source == emailSetButton) {
			EmailSetDialog emailSetDialog = new EmailSetDialog(JOptionPane.getFrameForComponent(remoteTree), RemoteTree.this, selectedNode);
			emailSetDialog.setLocationRelativeTo(RemoteTree.this);
			emailSetDialog.show();
		}
		else if (source == searchItem || source == searchButton) {
			// Only one search dialog is kept; a new search disposes the earlier one first.
			if (searchDialog != null)
				searchDialog.dispose();
			searchDialog = new SearchDialog(JOptionPane.getFrameForComponent(remoteTree), remoteTree, selectedNode);
			searchDialog.setLocationRelativeTo(RemoteTree.this);
			searchDialog.show();
		}
		else if (source == propertyItem || source == propertyButton) {
			// Property picks a dialog by node kind: mail provider gives mail settings, forum
			// provider gives forum settings, a forum folder directly under a user node gives forum
			// settings, and anything else gives the general property dialog.
			if (selectedNode != null) {
				RemoteTreeNodeSchema userObjectSchema = (RemoteTreeNodeSchema) selectedNode.getUserObject();
				if (userObjectSchema.getEmailSP() != null) {
					EmailSetDialog emailSetDialog = new EmailSetDialog(JOptionPane.getFrameForComponent(remoteTree), RemoteTree.this, selectedNode);
					emailSetDialog.setLocationRelativeTo(RemoteTree.this);
					emailSetDialog.show();					
				} else if (userObjectSchema.getForumSP() != null) {
					ForumSetDialog forumSetDialog = new ForumSetDialog(JOptionPane.getFrameForComponent(remoteTree), RemoteTree.this, selectedNode);
					forumSetDialog.setLocationRelativeTo(RemoteTree.this);
					forumSetDialog.show();

				} else if (selectedNode.toString().equals("我的论坛")) {				
					// A node with the forum folder name that is not a grandchild of the root opens
					// no dialog at all.
					TreeNode grandParentNode = null;
					TreeNode parentNode = selectedNode.getParent();					
					if (parentNode != null)
						grandParentNode = parentNode.getParent();
					if (grandParentNode != null && grandParentNode.toString().equals("Remote")) {
						ForumSetDialog forumSetDialog = new ForumSetDialog(JOptionPane.getFrameForComponent(remoteTree), RemoteTree.this, selectedNode);
						forumSetDialog.setLocationRelativeTo(RemoteTree.this);
						forumSetDialog.show();
					}
				} else {
					PropertyDialog propertyDialog = new PropertyDialog(JOptionPane.getFrameForComponent(remoteTree), selectedNode);
					propertyDialog.setLocationRelativeTo(RemoteTree.this);
					propertyDialog.show();
				}
			}
		}
		else if (source == refreshItem || source == refreshButton) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();
			// Network-neighbourhood roots reload through their own servlet; all other folders go
			// through refresh.
			if (schema.isNetworkNeighbourRoot())
				refreshNetworkUser(selectedNode);
			else
				refresh(selectedNode);
		}		
		else if (source == downloadItem || source == downloadButton) {
			if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			    Helper.getEdition().equals("JWS")) {
				// Each click starts a new DownloadThread over the current selection.
				// downloadThread keeps only the latest one, which is the one Cancel stops.
				downloadThread = new DownloadThread(this);
				downloadThread.start();			
			}
		}
		else if (source == sendMailItem || source == sendMailButton) {
			if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			    Helper.getEdition().equals("JWS")) {
				sendMail();
			}							
		}
		else if (source == viewPhotoItem || source == viewPhotoButton) {
			if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			    Helper.getEdition().equals("JWS")) {
				// Collects direct children whose lower-cased name ends with gif, jpg or jpeg. With
				// none found, an error message replaces the viewer.
				if (selectedNode.getAllowsChildren()) {					
					Vector<RemoteTreeNodeSchema> imageSchemas = new Vector<RemoteTreeNodeSchema>();
					for (int i = 0, childCount = selectedNode.getChildCount(); i < childCount; i++) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
						RemoteTreeNodeSchema childSchema = (RemoteTreeNodeSchema) child.getUserObject();
						String imageName = childSchema.getName().toLowerCase();						
						if (imageName.endsWith("gif") || imageName.endsWith("jpg") || imageName.endsWith("jpeg")) {
							imageSchemas.addElement(childSchema);
						}
					}
					RemoteTreeNodeSchema[] schemas = null;
					if (imageSchemas.size() > 0) {
						schemas = new RemoteTreeNodeSchema [imageSchemas.size()];
						imageSchemas.copyInto(schemas);
					}					
					if (schemas != null) {
						imageViewerDialog = new ImageViewerDialog(JOptionPane.getFrameForComponent(remoteTree), schemas, codebase);
						imageViewerDialog.setLocationRelativeTo(RemoteTree.this);
						imageViewerDialog.show();
						// The viewer is shown before start() is called on it.
						imageViewerDialog.start();						
					} else {
						JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("BrowseImagesError"));
					}					
				}		
			}
		}
		else if (source == newFolderItem || source == newFolderButton) {
			newFolder();
		}
		else if (source == shareItem || source == shareButton) {
			if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			    Helper.getEdition().equals("JWS")) {
				RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();
				String path = schema.getPath();
				ShareFolderDialog shareFolderDialog = new ShareFolderDialog(JOptionPane.getFrameForComponent(remoteTree), path);
				shareFolderDialog.setLocationRelativeTo(RemoteTree.this);
				shareFolderDialog.show();				
			}
		}
		else if (source == renameItem || source == renameButton) {
			reName();
		}
		else if (source == deleteItem || source == deleteButton) {
			delete();
		}
		else if (source == cutItem || source == cutButton) {
			cut();			
		}
		else if (source == copyItem || source == copyButton) {
			copy();
		}
		else if (source == pasteItem || source == pasteButton) {
			paste();
		}
		else if (source == lockButton || source == lockItem) {
			// The security dialog is built once, then reset and shown again on each lock request.
			if (securityDialog == null) 
				securityDialog = new SecurityDialog(JOptionPane.getFrameForComponent(remoteTree));
			securityDialog.setLocationRelativeTo(JOptionPane.getFrameForComponent(remoteTree));
			securityDialog.reset();
			securityDialog.show();
		}
		else if (source == cancelButton) {
			// Cancel stops the running download thread, clears the processing flag, closes the
			// temp file and hides the progress strip. The partial temp file stays on disk, which
			// is what lets a later download offer to resume.
			int n = JOptionPane.showConfirmDialog(RemoteTree.this, Helper.get("CancelDownloadConfirm?"), Helper.get("CancelDownloadConfirm"), JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION) {
				try {
					downloadThread.stop();
					processing = false;
					raf.close();
					progressBar.setValue(0);
					progressPanel.setVisible(false);
					progressBar.setToolTipText(null);
					// The local tree's refresh acts on its selected node, so a selected file is
					// swapped for its parent folder for the refresh and then restored.
					FileNode fileNode = LocalTree.selectedNode;
					if (fileNode.isLeaf()) {
						LocalTree.selectedNode = (FileNode) fileNode.getParent();
					}
					LocalTree.refreshItem.getActionListeners()[0].actionPerformed(new ActionEvent(LocalTree.refreshItem, ActionEvent.ACTION_PERFORMED, null));					
					if (fileNode.isLeaf())
						LocalTree.selectedNode = fileNode;				
					LocalTree.updateLocalMsg();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reloads one folder's children from RefreshServlet. The path is URL-encoded as UTF-8, or as
	 * GB2312 when the locale is zh_CN, and the server is told the folder's read and write flags.
	 * Any failure is only printed and leaves the old children in place.
	 */
	public void refresh(DefaultMutableTreeNode selectedNode) {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
		    Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();
			String path = schema.getConvertedPath();
			try {
				String refreshUrl = URLEncoder.encode(path, "UTF-8");
				if (Helper.getLocale().equals("zh_CN")) {
					refreshUrl = URLEncoder.encode(path, "GB2312");
				}
				URL url = new URL(codebase, "/ehome/servlet/RefreshServlet?RefreshLocation=" + refreshUrl + "&canWrite=" + schema.canWrite() + "&canRead=" + schema.canRead());
				if (Helper.getEdition().equals("JWS")) {
					SessionSchema sessionBean = Helper.getSessionSchema();
					url = new URL(codebase, "/ehome/servlet/RefreshServlet?RefreshLocation=" + refreshUrl + "&canWrite=" + schema.canWrite() + "&canRead=" + schema.canRead() 
							+ "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(sessionBean.user, "UTF-8") + "&ChildUser=" 
							+ URLEncoder.encode(String.valueOf(sessionBean.childUser), "UTF-8") + "&isMainUser=" + sessionBean.isMainUser);
				}
				URLConnection urlConnection = url.openConnection();
				ObjectInputStream ois = openTreeStream(urlConnection.getInputStream());
				DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) ois.readObject();
				ois.close();
				// The reply is a wrapper node whose first child holds the fresh listing.
				selectedNode.removeAllChildren();
				DefaultMutableTreeNode newDocumentFolder = (DefaultMutableTreeNode) newNode.getFirstChild();
				// DefaultMutableTreeNode.add removes a node from its old parent, so each pass
				// moves the current first child and the loop ends when the wrapper is empty.
				// Example: 3 children move in 3 passes, in their original order.
				while (newDocumentFolder.getChildCount() > 0) {
					selectedNode.add((DefaultMutableTreeNode) newDocumentFolder.getFirstChild());
				}
				// updateUI redraws the whole tree because the model was changed directly rather
				// than through DefaultTreeModel events.
				remoteTree.updateUI();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same reload as refresh but for a network-neighbourhood root. The node's display text is sent
	 * as ParentUser instead of a path.
	 */
	public void refreshNetworkUser(DefaultMutableTreeNode selectedNode) {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
		    Helper.getEdition().equals("JWS")) {
			try {
				URL url = new URL(codebase, "/ehome/servlet/RefreshNetworkNeighbourRootNodeServlet?ParentUser=" + URLEncoder.encode(selectedNode.toString(), "UTF-8"));
				if (Helper.getEdition().equals("JWS")) {
					SessionSchema sessionBean = Helper.getSessionSchema();
					url = new URL(codebase, "/ehome/servlet/RefreshNetworkNeighbourRootNodeServlet?ParentUser=" 
							+ URLEncoder.encode(selectedNode.toString(), "UTF-8") + "&User=" + URLEncoder.encode(sessionBean.user, "UTF-8") + "&ChildUser=" + URLEncoder.encode(String.valueOf(sessionBean.childUser), "UTF-8"));
				}
				URLConnection urlConnection = url.openConnection();
				ObjectInputStream ois = openTreeStream(urlConnection.getInputStream());
				DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) ois.readObject();
				ois.close();
				selectedNode.removeAllChildren();
				DefaultMutableTreeNode newDocumentFolder = (DefaultMutableTreeNode) newNode.getFirstChild();
				while (newDocumentFolder.getChildCount() > 0) {
					selectedNode.add((DefaultMutableTreeNode) newDocumentFolder.getFirstChild());
				}
				remoteTree.updateUI();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prompts until a usable name is given or the user cancels. A duplicate name, or a name
	 * containing '~' or '^', repeats the prompt. On a "true" reply the folder is reloaded from the
	 * server and the selected path expanded.
	 */
	private void newFolder() {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
		    Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();
			while (true) {
				String newFolder = JOptionPane.showInputDialog(RemoteTree.this, Helper.get("NewFolder"));
				// A blank first answer gets exactly one more prompt; a second blank answer is used
				// as entered.
				if (newFolder != null && newFolder.trim().length() == 0)
					newFolder = JOptionPane.showInputDialog(RemoteTree.this, Helper.get("NewFolder"));
				if (newFolder == null)
					return;
				if (verifyFileNameUnique(selectedNode, newFolder, NEW)) {
					String path = schema.getConvertedPath();
					// Server paths use '~' as the separator, which is why a new name may not
					// contain '~' (or '^').
					String newFilePath = path + "~" + newFolder;				
					if (newFolder.indexOf("~") != -1 || newFolder.indexOf("^") != -1) {
						JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("RemoteFolderError"));
						continue;
					} else {
						try {
							String newFolderUrl = URLEncoder.encode(newFilePath, "UTF-8");
							if (Helper.getLocale().equals("zh_CN"))
								newFolderUrl = URLEncoder.encode(newFilePath, "GB2312");
							URL url = new URL(codebase, "/ehome/servlet/NewFolderServlet?Folder=" + newFolderUrl);
							if (Helper.getEdition().equals("JWS"))
								url = new URL(codebase, "/ehome/servlet/NewFolderServlet?Folder=" + newFolderUrl 
										+ "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
							InputStream is = url.openConnection().getInputStream();
							InputStreamReader isr = new InputStreamReader(is);
							BufferedReader br = new BufferedReader(isr);
							String status = "";
							// Only the first response line is read; a reply that is not "true"
							// leaves the tree unchanged and shows nothing.
							if ((status = br.readLine()) != null) {
								boolean newFolderStatus = new Boolean(status).booleanValue();
								if (newFolderStatus) {
									refresh(selectedNode);
									remoteTree.updateUI();
									remoteTree.expandPath(remoteTree.getSelectionPath());
								}
							}
							br.close();
							isr.close();
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Non-interactive variant for callers that already have a name and parent. On success it
	 * appends a node locally instead of refreshing. It returns null on timeout, duplicate name, a
	 * reply other than "true", or an exception.
	 */
	public DefaultMutableTreeNode newFolder(String newFolder, DefaultMutableTreeNode parent) {
		DefaultMutableTreeNode newFolderNode = null;
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
		    Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) parent.getUserObject();
			if (verifyFileNameUnique(parent, newFolder, NEW)) {
				String path = schema.getConvertedPath();
				String newFilePath = path + "~" + newFolder;
				try {
					String newFolderUrl = URLEncoder.encode(newFilePath, "UTF-8");
					if (Helper.getLocale().equals("zh_CN"))
						newFolderUrl = URLEncoder.encode(newFilePath, "GB2312");
					URL url = new URL(codebase, "/ehome/servlet/NewFolderServlet?Folder=" + newFolderUrl);
					if (Helper.getEdition().equals("JWS"))
						url = new URL(codebase, "/ehome/servlet/NewFolderServlet?Folder=" + newFolderUrl 
								+ "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
					InputStream is = url.openConnection().getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String status = "";
					if ((status = br.readLine()) != null) {
						boolean newFolderStatus = new Boolean(status).booleanValue();
						if (newFolderStatus) {
							RemoteTreeNodeSchema dataObject = new RemoteTreeNodeSchema(newFolder);
							// The local path is built with File.separator from getPath, while the
							// servlet received the '~' form from getConvertedPath; the new node
							// copies the parent's read and write flags.
							dataObject.setPath(schema.getPath() + File.separator + newFolder);
							dataObject.setRead(schema.canRead());
							dataObject.setWrite(schema.canWrite());
							newFolderNode = new DefaultMutableTreeNode(dataObject, true);
							parent.add(newFolderNode);						
						} 							
					} 
					br.close();
					isr.close();
					is.close();						
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return newFolderNode;
	}
	
	/**
	 * Renames selectedNode through RenameServlet, sending the old and new '~' paths. It prompts
	 * again on a duplicate or on '~' or '^' in the name, and returns quietly on cancel or an
	 * unchanged name.
	 */
	private void reName() {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
		    Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();
			String oldPath = schema.getConvertedPath();
			while (true) {
				String oldFileName = schema.getName();
				String newFileName = JOptionPane.showInputDialog(RemoteTree.this, Helper.get("RenameMsg"), oldFileName);
				if (newFileName != null && newFileName.trim().length() == 0)
					newFileName = JOptionPane.showInputDialog(RemoteTree.this, Helper.get("RenameMsg"), oldFileName);
				// Returning on an unchanged name also keeps the node from being flagged as a
				// duplicate of itself.
				if (newFileName == null || newFileName.equals(oldFileName))
					return;
				if (verifyFileNameUnique(selectedNode, newFileName, RENAME)) {					
					// Replaces only the last '~' segment. Example: "u~Docs~a.txt" renamed to
					// "b.txt" becomes "u~Docs~b.txt".
					int index = oldPath.lastIndexOf('~');
					String newPath = oldPath.substring(0, index) + '~' + newFileName;
					if (newFileName.indexOf("~") != -1 || newFileName.indexOf("^") != -1) {
						JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("RemoteFolderError"));
						continue;
					} else {
						try {
							String oldNameUrl = URLEncoder.encode(oldPath, "UTF-8");
							String newNameUrl = URLEncoder.encode(newPath, "UTF-8");
							if (Helper.getLocale().equals("zh_CN")) {
								oldNameUrl = URLEncoder.encode(oldPath, "GB2312");
								newNameUrl = URLEncoder.encode(newPath, "GB2312");
							}
							URL url = new URL(codebase, "/ehome/servlet/RenameServlet?OldFile=" + oldNameUrl + "&NewFile=" + newNameUrl);
							if (Helper.getEdition().equals("JWS"))
								url = new URL(codebase, "/ehome/servlet/RenameServlet?OldFile=" + oldNameUrl + "&NewFile=" + newNameUrl 
										+ "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
							InputStream is = url.openConnection().getInputStream();
							InputStreamReader isr = new InputStreamReader(is);
							BufferedReader br = new BufferedReader(isr);
							String status = "";
							if ((status = br.readLine()) != null) {
								boolean rename = new Boolean(status).booleanValue();
								if (rename) {
									schema.setName(newFileName);
									// On success the schema's name and its File.separator path are
									// updated in place. A folder is then reloaded so its children
									// carry the new path.
									index = schema.getPath().lastIndexOf(File.separator);
									schema.setPath(schema.getPath().substring(0, index) + File.separator + newFileName);
									if (selectedNode.getAllowsChildren())
										refresh(selectedNode);
									remoteTree.updateUI();
								} 
							}
							br.close();
							isr.close();
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Deletes the selected nodes one by one through DeleteServlet after a single confirmation. A
	 * multi-selection that includes a direct child of the root is refused as a whole; shared
	 * folders are skipped with a message.
	 */
	private void delete() {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
				Helper.getEdition().equals("JWS")) {
			int[] rows = remoteTree.getSelectionRows();
			int parentSelectedIndex = -1;					
			// Selection rows are not guaranteed to be sorted, so the smaller of the first and last
			// row minus one is taken as the row to select afterwards. Example: rows {5, 3} give 2.
			// A result of -1 (row 0 selected) skips the reselect.
			parentSelectedIndex = Math.min(rows[0] - 1, rows[rows.length - 1] - 1);							
			TreePath[] paths = remoteTree.getSelectionPaths();
			String deleteTitle = "";
			String deleteMsg = "";
			boolean hasRoot = false;
			boolean isRoot = false;					
			// With one selected path, the message uses selectedNode and wording for either a
			// folder or a file; with several, it shows only the count.
			if (paths.length == 1) {
				DefaultMutableTreeNode node = selectedNode;								
				String name = ((RemoteTreeNodeSchema) node.getUserObject()).getName();
				if (node.getAllowsChildren()) {
					deleteTitle = Helper.get("DeleteFolderConfirm");
					deleteMsg = Helper.get("DeleteFolderMsg") + "\"" + name + "\"" + Helper.get("Ma");
				}
				else {
					deleteTitle = Helper.get("DeleteFileConfirm");
					deleteMsg = Helper.get("DeleteFileMsg") + "\"" + name + "\"" + Helper.get("Ma");
				}
			} else if (paths.length > 1) {
				for (int i = 0; i < paths.length; i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					paths[i].getLastPathComponent();
					TreeNode parent = node.getParent();
					// Any node whose parent is the root, named "Remote", sets hasRoot, which
					// blocks the whole multi-delete.
					if (parent.toString().equals("Remote")) {
						hasRoot = true;
					}
				}
				if (hasRoot) {
					isRoot = true;
					JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("DeleteRootError"));
				} else {						
					deleteTitle = Helper.get("DeleteMultipleConfirm");
					deleteMsg = Helper.get("DeleteMsg1") + paths.length + Helper.get("DeleteMsg2");					
				}
			}
			if (!isRoot) {
				int n = JOptionPane.showConfirmDialog(RemoteTree.this, new JLabel(deleteMsg), deleteTitle, JOptionPane.YES_NO_OPTION);
				if (n == JOptionPane.YES_OPTION) {							
					for (int i = 0; i < paths.length; i++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
						RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) node.getUserObject();
						String path = schema.getConvertedPath();															
						// Shared folders are never sent to the servlet; each gets its own message
						// and the loop moves on to the rest.
						if (!schema.isShared()) {
							try {
								String pathUrl = URLEncoder.encode(path, "UTF-8");
								if (Helper.getLocale().equals("zh_CN"))
									pathUrl = URLEncoder.encode(path, "GB2312");
								URL url = new URL(codebase, "/ehome/servlet/DeleteServlet?File=" + pathUrl);
								if (Helper.getEdition().equals("JWS"))
									url = new URL(codebase, "/ehome/servlet/DeleteServlet?File=" + pathUrl 
											+ "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
								URLConnection urlConnection = url.openConnection();
								InputStream is = urlConnection.getInputStream();
								InputStreamReader isr = new InputStreamReader(is);
								BufferedReader br = new BufferedReader(isr);
								String status = "";
								if ((status = br.readLine()) != null) {
									boolean delete = new Boolean(status).booleanValue();
									if (delete) {			
										node.removeFromParent();
										remoteTree.updateUI();
										// After a delete the server's UsedCapacity header replaces
										// the local figure rather than subtracting the file size
										// here.
										usedCapacity = new Long(urlConnection.getHeaderField("UsedCapacity"));
										spaceBar.setValue((int) (usedCapacity * 100 / (totalCapacity * 1024 * 1024)));
										long availableBytes = totalCapacity * 1024 * 1024 - usedCapacity;
										availableCapacityLabel.setText("  " + Helper.get("SpaceLabel") + Helper.getConvertedBytes(availableBytes));										
									}
								} 
								br.close();
								isr.close();						
								is.close();
								// Runs after every deleted item, so selectedNode ends on the row
								// above the original selection once the loop finishes.
								if (parentSelectedIndex >= 0) {
									selectedNode = (DefaultMutableTreeNode) remoteTree.getPathForRow(parentSelectedIndex).getLastPathComponent();
									remoteTree.setSelectionRow(parentSelectedIndex);
								}						
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("Folder") + "\"" + schema.getName() + "\"" + Helper.get("ShareError"));
						}
					}
				}							
			}
		}
	}
	
	/**
	 * Records the selected node's '~' path and the node itself and marks the clipboard as CUT.
	 * Nothing moves until paste runs.
	 */
	private void cut() {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();						
			fileSrc = schema.getConvertedPath();
			srcNode = selectedNode;
			fileOpertionType = "CUT";
		}
	}
	
	/**
	 * Marks the clipboard as COPY with the selected path. srcNode is not changed, because paste
	 * after a copy refreshes only the destination.
	 */
	private void copy() {
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();						
			fileSrc = schema.getConvertedPath();
			fileOpertionType = "COPY";
		}
	}
	
	/**
	 * Sends the pending cut or copy to PasteServlet with the selected folder as destination. It
	 * does nothing when no source is set, and the clipboard is kept unless the server replies
	 * "true".
	 */
	private void paste() {
		if (fileSrc == null)
			return;
		if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, RemoteTree.this)) ||
			Helper.getEdition().equals("JWS")) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) selectedNode.getUserObject();						
			fileDest = schema.getConvertedPath();
			destNode = selectedNode;
			boolean sub = false;
			// Appending '~' to both paths keeps a sibling with a longer name from counting as a
			// subfolder. Example: src "u~A", dest "u~A~B" gives "u~A~" on both sides, so sub is
			// true; dest "u~AB" gives "u~AB" against "u~A~", so sub stays false.
			if (fileDest.length() >= fileSrc.length()) {
				if ((fileSrc + "~").equals((fileDest + "~").substring(0, fileSrc.length() + 1)))
					sub = true;
			}
			// Equal paths would also pass the subfolder test, so they are checked first to show
			// the more specific message.
			if (fileSrc.equals(fileDest))
				JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("PasteError1"));
			else if (sub)
				JOptionPane.showMessageDialog(RemoteTree.this, Helper.get("PasteError2"));
			else {
				try {
					String fileSrcUrl = URLEncoder.encode(fileSrc, "UTF-8");
					String fileDestUrl = URLEncoder.encode(fileDest, "UTF-8");
					if (Helper.getLocale().equals("zh_CN")) {
						fileSrcUrl = URLEncoder.encode(fileSrc, "GB2312");
						fileDestUrl = URLEncoder.encode(fileDest, "GB2312");
					}
					URL url = new URL(codebase, "/ehome/servlet/PasteServlet?Src=" + fileSrcUrl + "&Dest=" + fileDestUrl + "&Type=" + fileOpertionType);
					if (Helper.getEdition().equals("JWS"))
						url = new URL(codebase, "/ehome/servlet/PasteServlet?Src=" + fileSrcUrl 
								+ "&Dest=" + fileDestUrl + "&Type=" + fileOpertionType
								+ "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
					URLConnection urlConnection = url.openConnection();
					InputStream is = urlConnection.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String status = "";
					if ((status = br.readLine()) != null) {
						boolean paste = new Boolean(status).booleanValue();
						if (paste) {
							// A cut changes two folders, so the source's parent and the
							// destination are both reloaded; a copy reloads only the destination.
							if (fileOpertionType.equals("CUT")) {
								refresh((DefaultMutableTreeNode) srcNode.getParent());
								refresh(destNode);
							} else if (fileOpertionType.equals("COPY")) {
								refresh(destNode);
							}
							usedCapacity = new Long(urlConnection.getHeaderField("UsedCapacity"));
							spaceBar.setValue((int) (usedCapacity * 100 / (totalCapacity * 1024 * 1024)));
							long availableBytes = totalCapacity * 1024 * 1024 - usedCapacity;
							availableCapacityLabel.setText("  " + Helper.get("SpaceLabel") + Helper.getConvertedBytes(availableBytes));
							
							// A successful paste clears the clipboard, so each cut or copy can be
							// pasted only once.
							fileSrc = null;
							srcNode = null;
							fileDest = null;
							destNode = null;
							fileOpertionType = null;
						} 							
					}
					br.close();
					isr.close();						
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	/**
	 * Background download of every selected file into the local tree's selected folder. It streams
	 * each file into a ".$ehome" temp file, which allows resuming, and hands progress display to
	 * the event thread through setValue.
	 */
	static class DownloadThread extends Thread {
		Runnable getValue, setValue;
		int value, currentValue;
		long fileLength = 0, downloadedBytes = 0, startTime, endTime, downloadSpeed;
		final RemoteTree owner;
		public DownloadThread(RemoteTree parent) {
			super();
			owner = parent;
			getValue = new Runnable() {
				public void run() {
					currentValue = owner.progressBar.getValue();
				}
			};
			// Runs on the event thread through invokeLater and shows the progress percent, the
			// bytes done over the total, the elapsed time and the speed.
			setValue = new Runnable() {
				public void run() {
					owner.progressBar.setValue(value);
					Helper.setTitle(null);
					long spendTime;
					if (downloadedBytes == 0)
						spendTime = (0 - startTime) / 1000;
					else
						spendTime = (System.currentTimeMillis() - startTime) / 1000;
					// Splits elapsed seconds into minutes and seconds. Example: 125 seconds shows
					// as 2 minutes 5 seconds.
					int min = (int) (spendTime / 60);
					int sec = (int) (spendTime % 60);
					// Turns the bytes-per-second figure from the loop into kilobytes per second in
					// place. Example: 2048000 B/s shows as 2000.
					downloadSpeed /= 1024;
					owner.progressLabel.setText(Helper.getConvertedBytes(downloadedBytes) + "/" + Helper.getConvertedBytes(fileLength));	                       
					owner.progressLabel.setToolTipText(Helper.get("TimeUsed") + min + Helper.get("TimeUsedMinute") + sec + Helper.get("TimeUsedSecond"));
					owner.downloadSpeedLabel.setText(Helper.get("SpeedTitle") + downloadSpeed + Helper.get("SpeedKb"));	                       
					owner.progressPanel.validate();
				}
			};
		}
		/**
		 * Handles the selected paths in order, resetting the byte count for each. Nodes whose
		 * converted path has no '~' are skipped, and so are nodes that are not files.
		 */
		public void run() {
			TreePath[] paths = owner.remoteTree.getSelectionPaths();
			for (int k = 0; k < paths.length; k++) {
				downloadedBytes = 0;
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[k].getLastPathComponent();

				RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) node.getUserObject();
				String path = schema.getConvertedPath();
				String name = schema.getName();							
				if (path.indexOf('~') != -1) {
					if (schema.isFile()) {	
						// A missing local target folder shows an error for each file and downloads
						// nothing.
						if (LocalTree.selectedNode == null) {
							JOptionPane.showMessageDialog(owner, Helper.get("DownloadError"));
						} else if (LocalTree.selectedNode != null) {
							File localFile = LocalTree.selectedNode.getFile();
							// A selected local file is replaced by its parent folder as the
							// target; LocalTree.selectedNode itself is moved too.
							if (localFile.isFile()) {
								LocalTree.selectedNode = (FileNode) LocalTree.selectedNode.getParent();
								localFile = LocalTree.selectedNode.getFile();
							}													
							localFile = new File(localFile, name);
							// The partial copy sits beside the target under the same name plus
							// ".$ehome". Example: "a.zip" is first written as "a.zip.$ehome".
							File tempFile = new File(localFile.getParent(), name + ".$ehome");

							// overwrite or resume only when the user confirmed it
							boolean fileExists = false, tempExists = false, isOverWrite = false, isContinue = false;
							long startPos = 0;
							// An existing local file of exactly the remote size prompts for
							// overwrite. An existing file of any other size sets neither flag, so
							// it is skipped. A temp file shorter than the remote file prompts to
							// resume from its length; a temp file that is not shorter is skipped.
							if (localFile.exists()) {
								fileExists = true;
								if (localFile.length() == schema.getSize()) {
									int n = JOptionPane.showConfirmDialog(owner.remoteTree, name + Helper.get("DownloadOverwriteConfirm"), Helper.get("OverWriteConfirm"), JOptionPane.YES_NO_OPTION);
									isOverWrite = (n == JOptionPane.YES_OPTION);													
								}											
							} else if (tempFile.exists()) {
								tempExists = true;
								if (tempFile.length() < schema.getSize()) {
									int n = JOptionPane.showConfirmDialog(owner.remoteTree, name + Helper.get("ContinueDownloadConfirm?"), Helper.get("ContinueDownloadConfirm"), JOptionPane.YES_NO_OPTION);
									isContinue = (n == JOptionPane.YES_OPTION);
									if (isContinue) {
										startPos = tempFile.length();
									}														
								}
							}

							// A transfer runs only when neither file exists, or the user agreed to
							// overwrite or resume. Example: a 4194304-byte temp file for a
							// 10485760-byte file, resumed, sends Offset=4194304 and starts
							// counting at 40 percent.
							if ((!fileExists && !tempExists) || (fileExists && isOverWrite) || (tempExists && isContinue)) {
								if (fileExists && isOverWrite) {
									localFile.delete();
								}
								startTime = System.currentTimeMillis();
								owner.progressPanel.setVisible(true);
								try {
									processing = true;
									owner.progressBar.setToolTipText(Helper.get("DownloadingLabel") + "\"" + name + "\"");
									String pathUrl = URLEncoder.encode(path, "UTF-8");
									if (Helper.getLocale().equals("zh_CN"))
										pathUrl = URLEncoder.encode(path, "GB2312");
									URL url = new URL(owner.codebase, "/ehome/servlet/DownloadServlet?File=" + pathUrl + "&Offset=" + startPos);
									if (Helper.getEdition().equals("JWS"))
										url = new URL(owner.codebase, "/ehome/servlet/DownloadServlet?File=" + pathUrl 
												+ "&Offset=" + startPos + "&Edition=" + Helper.getEdition() 
												+ "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
									URLConnection urlConnection = url.openConnection();
									// The length header must be present and numeric; otherwise the
									// exception path below ends this file's transfer.
									fileLength = new Long(urlConnection.getHeaderField("length")).longValue();
									owner.fileSizeLabel.setText(Helper.get("SizeLabel") + Helper.getConvertedBytes(fileLength));
									InputStream is = urlConnection.getInputStream();
									owner.raf = new RandomAccessFile(tempFile, "rw"); 
									// Writing starts at the resume offset, so bytes already in the
									// temp file are kept and the server's data follows them.
									owner.raf.seek(startPos);
									if (isContinue) {
										downloadedBytes += startPos;
										SwingUtilities.invokeLater(setValue);
									}
									long startSampleTime = System.currentTimeMillis();
									byte buffer[] = new byte[100 * 1024];
									int n;
									while ((n = is.read(buffer)) != -1) {
										// Waits at least one millisecond between chunks of up to
										// 100 KB.
										Thread.currentThread().sleep(1);
										owner.raf.write(buffer, 0, n);
										downloadedBytes += n;
										// Percent of fileLength received so far. Example: 5242880
										// of 10485760 bytes gives 50.
										value = (int) (downloadedBytes * 100 / fileLength);
										long endSampleTime = System.currentTimeMillis();
										if (endSampleTime - startSampleTime > 0) {
											// Average bytes per second since the loop began,
											// computed only once some time has passed to avoid
											// dividing by zero. Example: 2048000 bytes after 1000
											// ms gives 2048000.
											downloadSpeed = downloadedBytes * 1000 / (endSampleTime - startSampleTime);
										}
										SwingUtilities.invokeLater(setValue);
									} 
									owner.raf.close();
									is.close();
									// The temp file takes the final name only after the stream
									// ends, so an interrupted transfer leaves only the ".$ehome"
									// file for a later resume.
									tempFile.renameTo(localFile);
									owner.progressBar.setValue(0);
									owner.progressPanel.setVisible(false);
									owner.progressBar.setToolTipText(null);
									LocalTree.refreshItem.getActionListeners()[0].actionPerformed(new ActionEvent(LocalTree.refreshItem, ActionEvent.ACTION_PERFORMED, null));
									LocalTree.updateLocalMsg();	
									processing = false;
									endTime = System.currentTimeMillis();
								} catch (Exception e) {
									e.printStackTrace();
									JOptionPane.showMessageDialog(owner,"由于网络故障，下载中断，请先取消下载，继续下载！");
								}
							}
						}	
					}
				}
			}
		}
	}
}
