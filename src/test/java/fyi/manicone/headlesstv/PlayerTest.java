/*
 * Robolectric tests of the full-screen and mini player on a phone: channel display, remote keys,
 * touch, reconnect backoff, picture-in-picture, audio focus and the activity lifecycle. Each test
 * starts TestApp's HTTP server, which prints one line per request; play redirects System.out into
 * requests so that requested can wait for a given line, and stop puts System.out back. Before each
 * test the activity launches with base STUB and a session cookie, loads LINEUP and plays channel
 * 4. The PiP feature is switched on for every test.
 */
package fyi.manicone.headlesstv;

import static fyi.manicone.headlesstv.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

/** Play, keys, the mini player, reconnects, PiP, audio focus and the lifecycle, on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.PageWebView.class)
public class PlayerTest {
    /**
     * Started before and stopped after each test.
     */
    private HttpServer stub;
    /**
     * Collects what the server prints for each request it receives.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    /**
     * Holds the real System.out so stop can restore it.
     */
    private PrintStream out;
    private MainActivity app;
    private PlayerScreen player;

    @Before
    public void play() throws Exception {
        out = System.out;
        // The autoflush stream makes each printed request visible to requested at once.
        System.setOut(new PrintStream(requests, true));
        stub = TestApp.stub();
        // Device.supportsPip needs this feature, and the PiP test depends on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The cookie makes stream and playinfo requests carry a session; the server prints it as
        // cookie=true.
        app = launch("base", STUB, "htv_session", "abcdefghij_K-12.0123456789abcdef0123456789abcdef01234567");
        loaded(app, null);
        player = player(app);
        bridge(app).setLineup(LINEUP);
        bridge(app).play(FILM, 4, "Film Four", "p1");
    }

    @After
    public void stop() {
        // Stops the server with no grace period.
        stub.stop(0);
        System.setOut(out);
    }

    /** Runs the main looper until the stand-in has printed {@code line}. */
    private boolean requested(String line) throws InterruptedException {
        return until(() -> requests.toString().contains(line));
    }

    /** A tap through the activity, near the player's bottom-right corner. */
    private void tap(long at) {
        // Running the looper first lets layout settle, so the position and size below are real.
        idle(0);
        int[] xy = new int[2];
        player.getLocationInWindow(xy);
        // Aims 30 px inside the bottom-right corner.
        float x = xy[0] + player.getWidth() - 30, y = xy[1] + player.getHeight() - 30;
        // DOWN and UP 50 ms apart make a short tap.
        app.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        app.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void playing() throws InterruptedException {
        // until drives the main looper while polling.
        assertTrue(until(player::isPlaying));
    }

    @Test
    public void playOpensTheStreamWithTheSessionAndShowsTheChannel() throws Exception {
        assertTrue(player.isShown() && player.hasFocus());
        assertEquals("4", text(app, R.id.zapNum));
        assertEquals("Film Four", text(app, R.id.zapName));
        assertTrue(shown(app, R.id.zapBadge) && shown(app, R.id.statusPanel));
        assertEquals("Tuning…", text(app, R.id.statusText));
        assertEquals("4", text(app, R.id.chanNum));
        assertEquals("Film Four", text(app, R.id.chanName));
        // Both the stream and the programme-info request carry the session cookie.
        assertTrue(requested("GET /api/stream/" + FILM + ".ts cookie=true"));
        assertTrue(requested("GET /api/playinfo?id=" + FILM + " cookie=true"));
        // The now/next lines fill in once playinfo has answered.
        assertTrue(until(() -> text(app, R.id.nowTitle).startsWith("Now · ")));
        assertTrue(text(app, R.id.nextTitle).matches("Next \\d+:\\d\\d [AP]M · .+"));
        assertTrue(text(app, R.id.clock).matches("\\d+:\\d\\d [AP]M"));
        // While playing, the screen stays on and the orientation is locked to landscape.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
    }

    @Test
    public void remoteKeysZapTuneByNumberToggleInfoAndPause() throws Exception {
        // DOWN steps to the next higher number and wraps: 4 goes to 7, 7 goes to 2, and UP goes
        // back to 7.
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("7", text(app, R.id.chanNum));
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2", text(app, R.id.chanNum));
        key(app, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("7", text(app, R.id.chanNum));
        // Typing 1 to 6 keeps only the last five digits: "123456" shows as "23456".
        for (int d = 1; d <= 6; d++) key(app, KeyEvent.KEYCODE_0 + d);
        assertEquals("23456", text(app, R.id.digits));
        // OK on an unknown number shows an error instead of tuning.
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("No channel 23456", text(app, R.id.zapName));
        key(app, KeyEvent.KEYCODE_4);
        // A lone digit tunes by itself once 1.7 s have passed.
        idle(1700);
        assertEquals("Film Four", text(app, R.id.chanName));
        key(app, KeyEvent.KEYCODE_2);
        // ENTER tunes the typed number at once.
        key(app, KeyEvent.KEYCODE_ENTER);
        assertEquals("News One", text(app, R.id.chanName));
        // OK and LEFT each flip the info panel, starting from whatever state it had.
        boolean info = shown(app, R.id.topPanel);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(!info, shown(app, R.id.topPanel));
        key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(info, shown(app, R.id.topPanel));
        // Pausing shows the info panel. Playing again reopens the current channel's stream, which
        // is NEWS after the tune above.
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        assertTrue(shown(app, R.id.topPanel));
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(requested("GET /api/stream/" + NEWS + ".ts"));
    }

    @Test
    public void backCollapsesToAMiniThatThePageAndItsKeysDrive() {
        // Back collapses to a mini player 58% of the root's width, and the page is told so along
        // with the channel id.
        app.onBackPressed();
        assertEquals(PlayerScreen.MODE_MINI, player.mode());
        assertTrue(player.isActive() && shown(app, R.id.miniCaption));
        assertEquals("4  Film Four", text(app, R.id.miniChannel));
        assertEquals(Math.round(app.findViewById(R.id.root).getWidth() * 0.58f), player.getLayoutParams().width);
        assertTrue(asked("\"mini\":true,\"id\":\"" + FILM + "\""));
        // The page hands focus to the mini; LEFT hands it back through the page's return hook.
        bridge(app).miniFocus();
        idle(0);
        assertTrue(player.hasFocus());
        key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(asked("HTVAndroidMiniReturn") && !player.hasFocus());
        bridge(app).miniFocus();
        idle(0);
        key(app, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        // OK on a focused, paused mini returns it to full screen.
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PlayerScreen.MODE_FULL, player.mode());
        app.onBackPressed();
        // The page can also expand the mini.
        bridge(app).miniExpand();
        idle(0);
        assertEquals(PlayerScreen.MODE_FULL, player.mode());
        app.onBackPressed();
        // Play/pause on the mini also brings back full screen.
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerScreen.MODE_FULL, player.mode());
        app.onBackPressed();
        bridge(app).miniFocus();
        idle(0);
        // With the mini focused, the first back returns focus to the page and the second closes
        // the player, which the page is told about.
        app.onBackPressed();
        assertTrue(asked("HTVAndroidMiniReturn") && player.isShown());
        app.onBackPressed();
        assertFalse(player.isShown() || player.isActive());
        assertTrue(asked("\"mini\":false"));
        bridge(app).play(NEWS, 2, "News One", null);
        idle(0);
        app.onBackPressed();
        // A long press of back closes the player straight from full screen.
        app.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isShown());
        bridge(app).play(NEWS, 2, "News One", null);
        idle(0);
        // The page can stop the mini outright.
        bridge(app).miniStop();
        idle(0);
        assertFalse(player.isShown());
    }

    @Test
    public void tapExpandsTheMiniAndDoubleTapPauses() throws Exception {
        app.onBackPressed();
        long now = SystemClock.uptimeMillis();
        // After back makes the player a mini, a tap near its corner expands it; idle(400) lets a
        // single tap be told apart from a double tap.
        tap(now);
        idle(400);
        assertEquals(PlayerScreen.MODE_FULL, player.mode());
        playing();
        // Two taps 100 ms apart count as a double tap, which pauses.
        tap(now + 1000);
        tap(now + 1100);
        idle(400);
        assertFalse(player.isPlaying());
    }

    @Test
    public void failuresReconnectWithBackoffThenStopUntilOk() throws Exception {
        // The server sends no frames, so each 15 s wait brings one more reconnect, with delays of
        // 400, 1200 and 2500 ms for attempts 1 to 3.
        for (String delay : new String[] {"400", "1200", "2500"}) {
            idle(15000);
            assertTrue(logged("reconnect channel=4 reason=no-frame attempt="
                    + (delay.equals("400") ? 1 : delay.equals("1200") ? 2 : 3) + " delay=" + delay));
        }
        // After the third attempt, playback stops with an error panel, and OK opens the channel
        // again.
        idle(15000);
        assertTrue(logged("retry-exhausted channel=4 reason=no-frame"));
        assertTrue(shown(app, R.id.errorPanel) && !player.isActive());
        assertEquals("Channel stopped, press OK to retry.", text(app, R.id.errorText));
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(logged("player-open channel=4 reason=retry"));
        assertTrue(player.isActive() && !shown(app, R.id.errorPanel));
    }

    @Test
    public void leavingEntersPipWhoseActionsPauseAndCloseAndReturnRestoresTheMode() throws Exception {
        // From the mini, leaving the app enters PiP; the mode change is then delivered by hand.
        app.onBackPressed();
        app.onUserLeaveHint();
        assertTrue(logged("pip-enter via=user-leave"));
        app.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(PlayerScreen.MODE_PIP, player.mode());
        // In PiP the page view is hidden, and it is shown again when PiP ends.
        assertEquals(View.GONE, web(app).getVisibility());
        pip("fyi.manicone.headlesstv.PIP_TOGGLE");
        assertFalse(player.isPlaying());
        app.onPictureInPictureModeChanged(false, new Configuration());
        // Leaving PiP restores the mode held before it, here the mini.
        assertEquals(PlayerScreen.MODE_MINI, player.mode());
        assertEquals(View.VISIBLE, web(app).getVisibility());
        pip("fyi.manicone.headlesstv.PIP_CLOSE");
        assertTrue(!player.isShown() && app.isFinishing());
    }

    /**
     * Sends the broadcast a PiP action would send, limited to this package, then runs the looper
     * so it is delivered.
     */
    private void pip(String action) throws Exception {
        PendingIntent.getBroadcast(app, action.hashCode(), new Intent(action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
        idle(0);
    }

    @Test
    public void audioFocusIsHeldWhilePlayingPausedOnLossAndResumedOnATransientGainUnlessTheUserPaused()
            throws Exception {
        // Stops the current player and launches again with no channel and no cookie.
        bridge(app).miniStop();
        app = launch("base", STUB);
        player = player(app);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Nothing is held after a launch with no channel.
        assertSame(audio.getLastAbandonedAudioFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);
        bridge(app).play(FILM, 4, "Film Four", "p1");
        playing();
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses and a following gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(player.isPlaying());
        // If the user pauses after a transient loss, the next gain does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing();
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertFalse(player.isPlaying());
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Keeps the current request so a later one can be told apart.
        Object held = audio.getLastAudioFocusRequest();
        // After a full loss, a gain does not resume; the next play asks for focus with a new
        // request.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertFalse(player.isPlaying());
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing();
        assertNotSame(held, audio.getLastAudioFocusRequest());
    }

    @Test
    public void leavingTheScreenStopsAndComingBackRestartsTheChannelInItsMode() {
        // While paused, the clock is not updated: a cleared clock stays empty for 2 s, then
        // refills within 1 s of resume.
        controller.pause();
        ((android.widget.TextView) app.findViewById(R.id.clock)).setText("");
        idle(2000);
        assertEquals("", text(app, R.id.clock));
        controller.resume();
        idle(1000);
        assertFalse(text(app, R.id.clock).isEmpty());
        app.onBackPressed();
        // Stopping the activity from the mini releases the player; starting again restores channel
        // 4 in mini mode.
        controller.pause().stop();
        assertFalse(player.isActive() || player.isShown());
        controller.start().resume();
        idle(0);
        assertTrue(player.isActive() && player.isShown());
        assertEquals(PlayerScreen.MODE_MINI, player.mode());
        assertEquals("4", text(app, R.id.chanNum));
    }
}
