package com.zalnorix.ehome.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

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
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 3000; i++) {
			big.append(i);
		}
		for (int i = 0; i < names.length; i++) {
			write(new File(tree, names[i]), names[i] + big);
		}
		String zip = new File(tmp.getRoot(), "tree.zip").getPath();
		File out = tmp.newFolder("out");
		new ZipUtil().zip(new File[] { tree }, zip, null);
		new ZipUtil().UnZip(zip, out.getPath());

		File back = new File(out, "tree");
		assertEquals(3, MiscTool.getFileCount(back));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i] + big, new String(Files.readAllBytes(new File(back, names[i]).toPath()), "UTF-8"));
		}
	}
}
