// Stand-in for Play Core's InstallState (the app store): the status of an update install.
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;

    InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
