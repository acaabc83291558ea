/*
 * Hosts the applet MainFrame through AppletHost.start, on a background thread, in the APPLET or
 * JWS edition, with a fresh server, Helper prepared as APPLET and a new user for each test. Static
 * helpers search the component tree (all, find, shows), wait for a licence dialog whose text
 * equals the bundled EHome.lic, wait for both trees and click remote tree nodes by sending mouse
 * events on the event thread. The tests cover the licence step, JWS login, work through the
 * session cookie, the session timeout and the lock.
 */
package com.zalnorix.ehome.client;

import static com.zalnorix.ehome.client.TreeTestBase.button;
import static com.zalnorix.ehome.client.TreeTestBase.later;
import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;
import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;
import com.zalnorix.ehome.stub.AppletHost;
import com.zalnorix.ehome.stub.EHomeServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet MainFrame hosted as AppletHost hosts it: licence step, both editions, timeout and lock.
 */
public class MainFrameTest {
	/**
	 * Used both to create the user and to unlock.
	 */
	static final String PASSWORD = "pw8";

	URL codebase;

	String user;

	/**
	 * Each hosted applet's window is recorded here for tearDown.
	 */
	List<Window> windows = new ArrayList<Window>();

	@Before
	public void setUp() throws Exception {
		codebase = TestSupport.startServer();
		TestSupport.prepareHelper("APPLET");
		user = TestSupport.createUser("mf", PASSWORD).User;
	}

	@After
	public void tearDown() {
		for (Window w : windows)
			w.dispose();
	}

	Future<MainFrame> host(final String edition, final URL url) {
		// Runs start in a FutureTask on its own thread so the test thread can answer dialogs
		// raised during start; get returns the applet once start has returned and its window is
		// recorded.
		FutureTask<MainFrame> task = new FutureTask<MainFrame>(new Callable<MainFrame>() {
			public MainFrame call() throws Exception {
				MainFrame applet = AppletHost.start(edition, url, user, PASSWORD);
				windows.add(SwingUtilities.getWindowAncestor(applet));
				return applet;
			}
		});
		new Thread(task).start();
		return task;
	}

	static boolean shows(Container c, String text) {
		// Only a label that is showing, wider than zero and with exactly this text counts.
		for (Component child : all(c, new ArrayList<Component>()))
			if (child instanceof JLabel && child.isShowing() && child.getWidth() > 0 && text.equals(((JLabel) child).getText()))
				return true;
		return false;
	}

