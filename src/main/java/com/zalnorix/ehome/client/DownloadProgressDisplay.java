/*
 * Copies a download thread's byte count, speed and progress value into the RemoteTree's progress
 * label, speed label and progress bar each time it is run.
 */
package com.zalnorix.ehome.client;

class DownloadProgressDisplay implements Runnable
{
    private final RemoteTree.DownloadThread thread;
    private final RemoteTree tree;

    DownloadProgressDisplay(RemoteTree.DownloadThread thread, RemoteTree tree)
    {
        this.thread = thread;
        this.tree = tree;
    }

    public void run()
    {
        // Byte figures go through Helper.getConvertedBytes before the localized prefix is
        // attached.
        tree.progressLabel.setText(
            Helper.get("DownloadLabel") + Helper.getConvertedBytes(thread.downloadedBytes));
        tree.downloadSpeedLabel.setText(Helper.get("SpeedLabel") +
                Helper.getConvertedBytes(thread.downloadSpeed) + "/" + Helper.get("Second"));
        tree.progressBar.setValue(thread.value);
    }
}
