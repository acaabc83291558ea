/*
 * Runs the desktop client from MainFrameApp.main on its own thread against a server started for
 * each test, then works its login dialog, licence and account menu the way a user would; after
 * each test every window is disposed on the event thread. login waits until the main frame's
 * content becomes a JSplitPane and records that frame in app, which menu reads, so menu is only
 * used after login. refused and expect read the messages the dialogs show, showing waits for a
 * dialog type, and fields collects its text. The tests cover the login checks, registration,
 * password change, profile editing and the upgrade with restart.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;
import com.zalnorix.ehome.bl.BLChildUser;
import com.zalnorix.ehome.bl.BLUser;
import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.MiscTool;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JSplitPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// 桌面程序的各项工作：从MainFrameApp.main开始，经过登录对话框和许可协议，再用菜单打开各对话框
public class MainFrameAppTest {
	/**
	 * Set by trees when it finds a showing MainFrameApp; null until then, so menu works only after
	 * login.
	 */
	private MainFrameApp app;

	@Before
	public void start() throws Exception {
		// The URL from startServer is main's only argument; main runs on its own thread so the
		// test thread stays free to answer dialogs, and an exception there is only printed.
		final String codebase = TestSupport.startServer().toString();
		new Thread() {
			public void run() {
				try {
					MainFrameApp.main(new String[] { codebase });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@After
	public void stop() throws Exception {
		// Disposes every window, including ones left by earlier logins, on the event thread.
		TestSupport.onEdt(new Runnable() {
			public void run() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					windows[i].dispose();
			}
		});
	}

	// 登录，第一次还要接受许可协议；等到两棵树都显示出来
	private void login(String user, String password, boolean licence) throws Exception {
		// The licence is accepted only when the caller asks for it.
		TestSupport.answer("登 录", user, password);
		if (licence)
			TestSupport.answer("接受");
		// Polls up to 200 times, 100 ms apart, for the split pane.
		for (int i = 0; i < 200 && trees() == null; i++)
			Thread.sleep(100);
		assertNotNull(trees());
	}

	private JSplitPane trees() {
		Window[] windows = Window.getWindows();
		// Searches from the end of the window list, so the last showing MainFrameApp in it wins;
		// app is recorded even if its content is not yet a split pane.
		for (int i = windows.length - 1; i >= 0; i--)
			if (windows[i] instanceof MainFrameApp && windows[i].isShowing()) {
				app = (MainFrameApp) windows[i];
				if (app.getContentPane().getComponentCount() > 0 && app.getContentPane().getComponent(0) instanceof JSplitPane)
					return (JSplitPane) app.getContentPane().getComponent(0);
			}
		return null;
	}

	// 按下帐户菜单的第index项：0修改密码，1修改资料，2在线升级，3注销
	private void menu(final int index) throws Exception {
		// Clicks the item later on the event thread, so this thread is not held while the item's
		// dialog is open.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				app.getJMenuBar().getMenu(0).getItem(index).doClick();
			}
		});
	}

	// 按下button，应出现含message的提示，按OK关闭
	private void refused(String button, String message, String... texts) throws Exception {
		// texts fill the dialog before button is pressed; the message is then closed with OK.
		TestSupport.answer(button, texts);
		String shown = TestSupport.answer("OK");
		assertTrue(shown, shown.contains(message));
	}

	@Test
	public void loginAnswersEachStatusAndRefusesQuotes() throws Exception {
		UserSchema parent = TestSupport.createUser("app", "pw");
		UserSchema expired = TestSupport.createUser("appx", "pw");
		// getFutureDay(-2) sets the expiry two days in the past.
		expired.ExpiredDate = MiscTool.getFutureDay(-2);
		new BLUser().update(expired);
		// One child schema, name kid, is inserted twice, first under the parent and then under the
		// expired account.
		ChildUserSchema child = new ChildUserSchema();
		child.ParentUserID = parent.ID;
		child.User = "kid";
		child.Password = "cpw";
		new BLChildUser().insert(child);
		child.ParentUserID = expired.ID;
		new BLChildUser().insert(child);

		// Each refused login has its own message, checked in turn.
		refused("登 录", "您登录的用户none" + parent.User + "不存在", "none" + parent.User, "pw");
		refused("登 录", "您的密码不正确", parent.User, "bad");
		refused("登 录", "您的帐户已过期", expired.User, "pw");
		assertTrue(TestSupport.answer("OK").contains("续费")); // 续费网址的快捷方式在这里写不成
		// Child logins use the form parent\child; the Java literal "\\" is one backslash.
		refused("登 录", "主用户不存在", "none" + parent.User + "\\kid", "cpw");
		refused("登 录", "主用户的帐户已经过期", expired.User + "\\kid", "cpw");
		refused("登 录", "子用户不存在", parent.User + "\\nokid", "cpw");
		refused("登 录", "子用户的密码不正确", parent.User + "\\kid", "bad");
		refused("登 录", "用户名包含非法字符'", "a'b", "pw");
		refused("登 录", "用户名包含非法字符\"", "a\"b", "pw");
		refused("登 录", "密码包含非法字符'", parent.User, "p'w");
		refused("登 录", "密码包含非法字符\"", parent.User, "p\"w");
		login(parent.User + "\\kid", "cpw", true);
		assertEquals("kid", Helper.getSessionSchema().childUser);
		assertEquals(parent.User + "\\kid", Helper.getUser());
		// In a child's session the password and profile items are disabled; after log-off through
		// item 3, the parent's session enables both.
		assertFalse(app.getJMenuBar().getMenu(0).getItem(0).isEnabled() || app.getJMenuBar().getMenu(0).getItem(1).isEnabled());
		menu(3);
		login(parent.User, "pw", false);
		assertTrue(app.getJMenuBar().getMenu(0).getItem(0).isEnabled() && app.getJMenuBar().getMenu(0).getItem(1).isEnabled());
	}

	@Test
	public void registerRefusesThenLogsInWithTheNewAccount() throws Exception {
		UserSchema taken = TestSupport.createUser("app", "pw");
		taken.Email = taken.User + "@mail.localhost";
		new BLUser().update(taken);
		// A unique name built from nanoTime in base 36.
		String user = "new" + Long.toString(System.nanoTime(), 36);
		// Opens the registration dialog; each refusal below is pressed inside it.
		TestSupport.answer("免费注册");
		refused("免费注册", "用户名不能为空", "", user + "@mail.localhost", "pw", "pw");
		refused("免费注册", "您的邮件为无效邮件", user, "nomail", "pw", "pw");
		refused("免费注册", "两次输入的密码不一致", user, user + "@mail.localhost", "pw", "other");
		refused("免费注册", "用户名已经存在", taken.User, user + "@mail.localhost", "pw", "pw");
		refused("免费注册", "电子邮件已经存在", user, taken.Email, "pw", "pw");
		// 密码中的&、空格、%和+照原样到达服务器
		refused("免费注册", "用户注册成功", user, user + "@mail.localhost", "p&w %+", "p&w %+");
		login(user, "p&w %+", true);
		UserSchema stored = new BLUser().getSchema(user);
		// A new account is stored with capacity 100 and today's date.
		assertEquals(100, stored.Capacity);
		assertEquals(MiscTool.getToday(), stored.RegistrationDate);
	}

	@Test
	public void changePasswordThenLogOffAndLogInWithTheNewOne() throws Exception {
		UserSchema user = TestSupport.createUser("app", "old");
		login(user.User, "old", true);
		menu(0);
		// Texts are the old password, the new one and its repeat.
		refused("确定", "您输入的原密码不正确", "wrong", "new", "new");
		refused("确定", "新密码包含非法字符'", "old", "n'w", "n'w");
		refused("确定", "新密码包含非法字符\"", "old", "n\"w", "n\"w");
		refused("确定", "两次输入的密码不一致", "old", "new", "neu");
		refused("确定", "密码修改成功", "old", "n&w+%", "n&w+%");
		menu(3);
		refused("登 录", "您的密码不正确", user.User, "old");
		login(user.User, "n&w+%", false);
		// The stored password does not contain the new password as plain text.
		assertFalse(new BLUser().getSchema(user.User).Password.contains("n&w+%"));
	}

	@Test
	public void changeProfileChecksEachFieldAndLoadsItAgain() throws Exception {
		UserSchema user = TestSupport.createUser("app", "pw");
		login(user.User, "pw", true);
		menu(1);
		String[] names = { "姓名", "工作电话", "移动电话", "家庭电话", "地址", "邮编", "公司", "职位", "忘记密码提示", "忘记密码答案" };
		// Twelve fields: user name, email, then the ten fields listed in names, in that order.
		String[] texts = new String[12];
		Arrays.fill(texts, "'");
		// With the first two empty and every other field a single quote, verify reports empty user
		// and email, then each named field.
		texts[0] = texts[1] = "";
		TestSupport.answer("确定", texts);
		expect("用户名不能为空", "电子邮件不能为空", names, "包含非法字符'");
		// In the second round the user name and email carry a single quote and the rest a double
		// quote.
		Arrays.fill(texts, "\"");
		texts[0] = "a'";
		texts[1] = "b'";
		TestSupport.answer("确定", texts);
		expect("用户名包含非法字符'", "电子邮件包含非法字符'", names, "包含非法字符\"");
		// Twelve texts again: only the double quote in the user name is wrong.
		refused("确定", "用户名包含非法字符\"", "a\"", "b@c.d", "", "", "", "", "", "", "", "", "", "");
		refused("确定", "电子邮件无效", user.User, "nomail");
		texts = new String[] { user.User, user.User + "@mail.localhost", "张三", "1", "2", "3", "北京", "100000", "公司", "职位", "问", "答" };
		refused("确定", "资料修改成功", texts);
		menu(1);
		java.util.List<String> shown = new java.util.ArrayList<String>();
		// The reopened dialog's text fields, read in component order, must equal what was just
		// saved.
		fields(showing(ChangeProfileDialog.class), shown);
		TestSupport.answer("取消");
		assertEquals(Arrays.asList(texts), shown);
		assertEquals(user.User + "@mail.localhost", new BLUser().getSchema(user.User).Email);
		// 资料读不到(帐号已删)：对话框照样打开，但不能保存
		new BLUser().delete(user.ID);
		menu(1);
		// Component 1 of the content pane holds the buttons; the first one must be disabled when
		// the profile cannot be read.
		java.awt.Container buttons = (java.awt.Container) ((ChangeProfileDialog) showing(ChangeProfileDialog.class)).getContentPane().getComponent(1);
		assertFalse(buttons.getComponent(0).isEnabled());
		TestSupport.answer("取消");
	}

	@Test
	public void upgradeFindsNoNewVersionThenDownloadsAndRestarts() throws Exception {
		// base holds a jre folder and EHome.jar; while java.home points at base/jre, the test
		// checks base/EHome.jar and base/upgrade_bak, so the client's files are found from that
		// directory.
		File base = Files.createTempDirectory("ehome-client").toFile();
		new File(base, "jre").mkdir();
		File local = new File(base, "EHome.jar"), offered = File.createTempFile("EHome", ".jar");
		Files.write(local.toPath(), "old client".getBytes());
		Files.write(offered.toPath(), "new client".getBytes());
		long now = System.currentTimeMillis();
		// The local jar is one day old and the offered one two days old, so the first upgrade
		// finds nothing newer.
		local.setLastModified(now - 86400000L);
		offered.setLastModified(now - 2 * 86400000L);
		// The offered jar is named in the ehome.clientJar property; its content is what EHome.jar
		// must hold after the restart.
		System.setProperty("ehome.clientJar", offered.getPath());
		UserSchema user = TestSupport.createUser("app", "pw");
		login(user.User, "pw", true);
		String javaHome = System.getProperty("java.home");
		// java.home is restored in finally even if a step fails.
		System.setProperty("java.home", new File(base, "jre").getPath());
		try {
			menu(2);
			upgradeMessage("没有发现新版本！");
			TestSupport.answer("确定");
			assertFalse(new File(base, "upgrade_bak").exists());
			// 下载中途断开(只收到length的一部分)：提示错误，可按确定关闭，旧客户端从备份恢复
			final java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
			new Thread() {
				public void run() {
					try {
						java.net.Socket socket = server.accept();
						java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
						// Reads request lines until the blank one that ends the headers.
						while (request.readLine().length() > 0)
							;
						// The headers promise 100 bytes but only 3 are sent before the socket
						// closes.
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nhasNewVersion: true\r\nlength: 100\r\nContent-Length: 100\r\n\r\nnew".getBytes());
						socket.close();
						server.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			// The code base points at this server for one upgrade only, then back to the test
			// server.
			Helper.setCodeBase(new java.net.URL("http://127.0.0.1:" + server.getLocalPort() + "/ehome"));
			menu(2);
			assertTrue(TestSupport.answer("OK").contains("错误"));
			TestSupport.answer("确定");
			Helper.setCodeBase(TestSupport.codebase);
			// After the failed download the old client is back in place.
			assertEquals("old client", new String(Files.readAllBytes(local.toPath())));
			// Setting the offered jar's time to now makes it newer than the local jar.
			offered.setLastModified(now);
			menu(2);
			upgradeMessage("升级成功，重启星河-云端存储才会生效！");
		} finally {
			System.setProperty("java.home", javaHome);
		}
		// After the restart the login skips the licence; the jar holds the new content and
		// upgrade_bak keeps the old one.
		TestSupport.answer("重启客户端");
		login(user.User, "pw", false);
		assertEquals("new client", new String(Files.readAllBytes(local.toPath())));
		assertEquals("old client", new String(Files.readAllBytes(new File(base, "upgrade_bak/EHome.jar").toPath())));
	}

	private void upgradeMessage(String expected) throws Exception {
		UpgradeDialog dialog = (UpgradeDialog) showing(UpgradeDialog.class);
		// Waits up to 20 seconds for the message label to show the expected text.
		for (int i = 0; i < 200 && !expected.equals(dialog.msgLabel.getText()); i++)
			Thread.sleep(100);
		assertEquals(expected, dialog.msgLabel.getText());
	}

	private Window showing(Class type) throws Exception {
		// Polls up to 200 times, 100 ms apart, for a showing window of that type.
		for (int t = 0; t < 200; t++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++)
				if (type.isInstance(windows[i]) && windows[i].isShowing())
					return windows[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName());
	}

	private static void fields(java.awt.Container c, java.util.List<String> texts) {
		// Goes depth first, so texts come in component order, and nested containers are searched
		// too.
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JTextComponent)
				texts.add(((JTextComponent) c.getComponent(i)).getText());
			else if (c.getComponent(i) instanceof java.awt.Container)
				fields((java.awt.Container) c.getComponent(i), texts);
		}
	}

	// verify对每个出错的项各提示一次：用户名、电子邮件，然后其余各项
	private void expect(String userMessage, String emailMessage, String[] names, String message) throws Exception {
		// Each answer("OK") reads one message in this order; a field's message is its name
		// followed by message.
		assertTrue(TestSupport.answer("OK").contains(userMessage));
		assertTrue(TestSupport.answer("OK").contains(emailMessage));
		for (int i = 0; i < names.length; i++) {
			String shown = TestSupport.answer("OK");
			assertTrue(shown, shown.contains(names[i] + message));
		}
	}
}
