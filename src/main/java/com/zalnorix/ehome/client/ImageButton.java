/*
 * A JButton that shows an icon and also carries a URL string, set after construction, and a type
 * number fixed when it is built.
 */
package com.zalnorix.ehome.client;

import javax.swing.ImageIcon;
import javax.swing.JButton;

// 图片按钮，type为5时URL是本地文件路径，为1时是远程URL
public class ImageButton extends JButton {

	private String url;

	private int type;

	public ImageButton(ImageIcon icon, int type) {
		super(icon);
		this.type = type;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public int getType() {
		return type;
	}
}
