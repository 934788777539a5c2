// Stand-in for the Google Drive v3 API's scope names (a server that can't be had here).
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
}
