/*
 * Plays a live channel stream in one view that switches between full-screen, mini and
 * picture-in-picture layouts and draws its own overlay. play builds an ExoPlayer, and startTimers
 * runs a one-second clock tick and a watchdog on the main handler. Player errors, audio trouble
 * and watchdog stalls all go to onPlaybackFailure, which releases the player and replays with
 * backoff or, after three quick retries, shows a stopped state. Programme titles come from a
 * single worker thread and apply only if the same channel is still tuned. Keys and touches are
 * gated by mode, and Callbacks tell the host activity about changes.
 */
package fyi.manicone.headlesstv;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The live player. One instance serves full-screen, mini and picture-in-picture
 *  modes. PlayerView's own controller is off; the overlay panels, channel
 *  number entry and progress bar are drawn by this view. */
public class PlayerScreen extends FrameLayout {
    private static final String TAG = "HeadlessTV";
    /**
     * Once the first frame has rendered, playback that lasts this long with no failure clears the
     * retry counter through stableReset, so a later failure starts again at the 400 ms delay.
     */
    private static final long STABLE_RESET_MS = 30000;
    /**
     * Failures arriving within this many milliseconds of the last scheduled reconnect are ignored,
     * so one bad moment that raises several errors costs only one attempt.
     */
    private static final long RECONNECT_DEBOUNCE_MS = 300;

    /**
     * Used twice by checkProgress: as the longest allowed gap since the last rendered video frame,
     * and as the longest the playback position may stay unchanged.
     */
    private static final long WATCHDOG_STALL_MS = 4000;
    /**
     * After this many reconnects with no stable stretch in between, the next failure stops the
     * channel and shows the error state instead of retrying.
     */
    private static final int MAX_QUICK_RETRIES = 3;

    /**
     * MODE_PIP turns off all key handling and the error panel; MODE_MINI shows the caption, hint
     * and close button; only MODE_FULL shows the info, status, zap and error panels.
     */
    static final int MODE_FULL = 0, MODE_MINI = 1, MODE_PIP = 2;

    /** Notifications to the hosting activity. */
    interface Callbacks {
        /**
         * Fired after play, first frame, real video size changes, play/pause changes, focus
         * pauses, a fatal stop and stop, so the host can refresh anything that reads isPlaying,
         * mode or channel.
         */
        void onStateChanged(PlayerScreen screen);
        /**
         * Requested by a single tap, OK or a play key in mini mode; this class never calls setMode
         * in response, so the switch is left to the host.
         */
        void onExpand(PlayerScreen screen);
        void onCollapse(PlayerScreen screen);
        /**
         * Sent when an arrow key is pressed in mini mode, letting the host move focus elsewhere.
         */
        void onExitMiniFocus(PlayerScreen screen);
        /**
         * Sent from the mini close button and when retries run out in picture-in-picture, where no
         * error panel can be shown.
         */
        void onStop(PlayerScreen screen);
    }

    /**
     * Resolved from the construction context by findActivity; used for strings, the audio service,
     * the player builder and the finishing checks that cancel reconnects.
     */
    private final Activity host;
    private Callbacks callbacks;
    private int mode = MODE_FULL;
    private PlayerView playerView;
    private ExoPlayer player;
    /**
     * Replaced in open by the normalised server base; paths such as api/stream/ are appended to it
     * with no separator, so it must end with a slash.
     */
    private String base = "https://media.example/";
    /**
     * Empty means no Cookie header on stream requests; the programme lookup sends the value as it
     * is.
     */
    private String cookie = "";
    /**
     * When set, it replaces the server stream URL for every channel, and play skips the live
     * offset configuration for it.
     */
    private String testStreamUrl = null;

    // overlay
    private LinearLayout topPanel, bottomPanel, zapBadge, statusPanel, errorPanel;
    private TextView chanNum, chanName, clock, nowTitle, nextTitle;
    private ProgressBar progressBar;
    // mini-mode caption, hint and close button
    private LinearLayout miniCaption;
    private TextView miniChannel, miniNow;
    private TextView miniHint;
    private ImageView miniClose;
    private TextView zapNum, zapName, digitsView, statusText, errorText;

    /**
     * Timers, panel hiding, reconnects, focus changes and programme results are all posted through
     * this main-looper handler, so the state fields below change on the main thread, apart from
     * the frame fields written by the video frame listener.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so programme lookups run one after another in request order; shutdownNow
     * in destroy ends it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SimpleDateFormat clockFmt = new SimpleDateFormat("h:mm a", Locale.US);
    /**
     * Formats the start time of the next programme; kept separate from clockFmt although both use
     * the same pattern.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("h:mm a", Locale.US);

    // state
    private Lineup.Channel channel;
    /**
     * Whether the top and bottom panels should show; setMode reads it again when returning to
     * full-screen.
     */
    private boolean infoVisible = true;
    /**
     * True once retries are exhausted; while set, failure handling and the watchdog do nothing
     * until retryPlayback or a new channel clears it.
     */
    private boolean fatalShown;
    /**
     * Set by togglePause; while it or pausedByFocus is set, the watchdog treats a frozen position
     * as intended.
     */
    private boolean pausedByUser;
    /**
     * Digits typed so far for direct channel entry, at most five.
     */
    private String pendingDigits = "";
    /**
     * The now and next entries of the latest programme lookup; null until it returns, and null
     * again if it fails.
     */
    private JSONObject nowProg, nextProg;

