package fyi.manicone.headlesstv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helpers: the app launched as Robolectric launches it, and the stand-in server. */
final class TestApp {
    static final String STUB = System.getProperty("headlesstv.home");

    /** The controller of the last launch, for lifecycle steps. */
    static ActivityController<MainActivity> controller;

    private TestApp() {}

    /** Launches MainActivity with extras given as name, value pairs ("true" for booleans). */
    static MainActivity launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if ("true".equals(extras[i + 1])) intent.putExtra(extras[i], true);
            else intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    /** Runs the main looper until the WebView has loaded something other than {@code previous}. */
    static String loaded(MainActivity activity, String previous) throws InterruptedException {
        until(() -> {
            String url = shadowOf(web(activity)).getLastLoadedUrl();
            return url != null && !url.equals(previous);
        });
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the app has logged a line starting with {@code prefix}. */
    static boolean logged(String prefix) throws InterruptedException {
        return until(() -> ShadowLog.getLogsForTag(Bridge.TAG).stream().anyMatch(l -> l.msg.startsWith(prefix)));
    }

    static final String NEWS = "0b1e6c2a-4f3d-4c8e-9a71-2d5f6e7a8b01";
    static final String FILM = "5c7d8e9f-1a2b-4c3d-8e4f-5a6b7c8d9e02";
    static final String SPORT = "9f8e7d6c-5b4a-4392-8170-6f5e4d3c2b03";
    /** The stand-in's guide as the page sends it, out of order. */
    static final String LINEUP = "[[7,\"Sport Seven\",\"" + SPORT + "\"],[2,\"News One\",\"" + NEWS
            + "\"],[4,\"Film Four\",\"" + FILM + "\"]]";

    /** The Bridge that MainActivity added to its WebView, as the page sees it. */
    static Bridge bridge(MainActivity activity) {
        return (Bridge) shadowOf(web(activity)).getJavascriptInterface("HeadlessTVAndroid");
    }

    static PlayerScreen player(MainActivity activity) {
        return activity.findViewById(R.id.player);
    }

    /** Presses and releases a key through the activity. */
    static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until {@code condition} holds, for three seconds at most. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        return condition.getAsBoolean();
    }

    /**
     * The WebView as a device's for the shell: it takes focus as any view does (Robolectric's
     * measures 0 x 0 and refuses it) and keeps every script the shell asks the page to run.
     * With {@code @Config(shadows = PageWebView.class)}.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new ArrayList<>();
        @RealObject private WebView real;

        @Implementation
        protected boolean requestFocus(int direction, Rect previous) {
            ReflectionHelpers.setStaticField(View.class, "sCanFocusZeroSized", true);
            return Shadow.directlyOn((ViewGroup) real, ViewGroup.class, "requestFocus",
                    ClassParameter.from(int.class, direction), ClassParameter.from(Rect.class, previous));
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Whether the shell asked the page to run a script holding {@code fragment} since the last ask. */
    static boolean asked(String fragment) {
        boolean found = PageWebView.SCRIPTS.stream().anyMatch(s -> s.contains(fragment));
        PageWebView.SCRIPTS.clear();
        return found;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts stubs/HomeServer.java on the port of the headlesstv.home setting. */
    static HttpServer stub(String... more) throws Exception {
        String[] args = new String[more.length + 1];
        args[0] = STUB.replaceAll(".*:(\\d+)/$", "$1");
        System.arraycopy(more, 0, args, 1, more.length);
        return (HttpServer) Class.forName("HomeServer").getMethod("start", String[].class)
                .invoke(null, (Object) args);
    }
}
