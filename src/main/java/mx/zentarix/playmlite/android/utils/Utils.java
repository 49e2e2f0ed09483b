/*
 * Static helpers for the screens and players: text checks, device questions, storage figures,
 * version strings, download queuing and video-host links. getStreamHost names a link's host by
 * substring, and getEmbedLink uses that name to choose how to rewrite the path into an embeddable
 * player URL.
 */
package mx.zentarix.playmlite.android.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.models.DownloadManagerFile;

public class Utils {

    /** The version the manifest declares (versionName, versionCode). */
    private static final String VERSION_NAME = "1.0", VERSION_CODE = "92";

    /**
     * Hosts are checked in this order by plain substring, so a URL containing two names gets the
     * first one listed.
     */
    private static final String[] HOSTS = {"streamcloud", "openload", "streamango", "vidoza",
            "gamovideo", "nowvideo", "rapidvideo", "tvad"};

    public static boolean isEmail(String text) {
        // Surrounding spaces are ignored, and null is never an address.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    /** A fixed digest of the text in hexadecimal, usable as a database key. */
    public static String hashCode(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 32 characters for MD5's 16
            // bytes; %02x writes a byte such as 0x0a as "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the fallback is String.hashCode in hex. It has at
            // most 8 characters, so it never equals a 32-character digest.
            return Integer.toHexString(text.hashCode());
        }
    }

    public static boolean isTablet(Context ctx) {
        // Large and xlarge screens both count as tablets, since the size bits grow with screen
        // size.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The video host a link is on, by the name in its text ("oload" is openload), or "". */
    public static String getStreamHost(String url) {
        if (url == null) {
            return "";
        }
        String text = url.toLowerCase();
        for (String host : HOSTS) {
            if (text.contains(host)) {
                return host;
            }
        }
        // This is checked only after the full names fail, so links that contain "oload" but not
        // the full name still map to openload.
        return text.contains("oload") ? "openload" : "";
    }

    private static int numero(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "1 temporada", "3 temporadas". */
    public static String seasonSimpleMaker(String temporadas, Context ctx) {
        int n = numero(temporadas);
        // n both picks the plural form and fills the number, and non-numeric text counts as 0
        // seasons.
        return ctx.getResources().getQuantityString(R.plurals.temporadas, n, n);
    }

    /** "Temporada 1" … "Temporada N": position + 1 is the season. */
    public static List<String> seasonMaker(String temporadas, Context ctx) {
        List<String> list = new ArrayList<>();
        // "3" gives Temporada 1, 2 and 3, while "0", blank or non-numeric text gives an empty
        // list.
        for (int i = 1; i <= numero(temporadas); i++) {
            list.add(ctx.getString(R.string.temporada_n, i));
        }
        return list;
    }

    /** "total" and "free" bytes of the external storage. */
    public static HashMap<String, Long> getStorageInfo() {
        File storage = Environment.getExternalStorageDirectory();
        HashMap<String, Long> info = new HashMap<>();
        info.put("total", storage.getTotalSpace());
        info.put("free", storage.getUsableSpace());
        return info;
    }

    public static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are summed recursively; a folder whose listFiles returns null
                // adds 0.
                size += file.isDirectory() ? getDirSize(file) : file.length();
            }
        }
        return size;
    }

    /** "name" or "code" of the app's version. */
    public static String getAppVersion(String which) {
        return which.equals("code") ? VERSION_CODE : which.equals("name") ? VERSION_NAME : "";
    }

    /**
     * Queues the download of url into the app's external Downloads folder as
     * "<id>@<capep> _ <title>", the name the "already downloaded" checks look for. plat is 1 for an
     * episode and 2 for a film. The reference is -1 when there is no storage to write to; null
     * means the download could not be queued.
     */
    public static DownloadManagerFile downloadFile(String url, Activity activity, String title, String id, String capep, int plat) {
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // With no external Downloads folder, for example when storage is unmounted, the method
            // returns -1 before anything is queued.
            if (activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) == null) {
                return new DownloadManagerFile(dm, -1);
            }
            // For id 42, capep 1x03 and title Dark, the file is named "42@1x03 _ Dark".
            String name = id + "@" + capep + " _ " + title;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(title.replace('-', ' '))
                    .setDescription(plat == 1 ? capep : "")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            // enqueue returns the id DownloadManager assigns, paired here with the manager that
            // issued it.
            return new DownloadManagerFile(dm, dm.enqueue(request));
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the device shows an on-screen navigation bar (no hardware menu and back keys). */
    public static boolean hasNavBar(Context ctx) {
        // Both keys must be missing; a device with either a menu key or a back key counts as
        // having no navigation bar.
        return !ViewConfiguration.get(ctx).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * The embeddable player page of a host link: /embed/<id> on openload and streamango,
     * /embed-<id>.html on streamcloud, vidoza and gamovideo; "" for any other host.
     */
    public static String getEmbedLink(String airlink) {
        String host = getStreamHost(airlink);
        Uri uri = Uri.parse(airlink);
        List<String> path = uri.getPathSegments();
        // A link with no path segments has no file id to build from.
        if (path.isEmpty()) {
            return "";
        }
        String base = uri.getScheme() + "://" + uri.getHost() + "/";
        switch (host) {
            case "openload":
            case "streamango":
                String segment = path.get(0);
                // A path of /f/abc/video.mp4, /embed/abc or /abc gives embed/abc, keeping the
                // link's scheme and host.
                String code = (segment.equals("f") || segment.equals("embed")) && path.size() > 1 ? path.get(1) : segment;
                return base + "embed/" + code;
            case "streamcloud":
            case "vidoza":
            case "gamovideo":
                // This strips any "embed-" prefix and a trailing "-640x360.html" or ".html", so
                // /xyz, /xyz.html and /embed-xyz-640x360.html all become embed-xyz.html.
                String file = path.get(0).replaceFirst("^embed-", "").replaceFirst("(-\\d+x\\d+)?\\.html$", "");
                return base + "embed-" + file + ".html";
            default:
                return "";
        }
    }
}
