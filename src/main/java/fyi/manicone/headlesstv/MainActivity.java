package fyi.manicone.headlesstv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity implements PlayerScreen.Callbacks {

    /** The two web origins the shell knows about. The home one can be pointed elsewhere with the
     *  system property headlesstv.home (the stand-in server on this machine, for runs and tests). */
    static final String HOME_ORIGIN = System.getProperty("headlesstv.home", "http://192.168.1.95:8273/");
    static final String INTERNET_ORIGIN = "https://media.relay.example/";
    static final String DEFAULT_BASE = INTERNET_ORIGIN;
    private static final String TAG = "HeadlessTV";

    /** Health endpoint of the home server, probed with a short timeout. */
    private static final String PROBE_URL = HOME_ORIGIN + "api/health";
    private static final int PROBE_MS = 400;
    private static final String PREFS = "headless-tv";
    private static final String PREF_CHOICE = "server_choice";   // auto/home/internet/custom
    private static final String PREF_CUSTOM = "server_custom";
    private static final String PREF_LAST = "server_last_good";

    /** User-agent tokens appended to the WebView's own UA: one for TV, one for phone/tablet. */
    private static final String PHONE_UA = " RabbitEarsAndroid/1.4.4";
    private static final String TV_UA = " HeadlessTVAndroid/1.4.4";

    /** Interval between update checks (12 hours). */
    private static final long UPDATE_EVERY_MS = 43200000L;

    private WebView web;
    private PlayerScreen player;
    private SharedPreferences prefs;
    private AlertDialog settingsDialog;
    private String testStream;
    /** The origin currently loaded in the WebView. */
    private String base = DEFAULT_BASE;
    private String choice = "auto";   // auto | home | internet | custom
    private String custom = "";
    private long startedAt;
    private boolean backPending;
    private boolean settingsKeyHeld;
    private boolean playerMini;
    private boolean pipSupported;
    private boolean pipMode;
    private boolean wasMiniBeforePip;
    private boolean miniBeforeStop;
    private boolean updateScheduled;
    private static final float MINI_WIDTH_FRACTION = 0.36f;
    private static final float PHONE_MINI_WIDTH_FRACTION = 0.58f;

    private static final String PIP_PERMISSION = "fyi.manicone.headlesstv.permission.PIP_CONTROL";
    private static final String PIP_TOGGLE = "fyi.manicone.headlesstv.PIP_TOGGLE";
    private static final String PIP_CLOSE = "fyi.manicone.headlesstv.PIP_CLOSE";

    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    private final BroadcastReceiver pipReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (PIP_TOGGLE.equals(action)) {
                if (player != null) player.togglePause();
            } else if (PIP_CLOSE.equals(action)) {
                Log.i(TAG, "pip-close");
                stopPlayback();
                finishAndRemoveTask();
            }
        }
    };

    /** Periodic update check; while a stream is full screen or in PiP, retry in ten minutes. */
    private final Runnable updateTick = new Runnable() {
        @Override public void run() {
            if (!playerFullScreen() && !pipMode) {
                Updater.check(MainActivity.this, base);
                ui.postDelayed(this, UPDATE_EVERY_MS);
                return;
            }
            ui.postDelayed(this, 600000L);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        startedAt = SystemClock.elapsedRealtime();
        // TV: full immersive landscape. Phone/tablet: free orientation while
        // browsing, switching to landscape when a stream opens (see
        // openPlayer/expandPlayer).
        boolean tv = Device.isTv(this);
        if (tv) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        web.setBackgroundColor(getColor(R.color.bg));
        player = findViewById(R.id.player);
        player.setCallbacks(this);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setUseWideViewPort(true);
        // No zoomed-out overview: the page lays out at its own viewport width.
        s.setLoadWithOverviewMode(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(s.getUserAgentString()
                + (tv ? TV_UA : PHONE_UA));

        // Allow passkeys (WebAuthn) inside the WebView where the WebView supports it.
        enableInAppPasskeys(s);
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        // Session cookie in, server-set cookies out. Third-party cookies off.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        choice = prefs.getString(PREF_CHOICE, "auto");
        custom = prefs.getString(PREF_CUSTOM, "");

        // Optional stream override passed by the launching intent (testing).
        testStream = getIntent().getStringExtra("stream_url");
        web.addJavascriptInterface(new Bridge(this), "HeadlessTVAndroid");

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage msg) {
                ConsoleMessage.MessageLevel level = msg.messageLevel();
                // Warnings and errors only.
                if (level == ConsoleMessage.MessageLevel.ERROR
                        || level == ConsoleMessage.MessageLevel.WARNING) {
                    Log.w(TAG, "webview " + level + ": " + msg.message());
                }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return !isAllowed(r.getUrl().toString());   // allow https and the LAN http hosts, block the rest
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                    WebResourceError err) {
                if (r.isForMainFrame()) {
                    Log.w(TAG, "web-error " + err.getErrorCode() + " " + err.getDescription());
                }
            }
            @Override public void onPageFinished(WebView v, String url) {
                Log.i(TAG, "page-finished " + url);
                // A new page has lost the injected mini-player hook and state:
                // install it again and push the current state.
                installMiniBridge();
                syncMiniBridge();
            }
        });

        pipSupported = Device.supportsPip(this);
        if (pipSupported) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PIP_TOGGLE);
            filter.addAction(PIP_CLOSE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pipReceiver, filter, PIP_PERMISSION, null,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pipReceiver, filter, PIP_PERMISSION, null);
            }
        }

        web.requestFocus();
        if (getIntent().getBooleanExtra("settings", false)) {
            web.postDelayed(settingsLongPress, 1200);   // open the server dialog on launch
        }

        // A valid "base" extra pins the origin, when it is one the shell knows: a house LAN
        // host, the Internet origin or the saved custom one. Otherwise resolve it off the main
        // thread (the LAN probe can take up to its timeout), then load it.
        String baseExtra = normaliseOrigin(getIntent().getStringExtra("base"));
        if (baseExtra != null && baseExtra.startsWith("https:") && !baseExtra.equals(INTERNET_ORIGIN)
                && !baseExtra.equals(normaliseOrigin(custom))) baseExtra = null;
        if (baseExtra != null) {
            loadOrigin(baseExtra);
        } else {
            new Thread(() -> {
                String resolved = resolveOrigin();
                runOnUiThread(() -> loadOrigin(resolved));
            }, "server-choice").start();
        }
    }

    /**
     * Resolve the origin for the chosen policy. Blocking only in the auto case's
     * LAN probe (bounded to PROBE_MS); the caller keeps this off the main thread.
     */
    private String resolveOrigin() {
        if ("home".equals(choice)) return HOME_ORIGIN;
        if ("internet".equals(choice)) return INTERNET_ORIGIN;
        if ("custom".equals(choice)) {
            String c = normaliseOrigin(custom);
            return c != null ? c : INTERNET_ORIGIN;
        }
        // auto: a fast LAN probe first, then the last-good origin, then Internet.
        if (probeHome()) return HOME_ORIGIN;
        String last = prefs.getString(PREF_LAST, "");
        if (last != null && !last.isEmpty() && !HOME_ORIGIN.equals(last)
                && normaliseOrigin(last) != null) {
            return last;
        }
        return INTERNET_ORIGIN;
    }

    /**
     * Probe the home server's health endpoint with a tight timeout and no redirect
     * follow. True only for a fast HTTP 200. Any exception or non-200 is just
     * "not home". Runs on the caller's worker thread.
     */
    private boolean probeHome() {
        long t0 = SystemClock.elapsedRealtime();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(PROBE_URL).openConnection();
            c.setConnectTimeout(PROBE_MS);
            c.setReadTimeout(PROBE_MS);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "application/json");
            boolean ok = c.getResponseCode() == 200;
            long elapsed = SystemClock.elapsedRealtime() - t0;
            // A small margin past the timeout; anything slower counts as not home.
            return ok && elapsed <= PROBE_MS + 100L;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Point the WebView at a resolved origin and start the update ticks. */
    private void loadOrigin(String origin) {
        base = origin;
        prefs.edit().putString(PREF_LAST, origin).apply();
        String session = getIntent().getStringExtra("htv_session");
        if (session != null && session.matches("^[A-Za-z0-9_-]{10,300}\\.[0-9a-f]{40}$")) {
            CookieManager.getInstance().setCookie(base, "htv_session=" + session + "; Path=/");
            CookieManager.getInstance().flush();
        }
        // The launch URL is loaded once, and only on the origin; a later reload loads the origin.
        String url = getIntent().getStringExtra("url");
        getIntent().removeExtra("url");
        if (!UpdateCheck.sameOrigin(base, url)) url = base;
        web.loadUrl(url);
        Log.i(TAG, "app-start base=" + base + " choice=" + choice);
        if (!updateScheduled) {
            updateScheduled = true;
            ui.postDelayed(updateTick, 2500);
        }
    }

    long startedAtMs() { return startedAt; }

    /** Open the native player on a channel, looked up by its id. */
    void openPlayer(String channelId, int channelNumber, String channelName) {
        Lineup.Channel ch = Lineup.byId(channelId);
        if (ch == null) {
            // Not in the lineup: build a channel from the number, name and id the
            // web layer passed so it still plays.
            ch = new Lineup.Channel(channelNumber, channelName == null ? "" : channelName, channelId);
        }
        // If the mini is already up and playing, the new channel opens in the mini too.
        boolean keepMini = player.isShown() && playerMini && player.isActive();
        String cookie = CookieManager.getInstance().getCookie(base);
        // The mode is set before open, so that the zap badge and "Tuning" that open shows are not
        // cleared again.
        player.setMode(keepMini ? PlayerScreen.MODE_MINI : PlayerScreen.MODE_FULL);
        player.open(ch, base, cookie, testStream);
        playerMini = keepMini;
        applyPlayerLayout();
        // Focus the player only when going full screen; a kept mini leaves focus
        // on the page.
        if (keepMini) {
            web.requestFocus();
        } else {
            player.requestFocus();
            // Phone: a stream opens landscape; collapsing back to mini frees the
            // orientation again.
            if (!Device.isTv(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        syncMiniBridge();
        updatePipParams();
        Log.i(TAG, "play-start channel=" + ch.num + " mini=" + keepMini);
    }

    /** Collapse the full player into the bottom-right mini preview. */
    private void collapseToMini() {
        if (player == null || !player.isActive()) return;
        playerMini = true;
        player.setMode(pipMode ? PlayerScreen.MODE_PIP : PlayerScreen.MODE_MINI);
        applyPlayerLayout();
        // TV: keep the player focused so the remote keys keep routing to it.
        // Otherwise focus goes to the web app for browsing.
        if (Device.isTv(this) && !pipMode) {
            player.requestFocus();
        } else {
            web.requestFocus();
            player.clearFocus();
        }
        setGuideHint(false);
        // Browsing again: a phone gets its free orientation back. The stream keeps
        // playing in the mini.
        if (!Device.isTv(this) && !pipMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        syncMiniBridge();
        updatePipParams();
        Log.i(TAG, "mini-open");
    }

    /** Promote the mini back to the full-screen player and give it focus. */
    void expandPlayer() {
        if (player == null || !player.isActive()) return;
        playerMini = false;
        player.setMode(pipMode ? PlayerScreen.MODE_PIP : PlayerScreen.MODE_FULL);
        applyPlayerLayout();
        player.requestFocus();
        // Watching again: a phone flips back to landscape. TV is already landscape.
        if (!Device.isTv(this) && !pipMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setGuideHint(false);
        syncMiniBridge();
        updatePipParams();
        Log.i(TAG, "mini-expand");
    }

    /** The page asked to hand focus to the mini-player. */
    void focusMiniPlayer() {
        if (player == null || !player.isShown() || !playerMini) return;
        player.requestFocus();
        setGuideHint(false);
        Log.i(TAG, "mini-focus");
    }

    /** Full stop of the current stream. */
    void stopPlayback() {
        if (player == null) return;
        Log.i(TAG, "stream-stop");
        player.close();
        playerMini = false;
        miniBeforeStop = false;
        applyPlayerLayout();
        // Back to browsing: a phone gets its free orientation back (see collapseToMini).
        if (!Device.isTv(this) && !pipMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web.requestFocus();
        setGuideHint(false);
        syncMiniBridge();
        updatePipParams();
    }

    /** Position the player for the current mode: fill the frame, or a 16:9 box in
     *  the bottom-right corner. */
    private void applyPlayerLayout() {
        if (player == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getLayoutParams();
        if (playerMini && !pipMode) {
            View root = findViewById(R.id.root);
            int w = root != null && root.getWidth() > 0
                    ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
            float frac = Device.isTv(this)
                    ? MINI_WIDTH_FRACTION : PHONE_MINI_WIDTH_FRACTION;
            int mw = Math.round(w * frac);
            int mh = Math.round(mw * 9f / 16f);
            int m = dp(Device.isTv(this) ? 24 : 10);
            lp.width = mw;
            lp.height = mh;
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.setMargins(m, m, m, m);
        } else {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.FILL;
            lp.setMargins(0, 0, 0, 0);
        }
        player.setLayoutParams(lp);
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // -- PlayerScreen.Callbacks ----------------------------------------------

    @Override public void onCollapse(PlayerScreen p) { collapseToMini(); }
    @Override public void onExpand(PlayerScreen p) { expandPlayer(); }

    @Override public void onExitMiniFocus(PlayerScreen p) {
        // Hand focus back to the page and let it restore its own focus.
        p.clearFocus();
        web.requestFocus();
        if (web != null) {
            web.evaluateJavascript("window.HTVAndroidMiniReturn && window.HTVAndroidMiniReturn()", null);
        }
    }
    @Override public void onStop(PlayerScreen p) {
        stopPlayback();
        // Stopping from PiP closes the app as well.
        if (pipMode) finishAndRemoveTask();
    }
    @Override public void onStateChanged(PlayerScreen p) {
        // Mode / channel / play-state moved: keep the page's mini state and
        // the PiP actions in step.
        syncMiniBridge();
        updatePipParams();
    }

    /** Turn on the WebView's WebAuthn support for the app's own origin, when available. */
    private void enableInAppPasskeys(WebSettings settings) {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                Log.i(TAG, "webauthn-in-webview unsupported");
                return;
            }
            WebSettingsCompat.setWebAuthenticationSupport(settings,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            Log.i(TAG, "webauthn-in-webview mode="
                    + WebSettingsCompat.getWebAuthenticationSupport(settings));
        } catch (Exception e) {
            Log.w(TAG, "webauthn-in-webview failed: " + e);
        }
    }

    /**
     * Open the sign-in URL outside the WebView: in a Custom Tab when one is
     * available, otherwise in the system browser. URLs that SignInUrl does not
     * allow are refused.
     */
    void openSignIn(String url) {
        if (!SignInUrl.allowed(url)) {
            Log.w(TAG, "signin-open refused (not the Pocket ID origin)");
            return;
        }
        Uri uri = Uri.parse(url);
        // Log host and path only, not the query.
        Log.i(TAG, "signin-open " + uri.getHost() + (uri.getPath() == null ? "" : uri.getPath()));
        boolean opened = false;
        try {
            CustomTabsIntent cti = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setUrlBarHidingEnabled(true)
                    .build();
            cti.intent.setData(uri);
            startActivity(cti.intent);
            opened = true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "custom tab unavailable, trying the browser: " + e);
        }
        if (opened) {
            Toast.makeText(this, R.string.signin_browser_hint, Toast.LENGTH_LONG).show();
            return;
        }
        // Fallback for a device with no Custom Tabs provider: a plain browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            opened = true;
        } catch (Exception e) {
            Log.w(TAG, "no browser for sign-in: " + e);
        }
        if (opened) Toast.makeText(this, R.string.signin_browser_hint, Toast.LENGTH_LONG).show();
    }

    private void installMiniBridge() {
        if (web == null) return;
        String js = "(function(){if(window.__htvMini)return;"
                + "window.__htvMini={enabled:false};"
                + "document.addEventListener('keydown',function(e){"
                + "if(!window.__htvMini.enabled)return;"
                + "if(e.key!=='ArrowUp'||e.altKey||e.ctrlKey||e.metaKey)return;"
                + "var a=document.activeElement,b=document.querySelector('header.topbar');"
                + "if(a&&b&&b.contains(a)){e.preventDefault();e.stopPropagation();"
                // Up from the top bar hands focus to the mini-player through the bridge.
                + "try{HeadlessTVAndroid.miniFocus();}catch(err){}"
                + "}},true);})()";
        web.evaluateJavascript(js, null);
    }

    private void setGuideHint(boolean active) {
        if (web == null || isDestroyed()) return;
        web.evaluateJavascript(
                "window.HTVAndroidMiniHint && window.HTVAndroidMiniHint("
                + (active ? "true" : "false")
                + ")",
                null
        );
    }

    private void syncMiniBridge() {
        if (web == null || isDestroyed()) return;
        boolean enabled = player != null && player.isShown() && playerMini;
        JSONObject s = new JSONObject();
        try {
            s.put("playing", enabled && player.isActive() && player.isPlaying());
            s.put("mini", enabled);
            if (enabled && player.isActive()) {
                Lineup.Channel ch = player.channel();
                s.put("id", ch == null ? "" : ch.id);
                s.put("num", ch == null ? 0 : ch.num);
                s.put("name", ch == null ? "" : ch.name);
            }
        } catch (Exception ignored) {}
        String js = "(function(){if(window.__htvMini){window.__htvMini.enabled="
                + (enabled ? "true" : "false")
                + ";window.__htvMini.state="
                + s.toString()
                + ";}})()";
        web.evaluateJavascript(js, null);
    }

    /** Leaving the app (Home / recents) while a stream is active enters
     *  Picture-in-Picture, where supported. */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!pipSupported || isInPictureInPictureMode() || isFinishing()) return;
        if (player == null || !player.isActive()) return;
        try {
            enterPictureInPictureMode(buildPipParams());
            Log.i(TAG, "pip-enter via=user-leave");
        } catch (Exception e) {
            Log.w(TAG, "pip-enter failed: " + e);
        }
    }

    /** Entering or leaving PiP. */
    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        pipMode = inPip;
        Log.i(TAG, "pip-mode " + inPip);
        if (inPip) {
            wasMiniBeforePip = playerMini;
            web.setVisibility(View.GONE);   // the PiP window is just the player surface
            if (player != null) {
                player.setMode(PlayerScreen.MODE_PIP);
                if (player.isActive()) player.resumeTimers();
            }
        } else {
            // Back from PiP: restore the mode (mini or full) the player had before.
            web.setVisibility(View.VISIBLE);
            playerMini = wasMiniBeforePip;
            if (player != null) {
                player.setMode(playerMini ? PlayerScreen.MODE_MINI : PlayerScreen.MODE_FULL);
            }
            if (playerMini) web.requestFocus();
            else if (player != null && player.isActive()) player.requestFocus();
            // Phone: free orientation while mini, landscape when full screen.
            if (!Device.isTv(this)) {
                setRequestedOrientation(playerMini
                        ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            syncMiniBridge();
        }
        applyPlayerLayout();
        updatePipParams();   // action icons follow play/pause
    }

    /** Re-assert PiP params (aspect ratio + actions); safe in any state. */
    private void updatePipParams() {
        if (!pipSupported || isFinishing() || isDestroyed()) return;
        try {
            setPictureInPictureParams(buildPipParams());
        } catch (Exception e) {
            Log.w(TAG, "pip-params failed: " + e);
        }
    }

    private PictureInPictureParams buildPipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
        // The PiP window follows the video's aspect ratio; 16:9 without a player.
        b.setAspectRatio(player != null ? player.videoAspect() : new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(player != null && player.isActive());
        }
        boolean playing = player != null && player.isPlaying();
        List<RemoteAction> actions = new ArrayList<>(2);
        actions.add(new RemoteAction(
                Icon.createWithResource(this, playing ? R.drawable.ic_pip_pause : R.drawable.ic_pip_play),
                playing ? "Pause" : "Play", playing ? "Pause" : "Play",
                pipIntent(PIP_TOGGLE)));
        actions.add(new RemoteAction(
                Icon.createWithResource(this, R.drawable.ic_pip_close), "Close", "Close",
                pipIntent(PIP_CLOSE)));
        b.setActions(actions);
        return b.build();
    }

    private android.app.PendingIntent pipIntent(String action) {
        Intent i = new Intent(action).setPackage(getPackageName());
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= android.app.PendingIntent.FLAG_IMMUTABLE;
        }
        return android.app.PendingIntent.getBroadcast(this, action.hashCode(), i, flags);
    }

    // -- Server policy (Auto / Home / Internet / Custom) ----------------------

    private final Runnable settingsLongPress = () -> {
        if (isFinishing() || isDestroyed()) return;
        showServerSettings();
    };

    private void showServerSettings() {
        if (isFinishing() || isDestroyed()) return;
        if (settingsDialog != null && settingsDialog.isShowing()) return;
        String[] items = {"Auto (Home when reachable)", "Home \u2014 192.168.1.95",
                "Internet \u2014 media.relay.example", "Custom URL\u2026"};
        int checked = "home".equals(choice) ? 1 : "internet".equals(choice) ? 2
                : "custom".equals(choice) ? 3 : 0;
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Server");
        b.setSingleChoiceItems(items, checked, (dlg, which) -> {
            dlg.dismiss();
            if (which == 3) {
                showCustomServer();
            } else {
                choice = which == 1 ? "home" : which == 2 ? "internet" : "auto";
                prefs.edit().putString(PREF_CHOICE, choice).apply();
                reloadForChoice();
            }
        });
        b.setNegativeButton("Cancel", null);
        settingsDialog = b.show();
    }

    /** Prompt for a custom origin; normalised + validated before use (bad input is
     *  rejected and the current server kept). */
    private void showCustomServer() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(custom);
        input.setSelection(input.getText().length());
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Custom server");
        b.setMessage("https://\u2026 anywhere, or http://192.168.1.95:8273 on the house network.");
        b.setView(input);
        b.setPositiveButton("Use", (dlg, w) -> {
            String origin = normaliseOrigin(input.getText().toString());
            if (origin == null) {
                Toast.makeText(this, "Use an https:// address, or the house LAN address.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            choice = "custom";
            custom = origin;
            prefs.edit().putString(PREF_CHOICE, choice).putString(PREF_CUSTOM, custom).apply();
            reloadForChoice();
        });
        b.setNegativeButton("Cancel", null);
        settingsDialog = b.show();
    }

    /** Re-resolve off the main thread and load the resulting origin. */
    private void reloadForChoice() {
        new Thread(() -> {
            String origin = resolveOrigin();
            runOnUiThread(() -> loadOrigin(origin));
        }, "server-choice").start();
    }

    /** True while the full-screen player owns the frame (not mini, not PiP). */
    private boolean playerFullScreen() {
        return player != null && player.isShown() && !playerMini && !pipMode;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // In the mini, Play/Pause and Play expand to the full player.
        if (player != null && player.isShown() && !pipMode && playerMini
                && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || code == KeyEvent.KEYCODE_MEDIA_PLAY)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.i(TAG, "mini-expand via=play-pause");
                expandPlayer();
            }
            return true;
        }
        // Back is handled in onBackPressed / onKeyLongPress.
        if (player != null && player.isShown() && !pipMode && code != KeyEvent.KEYCODE_BACK) {
            if (playerFullScreen()) {
                // Full screen: every key goes to the player first.
                if (player.handleKey(event)) return true;
            } else if (player.hasFocus()) {
                // Mini with focus on the player: its own keys.
                if (player.handleKey(event)) return true;
            }
            // Mini without focus (the user is browsing): fall through so the web
            // app keeps D-pad navigation.
        }
        if ((code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS)
                && !playerFullScreen()) {
            // Holding MENU/SETTINGS opens the server settings, only while browsing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!settingsKeyHeld && event.getRepeatCount() == 0) {
                    settingsKeyHeld = true;
                    web.postDelayed(settingsLongPress, 1000);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                settingsKeyHeld = false;
                web.removeCallbacks(settingsLongPress);
                return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_SEARCH
                && !playerFullScreen()) {
            if (web != null) {
                web.evaluateJavascript("window.HTVAndroidSearch && window.HTVAndroidSearch()", null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Holding Back on the mini-preview stops the stream in one gesture.
        if (keyCode == KeyEvent.KEYCODE_BACK && player != null && player.isShown()
                && !pipMode) {
            if (playerMini && player.isActive()) {
                Log.i(TAG, "mini-stop-hold");
                stopPlayback();
            } else {
                Log.i(TAG, "back-held noop mini=" + playerMini);
            }
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /** Focus the page's search field and raise the soft keyboard. */
    void focusSearch() {
        if (web == null) return;
        web.requestFocus();
        // Make the #search element focusable, focus and click it; reports whether
        // it ended up focused.
        web.evaluateJavascript(
                "(function(){var s=document.getElementById('search');"
                        + "if(!s){return false;}"
                        + "s.tabIndex=0;s.focus();try{s.click();}catch(e){}"
                        + "return document.activeElement===s;})()",
                null);
        // Raise the keyboard shortly after, once focus has settled.
        web.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    void showKeyboard() {
        if (web == null) return;
        web.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
    }

    // -- lifecycle ------------------------------------------------------------

    /** Restart the player and, if a stream is active, restore the mode, layout,
     *  focus and orientation it had before onStop. */
    @Override protected void onStart() {
        super.onStart();
        if (player == null) return;
        player.start();
        if (player.isActive()) {
            playerMini = miniBeforeStop;
            player.setMode(pipMode ? PlayerScreen.MODE_PIP
                    : playerMini ? PlayerScreen.MODE_MINI : PlayerScreen.MODE_FULL);
            applyPlayerLayout();
            if (playerMini && !Device.isTv(this)) {
                web.requestFocus();
            } else {
                player.requestFocus();
            }
            if (!Device.isTv(this) && !pipMode) {
                setRequestedOrientation(playerMini
                        ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            syncMiniBridge();
            updatePipParams();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
        if (player != null && !isInPictureInPictureMode()) player.pauseTimers();
    }

    @Override protected void onResume() {
        super.onResume();
        if (player != null) player.resumeTimers();
        Updater.resume(this);
        // Returning from the sign-in browser: let the page check its sign-in state.
        if (web != null) {
            web.evaluateJavascript("window.__htvSignInPoll && window.__htvSignInPoll()", null);
        }
    }

    /**
     * Leaving the screen (not into PiP): remember whether the player was mini,
     * stop it and hide it until onStart.
     */
    @Override protected void onStop() {
        super.onStop();
        if (player != null && !isInPictureInPictureMode()) {
            miniBeforeStop = playerMini;
            player.stop();
            player.setVisibility(View.GONE);
            // Reset to the full layout while hidden; onStart restores the mini.
            playerMini = false;
            applyPlayerLayout();
            syncMiniBridge();
        }
    }

    @Override public void onBackPressed() {
        if (player != null && player.isShown() && !pipMode) {
            // Back steps out in stages: full -> mini (keeps playing) -> stopped.
            // A mini holding focus first hands focus back to the page.
            if (playerMini) {
                if (player.hasFocus()) {
                    onExitMiniFocus(player);
                    return;
                }
                Log.i(TAG, "mini-stop-back");
                stopPlayback();
                return;
            }
            if (player.isActive()) {
                Log.i(TAG, "mini-open via=back-up");
                collapseToMini();
            } else {
                stopPlayback();
            }
            return;
        }
        // Only one page back request at a time.
        if (backPending) return;
        backPending = true;
        // Ask the page first; if it did not handle Back, close the activity.
        web.evaluateJavascript("(window.HTVAndroidBack && window.HTVAndroidBack()) ? '1' : '0'", s -> {
            backPending = false;
            if (s == null || !s.contains("1")) finish();
        });
    }

    /** Rotating or resizing while in the mini-preview: re-derive its size from the
     *  new frame width. Full screen already fills. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (playerMini && !pipMode) {
            ui.post(this::applyPlayerLayout);
        }
    }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        if (pipSupported) {
            try { unregisterReceiver(pipReceiver); } catch (IllegalArgumentException ignored) {}
        }
        web.removeCallbacks(settingsLongPress);
        if (settingsDialog != null && settingsDialog.isShowing()) settingsDialog.dismiss();
        if (player != null) player.destroy();
        if (web != null) {
            web.removeJavascriptInterface("HeadlessTVAndroid");
            web.destroy();
        }
        super.onDestroy();
    }

    // -- helpers --------------------------------------------------------------

    /** Normalise a typed/chosen server to a canonical origin, or null if invalid.
     *  Input without a scheme gets http for the known LAN hosts, otherwise https.
     *  Only https, or http to the known LAN hosts, is accepted. */
    static String normaliseOrigin(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        if (!s.contains("://")) {
            String host = s.split("/")[0].split(":")[0].toLowerCase();
            boolean lan = host.equals("192.168.1.95") || host.equals("100.102.161.47")
                    || host.equals("127.0.0.1")
                    || host.equals("localhost");
            s = (lan ? "http://" : "https://") + s;
        }
        Uri u = Uri.parse(s);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if (host.isEmpty()) return null;
        int port = u.getPort();
        String authority = host + (port > 0 ? ":" + port : "");
        if ("https".equals(scheme)) return "https://" + authority + "/";
        if ("http".equals(scheme)
                && (host.equals("192.168.1.95") || host.equals("100.102.161.47")
                    || host.equals("127.0.0.1")
                || host.equals("localhost"))) {
            return "http://" + authority + "/";
        }
        return null;
    }

    /** Normalise to a canonical origin, or the internet default if missing/invalid. */
    static String normaliseBase(String raw) {
        String origin = normaliseOrigin(raw);
        return origin == null ? DEFAULT_BASE : origin;
    }

    /** about:blank, any https URL, or http to the known LAN hosts. */
    static boolean isAllowed(String url) {
        if (url == null) return false;
        if (url.equals("about:blank")) return true;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        String host = u.getHost();
        if ("https".equals(scheme)) return true;
        return "http".equals(scheme) && host != null
                && (host.equals("192.168.1.95") || host.equals("100.102.161.47")
                    || host.equals("127.0.0.1")
                    || host.equals("localhost"));
    }
}
