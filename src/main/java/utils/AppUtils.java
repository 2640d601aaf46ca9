/*
 * Gathers static helpers used across the app. These cover regex extraction and HTML-entity
 * decoding for page text, extension-based type checks, and MIME lookup. They also build intents
 * that open or share files through the app's FileProvider authority. The rest read and write the
 * clipboard, move files with a copy fallback, ask the media scanner to rescan a path, format sizes
 * and download progress, and post a notification that always uses the same id. The methods keep no
 * state; the extension and entity tables are the only shared data, read by the type checks and by
 * unescape.
 */
package utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    static final String[] VIDEO = {".mp4", ".3gp", ".webm", ".mkv", ".avi", ".mov", ".flv", ".m4v", ".wmv", ".mpg", ".mpeg"};
    static final String[] AUDIO = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".amr", ".wma"};
    static final String[] IMAGE = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    /**
     * Pairs laid out flat: each even index is an entity name and the next index is its replacement
     * text, which is why unescape steps through it by two.
     */
    static final String[] ENTITIES = {"quot", "\"", "amp", "&", "apos", "'", "lt", "<", "gt", ">", "nbsp", " "};

    /** Group 1 of the first match of regex in text, "" when none. */
    public static String findFirst(String text, String regex) {
        // The regex must contain a capture group, otherwise group(1) throws
        // IndexOutOfBoundsException as soon as something matches.
        Matcher m = Pattern.compile(regex).matcher(text);
        // A match whose group 1 did not take part gives null from group(1); that case is mapped to
        // "" just like no match at all.
        return m.find() && m.group(1) != null ? m.group(1) : "";
    }

    /** Group 1 of every match of regex in text. */
    public static ArrayList<String> findAll(String text, String regex) {
        ArrayList<String> list = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            // Unlike findFirst, a match whose group 1 did not take part adds null to the list.
            list.add(m.group(1));
        }
        return list;
    }

    /** Decodes HTML entities (&quot; &amp; &#39; &#x2F; ...); other text, JSON's \/ included, stays. */
    public static String unescape(String html) {
        // Matches decimal (&#39;), hex (&#x2F;) and named (&amp;) forms. Any letters-only name
        // matches here, even one missing from ENTITIES; such a name is left as written.
        Matcher m = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);").matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r = m.group();
            try {
                if (e.charAt(0) == '#') {
                    boolean hex = e.charAt(1) == 'x' || e.charAt(1) == 'X';
                    // Example: "#x2F" is hex, so "2F" parses to 47 and gives "/", while "#39"
                    // gives 39, an apostrophe. Character.toChars throws IllegalArgumentException
                    // above 0x10FFFF, and the catch then keeps the original text.
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                }
            } catch (IllegalArgumentException x) {
                // not a valid code point: kept as written
            }
            // Table names never start with '#', so this loop only changes named entities; a name
            // not found keeps r as the whole match.
            for (int i = 0; i < ENTITIES.length; i += 2) {
                if (ENTITIES[i].equals(e)) {
                    r = ENTITIES[i + 1];
                }
            }
            // quoteReplacement keeps a decoded '$' or backslash from being read as a group
            // reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A new file name from the current date and time, e.g. 20190321_154502. */
    public static String newFileName() {
        // The name has one-second resolution, so two calls within the same second return the same
        // name. Locale.US keeps the digits ASCII on every device locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    static boolean endsWithAny(String path, String[] extensions) {
        // Lower-casing the path makes ".MP4" match the all-lower-case tables, so every type check
        // ignores case.
        String p = path.toLowerCase();
        for (String ext : extensions) {
            if (p.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /** The URL's path (before ? and #) ends in a video extension; .m3u8 is not one. */
    public static boolean isVideoUrl(String url) {
        return isVideo(url.split("[?#]", 2)[0]);
    }

    public static boolean isVideo(String path) {
        return endsWithAny(path, VIDEO);
    }

    public static boolean isAudio(String path) {
        return endsWithAny(path, AUDIO);
    }

    public static boolean isImage(String path) {
        return endsWithAny(path, IMAGE);
    }

    public static boolean isPdf(String path) {
        return path.toLowerCase().endsWith(".pdf");
    }

    public static int pxToDp(int px, Context context) {
        // Divides by the density scale and rounds: 300 px at density 2.0 gives 150, and 3 px at
        // 2.0 rounds 1.5 up to 2.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    static String mimeType(String path) {
        // Takes the text after the last dot, lower-cased, so "/x/Clip.MP4" gives "mp4". With no
        // dot, lastIndexOf returns -1 and the whole path is looked up as the extension.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An unknown extension falls back to the wildcard type, so any app can still be offered.
        return type != null ? type : "*/*";
    }

    static Uri contentUri(File file, Context context) {
        // The authority is the package name plus ".provider", so it must match the provider the
        // app declares. getUriForFile throws IllegalArgumentException for a file outside that
        // provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Turns a missing handler into a toast instead of a crash. openFile and openVideo go through
     * this method, while the share methods use a chooser instead.
     */
    static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app found to open this file.", Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the file with an app for its MIME type, through the FileProvider. */
    public static void openFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(new File(path), activity), mimeType(path));
        // Grants the chosen app read access to this one content URI, so it can open a file it
        // could not reach by path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    /** Opens a video URL, or a local video file through the FileProvider, with a video player app. */
    public static void openVideo(String urlOrPath, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(urlOrPath);
        // Only an existing regular file goes through the FileProvider. A URL, or a path that does
        // not exist, is parsed as a URI as given.
        if (file.isFile()) {
            intent.setDataAndType(contentUri(file, activity), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.parse(urlOrPath), "video/*");
        }
        start(activity, intent);
    }

    public static void shareFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri(new File(path), activity));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    public static void shareText(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    /** The clipboard's text, "" when it is empty. */
    public static String getClipboardText(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip() || clipboard.getPrimaryClip().getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns a URI or intent item into text. Only the first item of the clip
        // is read.
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
        return text != null ? text.toString() : "";
    }

    public static void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Moves file into directory; an existing file of that name there is replaced only when overwrite. */
    public static void moveFile(File file, File directory, boolean overwrite) throws IOException {
        File target = new File(directory, file.getName());
        // target.equals(file) covers moving a file into the folder it is already in: the existing
        // target is the file itself, so no error is raised.
        if (target.exists() && !overwrite && !target.equals(file)) {
            throw new IOException("File exists: " + target);
        }
        // A rename is tried first. When it fails, for example across mount points, the bytes are
        // copied and the source is deleted.
        if (file.renameTo(target)) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            // FileOutputStream truncates an existing target, which is how overwrite replaces it on
            // the copy path.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output and then the input, even when a read
                // or write throws.
                out.close();
            }
        } finally {
            in.close();
        }
        // The source is deleted only after the copy has completed. If the delete fails, both
        // copies remain and the caller gets an IOException.
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    public static void notifyFileAdded(File file, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void notifyFileRemoved(File file, Context context) {
        // Same call as notifyFileAdded: the scanner rescans the path whether the file still exists
        // or not.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** 1536 gives "1.50 KB". */
    public static String formatSize(Long bytes) {
        // Values under 1024 print as whole bytes, for example "1000 B". The Long is unboxed here,
        // so null throws NullPointerException.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit reaches TB. For 3 × 1024³
        // bytes: 3 × 1024² KB, then 3 × 1024 MB, then "3.00 GB". Past TB the number simply grows.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    /** The queue's "x MB / y MB": the downloaded part (percent of totalBytes) and the total. */
    public static String formatProgress(int percent, int totalBytes) {
        // Example: 50 percent of 10485760 bytes gives total 10.00, so the result is "5.00 MB /
        // 10.00 MB". Because totalBytes is an int, totals stay below 2 GiB.
        double total = totalBytes / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.2f MB / %.2f MB", total * percent / 100, total);
    }

    /** Posts a notification that opens activityClass when tapped. */
    public static void showNotification(String title, String text, int icon, Context context, Class activityClass) {
        // The package name is used as the single channel id. Creating a channel that already
        // exists does not add a second one.
        String channelId = context.getPackageName();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, activityClass);
        // Request code 0 with the same target activity means every call reuses one PendingIntent.
        // FLAG_IMMUTABLE only exists from API 23, hence the version check.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, builder.build());
    }
}