    // audio focus
    private AudioManager audioManager;
    /**
     * Non-null exactly while a focus request is held; requestAudioFocus returns early when it is
     * set, so focus is requested at most once until abandoned.
     */
    private AudioFocusRequest audioFocus;
    /**
     * Set only by a transient focus loss, so that regaining focus resumes playback; a permanent
     * loss leaves it false and playback stays paused.
     */
    private boolean pausedByFocus;
    /**
     * The system reports focus changes off the main thread, so each one is re-posted to the main
     * handler before it touches the player and views.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            change -> ui.post(() -> onAudioFocusChange(change));

    // reconnect / watchdog
    private long lastProgressAt;
    /**
     * -1 means no sample yet, so the first watchdog reading always differs and counts as progress.
     */
    private long lastPositionMs = -1;
    /**
     * True from scheduling a reconnect until its runnable runs; failures and the watchdog are
     * ignored in between.
     */
    private boolean reconnecting;
    /**
     * Quick retries so far for this channel; only a non-reconnect play, retryPlayback or
     * stableReset set it back to zero.
     */
    private int reconnectAttempts;
    /**
     * Time the last reconnect was scheduled, used for the debounce; zeroed when the replay runs so
     * the new stream can fail at once.
     */
    private long lastReconnectAt;
    /**
     * The scheduled replay, kept so that a new channel or stopTimers can cancel it.
     */
    private Runnable pendingReconnect;
    /**
     * playRequestedAt marks when the current stream was opened, for first-frame latency and the 12
     * s no-frame grace; audioWindowAt starts the ten-second audio trouble window.
     */
    private long playRequestedAt, audioWindowAt;
    /**
     * Audio sink errors and underruns counted inside the current window.
     */
    private int audioTrouble;
    /**
     * Rebuilt with the current cookie each time a player is built.
     */
    private DefaultHttpDataSource.Factory httpFactory;
    // rendered video frames, watched for stalls
    private volatile boolean videoFramesSeen;
    private volatile long lastVideoFrameAt;
    /**
     * Marks that the first frame since the latest play was seen; until then the watchdog only
     * applies the 12 s grace.
     */
    private boolean firstFrameLogged;

    public PlayerScreen(Context context) {
        this(context, null);
    }

