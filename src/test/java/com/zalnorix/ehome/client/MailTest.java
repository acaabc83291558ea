/*
 * Starts a GreenMail SMTP server on a free loopback port and points the JavaMail host and port
 * properties at it, then writes documents b.txt, c.bin, folder F and an 11 MiB big.bin and
 * refreshes the remote tree. set fills the mail or forum dialog on a node, open reads the page
 * that Open writes into home/.EHome/Temp, and select multi-selects documents before pressing Send.
 * The first test adds, changes, opens and deletes the accounts; the second checks each refusal and
 * then the message GreenMail receives.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalnorix.ehome.TestSupport;

import java.awt.event.InputEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 邮件和论坛账号(设置、属性中修改、打开写出填好的页面)，以及把远程文件作为附件发送
public class MailTest extends ShareTestBase {
	/**
	 * Started once for the class and stopped in stop.
	 */
	static GreenMail smtp;
	static File docs;

	@BeforeClass
	public static void mailServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read and then released for GreenMail
		// to bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Standard JavaMail property names, set to the GreenMail address.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + port);
		docs = new File(userDir, Helper.get("MyDocument"));
		write(new File(docs, "b.txt"), 1000);
		write(new File(docs, "c.bin"), 200000);
		new File(docs, "F").mkdirs();
		RandomAccessFile big = new RandomAccessFile(new File(docs, "big.bin"), "rw");
		// 11L << 20 is 11,534,336 bytes, above the 10M limit the refusal message names; setLength
		// gives the file that length without writing its content.
		big.setLength(11L << 20);
		big.close();
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument")));
		press(remote, "Refresh");
		sync();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	// 在node上按属性(或邮件设置按钮)打开的对话框中填写，返回成功的提示
	static String set(TreePath node, boolean mailButton, String... texts) throws Exception {
		// The node is selected first, so the mail button and Property act on it.
		click(RemoteTree.remoteTree, node);
		if (mailButton)
			later(button(remote, "邮件设置"));
		else
			press(remote, "Property");
		// The mail button, or a node whose schema has getEmailSP, opens EmailSetDialog; any other
		// node opens ForumSetDialog.
		showing(mailButton || schema(node).getEmailSP() != null ? EmailSetDialog.class : ForumSetDialog.class);
		TestSupport.answer(Helper.get("OK"), texts);
		return TestSupport.answer("OK");
	}

	/**
	 * Waits up to about ten seconds for Open to create the page, then reads it as UTF-8.
	 */
	static String open(TreePath leaf, String page) throws Exception {
		click(RemoteTree.remoteTree, leaf);
		press(remote, "Open");
		File file = new File(home, ".EHome" + File.separator + "Temp" + File.separator + page);
		for (int i = 0; i < 100 && !file.exists(); i++)
			Thread.sleep(100);
		sync();
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void mailAndForumAccounts() throws Exception {
		// Setting an account on the mail folder creates the 163.email node, and the success
		// message contains "163".
		assertTrue(set(remote(user.User, "我的邮件"), true, "mailer", "mp", "mp").contains("163"));
		TreePath mail = remote(user.User, "我的邮件", "163.email");
		assertEquals("mailer", schema(mail).getEmailUser());
		// 离开我的邮件：用户节点上的邮件设置按钮和弹出菜单项不可用
		click(RemoteTree.remoteTree, remote(user.User));
		// With the user node selected, the mail settings button is disabled.
		assertFalse(button(remote, "邮件设置").isEnabled());
		javax.swing.JPopupMenu menu = popup(RemoteTree.remoteTree, remote(user.User));
		// Clears the menu selection, closing the popup, before its items are checked; the menu
		// item with the same label must be disabled too.
		javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
		for (int i = 0; i < menu.getComponentCount(); i++)
			if (menu.getComponent(i) instanceof javax.swing.JMenuItem && "邮件设置".equals(((javax.swing.JMenuItem) menu.getComponent(i)).getText()))
				assertFalse(menu.getComponent(i).isEnabled());
		set(mail, false, "mailer", "n$1p", "n$1p");
		// The password n$1p must reach the schema and the generated page's value attribute
		// unchanged.
		mail = remote(user.User, "我的邮件", "163.email");
		assertEquals("n$1p", schema(mail).getEmailPwd());
		assertTrue(open(mail, "163.html").contains("value=\"n$1p\""));

		// The forum account works the same way under the forum folder, creating tianya.forum.
		assertTrue(set(remote(user.User, "我的论坛"), false, "fuser", "fp", "fp").contains("tianya"));
		TreePath forum = remote(user.User, "我的论坛", "tianya.forum");
		assertEquals("fuser", schema(forum).getForumUser());
		set(forum, false, "fuser2", "fp", "fp");
		// After the second set the opened page must carry the new forum user name.
		forum = remote(user.User, "我的论坛", "tianya.forum");
		assertTrue(open(forum, "tianya.html").contains("value=\"fuser2\""));

		// 删除邮件账号：从树中和服务器保存的账号中去掉，论坛账号留下
		click(RemoteTree.remoteTree, remote(user.User, "我的邮件", "163.email"));
		press(remote, "Delete");
		TestSupport.answer("Yes");
		// Waits up to five seconds for the mail folder to empty in the tree; the refresh then
		// shows the server no longer lists the account.
		for (int i = 0; i < 50 && children(remote(user.User, "我的邮件").getLastPathComponent()).length() > 0; i++)
			Thread.sleep(100);
		click(RemoteTree.remoteTree, remote(user.User, "我的邮件"));
		press(remote, "Refresh");
		sync();
		assertEquals("", children(remote(user.User, "我的邮件").getLastPathComponent()));
		assertEquals("tianya.forum ", children(remote(user.User, "我的论坛").getLastPathComponent()));
	}

	/**
	 * The first name is a plain click and each later one adds to the selection with Ctrl held;
	 * Send then acts on the whole selection.
	 */
	static void select(String... names) throws Exception {
		for (int i = 0; i < names.length; i++)
			click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument"), names[i]), i == 0 ? 0 : InputEvent.CTRL_DOWN_MASK);
		press(remote, "Send");
	}

	@Test
	public void sendTwoFiles() throws Exception {
		// A folder in the selection is refused with SendError.
		select("b.txt", "F");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("SendError")));
		// big.bin alone is refused with a message naming the 10M limit.
		select("big.bin");
		assertTrue(TestSupport.answer("OK").contains("10M"));

		select("b.txt", "c.bin");
		// Send is pressed with more fields each time: none gives SendMailDialogMsg1, a recipient
		// alone gives SendMailDialogMsg2, and a recipient, two empty fields, subject and body send
		// the mail.
		TestSupport.answer(Helper.get("Send"));
		assertTrue(TestSupport.answer("OK").contains(Helper.get("SendMailDialogMsg1")));
		TestSupport.answer(Helper.get("Send"), "bob@localhost");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("SendMailDialogMsg2")));
		TestSupport.answer(Helper.get("Send"), "bob@localhost", "", "", "two files", "see attached");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("SendFileResult")));

		// Waits up to 10 seconds for exactly one incoming message.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage message = smtp.getReceivedMessages()[0];
		assertEquals("two files", message.getSubject());
		assertEquals(user.Email, message.getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// Three parts: the body, then b.txt and c.bin in the order they were selected.
		assertEquals(3, parts.getCount());
		assertEquals("b.txt", parts.getBodyPart(1).getFileName());
		assertEquals("c.bin", parts.getBodyPart(2).getFileName());
		java.io.ByteArrayOutputStream attached = new java.io.ByteArrayOutputStream();
		// writeTo gives the attachment's content, compared byte for byte with c.bin on disk.
		parts.getBodyPart(2).getDataHandler().writeTo(attached);
		assertArrayEquals(Files.readAllBytes(new File(docs, "c.bin").toPath()), attached.toByteArray());
	}
}
