// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's servers): the registration
// token is made here and kept in the app's files; a new one is handed to the app's
// FirebaseMessagingService through onNewToken.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    /** One worker for every instance, so token requests and deletions run in the order made. */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final File tokenFile;

    private FirebaseMessaging(Context context) {
        this.context = context;
        tokenFile = new File(context.getFilesDir(), "fcm_token");
    }

    /** The default app's messaging: Firebase starts with the process, so its context is the app's. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        return Tasks.call(executor, () -> {
            if (tokenFile.exists()) {
                return new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
            }
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            Files.write(tokenFile.toPath(), token.getBytes(StandardCharsets.UTF_8));
            announce(token);
            return token;
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(executor, () -> {
            if (tokenFile.exists() && !tokenFile.delete()) {
                throw new IOException("cannot delete " + tokenFile);
            }
            return null;
        });
    }

    private void announce(String token) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0)) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
    }
}
