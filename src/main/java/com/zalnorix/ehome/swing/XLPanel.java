/*
 * A JPanel laid out by GridBagLayout, with an add method that builds the constraints from its
 * arguments.
 */
package com.zalnorix.ehome.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class XLPanel extends JPanel {

	public XLPanel() {
		setLayout(new GridBagLayout());
	}

	// 按网格位置添加组件，weightx和weighty为权重
	public void add(Component c, int gridx, int gridy, int gridwidth,
			int gridheight, int fill, int anchor, int weightx, int weighty) {
		// A new constraints object on each call; fields not set here, such as insets, keep their
		// defaults, and the int weights widen to doubles.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.fill = fill;
		gbc.anchor = anchor;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		add(c, gbc);
	}
}
