/*
 * Holds at most one image loaded from a file and paints it scaled to fit inside the component,
 * keeping its proportions and centred.
 */
package com.zalnorix.ehome.client;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

// 把图片按比例缩放到自身区域内显示
public class ImagePreviewer extends JComponent {

	private Image image;

	public void configure(File file) {
		image = null;
		if (file != null && file.isFile()) {
			ImageIcon icon = new ImageIcon(file.getPath());
			// A width of zero or less means the file did not load as an image, so image stays null
			// and paintComponent draws nothing.
			if (icon.getIconWidth() > 0) {
				image = icon.getImage();
			}
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) {
			return;
		}
		int w = image.getWidth(this), h = image.getHeight(this);
		// The smaller ratio makes both sides fit, and small images are enlarged too; e.g. a
		// 400x200 image in a 100x100 area gets min(0.25, 0.5) = 0.25 and is drawn 100x50 at (0,
		// 25).
		double scale = Math.min(1.0 * getWidth() / w, 1.0 * getHeight() / h);
		int sw = (int) (w * scale), sh = (int) (h * scale);
		g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, this);
	}
}
