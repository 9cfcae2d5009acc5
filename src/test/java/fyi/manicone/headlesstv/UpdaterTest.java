package fyi.manicone.headlesstv;

import static fyi.manicone.headlesstv.TestApp.launch;
import static fyi.manicone.headlesstv.TestApp.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Self-update, through MainActivity's update tick or Updater's two calls. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final byte[] APK = "PK\u0003\u0004 not really an apk, but the served bytes"
            .getBytes(StandardCharsets.ISO_8859_1);
    private static final String SHA = UpdateCheck.sha256Hex(APK);
    private static final String OWN = "http://127.0.0.1:18274/";
    private HttpServer server;
    private int apkRequests;

    @After
    public void stop() {
        if (server != null) server.stop(0);
        allowInstalls(false);
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** A server on 127.0.0.1 that announces {@code release} and serves APK at app.apk. */
    private MainActivity serve(String release) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18274), 0);
        server.createContext("/", ex -> {
            boolean apk = ex.getRequestURI().getPath().equals("/app.apk");
            if (apk) apkRequests++;
            byte[] body = apk ? APK : release.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        MainActivity app = launch("base", OWN);
        Updater.check(app, OWN);
        return app;
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    /** The stand-in server announcing APK as release 99999, with the given name. */
    private void offer(String name) throws Exception {
        File file = File.createTempFile("release", ".apk");
        Files.write(file.toPath(), APK);
        server = TestApp.stub(file.getPath(), "99999", name);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestApp.idle(0);
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        offer("2.0.0<b>");
        allowInstalls(true);
        MainActivity app = launch("base", TestApp.STUB);
        TestApp.idle(2500);
        assertTrue(logged("update-available 2.0.0b code=99999"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle());
        assertEquals("Headless TV 2.0.0b is ready to install.", shadowOf(dialog).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.update_downloading)));
        assertTrue(logged("update-install session="));
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
        assertEquals(1, installer().getAllSessions().size());
        // Robolectric's installer answers the commit at once, through the PendingIntent.
        assertTrue(logged("update-install-status"));
    }

    @Test
    public void theCheckWaitsTenMinutesWhileTheStreamIsFullScreen() throws Exception {
        offer("99999");
        MainActivity app = launch("base", TestApp.STUB);
        TestApp.bridge(app).play(TestApp.NEWS, 2, "News One", null);
        TestApp.idle(2500);
        app.onBackPressed();
        TestApp.idle(599000);
        assertFalse(TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        TestApp.idle(1000);
        assertTrue(logged("update-available 99999 code=99999"));
    }

    @Test
    public void aReleaseThatIsNotNewerIsNotOffered() throws Exception {
        serve("{\"versionCode\":10404,\"url\":\"app.apk\",\"size\":" + APK.length + ",\"sha256\":\"" + SHA + "\"}");
        assertTrue(logged("update-none installed=10404 release=10404"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anApkOnAnotherOriginIsNotDownloaded() throws Exception {
        serve("{\"versionCode\":99999,\"url\":\"http://127.0.0.1:18275/app.apk\",\"size\":"
                + APK.length + ",\"sha256\":\"" + SHA + "\"}");
        assertTrue(logged("update-refused apk not on"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, apkRequests);
    }

    @Test
    public void aDigestMismatchFailsWithoutASession() throws Exception {
        MainActivity app = serve("{\"versionCode\":99999,\"url\":\"app.apk\",\"size\":" + APK.length
                + ",\"sha256\":\"" + SHA.replace(SHA.charAt(0), SHA.charAt(0) == 'a' ? 'b' : 'a') + "\"}");
        assertTrue(logged("update-available"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(logged("update-downloaded verified=false"));
        TestApp.idle(0);
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void withoutInstallPermissionItIsAskedForAndResumeInstalls() throws Exception {
        MainActivity app = serve("{\"versionCode\":99999,\"url\":\"/app.apk\",\"size\":" + APK.length
                + ",\"sha256\":\"" + SHA.toUpperCase() + "\"}");
        assertTrue(logged("update-available"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(logged("update-downloaded verified=true"));
        TestApp.idle(0);
        assertEquals("Allow updates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:fyi.manicone.headlesstv", settings.getDataString());
        Updater.resume(app);
        // A new download drops the waiting file: a return with the permission meanwhile installs nothing.
        ShadowLog.clear();
        Updater.check(app, OWN);
        assertTrue(logged("update-available"));
        // The click's message alone: the download starts and has not ended.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        allowInstalls(true);
        Updater.resume(app);
        allowInstalls(false);
        assertTrue(installer().getAllSessions().isEmpty());
        assertTrue(logged("update-downloaded verified=true"));
        allowInstalls(true);
        Updater.resume(app);
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void installResultsConfirmToastOrStaySilent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        InstallResultReceiver receiver = new InstallResultReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(context, new Intent(InstallResultReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        receiver.onReceive(context, new Intent(InstallResultReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(ShadowToast.showedToast(context.getString(R.string.update_failed)));
        receiver.onReceive(context, new Intent(InstallResultReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        assertTrue(ShadowToast.showedToast(context.getString(R.string.update_failed)));
    }
}
