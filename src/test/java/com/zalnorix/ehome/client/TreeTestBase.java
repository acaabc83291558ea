/*
 * Starts the test server once per test class, logs in a new user through the frame's own dialogs
 * and keeps the frame, both trees, the user and its storage folder in static fields shared by the
 * subclasses. The helpers reach tree rows by display name and dispatch mouse events on the event
 * thread. Toolbar buttons and menu items are clicked by posting doClick with invokeLater, so a
 * modal dialog can open while the test thread answers it. Work started that way finishes later, so
 * the waiting helpers poll files and windows at 100 ms and sync flushes the event queue.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;
import com.zalnorix.ehome.schema.UserSchema;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;

// 像桌面程序那样登录(经过AppLoginDialog和许可协议)后得到的本地树和远程树，以及点击它们的办法
public abstract class TreeTestBase {
	static MainFrameApp app;
	static LocalTree local;
	static RemoteTree remote;
	static UserSchema user;
	static File home, userDir;

	@BeforeClass
	public static void login() throws Exception {
		TestSupport.startServer();
		TestSupport.prepareHelper("JWS");
		home = new File(System.getProperty("user.home"));
		user = TestSupport.createUser("tree", "pw");
		userDir = new File(TestSupport.storage, "users" + File.separator + user.User);
		// The frame is built and shown on the event thread, while start is posted with invokeLater
		// so the login dialog it leads to can be answered from here.
		TestSupport.onEdt(new Runnable() {
			public void run() {
				app = new MainFrameApp(TestSupport.codebase);
				app.setVisible(true);
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				app.start();
			}
		});
		TestSupport.answer("登 录", user.User, "pw");
		TestSupport.answer(Helper.get("Accept"));
		// Polls up to 20 s until the content pane holds the split pane with both trees.
		for (int i = 0; i < 200 && app.getContentPane().getComponentCount() == 0; i++)
			Thread.sleep(100);
		JSplitPane split = (JSplitPane) app.getContentPane().getComponent(0);
		local = (LocalTree) split.getLeftComponent();
		remote = (RemoteTree) split.getRightComponent();
	}

	// 远程树中由名字组成的路径，从用户节点或网上邻居开始
	static TreePath remote(String... names) {
		return path(RemoteTree.remoteTree, names);
	}

	// 本地树中file的路径：从"/"一级级展开
	static TreePath local(File file) throws Exception {
		// Drops the leading '/' and splits the rest, so /home/u/up gives home, u and up, each
		// looked up below MyComputer and then '/'.
		String[] names = file.getAbsolutePath().substring(1).split(File.separator);
		// A one-element array lets the anonymous Runnable read the path as it grows, since
		// captured locals must be final.
		final TreePath[] path = { path(LocalTree.localTree, new String[] { Helper.get("MyComputer"), "/" }) };
		for (int i = 0; i < names.length; i++) {
			// Each level is expanded on the event thread before child searches its children.
			TestSupport.onEdt(new Runnable() {
				public void run() {
					LocalTree.localTree.expandPath(path[0]);
				}
			});
			path[0] = path[0].pathByAddingChild(child((TreeNode) path[0].getLastPathComponent(), names[i]));
		}
		return path[0];
	}

	/**
	 * Starts at the model root, which names does not include, and follows each name with child.
	 */
	static TreePath path(JTree tree, String[] names) {
		TreePath path = new TreePath(tree.getModel().getRoot());
		for (int i = 0; i < names.length; i++)
			path = path.pathByAddingChild(child((TreeNode) path.getLastPathComponent(), names[i]));
		return path;
	}

	/**
	 * Matches each child's toString and returns the first match; with none it throws
	 * AssertionError listing the names present, so a missing node fails the test with context.
	 */
	static TreeNode child(TreeNode node, String name) {
		for (int i = 0; i < node.getChildCount(); i++)
			if (node.getChildAt(i).toString().equals(name))
				return node.getChildAt(i);
		throw new AssertionError(name + " not under " + node + ": " + children(node));
	}

	/**
	 * Each child's toString followed by one space: children a and b give "a b ", and no children
	 * give "".
	 */
	static String children(Object node) {
		String names = "";
		for (int i = 0; i < ((TreeNode) node).getChildCount(); i++)
			names += ((TreeNode) node).getChildAt(i) + " ";
		return names;
	}

	// 用鼠标点一下path所在的行(modifiers如InputEvent.CTRL_DOWN_MASK)
	static void click(final JTree tree, final TreePath path, final int modifiers) throws Exception {
		TestSupport.onEdt(new Runnable() {
			public void run() {
				// The row is made visible and scrolled to first, since getPathBounds returns null
				// for a row under a collapsed parent.
				tree.makeVisible(path);
				tree.scrollPathToVisible(path);
				Rectangle r = tree.getPathBounds(path);
				// Clicks the row's centre; BUTTON1_DOWN_MASK is ORed onto modifiers so a
				// ctrl-click still counts as a left click.
				int x = r.x + r.width / 2, y = r.y + r.height / 2, m = modifiers | InputEvent.BUTTON1_DOWN_MASK;
				long now = System.currentTimeMillis();
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, m, x, y, 1, false, MouseEvent.BUTTON1));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, now, m, x, y, 1, false, MouseEvent.BUTTON1));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, now, m, x, y, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static void click(JTree tree, TreePath path) throws Exception {
		click(tree, path, 0);
	}

	// 在path上按鼠标右键(按下和松开都作为弹出触发，如Windows)，返回显示出的弹出菜单
	static javax.swing.JPopupMenu popup(final JTree tree, final TreePath path) throws Exception {
		TestSupport.onEdt(new Runnable() {
			public void run() {
				tree.makeVisible(path);
				Rectangle r = tree.getPathBounds(path);
				int x = r.x + r.width / 2, y = r.y + r.height / 2;
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, true, MouseEvent.BUTTON3));
			}
		});
		// The first entry of the menu selection path is the popup just shown; if none opened the
		// array is empty and indexing it throws.
		return (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
	}

	// 在一个文件上打开弹出菜单再关上：菜单的刷新项从此不可用
	static void popupOnFile(JTree tree, TreePath file) throws Exception {
		popup(tree, file);
		javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
	}

	// 按下弹出菜单中文字为Helper.get(key)的项
	static void choose(javax.swing.JPopupMenu menu, String key) {
		// Compares each button's text with Helper.get(key); the selection is cleared to close the
		// popup before the item is clicked later, so a dialog it opens does not block.
		for (int i = 0; i < menu.getComponentCount(); i++)
			if (menu.getComponent(i) instanceof AbstractButton && Helper.get(key).equals(((AbstractButton) menu.getComponent(i)).getText())) {
				javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
				later((AbstractButton) menu.getComponent(i));
				return;
			}
		throw new AssertionError("no item " + key);
	}

	// 等事件线程做完已排队的事
	static void sync() throws Exception {
		TestSupport.onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	static void later(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	// 按下工具栏上提示为Helper.get(key)的按钮，不等它(它可能打开模态对话框)
	static void press(Container toolbarOwner, String key) {
		final AbstractButton button = button(toolbarOwner, Helper.get(key));
		assertNotNull(key, button);
		later(button);
	}

	/**
	 * Depth-first search by tooltip; a match nested inside a container is found twice, once to
	 * test and once to return.
	 */
	static AbstractButton button(Container c, String tip) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && tip.equals(((AbstractButton) children[i]).getToolTipText()))
				return (AbstractButton) children[i];
			if (children[i] instanceof Container && button((Container) children[i], tip) != null)
				return button((Container) children[i], tip);
		}
		return null;
	}

	// 等待一个显示中的type窗口(如非模态的SearchDialog)
	static java.awt.Window showing(Class<?> type) throws Exception {
		// Up to 200 tries, about 20 s; the sleep is in the loop update, so the first check runs at
		// once.
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			java.awt.Window[] windows = java.awt.Window.getWindows();
			for (int j = 0; j < windows.length; j++)
				if (type.isInstance(windows[j]) && windows[j].isShowing())
					return windows[j];
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static byte[] write(File file, int length) throws Exception {
		byte[] bytes = new byte[length];
		// Seeding Random with the length makes the bytes depend only on the length, so two calls
		// with the same length write the same content.
		new Random(length).nextBytes(bytes);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	// 等到file存在且内容为bytes，再等上传、下载的线程做完(它们最后在事件线程外刷新树)
	static void waitFor(File file, byte[] bytes) throws Exception {
		// Compares the length first so the file is only read once it has the expected size; the
		// loop gives up after about 20 s.
		for (int i = 0; i < 200 && !(file.length() == bytes.length && Arrays.equals(bytes, Files.readAllBytes(file.toPath()))); i++)
			Thread.sleep(100);
		assertArrayEquals(file.toString(), bytes, Files.readAllBytes(file.toPath()));
		// Joins every running upload or download thread for up to 20 s each, then flushes the
		// event queue.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof LocalTree.UploadThread || thread instanceof LocalTree.UploadDirThread || thread instanceof LocalTree.UploadSingleFileThread || thread instanceof RemoteTree.DownloadThread)
				thread.join(20000);
		sync();
	}
}
