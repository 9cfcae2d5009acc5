package fyi.manicone.headlesstv;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The WebView boundary: every {@code @JavascriptInterface} method here is callable
 * from the page.
 *
 * <p>Methods run on WebView-internal threads, so UI work hops to the main thread.
 */
final class Bridge {

    static final String TAG = "HeadlessTV";

    private final MainActivity activity;

    Bridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Lineup JSON from the page → {@link Lineup#load}. */
    @JavascriptInterface
    public void setLineup(String json) {
        // Runs on a WebView bridge thread; Lineup.load takes its own lock, so no hop to the main
        // thread is needed.
        Lineup.load(json);
    }

    /** Play: open the native player for this channel when the id is a UUID. */
    @JavascriptInterface
    public void play(String channelId, int channelNumber, String name, String programId) {
        // Only lowercase, hyphenated UUIDs pass, the same shape Lineup accepts. Uppercase or
        // braced ids and null are dropped without a log line.
        if (channelId == null || !channelId.matches(
                "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
            return;
        }
        // openPlayer never receives a null name; null becomes an empty string.
        final String channelName = name == null ? "" : name;
        Log.i(TAG, "play-request channel=" + channelNumber + " id=" + channelId);
        // The player opens later on the main thread, so the lambda captures only final locals.
        activity.runOnUiThread(() -> activity.openPlayer(channelId, channelNumber, channelName));
    }

    /** Move focus to the mini player. */
    @JavascriptInterface
    public void miniFocus() {
        activity.runOnUiThread(activity::focusMiniPlayer);
    }

    /** Expand the mini player. */
    @JavascriptInterface
    public void miniExpand() {
        activity.runOnUiThread(activity::expandPlayer);
    }

    /** Stop playback from the mini window. */
    @JavascriptInterface
    public void miniStop() {
        activity.runOnUiThread(activity::stopPlayback);
    }

    /** The web app asks the native shell to open the sign-in page. */
    @JavascriptInterface
    public void openSignIn(String url) {
        activity.runOnUiThread(() -> activity.openSignIn(url));
    }

    /** The web app's search affordance: bring up the Android keyboard. */
    @JavascriptInterface
    public void keyboard() {
        activity.runOnUiThread(activity::showKeyboard);
    }

    /** The web app's search key: move focus to search. */
    @JavascriptInterface
    public void focusSearch() {
        activity.runOnUiThread(activity::focusSearch);
    }

    /** The page reports the guide is ready; logs its timing and time since start. */
    @JavascriptInterface
    public void pageReady(int pageMs) {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot skew this difference.
        long sinceStart = SystemClock.elapsedRealtime() - activity.startedAtMs();
        Log.i(TAG, "guide-ready page_ms=" + pageMs + " since_start_ms=" + sinceStart);
    }

    /** Diagnostics from the page → logcat (lines over 400 chars are dropped). */
    @JavascriptInterface
    public void log(String line) {
        // Null lines and lines over 400 characters are dropped whole, not truncated. A line of
        // exactly 400 is still logged.
        if (line == null || line.length() > 400) return;
        Log.i(TAG, "js: " + line);
    }
}
