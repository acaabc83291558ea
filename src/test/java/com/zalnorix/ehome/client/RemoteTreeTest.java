/*
 * Drives the remote tree through its toolbar, popup menus and keys, then checks the result both on
 * disk under userDir and in the tree's nodes. Each test first writes files straight into a user
 * folder and refreshes that folder so the tree has nodes for them. Actions are posted to the event
 * thread without waiting, so any dialog they open is filled in by the TestSupport.answer call that
 * follows. Results arrive later, so most steps poll the disk or a node's children up to 50 times
 * at 100 ms before asserting.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

// 远程树的工作：加载、刷新、新建文件夹、F2重命名、Delete删除、剪切/复制/粘贴、属性、查找、浏览图片
public class RemoteTreeTest extends TreeTestBase {
	/**
	 * The static tree held by RemoteTree; node lookups and key events go to it rather than to the
	 * remote field.
	 */
	static JTree tree() {
		return RemoteTree.remoteTree;
	}

	/**
	 * Folder on disk for the top-level folder whose display name Helper.get(key) returns, e.g. key
	 * MyWeb gives userDir joined with that name.
	 */
	static File folder(String key) {
		return new File(userDir, Helper.get(key));
	}

	/**
	 * Builds the name path user, folder, then names; node("MyWeb", "r 1&#") gives {user.User,
	 * Helper.get("MyWeb"), "r 1&#"}, so the array length is names.length + 2. The lookup throws
	 * AssertionError if any step has no node yet.
	 */
	static TreePath node(String key, String... names) {
		String[] path = new String[names.length + 2];
		path[0] = user.User;
		path[1] = Helper.get(key);
		System.arraycopy(names, 0, path, 2, names.length);
		return remote(path);
	}

	/**
	 * Posts the key release with invokeLater and returns at once, so a modal dialog opened by the
	 * key does not block the test thread, which then answers it.
	 */
	static void key(final int code) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tree().dispatchEvent(new KeyEvent(tree(), KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	// 含~或^的名字被拒绝；新文件夹(名字含空格、&、#、%、+)出现在树中；F2重命名，Delete删除，接着右键另一个文件删除；右键只弹出一个菜单，其中有查找和浏览图片
	@Test
	public void newFolderRenameDelete() throws Exception {
		write(new File(folder("MyWeb"), "w.txt"), 10);
		click(tree(), node("MyWeb"));
		press(remote, "Refresh");
		sync();
		press(remote, "NewFolder");
		// a^b is entered first; the next answer dismisses the error, whose text must contain
		// RemoteFolderError, and the answer after that supplies the accepted name.
		TestSupport.answer("OK", "a^b");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("RemoteFolderError")));
		TestSupport.answer("OK", "r 1&#");
		for (int i = 0; i < 50 && !children(node("MyWeb").getLastPathComponent()).contains("r 1&#"); i++)
			Thread.sleep(100);
		assertTrue(new File(folder("MyWeb"), "r 1&#").isDirectory());

		// Collects the text of every enabled menu item into one space-separated string for the
		// check below.
		JPopupMenu menu = popup(tree(), node("MyWeb", "r 1&#"));
		String items = "";
		for (int i = 0; i < menu.getComponentCount(); i++)
			if (menu.getComponent(i) instanceof JMenuItem && menu.getComponent(i).isEnabled())
				items += ((JMenuItem) menu.getComponent(i)).getText() + " ";
		assertTrue(menu.isShowing());
		assertTrue(items, items.contains(Helper.get("SearchTitle")) && items.contains(Helper.get("BrowseImages")));
		// Closes the popup so the following click and F2 reach the tree instead of the menu.
		javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
		click(tree(), node("MyWeb", "r 1&#"));
		key(KeyEvent.VK_F2);
		TestSupport.answer("OK", "r2 %+");
		for (int i = 0; i < 50 && !new File(folder("MyWeb"), "r2 %+").isDirectory(); i++)
			Thread.sleep(100);
		// Children are listed in node order, each followed by a space, so this expects the renamed
		// folder before w.txt and nothing else.
		assertEquals("r2 %+ w.txt ", children(node("MyWeb").getLastPathComponent()));

		click(tree(), node("MyWeb", "r2 %+"));
		key(KeyEvent.VK_DELETE);
		TestSupport.answer("Yes");
		for (int i = 0; i < 50 && new File(folder("MyWeb"), "r2 %+").exists(); i++)
			Thread.sleep(100);
		assertFalse(new File(folder("MyWeb"), "r2 %+").exists());
		// The second deletion goes through the popup's Delete item instead of the Delete key.
		choose(popup(tree(), node("MyWeb", "w.txt")), "Delete");
		TestSupport.answer("Yes");
		for (int i = 0; i < 50 && new File(folder("MyWeb"), "w.txt").exists(); i++)
			Thread.sleep(100);
		assertFalse(new File(folder("MyWeb"), "w.txt").exists());
		// An empty string means MyWeb has no child nodes left.
		assertEquals("", children(node("MyWeb").getLastPathComponent()));
	}

	// 重命名文件夹后不刷新：其中的文件按新路径下载(与服务器上的相同)和删除
	@Test
	public void filesInRenamedFolder() throws Exception {
		// A 3000-byte file two levels down; the returned bytes are what the downloaded copy must
		// equal.
		byte[] needle = write(new File(folder("MyPicture"), "lvl1" + File.separator + "lvl2" + File.separator + "needle file.txt"), 3000);
		File down = new File(home, "renamed");
		down.mkdirs();
		click(tree(), node("MyPicture"));
		press(remote, "Refresh");
		sync();
		click(tree(), node("MyPicture", "lvl1"));
		press(remote, "Rename");
		TestSupport.answer("OK", "lvl one");
		for (int i = 0; i < 50 && !children(node("MyPicture").getLastPathComponent()).contains("lvl one"); i++)
			Thread.sleep(100);
		sync();
		// Selecting the local folder first makes it the download target.
		click(LocalTree.localTree, local(down));
		// No refresh since the rename, so the file is reached through the renamed folder's
		// existing child nodes.
		click(tree(), node("MyPicture", "lvl one", "lvl2", "needle file.txt"));
		press(remote, "Download");
		waitFor(new File(down, "needle file.txt"), needle);
		File moved = new File(folder("MyPicture"), "lvl one" + File.separator + "lvl2" + File.separator + "needle file.txt");
		press(remote, "Delete");
		TestSupport.answer("Yes");
		for (int i = 0; i < 50 && moved.exists(); i++)
			Thread.sleep(100);
		assertFalse(moved.exists());
	}

	// 取消新建文件夹和重命名，没有剪切或复制就在顶层文件夹粘贴：什么也不做，事件线程不出异常
	@Test
	public void cancelAndPasteWithNothingCopied() throws Exception {
		// Records anything thrown without a handler on any thread, including the event thread; a
		// Vector is used because the handler is called from other threads.
		final java.util.List<Throwable> thrown = new java.util.Vector<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				thrown.add(e);
			}
		});
		write(new File(folder("MyPicture"), "c" + File.separator + "m.txt"), 10);
		click(tree(), node("MyPicture"));
		press(remote, "Refresh");
		sync();
		// Paste on MyPicture while nothing has been cut or copied.
		press(remote, "Paste");
		click(tree(), node("MyPicture", "c"));
		press(remote, "NewFolder");
		TestSupport.answer("Cancel");
		click(tree(), node("MyPicture", "c", "m.txt"));
		key(KeyEvent.VK_F2);
		TestSupport.answer("Cancel");
		sync();
		// An empty List prints as [], so this requires that nothing was thrown.
		assertEquals("[]", thrown.toString());
	}

	// zh_CN的客户端按GB2312编码路径：刷新显示中文名的文件夹，其中新建的文件夹建在服务器上并显示在树中
	@Test
	public void refreshAndNewFolderUnderZhCN() throws Exception {
		new File(folder("MyPicture"), "旅行").mkdirs();
		// Switches Helper to zh_CN only for this test; the finally block restores the JVM default
		// locale for later tests.
		Helper.setLocale("zh_CN");
		try {
			click(tree(), node("MyPicture"));
			press(remote, "Refresh");
			sync();
			click(tree(), node("MyPicture", "旅行"));
			press(remote, "NewFolder");
			TestSupport.answer("OK", "新");
			// Waits until the folder's only child is exactly 新 followed by the separating space.
			for (int i = 0; i < 50 && !children(node("MyPicture", "旅行").getLastPathComponent()).equals("新 "); i++)
				Thread.sleep(100);
			assertTrue(new File(folder("MyPicture"), "旅行" + File.separator + "新").isDirectory());
			assertEquals("新 ", children(node("MyPicture", "旅行").getLastPathComponent()));
		} finally {
			Helper.setLocale(java.util.Locale.getDefault().toString());
		}
	}

	// 加载的树；刷新显示服务器上的新文件；复制留下原件，剪切移走原件
	@Test
	public void refreshCutCopyPaste() throws Exception {
		// The user node's children in order: the four localized folders, then two entries with
		// fixed names.
		assertEquals(Helper.get("MyPicture") + " " + Helper.get("MyDocument") + " " + Helper.get("MyWeb") + " " + Helper.get("MyMusic")
				+ " 我的邮件 我的论坛 ", children(remote(user.User).getLastPathComponent()));
		byte[] x = write(new File(folder("MyDocument"), "x.txt"), 50);
		click(tree(), node("MyDocument"));
		press(remote, "Refresh");
		sync();
		click(tree(), node("MyDocument", "x.txt"));
		press(remote, "Copy");
		click(tree(), node("MyPicture"));
		press(remote, "Paste");
		// Copy must leave x.txt in MyDocument while a copy with the same bytes appears in
		// MyPicture.
		waitFor(new File(folder("MyPicture"), "x.txt"), x);
		click(tree(), node("MyDocument", "x.txt"));
		press(remote, "Cut");
		click(tree(), node("MyMusic"));
		press(remote, "Paste");
		waitFor(new File(folder("MyMusic"), "x.txt"), x);
		sync();
		// After the cut and paste, the source file must be gone from disk and from the MyDocument
		// node.
		assertFalse(new File(folder("MyDocument"), "x.txt").exists());
		assertEquals("x.txt ", children(node("MyMusic").getLastPathComponent()));
		assertEquals("", children(node("MyDocument").getLastPathComponent()));
	}

	// 文件的属性；explore；查找选中匹配的节点；文件夹(名字含空格、&、#)中的图片经GetImageServlet显示
	@Test
	public void propertiesSearchImages() throws Exception {
		File gif = new File(new File(folder("MyPicture"), "t rip&#"), "p.gif");
		gif.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
		click(tree(), node("MyPicture"));
		press(remote, "Refresh");
		sync();
		click(tree(), node("MyPicture", "t rip&#", "p.gif"));
		press(remote, "Property");
		// The property dialog's title is the file name, a space and the localized Property label.
		assertEquals("p.gif " + Helper.get("Property"), ((java.awt.Dialog) showing(PropertyDialog.class)).getTitle());
		TestSupport.answer(Helper.get("OK"));
		// explore从服务器读回节点的属性
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "gif", gif);
		com.zalnorix.ehome.schema.RemoteTreeNodeSchema schema = (com.zalnorix.ehome.schema.RemoteTreeNodeSchema)
				((javax.swing.tree.DefaultMutableTreeNode) node("MyPicture", "t rip&#", "p.gif").getLastPathComponent()).getUserObject();
		schema.explore();
		assertEquals(gif.length(), schema.getSize());

		// 匹配项在折叠的文件夹中
		TestSupport.onEdt(new Runnable() {
			public void run() {
				tree().collapsePath(node("MyPicture", "t rip&#"));
				tree().collapsePath(node("MyPicture"));
			}
		});
		// The search starts from the user node.
		click(tree(), remote(user.User));
		press(remote, "SearchTitle");
		showing(SearchDialog.class);
		// The query is in capitals, yet the selected node must be p.gif.
		TestSupport.answer(Helper.get("SearchButton"), "P.GIF");
		TestSupport.answer(Helper.get("Cancel"));
		sync();
		assertEquals(node("MyPicture", "t rip&#", "p.gif").getLastPathComponent(), RemoteTree.selectedNode);
		assertTrue(tree().isPathSelected(node("MyPicture", "t rip&#", "p.gif")));

		click(tree(), node("MyPicture", "t rip&#"));
		press(remote, "BrowseImages");
		java.awt.Window viewer = showing(ImageViewerDialog.class);
		// The viewer's image buttons are looked up by tooltip: the file path from the user folder,
		// joined with File.separator.
		String tip = File.separator + user.User + File.separator + Helper.get("MyPicture") + File.separator + "t rip&#" + File.separator + "p.gif";
		// Polls up to 100 times at 100 ms, since thumbnails are fetched after the viewer is shown.
		for (int i = 0; i < 100 && button(viewer, tip) == null; i++)
			Thread.sleep(100);
		// The 64-pixel-wide GIF must come back as an icon 100 pixels wide.
		assertEquals(100, ((ImageButton) button(viewer, tip)).getIcon().getIconWidth());
		viewer.dispose();
	}
}
