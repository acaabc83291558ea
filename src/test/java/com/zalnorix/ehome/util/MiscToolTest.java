/*
 * Checks MiscTool's folder helpers on two kinds of tree built to the same shape: a real folder
 * under a temporary directory, which is copied, measured and deleted on disk, and an in-memory
 * DefaultMutableTreeNode tree of RemoteTreeNodeSchema nodes. Both forms must give the same size,
 * file count and folder count.
 */
package com.zalnorix.ehome.util;

import static org.junit.Assert.*;

import com.zalnorix.ehome.schema.RemoteTreeNodeSchema;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyCountAndDeleteFolderTree() throws Exception {
		File tree = new File(tmp.getRoot(), "tree");
		ZipUtilTest.write(new File(tree, "a.txt"), "12345");
		ZipUtilTest.write(new File(tree, "sub/b.txt"), "123");
		new File(tree, "sub/empty").mkdirs();

		File dest = new File(tmp.getRoot(), "dest/more");
		// copyDir puts the source folder itself inside dest, so the copy lands at dest/more/tree;
		// dest/more does not exist beforehand, so copyDir has to create it.
		MiscTool.copyDir(tree, dest);
		File copy = new File(dest, "tree");
		assertEquals("123", new String(java.nio.file.Files.readAllBytes(new File(copy, "sub/b.txt").toPath())));
		// 8 is 5 bytes from a.txt plus 3 from b.txt; the folder count of 3 is tree, sub and
		// sub/empty, so the root folder counts itself.
		assertEquals(8, MiscTool.getFolderSize(copy));
		assertEquals(2, MiscTool.getFileCount(copy));
		assertEquals(3, MiscTool.getFolderCount(copy));

		// A single file given as the source is also placed inside the target, giving single/a.txt.
		MiscTool.copyDir(new File(tree, "a.txt"), new File(tmp.getRoot(), "single"));
		assertTrue(new File(tmp.getRoot(), "single/a.txt").isFile());

		assertTrue(MiscTool.delete(copy));
		assertFalse(copy.exists());
		// Deleting the copy must leave the source tree untouched.
		assertTrue(new File(tree, "sub/b.txt").exists());
	}

	/**
	 * A size below zero makes a folder node with size 0; zero or more makes a file of that size.
	 */
	static DefaultMutableTreeNode node(DefaultMutableTreeNode parent, String name, long size) {
		RemoteTreeNodeSchema schema = new RemoteTreeNodeSchema(name);
		schema.setFile(size >= 0);
		schema.setDirectory(size < 0);
		schema.setSize(Math.max(size, 0));
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(schema);
		if (parent != null) {
			parent.add(node);
		}
		return node;
	}

	@Test
	public void countRemoteTree() {
		DefaultMutableTreeNode root = node(null, "root", -1);
		node(root, "a", 5);
		DefaultMutableTreeNode sub = node(root, "sub", -1);
		node(sub, "b", 3);
		node(sub, "empty", -1);
		// Same shape as the disk test: 5 + 3 = 8 bytes, two files, three folders counting the
		// root.
		assertEquals(8, MiscTool.getFolderSize(root));
		assertEquals(2, MiscTool.getFileCount(root));
		assertEquals(3, MiscTool.getFolderCount(root));
	}
}
