/*
 * Wraps Google Drive calls in Play services Tasks that run on one background thread. Single-file
 * create, folder create, upload, delete and download calls each return a Task for the caller to
 * observe. Restore works through a chain instead: getFilesInAppDataFolder lists the app-data
 * space, records the file count, and startFileDownload downloads one file at a time, reporting
 * progress to JS after each success. After the last file, timeline reading begins on a new thread.
 * An empty listing or a failed download ends the restore with a null result.
 */
package com.brabenia;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DriveServiceHelper {
    public static final String TAG = DriveServiceHelper.class.getName() ;
    /**
     * A single thread runs all submitted Drive calls one at a time, in submission order. Listeners
     * attached without an executor run on the main thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;
    /**
     * Holds the file count from the start of a restore and serves as the fixed denominator for
     * progress while the list shrinks.
     */
    private double totalFiles = 0 ;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    public Task<GFileHolder> createFile(String parentDrvId, String name) {
        return Tasks.call(mExecutor, new Callable<GFileHolder>() {
            @Override
            public GFileHolder call() throws Exception {
                GFileHolder gfileHolder = new GFileHolder();
                // With no parent id, the file is created under "root".
                List<String> parents = parentDrvId == null ? Collections.singletonList("root") : Collections.singletonList(parentDrvId);
                File metadata = new File().setParents(parents).setMimeType("text/plain").setName(name);
                File googleFile = mDriveService.files().create(metadata).execute();
                if (googleFile == null)
                    throw new IOException("Null result when requesting file creation.");
                gfileHolder.setId(googleFile.getId());
                return gfileHolder;
            }
        });
    }

    public Task<GFileHolder> createFolder(String name, String parentDrvId) {
        return Tasks.call(mExecutor, new Callable<GFileHolder>() {
            @Override
            public GFileHolder call() throws Exception {
                GFileHolder gfileHolder = new GFileHolder();
                List<String> parents = parentDrvId == null ? Collections.singletonList("root") : Collections.singletonList(parentDrvId);
                File metadata = new File().setParents(parents).setMimeType("application/vnd.google-apps.folder").setName(name);
                File googleFile = mDriveService.files().create(metadata).execute();
                if (googleFile == null)
                    throw new IOException("Null result when requesting file creation.");
                gfileHolder.setId(googleFile.getId());
                return gfileHolder;
            }
        });
    }

    public Task<Void> downloadFile(Context context, File file) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Creates the backup directory if needed, then streams the Drive content to a file
                // with the Drive file's name. The finally block closes the stream even when the
                // download throws.
                String dirPath = Backup.getBackUpDirectoryPath(context);
                java.io.File dir = new java.io.File(dirPath);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                OutputStream outputStream = new FileOutputStream(dirPath + file.getName());
                try {
                    mDriveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                } finally {
                    outputStream.close();
                }
                return null;
            }
        });
    }

    /**
     * Recursive step of a restore. It downloads the head of the list, removes it on success, and
     * calls itself again with the shorter list. When the list is empty, restore continues with
     * Backup.readTimeline.
     */
    private void startFileDownload(final Context ctx, final List<File> fileList, final Backup.BackupResult backupResult) {
        int total = fileList.size();
        if(total == 0) {
            Log.v(TAG, "filelist is empty");
            // readTimeline runs on a new thread rather than the one this call came from.
            new Thread(() -> Backup.readTimeline(ctx, backupResult)).start();
            return;
        }
        // The next download starts only from the success listener, so files download one after
        // another and any failure stops the chain.
        downloadFile(ctx, fileList.get(0)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.v(TAG, "file download completed ");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "file download failure ", e);
                // The restore ends with a null result, and the remaining files are not downloaded.
                backupResult.onRestoreComplete(null);
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The value is computed before the head is removed and is halved. With 4 files,
                // the successes report 0, 12.5, 25 and 37.5, sent as their floor: 0, 12, 25, 37.
                double out = ((double)totalFiles - fileList.size()) / ((double)totalFiles * 2) * 100;
                try {
                    Utils.sendToJS("RESTORE_PROGRESS", new JSONObject()
                            .put("percent", Math.floor(out))
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileList.remove(0);
                startFileDownload(ctx, fileList, backupResult);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread and returns null when the request throws
     * IOException.
     */
    private FileList getFilesList() {
        FileList result = null ;
        try {
            // Lists the app's hidden appDataFolder space. Only this one page of at most 500
            // entries is used.
            result = mDriveService.files().list().setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, size, mimeType)")
                    .setPageSize(500).execute();
        } catch (IOException e) {
            Log.e(TAG, "getFilesInAppDataFolder ", e);
        }
        return result ;
    }

    public void getFilesInAppDataFolder(Context context, Backup.BackupResult backupResult) {
        FileList result = getFilesList();
        // A failed listing and an empty one are treated the same way: restore completes with null.
        if(result == null || result.getFiles().size() <= 0) {
            backupResult.onRestoreComplete(null);
            return;
        }
        List<File> fileList = result.getFiles();
        // Set before the chain starts, because the progress formula divides by it.
        totalFiles = fileList.size();
        startFileDownload(context, fileList, backupResult);
    }

    public Task<Void> deleteFolderFile(final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A null id completes the Task successfully without any request.
                if (fileId != null) {
                    mDriveService.files().delete(fileId).execute();
                }
                return null;
            }
        });
    }

    public Task<GFileHolder> uploadFile(final java.io.File localFile, final String mimeType, @Nullable final String folderId) {
        return Tasks.call(mExecutor, new Callable<GFileHolder>() {
            @Override
            public GFileHolder call() throws Exception {
                // With no folder id, the file goes into appDataFolder, the same space getFilesList
                // reads when restoring.
                List<String> root = folderId == null ? Collections.singletonList("appDataFolder") : Collections.singletonList( folderId );

                File metadata = new File()
                        .setParents(root)
                        .setMimeType(mimeType)
                        .setName(localFile.getName());

                FileContent fileContent = new FileContent(mimeType, localFile);

                File fileObj = mDriveService.files().create(metadata, fileContent).execute();
                GFileHolder gfileHolder = new GFileHolder();
                gfileHolder.setId(fileObj.getId());
                // When Drive returns no name, "tFile" is used so the holder's name is never null.
                gfileHolder.setName(fileObj.getName() == null ?"tFile" : fileObj.getName());
                return gfileHolder;
            }
        });
    }
}
