/*
 * Checks the server for a newer client jar and, if there is one, writes it over the local copy
 * while a modal, undecorated dialog shows the progress. A worker thread started by the constructor
 * does the check and the download. It passes text and a percentage to the Swing event thread
 * through shared fields and a queued Runnable. The button starts hidden and the worker reveals it
 * at every end state; its label decides whether a click closes the dialog or calls the parent's
 * logoff. If the download fails, the worker copies the backed-up jar back before it reports the
 * error.
 */
package com.zalnorix.ehome.client;

import com.zalnorix.ehome.swing.XLPanel;
import com.zalnorix.ehome.util.MiscTool;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class UpgradeDialog extends JDialog implements ActionListener {

    private MainFrameApp parent;

    JLabel msgLabel = new JLabel();

    /**
     * The range is 0 to 100, which matches the percentage UpgradeThread computes from bytes
     * received.
     */
    JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);

    /**
     * The label is also the state that actionPerformed reads, and the worker relabels it after a
     * successful download.
     */
    private JButton okButton = new JButton("确定");

    public UpgradeDialog(MainFrameApp parent) {
        // Passing true makes the dialog modal to the parent frame.
        super(parent, true);

        this.parent = parent;
        setSize(300, 100);
        setUndecorated(true);
        getContentPane().add(new UpgradePanel(this), BorderLayout.CENTER);

        // The worker starts inside the constructor, so the check begins as soon as the dialog is
        // built.
        new UpgradeThread(this).start();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // The choice goes by label text: the initial label closes the dialog, the label set
            // after a successful download calls parent.logoff(), and any other label does nothing.
            if (okButton.getText().equals("确定")) {
                this.dispose();
            }
            else if (okButton.getText().equals("重启客户端")) {
                parent.logoff();
            }
        }
    }

    static class UpgradePanel extends XLPanel {

        private final UpgradeDialog dialog;

        public UpgradePanel(UpgradeDialog dialog) {

            this.dialog = dialog;
            setBorder(BorderFactory.createEtchedBorder());
            int row = 0;
            // row++ puts the label, the progress bar and the button panel in rows 0, 1 and 2.
            add(dialog.msgLabel, 0, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 500);

            // The bar and the button start hidden, and UpgradeThread shows them when it reaches
            // the download or an end state.
            dialog.progressBar.setVisible(false);
            dialog.progressBar.setStringPainted(true);
            add(dialog.progressBar, 0, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 500);

            JPanel buttonPanel = new JPanel();
            buttonPanel.add(dialog.okButton);
            dialog.okButton.setVisible(false);
            // The dialog itself listens, so clicks are handled by UpgradeDialog.actionPerformed.
            dialog.okButton.addActionListener(dialog);
            add(buttonPanel, 0, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0, 500);
        }
    }

    static class UpgradeThread extends Thread {

        Runnable readProgress;

        Runnable updateView;

        int value;

        int currentValue;

        long length = 0;

        long downloadedBytes = 0;

        /**
         * msg and value are written on the worker thread and read by updateView on the event
         * thread.
         */
        String msg = "";

        final UpgradeDialog dialog;

        public UpgradeThread(UpgradeDialog dialog) {

            this.dialog = dialog;

            readProgress = new Runnable() {
                public void run() {
                    currentValue = dialog.progressBar.getValue();
                }
            };

            // updateView reads msg and value when it runs, not when it is queued.
            updateView = new Runnable() {
                public void run() {
                    dialog.msgLabel.setText(msg);
                    dialog.progressBar.setValue(value);
                }
            };
        }

        public void run() {
            try {
                File homeDir = new File(System.getProperty("java.home"));
                // The jar is looked for in the parent of the running JRE directory. If it is
                // missing, the worker reports no new version without contacting the server.
                File baseDir = homeDir.getParentFile();
                File upgradeFile = new File(baseDir, "EHome.jar");
                if (upgradeFile.exists()) {

                    msg = "正在检查是否有版本...";
                    // Each invokeLater is followed by a sleep, which gives the event thread a
                    // chance to show this text before msg is reassigned.
                    SwingUtilities.invokeLater(updateView);
                    sleep(1000);

                    // 先询问服务器是否有新版本
                    long localClientLMT = upgradeFile.lastModified();
                    // The jar's last-modified time goes to the server as a query parameter,
                    // resolved against Helper.getCodeBase(), and the answer comes back in response
                    // headers.
                    URL url = new URL(Helper.getCodeBase(), "/ehome/servlet/UpgradeServlet?localClientLMT=" + localClientLMT);
                    URLConnection connection = url.openConnection();
                    // The Boolean(String) constructor is true only for "true", ignoring case, so a
                    // missing header or any other value means there is no update.
                    Boolean hasNewVersion = new Boolean(connection.getHeaderField("hasNewVersion"));

                    if (hasNewVersion.booleanValue()) {

                        msg = "发现新版本，准备中...";
                        SwingUtilities.invokeLater(updateView);
                        sleep(10);

                        msg = "正在备份旧版本...";
                        SwingUtilities.invokeLater(updateView);
                        sleep(10);

                        // 先备份现有客户端
                        File backupDir = new File(baseDir, "upgrade_bak");
                        if (!backupDir.exists()) {
                            backupDir.mkdir();
                        }
                        // The current jar and upgrade_bak are passed to MiscTool.copyDir, and the
                        // restore in the catch below reads upgrade_bak/EHome.jar.
                        MiscTool.copyDir(upgradeFile, backupDir);

                        dialog.progressBar.setVisible(true);

                        msg = "发现新版本，正在下载...";
                        SwingUtilities.invokeLater(updateView);
                        sleep(10);

                        // A missing or non-numeric header makes new Long throw
                        // NumberFormatException, which reaches the outer catch. A length of zero
                        // or less ends here with a failure message, before the jar is opened.
                        length = new Long(connection.getHeaderField("length")).longValue();
                        if (length <= 0) {
                            dialog.okButton.setVisible(true);
                            dialog.progressBar.setVisible(false);

                            msg = "升级失败，请稍候再试！";
                            SwingUtilities.invokeLater(updateView);
                            sleep(10);

                            return;
                        }
                        InputStream in = connection.getInputStream();
                        // The jar is opened for writing only after the length check, so the early
                        // failures above leave it untouched.
                        RandomAccessFile out = new RandomAccessFile(upgradeFile, "rw");
                        // 清空旧内容，避免新文件较短时残留旧数据
                        out.setLength(0);
                        int len = 0;
                        int fetchSize = 1024 * 100;
                        byte[] buffer = new byte[fetchSize];

                        try {
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                                downloadedBytes += len;
                                // The multiplication is done in long before the int cast. For
                                // example, a length of 2,048,000 after five full reads of 102,400
                                // bytes gives 512,000 * 100 / 2,048,000 = 25.
                                value = (int) (downloadedBytes * 100 / length);

                                SwingUtilities.invokeLater(updateView);
                                sleep(10);
                            }
                            // 连接中途断开时read可能只返回-1，不足length字节同样是下载失败
                            if (downloadedBytes < length) {
                                throw new IOException("下载中断");
                            }
                        }
                        catch (Exception e) {
                            // 下载失败，从备份恢复原来的客户端
                            out.close();
                            in.close();
                            MiscTool.copyDir(new File(backupDir, upgradeFile.getName()), baseDir);
                            // The rethrown exception goes to the outer catch, which shows its
                            // message.
                            throw e;
                        }
                        out.close();
                        in.close();

                        dialog.okButton.setVisible(true);
                        // The new label switches actionPerformed to the logoff branch.
                        dialog.okButton.setText("重启客户端");
                        dialog.progressBar.setVisible(false);

                        msg = "升级成功，重启星河-云端存储才会生效！";
                        SwingUtilities.invokeLater(updateView);
                        sleep(10);
                    }
                    else {
                        dialog.okButton.setVisible(true);

                        msg = "没有发现新版本！";
                        SwingUtilities.invokeLater(updateView);
                        sleep(10);
                    }
                }
                else {
                    dialog.okButton.setVisible(true);

                    msg = "没有发现新版本！";
                    SwingUtilities.invokeLater(updateView);
                    sleep(10);
                }

            }
            catch (Exception e) {
                // Every failure ends here, including an interrupted download. The button is shown
                // so the dialog can still be dismissed.
                dialog.okButton.setVisible(true);
                JOptionPane.showMessageDialog(dialog, "错误：" + e.getMessage());
            }
        }
    }
}
