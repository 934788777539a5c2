// Stand-in for Realm Java's CompactOnLaunchCallback: asked with the file's sizes when its store is
// first opened.
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
