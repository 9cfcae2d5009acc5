/*
 * Tests how MainActivity chooses the origin its WebView loads at start, and how the server dialog
 * changes and saves that choice. The inputs are intent extras, a saved choice, whether the home
 * server answers, the last good origin, and the internet fallback. Each test launches through
 * TestApp.launch and waits with TestApp.loaded until the WebView's last loaded URL changes. The
 * result is compared with TestApp.STUB, the home address from the headlesstv.home setting, or with
 * MainActivity.INTERNET_ORIGIN. State is set up beforehand by writing the app's preferences
 * directly.
 */
package fyi.manicone.headlesstv;

import static fyi.manicone.headlesstv.TestApp.launch;
import static fyi.manicone.headlesstv.TestApp.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start and the server settings, through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Given as the htv_session extra and expected back unchanged as the value of the htv_session
     * cookie on the home origin.
     */
    private static final String SESSION = "abcdefghij_K-12." + "0123456789abcdef0123456789abcdef01234567";

    /**
     * This must be the same file and mode the app reads, or the keys written here (server_choice,
     * server_custom, server_last_good) would not reach it. Robolectric gives each test a fresh
     * application, so values do not carry over between tests.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("headless-tv", Context.MODE_PRIVATE);
    }

    @Test
    public void startPinsTheBaseExtraSetsTheSessionAndTellsTvFromPhone() throws Exception {
        // The base has no scheme and no trailing slash, yet the first assertion requires it to
        // come out equal to STUB. The url extra, on another origin, must not be what loads.
        MainActivity app = launch("base", "127.0.0.1:18273", "htv_session", SESSION,
                "url", "https://evil.example/steal");
        assertEquals(TestApp.STUB, loaded(app, null));
        // An https base that is not the home address is not loaded; the app falls back to the
        // internet origin instead.
        assertEquals(MainActivity.INTERNET_ORIGIN, loaded(launch("base", "https://evil.example/"), null));
        assertEquals("htv_session=" + SESSION, CookieManager.getInstance().getCookie(TestApp.STUB));
        // No choice is saved in this test, so the start is logged as auto with the resolved base.
        assertTrue(ShadowLog.getLogsForTag(Bridge.TAG).stream()
                .anyMatch(l -> l.msg.equals("app-start base=" + TestApp.STUB + " choice=auto")));
        // The leanback feature is off here, so the app is treated as a phone: phone user agent
        // suffix and no fixed orientation.
        assertTrue(TestApp.web(app).getSettings().getUserAgentString().endsWith(" RabbitEarsAndroid/1.4.4"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
        // Turning the feature on affects only launches made after this line, so the first activity
        // keeps its phone settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Here the url extra is on the base's origin, so it is loaded as given, query included,
        // rather than the bare base.
        MainActivity tv = launch("base", TestApp.STUB, "url", TestApp.STUB + "guide?x=1");
        assertEquals(TestApp.STUB + "guide?x=1", loaded(tv, null));
        assertTrue(TestApp.web(tv).getSettings().getUserAgentString().endsWith(" HeadlessTVAndroid/1.4.4"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tv.getRequestedOrientation());
    }

    @Test
    public void autoTakesHomeWhenItAnswersThenTheLastGoodOriginThenInternet() throws Exception {
        // The stub listens on STUB's port, so the home server answers and auto takes it. Stopping
        // it in finally frees the port even when the assertion fails.
        HttpServer home = TestApp.stub();
        try {
            assertEquals(TestApp.STUB, loaded(launch(), null));
        } finally {
            home.stop(0);
        }
        // The home server is down now, so auto moves on to the saved last good origin.
        prefs().edit().putString("server_last_good", "https://tv.example.org/").commit();
        assertEquals("https://tv.example.org/", loaded(launch(), null));
        // When the last good origin is the home address itself, and home does not answer, auto
        // ends at the internet origin.
        prefs().edit().putString("server_last_good", TestApp.STUB).commit();
        assertEquals(MainActivity.INTERNET_ORIGIN, loaded(launch(), null));
    }

    @Test
    public void aSavedChoiceIsUsed() throws Exception {
        // No server is started in this test, so a saved home choice is loaded without the home
        // server answering.
        prefs().edit().putString("server_choice", "home").commit();
        assertEquals(TestApp.STUB, loaded(launch(), null));
        prefs().edit().putString("server_choice", "internet").commit();
        assertEquals(MainActivity.INTERNET_ORIGIN, loaded(launch(), null));
        prefs().edit().putString("server_choice", "custom")
                .putString("server_custom", "Guide.Example.com:8443/path").commit();
        assertEquals("https://guide.example.com:8443/", loaded(launch(), null));
    }

    @Test
    public void theServerDialogSavesTheChoiceAndReloads() throws Exception {
        MainActivity app = launch("base", TestApp.STUB, "url", TestApp.STUB + "guide");
        String first = loaded(app, null);
        // Idling a second after the menu key lets the server dialog show. Item 1 is home, 2 is
        // internet and 3 opens the custom entry.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        TestApp.idle(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(2);
        // Passing first makes loaded wait for a URL different from the one before the click.
        assertEquals(MainActivity.INTERNET_ORIGIN, loaded(app, first));
        assertEquals("internet", prefs().getString("server_choice", ""));
        // The first press is released before the second menu press that reopens the dialog.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        TestApp.idle(1000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(TestApp.STUB, loaded(app, MainActivity.INTERNET_ORIGIN));
    }

    @Test
    public void customServerRejectsBadInputAndLoadsAGoodOne() throws Exception {
        // "true" makes TestApp.launch put a boolean extra. After about a second the server dialog
        // is showing without any key.
        MainActivity app = launch("base", TestApp.STUB, "settings", "true");
        String first = loaded(app, null);
        TestApp.idle(1200);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText("http://tv.example.org");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
        assertEquals("Use an https:// address, or the house LAN address.", ShadowToast.getTextOfLatestToast());
        assertEquals(first, shadowOf(TestApp.web(app)).getLastLoadedUrl());
        assertEquals("", prefs().getString("server_choice", ""));

        // The settings key opens the same dialog as the menu key.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS));
        TestApp.idle(1000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText(" tv.example.org/guide ");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
        assertEquals("https://tv.example.org/", loaded(app, first));
        assertEquals("https://tv.example.org/", prefs().getString("server_custom", ""));
    }
}
