/*
 * Holds client-wide static state that startup code sets and dialogs read: the codebase URL, the
 * resource bundle, shared tables, the tree and the session and user. It also holds formatting
 * helpers for durations, byte sizes and dates. Drive helpers list roots and, on the named Windows
 * versions, run cmd.exe (dir, vol) and parse its text output. The HTTP helpers build servlet URLs
 * from the codebase, so setCodeBase and setResouceStream must be called before those helpers and
 * get are used.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.schema.SessionSchema;
import com.zalnorix.ehome.schema.UserSchema;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.filechooser.FileSystemView;

public class Helper {
	/**
	 * Base URL every servlet request is resolved against.
	 */
	private static URL codebase;

	private static JList userList;

	private static RemoteTree remoteTree;

	private static JTable userTable;

	/**
	 * Localized strings read by get; null until setResouceStream succeeds.
	 */
	private static PropertyResourceBundle prb;

	private Class cl = getClass();

	private static XLTableModel contactTableModel;

	private static JTable contactTable;

	private static String locale;

	/**
	 * Login name; after setSessionSchema it may take the form "user\child".
	 */
	private static String user;

	private static String childUser;

	private static String password;

	private static String edition;

	private static String title;

	private static SessionSchema sessionSchema;

	private static UserSchema userSchema;

	private static boolean showSysFile = false;

	/**
	 * Used only by getDrives, which reads the drive list from this chooser's components.
	 */
	private static JFileChooser fileChooser = new JFileChooser();

	private static FileSystemView fileSystemView = FileSystemView
			.getFileSystemView();

	/**
	 * Splits milliseconds into hours, minutes and seconds. For example, 3723500 gives seconds
	 * 3723, so 3 s, 62 min → 1 h 2 min. Milliseconds are kept only when the total is under one
	 * second (750 → 0h0m0s750ms); otherwise they show as 0.
	 */
	public static String getConvertedTime(long time) {
		int hour = 0;
		long min = 0;
		int sec = 0;
		long mil = 0;

		long seconds = time / 1000;
		if (seconds == 0) {
			mil = time;
		} else {
			sec = (int) (seconds % 60);
			long minutes = seconds / 60;
			hour = (int) (minutes / 60);
			min = minutes % 60;
		}
		String convertedTime = "" + hour + get("Hour") + min + get("Minute")
				+ sec + get("Second") + mil + get("MS");
		return convertedTime;
	}

	/**
	 * Picks the largest unit the value reaches and always shows two decimals: 1536 → "1.50KB",
	 * 1048576 → "1.00MB". Values under 1024, including negatives, print as a plain count with
	 * "Byte". The decimal separator follows the default locale.
	 */
	public static String getConvertedBytes(long bytes) {
		String res = "";
		NumberFormat decimalFormat = NumberFormat.getInstance();
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumFractionDigits(2);
		if (bytes >= 1024 * 1024 * 1024) {// G
			res = "" + decimalFormat.format(1.0 * bytes / 1024 / 1024 / 1024)
					+ "GB";
		} else if (bytes >= 1024 * 1024 && bytes < 1024 * 1024 * 1024) {// M
			res = "" + decimalFormat.format(1.0 * bytes / 1024 / 1024) + "MB";
		} else if (bytes >= 1024 && bytes < 1024 * 1024) {// K
			res = "" + decimalFormat.format(1.0 * bytes / 1024) + "KB";
		} else if (bytes < 1024) {// B
			res = bytes + "Byte";
		}
		return res;
	}

	/**
	 * Formats an epoch-millisecond time with the default locale's medium date and time style;
	 * returns "" if formatting throws.
	 */
	public static String getLocalTime(long time) {
		String res = "";
		try {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.MEDIUM);
			res = format.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * On Windows the drive list comes from the chooser's look-in combo, found by position: the
	 * first child panel, then its third child. Only 3-character entries such as "C:\" are kept as
	 * drives. Other systems use File.listRoots.
	 */
	public static File[] getDrives() {
		File[] drives = null;

		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows") != -1) {
			Vector dirs = new Vector();
			JPanel panel = (JPanel) fileChooser.getComponents()[0];
			JComboBox comboBox = (JComboBox) panel.getComponents()[2];
			for (int i = 0, length = comboBox.getItemCount(); i < length; i++) {
				File file = new File(comboBox.getItemAt(i).toString());
				if (file.toString().length() == 3) {
					dirs.add(file.toString());
				}
			}
			int length = dirs.size();
			drives = new File[length];
			for (int i = 0; i < length; i++) {
				drives[i] = new File(dirs.elementAt(i).toString());
			}
		} else {
			drives = File.listRoots();
		}

		return drives;
	}

	/**
	 * Returns the free bytes parsed from the last line of "dir", or -1 on any failure. On other
	 * systems cmd stays empty and exec throws, which the outer catch turns into -1.
	 */
	public static long getFreeDiskSpace(String drive) {
		try {
			// 操作系统
			String operatingSystem = System.getProperty("os.name");
			// 文件指令
			String cmd = "";
			// 指定操作系统
			if (operatingSystem.equals("Windows NT")
					|| operatingSystem.equals("Windows 2000")
					|| operatingSystem.equals("Windows XP")
					|| operatingSystem.equals("Windows 2003")) {
				cmd = "cmd.exe /c dir " + drive;
			} // 开始执行文件指令
			Process process = Runtime.getRuntime().exec(cmd);
			if (process == null) {
				return -1L;
			}
			BufferedReader rb = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			String result = null;
			while ((line = rb.readLine()) != null) {
				result = line;
			}
			process.destroy();
			if (result == null) {
				return -1L;
			}
			// Dots and commas are removed so grouped digits parse as one number; for a line like
			// "2 Dir(s)  12,345,678 bytes free" the tokens after the first are tried in turn, and
			// "12345678" is the first that parses.
			result = result.trim();
			// 去除小数点
			result = result.replaceAll("\\.", "");
			// 去除逗号
			result = result.replaceAll(",", "");
			String[] items = result.split(" ");
			for (int i = 1; i < items.length; i++) {
				try {
					return Long.parseLong(items[i]);
				} catch (NumberFormatException e) {
					continue;
				}
			}
		} catch (Exception e) {
			return -1L;
		}
		return -1L;
	}

	/**
	 * Builds a display label for the drive holding filePath. The path is cut at its last backslash
	 * ("C:\docs" → "C:"). On the listed Windows versions "vol" is run and, when its first output
	 * line has exactly four space-separated tokens, the fourth becomes the name. Otherwise the
	 * label falls back to the localized local-disk text, or "CD/DVD" for a non-writable drive. On
	 * other systems the cut path itself is returned.
	 */
	public static String getDriveLabel(File drive, String filePath) {
		String slash = "\\";
		int index = filePath.lastIndexOf(slash);
		if (index != -1) {
			filePath = filePath.substring(0, index);
		}
		String label = get("LocalDisk");
		if (drive != null && drive.canWrite() == false) {
			label = "CD/DVD";
		}
		// 操作系统
		String operatingSystem = System.getProperty("os.name");
		if (drive != null
				&& (operatingSystem.equals("Windows NT")
						|| operatingSystem.equals("Windows 2000")
						|| operatingSystem.equals("Windows XP") || operatingSystem
						.equals("Windows 2003"))) {
			// 文件指令
			String cmd = "cmd.exe /c vol " + filePath;
			// 开始执行文件指令
			try {
				Process process = Runtime.getRuntime().exec(cmd);
				BufferedReader rb = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				String line = null;
				line = rb.readLine();
				process.destroy();
				// An empty output is treated as a blank line, so the fallback label is used.
				line = line == null ? "" : line.trim();
				String[] items = line.split(" ");
				if (items.length == 4) {
					label = items[3] + " (" + filePath + ")";
				} else {
					label = get("LocalDisk") + " (" + filePath + ")";
					if (drive != null && drive.canWrite() == false) {
						label = "CD/DVD (" + filePath + ")";
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			label = filePath;
		}
		return label;
	}

	/**
	 * Same as the overload above, but with no File to test, it never produces the "CD/DVD" label.
	 */
	public static String getDriveLabel(String filePath) {
		String slash = "\\";
		int index = filePath.lastIndexOf(slash);
		if (index != -1) {
			filePath = filePath.substring(0, index);
		}
		String label = get("LocalDisk");
		// 操作系统
		String operatingSystem = System.getProperty("os.name");
		if (operatingSystem.equals("Windows NT")
				|| operatingSystem.equals("Windows 2000")
				|| operatingSystem.equals("Windows XP")
				|| operatingSystem.equals("Windows 2003")) {
			// 文件指令
			String cmd = "cmd.exe /c vol " + filePath;
			// 开始执行文件指令
			try {
				Process process = Runtime.getRuntime().exec(cmd);
				BufferedReader rb = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				String line = null;
				line = rb.readLine();
				process.destroy();
				line = line == null ? "" : line.trim();
				String[] items = line.split(" ");

				if (items.length == 4) {
					label = items[3] + " (" + filePath + ")";

				} else {
					label = get("LocalDisk") + " (" + filePath + ")";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			label = filePath;
		}
		return label;
	}

	/**
	 * Asks TimeoutServlet on the codebase host and reads its "Timeout" header; a missing header or
	 * any exception counts as no timeout. On a timeout the localized message is shown over the
	 * component.
	 */
	public static boolean isTimeout(URL url, JComponent component) {
		boolean isTimeout = false;
		try {
			URLConnection connection = new URL(url,
					"/ehome/servlet/TimeoutServlet").openConnection();
			isTimeout = new Boolean(connection.getHeaderField("Timeout"))
					.booleanValue();
			if (isTimeout == true) {
				JOptionPane.showMessageDialog(component,
						Helper.get("Timeout"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isTimeout;
	}

	/**
	 * Same check as above, with the message shown over a frame instead of a component.
	 */
	public static boolean isTimeout(URL url, Frame frame) {
		boolean isTimeout = false;
		try {
			URLConnection connection = new URL(url,
					"/ehome/servlet/TimeoutServlet").openConnection();
			isTimeout = new Boolean(connection.getHeaderField("Timeout"))
					.booleanValue();
			if (isTimeout == true) {
				JOptionPane.showMessageDialog(frame,
						Helper.get("Timeout"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isTimeout;
	}

	public static void setCodeBase(URL url) {
		codebase = url;
	}

	public static URL getCodeBase() {
		return codebase;
	}

	public static void setUserList(JList list) {
		userList = list;
	}

	public static JList getUserList() {
		return userList;
	}

	public static void setRemoteTree(RemoteTree tree) {
		remoteTree = tree;
	}

	public static RemoteTree getRemoteTree() {
		return remoteTree;
	}

	public static void setUserTable(JTable table) {
		userTable = table;
	}

	public static JTable getUserTable() {
		return userTable;
	}

	public static void setResouceStream(InputStream is) {
		try {
			prb = new PropertyResourceBundle(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires setResouceStream to have loaded the bundle and the key to exist in it;
	 * handleGetObject does not look in parent bundles.
	 */
	public static String get(String key) {
		return prb.handleGetObject(key).toString();
	}

	public static void setContactTableModel(XLTableModel tblModel) {
		contactTableModel = tblModel;
	}

	public static XLTableModel getContactTableModel() {
		return contactTableModel;
	}

	public static void setContactTable(JTable tbl) {
		contactTable = tbl;
	}

	public static JTable getContactTable() {
		return contactTable;
	}

	public static void setLocale(String l) {
		locale = l;
	}

	public static String getLocale() {
		return locale;
	}

	/**
	 * Returns the text after the last dot, or "" when there is none ("a.tar.gz" → "gz").
	 */
	public static String getFileExt(String file) {
		String fileExt = "";
		int index = file.lastIndexOf('.');
		if (index != -1) {
			fileExt = file.substring(index + 1);
		}
		return fileExt;
	}

	public static void setUser(String u) {
		user = u;
	}

	public static String getUser() {
		return user;
	}

	public static void setChildUser(String u) {
		childUser = u;
	}

	public static String getChildUser() {
		return childUser;
	}

	/**
	 * Sends the current user in the query and pwd in the POST body, and returns the server's
	 * "Password" response header. It returns null if the request throws.
	 */
	public static String getPassword(String pwd) {
		String result = null;
		try {
			URL url = new URL(
					codebase,
					"/ehome/servlet/CheckUserAndPasswordServlet?User="
							+ URLEncoder.encode(getUser(), "UTF-8"));
			result = post(url, "Password=" + URLEncoder.encode(pwd, "UTF-8")).getHeaderField("Password");
			if (result.equals("NULL")) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 密码等参数(已按URL编码的"名=值&名=值")放在POST的正文中发出，不出现在URL里
	public static URLConnection post(URL url, String form) throws IOException {
		// setDoOutput must come before getOutputStream; for HTTP this makes the request a POST.
		// Closing the stream finishes the body, and callers then read headers or the input stream
		// from the returned connection.
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// The form is already URL-encoded, so it is plain ASCII and ISO-8859-1 encoding leaves
		// each byte unchanged.
		out.write(form.getBytes("ISO-8859-1"));
		out.close();
		return connection;
	}

	public static void setEdition(String e) {
		edition = e;
	}

	public static String getEdition() {
		return edition;
	}

	public static void setTitle(String t) {
		title = t;
	}

	/**
	 * Sets user to the session user, or to "user\child" when there is a child user; the separate
	 * childUser field is left unchanged.
	 */
	public static void setSessionSchema(SessionSchema sessionSchema) {
		Helper.sessionSchema = sessionSchema;
		user = sessionSchema.user;
		if (sessionSchema.childUser != null) {
			user = user + "\\" + sessionSchema.childUser;
		}
	}

	public static SessionSchema getSessionSchema() {
		return sessionSchema;
	}

	public static void setUserSchema(UserSchema userSchema) {
		Helper.userSchema = userSchema;
	}

	public static UserSchema getUserSchema() {
		return userSchema;
	}

	public static void setShowSysFile(boolean b) {
		showSysFile = b;
	}

	public static boolean isShowSysFile() {
		return showSysFile;
	}

	/**
	 * Prints each detected drive on its own line, for a manual check of getDrives.
	 */
	public static void main(String[] args) {
		File[] drives = Helper.getDrives();
		for (int i = 0; i < drives.length; i++) {
			System.out.println(drives[i]);
		}
	}
}
