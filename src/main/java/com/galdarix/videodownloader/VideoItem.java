package com.galdarix.videodownloader;

/**
 * A media file of the download folder: its path, name and last-modified time.
 */
public class VideoItem {
    private String path, name;
    private Long modified;

    public VideoItem(String path, String name, Long modified) {
        this.path = path;
        this.name = name;
        this.modified = modified;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Long getModified() {
        return modified;
    }
}
