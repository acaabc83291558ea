/*
 * Shows an image preview in a 120-pixel-wide etched panel; configure passes the chosen file to the
 * ImagePreviewer in the centre.
 */
package com.zalnorix.ehome.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreviewPanel extends JPanel {
  private ImagePreviewer previewer = new ImagePreviewer();

  public PreviewPanel() {
    JLabel label = new JLabel("\u56fe\u7247\u9884\u89c8", JLabel.CENTER);

    // A preferred height of 0 leaves the height to the enclosing layout.
    setPreferredSize(new Dimension(120, 0));
    setBorder(BorderFactory.createEtchedBorder());
    setLayout(new BorderLayout());

    label.setBorder(BorderFactory.createEtchedBorder());

    add(previewer, BorderLayout.CENTER);
  }

  public void configure(java.io.File file) {
    previewer.configure(file);
  }
}