	/**
	 * Depth first, each child added before its own children.
	 */
	static List<Component> all(Container c, List<Component> list) {
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container)
				all((Container) child, list);
		}
		return list;
	}

	static <T> T find(Container c, Class<T> type) {
		// The first showing component of the type, or null.
		for (Component child : all(c, new ArrayList<Component>()))
			if (type.isInstance(child) && child.isShowing())
				return type.cast(child);
		return null;
	}

	// 等待许可协议对话框，确认显示的是随程序发布的EHome.lic，然后按下button
	static void licence(String button) throws Exception {
		// The bundled text is compared with "\r" removed; polls all dialogs for up to 20 seconds.
		String bundled = new String(MainFrame.class.getResourceAsStream("resources/EHome.lic").readAllBytes());
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				JTextArea area = w instanceof Dialog ? find(w, JTextArea.class) : null;
				// Only a dialog whose text area holds exactly the bundled licence counts.
				if (area != null && area.getText().equals(bundled.replace("\r", ""))) {
					TestSupport.answer(Helper.get(button));
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no licence dialog");
	}

	static RemoteTree trees(MainFrame applet) throws Exception {
		for (int i = 0; i < 200; i++) {
			// Both trees must be present; up to 200 polls, 100 ms apart.
			RemoteTree remote = find(applet, RemoteTree.class);
			if (remote != null && find(applet, LocalTree.class) != null)
				return remote;
			Thread.sleep(100);
		}
		throw new AssertionError("the trees did not load");
	}

	static DefaultMutableTreeNode userNode() {
		// The first child of the root is the logged-in user's node.
		return (DefaultMutableTreeNode) ((DefaultMutableTreeNode) RemoteTree.remoteTree.getModel().getRoot()).getChildAt(0);
	}

	// 在远程树上点击某个节点(按下、放开、单击)
	static void click(final DefaultMutableTreeNode node) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs on the event thread and aims 5 px inside the node's bounds, so this method
				// returns before the events are sent.
				Rectangle r = RemoteTree.remoteTree.getPathBounds(new javax.swing.tree.TreePath(node.getPath()));
				// Press, release and click, all with button 1 and one click each.
				int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
				for (int id : ids)
					RemoteTree.remoteTree.dispatchEvent(new MouseEvent(RemoteTree.remoteTree, id, System.currentTimeMillis(),
							MouseEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, String name) {
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i).toString().equals(name))
				return (DefaultMutableTreeNode) parent.getChildAt(i);
		return null;
	}

	@Test
	public void licenceIsAskedUntilAcceptedAndAgainWhenItChanges() throws Exception {
		// home/.EHome; declining must leave it uncreated and show no tree, only DeclineText.
		File eHome = new File(System.getProperty("user.home"), ".EHome");
		MainFrame applet = host("APPLET", codebase).get();
		licence("Decline");
		for (int i = 0; i < 100 && !shows(applet, Helper.get("DeclineText")); i++)
			Thread.sleep(100);
		assertTrue(shows(applet, Helper.get("DeclineText")));
		assertNull(find(applet, RemoteTree.class));
		assertFalse(eHome.exists());

		applet = host("APPLET", codebase).get();
		licence("Accept");
		trees(applet);
		String bundled = new String(MainFrame.class.getResourceAsStream("resources/EHome.lic").readAllBytes());
		// Accepting stores the licence text without "\r" in .EHome/EHome.lic and creates the
		// recycler and Temp folders.
		assertEquals(bundled.replace("\r", ""), new String(Files.readAllBytes(new File(eHome, "EHome.lic").toPath())));
		assertTrue(new File(eHome, Helper.get("Recycler")).isDirectory());
		assertTrue(new File(eHome, "Temp").isDirectory());

		// A third start whose stored licence matches reaches the trees with no licence step.
		trees(host("APPLET", codebase).get());

		// Appending a line makes the stored copy differ, so the licence is asked again.
		FileWriter changed = new FileWriter(new File(eHome, "EHome.lic"), true);
		changed.write("an older clause\n");
		changed.close();
		applet = host("APPLET", codebase).get();
		licence("Accept");
		trees(applet);
	}

	@Test
	public void jwsLogsInThroughLoginDialog() throws Exception {
		Future<MainFrame> started = host("JWS", codebase);
		// The login dialog is answered before get, first with a wrong password.
		TestSupport.answer("登录", user, "wrong");
		assertTrue(TestSupport.answer("OK").contains("您的密码不正确"));
		TestSupport.answer("登录", user, PASSWORD);
		MainFrame applet = started.get();
		licence("Accept");
		trees(applet);
		assertEquals(user, userNode().toString());
	}

	@Test
	public void appletWorksWithTheSessionCookie() throws Exception {
		MainFrame applet = host("APPLET", codebase).get();
		licence("Accept");
		RemoteTree remote = trees(applet);
		assertEquals(user, userNode().toString());
		click(child(userNode(), Helper.get("MyWeb")));
		later(button(remote, Helper.get("NewFolder")));
		TestSupport.answer("OK", "site");
		DefaultMutableTreeNode site = null;
		// Waits up to about ten seconds for the site node to appear under MyWeb.
		for (int i = 0; i < 100 && site == null; i++, Thread.sleep(100))
			site = child(child(userNode(), Helper.get("MyWeb")), "site");
		// The new folder is also checked on disk in the user's storage.
		assertTrue(new File(TestSupport.storage, "users/" + user + "/" + Helper.get("MyWeb") + "/site").isDirectory());
		// RefreshServlet知道调用者(会话)，所以新文件夹是自己的而不是网上邻居的
		assertFalse(((RemoteTreeNodeSchema) site.getUserObject()).isNetworkNeighbour());
	}

	@Test
	public void afterTheSessionExpiresOnlyLockWorks() throws Exception {
		// The timeout is 3 only while this server starts and is set back to 1800 for later
		// servers.
		System.setProperty("ehome.timeout", "3");
		Server server = EHomeServer.start(0, TestSupport.storage);
		System.setProperty("ehome.timeout", "1800");
		try {
			MainFrame applet = host("APPLET", new URL("http://localhost:" + server.getURI().getPort() + "/ehome")).get();
			licence("Accept");
			RemoteTree remote = trees(applet);
			new File(TestSupport.storage, "users/" + user + "/" + Helper.get("MyDocument") + "/later").mkdirs();
			// Four seconds is past the 3-set timeout; the folder made on disk before it must not
			// appear after the refused refresh.
			Thread.sleep(4000);
			later(button(remote, Helper.get("Refresh")));
			assertTrue(TestSupport.answer("OK").contains(Helper.get("Timeout")));
			assertNull(child(child(userNode(), Helper.get("MyDocument")), "later"));
			// After the timeout the lock still takes the password.
			later(button(remote, Helper.get("Lock")));
			TestSupport.answer(Helper.get("OK"), PASSWORD);
		} finally {
			server.stop();
		}
	}

	@Test
	public void lockNeedsTheRightPassword() throws Exception {
		MainFrame applet = host("APPLET", codebase).get();
		licence("Accept");
		later(button(trees(applet), Helper.get("Lock")));
		TestSupport.answer(Helper.get("OK"), "wrong");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("SecurityDialogPasswordError")));
		TestSupport.answer(Helper.get("OK"), PASSWORD);
		boolean open = true;
		// Polls up to 50 times, 100 ms apart, until no SecurityDialog is showing.
		for (int i = 0; i < 50 && open; i++, Thread.sleep(100)) {
			open = false;
			for (Window w : Window.getWindows())
				open |= w instanceof SecurityDialog && w.isShowing();
		}
		assertFalse(open);
	}
}
