/*
 * Starts one EHomeServer per JVM on a free port over a temporary storage folder, and gives each
 * caller a fresh user.home. It also sets up Helper for a given edition and inserts uniquely named
 * accounts through BLUser. answer drives Swing dialogs from the test thread: it polls for a
 * showing dialog with the named button, fills its editable text fields in order, clicks on the
 * event thread and returns the dialog's label and message text.
 */
package com.zalnorix.ehome;

import com.zalnorix.ehome.bl.BLUser;
import com.zalnorix.ehome.client.Helper;
import com.zalnorix.ehome.client.MainFrame;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.stub.EHomeServer;
import com.zalnorix.ehome.util.MiscTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * What the tests share: the server stand-in on a free port, accounts in MariaDB, a private home
 * folder, and the helper that answers the showing modal dialog.
 */
public class TestSupport {

	/**
	 * Null until the first startServer call, then reused by it and by prepareHelper.
	 */
	public static URL codebase;

	public static File storage;

	// 启动替身服务器(每个JVM一次)，并把user.home指向一个新的临时文件夹
	public static synchronized URL startServer() throws Exception {
		// synchronized so that concurrent callers start only one server; port 0 lets it take any
		// free port, read back from its URI.
		if (codebase == null) {
			storage = Files.createTempDirectory("ehome-storage").toFile();
			int port = EHomeServer.start(0, storage).getURI().getPort();
			codebase = new URL("http://localhost:" + port + "/ehome");
		}
		// Runs on every call, so each caller starts from an empty home with no saved licence or
		// .EHome folders.
		System.setProperty("user.home", Files.createTempDirectory("ehome-home").toFile().getPath());
		return codebase;
	}

	// 像MainFrameApp.main那样准备Helper
	public static void prepareHelper(String edition) {
		Helper.setEdition(edition);
		Helper.setLocale(Locale.getDefault().toString());
		Helper.setResouceStream(MainFrame.class.getResourceAsStream("resources/charset.properties"));
		Helper.setCodeBase(codebase);
	}

	// 新的有效账号，名字唯一
	public static UserSchema createUser(String prefix, String password) throws Exception {
		UserSchema user = new UserSchema();
		// nanoTime in base 36 gives a different name on each call.
		user.User = prefix + Long.toString(System.nanoTime(), 36);
		user.Password = password;
		user.Email = user.User + "@localhost";
		user.Capacity = 100;
		user.RegistrationDate = MiscTool.getToday();
		user.ExpiredDate = MiscTool.getFutureDay(365);
		new BLUser().insert(user);
		// Read back so the caller gets what the database stored, including the assigned ID.
		return new BLUser().getSchema(user.User);
	}

	public static void onEdt(Runnable runnable) throws Exception {
		// Blocks until the runnable has run on the event thread; calling it from that thread
		// throws an Error.
		SwingUtilities.invokeAndWait(runnable);
	}

	// 等待一个显示中的模态对话框，填入texts(依次填入其文本框)，按下文字为button的按钮，返回对话框中的文字
	public static String answer(String button, String... texts) throws Exception {
		// Gives up after 20 seconds, polling every 100 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Window[] windows = Window.getWindows();
			for (int i = windows.length - 1; i >= 0; i--) {
				if (windows[i] instanceof Dialog && windows[i].isShowing()) {
					final AbstractButton found = find(windows[i], button);
					if (found != null) {
						// 等show()做完：JOptionPane在COMPONENT_SHOWN时重置其值，早于它的点击会被当作关闭
						synchronized (windows[i].getTreeLock()) {
						}
						// Fields and text are gathered before the click, while the dialog still
						// shows its current contents.
						final JTextComponent[] fields = fields(windows[i]);
						final String[] values = texts;
						StringBuilder text = new StringBuilder();
						collect(windows[i], text);
						// invokeLater: a click that opens a modal dialog does not return until it closes
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// More texts than editable fields throws on the event thread;
								// fewer leaves the remaining fields untouched.
								for (int j = 0; j < values.length; j++)
									fields[j].setText(values[j]);
								found.doClick();
							}
						});
						// This empty task runs only after the click task has finished, or after it
						// has opened a modal dialog whose own event loop runs later tasks.
						onEdt(new Runnable() {
							public void run() {
							}
						});
						return text.toString();
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with the button " + button);
	}

	// c中显示着的、文字为text的按钮
	public static AbstractButton find(Container c, String text) {
		// Depth-first, returning the first showing button whose trimmed text matches.
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && children[i].isShowing()
					&& text.equals(((AbstractButton) children[i]).getText().trim()))
				return (AbstractButton) children[i];
			if (children[i] instanceof Container) {
				AbstractButton b = find((Container) children[i], text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static JTextComponent[] fields(Container c) {
		java.util.List<JTextComponent> list = new java.util.ArrayList<JTextComponent>();
		fields(c, list);
		return list.toArray(new JTextComponent[0]);
	}

	private static void fields(Container c, java.util.List<JTextComponent> list) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			// Collects showing, editable text components in depth-first order; a component that
			// matches is not searched inside.
			if (children[i] instanceof JTextComponent && children[i].isShowing() && ((JTextComponent) children[i]).isEditable())
				list.add((JTextComponent) children[i]);
			else if (children[i] instanceof Container)
				fields((Container) children[i], list);
		}
	}

	private static void collect(Container c, StringBuilder text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			// Takes label texts and option pane messages that are strings; unlike fields, it also
			// recurses into matched components.
			if (children[i] instanceof JLabel && ((JLabel) children[i]).getText() != null)
				text.append(((JLabel) children[i]).getText()).append('\n');
			else if (children[i] instanceof JOptionPane && ((JOptionPane) children[i]).getMessage() instanceof String)
				text.append(((JOptionPane) children[i]).getMessage()).append('\n');
			if (children[i] instanceof Container)
				collect((Container) children[i], text);
		}
	}
}
