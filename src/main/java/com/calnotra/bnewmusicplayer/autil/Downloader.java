package com.calnotra.bnewmusicplayer.autil;

/**
 * The FileDownload that the pages build: FileDownload itself shows the toasts and notifications, so the
 * callbacks have nothing to add.
 */
public class Downloader extends FileDownload {

    @Override
    public void onDownloadComplete(String path) {
    }

    @Override
    public void onDownloadError() {
    }

    @Override
    public void onDownloading(int total, int downloaded) {
    }

    @Override
    public void onFileDownloadStarted() {
    }
}
