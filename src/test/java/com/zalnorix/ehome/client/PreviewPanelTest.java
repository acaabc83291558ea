/*
 * Checks that the panel paints a loaded image and drops it again. A solid red PNG is written to a
 * temporary folder. The panel is laid out at 120 by 160 and painted off-screen, and its centre
 * pixel is compared with pure red before loading, after loading and after a missing file.
 */
package com.zalnorix.ehome.client;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreviewPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Paints the panel into a 120 by 160 RGB image and returns the pixel at (60, 80) with the
	 * alpha byte masked off, so it compares directly with 0xff0000.
	 */
	static int centre(PreviewPanel panel) {
		BufferedImage shot = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = shot.createGraphics();
		panel.paint(g);
		g.dispose();
		return shot.getRGB(60, 80) & 0xffffff;
	}

	@Test
	public void configureShowsTheImage() throws Exception {
		BufferedImage red = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 30, 20);
		g.dispose();
		File png = new File(tmp.getRoot(), "red.png");
		ImageIO.write(red, "png", png);

		PreviewPanel panel = new PreviewPanel();
		panel.setSize(120, 160);
		panel.doLayout();
		assertNotEquals(0xff0000, centre(panel));
		panel.configure(png);
		assertEquals(0xff0000, centre(panel));
		panel.configure(new File(tmp.getRoot(), "none.png"));
		assertNotEquals(0xff0000, centre(panel));
	}
}
