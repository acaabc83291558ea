/*
 * Round-trips a folder through ZipUtil.zip and UnZip and compares every file's text, including one
 * with a non-ASCII name two levels deep. A second test unzips an archive built directly with
 * ZipOutputStream. The write helper creates missing parent folders and is shared with
 * MiscToolTest.
 */
package com.zalnorix.ehome.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void zipThenUnzipGivesTheTreeBack() throws Exception {
		File tree = new File(tmp.getRoot(), "tree");
		String[] names = { "a.txt", "sub/b.txt", "sub/deeper/图片.txt" };
		// Digits 0 to 2999 give 10 + 180 + 2700 + 8000 = 10,890 characters, so each file holds a
		// long body that differs only by its name prefix.
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 3000; i++) {
			big.append(i);
		}
		for (int i = 0; i < names.length; i++) {
			write(new File(tree, names[i]), names[i] + big);
		}
		String zip = new File(tmp.getRoot(), "tree.zip").getPath();
		File out = tmp.newFolder("out");
		// The folder itself is zipped, so the entries start with tree/ and unzipping restores
		// out/tree.
		new ZipUtil().zip(new File[] { tree }, zip, null);
		new ZipUtil().UnZip(zip, out.getPath());

		File back = new File(out, "tree");
		// Exactly three files must come back: unzip must add no extra files and lose none.
		assertEquals(3, MiscTool.getFileCount(back));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i] + big, new String(Files.readAllBytes(new File(back, names[i]).toPath()), "UTF-8"));
		}
	}

	// an archive made elsewhere lists its folders as entries of their own ("d/")
	@Test
	public void unzipMakesDirectoryEntries() throws Exception {
		File zip = new File(tmp.getRoot(), "dirs.zip");
		// The folder entries get no data; only d/f.txt has content.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("d/"));
		out.putNextEntry(new ZipEntry("d/f.txt"));
		out.write("text".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("empty/"));
		// Closing finishes the archive before UnZip reads it.
		out.close();
		File to = tmp.newFolder("to");
		new ZipUtil().UnZip(zip.getPath(), to.getPath());
		assertEquals("text", new String(Files.readAllBytes(new File(to, "d/f.txt").toPath()), "UTF-8"));
		// A folder entry with nothing under it must still become a directory.
		assertTrue(new File(to, "empty").isDirectory());
	}
}
