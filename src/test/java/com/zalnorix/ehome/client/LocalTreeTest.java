/*
 * Exercises the local file tree on real files under home. Setup writes files under nf, cp, del and
 * img before the tree first expands; each test selects nodes with click, runs actions with press,
 * and checks both the disk and the node's children. The arrays returned by write let waitFor
 * compare a file's content after copy, move, rename or delete. The tests use separate folders, so
 * none depends on another's files.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import com.zalnorix.ehome.TestSupport;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

// 本地树的工作：展开、新建文件夹、重命名、剪切/复制/粘贴、删除到回收站、属性、浏览图片、锁定
public class LocalTreeTest extends TreeTestBase {
	/**
	 * Contents of a.txt, x.txt, y.txt and z.txt as returned by write, kept so waitFor can check
	 * the file that turns up after each action.
	 */
	static byte[] a, x, y, z;

	// 文件在本地树第一次展开之前就在
	@BeforeClass
	public static void files() throws Exception {
		// write is called with 10, 20, 30 and 40 for the four files.
		a = write(new File(home, "nf" + File.separator + "a.txt"), 10);
		x = write(new File(home, "cp" + File.separator + "x.txt"), 20);
		y = write(new File(home, "cp" + File.separator + "y.txt"), 30);
		new File(home, "cp" + File.separator + "dest").mkdirs();
		z = write(new File(home, "del" + File.separator + "z.txt"), 40);
		new File(home, "img").mkdirs();
		// An 8×8 RGB image written as GIF through ImageIO, for the properties dialog and the image
		// browser.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", new File(home, "img" + File.separator + "p.gif"));
	}

	/**
	 * All tests act on this one static tree.
	 */
	static JTree tree() {
		return LocalTree.localTree;
	}

	// 展开的文件夹显示短名字；同名的新文件夹和重命名被拒绝；重命名后父文件夹显示新名字
	@Test
	public void newFolderAndRename() throws Exception {
		File dir = new File(home, "nf");
		click(tree(), local(dir));
		press(local, "NewFolder");
		TestSupport.answer("OK", "b");
		TreePath b = local(new File(dir, "b"));
		// children returns each name followed by a space; here the new folder b comes before
		// a.txt.
		assertEquals("b a.txt ", children(b.getParentPath().getLastPathComponent()));
		press(local, "NewFolder");
		// A new folder named like the existing file a.txt brings up DuplicateError, and Cancel
		// then leaves the dialog.
		TestSupport.answer("OK", "a.txt");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("DuplicateError")));
		TestSupport.answer("Cancel");

		popupOnFile(tree(), local(new File(dir, "a.txt")));
		click(tree(), b);
		press(local, "Rename");
		// Renaming b to a.txt is refused, and the same dialog then renames it to c.
		TestSupport.answer("OK", "a.txt");
		assertTrue(TestSupport.answer("OK").contains(Helper.get("DuplicateError")));
		TestSupport.answer("OK", "c");
		sync();
		assertTrue(new File(dir, "c").isDirectory());
		assertFalse(new File(dir, "b").exists());
		// a.txt keeps its content through the rename.
		waitFor(new File(dir, "a.txt"), a);
		// b's parent path still reaches the nf node, which now lists c instead of b.
		assertEquals("c a.txt ", children(b.getParentPath().getLastPathComponent()));
	}

	// 复制留下原件，剪切移走原件；目标文件夹显示粘贴进来的文件
	@Test
	public void cutCopyPaste() throws Exception {
		File dir = new File(home, "cp"), dest = new File(dir, "dest");
		click(tree(), local(new File(dir, "x.txt")));
		press(local, "Copy");
		click(tree(), local(dest));
		press(local, "Paste");
		waitFor(new File(dest, "x.txt"), x);
		click(tree(), local(new File(dir, "y.txt")));
		press(local, "Cut");
		click(tree(), local(dest));
		press(local, "Paste");
		waitFor(new File(dest, "y.txt"), y);
		assertFalse(new File(dir, "y.txt").exists());
		waitFor(new File(dir, "x.txt"), x);
		// The pasted files are sorted because their order in dest is not checked.
		assertEquals("x.txt y.txt ", sorted(local(new File(dest, "x.txt")).getParentPath()));
	}

	/**
	 * Splits children's output, sorts it and rejoins it with a trailing space so it matches that
	 * format; for example "y.txt x.txt " becomes "x.txt y.txt ". split drops the empty string
	 * after the trailing space.
	 */
	static String sorted(TreePath path) {
		String[] names = children(path.getLastPathComponent()).split(" ");
		java.util.Arrays.sort(names);
		return String.join(" ", names) + " ";
	}

	// 删除前先复制到~/.EHome的回收站
	@Test
	public void deleteIntoRecycler() throws Exception {
		File file = new File(home, "del" + File.separator + "z.txt");
		click(tree(), local(file));
		press(local, "Delete");
		TestSupport.answer("Yes");
		// The recycler is a folder under home/.EHome named by Helper.get("Recycler"); the copy
		// there must hold z's bytes before the original's absence is checked.
		waitFor(new File(home, ".EHome" + File.separator + Helper.get("Recycler") + File.separator + "z.txt"), z);
		assertFalse(file.exists());
	}

	// 文件的属性对话框；文件夹中的图片在图片浏览对话框中显示
	@Test
	public void propertiesAndImages() throws Exception {
		File gif = new File(home, "img" + File.separator + "p.gif");
		click(tree(), local(gif));
		press(local, "Property");
		// The dialog title is the file name, a space, then the Property label.
		assertEquals("p.gif " + Helper.get("Property"), ((java.awt.Dialog) showing(PropertyDialog.class)).getTitle());
		TestSupport.answer(Helper.get("OK"));

		click(tree(), local(gif.getParentFile()));
		press(local, "BrowseImages");
		java.awt.Window viewer = showing(ImageViewerDialog.class);
		// Waits up to about ten seconds for the viewer to show a button named by the gif's full
		// path.
		for (int i = 0; i < 100 && button(viewer, gif.toString()) == null; i++)
			Thread.sleep(100);
		assertNotNull(button(viewer, gif.toString()));
		// The viewer is disposed directly because no button closes it here.
		viewer.dispose();
	}

	// JWS版：弹出菜单的锁定项打开SecurityDialog，错误的密码被拒绝，会话的密码解锁
	@Test
	public void lock() throws Exception {
		// 收起再展开我的电脑清除了选中，之后的右键照样弹出菜单
		TreePath homePath = local(home);
		// Collapsing and expanding run on the event thread through onEdt.
		final TreePath myComputer = path(tree(), new String[] { Helper.get("MyComputer") });
		TestSupport.onEdt(new Runnable() {
			public void run() {
				tree().collapsePath(myComputer);
				tree().expandPath(myComputer);
			}
		});
		choose(popup(tree(), homePath), "Lock");
		java.awt.Window dialog = showing(SecurityDialog.class);
		// The wrong password is sent from its own thread so this thread can read the error message
		// with the next answer.
		new Thread() {
			public void run() {
				try {
					TestSupport.answer(Helper.get("OK"), "wrong");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// The error message is closed with OK.
		assertTrue(TestSupport.answer("OK").contains(Helper.get("SecurityDialogPasswordError")));
		Thread.sleep(300);
		// After a short pause the lock dialog must still be open after the wrong password.
		assertTrue(dialog.isShowing());
		TestSupport.answer(Helper.get("OK"), "pw");
		// Polls up to 50 times, 100 ms apart, for the dialog to close after the right password.
		for (int i = 0; i < 50 && dialog.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(dialog.isShowing());
	}
}
