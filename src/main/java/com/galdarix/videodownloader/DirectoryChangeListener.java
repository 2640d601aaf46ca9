package com.galdarix.videodownloader;

/**
 * Told when a file of the listed folder has changed, so the list can be reloaded.
 */
public interface DirectoryChangeListener {
    void onDirectoryChanged();
}
