/*
 * Checks the server for a newer release of the app, downloads its APK and installs it through the
 * platform package installer. check fetches the release JSON on a background thread and shows a
 * dialog on the UI thread only when the version is newer, the APK URL is on the base's origin, and
 * the size and digest pass their checks. Accepting the dialog calls download, which fetches the
 * APK into the cache and verifies it against that size and digest. install then either parks the
 * file in pendingApk and sends the user to the unknown-sources setting, or writes the file into an
 * installer session and commits it; resume picks up a parked file once that permission is granted.
 * check and download share BUSY, so only one of their network jobs runs at a time.
 */
package fyi.manicone.headlesstv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Self-update from the server the app is on: reads {@code <base>api/android/release}, offers a
 * newer release, downloads and verifies its APK (UpdateCheck) and hands it to the package
 * installer; InstallResultReceiver takes the installer's answer.
 */
final class Updater {
    /**
     * Logs under the bridge's tag, so one tag filter shows the updater's lines alongside the
     * bridge's.
     */
    private static final String TAG = Bridge.TAG;
    /** Longest release JSON read. */
    private static final int MAX_RELEASE_BYTES = 64 * 1024;

    /** One check (or download) at a time. */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /** A verified APK waiting for the permission to install packages. */
    private static File pendingApk;

    /**
     * Holds only static members and is never instantiated.
     */
    private Updater() {}

