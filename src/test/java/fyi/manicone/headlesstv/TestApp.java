package fyi.manicone.headlesstv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Test helpers: the app launched as Robolectric launches it, and the stand-in server. */
final class TestApp {
    static final String STUB = System.getProperty("headlesstv.home");

    private TestApp() {}

    /** Launches MainActivity with extras given as name, value pairs ("true" for booleans). */
    static MainActivity launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if ("true".equals(extras[i + 1])) intent.putExtra(extras[i], true);
            else intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    /** Runs the main looper until the WebView has loaded something other than {@code previous}. */
    static String loaded(MainActivity activity, String previous) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(web(activity)).getLastLoadedUrl();
            if (url != null && !url.equals(previous)) return url;
            Thread.sleep(10);
        }
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the app has logged a line starting with {@code prefix}. */
    static boolean logged(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag(Bridge.TAG).stream().anyMatch(l -> l.msg.startsWith(prefix))) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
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