    /**
     * The view starts hidden; open or start makes it visible. The layout is inflated into this
     * view before bind looks up its children, and bind ends with setMode so the panels begin in
     * the full-screen state.
     */
    public PlayerScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        host = findActivity(context);
        setVisibility(GONE);
        LayoutInflater.from(context).inflate(R.layout.activity_player, this, true);
        bind();
        setUpTouch();
    }

    /**
     * Walks the ContextWrapper chain down to the Activity. A null base context ends the walk and
     * yields null; a chain ending in another kind of context fails the final cast, so the view
     * must be created from an Activity or a wrapper of one.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
            if (c == null) break;
        }
        return (Activity) c;
    }

    /**
     * Looks up every overlay view once. PlayerView's controller is turned off so that taps and
     * keys reach this view's own handlers.
     */
    private void bind() {
        playerView = findViewById(R.id.playerView);
        playerView.setUseController(false);
        playerView.setControllerAutoShow(false);
        topPanel = findViewById(R.id.topPanel);
        bottomPanel = findViewById(R.id.bottomPanel);
        zapBadge = findViewById(R.id.zapBadge);
        statusPanel = findViewById(R.id.statusPanel);
        errorPanel = findViewById(R.id.errorPanel);
        chanNum = findViewById(R.id.chanNum);
        chanName = findViewById(R.id.chanName);
        clock = findViewById(R.id.clock);
        nowTitle = findViewById(R.id.nowTitle);
        nextTitle = findViewById(R.id.nextTitle);
        zapNum = findViewById(R.id.zapNum);
        zapName = findViewById(R.id.zapName);
        digitsView = findViewById(R.id.digits);
        statusText = findViewById(R.id.statusText);
        errorText = findViewById(R.id.errorText);
        progressBar = findViewById(R.id.progressBar);
        miniCaption = findViewById(R.id.miniCaption);
        miniChannel = findViewById(R.id.miniChannel);
        miniNow = findViewById(R.id.miniNow);
        miniHint = findViewById(R.id.miniHint);
        miniClose = findViewById(R.id.miniClose);
        TextView hint = findViewById(R.id.hint);
        // TV and touch devices get different hint texts; updateMiniHint repeats this check on each
        // focus change.
        boolean tv = Device.isTv(host);
        if (hint != null) hint.setText(tv ? R.string.hint : R.string.hint_touch);
        if (miniHint != null) miniHint.setText(tv ? R.string.mini_hint_tv : R.string.mini_hint_touch);
        // The mini hint depends on whether this view has focus.
        setOnFocusChangeListener((view, hasFocus) -> updateMiniHint());
        // Close button stops playback.
        if (miniClose != null) {
            miniClose.setOnClickListener(v -> {
                if (callbacks != null) callbacks.onStop(this);
            });
        }
        // Applies full-screen visibility to the freshly bound panels; callbacks are still null
        // here, so nothing is notified.
        setMode(MODE_FULL);
    }

    void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Set the target server and open a channel. */
    void open(Lineup.Channel openChannel, String baseUrl, String cookie, String testStreamUrl) {
        // Every open sets the server, cookie and test stream again, so a test stream from an
        // earlier open is never reused. Visibility and audio focus come before play, so the first
        // frame lands in a shown view with focus held.
        base = MainActivity.normaliseBase(baseUrl);
        this.cookie = cookie == null ? "" : cookie;
        // Cleared first; a given test URL is kept only if it matches the accepted pattern,
        // otherwise the server stream is used with no error shown.
        this.testStreamUrl = null;
        // Test streams are only accepted from known hosts.
        if (testStreamUrl != null && testStreamUrl.matches(
                "^http://(192\\.168\\.1\\.95|203\\.0\\.113\\.47):[0-9]{2,5}/[A-Za-z0-9_./-]+\\.ts$")) {
            this.testStreamUrl = testStreamUrl;
            Log.i(TAG, "test-stream " + testStreamUrl);
        }
        setVisibility(VISIBLE);
        requestAudioFocus();
        play(openChannel, "open");
    }

    /**
     * Resumes after stop: with a player still alive only the timers restart; with no player but a
     * remembered channel the channel is reopened; with neither, nothing happens.
     */
    void start() {
        // Focus is asked for before reopening, only when there is a stream to restart or keep
        // going. A stopped view with a remembered channel starts playing it again.
        if (player != null || channel != null) requestAudioFocus();
        if (player == null && channel != null) {
            setVisibility(VISIBLE);
            play(channel, "open");
        } else if (player != null) {
            startTimers();
        }
    }

    /**
     * Releases the player and cancels every timer and pending reconnect but keeps the channel, so
     * a later start can reopen it. The pause flags are cleared so the reopened stream starts
     * unpaused.
     */
    void stop() {
        releasePlayer();
        stopTimers();
        abandonAudioFocus();
        pausedByUser = false;
        pausedByFocus = false;
        reconnecting = false;
        if (callbacks != null) callbacks.onStateChanged(this);
    }

    /**
     * Full teardown when leaving the player: after stop it forgets the channel and programme data,
     * hides the view and blanks the mini caption, so a later start does nothing.
     */
    void close() {
        stop();
        channel = null;
        nowProg = null;
        nextProg = null;
        fatalShown = false;
        pendingDigits = "";
        setVisibility(GONE);
        renderMiniCaption();
    }

    Lineup.Channel channel() {
        return channel;
    }

    /**
     * Final teardown: every queued runnable on the handler is dropped, the watchdog and any
     * pending reconnect included, and the worker thread is shut down, so the view cannot be used
     * after this.
     */
    void destroy() {
        ui.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonAudioFocus();
        io.shutdownNow();
    }

    /**
     * Reports whether a player exists; this is false during a reconnect delay, because the player
     * is released then.
     */
    boolean isActive() {
        return player != null;
    }

    boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    int mode() {
        return mode;
    }

    /**
     * Recomputes every overlay's visibility from mode, infoVisible and fatalShown, and always
     * hides the transient zap badge, digits and status panel on a switch. Only the mini layout
     * gets ring padding, the ring background and the outline clip. Both branches keep the view
     * focusable so keys keep arriving.
     */
    void setMode(int newMode) {
        this.mode = newMode;
        boolean full = newMode == MODE_FULL;
        boolean mini = newMode == MODE_MINI;
        topPanel.setVisibility(full && infoVisible ? VISIBLE : GONE);
        bottomPanel.setVisibility(full && infoVisible ? VISIBLE : GONE);
        zapBadge.setVisibility(GONE);
        digitsView.setVisibility(GONE);
        statusPanel.setVisibility(GONE);
        errorPanel.setVisibility(full && fatalShown ? VISIBLE : GONE);
        miniCaption.setVisibility(mini ? VISIBLE : GONE);
        miniHint.setVisibility(mini ? VISIBLE : GONE);
        miniClose.setVisibility(mini ? VISIBLE : GONE);
        if (mini) {
            // The padding leaves room for the ring background around the video;
            // clipping to the outline keeps the video inside the rounded edge.
            int ring = dp(3);
            setPadding(ring, ring, ring, ring);
            setBackgroundResource(R.drawable.bg_mini_ring);
            setClipToOutline(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
        } else {
            setPadding(0, 0, 0, 0);
            setBackgroundColor(0xFF000000);
            setClipToOutline(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        // infoVisible is forced to false on entering mini, so a return to full-screen starts with
        // the panels hidden.
        if (mini) {
            // The info overlay is not shown in mini mode.
            showInfo(false);
        }
        updateMiniHint();
        renderMiniCaption();
    }

    /**
     * Converts dp to pixels using the display density; for example, 3 dp at density 2.0 gives 6
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Runs on every focus change and mode switch; on TV it picks one of two hints according to
     * whether this view has focus.
     */
    private void updateMiniHint() {
        if (miniHint == null) return;
        if (!Device.isTv(host)) {
            miniHint.setText(R.string.mini_hint_touch);
            return;
        }
        // On TV the hint depends on whether the mini player holds focus.
        miniHint.setText(hasFocus() ? R.string.mini_hint_tv : R.string.mini_hint_tv_guide);
    }

    /**
     * Stops and releases the player and detaches it from PlayerView. A stop that throws is ignored
     * so that release still runs; afterwards player is null, which isActive, checkProgress and the
     * focus handler all test.
     */
    private void releasePlayer() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
        playerView.setPlayer(null);
    }

    /**
     * Called by play whenever no player exists, so each reconnect gets a new one. HTTP requests
     * carry the cookie if there is one, give up after 8 s when connecting and 45 s when reading,
     * and may follow redirects between http and https.
     */
    private void buildPlayer() {
        httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("HeadlessTVAndroid/1.4.4")
                .setDefaultRequestProperties(cookie.isEmpty()
                        ? Collections.emptyMap()
                        : Collections.singletonMap("Cookie", cookie))
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(45000)
                .setAllowCrossProtocolRedirects(true);
        // Buffers at least 8 s and at most 30 s of media; playback starts once 2.5 s is buffered,
        // and needs 8 s after a rebuffer. The time thresholds take priority over the byte limits.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(8000, 30000, 2500, 8000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        // The transport stream extractor is told to accept keyframes that are not IDR frames and
        // to find access unit boundaries itself.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // Decoder fallback lets the renderer try another decoder if the first one fails to
        // initialise; the media source reads the single .ts stream progressively over HTTP.
        player = new ExoPlayer.Builder(host)
                .setRenderersFactory(new DefaultRenderersFactory(host).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(httpFactory, extractors))
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);

        // Audio problems feed noteAudioTrouble: a sink error fails at once, while each underrun
        // only counts towards the windowed threshold.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioSinkError(EventTime eventTime, Exception audioError) {
                Log.w(TAG, "audio-sink-error channel=" + channel.num + " " + audioError);
                noteAudioTrouble(true);
            }

            @Override
            public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs,
                                        long elapsedSinceLastFeedMs) {
                noteAudioTrouble(false);
            }
        });
        // Called for each video frame about to be rendered, on the playback thread; it only writes
        // the two volatile fields the watchdog reads.
        player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            videoFramesSeen = true;
            // Rendered frames show the picture is still moving.
            lastVideoFrameAt = SystemClock.elapsedRealtime();
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                // Acts only on the first frame after each play: it hides the tuning and error
                // panels, shows info for 6 s, resets the audio count and the watchdog baselines,
                // and arms stableReset so that 30 s without failure clears the retry count.
                if (firstFrameLogged) return;
                firstFrameLogged = true;
                long latency = SystemClock.elapsedRealtime() - playRequestedAt;
                Log.i(TAG, "first-frame channel=" + channel.num + " ms=" + latency
                        + " reason=" + reason);
                showStatusPanel(false);
                showErrorPanel(false);
                showInfo(true);
                ui.removeCallbacks(hideInfo);
                ui.postDelayed(hideInfo, 6000);
                audioTrouble = 0;
                lastPositionMs = -1;
                lastProgressAt = SystemClock.elapsedRealtime();
                lastVideoFrameAt = SystemClock.elapsedRealtime();
                ui.removeCallbacks(stableReset);
                ui.postDelayed(stableReset, STABLE_RESET_MS);
                changed();
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Only real sizes notify the host, which can then read the new videoAspect.
                if (videoSize.width > 0 && videoSize.height > 0) changed();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                changed();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Every player error goes through the shared failure path, tagged with its error
                // code name.
                Log.w(TAG, "player-error channel=" + channel.num
                        + " code=" + error.getErrorCodeName());
                onPlaybackFailure("error:" + error.getErrorCodeName());
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Buffering before the first frame is shown as tuning.
                if (playbackState == Player.STATE_BUFFERING && !firstFrameLogged) {
                    // Buffering before the first frame shows the tuning text; later rebuffers show
                    // nothing, leaving stalls to the watchdog.
                    statusText.setText(host.getString(R.string.tuning));
                    showStatusPanel(true);
                } else if (playbackState == Player.STATE_READY) {
                    showStatusPanel(false);
                }
            }
        });
    }

    /**
     * Refreshes the mini caption and tells the host; called after each change the host might
     * display.
     */
    private void changed() {
        renderMiniCaption();
        if (callbacks != null) callbacks.onStateChanged(this);
    }

    /**
     * Reason for the latest open, logged together with the first-frame latency.
     */
    private String reason = "open";

    /**
     * Opens ch on the current player or a freshly built one. Reasons starting with reconnect keep
     * the retry count, fatal flag and audio window, so repeated failures climb through the
     * backoff; any other reason starts the channel over with zero attempts and cancels a pending
     * reconnect. Watchdog baselines, frame flags and programme data are reset on every open.
     */
    private void play(Lineup.Channel ch, String why) {
        channel = ch;
        reason = why;
        startTimers();
        firstFrameLogged = false;
        pausedByUser = false;
        pausedByFocus = false;
        if (!why.startsWith("reconnect")) {
            reconnectAttempts = 0;
            fatalShown = false;
            reconnecting = false;
            audioTrouble = 0;
            audioWindowAt = 0;
            ui.removeCallbacks(stableReset);
            if (pendingReconnect != null) {
                ui.removeCallbacks(pendingReconnect);
                pendingReconnect = null;
            }
        }
        lastPositionMs = -1;
        lastProgressAt = SystemClock.elapsedRealtime();
        videoFramesSeen = false;
        lastVideoFrameAt = 0;
        nowProg = null;
        nextProg = null;
        showErrorPanel(false);
        chanNum.setText(String.valueOf(channel.num));
        chanName.setText(channel.name);
        digitsView.setVisibility(GONE);
        pendingDigits = "";
        ui.removeCallbacks(digitsCommit);
        renderInfo();
        showZapBadge(channel.num, channel.name);

        // A player released by a reconnect or by stop is rebuilt here, taking the current cookie.
        if (player == null) buildPlayer();
        // A server stream is the base, then api/stream/, then the channel id, then .ts; a test
        // stream replaces this for every channel.
        String streamUrl = testStreamUrl != null
                ? testStreamUrl : base + "api/stream/" + channel.id + ".ts";
        MediaItem.Builder media = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
        // Only server streams get the live configuration: playback aims to stay 12 s behind the
        // live edge, adjusting speed between 0.97 and 1.03 to hold that offset.
        if (testStreamUrl == null) {
            media.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(12000)
                    .setMinPlaybackSpeed(0.97f)
                    .setMaxPlaybackSpeed(1.03f)
                    .build());
        }
        MediaItem item = media.build();
        Log.i(TAG, "player-open channel=" + channel.num + " reason=" + why);
        // Stamped just before prepare, so the first-frame latency and the 12 s no-frame grace are
        // measured from the request.
        playRequestedAt = SystemClock.elapsedRealtime();
        player.setMediaItem(item);
        player.prepare();
        player.play();

        statusText.setText(host.getString(R.string.tuning));
        showStatusPanel(true);
        showInfo(true);
        // Runs on the worker thread; its result is posted back and applied only if this channel is
        // still current.
        loadProgrammes();
        changed();
    }

    /**
     * Counts audio problems in a ten-second window, which restarts once the previous one is more
     * than 10 s old. For example, underruns at 0, 1, ... 7 s reach eight at 7 s and fail; an
     * underrun at 11 s instead starts a new window at one. Ignored during a reconnect or after a
     * fatal stop.
     */
    private void noteAudioTrouble(boolean sinkError) {
        if (reconnecting || fatalShown) return;
        long now = SystemClock.elapsedRealtime();
        if (now - audioWindowAt > 10_000) {
            audioWindowAt = now;
            audioTrouble = 0;
        }
        audioTrouble++;
        // A sink error fails at once; underruns only after eight within the
        // ten-second window.
        if (sinkError || audioTrouble >= 8) {
            onPlaybackFailure(sinkError ? "audio-sink" : "audio-underrun");
        }
    }

    /**
     * Single sink for every failure. It returns early when there is no channel, the host is
     * closing, a reconnect is active or pending, the channel is stopped, or the last reconnect was
     * under 300 ms ago. Otherwise it gives up after three attempts, or releases the player and
     * schedules play again with backoff.
     */
    private void onPlaybackFailure(String reason) {
        if (channel == null || host.isFinishing() || host.isDestroyed()) return;
        long now = SystemClock.elapsedRealtime();
        if (reconnecting || fatalShown || now - lastReconnectAt < RECONNECT_DEBOUNCE_MS
                || pendingReconnect != null) return;
        // Cancels the stable timer so that a failing stream cannot have its attempt count cleared
        // in the middle of failing.
        ui.removeCallbacks(stableReset);
        // With MAX_QUICK_RETRIES at 3, the fourth failure without a stable 30 s stretch lands
        // here.
        if (reconnectAttempts >= MAX_QUICK_RETRIES) {
            fatalShown = true;
            Log.w(TAG, "retry-exhausted channel=" + channel.num + " reason=" + reason);
            releasePlayer();
            if (mode == MODE_PIP) {
                // The error panel is not shown in PiP; stop instead.
                Log.w(TAG, "pip-fatal-exit channel=" + channel.num);
                if (callbacks != null) callbacks.onStop(this);
                return;
            }
            errorText.setText("Channel stopped, press OK to retry.");
            showErrorPanel(true);
            showStatusPanel(false);
            showInfo(false);
            changed();
            return;
        }
        reconnectAttempts++;
        lastReconnectAt = now;
        reconnecting = true;
        // Backoff by attempt number: the first waits 400 ms, the second 1200 ms, the third 2500
        // ms.
        long delay = reconnectAttempts == 1 ? 400 : reconnectAttempts == 2 ? 1200 : 2500;
        Log.i(TAG, "reconnect channel=" + channel.num + " reason=" + reason
                + " attempt=" + reconnectAttempts + " delay=" + delay);
        statusText.setText("Reconnecting…");
        showStatusPanel(true);
        showErrorPanel(false);
        showInfo(false);
        // Released before the wait, so the failed connection is not held during the delay; play
        // builds a new player.
        releasePlayer();
        // Clears pendingReconnect and reconnecting before replaying, and zeroes lastReconnectAt so
        // that a failure of the new stream is not swallowed by the debounce.
        pendingReconnect = () -> {
            pendingReconnect = null;
            // No reconnect while the host activity is going away.
            if (host.isFinishing() || host.isDestroyed()) {
                reconnecting = false;
                return;
            }
            reconnecting = false;
            lastReconnectAt = 0;
            play(channel, "reconnect-" + reason);
        };
        ui.postDelayed(pendingReconnect, delay);
        renderMiniCaption();
    }

    /**
     * User retry from the error panel or mini OK: clears the fatal state and the count so the
     * stream gets three fresh quick retries; the reason retry makes play reset the rest.
     */
    private void retryPlayback() {
        reconnectAttempts = 0;
        fatalShown = false;
        lastReconnectAt = 0;
        showErrorPanel(false);
        play(channel, "retry");
    }

    /**
     * Called once a second by the watchdog. When no progress is expected (no player or channel,
     * paused, reconnecting, stopped, error showing) it only refreshes the baseline. Otherwise it
     * checks, in order, for no first frame after 12 s, an ended stream, a video frame gap over 4
     * s, and a position frozen for over 4 s.
     */
    private void checkProgress() {
        long now = SystemClock.elapsedRealtime();
        if (player == null || channel == null || pausedByUser || pausedByFocus
                || reconnecting || fatalShown
                || errorPanel.getVisibility() == VISIBLE) {
            lastProgressAt = now;
            return;
        }
        if (!firstFrameLogged) {
            if (now - playRequestedAt < 12_000) {
                lastProgressAt = now;
                return;
            }
            Log.w(TAG, "watchdog-no-frame channel=" + channel.num);
            onPlaybackFailure("no-frame");
            return;
        }
        // A live stream that reaches the ended state is treated as a failure and reopened.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            Log.w(TAG, "watchdog-ended channel=" + channel.num);
            onPlaybackFailure("ended");
            return;
        }
        // Applies only once a frame has been rendered since the latest play, so a stream with no
        // frames yet is judged by position alone.
        if (videoFramesSeen && now - lastVideoFrameAt > WATCHDOG_STALL_MS) {
            Log.w(TAG, "watchdog-video-stall channel=" + channel.num
                    + " lastFrameAgoMs=" + (now - lastVideoFrameAt));
            onPlaybackFailure("video-stall");
            return;
        }
        // A changed position counts as progress: reading 1000 and then 2000 on the next tick moves
        // the baseline to now.
        long position = player.getCurrentPosition();
        if (position != lastPositionMs) {
            lastPositionMs = position;
            lastProgressAt = now;
            return;
        }
        // A zero baseline means none was ever recorded; it is set now instead of being judged
        // against time zero.
        if (lastProgressAt == 0) {
            lastProgressAt = now;
            return;
        }
        // Example: with the baseline at 100000 ms and the position unchanged, the tick at 104001
        // ms fails, and the baseline moves to 114001 ms, so this check stays quiet for about 14 s.
        if (now - lastProgressAt > WATCHDOG_STALL_MS) {
            Log.w(TAG, "watchdog-stall channel=" + channel.num + " position=" + position);
            // Hold the watchdog off so the reconnect has time to take effect.
            lastProgressAt = now + 10_000;
            onPlaybackFailure("stall");
        }
    }

    // programme lookup runs off the main thread; never blocks the renderer
    private void loadProgrammes() {
        // Channel id, base and cookie are copied now, so the background request uses this open's
        // values even if they change before it runs.
        final String id = channel.id;
        final String b = base;
        final String c = cookie;
        io.execute(() -> {
            JSONObject n = null, x = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(b + "api/playinfo?id=" + Uri.encode(id)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Cookie", c);
                // Anything but HTTP 200, a network error or unparsable JSON leaves both entries
                // null, which clears the titles for this channel.
                if (connection.getResponseCode() == 200) {
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) body.append(line);
                    }
                    JSONObject info = new JSONObject(body.toString());
                    n = info.optJSONObject("now");
                    x = info.optJSONObject("next");
                }
            } catch (Exception e) {
                Log.w(TAG, "playinfo failed: " + e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
            final JSONObject now = n, next = x;
            // Applied on the main thread, and only if the user has not tuned away in the meantime,
            // so a slow lookup cannot label the wrong channel.
            ui.post(() -> {
                if (channel == null || !channel.id.equals(id)) return;
                nowProg = now;
                nextProg = next;
                renderInfo();
            });
        });
    }

    /**
     * Fills the now and next lines; the next programme's start is given in seconds, is multiplied
     * to milliseconds for Date, and is shown in h:mm a form.
     */
    private void renderInfo() {
        if (nowProg != null) nowTitle.setText("Now · " + nowProg.optString("title"));
        else nowTitle.setText("");
        if (nextProg != null) {
            long start = nextProg.optLong("start") * 1000;
            nextTitle.setText("Next " + timeFmt.format(new Date(start)) + " · " + nextProg.optString("title"));
        } else nextTitle.setText("");
        renderProgress();
        renderMiniCaption();
    }

    /** The mini player's caption: a stopped channel first, then the current
     *  programme, then a reconnect notice. */
    private void renderMiniCaption() {
        // Returns when the layout lacks the mini views.
        if (miniChannel == null || miniNow == null) return;
        if (channel == null) {
            miniChannel.setText("");
            miniNow.setText("");
            return;
        }
        miniChannel.setText(channel.num + "  " + channel.name);
        if (fatalShown) {
            miniNow.setText("Channel stopped · OK to retry");
        } else if (nowProg != null) {
            miniNow.setText("Now · " + nowProg.optString("title"));
        } else if (reconnecting) {
            miniNow.setText("Reconnecting…");
        } else {
            miniNow.setText("");
        }
    }

    /**
     * Sets the bar on a 0..1000 scale from the now programme's start and stop in epoch seconds.
     * Example: start 1000, stop 4600 and current time 2800 give 1800*1000/3600 = 500, half way.
     * Before the start or after the stop the value clamps to 0 or 1000, and a stop that is not
     * after the start shows 0.
     */
    private void renderProgress() {
        if (nowProg == null) {
            progressBar.setProgress(0);
            return;
        }
        long start = nowProg.optLong("start");
        long stop = nowProg.optLong("stop");
        long now = System.currentTimeMillis() / 1000;
        if (stop <= start) {
            progressBar.setProgress(0);
            return;
        }
        long p = Math.max(0, Math.min(1000, (now - start) * 1000 / (stop - start)));
        progressBar.setProgress((int) p);
    }

    // panels
    private void showInfo(boolean show) {
        // Outside full-screen the panels always stay hidden and infoVisible records false. When
        // shown during playback they hide after 6 s; when paused they stay up.
        if (mode != MODE_FULL) show = false;
        infoVisible = show;
        topPanel.setVisibility(show ? VISIBLE : GONE);
        bottomPanel.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            ui.removeCallbacks(hideInfo);
            if (player != null && player.isPlaying()) ui.postDelayed(hideInfo, 6000);
        }
    }

    private final Runnable hideInfo = () -> {
        // Skipped when playback has paused or the error panel is up, which leaves the panels
        // visible.
        if (player != null && player.isPlaying() && errorPanel.getVisibility() != VISIBLE) showInfo(false);
    };

    /**
     * OK on a visible error panel retries instead of toggling the info.
     */
    private void toggleInfo() {
        if (errorPanel.getVisibility() == VISIBLE) {
            retryPlayback();
            return;
        }
        showInfo(!infoVisible);
    }

    /**
     * The status panel, like the error panel below, only ever shows in full-screen.
     */
    private void showStatusPanel(boolean show) {
        statusPanel.setVisibility(show && mode == MODE_FULL ? VISIBLE : GONE);
    }

    private void showErrorPanel(boolean show) {
        errorPanel.setVisibility(show && mode == MODE_FULL ? VISIBLE : GONE);
        renderMiniCaption();
    }

    /**
     * The badge hides after 1.8 s; a new zap restarts that timer.
     */
    private void showZapBadge(int num, String name) {
        if (mode != MODE_FULL) return;
        zapNum.setText(String.valueOf(num));
        zapName.setText(name);
        zapBadge.setVisibility(VISIBLE);
        ui.removeCallbacks(hideZap);
        ui.postDelayed(hideZap, 1800);
    }

    /**
     * Also hides the digit display, so leftover digits disappear with the badge.
     */
    private final Runnable hideZap = () -> {
        zapBadge.setVisibility(GONE);
        digitsView.setVisibility(GONE);
    };

    /**
     * Reuses the zap badge with a blank number for short messages, shown for 2.2 s.
     */
    private void flash(String message) {
        if (mode != MODE_FULL) return;
        zapNum.setText("");
        zapName.setText(message);
        zapBadge.setVisibility(VISIBLE);
        ui.removeCallbacks(hideZap);
        ui.postDelayed(hideZap, 2200);
    }

    /** Aspect ratio for the PiP window, following the stream's picture.
     *  Clamped to 1:2.39 .. 2.39:1; anything outside or unknown gets 16:9. */
    Rational videoAspect() {
        // Aspect is width times pixel aspect over height; for 1440x1080 with square pixels that
        // gives 1.333 and Rational(1333, 1000). 0.4184 is about 1/2.39, so ratios narrower than
        // 1:2.39, wider than 2.39:1, or NaN fall back to 16:9.
        float aspect = 16f / 9f;
        if (player != null && player.getVideoSize() != null) {
            VideoSize size = player.getVideoSize();
            float pixelRatio = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
            if (size.width > 0 && size.height > 0) {
                aspect = size.width * pixelRatio / size.height;
            }
        }
        if (!(aspect > 0.4184f) || aspect > 2.39f) aspect = 16f / 9f;
        // Values within 0.02 of 16:9, such as 1920x1080, are returned as exactly 16:9.
        if (Math.abs(aspect - 16f / 9f) < 0.02f) {
            return new Rational(16, 9);
        }
        // Otherwise the ratio keeps three decimals over 1000, with a numerator of at least 1.
        return new Rational(Math.max(1, Math.round(aspect * 1000)), 1000);
    }

    // audio focus: requested when playback starts, abandoned on stop, playback
    // pauses on loss
    private void requestAudioFocus() {
        // Requests full media focus once; repeat calls while focus is held do nothing. Ducking is
        // declined, so a duck request arrives as a loss and pauses playback.
        if (audioManager == null) {
            audioManager = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null || audioFocus != null) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        audioManager.requestAudioFocus(audioFocus);
    }

    /**
     * Drops the request object as well, so the next requestAudioFocus builds and sends a new one.
     */
    private void abandonAudioFocus() {
        if (audioManager != null && audioFocus != null) {
            audioManager.abandonAudioFocusRequest(audioFocus);
            audioFocus = null;
        }
    }

    /**
     * Runs on the main thread through focusListener. A gain resumes only playback that a transient
     * loss paused and the user did not; any loss pauses a playing stream, and after a permanent
     * one playback is not resumed on a later gain.
     */
    private void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocus && player != null && !pausedByUser) {
                pausedByFocus = false;
                player.play();
                changed();
            }
            return;
        }
        if (change == AudioManager.AUDIOFOCUS_LOSS ||
                change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // A permanent loss gives the request up, so the next start of playback asks again.
            if (change == AudioManager.AUDIOFOCUS_LOSS) abandonAudioFocus();
            if (player != null && player.isPlaying()) {
                Log.i(TAG, "audio-focus-loss change=" + change);
                pausedByFocus = change != AudioManager.AUDIOFOCUS_LOSS;
                player.pause();
                changed();
            }
        }
    }

    // touch: double-tap / tap gestures over the video surface
    private void setUpTouch() {
        // A single tap expands the mini player or toggles the info in full-screen; a double tap
        // toggles pause in either mode. Picture-in-picture ignores taps.
        GestureDetector gestures = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Taking the down is what brings the rest of the gesture (the up, the second tap).
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (mode == MODE_MINI) {
                    // A single tap on the mini player expands it.
                    if (callbacks != null) callbacks.onExpand(PlayerScreen.this);
                    return true;
                }
                if (mode == MODE_FULL) {
                    toggleInfo();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (mode != MODE_FULL && mode != MODE_MINI) return false;
                togglePause();
                return true;
            }
        });
        // Touches on the video always feed the detector; touches on this frame itself are consumed
        // only in mini mode.
        playerView.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
        setOnTouchListener((view, event) ->
                mode == MODE_MINI && gestures.onTouchEvent(event));
    }

    // keys
    boolean handleKey(KeyEvent e) {
        // Handles key-down events only and returns whether the key was consumed;
        // picture-in-picture consumes none.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int k = e.getKeyCode();
        if (mode == MODE_PIP) return false;
        if (mode == MODE_MINI) {
            // Mini mode: OK expands (or retries a stopped channel), play
            // expands, pause toggles, arrows leave the mini player.
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (fatalShown) retryPlayback();
                else if (callbacks != null) callbacks.onExpand(this);
                return true;
            }
            if (k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || k == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (callbacks != null) callbacks.onExpand(this);
                return true;
            }
            if (k == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                togglePause();
                return true;
            }
            switch (k) {
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (callbacks != null) callbacks.onExitMiniFocus(this);
                    return true;
            }
            return false;
        }
        // Number keys build a channel number in full-screen: 1 then 2 tunes channel 12 after 1.7 s
        // or on OK.
        if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) {
            addDigit(k - KeyEvent.KEYCODE_0);
            return true;
        }
        switch (k) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePause();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // OK commits pending digits at once; with none, it toggles the info or retries a
                // stopped channel.
                if (!pendingDigits.isEmpty()) commitDigits();
                else toggleInfo();
                return true;
            // Up asks Lineup.neighbour for step -1, down for step 1.
            case KeyEvent.KEYCODE_DPAD_UP:
                zap(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                zap(1);
                return true;
            // Left and right toggle the info panels.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showInfo(!infoVisible);
                return true;
            default:
                return false;
        }
    }

    // actions
    void togglePause() {
        // getPlayWhenReady is true while playing or about to play, so the stream pauses; false
        // covers user and focus pauses alike, so it resumes after requesting focus again.
        // pausedByFocus is cleared either way so that a later focus gain does not override the
        // user's choice.
        if (player == null) return;
        // Follows the player: plays when paused (by the user or by a loss), pauses when playing.
        pausedByUser = player.getPlayWhenReady();
        pausedByFocus = false;
        if (pausedByUser) {
            player.pause();
        } else {
            requestAudioFocus();
            player.play();
        }
        if (mode == MODE_FULL) showInfo(true);
        changed();
    }

    /**
     * With no neighbour in the lineup the channel stays as it is and a message flashes.
     */
    private void zap(int step) {
        if (channel == null) return;
        Lineup.Channel next = Lineup.neighbour(channel.id, step);
        if (next == null) {
            flash("No other channel");
            return;
        }
        showInfo(false);
        play(next, "zap");
    }

    /**
     * Keeps the last five digits: typing 1, 2, 3, 4, 5, 6 shows 23456. Each digit restarts the 1.7
     * s commit timer.
     */
    private void addDigit(int d) {
        pendingDigits += d;
        if (pendingDigits.length() > 5) pendingDigits = pendingDigits.substring(pendingDigits.length() - 5);
        digitsView.setText(pendingDigits);
        digitsView.setVisibility(VISIBLE);
        ui.removeCallbacks(digitsCommit);
        ui.postDelayed(digitsCommit, 1700);
    }

    private final Runnable digitsCommit = this::commitDigits;

    /**
     * Takes and clears the pending digits; leading zeros parse away, so 007 tunes channel 7. An
     * unknown number flashes a message and keeps the current channel.
     */
    private void commitDigits() {
        ui.removeCallbacks(digitsCommit);
        String digits = pendingDigits;
        pendingDigits = "";
        digitsView.setVisibility(GONE);
        if (digits.isEmpty()) return;
        int num;
        try {
            num = Integer.parseInt(digits);
        } catch (NumberFormatException nonNumeric) {
            return;
        }
        Lineup.Channel target = Lineup.byNum(num);
        if (target == null) {
            flash("No channel " + digits);
            return;
        }
        showInfo(false);
        play(target, "number");
    }

    // ---- lifecycle --------------------------------------------------------

    // clears the retry count once playback has stayed up
    private final Runnable stableReset = () -> reconnectAttempts = 0;

    /**
     * Reschedules itself each second only while timersRunning is set, so it is stopped by clearing
     * the flag and removing the queued post.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (!timersRunning) return;
            checkProgress();
            ui.postDelayed(this, 1000);
        }
    };
    private boolean timersRunning;

    /**
     * Updates the clock and the progress bar each second; startTimers posts it at once so the
     * clock shows immediately, while the watchdog waits a second.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!timersRunning) return;
            clock.setText(clockFmt.format(new Date()));
            renderProgress();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Does nothing while already running; the removals drop any copy still queued from before the
     * flag was cleared.
     */
    void startTimers() {
        if (timersRunning) return;
        timersRunning = true;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(watchdog);
        ui.post(tick);
        ui.postDelayed(watchdog, 1000);
    }

    /**
     * Also cancels every one-shot runnable, a pending reconnect included, so nothing fires after
     * stop.
     */
    void stopTimers() {
        timersRunning = false;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(watchdog);
        ui.removeCallbacks(hideInfo);
        ui.removeCallbacks(hideZap);
        ui.removeCallbacks(digitsCommit);
        ui.removeCallbacks(stableReset);
        if (pendingReconnect != null) {
            ui.removeCallbacks(pendingReconnect);
            pendingReconnect = null;
        }
    }

    /**
     * One-shot runnables such as stableReset or a pending reconnect stay queued.
     */
    void pauseTimers() {
        // Only the clock and watchdog stop; the player keeps running.
        timersRunning = false;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(watchdog);
    }

    /**
     * Restarts only with a live player; play starts the timers itself whenever a stream opens.
     */
    void resumeTimers() {
        if (player != null) startTimers();
    }


}
