/*
 * Downloads one song into the app's music folder and reports it through four abstract callbacks
 * and a status-bar notification. A subclass sets the URL and title, and optionally a context,
 * through the chaining setters and then calls download. If the target file already exists,
 * download skips the network. Otherwise FileDownloader's listener drives the progress
 * notification, the completion toast, the media scan and error cleanup. All of these share the
 * notification id returned by task.start().
 */
package com.calnotra.bnewmusicplayer.autil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.calnotra.bnewmusicplayer.E_MyApplication;
import com.calnotra.bnewmusicplayer.MainActivity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;

public abstract class FileDownload implements Serializable {

    /**
     * Fixed when the object is built, from getDownloadFolder.
     */
    private String downloadDir = getDownloadFolder();

    /**
     * Notification id; it starts at 1 and is replaced by the id that task.start() returns.
     */
    private int downloadId = 1;

    /**
     * Used only for toasts; notifications and the media scan use the application context.
     */
    private Context context;

    private String downloadUrl;

    private String title;


    /**
     * Matches runs of characters that are not letters, marks, digits or underscore; setTitle turns
     * each run into a single space.
     */
    private Pattern invalidCharacters = Pattern.compile("[^\\p{L}\\p{M}\\p{N}_]+");

    public void download() {

        checkParentIsExsit();
        String title = this.title;
        String path = this.downloadDir;

        // The target is folder/title.mp3; if setTitle was never called, the title is null and the
        // file name becomes "null.mp3".
        String finalPath = path + "/" + title + ".mp3";
        File temp = new File(finalPath);
        // An existing file counts as done: onDownloadComplete gets its path and no task is
        // created, so songs with the same cleaned title share one file.
        if (temp.exists()) {
            onDownloadComplete(finalPath);
            E_ToastUtils.commonToast(context, "You have already downloaded the song");
            return;
        }

        BaseDownloadTask baseDownloadTask = FileDownloader.getImpl().create(downloadUrl);
        BaseDownloadTask task = baseDownloadTask.setPath(finalPath);

        task.setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void started(BaseDownloadTask task) {
                onFileDownloadStarted();
                E_ToastUtils.commonToast(context, "Start Download");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Arguments go total first and then bytes so far, matching onDownloading(total,
                // downloaded).
                onDownloading(totalBytes, soFarBytes);
                NotificationCompat.Builder builder = getNotification(soFarBytes, totalBytes, false, "Downloading...");
                Notification nType = builder.build();
                // Reusing downloadId updates one notification instead of stacking new ones.
                getInitManager().notify(downloadId, nType);

            }

            @Override
            protected void completed(BaseDownloadTask task) {
                onDownloadComplete(finalPath);
                E_ToastUtils.commonToast(context, title + " Download Complete");
                // The ongoing progress notification is replaced under the same id by a non-ongoing
                // one; passing -1 as soFarBytes leaves out the percentage and the progress bar.
                getInitManager().cancel(downloadId);
                NotificationCompat.Builder builderProgress = getNotification(-1, 1, true, title + " Download Complete");
                getInitManager().notify(downloadId, builderProgress.build());
                //刷新相册

                try {
                    // Scanning as audio/mpeg makes the new file visible to media apps; any scanner
                    // exception is ignored.
                    MediaScannerConnection.scanFile(getContext(), new String[]{finalPath}, new String[]{"audio/mpeg"}, null);
                } catch (Exception e) {

                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                onDownloadError();
                // On error the progress notification is removed after the subclass is told through
                // onDownloadError.
                getInitManager().cancel(downloadId);
                E_ToastUtils.commonToast(context, "Download Error Please try again");
            }


            @Override
            protected void warn(BaseDownloadTask task) {
            }
        });

        // start() returns the task id, which later callbacks use as the notification id.
        downloadId = task.start();
    }

    private NotificationCompat.Builder getNotification(int soFarBytes, int totalBytes, boolean complete, String description) {
        Intent mainintent = new Intent(getContext(), MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, mainintent, 0);
        String CHANNEL_ID = "download";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID);
        builder.setOngoing(!complete);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(description);
        // Progress is shown only for a positive byte count. For example, 512 of 2048 bytes gives
        // (512/2048)*100 = 25, and the float division keeps the fraction until the final cast.
        if (soFarBytes > 0) {
            int percents = (int) (((float) soFarBytes / totalBytes) * 100);
            builder.setContentText(percents + "%");
            builder.setProgress(totalBytes, soFarBytes, false);
        }

        return builder;
    }

    NotificationManager getInitManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Context getContext() {
        return E_MyApplication.Companion.getMApplicationContext();
    }

    /**
     * The app's download folder in external storage, shared with E_DownloadTask and the downloads screen.
     */
    public static String getDownloadFolder() {
        return Environment.getExternalStorageDirectory() + "/ADownloadMusic1";
    }

    public void checkParentIsExsit() {
        File file = new File(downloadDir);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * A null context falls back to the application context, so the toasts always have a context.
     */
    public FileDownload setContext(Context context) {
        if (context == null) {
            this.context = E_MyApplication.Companion.getMApplicationContext();

        } else {
            this.context = context;

        }
        return this;
    }

    public FileDownload setTitle(String title) {
        // For example, "AC/DC - Live!" becomes "AC DC Live": "/" and " - " each collapse to one
        // space, and the trailing "!" becomes a space that trim removes. A null title throws.
        this.title = invalidCharacters.matcher(title).replaceAll(" ").trim();
        return this;
    }

    public FileDownload setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }


    public abstract void onDownloadComplete(String path);

    public abstract void onDownloadError();

    public abstract void onDownloading(int total, int downloaded);

    public abstract void onFileDownloadStarted();
}
