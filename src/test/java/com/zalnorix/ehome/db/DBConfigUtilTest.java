/*
 * Runs DBConfigUtil.main with System.out redirected into a buffer, restores the stream in finally
 * even if main throws, and expects only "localhost" printed.
 */
package com.zalnorix.ehome.db;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DBConfigUtilTest {
	@Test
	public void mainPrintsTheHost() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			DBConfigUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("localhost", buffer.toString().trim());
	}
}
