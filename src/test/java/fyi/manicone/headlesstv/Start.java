package fyi.manicone.headlesstv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MainActivity as a user's launch does, with the extras given as system
 * properties (base, url, htv_session, stream_url, settings), runs the main looper for
 * -Dseconds (default 10) and prints the app's log lines. Not part of the default test run:
 * mvn test -Dtest=Start -Dbase=http://127.0.0.1:18273/
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        List<String> extras = new ArrayList<>();
        for (String name : new String[] {"base", "url", "htv_session", "stream_url", "settings"}) {
            String value = System.getProperty(name);
            if (value != null) { extras.add(name); extras.add(value); }
        }
        TestApp.launch(extras.toArray(new String[0]));
        int printed = 0;
        for (int tenth = 0; tenth < 10 * Integer.getInteger("seconds", 10); tenth++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Bridge.TAG);
            for (; printed < logs.size(); printed++) {
                ShadowLog.LogItem item = logs.get(printed);
                System.out.println("HeadlessTV " + "VDIWEA".charAt(item.type - 2) + " " + item.msg);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + shadowOf(dialog).getTitle()
                    + (message == null ? "" : " / " + message.getText()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
