/*
 * Downloads a file from a URL into a folder under external storage through the system
 * DownloadManager and reports the outcome with toasts. downloadFileByURL checks the write-storage
 * permission, requests it and returns early if it is missing, then creates the folder and enqueues
 * the request, storing its ID in downloadID. registerBroadcastReceiver stores the context that
 * getDownloadStatus later uses, so it must run before a completion is handled. Only the most
 * recently enqueued download is tracked.
 */
package com.drarebex.generationlink;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class Downloader {
    private Context context;

    private String downloadFolderName = "myDownload3";
    /**
     * Overwritten by each enqueue, so completion broadcasts for any earlier download no longer
     * match and are ignored.
     */
    public long downloadID = 0;

    public void LogMesseage(String message){
        Log.d("Unity", message);
    }

    public void registerBroadcastReceiver(Context context){
        this.context = context;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The -1 fallback covers a broadcast without the extra, so it cannot match the
                // initial 0 or an enqueued ID.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadID) {
                    // Any status other than successful shows the failure toast, including the
                    // ERROR_UNKNOWN value returned when no row is found.
                    if (getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(context, "Download complete", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, filter);
    }

    private int getDownloadStatus(){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The query is filtered by a single ID, so only the first row is read; try-with-resources
        // closes the cursor on every path.
        try (Cursor cursor = dm.query(query)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        }
        // No matching download found
        return DownloadManager.ERROR_UNKNOWN;
    }

    public void requestPermissionToAccessMultimedia(Context context, Activity activity){


        if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED){
            Log.d("Unity", "Requesting permissions");
            // Request code 1; the user's answer goes to the activity's permission-result callback,
            // not back to this class.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    public void downloadFileByURL(String url, Context context, Activity activity, String folder, String filename) {
        this.downloadFolderName = folder;
        try {
            boolean granted = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            Log.d("Unity", "Permission to write on external storage: "+ granted);

            if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED){
                Log.d("Unity", "Requesting permissions");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                // Nothing is downloaded on this call; the caller has to call again once the
                // permission is granted.
                return;
            }

            // Creates the folder ahead of time; startDownloading resolves the same folder again
            // from downloadFolderName, which was set from folder above.
            File storageDir =
            new File (Environment.getExternalStorageDirectory() + "/" + folder);
            if(!storageDir.exists()){
                storageDir.mkdirs();
            }

            Log.d("Unity", "Target directory: "+ storageDir.getPath());

            // The notification title is always the fixed text passed here, whatever the filename.
            startDownloading(url, storageDir, context, "MyFileFromInternet", filename);

        }
        catch (Exception e){
            // Errors such as a malformed URL are only logged under the Unity tag; the caller gets
            // no signal.
            Log.d("Unity", "Something went wrong with downloading");
            // String.valueOf turns a null message into the text "null" before logging.
            Log.d("Unity", String.valueOf(e.getMessage()));
        }
    }

    private void startDownloading(String url, File storageDir, Context context, String name, String filename) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // The file lands at the public external storage root, then the folder, then the filename,
        // matching the directory created earlier.
        request.setDestinationInExternalPublicDir("/" + downloadFolderName, filename)
                .setTitle(name)
                .setDescription("Downloading")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // The returned ID is what the completion receiver compares against.
        downloadID = manager.enqueue(request);

        Toast.makeText(context, "Started download. ID = " + downloadID, Toast.LENGTH_LONG).show();
        Log.d("Unity", "Started download successfully " + downloadID);
    }
}
