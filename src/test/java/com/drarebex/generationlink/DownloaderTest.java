/*
 * Unit tests for Downloader under Robolectric, with a fresh Downloader and Activity for each test.
 * Helpers grant storage permission, reach the shadow DownloadManager, search the debug logs under
 * the "Unity" tag and check the last permission prompt. complete simulates a finished download by
 * setting a shadow status, broadcasting completion and draining the main looper. Together the
 * tests cover logging, permission prompts, the details of an enqueued request, rejected downloads
 * and which completions produce a toast.
 */
package com.drarebex.generationlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String FOLDER = "tmp/generationlinkTest"; // Robolectric makes it from the host's root
    private static final String URL = "https://example.com/data.bin";

    private final Downloader downloader = new Downloader();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The grant applies to the whole application, so any activity in the same test also counts as
     * granted.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /**
     * Matches only DEBUG entries whose text is exactly equal to the message.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.type == Log.DEBUG && l.msg.equals(message));
    }

    /**
     * Expects a single prompt for WRITE_EXTERNAL_STORAGE with request code 1.
     */
    private static void assertAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
    }

    @Test
    public void logMesseageLogsDebugUnderUnity() {
        downloader.LogMesseage("hello");
        assertTrue(logged("hello"));
    }

    @Test
    public void requestPermissionAsksOnlyWhileMissing() {
        downloader.requestPermissionToAccessMultimedia(activity, activity);
        assertAsked(activity);
        // A new activity has no recorded prompt, so a null result proves the second call did not
        // ask.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        grant();
        downloader.requestPermissionToAccessMultimedia(granted, granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    @Config(sdk = 28)
    public void downloadEnqueuesIntoFolder() {
        grant();
        downloader.downloadFileByURL(URL, activity, activity, FOLDER, "data.bin");
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(downloader.downloadID));
        assertEquals(URL, request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/" + FOLDER + "/data.bin"));
        assertEquals("MyFileFromInternet", request.getTitle());
        assertEquals("Downloading", request.getDescription());
        // The folder must already exist as a directory, so downloadFileByURL creates it under
        // external storage itself.
        assertTrue(new File(Environment.getExternalStorageDirectory(), FOLDER).isDirectory());
        assertEquals("Started download. ID = " + downloader.downloadID, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(sdk = 28)
    public void downloadWithoutPermissionOrHttpUrlEnqueuesNothing() {
        // Without permission the call only prompts. The zero request count at the end covers this
        // call as well as the ftp one.
        downloader.downloadFileByURL(URL, activity, activity, FOLDER, "data.bin");
        assertAsked(activity);
        grant();
        // Even with permission, a non-http scheme is rejected with a logged message instead of
        // being enqueued.
        downloader.downloadFileByURL("ftp://example.com/data.bin", activity, activity, FOLDER, "data.bin");
        assertTrue(logged("Something went wrong with downloading"));
        assertEquals(0, downloads().getRequestCount());
    }

    /**
     * The id must belong to an enqueued request, because its shadow status is what the receiver
     * reads.
     */
    private void complete(long id, int status) {
        shadowOf(downloads().getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(sdk = 28)
    public void receiverToastsOutcomeOfLatestDownloadOnly() {
        grant();
        downloader.registerBroadcastReceiver(activity);
        downloader.downloadFileByURL(URL, activity, activity, FOLDER, "first.bin");
        // Kept before the second call, which overwrites downloadID.
        long first = downloader.downloadID;
        downloader.downloadFileByURL(URL, activity, activity, FOLDER, "second.bin");
        int toasts = ShadowToast.shownToastCount();
        // The receiver ignores ids other than the latest downloadID, so completing the first
        // download adds no toast.
        complete(first, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The same id is completed twice. The status alone selects the message: STATUS_FAILED
        // gives "Download failed" and STATUS_SUCCESSFUL gives "Download complete".
        complete(downloader.downloadID, DownloadManager.STATUS_FAILED);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        complete(downloader.downloadID, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }
}