    /** Off the main thread: fetch the release info and ask when it is newer and acceptable. */
    static void check(Activity activity, String base) {
        // A null base means there is no server to ask. compareAndSet claims BUSY atomically, so a
        // second check, or a check made while a download runs, returns at once; the finally block
        // always frees BUSY again.
        if (base == null || !BUSY.compareAndSet(false, true)) return;
        // The cookie is read on the calling thread before the worker starts, and the same value
        // goes to connect, to the dialog and to the download.
        final String cookie = CookieManager.getInstance().getCookie(base);
        new Thread(() -> {
            try {
                HttpURLConnection c = connect(base + "api/android/release", base, cookie);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    // Stops after 64 KiB and leaves the rest unread, so an oversized body is
                    // parsed from its first 64 KiB only.
                    copy(in, body, MAX_RELEASE_BYTES);
                } finally {
                    // Disconnecting in finally releases the connection even when reading throws.
                    c.disconnect();
                }
                // A body that is not a JSON object throws here and ends in the catch below.
                JSONObject release = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                // A missing versionCode becomes -1.
                long code = release.optLong("versionCode", -1);
                String url = new URL(new URL(base), release.optString("url", "")).toString();
                long size = release.optLong("size", -1);
                // The digest is trimmed and lowercased because isValidSha256 refuses uppercase
                // hex.
                String sha256 = release.optString("sha256", "").trim().toLowerCase(Locale.US);
                // The checks run in order (version, origin, then size and digest), and only the
                // first failing one is logged.
                if (!UpdateCheck.isNewer(installed, code)) {
                    Log.i(TAG, "update-none installed=" + installed + " release=" + code);
                } else if (!UpdateCheck.sameOrigin(base, url)) {
                    Log.w(TAG, "update-refused apk not on " + base);
                } else if (size <= 0 || size > UpdateCheck.MAX_APK_BYTES
                        || !UpdateCheck.isValidSha256(sha256)) {
                    // The size must be positive and within MAX_APK_BYTES because download copies
                    // at most this many bytes and then requires the file to be exactly this long.
                    Log.w(TAG, "update-refused size=" + size + " sha256=" + sha256);
                } else {
                    // safeVersion reduces the server's name to display-safe text, falling back to
                    // a generic phrase when nothing usable is left.
                    String name = UpdateCheck.safeVersion(release.optString("versionName", null));
                    // Dialogs need the UI thread. BUSY is freed in finally right after this, so
                    // the download claims it again on its own.
                    activity.runOnUiThread(() -> ask(activity, base, cookie, url, size, sha256, name, code));
                }
            } catch (Exception e) {
                // Network, HTTP, JSON and package lookup failures all end here with only a log
                // line; the user sees nothing.
                Log.w(TAG, "update-check failed: " + e);
            } finally {
                BUSY.set(false);
            }
        }, "update-check").start();
    }

    /** Back in the app: go on to the install once the permission has been granted. */
    static void resume(Activity activity) {
        File apk = pendingApk;
        // If the user came back without granting the permission, the file stays pending for the
        // next resume.
        if (apk != null && activity.getPackageManager().canRequestPackageInstalls()) {
            install(activity, apk);
        }
    }

    private static void ask(Activity activity, String base, String cookie, String url, long size,
            String sha256, String name, long code) {
        // A dialog cannot be shown on an activity that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Log.i(TAG, "update-available " + name + " code=" + code);
        // "Later" only dismisses the dialog, so the next check offers the release again.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_message, name))
                .setPositiveButton(R.string.update_now,
                        (d, w) -> download(activity, base, cookie, url, size, sha256))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    /** Download into the cache, at most {@code size} bytes, then verify size and digest. */
    private static void download(Activity activity, String base, String cookie, String url,
            long size, String sha256) {
        // If a check or another download holds BUSY, the tap is ignored.
        if (!BUSY.compareAndSet(false, true)) return;
        // Only a verified file may wait for the permission: this download's takes its place.
        pendingApk = null;
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_LONG).show();
        new Thread(() -> {
            // The fixed name means each download overwrites the last one.
            File apk = new File(activity.getCacheDir(), "update.apk");
            boolean ok = false;
            try {
                HttpURLConnection c = connect(url, base, cookie);
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    // The copy is capped at the announced size, so a larger body cannot grow the
                    // file past it. A shorter body leaves a shorter file, which matches rejects.
                    copy(in, out, size);
                } finally {
                    c.disconnect();
                }
                // matches requires the exact length and the same SHA-256; a wrong size or digest
                // gives false, so ok stays false.
                ok = UpdateCheck.matches(apk, size, sha256);
            } catch (Exception e) {
                Log.w(TAG, "update-download failed: " + e);
            } finally {
                // BUSY is freed before the UI step, which runs later on another thread.
                BUSY.set(false);
            }
            // The lambda needs an effectively final copy of ok.
            final boolean verified = ok;
            activity.runOnUiThread(() -> {
                Log.i(TAG, "update-downloaded verified=" + verified);
                if (verified) {
                    install(activity, apk);
                } else {
                    // The unverified file is removed so nothing can install it later.
                    apk.delete();
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                }
            });
        }, "update-download").start();
    }

    /** Without the permission, ask for it first; else commit an installer session. */
    private static void install(Activity activity, File apk) {
        // pendingApk is set before the activity check, so resume can still install the file even
        // if no dialog is shown.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pendingApk = apk;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.install_permission_title)
                    .setMessage(R.string.install_permission_message)
                    .setPositiveButton(R.string.install_permission_open, (d, w) -> {
                        try {
                            // Opens the unknown-sources setting for this package only.
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException | SecurityException e) {
                            // Some devices lack that settings screen or refuse to open it; a toast
                            // is shown instead.
                            Toast.makeText(activity, R.string.install_permission_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.update_later, null)
                    .show();
            return;
        }
        // Cleared before installing so a later resume does not start a second session for the same
        // file.
        pendingApk = null;
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(apk.length());
            // The session id is also used as the PendingIntent request code, so each session gets
            // its own broadcast.
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    copy(in, out, apk.length());
                    // Flushes the written bytes to the session before the stream closes.
                    session.fsync(out);
                }
                // The installer fills in its status, so the PendingIntent must be mutable.
                Intent result = new Intent(InstallResultReceiver.ACTION)
                        .setPackage(activity.getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // FLAG_MUTABLE exists only from Android 12, where an explicit mutability flag is
                // required; older releases leave broadcasts mutable by default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                // commit returns at once. The installer's answer arrives later as the broadcast,
                // and setPackage keeps that broadcast inside this app.
                session.commit(PendingIntent.getBroadcast(activity, id, result, flags).getIntentSender());
            }
            Log.i(TAG, "update-install session=" + id);
        } catch (Exception e) {
            Log.w(TAG, "update-install failed: " + e);
            Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** GET with the session cookie, following redirects only within the base's origin. */
    private static HttpURLConnection connect(String url, String base, String cookie) throws IOException {
        // At most five requests: the first plus four redirects. If the fifth answer is also a
        // redirect, the loop ends in "too many redirects".
        for (int hop = 0; hop < 5; hop++) {
            // Every URL, including each redirect target, must share base's origin before a request
            // is made, so the cookie is never sent elsewhere.
            if (!UpdateCheck.sameOrigin(base, url)) throw new IOException("off-origin " + url);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout 8 s, read timeout 30 s.
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            // Automatic redirects are off so that each hop passes the origin check above.
            c.setInstanceFollowRedirects(false);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            // Only 200 is accepted; any other 2xx fails below.
            if (code == 200) return c;
            String location = c.getHeaderField("Location");
            c.disconnect();
            // A non-redirect status, or a redirect without Location, fails: a 404 throws "HTTP
            // 404".
            if (code / 100 != 3 || location == null) throw new IOException("HTTP " + code);
            // A relative Location is resolved against the current URL, not against base.
            url = new URL(new URL(url), location).toString();
        }
        throw new IOException("too many redirects");
    }

    /** Copies at most {@code max} bytes. */
    private static void copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        // Each read asks only for what is still allowed; the cast is safe because the minimum is
        // at most the buffer size. With max 100000, reads ask for up to 65536 bytes and then up to
        // 34464. The loop ends at end of stream, on a zero-length read, or when max reaches 0.
        for (int n; max > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, max))) > 0;) {
            out.write(buffer, 0, n);
            max -= n;
        }
    }
}
