/*
 * Drives the share dialog's user list against the server. Setup makes a second account tied to the
 * test user as its enterprise user, creates folders A and B under the documents folder and
 * refreshes the remote tree so they show. userList opens one folder's list through the tree popup,
 * row waits on a table row by name, and add and delete run the dialog's button steps and return
 * the final message. The single test depends on its own order: kid1 is created early, put into A's
 * share list, and only then is its deletion refused from both folders.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;
import com.zalnorix.ehome.bl.BLChildUser;
import com.zalnorix.ehome.bl.BLUser;
import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.UserSchema;

import java.io.File;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

// 共享对话框中的用户列表：列出子用户和企业用户，添加(各项检查)、修改、删除，共享中的子用户不能删除
public class ChildUserTest extends ShareTestBase {
	/**
	 * Second account; its EnterpriseUserID is set to the test user's ID, so the list must show it
	 * before any child user exists.
	 */
	static UserSchema enterprise;

	@BeforeClass
	public static void folders() throws Exception {
		enterprise = TestSupport.createUser("ent", "pw");
		// The link only reaches the server through the update call that follows.
		enterprise.EnterpriseUserID = user.ID;
		new BLUser().update(enterprise);
		new File(userDir, Helper.get("MyDocument") + File.separator + "A").mkdirs();
		new File(userDir, Helper.get("MyDocument") + File.separator + "B").mkdirs();
		// Refreshing the documents node after the mkdirs makes A and B appear as nodes that
		// userList can click.
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument")));
		press(remote, "Refresh");
		sync();
	}

	/**
	 * The folder is clicked before the popup is opened on it, and the share dialog stays open
	 * under the list, so callers close the list and then the share dialog.
	 */
	static JTable userList(String folder) throws Exception {
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument"), folder));
		choose(popup(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument"), folder)), "ShareFolder");
		showing(ShareFolderDialog.class);
		TestSupport.answer(Helper.get("UserList"));
		return table(ChildUserListDialog.class);
	}

	// 用户列(第1列)为name的行，等它出现或消失(present为false)
	static int row(JTable table, String name, boolean present) throws Exception {
		// Polls up to 100 times, 100 ms apart, about ten seconds; column 1 holds the user name,
		// and if a name repeats the last matching row wins. When present is false, the result is
		// -1 once the name is gone.
		for (int n = 0; n < 100; n++, Thread.sleep(100)) {
			int found = -1;
			for (int i = 0; i < table.getRowCount(); i++)
				if (table.getValueAt(i, 1).toString().equals(name))
					found = i;
			if ((found >= 0) == present)
				return found;
		}
		throw new AssertionError(name + (present ? " missing" : " still listed"));
	}

	/**
	 * With no texts every field is left empty; the result is the text of the message closed with
	 * OK.
	 */
	static String add(String... texts) throws Exception {
		TestSupport.answer(Helper.get("Add"), texts);
		return TestSupport.answer("OK");
	}

	/**
	 * Ticks the named row in column 1, presses Delete and confirms with Yes, then returns the
	 * message so callers can see why a deletion was refused.
	 */
	static String delete(JTable list, String name) throws Exception {
		tick(list, row(list, name, true), 1, null);
		TestSupport.answer(Helper.get("Delete"));
		TestSupport.answer("Yes");
		return TestSupport.answer("OK");
	}

	@Test
	public void childUsers() throws Exception {
		JTable list = userList("A");
		// The enterprise account is listed before any child user is added.
		row(list, enterprise.User, true);

		TestSupport.answer(Helper.get("New"));
		showing(AddChildUserDialog.class);
		// Three rejected forms in turn, each with its own message: all fields empty, a 16-letter
		// name, then a name and password with an empty third field.
		assertTrue(add().contains(Helper.get("ChildUserPanelMsg2")));
		assertTrue(add("abcdefghijklmnop").contains(Helper.get("ChildUserPanelMsg3")));
		assertTrue(add("kid1", "p", "").contains(Helper.get("ChildUserPanelMsg5")));
		// 密码和邮件中的&、#、空格和+照原样到达服务器
		TestSupport.answer(Helper.get("Add"), "kid1", "p&# +", "kid+1@localhost");
		row(list, "kid1", true);
		ChildUserSchema kid1 = new BLChildUser().getSchema(user.ID, "kid1");
		// kid1 was added with an email address, and the server stores NeedNotify as "1" for it.
		assertEquals("1", kid1.NeedNotify);
		assertEquals("p&# +", kid1.Password);
		assertEquals("kid+1@localhost", kid1.Email);

		// The second child is created after answering No, with only a name and password.
		TestSupport.answer(Helper.get("New"));
		TestSupport.answer(Helper.get("No"));
		TestSupport.answer(Helper.get("Add"), "kid2", "q");
		tick(list, row(list, "kid2", true), 1, null);
		TestSupport.answer(Helper.get("Edit"));
		showing(UpdateChildUserDialog.class);
		TestSupport.answer(Helper.get("OK"), "kid2", "q2");
		// Waits up to about ten seconds for column 2 of kid2's row to show the new password,
		// finding the row again on each pass.
		for (int i = 0; i < 100 && !"q2".equals(list.getValueAt(row(list, "kid2", true), 2)); i++)
			Thread.sleep(100);
		sync();
		assertEquals("q2", new BLChildUser().getSchema(user.ID, "kid2").Password);

		tick(list, row(list, "kid2", true), 1, null);
		TestSupport.answer(Helper.get("Delete"));
		TestSupport.answer("Yes");
		// row with false waits until kid2 leaves the table before the server lookup is expected to
		// return null.
		row(list, "kid2", false);
		assertNull(new BLChildUser().getSchema(user.ID, "kid2"));

		// kid1加入共享列表后不能删除；存入共享后，在另一文件夹的列表中也不能删除
		tick(list, row(list, "kid1", true), 0, Boolean.TRUE);
		// kid1 was ticked in column 0, so OK saves it into the share list, and the share table is
		// then polled until it has a row.
		TestSupport.answer(Helper.get("OK"));
		JTable shares = table(ShareFolderDialog.class);
		for (int i = 0; i < 100 && shares.getRowCount() == 0; i++)
			Thread.sleep(100);
		TestSupport.answer(Helper.get("UserList"));
		list = table(ChildUserListDialog.class);
		// Reopened from folder A, deleting kid1 is refused with DeleteChildUser5.
		assertTrue(delete(list, "kid1").contains(Helper.get("DeleteChildUser5")));
		TestSupport.answer(Helper.get("Cancel"));
		// The list must be closed before OK is pressed on the share dialog beneath it.
		gone(list);
		TestSupport.answer(Helper.get("OK"));
		gone(shares);
		list = userList("B");
		shares = table(ShareFolderDialog.class);
		// From folder B's list the refusal is DeleteChildUser3, and kid1 is still stored on the
		// server.
		assertTrue(delete(list, "kid1").contains(Helper.get("DeleteChildUser3")));
		assertNotNull(new BLChildUser().getSchema(user.ID, "kid1"));
		TestSupport.answer(Helper.get("Cancel"));
		gone(list);
		TestSupport.answer(Helper.get("Cancel"));
		gone(shares);
	}
}
