// Stand-in for the Google Drive v3 service (a server that can't be had here): each signed-in
// account's drive is a local directory, files/drive/<account>/ in the app's files, holding every
// file's content under its id and its metadata beside it in <id>.json. The credential gives the
// context and the account; the transport and JSON factory are not used.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class Drive {
    private final java.io.File dir;

    private Drive(java.io.File dir) {
        this.dir = dir;
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        private final GoogleAccountCredential credential;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            // The real builder accepts any request initializer; here it must be a
            // GoogleAccountCredential, since the context and account name come from it, and any
            // other type fails with a ClassCastException.
            credential = (GoogleAccountCredential) initializer;
        }

        public Builder setApplicationName(String name) {
            return this;
        }

        public Drive build() {
            return new Drive(new java.io.File(credential.getContext().getFilesDir(),
                    "drive/" + credential.getSelectedAccountName()));
        }
    }

    public class Files {
        public Create create(com.google.api.services.drive.model.File metadata) {
            return new Create(metadata, null);
        }

        public Create create(com.google.api.services.drive.model.File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class Create {
            private final com.google.api.services.drive.model.File metadata;
            private final AbstractInputStreamContent content;

            Create(com.google.api.services.drive.model.File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot make " + dir);
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                try (OutputStream out = new FileOutputStream(new java.io.File(dir, id))) {
                    if (content != null) {
                        try (InputStream in = content.getInputStream()) {
                            copy(in, out);
                        }
                    }
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("name", metadata.getName());
                    json.put("mimeType", metadata.getMimeType());
                    json.put("parents", new JSONArray(metadata.getParents() != null
                            ? metadata.getParents() : java.util.Collections.singletonList("root")));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                java.nio.file.Files.write(new java.io.File(dir, id + ".json").toPath(),
                        json.toString().getBytes(StandardCharsets.UTF_8));
                return read(id);
            }
        }

        public class List {
            private String spaces = "drive";
            private int pageSize = 100;

            public List setSpaces(String spaces) {
                this.spaces = spaces;
                return this;
            }

            /** Every field is always given. */
            public List setFields(String fields) {
                return this;
            }

            public List setPageSize(Integer pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            /** The space "appDataFolder" holds the files under that parent; "drive" all others. */
            public com.google.api.services.drive.model.FileList execute() throws IOException {
                java.util.List<com.google.api.services.drive.model.File> files = new ArrayList<>();
                java.io.File[] entries = dir.listFiles((d, name) -> name.endsWith(".json"));
                if (entries != null) {
                    for (java.io.File entry : entries) {
                        com.google.api.services.drive.model.File file = read(entry.getName().replace(".json", ""));
                        boolean appData = file.getParents().contains("appDataFolder");
                        // Spaces are matched by substring, so "drive,appDataFolder", which the
                        // real service reads as both spaces, lists only app data files here; files
                        // past pageSize, in directory listing order, are dropped with no next page
                        // token, where the real list pages on.
                        if (appData == spaces.contains("appDataFolder") && files.size() < pageSize) {
                            files.add(file);
                        }
                    }
                }
                return new com.google.api.services.drive.model.FileList().setFiles(files);
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                read(fileId);
                try (InputStream in = java.nio.file.Files.newInputStream(new java.io.File(dir, fileId).toPath())) {
                    copy(in, out);
                }
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                read(fileId);
                // Only this one entry is removed; the real service also deletes a deleted folder's
                // descendants that the user owns.
                java.nio.file.Files.delete(new java.io.File(dir, fileId).toPath());
                java.nio.file.Files.delete(new java.io.File(dir, fileId + ".json").toPath());
                return null;
            }
        }
    }

    /** The metadata of one file; a missing id fails as the server's 404 would. */
    private com.google.api.services.drive.model.File read(String id) throws IOException {
        java.io.File meta = new java.io.File(dir, id + ".json");
        if (!meta.isFile()) {
            // The real client throws a GoogleJsonResponseException with status 404 here; this
            // plain IOException carries the code only in its message.
            throw new IOException("404 File not found: " + id);
        }
        try {
            JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(meta.toPath()),
                    StandardCharsets.UTF_8));
            java.util.List<String> parents = new ArrayList<>();
            JSONArray array = json.getJSONArray("parents");
            for (int i = 0; i < array.length(); i++) {
                parents.add(array.getString(i));
            }
            return new com.google.api.services.drive.model.File().setId(id).setName(json.optString("name", null))
                    .setMimeType(json.optString("mimeType", null)).setParents(parents);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
