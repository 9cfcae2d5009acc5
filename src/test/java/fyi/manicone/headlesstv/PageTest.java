/*
 * Robolectric tests of the calls the page makes through the bridge and what the shell does in
 * reply. Each test starts from an activity launched with base STUB whose page has finished
 * loading. Results are read back through the TestApp helpers: scripts the shell evaluated (asked),
 * started activities, toasts, views and the log lines under Bridge.TAG.
 */
package fyi.manicone.headlesstv;

import static fyi.manicone.headlesstv.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The page's calls and the shell's answers: lineup, sign-in, search, back and diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.PageWebView.class)
public class PageTest {
    private MainActivity app;
    private Bridge bridge;

    /**
     * Launches with the "base" preference pointing at STUB, completes the page load, then takes
     * the bridge the activity exposes to the page.
     */
    @Before
    public void start() throws Exception {
        app = launch("base", STUB);
        loaded(app, null);
        bridge = bridge(app);
        asked("");
    }

    /**
     * Only messages under Bridge.TAG, in order, so tests can match exact text.
     */
    private static List<String> log() {
        return ShadowLog.getLogsForTag(Bridge.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void theLineupIsStoredInNumberOrder() {
        // Channels come back ordered by number: stepping forward from SPORT reaches NEWS.
        bridge.setLineup(LINEUP);
        assertEquals(3, Lineup.size());
        assertEquals("Film Four", Lineup.byNum(4).name);
        assertEquals(NEWS, Lineup.neighbour(SPORT, 1).id);
    }

    @Test
    public void playTakesOnlyLowercaseUuidsAndANullNameBecomesEmpty() {
        // Uppercase, braced and null ids are each refused, and the player stays hidden.
        bridge.play(FILM.toUpperCase(), 4, "Film Four", null);
        bridge.play("{" + FILM + "}", 4, "Film Four", null);
        bridge.play(null, 4, "Film Four", null);
        assertFalse(player(app).isShown());
        // Any lowercase UUID is accepted; the number shows as text and a null name as an empty
        // string.
        bridge.play("00000000-0000-4000-8000-000000000000", 12, null, null);
        assertTrue(player(app).isShown());
        assertEquals("12", text(app, R.id.chanNum));
        assertEquals("", text(app, R.id.chanName));
    }

    @Test
    public void aNewPageGetsTheMiniHookAndState() {
        // Calls the WebViewClient directly to simulate the page finishing.
        shadowOf(web(app)).getWebViewClient().onPageFinished(web(app), STUB);
        assertTrue(log().contains("page-finished " + STUB));
        // The first injected script sets up the mini-player hook, disabled, before the state is
        // pushed.
        assertTrue(PageWebView.SCRIPTS.get(0).contains("window.__htvMini={enabled:false}"));
        assertTrue(asked("window.__htvMini.enabled=false;window.__htvMini.state={\"playing\":false,\"mini\":false}"));
    }

    @Test
    public void signInOpensOnlyTheLoginOriginAndTheReturnAsksThePageToPoll() {
        // A host that only begins with the login host is refused, so no activity starts.
        bridge.openSignIn("https://login.example.evil.com/authorize");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(log().contains("signin-open refused (not the Pocket ID origin)"));
        // An allowed URL opens a VIEW intent with the URL unchanged and shows a hint toast.
        bridge.openSignIn("https://login.example/authorize?client=tv");
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://login.example/authorize?client=tv", tab.getDataString());
        assertEquals(app.getString(R.string.signin_browser_hint), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming stands for the return from the browser, and the resume asks the
        // page to poll sign-in.
        controller.pause().resume();
        assertTrue(asked("window.__htvSignInPoll()"));
    }

    @Test
    public void searchFocusesThePageSearchAndRaisesTheKeyboard() {
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        bridge.focusSearch();
        assertTrue(asked("document.getElementById('search')"));
        // The keyboard is raised after a delay, so the looper runs 200 ms first.
        idle(200);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        keyboard.hideSoftInputFromWindow(web(app).getWindowToken(), 0);
        // Once hidden, the keyboard can be raised again from the page.
        bridge.keyboard();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        key(app, KeyEvent.KEYCODE_SEARCH);
        assertTrue(asked("window.HTVAndroidSearch()"));
    }

    @Test
    public void backAsksThePageFirstAndClosesWhenItIsNotHandled() {
        // The first back press hands the decision to the page's back hook.
        app.onBackPressed();
        assertTrue(asked("window.HTVAndroidBack()"));
        // While that answer is still pending, another back press does not ask again.
        app.onBackPressed();
        assertFalse(asked("HTVAndroidBack"));
        // The callback receives a JSON-encoded string: "1" means the page handled back, so the
        // activity stays.
        shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(app.isFinishing());
        app.onBackPressed();
        // "0" means the page did not handle it, so the activity finishes.
        shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(app.isFinishing());
    }

    @Test
    public void diagnosticsReachTheLog() {
        // 400 characters are logged, 401 are dropped, and null logs nothing: exactly one "js: "
        // line remains.
        bridge.log("x".repeat(400));
        bridge.log("y".repeat(401));
        bridge.log(null);
        // pageReady logs the page's own time together with the time elapsed since start.
        bridge.pageReady(1234);
        WebChromeClient chrome = shadowOf(web(app)).getWebChromeClient();
        // ERROR and WARNING console messages reach the log; LOG level does not.
        chrome.onConsoleMessage(new ConsoleMessage("boom", "app.js", 3, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("slow", "app.js", 4, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("chatter", "app.js", 5, ConsoleMessage.MessageLevel.LOG));
        List<String> log = log();
        assertTrue(log.contains("js: " + "x".repeat(400)));
        assertEquals(1, log.stream().filter(l -> l.startsWith("js: ")).count());
        assertTrue(log.stream().anyMatch(l -> l.matches("guide-ready page_ms=1234 since_start_ms=\\d+")));
        assertTrue(log.contains("webview ERROR: boom") && log.contains("webview WARNING: slow"));
        assertFalse(log.stream().anyMatch(l -> l.contains("chatter")));
    }
}
