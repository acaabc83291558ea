/*
 * Exercises uploads from the local tree and downloads from the remote tree against the server's
 * storage folder. The class setup writes every local source file once under home/up, including
 * huge.bin sized with setLength without writing data, and creates home/down as the download
 * target. A partial transfer is simulated by a name.$ehome file holding a prefix of the final
 * bytes. Each test then confirms the resume and checks that the full file matches and that the
 * .$ehome file is gone.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;

import java.awt.event.InputEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

// 上传(一个文件、多个文件、文件夹树，覆盖和续传，容量不足)与下载(到选中的本地文件夹，续传.$ehome)
public class TransferTest extends TreeTestBase {
	static File up, down;

	@BeforeClass
	public static void folders() throws Exception {
		up = new File(home, "up");
		down = new File(home, "down");
		down.mkdirs();
		write(new File(up, "one.bin"), 250000);
		write(new File(up, "s 1&#.txt"), 1000);
		write(new File(up, "s2.txt"), 2000);
		write(new File(up, "tree" + File.separator + "t" + File.separator + "t.bin"), 3000000);
		write(new File(up, "tree" + File.separator + "sub" + File.separator + "u 1&#.txt"), 3000000);
		RandomAccessFile huge = new RandomAccessFile(new File(up, "huge.bin"), "rw");
		// 101 shifted left by 20 is 101 MiB, 105906176 bytes.
		huge.setLength(101L << 20);
		huge.close();
	}

	/**
	 * With an empty name this is the folder itself, whose listing the capacity test checks.
	 */
	static File remoteFile(String key, String name) {
		return new File(new File(userDir, Helper.get(key)), name);
	}

	static void select(String key) throws Exception {
		click(RemoteTree.remoteTree, remote(user.User, Helper.get(key)));
	}

	// 等到树中的文件夹folder显示出name
	static void waitForNode(TreePath folder, String name) throws Exception {
		// Pads with spaces so only whole entries match: children gives "a.txt b.txt ", so " a.txt
		// " matches while a part such as "a.t" cannot.
		for (int i = 0; i < 100 && !(" " + children(folder.getLastPathComponent())).contains(" " + name + " "); i++)
			Thread.sleep(100);
		assertTrue(children(folder.getLastPathComponent()), (" " + children(folder.getLastPathComponent())).contains(" " + name + " "));
	}

	// 分块上传一个文件；再次上传时确认覆盖；服务器上有.$ehome时确认续传，只补上其余的部分
	@Test
	public void uploadOverwriteResume() throws Exception {
		File file = new File(up, "one.bin");
		TreePath docs = remote(user.User, Helper.get("MyDocument"));
		write(remoteFile("MyDocument", "p.txt"), 10);
		select("MyDocument");
		press(remote, "Refresh");
		waitForNode(docs, "p.txt");
		popupOnFile(RemoteTree.remoteTree, remote(user.User, Helper.get("MyDocument"), "p.txt"));
		click(LocalTree.localTree, local(file));
		select("MyDocument");
		press(local, "Upload");
		waitFor(remoteFile("MyDocument", "one.bin"), Files.readAllBytes(file.toPath()));
		waitForNode(docs, "one.bin");

		// A new length gives new contents too, since write seeds its Random with the length.
		byte[] second = write(file, 260000);
		press(local, "Upload");
		TestSupport.answer("Yes");
		waitFor(remoteFile("MyDocument", "one.bin"), second);

		byte[] third = write(file, 270000);
		remoteFile("MyDocument", "one.bin").delete();
		// The .$ehome holds the first 102400 of the 270000 bytes, so the resumed upload must send
		// the other 167600.
		Files.write(remoteFile("MyDocument", "one.bin.$ehome").toPath(), Arrays.copyOf(third, 102400));
		select("MyDocument");
		press(remote, "Refresh");
		waitForNode(docs, "one.bin.$ehome");
		press(local, "Upload");
		TestSupport.answer("Yes");
		waitFor(remoteFile("MyDocument", "one.bin"), third);
		assertFalse(remoteFile("MyDocument", "one.bin.$ehome").exists());
	}

	// 两个选中的文件一起上传；文件夹连同子文件夹一起上传(后一个文件等前一个传完)
	@Test
	public void uploadFilesAndFolder() throws Exception {
		click(LocalTree.localTree, local(new File(up, "s 1&#.txt")));
		// Ctrl-click adds s2.txt to the selection, so both files go up in one upload.
		click(LocalTree.localTree, local(new File(up, "s2.txt")), InputEvent.CTRL_DOWN_MASK);
		select("MyMusic");
		press(local, "Upload");
		waitFor(remoteFile("MyMusic", "s 1&#.txt"), Files.readAllBytes(new File(up, "s 1&#.txt").toPath()));
		waitFor(remoteFile("MyMusic", "s2.txt"), Files.readAllBytes(new File(up, "s2.txt").toPath()));
		waitForNode(remote(user.User, Helper.get("MyMusic")), "s2.txt");

		click(LocalTree.localTree, local(new File(up, "tree")));
		select("MyMusic");
		press(local, "Upload");
		File tree = remoteFile("MyMusic", "tree");
		waitFor(new File(tree, "t" + File.separator + "t.bin"), Files.readAllBytes(new File(up, "tree" + File.separator + "t" + File.separator + "t.bin").toPath()));
		waitFor(new File(tree, "sub" + File.separator + "u 1&#.txt"), Files.readAllBytes(new File(up, "tree" + File.separator + "sub" + File.separator + "u 1&#.txt").toPath()));
	}

	// 比可用容量大的文件不上传
	@Test
	public void capacityRefusal() throws Exception {
		click(LocalTree.localTree, local(new File(up, "huge.bin")));
		select("MyPicture");
		press(local, "Upload");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("CapacityError")));
		// Gives a refused upload time to write anything, then requires MyPicture on disk to be
		// empty.
		Thread.sleep(300);
		assertEquals(0, remoteFile("MyPicture", "").list().length);

		// 服务器没收下的一块(那里是同名的文件夹)中断上传并告知，不改名；取消后才能再上传
		File blocked = remoteFile("MyPicture", "s2.txt.$ehome");
		// A directory with the .$ehome name stops the server from taking the upload's blocks.
		blocked.mkdirs();
		click(LocalTree.localTree, local(new File(up, "s2.txt")));
		select("MyPicture");
		press(local, "Upload");
		assertTrue(TestSupport.answer("OK").contains("上传中断"));
		// Clicks the local tree's Cancel button on the event thread; the Yes confirms it.
		later(TestSupport.find(local, Helper.get("Cancel")));
		TestSupport.answer("Yes");
		assertTrue(blocked.isDirectory());
		assertFalse(remoteFile("MyPicture", "s2.txt").exists());
	}

	// 下载到选中的本地文件夹；已有的.$ehome确认后从其长度处续传
	@Test
	public void downloadAndResume() throws Exception {
		byte[] dl = write(remoteFile("MyWeb", "dl #1&.bin"), 200000), dl2 = write(remoteFile("MyWeb", "dl2.bin"), 150000);
		// A 60000-byte prefix of dl2 in the download folder acts as the partial download, so
		// resuming must fetch the last 90000 bytes.
		Files.write(new File(down, "dl2.bin.$ehome").toPath(), Arrays.copyOf(dl2, 60000));
		select("MyWeb");
		press(remote, "Refresh");
		sync();
		popupOnFile(LocalTree.localTree, local(new File(down, "dl2.bin.$ehome")));
		click(LocalTree.localTree, local(down));
		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyWeb"), "dl #1&.bin"));
		press(remote, "Download");
		waitFor(new File(down, "dl #1&.bin"), dl);
		// The local tree must also show the new file under the download folder.
		waitForNode(local(down), "dl #1&.bin");

		click(RemoteTree.remoteTree, remote(user.User, Helper.get("MyWeb"), "dl2.bin"));
		press(remote, "Download");
		TestSupport.answer("Yes");
		waitFor(new File(down, "dl2.bin"), dl2);
		assertFalse(new File(down, "dl2.bin.$ehome").exists());
	}
}
