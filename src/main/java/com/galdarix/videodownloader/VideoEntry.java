package com.galdarix.videodownloader;

/**
 * A video found in a page: its address, the page title and the page address.
 */
public class VideoEntry {
    private String url, title, pageUrl;

    public VideoEntry(String url, String title, String pageUrl) {
        this.url = url;
        this.title = title;
        this.pageUrl = pageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
