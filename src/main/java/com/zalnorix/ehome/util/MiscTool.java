/*
 * Static helpers: recursive copy, delete, size and counts over local files, with matching size and
 * counts over trees whose nodes hold RemoteTreeNodeSchema objects. It also formats dates as
 * yyyy-MM-dd, makes random passwords, and hashes passwords with salted PBKDF2; the check also
 * accepts stored values that are not hashed. One SecureRandom serves both password and salt
 * generation.
 */
package com.zalnorix.ehome.util;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.tree.DefaultMutableTreeNode;

public class MiscTool {

	private static SecureRandom random = new SecureRandom();

	// 把文件或整个文件夹复制到destDir之下，保持原名
	public static void copyDir(File src, File destDir) throws IOException {
		// dest keeps src's name, so copying a/b into c makes c/b; a folder recurses with dest as
		// the new destination folder.
		File dest = new File(destDir, src.getName());
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] files = src.listFiles();
			// listFiles returns null for an unreadable folder, and the loop then copies nothing.
			for (int i = 0; files != null && i < files.length; i++) {
				copyDir(files[i], dest);
			}
		} else {
			destDir.mkdirs();
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			// The copy gets the source's modification time.
			dest.setLastModified(src.lastModified());
		}
	}

	// 删除文件或整个文件夹
	public static boolean delete(File file) {
		// listFiles is null for a plain file, so files skip the loop; children go first because
		// File.delete fails on a folder that is not empty. Only the result for file itself is
		// returned.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		return file.delete();
	}

	public static long getFolderSize(File file) {
		// Folders add no size of their own; the total is the sum of the file lengths below them.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			size += getFolderSize(files[i]);
		}
		return size;
	}

	public static int getFileCount(File file) {
		if (!file.isDirectory()) {
			// Anything that is not a folder counts as one, even a path that does not exist; an
			// empty folder counts zero.
			return 1;
		}
		int count = 0;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			count += getFileCount(files[i]);
		}
		return count;
	}

	// 文件夹个数，包括file本身
	public static int getFolderCount(File file) {
		// E.g. a folder holding one subfolder and two files gives 2.
		if (!file.isDirectory()) {
			return 0;
		}
		int count = 1;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			count += getFolderCount(files[i]);
		}
		return count;
	}

	public static long getFolderSize(DefaultMutableTreeNode node) {
		long size = 0;
		// depthFirstEnumeration includes node itself, so a single file node returns its own size;
		// every user object must be a RemoteTreeNodeSchema or the cast throws.
		Enumeration e = node.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) ((DefaultMutableTreeNode) e
					.nextElement()).getUserObject();
			if (schema.isFile()) {
				size += schema.getSize();
			}
		}
		return size;
	}

	public static int getFileCount(DefaultMutableTreeNode node) {
		int count = 0;
		Enumeration e = node.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) ((DefaultMutableTreeNode) e
					.nextElement()).getUserObject();
			if (schema.isFile()) {
				count++;
			}
		}
		return count;
	}

	// 文件夹个数，包括node本身
	public static int getFolderCount(DefaultMutableTreeNode node) {
		int count = 0;
		Enumeration e = node.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			RemoteTreeNodeSchema schema = (RemoteTreeNodeSchema) ((DefaultMutableTreeNode) e
					.nextElement()).getUserObject();
			if (schema.isDirectory()) {
				count++;
			}
		}
		return count;
	}

	public static String getToday() {
		return getFutureDay(0);
	}

	public static String getFutureDay(int days) {
		// days may be negative: getFutureDay(-1) is yesterday in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	// 由字母和数字组成的8位随机密码
	public static String getRandomPassword() {
		// 32 characters, leaving out l, o, 0 and 1; eight picks give 32^8 = 2^40 possible
		// passwords.
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuffer password = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			password.append(chars.charAt(random.nextInt(chars.length())));
		}
		return password.toString();
	}

	// 存入数据库的密码：加盐的PBKDF2散列，形如"PBKDF2:盐:散列"(Base64)，不存明文
	public static String hashPassword(String password) {
		if (password == null) {
			return null;
		}
		// A fresh 16-byte salt on each call, so the same password hashes differently each time.
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		Base64.Encoder encoder = Base64.getEncoder();
		// The salt encodes to 24 Base64 characters and the 32-byte hash to 44.
		return "PBKDF2:" + encoder.encodeToString(salt) + ":" + encoder.encodeToString(pbkdf2(password, salt));
	}

	// 核对密码与数据库中存的值；尚未散列的旧账号按明文比较
	public static boolean checkPassword(String password, String stored) {
		if (password == null || stored == null) {
			return false;
		}
		String[] parts = stored.split(":");
		// A stored value that is not three colon-separated parts starting with PBKDF2 is compared
		// as plain text, e.g. a stored "abc" matches only "abc".
		if (parts.length != 3 || !parts[0].equals("PBKDF2")) {
			return stored.equals(password);
		}
		Base64.Decoder decoder = Base64.getDecoder();
		// Recomputes the hash with the stored salt and compares the bytes; invalid Base64 makes
		// decode throw IllegalArgumentException.
		return MessageDigest.isEqual(decoder.decode(parts[2]), pbkdf2(password, decoder.decode(parts[1])));
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			// 65536 iterations of HMAC-SHA256 with a 256-bit output, i.e. 32 bytes.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			// Wrapped as unchecked so that hashPassword and checkPassword declare no checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
