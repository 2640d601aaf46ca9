package utils;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;

public class UrlHelper {
    static final String MOBILE_AGENT = "Mozilla/5.0 (Linux; Android 8.1.0; Pixel 2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    static final String DESKTOP_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36";

    /** The first http(s) URL in text, "" when there is none. */
    public static String extractUrl(String text) {
        return AppUtils.findFirst(text, "(?i)(https?://[^\\s]+)");
    }

    /** "Desktop" gives a desktop browser's user agent, anything else a mobile one. */
    public static String userAgent(String type) {
        return "desktop".equalsIgnoreCase(type) ? DESKTOP_AGENT : MOBILE_AGENT;
    }

    /** Last segment of the URL's path (no query, fragment, scheme or host). */
    static String lastSegment(String url) {
        String path = url.split("[?#]", 2)[0];
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** ".mp4" and the like from the URL's path, "" when it has none. */
    public static String extensionFromUrl(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot) : "";
    }

    /** Last path segment without its extension, "" when there is none. */
    public static String getFileName(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /** "." + the extension of a known MIME type, null otherwise. */
    public static String getExtension(String mimeType) {
        String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return ext == null ? null : "." + ext;
    }

    /** The URI lines of an m3u8 playlist, in order. */
    public static ArrayList<String> extractLinks(String playlist) {
        ArrayList<String> links = new ArrayList<>();
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                links.add(line);
            }
        }
        return links;
    }
}
