/*
 * Reads the RemoteTree progress bar's current value back into the download thread's currentValue
 * field when run, the reverse of what DownloadProgressDisplay copies.
 */
package com.zalnorix.ehome.client;

class DownloadProgressSync implements Runnable
{
    private final RemoteTree.DownloadThread thread;

    private final RemoteTree tree;

    DownloadProgressSync(RemoteTree.DownloadThread thread, RemoteTree tree)
    {
        this.thread = thread;
        this.tree = tree;
    }

    public void run()
    {
        thread.currentValue = tree.progressBar.getValue();
    }
}
