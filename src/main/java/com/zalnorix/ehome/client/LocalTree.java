/*
 * Shows the local file system as a Swing tree under a My Computer node and uploads chosen files or
 * folders to the node selected in RemoteTree. Clicks, expansions and popups update the static
 * selectedNode. setToolBarState and displayPopupMenu use it to enable buttons and menu items, and
 * the file actions read it; every item and button is routed through actionPerformed. Cut or copy
 * only records a source that a later paste hands to MiscTool, and delete passes each item to
 * MiscTool.copyDir with a recycler folder before deleting it. A single file is sent by
 * UploadThread in 100 KB chunks to an upload servlet under a temporary name, then renamed; a
 * folder is walked by UploadDirThread, which creates remote folders and starts one
 * UploadSingleFileThread per file in a shared thread group. The static processing flag marks a
 * file upload in progress, and the south status panel shows either its progress card or its
 * folder-making card.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.swing.LTreeCellRenderer;
import com.zalnorix.ehome.util.MiscTool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class LocalTree
  extends JPanel implements ActionListener {

  /**
   * Operation codes for verifyFileNameUnique: NEW compares against the given node's own children,
   * RENAME against its siblings; only the fact that the two values differ matters.
   */
  private static final int NEW = 0;
  private static final int RENAME = 5;

  /**
   * Base for every servlet URL; since those paths start with a slash, only the scheme, host and
   * port of codebase carry into them.
   */
  private URL codebase;
  /**
   * Anchors the icon lookups below, so each resources/... path resolves relative to this class's
   * package.
   */
  private Class cl = this.getClass();
  private String encoding = System.getProperty("file.encoding");
  /**
   * Installed into the look-and-feel defaults by initLookAndFeel; the family name comes from
   * Helper and the size is fixed at 12 points.
   */
  private Font systemFont = new Font(Helper.get("Font"), Font.PLAIN, 12);
  private JPanel titlePanel = new JPanel();
  /**
   * Static, like drivesBox, availableDays and localMsg, because the static updateLocalMsg rewrites
   * them; titleLabel stays null until addTitlePanel creates it, so updateLocalMsg must not run
   * before then.
   */
  private static JLabel titleLabel;
  /**
   * Holds one entry per drive that reports free space, rebuilt from scratch on every
   * updateLocalMsg call.
   */
  private static JComboBox drivesBox = new JComboBox();
  /**
   * Remaining days given to the constructor; at 7 or fewer, updateLocalMsg adds a warning to the
   * title and turns it red.
   */
  private static double availableDays;
  private static String localMsg;

  /**
   * Public and static so the upload threads can read its selection; addLocalTree assigns a new
   * tree each time a LocalTree is built.
   */
  public static JTree localTree;
  /**
   * Hidden root, since setRootVisible(false) is applied; its only child is myComputerNode.
   */
  private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Local");
  /**
   * The My Computer node is recognised everywhere by comparing a node's toString with this label.
   */
  public static final String MY_COMPUTER = Helper.get("MyComputer");
  private DefaultMutableTreeNode myComputerNode = new DefaultMutableTreeNode(MY_COMPUTER);
  /**
   * The node that the file actions work on; null stands for My Computer, and the toolbar then
   * allows only refresh.
   */
  public static FileNode selectedNode = null;

  private JPopupMenu menu = new JPopupMenu();

  private ImageIcon openIcon = new ImageIcon(cl.getResource("resources/Open16.gif"));
  private JMenuItem openItem;

  private ImageIcon refreshIcon = new ImageIcon(cl.getResource("resources/Refresh16.gif"));
  public static JMenuItem refreshItem;

  private ImageIcon uploadIcon = new ImageIcon(cl.getResource("resources/Up16.gif"));
  private JMenuItem uploadItem;

  private ImageIcon viewPhotoIcon = new ImageIcon(cl.getResource("resources/viewPhoto16.gif"));
  private JMenuItem viewPhotoItem;

  private ImageIcon newFolderIcon = new ImageIcon(cl.getResource("resources/newFolder16.gif"));
  private JMenuItem newFolderItem;

  private ImageIcon cutIcon = new ImageIcon(cl.getResource("resources/Cut16.gif"));
  private JMenuItem cutItem;

  private ImageIcon copyIcon = new ImageIcon(cl.getResource("resources/Copy16.gif"));
  private JMenuItem copyItem;

  private ImageIcon pasteIcon = new ImageIcon(cl.getResource("resources/Paste16.gif"));
  private JMenuItem pasteItem;

  private ImageIcon propertyIcon = new ImageIcon(cl.getResource("resources/Properties16.gif"));
  private JMenuItem propertyItem;

  /**
   * Clipboard state written by cut or copy and read by paste. fileOpertionType holds "CUT" or
   * "COPY", and a non-null fileSrc is what enables paste in the menu and the toolbar.
   */
  private String fileOpertionType = null;
  private File fileSrc = null;
  private FileNode srcNode = null;
  /**
   * Filled in by paste from the node selected at paste time.
   */
  private File fileDest = null;
  private FileNode destNode = null;

  private ImageIcon renameIcon = new ImageIcon(cl.getResource("resources/Edit16.gif"));
  private JMenuItem renameItem;

  private ImageIcon deleteIcon = new ImageIcon(cl.getResource("resources/Delete16.gif"));
  private JMenuItem deleteItem;

  private ImageIcon lockIcon = new ImageIcon(cl.getResource("resources/Host16.gif"));
  private JMenuItem lockItem;

  private ImageViewerDialog imageViewerDialog;

  // 上传文件相关的变量。
  private JPanel progressPanel = new JPanel();
  /**
   * Parts of the "UploadFile" status card; the upload threads write the file size directly and the
   * other values through their setValue runnables.
   */
  private JLabel fileSizeLabel = new JLabel();
  JLabel progressLabel = new JLabel();
  JLabel uploadSpeedLabel = new JLabel();
  private JButton cancelButton;
  /**
   * The local file read by UploadThread, kept on the panel so the cancel button can close it after
   * stopping that thread.
   */
  private RandomAccessFile raf;
  JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
  /**
   * True while a file's chunks are being sent and false afterwards; a new Boolean is assigned each
   * time, and volatile makes each assignment visible to the directory walker that waits on it.
   * While it is true, upload is disabled for a selected file in both the menu and the toolbar.
   */
  public static volatile Boolean processing = new Boolean(false);
  /**
   * The most recently started single-file upload, which the file panel's cancel button stops.
   */
  private UploadThread uploadThread;

  // 上传目录相关的变量。
  private File eHome = new File(System.getProperty("user.home").concat(File.separator).concat(".EHome"));
  public static final String RECYCLER = Helper.get("Recycler");
  /**
   * delete passes each item to MiscTool.copyDir with this folder before deleting it; addLocalNodes
   * lists the same path as the last root under My Computer.
   */
  private File recycler = new File(eHome, RECYCLER);
  private File temp = new File(eHome, "Temp");
  private JPanel makingFolderProgressPanel = new JPanel();
  JLabel makingFolderLabel = new JLabel();
  private JButton cancelUploadingDirButton = new JButton(Helper.get("Cancel"));
  private JPanel statusPanel = new JPanel();
  /**
   * Switches the status panel between the "UploadFile" and "MakeFolder" cards added in the
   * constructor.
   */
  private CardLayout statusLayout = new CardLayout(1, 1);
  /**
   * Every UploadSingleFileThread joins this group; UploadDirThread waits until its active count is
   * zero, and cancel stops the whole group.
   */
  private ThreadGroup threadGroup = new ThreadGroup("UploadDirThreadGroup");
  /**
   * Set by cancel so that uploadDirectory starts no further file threads; upload() clears it
   * before each folder upload.
   */
  private boolean stopThreadGroup = false;

  // 快捷工具面板。
  private JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);
  private JButton uploadButton = new JButton(uploadIcon);
  private JButton refreshButton = new JButton(refreshIcon);
  private JButton openButton = new JButton(openIcon);
  private JButton viewPhotoButton = new JButton(viewPhotoIcon);
  private JButton newFolderButton = new JButton(newFolderIcon);
  private JButton cutButton = new JButton(cutIcon);
  private JButton copyButton = new JButton(copyIcon);
  private JButton pasteButton = new JButton(pasteIcon);
  private JButton renameButton = new JButton(renameIcon);
  private JButton deleteButton = new JButton(deleteIcon);
  private JButton propertyButton = new JButton(propertyIcon);
  private JButton lockButton = new JButton(lockIcon);
  /**
   * Created on the first lock action and reused after that.
   */
  private SecurityDialog securityDialog = null;

  /**
   * The steps run in dependency order: addLocalTree must come before addToolBar, whose
   * setToolBarState reads localTree and its selection. addTitlePanel creates titleLabel before it
   * calls updateLocalMsg.
   */
  public LocalTree(URL codebase, double availableDays) {
    this.codebase = codebase;
    LocalTree.availableDays = availableDays;
    initLookAndFeel();
    setLayout(new BorderLayout());

    // 监视上传文件的进度。
    progressPanel.setBorder(BorderFactory.createEtchedBorder());
    progressBar.setStringPainted(true);
    progressPanel.add(this.fileSizeLabel);
    progressPanel.add(progressBar);
    progressPanel.add(this.progressLabel);
    progressPanel.add(this.uploadSpeedLabel);
    cancelButton = new JButton(Helper.get("Cancel"));
    progressPanel.add(cancelButton);
    // Shares this listener with cancelUploadingDirButton; actionPerformed tells the two apart when
    // it chooses between stopping one thread and stopping the group.
    cancelButton.addActionListener(this);

    // 监视创建目录的进度。
    makingFolderProgressPanel.setBorder(BorderFactory.createEtchedBorder());
    makingFolderProgressPanel.add(this.makingFolderLabel);
    makingFolderProgressPanel.add(this.cancelUploadingDirButton);
    cancelUploadingDirButton.addActionListener(this);
    // Hidden until an upload starts; the card names given here are the ones later passed to
    // statusLayout.show.
    statusPanel.setVisible(false);
    statusPanel.setLayout(statusLayout);
    statusPanel.add("UploadFile", progressPanel);
    statusPanel.add("MakeFolder", makingFolderProgressPanel);
    add(statusPanel, BorderLayout.SOUTH);

    initPopupMenu();
    addLocalTree();
    addTitlePanel();
    addToolBar();
  }

  private void initLookAndFeel() {
    // These keys go into the current look-and-feel defaults, so the font applies across the
    // application to labels, buttons, menu items, file choosers and combo boxes whose UI is
    // installed afterwards, not just inside this panel.
    UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
    lookAndFeelDefaults.put("Label.font", systemFont);
    lookAndFeelDefaults.put("Button.font", systemFont);
    lookAndFeelDefaults.put("MenuItem.font", systemFont);
    lookAndFeelDefaults.put("FileChooser.font", systemFont);
    lookAndFeelDefaults.put("ComboBox.font", systemFont);
  }

  // 初始化弹出菜单。
  private void initPopupMenu() {
    // Each menu item has a twin toolbar button built in addToolBar; both register this panel as
    // their listener, and actionPerformed maps each pair to one action.
    uploadItem = new JMenuItem(Helper.get("Upload"), uploadIcon);
    uploadItem.addActionListener(this);
    menu.add(uploadItem);
    menu.addSeparator();
    refreshItem = new JMenuItem(Helper.get("Refresh"), refreshIcon);
    refreshItem.addActionListener(this);
    menu.add(refreshItem);
    openItem = new JMenuItem(Helper.get("Open"), openIcon);
    openItem.addActionListener(this);
    menu.add(openItem);

    // 增加图片浏览；新建目录；粘贴操作项。
    menu.addSeparator();
    viewPhotoItem = new JMenuItem(Helper.get("BrowseImages"), viewPhotoIcon);
    viewPhotoItem.addActionListener(this);
    menu.add(viewPhotoItem);
    newFolderItem = new JMenuItem(Helper.get("NewFolder"), newFolderIcon);
    newFolderItem.addActionListener(this);
    menu.add(newFolderItem);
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
    menu.addSeparator();
    lockItem = new JMenuItem(Helper.get("Lock"), lockIcon);
    lockItem.addActionListener(this);
    menu.add(lockItem);
  }

  private void addTitlePanel() {
    titlePanel.setBorder(BorderFactory.createEtchedBorder());
    // titleLabel must exist before updateLocalMsg, which sets its text and colour.
    titleLabel = new JLabel();
    updateLocalMsg();
    titlePanel.add(titleLabel);
    titlePanel.add(drivesBox);
    // In the JWS edition the signed-in user is shown after the drive list, with any child user
    // joined by a backslash; user "u" and child "c" give " [u\c]".
    if (Helper.getEdition().equals("JWS")) {
      String user = Helper.getSessionSchema().user;

      if (Helper.getSessionSchema().childUser != null) {
        user += "\\" + Helper.getSessionSchema().childUser;
      }

      titlePanel.add(new JLabel(" [" + user + "]"));
    }

    add(titlePanel, BorderLayout.NORTH);
  }

  // 添加快捷工具栏面板。
  private void addToolBar() {
    // A fixed, non-floating toolbar placed on the east side, beside the tree.
    toolbar.setRollover(true);
    toolbar.setFloatable(false);
    add(toolbar, BorderLayout.EAST);
    uploadButton.addActionListener(this);
    uploadButton.setToolTipText(Helper.get("Upload"));
    toolbar.add(uploadButton);
    toolbar.addSeparator();
    refreshButton.addActionListener(this);
    refreshButton.setToolTipText(Helper.get("Refresh"));
    toolbar.add(refreshButton);
    openButton.addActionListener(this);
    openButton.setToolTipText(Helper.get("Open"));
    toolbar.add(openButton);

    // 增加图片浏览；新建目录；粘贴操作项。
    toolbar.addSeparator();
    viewPhotoButton.addActionListener(this);
    viewPhotoButton.setToolTipText(Helper.get("BrowseImages"));
    toolbar.add(viewPhotoButton);
    newFolderButton.addActionListener(this);
    newFolderButton.setToolTipText(Helper.get("NewFolder"));
    toolbar.add(newFolderButton);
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
    toolbar.addSeparator();

    String childUser = Helper.getChildUser();

    // The lock button is added, and given a listener, only in the APPLET edition and only when no
    // child user is signed in.
    if (Helper.getEdition().equals("APPLET") && childUser == null) {
      lockButton.addActionListener(this);
      lockButton.setToolTipText(Helper.get("Lock"));
      toolbar.add(lockButton);
      toolbar.addSeparator();
    }

    // Needs localTree from addLocalTree; selectedNode at this point is the one chosen during tree
    // setup.
    setToolBarState(selectedNode);
  }

  public static void updateLocalMsg() {
    // Each call starts again from the base message, so earlier warning text is dropped; the red
    // colour, once set, is never set back here.
    localMsg = Helper.get("LocalSystem");

    if (availableDays <= 7) {
      // With no fraction digits the day count is rounded, so 3.6 days is shown as 4.
      NumberFormat instance = NumberFormat.getInstance();
      instance.setMaximumFractionDigits(0);
      instance.setMinimumFractionDigits(0);
      localMsg += Helper.get("LocalMsg1") + " " + instance.format(availableDays)
          + " " + Helper.get("LocalMsg2");
      titleLabel.setForeground(Color.RED);
    }

    // Clearing first keeps repeated calls from listing the drives twice.
    if (drivesBox.getItemCount() > 0) {
      drivesBox.removeAllItems();
    }

    File[] drives = Helper.getDrives();

    for (int i = 0; i < drives.length; i++) {
      if (drives[i].exists()) {
        String drivePath = drives[i].toString();

        // The A: drive is skipped; the path is upper-cased before the comparison, so "a:\" is
        // skipped too.
        if (drivePath.toUpperCase().equals("A:" + File.separator)) {
          continue;
        }

        // Drives that report no free space are left out of the list.
        long freeDiskSpace = Helper.getFreeDiskSpace(drivePath);

        if (freeDiskSpace > 0) {
          // The entry keeps only the text before the colon, so "C:\" becomes "C", followed by the
          // localized label and the converted free byte count, with two spaces of padding on each
          // side.
          int colonIndex = drivePath.indexOf(":");
          String driveEntry = "  " + drivePath.substring(0, colonIndex) + " "
              + Helper.get("LocalMsg3") + Helper.getConvertedBytes(freeDiskSpace) + "  ";
          drivesBox.addItem(driveEntry);
        }
      }
    }

    localMsg = localMsg + " ";
    titleLabel.setText(localMsg);
  }

  // 添加树的根节点，初始化的时候添加了MyComputer节点。
  private void addLocalNodes() {
    // Builds the children of My Computer. roots holds the desktop at index 0, documents at 1, the
    // drives from index 2 and the recycler last; with two drives it has five slots and the
    // recycler sits at index 4.
    FileSystemView fileSystemView = FileSystemView.getFileSystemView();

    // 把MY_COMPUTER节点加入根节点。
    rootNode.add(myComputerNode);

    String userHome = System.getProperty("user.home");
    // 支持中文操作系统。
    File desktopDir = new File(userHome + File.separator + Helper.get("Desktop"));
    // The desktop folder is looked up under its localized name first, with "Desktop" as the
    // fallback; the documents folder follows the same pattern with its own two names.
    if (!desktopDir.exists())
        desktopDir = new File(userHome + File.separator + "Desktop");
    File documentsDir = new File(userHome + File.separator + "我的文档");
    if (!documentsDir.exists())
        documentsDir = new File(userHome + File.separator + "My Documents");
    File recyclerDir = new File(userHome + File.separator + ".EHome" + File.separator + Helper.get("Recycler"));
    File[] drives = Helper.getDrives();

    File[] roots = new File[drives.length + 3];
    roots[0] = desktopDir;
    roots[1] = documentsDir;
    roots[drives.length + 2] = recyclerDir;
    for (int i = 0; i < drives.length; i++) {
      roots[i + 2] = drives[i];
    }

    // On Windows each root that exists, other than the A: drive, becomes a child in array order.
    // Drives are labelled with the system display name; the desktop, documents and recycler
    // entries use FileNode's single-argument constructor.
    if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
      for (int i = 0; i < roots.length; i++) {
        if (!roots[i].exists()) {
          continue;
        }

        if (roots[i].toString().toUpperCase().equals("A:" + File.separator)) {
          continue;
        }

        String systemDisplayName = null;
        FileNode node;

        if (i != 0 && i != 1 && i != drives.length + 2) {
          systemDisplayName = fileSystemView.getSystemDisplayName(roots[i]);
          node = new FileNode(systemDisplayName, roots[i]);
        } else {
          node = new FileNode(roots[i]);
        }

        // 把除MY COMPUTER节点之外的所有节点作为MY COMPUTER的子节点加入树。
        myComputerNode.add(node);

        if (i == 1) {
          // Documents becomes the selected node when it exists; otherwise selectedNode keeps the
          // value it already had.
          selectedNode = node;
        }
      }
    } else {
      // On other systems only the drives are listed, with no existence check and no display names,
      // and selectedNode is not touched.
      for (int i = 0; i < drives.length; i++) {
        FileNode node = new FileNode(drives[i]);
        myComputerNode.add(node);
      }
    }
  }

  // 显示弹出菜单。
  final void displayPopupMenu(MouseEvent e) {
    // A click outside every row shows nothing. Otherwise items are enabled from the clicked node:
    // a directory allows everything but open; a file allows open, and allows upload only while no
    // upload is running; new folder is off for files and for the recycler; My Computer allows only
    // refresh.
    if (localTree.getRowForLocation(e.getX(), e.getY()) == -1) {
      return;
    }

    TreePath treePath = localTree.getPathForLocation(e.getX(), e.getY());
    TreeNode clickedNode = (TreeNode) treePath.getLastPathComponent();

    if (!clickedNode.toString().equals(MY_COMPUTER)) {
      // With one row selected, or none (expanding My Computer clears it), the clicked row replaces
      // it. A multiple selection is kept so that delete and upload act on all of it.
      if (localTree.getSelectionCount() <= 1) {
        localTree.setSelectionPath(treePath);
      }

      // The clicked node becomes the target of the chosen action, even when a multiple selection
      // is kept.
      selectedNode = (FileNode) clickedNode;

      if (selectedNode.isDirectory()) {
        openItem.setEnabled(false);
        refreshItem.setEnabled(true);
        viewPhotoItem.setEnabled(true);
        uploadItem.setEnabled(true);
        cutItem.setEnabled(true);
        copyItem.setEnabled(true);
        pasteItem.setEnabled(true);

        if (!clickedNode.toString().equals(RECYCLER)) {
          newFolderItem.setEnabled(true);
        } else {
          newFolderItem.setEnabled(false);
        }

        renameItem.setEnabled(true);
        deleteItem.setEnabled(true);
      } else if (selectedNode.isLeaf()) {
        openItem.setEnabled(true);
        refreshItem.setEnabled(false);
        viewPhotoItem.setEnabled(false);

        if (processing) {
          uploadItem.setEnabled(false);
        } else {
          uploadItem.setEnabled(true);
        }

        cutItem.setEnabled(true);
        copyItem.setEnabled(true);
        pasteItem.setEnabled(true);
        newFolderItem.setEnabled(false);
        renameItem.setEnabled(true);
        deleteItem.setEnabled(true);
      }

      // 禁用C:、D:等具有根目录属性的节点的剪切、复制、重命名、删除操作项菜单。
      if (selectedNode.getParent().toString().equals(MY_COMPUTER)) {
        cutItem.setEnabled(false);
        copyItem.setEnabled(false);
        renameItem.setEnabled(false);
        deleteItem.setEnabled(false);
      }
    } else if (clickedNode.toString().equals(MY_COMPUTER)) {
      openItem.setEnabled(false);
      refreshItem.setEnabled(true);
      viewPhotoItem.setEnabled(false);
      uploadItem.setEnabled(false);
      cutItem.setEnabled(false);
      copyItem.setEnabled(false);
      pasteItem.setEnabled(false);
      newFolderItem.setEnabled(false);
      renameItem.setEnabled(false);
      deleteItem.setEnabled(false);
    }

    // Paste depends only on a pending source and overrides the choices above; after a successful
    // paste fileSrc is null again, so paste turns off.
    if (fileSrc == null) {
      pasteItem.setEnabled(false);
    } else {
      pasteItem.setEnabled(true);
    }

    menu.show(localTree, e.getX(), e.getY());
  }

  // 设置工具栏各按钮的状态。
  final void setToolBarState(FileNode selectedNode) {
    // Applies displayPopupMenu's rules to the toolbar buttons, using the parameter instead of a
    // click; a null node, meaning My Computer, leaves only refresh enabled.
    TreePath treePath = localTree.getSelectionPath();

    if (selectedNode != null) {
      // When exactly one path is selected, that path is set again as the selection.
      if (localTree.getSelectionPaths().length == 1) {
        localTree.setSelectionPath(treePath);
      }

      if (selectedNode.isDirectory()) {
        openButton.setEnabled(false);
        refreshButton.setEnabled(true);
        viewPhotoButton.setEnabled(true);
        uploadButton.setEnabled(true);
        cutButton.setEnabled(true);
        copyButton.setEnabled(true);
        pasteButton.setEnabled(true);

        if (!selectedNode.toString().equals(RECYCLER)) {
          newFolderButton.setEnabled(true);
        } else {
          newFolderButton.setEnabled(false);
        }

        renameButton.setEnabled(true);
        deleteButton.setEnabled(true);
      } else if (selectedNode.isLeaf()) {
        openButton.setEnabled(true);
        refreshButton.setEnabled(false);
        viewPhotoButton.setEnabled(false);

        if (processing) {
          uploadButton.setEnabled(false);
        } else {
          uploadButton.setEnabled(true);
        }

        cutButton.setEnabled(true);
        copyButton.setEnabled(true);
        pasteButton.setEnabled(true);
        newFolderButton.setEnabled(false);
        renameButton.setEnabled(true);
        deleteButton.setEnabled(true);
      }

      // 禁用C:、D:等具有根目录属性的节点的剪切、复制、重命名、删除操作项菜单。
      if (selectedNode.getParent().toString().equals(MY_COMPUTER)) {
        cutButton.setEnabled(false);
        copyButton.setEnabled(false);
        renameButton.setEnabled(false);
        deleteButton.setEnabled(false);
      }
    } else {
      openButton.setEnabled(false);
      refreshButton.setEnabled(true);
      viewPhotoButton.setEnabled(false);
      uploadButton.setEnabled(false);
      cutButton.setEnabled(false);
      copyButton.setEnabled(false);
      pasteButton.setEnabled(false);
      newFolderButton.setEnabled(false);
      renameButton.setEnabled(false);
      deleteButton.setEnabled(false);
    }

    if (fileSrc == null) {
      pasteButton.setEnabled(false);
    } else {
      pasteButton.setEnabled(true);
    }
  }

  private void addLocalTree() {
    // The nodes must exist before the model is built on rootNode.
    addLocalNodes();

    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    localTree = new JTree(treeModel);
    localTree.setDragEnabled(true);
    localTree.setToolTipText("Local Tree");
    localTree.setCellRenderer(new LTreeCellRenderer());
    localTree.setRootVisible(false);
    add(new JScrollPane(localTree), BorderLayout.CENTER);
    // With the root hidden, row 0 is My Computer. Once it is expanded, row 2 is its second child,
    // which is the documents folder when both desktop and documents exist; with fewer rows (only
    // the drives, off Windows) the last row.
    localTree.expandRow(0);
    localTree.addSelectionRow(Math.min(2, localTree.getRowCount() - 1));
    // selectedNode is taken from the row selected above and replaces what addLocalNodes set; the
    // two agree when both the desktop and documents folders exist.
    selectedNode = (FileNode) localTree.getSelectionPath().getLastPathComponent();

    // 刷新MY COMPUTER下的最后一个节点。
    ((FileNode) myComputerNode.getChildAt(myComputerNode.getChildCount() - 1)).refresh();

    // 添加树节点事件监听。
    localTree.addTreeExpansionListener(new TreeExpansionListener() {
      // 如果选中了My Computer那么只展开不选中。
      // 非My Computer那么即选中它又展开。
      // 如果没有选中但要显示下一级，那么加入Select集合，置为选中状态。
      public void treeExpanded(TreeExpansionEvent event) {
        // Runs on expansion, and through treeCollapsed on collapse as well. The whole selection is
        // cleared and the toggled node is selected, unless it is My Computer, which stays
        // unselected. A node not yet explored reads its directory now, and the model is told that
        // its children changed, so each folder's children load on first expansion.
        TreePath path = event.getPath();
        TreeNode node = (TreeNode) path.getLastPathComponent();
        TreePath[] treePaths = localTree.getSelectionPaths();

        if (treePaths != null) {
          for (int i = 0; i < treePaths.length; i++) {
            localTree.removeSelectionPath(treePaths[i]);
          }
        }

        if (!node.toString().equals(MY_COMPUTER)) {
          localTree.addSelectionPath(path);

          FileNode fileNode = (FileNode) path.getLastPathComponent();

          // isExplored keeps a directory from being read twice; later changes on disk appear only
          // after a refresh.
          if (!fileNode.isExplored()) {
            selectedNode = fileNode;

            fileNode.explore();

            ((DefaultTreeModel) localTree.getModel()).nodeStructureChanged(fileNode);
          }
        }
      }

      // Collapsing a node also selects it, because the expansion logic is reused.
      public void treeCollapsed(TreeExpansionEvent event) {
        treeExpanded(event);
      }
    });

    // 给树加上鼠标监听器。
    localTree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent event) {
        // A single click makes the clicked node the target (null for My Computer) and updates the
        // toolbar; a double click opens a file only when the clicked path is the selected one.
        int row = localTree.getRowForLocation(event.getX(), event.getY());
        int clickCount = event.getClickCount();

        if (row != -1) {
          TreePath treePath = localTree.getPathForLocation(event.getX(), event.getY());
          TreePath selectionPath = localTree.getSelectionPath();
          TreeNode clickedNode = (TreeNode) treePath.getLastPathComponent();

          if (clickCount == 1) {
            // 单击选择某结点。
            if (!clickedNode.toString().equals(MY_COMPUTER)) {
              selectedNode = (FileNode) clickedNode;
            } else {
              selectedNode = null;
            }

            setToolBarState(selectedNode);
          } else if (clickCount == 2) {
            // 双击执行操作动作。
            if (clickedNode.isLeaf() && treePath == selectionPath) {
              selectedNode = (FileNode) clickedNode;
              open();
            }
          }
        }
      }

      // Both press and release are checked, because platforms differ in which of the two events
      // reports the popup trigger.
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          displayPopupMenu(e);
        }
      }

      public void mouseReleased(MouseEvent e) {
        mousePressed(e);
      }
    });
  }

  // 打开本地文件。选中单一项操作。
  final void open() {
    // Opens the selected file with the program the operating system associates with it; this works
    // only on Windows and only for leaves, and an IOException is only printed.
    String osName = System.getProperty("os.name");

    if (osName.toLowerCase().indexOf("windows") != -1) {
      // 判断为文件。
      if (!selectedNode.isLeaf()) {
        return;
      }

      try {
        // 使用系统关联的程序打开文件。
        Desktop.getDesktop().open(selectedNode.getFile());
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  // 剪切本地文件。选中单一项操作。
  private void cut() {
    // Nothing changes on disk until paste; the source node is kept so its old parent can be
    // re-read after a move.
    srcNode = selectedNode;
    fileSrc = srcNode.getFile();
    fileOpertionType = "CUT";
  }

  // 复制本地文件。选中单一项操作。
  private void copy() {
    // Works like cut, except that paste then leaves the source in place.
    srcNode = selectedNode;
    fileSrc = srcNode.getFile();
    fileOpertionType = "COPY";
  }

  // 粘贴文件或目录结构到本地树。选中单一项操作。
  private void paste() {
    // Refuses a destination that equals the source or lies inside it; otherwise copies with
    // MiscTool.copyDir, finishes a cut by deleting the source, and re-reads the affected nodes.
    // Paste is enabled only while fileSrc is set.
    try {
      destNode = selectedNode;
      fileDest = destNode.getFile();
      boolean findInParent = false;

      // 先检查本地目标与本地源不能是父子关系。
      if (fileDest.toString().length() >= fileSrc.toString().length()) {
        // Both paths are compared with a separator added: source "C:\a" and destination "C:\a\b"
        // give the prefix "C:\a\", which matches; "C:\ab" gives "C:\ab", which does not. A
        // destination equal to the source also matches.
        String destParent = (fileDest.toString() + File.separator).substring(0, fileSrc.toString().length() + 1);

        if ((fileSrc.toString() + File.separator).equals(destParent)) {
          findInParent = true;
        }
      }

      if (fileSrc != fileDest && !findInParent) {
        // 递归复制子目录结构。
        MiscTool.copyDir(fileSrc, fileDest);

        // After the copy the model is told which subtrees to re-read.
        DefaultTreeModel treeModel = (DefaultTreeModel) localTree.getModel();

        // A cut is a copy followed by MiscTool.delete on the source.
        if (fileOpertionType.equals("CUT")) {
          MiscTool.delete(fileSrc);
          // Both the old parent and the destination are re-read, so the moved item disappears from
          // one place and appears in the other. A destination inside the old parent was replaced by
          // that re-read and is left alone.
          FileNode parentNode = (FileNode) srcNode.getParent();
          parentNode.refresh();
          treeModel.nodeStructureChanged(parentNode);
          if (destNode.getRoot() == rootNode) {
            destNode.refresh();
            treeModel.nodeStructureChanged(destNode);
          }
        } else if (fileOpertionType.equals("COPY")) {
          // A copy only needs the destination re-read.
          destNode.refresh();
          treeModel.nodeStructureChanged(destNode);
        }

        // Clearing the source lets each cut or copy be pasted once; after a refused paste it stays
        // set and can be pasted somewhere else.
        fileSrc = null;
      } else // 本地源和目标相同。
      {
        if (fileSrc == fileDest) {
          JOptionPane.showMessageDialog(LocalTree.this, Helper.get("PasteError1"));
        } else // 不能是父子关系。
        {
          if (findInParent) {
            JOptionPane.showMessageDialog(LocalTree.this, Helper.get("PasteError2"));
          }
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    // Free space changes after a copy, so the drive list is rebuilt even when nothing was pasted.
    updateLocalMsg();
  }

  // 用来检查结点在某个目录下文件名是否唯一，不允许发生文件名重复。
  private boolean verifyFileNameUnique(DefaultMutableTreeNode parentNode, String newChildName, int operation) {
    // Returns false, after showing a duplicate-name message, when a compared node's toString
    // equals newChildName exactly (a case-sensitive String.equals). For RENAME the given node is
    // the one being renamed and its parent's children are compared; for NEW the given directory's
    // own children are compared.
    boolean isUnique = true;
    TreeNode node = null;

    if (operation == RENAME) {
      node = parentNode.getParent();
    } else if (operation == NEW) {
      node = parentNode;
    }

    for (int i = 0; i < node.getChildCount(); i++) {
      if (newChildName.equals(node.getChildAt(i).toString())) {
        isUnique = false;
        JOptionPane.showMessageDialog(LocalTree.this, Helper.get("DuplicateError"));
        break;
      }
    }

    return isUnique;
  }

  // 新建本地文件夹。选中单一项操作，父节点选择器必须是一个目录。
  private void newFolder() {
    // Prompts until the name is unique among the selected directory's children and mkdir succeeds;
    // cancelling any prompt returns with nothing created. After a blank answer the dialog is shown
    // once more, and that second answer goes through the checks as it is.
    String newName;

    do {
      newName = JOptionPane.showInputDialog(LocalTree.this, Helper.get("NewFolder"));

      if (newName == null) {
        return;
      }

      if (newName.trim().length() == 0) {
        newName = JOptionPane.showInputDialog(LocalTree.this, Helper.get("NewFolder"));

        if (newName == null) {
          return;
        }
      }
    } while (!(verifyFileNameUnique(selectedNode, newName, NEW) &&
        new File(selectedNode.getFile(), newName).mkdir()));

    // The refresh re-reads the selected directory before it is expanded.
    refresh();
    // After the re-read, updateUI lets the tree lay out again, and the selected folder is expanded
    // so the new child is visible.
    localTree.updateUI();
    localTree.expandPath(localTree.getSelectionPath());
  }

  // 重命名本地目录和文件。操作只限选中单一项，父节点不能是根节点。
  private void rename() {
    // Loops like newFolder until the name passes verifyFileNameUnique and File.renameTo succeeds;
    // cancelling returns with nothing renamed.
    File srcFile;
    String newName;
    File destFile;

    do {
      srcFile = selectedNode.getFile();

      String srcName = srcFile.getName();
      newName = JOptionPane.showInputDialog(LocalTree.this, Helper.get("RenameMsg"), srcName);

      if (newName == null) {
        return;
      }

      if (newName.trim().length() == 0) {
        newName = JOptionPane.showInputDialog(LocalTree.this, Helper.get("RenameMsg"), srcName);

        if (newName == null) {
          return;
        }
      }

      // The new name is placed in the same parent folder, so this renames rather than moves.
      destFile = new File(srcFile.getParentFile(), newName);
    } while (!(verifyFileNameUnique(selectedNode, newName, RENAME) &&
        srcFile.renameTo(destFile))
        );

    // Selection and selectedNode move to the parent before the refresh.
    TreePath parentPath = localTree.getSelectionPath().getParentPath();
    // The renamed node's old entry goes away when its parent is re-read, so the tree selection and
    // selectedNode both move up one level and refresh re-reads that parent.
    localTree.setSelectionPath(parentPath);
    selectedNode = (FileNode) selectedNode.getParent();
    refresh();
    localTree.updateUI();
  }

  // 删除本地目录和文件。多选操作。
  private void delete() {
    int[] row = localTree.getSelectionRows();
    int min = row[0] - 1;
    int max = row[row.length - 1] - 1;
    min = Math.min(min, max);
    TreePath[] treePaths = localTree.getSelectionPaths();

    // Works on every selected path; the confirmation names the item when one is selected and gives
    // the count when several are.
    String confirmDialogType = "";
    String message = "";

    // 删除某一项的确认消息。
    if (treePaths.length == 1) {
      String fileName = selectedNode.getFile().getName();

      if (selectedNode.isDirectory()) {
        confirmDialogType = Helper.get("DeleteFolderConfirm");
        message = Helper.get("DeleteFolderMsg") + " \"" + fileName + "\"" + Helper.get("Ma");
      } else {
        confirmDialogType = Helper.get("DeleteFileConfirm");
        message = Helper.get("DeleteFileMsg") + " \"" + fileName + "\"" + Helper.get("Ma");
      }
    } // 删除多项的确认消息。
    else if (treePaths.length > 1) {
      confirmDialogType = Helper.get("DeleteMultipleConfirm");
      message = Helper.get("DeleteMsg1") + treePaths.length + " " + Helper.get("DeleteMsg2");
    }

    if (JOptionPane.showConfirmDialog(LocalTree.this, message, confirmDialogType, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
      try {
        // Each item that still exists is handed to MiscTool.copyDir with the recycler folder and
        // then to MiscTool.delete; only a successful delete removes its node. The last child of My
        // Computer, the recycler entry when addLocalNodes found that folder, is then re-read. An
        // IOException ends the loop, so later items are left untouched.
        for (int i = 0; i < treePaths.length; i++) {
          FileNode fileNode = (FileNode) treePaths[i].getLastPathComponent();
          File file = fileNode.getFile();

          if (file.exists()) {
            MiscTool.copyDir(file, recycler);

            if (MiscTool.delete(file)) {
              fileNode.removeFromParent();
              ((FileNode) myComputerNode.getChildAt(myComputerNode.getChildCount() - 1)).refresh();
              localTree.updateUI();
            }
          }
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    // Rebuilds the drive list so the freed space shows.
    updateLocalMsg();
  }

  // 上传文件主方法。
  private void upload() {
    // applet版本需要事先验证是否超时。
    if ((Helper.getEdition().equals("APPLET") && !Helper.isTimeout(codebase, this)) || Helper.getEdition().equals("JWS")) {
      // In the APPLET edition an upload starts only when Helper.isTimeout reports no timeout; the
      // JWS edition skips that check, and any other edition does nothing. A remote target is
      // required. A folder named by either literal below whose grandparent is labelled "Remote" is
      // refused, and so is a file directly inside such a folder.
      TreeNode parentNode = RemoteTree.selectedNode != null ? RemoteTree.selectedNode.getParent() : null;

      if (RemoteTree.selectedNode == null) {
        JOptionPane.showMessageDialog(LocalTree.this, new JLabel(Helper.get("UploadError")));
      } else if (!RemoteTree.selectedNode.isLeaf() && (parentNode != null && parentNode.getParent() != null && parentNode.getParent().toString().equals("Remote") && RemoteTree.selectedNode.toString().equals("我的邮件"))) {
        JOptionPane.showMessageDialog(LocalTree.this, new JLabel("您选择的上传位置无效，请重新选择！"));
      } else if (RemoteTree.selectedNode.isLeaf() && parentNode != null && parentNode.toString().equals("我的邮件") && (parentNode.getParent() != null && parentNode.getParent().getParent() != null) && parentNode.getParent().getParent().toString().equals("Remote")) {
        JOptionPane.showMessageDialog(LocalTree.this, new JLabel("您选择的上传位置无效，请重新选择！"));
      } else if (!RemoteTree.selectedNode.isLeaf() && (parentNode != null && parentNode.getParent() != null && parentNode.getParent().toString().equals("Remote") && RemoteTree.selectedNode.toString().equals("我的论坛"))) {
        JOptionPane.showMessageDialog(LocalTree.this, new JLabel("您选择的上传位置无效，请重新选择！"));
      } else if (RemoteTree.selectedNode.isLeaf() && parentNode != null && parentNode.toString().equals("我的论坛") && (parentNode.getParent() != null && parentNode.getParent().getParent() != null) && parentNode.getParent().getParent().toString().equals("Remote")) {
        JOptionPane.showMessageDialog(LocalTree.this, new JLabel("您选择的上传位置无效，请重新选择！"));
      } else {
        // 上传单一文件。
        if (selectedNode.isLeaf()) {
          // A local file goes to UploadThread, which sends every selected file, not only
          // selectedNode; a local directory is walked by UploadDirThread into the remote
          // selection.
          uploadThread = new UploadThread(LocalTree.this);
          uploadThread.start();
        } // 上传目录或多项。
        else if (selectedNode.isDirectory()) {
          // Cleared so that a cancel from an earlier folder upload does not stop this one.
          stopThreadGroup = false;
          new UploadDirThread(LocalTree.this, selectedNode, RemoteTree.selectedNode).start();
        }
      }
    }
  }

  /**
   * One upload run for the files selected in the local tree; it shares the owner's status widgets,
   * its raf field and the static processing flag.
   */
  static class UploadThread extends Thread {
    Runnable getValue;
    Runnable setValue;
    int value;
    int currentValue;
    boolean requestComplet;
    String operation;
    long uploadedBytes;
    long startTime;
    long endTime;
    long uploadSpeed;
    final LocalTree owner;

    /**
     * operation starts as "New", may change to "Overwrite" or "Append" after the user's answers,
     * and becomes "Append" after the first chunk. setValue copies uploadedBytes, uploadSpeed and
     * value into the status card on the event thread.
     */
    public UploadThread(LocalTree owner) {
      this.owner = owner;
      this.requestComplet = false;
      this.operation = "New";
      this.uploadedBytes = 0;

      getValue = new Runnable() {
        public void run() {
          if (requestComplet) {
            currentValue = owner.progressBar.getValue();
          }
        }
      };

      setValue = new Runnable() {
        public void run() {
          owner.progressLabel.setText(Helper.get("UploadLabel") + Helper.getConvertedBytes(uploadedBytes));
          owner.uploadSpeedLabel.setText(Helper.get("SpeedLabel") + Helper.getConvertedBytes(uploadSpeed) +
              "/" + Helper.get("Second"));
          owner.progressBar.setValue(value);
        }
      };
    }

    // 分块上传本地树中选中的文件。
    public void run() {
      try {
        // Every selected path is visited; directories are skipped, and each file runs its checks
        // and its upload in turn on this thread.
        TreePath[] treePaths = owner.localTree.getSelectionPaths();
        InputStream inputStream;

        for (int i = 0; i < treePaths.length; i++) {
          // Reset for each file, so progress counts from zero, or from the resumed size, for every
          // file.
          uploadedBytes = 0;

          FileNode fileNode = (FileNode) treePaths[i].getLastPathComponent();

          if (!fileNode.isDirectory() && fileNode.isLeaf()) {
            File file = fileNode.getFile();

            if (!file.exists()) {
              JOptionPane.showMessageDialog(owner, Helper.get("FileNotExistError"));
            } else {
              owner.fileSizeLabel.setText(Helper.get("SizeLabel") + Helper.getConvertedBytes(file.length()));
              DefaultMutableTreeNode remoteNode;

              boolean hasWritePermission = true;
              boolean accord = true;
              boolean isNewFile = true;
              boolean isExistsTempFile = false;
              boolean overWrite = false;
              long existedBytes = 0;
              boolean isContinue = false;

              // 取远程树中选中的目标节点。
              remoteNode = RemoteTree.selectedNode;
              // The target is the remote tree's current selection; its RemoteTreeNodeSchema
              // supplies the write flag, the child names and sizes, and the converted path used in
              // the servlet URL.
              RemoteTreeNodeSchema userObject = (RemoteTreeNodeSchema) remoteNode.getUserObject();

              if (!userObject.canWrite()) {
                hasWritePermission = false;
                JOptionPane.showMessageDialog(owner, Helper.get("UploadError2"));
              }

              if (remoteNode == null && hasWritePermission) {
                JOptionPane.showMessageDialog(owner, Helper.get("UploadError"));
              }
              // 如果选中了非目录项，那么要取选择结点的父节点。
              if (!remoteNode.getAllowsChildren() && hasWritePermission) {
                // A selected remote file means uploading into its folder, so the parent and its
                // schema take its place.
                remoteNode = (DefaultMutableTreeNode) remoteNode.getParent();
                userObject = (RemoteTreeNodeSchema) remoteNode.getUserObject();
              }

              // 检查文件是否大于可用容量。
              if (file.length() > RemoteTree.getAvailableBytes()) {
                // A file larger than RemoteTree's available bytes is refused with a capacity
                // message.
                accord = false;
              }

              if (!accord && hasWritePermission) {
                JOptionPane.showMessageDialog(owner, Helper.get("CapacityError"));
              }

              // 检查同名的文件是否存在。
              if (accord && hasWritePermission) {
                int confirmMode = JOptionPane.YES_NO_OPTION;
                String confirmDialogType = Helper.get("OverWriteConfirm");
                String message = Helper.get("OverWriteConfirm?");
                int childCount = remoteNode.getChildCount();

                // The target's children are scanned for the same name, which leads to an overwrite
                // prompt, or for the same name plus ".$ehome", a partial upload whose size marks
                // where to resume. The scan stops at the first child matching either way.
                for (int k = 0; k < childCount; k++) {
                  RemoteTreeNodeSchema childUserObject = (RemoteTreeNodeSchema) ((DefaultMutableTreeNode) remoteNode.getChildAt(k)).
                      getUserObject();
                  String childName = childUserObject.getName();

                  if (childName.equals(file.getName())) {
                    isNewFile = false;
                    break;
                  } else if (childName.equals(file.getName() + ".$ehome")) {
                    existedBytes = childUserObject.getSize();
                    isExistsTempFile = true;
                    break;
                  }
                }

                if (!isNewFile && !isExistsTempFile) {
                  // Declining the overwrite clears hasWritePermission, which is how the file gets
                  // skipped.
                  if (JOptionPane.showConfirmDialog(owner, message, confirmDialogType, confirmMode) == JOptionPane.YES_OPTION) {
                    operation = "Overwrite";
                    overWrite = true;
                  } else {
                    hasWritePermission = false;
                  }
                }

                // 检查断点续传文件是否存在。
                if (isExistsTempFile) {
                  // Agreeing resumes from existedBytes with "Append"; declining skips the file.
                  confirmDialogType = Helper.get("ContinueUploadConfirm");
                  message = Helper.get("ContinueUpload?");

                  if (JOptionPane.showConfirmDialog(owner, message, confirmDialogType, confirmMode) == JOptionPane.YES_OPTION) {
                    operation = "Append";
                    isContinue = true;
                  } else {
                    hasWritePermission = false;
                    isExistsTempFile = false;
                  }
                }
              }

              // 以下情况可以进行上传操作：
              // 1、有写入权限，可用容量允许，不存在同名文件。
              // 2、有写入权限，可用容量允许，不存在同名的临时文件，同名文件存在，但用户同意覆盖。
              // 3、有写入权限，可用容量允许，同名的临时文件存在，用户同意继续续传。
              if ((accord && hasWritePermission) ||
                  (accord && !isNewFile && overWrite && hasWritePermission) ||
                  (hasWritePermission && accord && isExistsTempFile && isContinue))
              {
                // Reached whenever accord and hasWritePermission both still hold; each declined
                // prompt has already cleared the second.
                startTime = System.currentTimeMillis();
                owner.statusPanel.setVisible(true);
                owner.statusLayout.show(owner.statusPanel, "UploadFile");
                processing = new Boolean(true);
                owner.progressBar.setToolTipText(Helper.get("Uploading") + "\"" + file.toString() + "\"");

                // Chunks go to a temporary remote name: with converted path P and file "a.txt",
                // they are written to "P~a.txt.$ehome". The rename servlet is later called with
                // that name as OldFile and "P~a.txt" as NewFile.
                String convertedPath = userObject.getConvertedPath();
                String tempFile = convertedPath + "~" + file.getName();
                String tempEhomeFile = tempFile + ".$ehome";
                // Stored on the owner so the cancel action can close it.
                owner.raf = new RandomAccessFile(file, "r");

                if (isExistsTempFile) {
                  // On resume, reading starts past the bytes the server already holds, and those
                  // bytes count toward progress straight away.
                  owner.raf.seek(existedBytes);
                  uploadedBytes += existedBytes;
                  SwingUtilities.invokeLater(setValue);
                }

                // 读取文件字节传送给Servlet。
                processing = new Boolean(true);
                URLConnection servletConnection;
                // Chunks are at most 102400 bytes (100 * 1024), and each one is sent as a separate
                // request.
                byte[] b = new byte[100 * 1024];
                int readLength = 0;

                while ((readLength = owner.raf.read(b)) != -1) {
                  long time1 = System.currentTimeMillis();
                  Thread.currentThread().sleep(5);
                  String encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "UTF-8");

                  // The path is percent-encoded in GB2312 under the zh_CN locale, in UTF-8 under
                  // other locales.
                  if (Helper.getLocale().equals("zh_CN")) {
                    encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "GB2312");
                  }

                  // Each chunk's query string carries the encoded name and the operation; the JWS
                  // edition adds the edition and the user name.
                  URL url = new URL(owner.codebase, "/ehome/servlet/UploadServlet?File=" + encodedTempEhomeFile + "&operation=" + operation);

                  if (Helper.getEdition().equals("JWS")) {
                    url = new URL(owner.codebase, "/ehome/servlet/UploadServlet?File=" + encodedTempEhomeFile + "&operation=" + operation + "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
                  }

                  // Each chunk gets a new connection that writes a raw octet body and reads a
                  // reply, with caching turned off.
                  servletConnection = url.openConnection();
                  servletConnection.setDoOutput(true);
                  servletConnection.setDoInput(true);
                  servletConnection.setUseCaches(false);
                  servletConnection.setDefaultUseCaches(false);
                  servletConnection.setRequestProperty("Content-Type", "application/octet-stream");
                  OutputStream out = servletConnection.getOutputStream();
                  out.write(b, 0, readLength);
                  uploadedBytes += readLength;
                  // Progress is a whole percentage computed in long arithmetic: 204800 of 512000
                  // bytes gives 40. An empty file never enters the loop, because the first read
                  // returns -1, so there is no division by zero.
                  value = (int) ((uploadedBytes * 100) / file.length());
                  out.flush();
                  out.close();
                  inputStream = servletConnection.getInputStream();
                  InputStreamReader inputReader = new InputStreamReader(inputStream);
                  BufferedReader bufReader = new BufferedReader(inputReader);
                  // Only a first reply line equal to "true", ignoring case, counts as accepted;
                  // any other text, or no line at all, is false.
                  requestComplet = new Boolean(bufReader.readLine()).booleanValue();
                  bufReader.close();
                  inputReader.close();
                  inputStream.close();

                  // A chunk the server did not take ends the upload; the file keeps its temporary name.
                  if (!requestComplet) {
                    throw new IOException("UploadServlet: " + file);
                  }

                  long time2 = System.currentTimeMillis();

                  if (time2 - time1 > 0) {
                    // Speed is bytes per second for this chunk alone, measured over wall time that
                    // includes the 5 ms pause: 102400 bytes in 200 ms gives 512000. A chunk timed
                    // at zero milliseconds keeps the previous speed.
                    uploadSpeed = (readLength * 1000) / (time2 - time1);
                  }

                  SwingUtilities.invokeLater(setValue);
                  requestComplet = false;
                  // Every later chunk is appended to the temporary file, whatever the first
                  // request's operation was.
                  operation = "Append";
                  // Keeps the read position equal to the count sent, which includes any resumed
                  // bytes.
                  owner.raf.seek(uploadedBytes);
                }

                owner.raf.close();

                // 上传成功后将临时文件名恢复原名称。
                // 调用Servlet的重命名方法。
                String encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "UTF-8");
                // Both names are encoded the same way as in the chunk requests before the rename
                // servlet is called.
                String encodedFile = URLEncoder.encode(tempFile, "UTF-8");

                if (Helper.getLocale().equals("zh_CN")) {
                  encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "GB2312");
                  encodedFile = URLEncoder.encode(tempFile, "GB2312");
                }

                URL url = new URL(owner.codebase, "/ehome/servlet/RenameServlet?OldFile=" + encodedTempEhomeFile + "&NewFile=" + encodedFile);

                if (Helper.getEdition().equals("JWS")) {
                  url = new URL(owner.codebase, "/ehome/servlet/RenameServlet?OldFile=" + encodedTempEhomeFile + "&NewFile=" + encodedFile + "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
                }

                servletConnection = url.openConnection();
                inputStream = servletConnection.getInputStream();
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = bufReader.readLine();

                boolean isRenamed = new Boolean(line).booleanValue();

                if (isRenamed) {
                  int m = tempFile.indexOf("~");

                  if (m != -1) {
                    m = tempFile.indexOf("~", m + 1) + 1;
                  }
                }

                bufReader.close();
                inputReader.close();
                inputStream.close();

                // After the rename the status card is reset and hidden, the remote space bar is
                // given the file length, and the remote tree's refresh runs by calling the first
                // listener on its refresh item directly.
                processing = new Boolean(false);
                owner.progressBar.setToolTipText(null);
                owner.progressBar.setValue(0);
                owner.statusPanel.setVisible(false);
                RemoteTree.updateSpaceBar(file.length());
                endTime = System.currentTimeMillis();
                RemoteTree.refreshItem.getActionListeners()[0].actionPerformed(new ActionEvent(RemoteTree.refreshItem, ActionEvent.ACTION_PERFORMED, null));
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any exception ends the whole loop, so the remaining selected files are not sent, and the
        // partial upload keeps its temporary name.
        JOptionPane.showMessageDialog(owner, "由于网络故障，上传中断，请先取消上传并刷新右边的目标文件夹，然后继续上传。");
      }
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot; "a.tar.gz" gives "gz".
     */
    private String getFileExt(String file) {
      String ext = "";
      int idx = file.lastIndexOf('.');

      if (idx != -1) {
        ext = file.substring(idx + 1); //去掉文件后缀前面的"."。
      }

      return ext;
    }

  }

  // 上传目录的线程。
  static class UploadDirThread extends Thread {
    /**
     * Drives one folder upload. uploadDirectory runs on this thread, creating remote folders and
     * starting file threads; this thread then waits for them to finish before it hides the status
     * panel and refreshes the remote tree.
     */
    Runnable setValue;
    String folder;
    FileNode srcNode;
    DefaultMutableTreeNode remoteDestNode;
    final LocalTree owner;

    /**
     * setValue shows, in the "MakeFolder" card, whatever folder was last passed to setFolder when
     * it runs on the event thread, which can be newer than the one that queued it.
     */
    public UploadDirThread(LocalTree owner, FileNode srcNode, DefaultMutableTreeNode remoteDestNode) {
      this.owner = owner;
      this.srcNode = srcNode;
      this.remoteDestNode = remoteDestNode;
      setValue = new Runnable() {
        public void run() {
          owner.makingFolderLabel.setText(Helper.get("MakingFolder") + ":\"" + getFolder() + "\"");
        }
      };
    }

    public void run() {
      try {
        sleep(10);
        owner.statusPanel.setVisible(true);
        owner.uploadDirectory(srcNode, remoteDestNode, this, setValue);

        // Spins until no file thread in the group is alive and no file is marked as being sent;
        // that happens once every queued file has been handled or the group has been stopped.
        while (owner.threadGroup.activeCount() != 0 || LocalTree.processing) {
          continue;
        }

        owner.statusPanel.setVisible(false);
        // The same direct call to the remote refresh listener as after a single-file upload.
        RemoteTree.refreshItem.getActionListeners()[0].actionPerformed(new ActionEvent(RemoteTree.refreshItem, ActionEvent.ACTION_PERFORMED, null));
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }

    /**
     * Written by the walker and read by setValue on the event thread.
     */
    public void setFolder(String folder) {
      this.folder = folder;
    }

    public String getFolder() {
      return this.folder;
    }
  }

  /**
   * Walks the local tree depth first. A directory is explored if needed and recreated under
   * remoteDestNode through RemoteTree.newFolder, and the node returned becomes the destination for
   * its children; a file starts an UploadSingleFileThread into the current destination. For
   * "photos" holding "a.jpg" and folder "x" with "b.jpg", it makes photos, queues a.jpg, makes
   * photos\x, then queues b.jpg.
   */
  private void uploadDirectory(FileNode currentNode, DefaultMutableTreeNode remoteDestNode, UploadDirThread dirThread, Runnable setValue) {
    if (currentNode.isDirectory()) {
      try {
        Thread.sleep(10);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (!currentNode.isExplored()) {
        currentNode.explore();
      }

      RemoteTree remoteTree = Helper.getRemoteTree();
      String folderName = currentNode.getFile().getName();

      // Each folder switches the status panel to the folder-making card; a file thread switches it
      // back when it starts sending.
      statusLayout.show(statusPanel, "MakeFolder");
      // The label joins the remote destination's label and the folder name with the local
      // separator.
      dirThread.setFolder(remoteDestNode.toString() + File.separator + folderName);
      SwingUtilities.invokeLater(setValue);
      remoteDestNode = remoteTree.newFolder(folderName, remoteDestNode);

      for (int i = 0; i < currentNode.getChildCount(); i++) {
        FileNode node = (FileNode) currentNode.getChildAt(i);
        uploadDirectory(node, remoteDestNode, dirThread, setValue);
      }
    } else // 文件：等待当前上传结束后启动单文件上传线程。
    {
      // Waits while a file is being sent before starting the next thread; the threads also run one
      // at a time through a class-wide lock.
      while (processing) {
        continue;
      }

      // After a cancel no new file threads start, but the walk goes on and still creates the
      // remaining folders.
      if (!stopThreadGroup) {
        new UploadSingleFileThread(LocalTree.this, threadGroup, "", currentNode, remoteDestNode).start();
      }
    }
  }

  /**
   * Uploads one file of a folder upload into a given remote node, with the same checks, chunked
   * transfer and rename as UploadThread. It also makes that node the remote tree's selection,
   * leaves the status panel visible for UploadDirThread to hide, and after a successful rename may
   * call a sync servlet for the file.
   */
  static class UploadSingleFileThread extends Thread {
    DefaultMutableTreeNode remoteDestNode;
    FileNode currentNode;
    Runnable getValue;
    Runnable setValue;
    int value;
    int currentValue;
    boolean requestComplet;
    String operation;
    long uploadedBytes;
    long startTime;
    long endTime;
    long uploadSpeed;
    final LocalTree owner;

    public UploadSingleFileThread(LocalTree owner, ThreadGroup threadGroup, String threadName, FileNode currentNode,
                                  DefaultMutableTreeNode remoteDestNode) {
      // Joining the owner's group is what lets UploadDirThread wait for it and lets cancel stop
      // it.
      super(threadGroup, threadName);
      this.owner = owner;
      this.requestComplet = false;
      this.operation = "New";
      this.uploadedBytes = 0;
      this.currentNode = currentNode;
      this.remoteDestNode = remoteDestNode;

      getValue = new Runnable() {
        public void run() {
          if (requestComplet) {
            currentValue = owner.progressBar.getValue();
          }
        }
      };

      setValue = new Runnable() {
        public void run() {
          owner.progressLabel.setText(Helper.get("UploadLabel") + Helper.getConvertedBytes(uploadedBytes));
          owner.uploadSpeedLabel.setText(Helper.get("SpeedLabel") + Helper.getConvertedBytes(uploadSpeed) +
              "/" + Helper.get("Second"));
          owner.progressBar.setValue(value);
        }
      };
    }

    // 分块上传目录中的单个文件。
    public void run() {
      // Holding the class lock makes the file threads of a folder upload send one at a time, in
      // whatever order they get the lock.
      synchronized (UploadSingleFileThread.class) {
        try {
          File file;
          InputStream inputStream;

          uploadedBytes = 0;

          if (currentNode.isLeaf()) {
            file = currentNode.getFile();

            if (!file.exists()) {
              JOptionPane.showMessageDialog(owner, Helper.get("FileNotExistError"));
            } else {
              owner.fileSizeLabel.setText(Helper.get("SizeLabel") + Helper.getConvertedBytes(file.length()));
              DefaultMutableTreeNode remoteNode;

              boolean hasWritePermission = true;
              boolean accord = true;
              boolean isNewFile = true;
              boolean isExistsTempFile = false;
              boolean overWrite = false;
              long existedBytes = 0;
              boolean isContinue = false;

              // 把远程目标节点设为远程树的选中节点。
              remoteNode = RemoteTree.selectedNode = remoteDestNode;
              // Assigning RemoteTree.selectedNode moves the remote tree's shared selection to this
              // file's folder as a side effect.
              RemoteTreeNodeSchema userObject = (RemoteTreeNodeSchema) remoteNode.getUserObject();

              if (!userObject.canWrite()) {
                hasWritePermission = false;
                JOptionPane.showMessageDialog(owner, Helper.get("UploadError2"));
              }

              if (remoteNode == null && hasWritePermission) {
                JOptionPane.showMessageDialog(owner, Helper.get("UploadError"));
              }
              // 如果选中了非目录项，那么要取选择结点的父节点。
              if (!remoteNode.getAllowsChildren() && hasWritePermission) {
                remoteNode = (DefaultMutableTreeNode) remoteNode.getParent();
                userObject = (RemoteTreeNodeSchema) remoteNode.getUserObject();
              }

              // 检查文件是否大于可用容量。
              if (file.length() > RemoteTree.getAvailableBytes()) {
                accord = false;
              }

              if (!accord && hasWritePermission) {
                JOptionPane.showMessageDialog(owner, Helper.get("CapacityError"));
              }

              // 检查同名的文件是否存在。
              if (accord && hasWritePermission) {
                int confirmMode = JOptionPane.YES_NO_OPTION;
                String confirmDialogType = Helper.get("OverWriteConfirm");
                String message = Helper.get("OverWriteConfirm?");
                int childCount = remoteNode.getChildCount();

                for (int k = 0; k < childCount; k++) {
                  RemoteTreeNodeSchema childUserObject = (RemoteTreeNodeSchema) ((DefaultMutableTreeNode) remoteNode.getChildAt(k)).
                      getUserObject();
                  String childName = childUserObject.getName();

                  if (childName.equals(file.getName())) {
                    isNewFile = false;
                    break;
                  } else if (childName.equals(file.getName() + ".$ehome")) {
                    existedBytes = childUserObject.getSize();
                    isExistsTempFile = true;
                    break;
                  }
                }

                if (!isNewFile && !isExistsTempFile) {
                  if (JOptionPane.showConfirmDialog(owner, message, confirmDialogType, confirmMode) == JOptionPane.YES_OPTION) {
                    operation = "Overwrite";
                    overWrite = true;
                  } else {
                    hasWritePermission = false;
                  }
                }

                // 检查断点续传文件是否存在。
                if (isExistsTempFile) {
                  confirmDialogType = Helper.get("ContinueUploadConfirm");
                  message = Helper.get("ContinueUpload?");

                  if (JOptionPane.showConfirmDialog(owner, message, confirmDialogType, confirmMode) == JOptionPane.YES_OPTION) {
                    operation = "Append";
                    isContinue = true;
                  } else {
                    hasWritePermission = false;
                    isExistsTempFile = false;
                  }
                }
              }

              // 以下情况可以进行上传操作：
              // 1、有写入权限，可用容量允许，不存在同名文件。
              // 2、有写入权限，可用容量允许，不存在同名的临时文件，同名文件存在，但用户同意覆盖。
              // 3、有写入权限，可用容量允许，同名的临时文件存在，用户同意继续续传。
              if ((accord && hasWritePermission) ||
                  (accord && !isNewFile && overWrite && hasWritePermission) ||
                  (hasWritePermission && accord && isExistsTempFile && isContinue)) {
                // Reached when accord and hasWritePermission both still hold; UploadDirThread has
                // already made the status panel visible, so only the card is switched here.
                startTime = System.currentTimeMillis();
                owner.statusLayout.show(owner.statusPanel, "UploadFile");
                processing = new Boolean(true);
                owner.progressBar.setToolTipText(Helper.get("Uploading") + "\"" + file.toString() + "\"");

                String convertedPath = userObject.getConvertedPath();
                String tempFile = convertedPath + "~" + file.getName();
                String tempEhomeFile = tempFile + ".$ehome";
                // A local RandomAccessFile, not the owner's raf field, so the cancel action's
                // raf.close does not reach it.
                RandomAccessFile raf = new RandomAccessFile(file, "r");

                if (isExistsTempFile) {
                  raf.seek(existedBytes);
                  uploadedBytes += existedBytes;
                  SwingUtilities.invokeLater(setValue);
                }

                // 读取文件字节传送给Servlet。
                processing = new Boolean(true);
                URLConnection servletConnection;
                byte[] b = new byte[100 * 1024];
                int readLength = 0;

                while ((readLength = raf.read(b)) != -1) {
                  long time1 = System.currentTimeMillis();
                  Thread.currentThread().sleep(5);
                  String encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "UTF-8");

                  if (Helper.getLocale().equals("zh_CN")) {
                    encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "GB2312");
                  }

                  URL url = new URL(owner.codebase, "/ehome/servlet/UploadServlet?File=" + encodedTempEhomeFile + "&operation=" + operation);

                  if (Helper.getEdition().equals("JWS")) {
                    url = new URL(owner.codebase, "/ehome/servlet/UploadServlet?File=" + encodedTempEhomeFile + "&operation=" + operation + "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
                  }

                  servletConnection = url.openConnection();
                  servletConnection.setDoOutput(true);
                  servletConnection.setDoInput(true);
                  servletConnection.setUseCaches(false);
                  servletConnection.setDefaultUseCaches(false);
                  servletConnection.setRequestProperty("Content-Type", "application/octet-stream");
                  OutputStream out = servletConnection.getOutputStream();
                  out.write(b, 0, readLength);
                  uploadedBytes += readLength;
                  value = (int) ((uploadedBytes * 100) / file.length());
                  out.flush();
                  out.close();
                  inputStream = servletConnection.getInputStream();
                  InputStreamReader inputReader = new InputStreamReader(inputStream);
                  BufferedReader bufReader = new BufferedReader(inputReader);
                  requestComplet = new Boolean(bufReader.readLine()).booleanValue();
                  bufReader.close();
                  inputReader.close();
                  inputStream.close();

                  // A chunk the server did not take ends the upload; the file keeps its temporary name.
                  if (!requestComplet) {
                    throw new IOException("UploadServlet: " + file);
                  }

                  long time2 = System.currentTimeMillis();

                  if (time2 - time1 > 0) {
                    uploadSpeed = (readLength * 1000) / (time2 - time1);
                  }

                  SwingUtilities.invokeLater(setValue);
                  requestComplet = false;
                  operation = "Append";
                  raf.seek(uploadedBytes);
                }

                raf.close();

                // 上传成功后将临时文件名恢复原名称。
                // 调用Servlet的重命名方法。
                String encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "UTF-8");
                String encodedFile = URLEncoder.encode(tempFile, "UTF-8");

                if (Helper.getLocale().equals("zh_CN")) {
                  encodedTempEhomeFile = URLEncoder.encode(tempEhomeFile, "GB2312");
                  encodedFile = URLEncoder.encode(tempFile, "GB2312");
                }

                URL url = new URL(owner.codebase, "/ehome/servlet/RenameServlet?OldFile=" + encodedTempEhomeFile + "&NewFile=" + encodedFile);

                if (Helper.getEdition().equals("JWS")) {
                  url = new URL(owner.codebase, "/ehome/servlet/RenameServlet?OldFile=" + encodedTempEhomeFile + "&NewFile=" + encodedFile + "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
                }

                inputStream = url.openConnection().getInputStream();
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = bufReader.readLine();

                boolean isRenamed = new Boolean(line).booleanValue();

                // After the rename, a file whose path past the second "~" starts with the website
                // folder's name, and that is not a .jsp page, is also sent to the sync servlet.
                // For "u~d~rest" the tildes are at 1 and 3, so m is 4; with a single tilde m is 0
                // and the check starts at the beginning.
                if (isRenamed) {
                  int m = tempFile.indexOf("~");

                  if (m != -1) {
                    m = tempFile.indexOf("~", m + 1) + 1;
                  }

                  // 同步“我的网站”目录下的非jsp文件。
                  if (tempFile.substring(m, m + "我的网站".length()).equals("我的网站") &&
                      !tempFile.toLowerCase().endsWith(".jsp")) {
                    String encodedFullFileName = URLEncoder.encode(tempFile, "UTF-8");

                    if (Helper.getLocale().equals("zh_CN")) {
                      encodedFullFileName = URLEncoder.encode(tempFile, "GB2312");
                    }

                    // The sync request carries the full temporary-path name, encoded like the
                    // other requests, and the JWS edition adds the edition and the user.
                    url = new URL(owner.codebase, "/ehome/servlet/SyncMyWebServlet?Src=" + encodedFullFileName);

                    if (Helper.getEdition().equals("JWS")) {
                      url = new URL(owner.codebase, "/ehome/servlet/SyncMyWebServlet?Src=" + encodedFullFileName + "&Edition=" + Helper.getEdition() + "&User=" + URLEncoder.encode(Helper.getSessionSchema().user, "UTF-8"));
                    }

                    inputStream = url.openConnection().getInputStream();
                    inputReader = new InputStreamReader(inputStream);
                    bufReader = new BufferedReader(inputReader);
                    line = bufReader.readLine();

                    boolean success = new Boolean(line).booleanValue();

                    if (success) {
                    }
                  }
                }

                bufReader.close();
                inputReader.close();
                inputStream.close();

                // Clearing processing lets the walker start the next file thread.
                processing = new Boolean(false);
                owner.progressBar.setToolTipText(null);
                owner.progressBar.setValue(0);
                RemoteTree.updateSpaceBar(file.length());
                endTime = System.currentTimeMillis();
              }
            }
          }
        } catch (Exception e) {
          // Clearing processing here lets the walker, and UploadDirThread's wait, continue after a
          // failure.
          processing = new Boolean(false);
          JOptionPane.showMessageDialog(owner, "由于网络故障，上传中断，请先刷新右边的目标目录，然后继续上传。");
          e.printStackTrace();
        }
      }
    }

    /**
     * Same as UploadThread.getFileExt: the text after the last dot, or "" when there is no dot.
     */
    private String getFileExt(String file) {
      String ext = "";
      int idx = file.lastIndexOf('.');

      if (idx != -1) {
        ext = file.substring(idx + 1); //去掉文件后缀前面的"."。
      }

      return ext;
    }
  }

  // 刷新当前节点。
  public void refresh() {
    // A selected directory is re-read and its selection rows restored; a selected file changes
    // nothing. With no selected node (My Computer) the whole tree is rebuilt.
    if (selectedNode != null) {
      if (selectedNode.isDirectory()) {
        // 获取选择项的行号。
        int[] rows = localTree.getSelectionRows();

        selectedNode.refresh();
        ((DefaultTreeModel) localTree.getModel()).nodeStructureChanged(selectedNode);
        localTree.setSelectionRows(rows);
      }
    } else // My Computer。
    {
      // Both levels are cleared because addLocalNodes adds myComputerNode to rootNode again and
      // rebuilds its children; on Windows it also points selectedNode at the documents node.
      myComputerNode.removeAllChildren();
      rootNode.removeAllChildren();
      addLocalNodes();
      ((DefaultTreeModel) localTree.getModel()).reload();
      // With the root hidden, row 0 is My Computer, so expanding it shows its entries again.
      localTree.expandRow(0);
      updateLocalMsg();
    }
  }

  /**
   * Each menu item and its toolbar button lead to the same action; the cancel buttons, the image
   * browser and the lock dialog are handled here directly.
   */
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();

    if (source == propertyItem || source == propertyButton) {
      // Properties open only for a node whose file still exists.
      if (selectedNode != null && selectedNode.getFile() != null && selectedNode.getFile().exists()) {
        PropertyDialog propertyDialog = new PropertyDialog(JOptionPane.getFrameForComponent(localTree), selectedNode.getFile());
        propertyDialog.setLocationRelativeTo(LocalTree.this);
        propertyDialog.show();
      }
    } else if (source == openItem || source == openButton) {
      open();
    } else if (source == refreshItem || source == refreshButton) {
      refresh();
    } else if (source == uploadItem || source == uploadButton) {
      upload();
    } else if (source == cutItem || source == cutButton) {
      cut();
    } else if (source == copyItem || source == copyButton) {
      copy();
    } else if (source == pasteItem || source == pasteButton) {
      paste();
    } else if (source == newFolderItem || source == newFolderButton) {
      newFolder();
    } else if (source == renameItem || source == renameButton) {
      rename();
    } else if (source == deleteItem || source == deleteButton) {
      delete();
    } else if (source == cancelButton || source == cancelUploadingDirButton) {
      String confirmDialogType = Helper.get("CancelUploadConfirm");
      String message = Helper.get("CancelUploadConfirm?");

      if (JOptionPane.showConfirmDialog(LocalTree.this, message, confirmDialogType, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        try {
          // The file panel's cancel with no directory file threads alive stops the single-file
          // thread and closes its file. Otherwise (also while folders are being made) the whole
          // group is stopped, and stopThreadGroup keeps the walker from starting more.
          if (source == cancelButton && threadGroup.activeCount() == 0) {
            uploadThread.stop();
            raf.close();
          } else {
            threadGroup.stop();
            stopThreadGroup = true;
          }

          // However the upload was stopped, the flag is cleared, the remote tree refreshed, and
          // the status card reset and hidden.
          processing = new Boolean(false);
          RemoteTree.refreshItem.getActionListeners()[0].actionPerformed(new ActionEvent(RemoteTree.refreshItem, ActionEvent.ACTION_PERFORMED, null));
          progressBar.setToolTipText(null);
          progressBar.setValue(0);
          statusPanel.setVisible(false);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else if (source == viewPhotoItem || source == viewPhotoButton) {
      if (selectedNode.isDirectory()) {
      }

      // 目录尚未展开时子节点为空，需先读取下层结点。
      if (!selectedNode.isExplored()) {
        selectedNode.explore();
      }

      // Only direct children are considered, matched by a lower-cased name ending in gif, jpg or
      // jpeg, so "photo.JPG" qualifies; subfolders are not searched.
      Vector vector = new Vector();
      int childCount = selectedNode.getChildCount();

      for (int i = 0; i < childCount; i++) {
        FileNode fileNode = (FileNode) selectedNode.getChildAt(i);
        String fileName = fileNode.getFile().getName().toLowerCase();

        if (fileName.endsWith("gif") || fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
          vector.addElement(fileNode);
        }
      }

      FileNode[] fileNodes = null;
      if (vector.size() > 0) {
        fileNodes = new FileNode[vector.size()];
        vector.copyInto(fileNodes);
      }

      // 把图片文件数组交给ImageViewerDialog浏览。
      if (fileNodes != null) {
        // The dialog receives the matches in child order and is started after it is shown.
        imageViewerDialog = new ImageViewerDialog(JOptionPane.getFrameForComponent(localTree), fileNodes);
        imageViewerDialog.setLocationRelativeTo(LocalTree.this);
        imageViewerDialog.show();
        imageViewerDialog.start();
      } else {
        JOptionPane.showMessageDialog(LocalTree.this, Helper.get("BrowseImagesError"));
      }
    } else if (source == lockButton || source == lockItem) {
      if (securityDialog == null) {
        securityDialog = new SecurityDialog(JOptionPane.getFrameForComponent(localTree));
      }

      // The dialog is centred on the enclosing frame and has reset called on it before every show.
      securityDialog.setLocationRelativeTo(JOptionPane.getFrameForComponent(localTree));
      securityDialog.reset();
      securityDialog.show();
    }
  }
}
