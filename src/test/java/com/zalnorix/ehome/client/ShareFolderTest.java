/*
 * Shares a folder from the parent account with child accounts, then checks the share dialog's
 * table and what each child may do after logging in as parent\child. A one-time setup inserts kidr
 * and kidw with passwords p0 and p1, writes Shared/a.txt under MyDocument and refreshes that
 * folder. The tests move between ShareFolderDialog, ChildUserListDialog and account switches
 * through relogin. Each step polls the table or the node's schema, because the dialogs are opened
 * with invokeLater and work after the test thread moves on.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;
import com.zalnorix.ehome.bl.BLChildUser;
import com.zalnorix.ehome.schema.ChildUserSchema;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

// 把文件夹共享给两个子用户(只读和完全控制)，子用户在网上邻居下按权限使用它，再取消共享
public class ShareFolderTest extends ShareTestBase {
	static File shared;
	static byte[] a;

	@BeforeClass
	public static void children() throws Exception {
		// Child i = 0 becomes kidr with p0 and i = 1 becomes kidw with p1, both under the
		// logged-in user's ID.
		for (int i = 0; i < 2; i++) {
			ChildUserSchema child = new ChildUserSchema();
			child.ParentUserID = user.ID;
			child.User = i == 0 ? "kidr" : "kidw";
			child.Password = "p" + i;
			new BLChildUser().insert(child);
		}
		// The shared folder lives under MyDocument on disk; a.txt inside it is the 3000-byte file
		// the read-only child downloads.
		shared = new File(userDir, Helper.get("MyDocument") + File.separator + "Shared");
		a = write(new File(shared, "a.txt"), 3000);
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument")));
		press(remote, "Refresh");
		sync();
	}

	static TreePath sharedPath() {
		return remote(user.User, Helper.get("MyDocument"), "Shared");
	}

	static JTable openShareDialog() throws Exception {
		return openShareDialog(sharedPath());
	}

	static JTable openShareDialog(TreePath path) throws Exception {
		click(RemoteTree.remoteTree, path);
		choose(popup(RemoteTree.remoteTree, path), "ShareFolder");
		return table(ShareFolderDialog.class);
	}

	/**
	 * Refreshes MyDocument first, so a folder just made on disk has a node, then returns that
	 * node's path.
	 */
	static TreePath document(String name) throws Exception {
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument")));
		press(remote, "Refresh");
		sync();
		return remote(user.User, Helper.get("MyDocument"), name);
	}

	// 名字含空格、&和#的文件夹照样共享；共享列表读不到时提示，取消也不清掉已有的共享
	@Test
	public void shareOddNameKeptWhenListCannotLoad() throws Exception {
		new File(userDir, Helper.get("MyDocument") + File.separator + "x &#y").mkdirs();
		JTable shares = openShareDialog(document("x &#y"));
		TestSupport.answer(Helper.get("Add"));
		tick(table(ChildUserListDialog.class), 0, 0, Boolean.TRUE);
		TestSupport.answer(Helper.get("OK"));
		// Waits up to 10 s for the added child to show as a row.
		for (int i = 0; i < 100 && shares.getRowCount() == 0; i++)
			Thread.sleep(100);
		TestSupport.answer(Helper.get("OK"));
		gone(shares);
		assertTrue(schema(document("x &#y")).isShared());

		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		Helper.setCodeBase(new java.net.URL("http://127.0.0.1:" + closed.getLocalPort() + "/ehome"));
		TreePath odd = document("x &#y");
		click(RemoteTree.remoteTree, odd);
		choose(popup(RemoteTree.remoteTree, odd), "ShareFolder");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("ShareFailedError")));
		// The code base is restored before cancelling, so the next open reads the earlier share
		// from the server again.
		Helper.setCodeBase(TestSupport.codebase);
		TestSupport.answer(Helper.get("Cancel"));
		// The earlier share must still be listed after the failed load and the cancel.
		assertEquals(1, openShareDialog(document("x &#y")).getRowCount());
		TestSupport.answer(Helper.get("Cancel"));
	}

	@Test
	public void shareUseAndUnshare() throws Exception {
		JTable shares = openShareDialog();
		TestSupport.answer(Helper.get("Add"));
		JTable children = table(ChildUserListDialog.class);
		tick(children, 0, 0, Boolean.TRUE);
		tick(children, 1, 0, Boolean.TRUE);
		TestSupport.answer(Helper.get("OK"));
		for (int i = 0; i < 100 && shares.getRowCount() < 2; i++)
			Thread.sleep(100);
		// Gives the second row full control; the assertion after it requires that row not to be
		// read-only as well.
		tick(shares, 1, ShareFolderTableModel.FULL_CONTROL, Boolean.TRUE);
		assertEquals("kidr", shares.getValueAt(0, 0).toString());
		assertEquals(Boolean.FALSE, shares.getValueAt(1, ShareFolderTableModel.READ_ONLY));
		TestSupport.answer(Helper.get("OK"));
		for (int i = 0; i < 100 && !schema(sharedPath()).isShared(); i++)
			Thread.sleep(100);
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument")));
		press(remote, "Refresh");
		sync();
		assertTrue(schema(sharedPath()).isShared());

		// 只读：可下载，上传被拒绝
		File down = new File(home, "down"), up = new File(home, "up.txt");
		down.mkdirs();
		byte[] upBytes = write(up, 2000);
		// The Java literal holds one backslash, giving the name parent\kidr.
		relogin(user.User + "\\kidr", "p0");
		// A child reaches the shared folder through the 网上邻居 root, under the parent's user name.
		TreePath neighbour = remote("网上邻居", user.User, "Shared");
		assertFalse(schema(neighbour).canWrite());
		click(LocalTree.localTree, local(down));
		click(RemoteTree.remoteTree, neighbour.pathByAddingChild(child((javax.swing.tree.TreeNode) neighbour.getLastPathComponent(), "a.txt")));
		press(remote, "Download");
		waitFor(new File(down, "a.txt"), a);
		click(LocalTree.localTree, local(up));
		click(RemoteTree.remoteTree, neighbour);
		press(local, "Upload");
		// Upload to the read-only share must end in an error whose text contains UploadError2.
		assertTrue(TestSupport.answer("OK").contains(Helper.get("UploadError2")));

		// 完全控制：可上传
		relogin(user.User + "\\kidw", "p1");
		neighbour = remote("网上邻居", user.User, "Shared");
		assertTrue(schema(neighbour).canWrite());
		click(LocalTree.localTree, local(up));
		click(RemoteTree.remoteTree, neighbour);
		press(local, "Upload");
		waitFor(new File(shared, "up.txt"), upBytes);

		// 主账号删除一个共享用户，再删除另一个，即取消共享
		relogin(user.User, "pw");
		shares = openShareDialog();
		assertEquals(2, shares.getRowCount());
		assertEquals(Boolean.TRUE, shares.getValueAt(1, ShareFolderTableModel.FULL_CONTROL));
		// A null value only selects the row, which the Delete button then acts on.
		tick(shares, 0, 0, null);
		TestSupport.answer(Helper.get("Delete"));
		for (int i = 0; i < 100 && shares.getRowCount() > 1; i++)
			Thread.sleep(100);
		assertEquals("kidw", shares.getValueAt(0, 0).toString());
		TestSupport.answer(Helper.get("OK"));
		shares = openShareDialog();
		assertEquals(1, shares.getRowCount());
		tick(shares, 0, 0, null);
		TestSupport.answer(Helper.get("Delete"));
		for (int i = 0; i < 100 && shares.getRowCount() > 0; i++)
			Thread.sleep(100);
		TestSupport.answer(Helper.get("OK"));
		// Removing the last child user must clear the folder's shared flag.
		for (int i = 0; i < 100 && schema(sharedPath()).isShared(); i++)
			Thread.sleep(100);
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument")));
		press(remote, "Refresh");
		sync();
		assertFalse(schema(sharedPath()).isShared());
	}
}
