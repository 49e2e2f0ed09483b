/*
 * Pairs a DownloadManager with the id returned for one enqueued request, so that later code
 * reaches that download through the same manager instance.
 */
package mx.zentarix.playmlite.android.models;

import android.app.DownloadManager;

/** A queued download: the manager that holds it and its reference (-1: no storage to write to). */
public class DownloadManagerFile {

    private DownloadManager downloadManager;
    private long downloadReference;

    public DownloadManagerFile(DownloadManager downloadManager, long downloadReference) {
        this.downloadManager = downloadManager;
        this.downloadReference = downloadReference;
    }

    public DownloadManager getDownloadManager() { return downloadManager; }

    public long getDownloadReference() { return downloadReference; }
}
