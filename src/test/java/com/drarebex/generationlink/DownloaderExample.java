/*
 * Runs one download end to end under Robolectric on API 28 and prints what happens along the way.
 * It registers the receiver, asks for storage write permission and then grants it, and enqueues a
 * download whose URL, folder and file name come from system properties with fallbacks. It then
 * marks the shadow request successful and broadcasts completion so the receiver can toast the
 * result.
 */
package com.drarebex.generationlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Stands in for the Unity game, its player Activity and, at the end, the device's download service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class DownloaderExample {
    /**
     * Number of toasts already printed, so printToast prints only when the shadow count has grown.
     * For example, after the enqueue the count is 1 and the toast prints once; if it is still 1 at
     * the end, nothing is printed again.
     */
    private int toasts;

    private void printToast() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Downloader downloader = new Downloader();
        downloader.LogMesseage("Downloader loaded");
        downloader.registerBroadcastReceiver(activity);
        downloader.requestPermissionToAccessMultimedia(activity, activity);
        // The grant comes after the request, as if the user had accepted the prompt, so
        // downloadFileByURL can go ahead.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloader.downloadFileByURL(System.getProperty("url", "https://example.com/index.html"), activity, activity,
                System.getProperty("folder", "myDownload3"), System.getProperty("file", "index.html"));
        printToast();

        // The request is null when nothing was enqueued (for example, with a non-http URL), and
        // then the completion step is skipped.
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class))
                .getRequest(downloader.downloadID);
        if (request != null) {
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloader.downloadID));
            // Draining the main looper delivers the broadcast to the receiver before the final
            // toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            printToast();
        }
    }
}
