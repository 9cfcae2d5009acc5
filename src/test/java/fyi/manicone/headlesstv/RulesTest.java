/*
 * Tests of the rules the app relies on, checked on their own without driving any UI: lineup
 * parsing and order, the sign-in URL filter, the update checks on versions, origins and files,
 * base-origin handling, where PiP is offered and the PiP aspect ratio. Robolectric supplies the
 * context and package manager that Device and PlayerScreen need.
 */
package fyi.manicone.headlesstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Rational;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Valid lowercase UUIDs that differ only in their last digit.
     */
    private static final String A = "00000000-0000-4000-8000-00000000000a";
    private static final String B = "00000000-0000-4000-8000-00000000000b";
    private static final String C = "00000000-0000-4000-8000-00000000000c";

    @Test
    public void lineupKeepsStrictRowsInStableNumberOrderAndWraps() {
        // Kept rows are only those with a non-negative number, a name and a lowercase UUID; the
        // bare string, short row, negative number, non-number and uppercase id are all dropped.
        // That leaves 3/B, 3/C and 5/A.
        Lineup.load("[[5,\"Five\",\"" + A + "\"],[3,\"Three\",\"" + B + "\"],\"row\",[2,\"Short\"],"
                + "[-1,\"Negative\",\"" + C + "\"],[\"x\",\"NaN\",\"" + C + "\"],[4,\"Upper\",\""
                + C.toUpperCase() + "\"],[3,\"Again\",\"" + C + "\"]]");
        assertEquals(3, Lineup.size());
        // Both rows numbered 3 are kept, and lookup by number returns the later one.
        assertEquals("Again", Lineup.byNum(3).name);
        // Equal numbers keep their input order (B before C), and stepping past the end wraps: A
        // goes to B, and backward from B goes to A.
        assertEquals(C, Lineup.neighbour(B, 1).id);
        assertEquals(B, Lineup.neighbour(A, 1).id);
        assertEquals(A, Lineup.neighbour(B, -1).id);
        assertNull(Lineup.neighbour("unknown", 1));
        // Unparseable input leaves the previous lineup in place.
        Lineup.load("not json");
        assertEquals(3, Lineup.size());
        Lineup.load("[]");
        assertNull(Lineup.neighbour(A, 1));
    }

    @Test
    public void signInIsOnlyHttpsToTheLoginHost() {
        // Surrounding spaces, an uppercase host and an explicit 443 are all accepted.
        assertTrue(SignInUrl.allowed(" https://LOGIN.example:443/authorize?x=1 "));
        // Refused: null, plain http, a look-alike host suffix, the host in the path, user info,
        // another port, no scheme, and a space in the host.
        for (String url : new String[] {null, "http://login.example/", "https://login.example.evil.com/",
                "https://evil.com/login.example", "https://user@login.example/", "https://login.example:8443/",
                "login.example/authorize", "https://login example/"}) {
            assertFalse(url, SignInUrl.allowed(url));
        }
    }

    @Test
    public void updateRulesCompareVersionsOriginsAndFiles() throws Exception {
        // Only a strictly greater release code counts; 0 and a negative installed code do not.
        assertTrue(UpdateCheck.isNewer(41, 42));
        assertFalse(UpdateCheck.isNewer(42, 42) || UpdateCheck.isNewer(41, 0) || UpdateCheck.isNewer(-1, 5));
        // Whitespace, control characters and angle brackets are removed, an empty result falls
        // back to a phrase, and the result is cut to 20 characters.
        assertEquals("v1.2.3b", UpdateCheck.safeVersion(" v1.2.3\n<b> "));
        assertEquals("a new version", UpdateCheck.safeVersion("<>"));
        assertEquals("12345678901234567890", UpdateCheck.safeVersion("12345678901234567890123"));
        // The scheme compares case-insensitively and a default port equals no port; a different
        // scheme or port, or a relative URL, is refused.
        assertTrue(UpdateCheck.sameOrigin("http://h.example/", "HTTP://H.example:80/app.apk"));
        assertTrue(UpdateCheck.sameOrigin("https://h.example/", "https://h.example:443/"));
        assertFalse(UpdateCheck.sameOrigin("https://h.example/", "http://h.example/"));
        assertFalse(UpdateCheck.sameOrigin("https://h.example/", "https://h.example:8443/"));
        assertFalse(UpdateCheck.sameOrigin("app.apk", "app.apk"));
        File file = File.createTempFile("apk", ".apk");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        String sha = UpdateCheck.sha256Hex(new byte[] {1, 2, 3});
        assertEquals(sha, UpdateCheck.sha256File(file));
        // The expected digest is trimmed and case-folded, and the size must match exactly, so 4
        // and 0 fail.
        assertTrue(UpdateCheck.matches(file, 3, " " + sha.toUpperCase() + " "));
        assertFalse(UpdateCheck.matches(file, 4, sha) || UpdateCheck.matches(file, 0, sha));
        assertFalse(UpdateCheck.matches(file, 3, sha.substring(1) + "0") || UpdateCheck.matches(file, 3, null));
        // isValidSha256 accepts lowercase hex only, which is why Updater lowercases the server's
        // digest.
        assertFalse(UpdateCheck.isValidSha256(sha.toUpperCase()));
    }

    @Test
    public void originsAreHttpsOrTheLanHosts() {
        assertEquals("http://localhost:8273/", MainActivity.normaliseOrigin("LOCALHOST:8273"));
        assertEquals("http://100.102.161.47/", MainActivity.normaliseOrigin("http://100.102.161.47/x"));
        // Null, blank, other schemes and https without a host give null.
        for (String raw : new String[] {null, " ", "ftp://tv.example/", "https://"}) {
            assertNull(raw, MainActivity.normaliseOrigin(raw));
        }
        // Plain http to a host outside that set falls back to DEFAULT_BASE.
        assertEquals(MainActivity.DEFAULT_BASE, MainActivity.normaliseBase("http://tv.example/"));
        // about:blank, any https URL and http to the accepted local hosts are allowed; other http,
        // null and javascript: are not.
        assertTrue(MainActivity.isAllowed("about:blank") && MainActivity.isAllowed("https://any.example/x"));
        assertTrue(MainActivity.isAllowed("http://192.168.1.95:8273/guide"));
        assertFalse(MainActivity.isAllowed("http://tv.example/") || MainActivity.isAllowed(null)
                || MainActivity.isAllowed("javascript:alert(1)"));
    }

    @Test
    public void pipIsForPhonesWithThePipFeatureOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // PiP needs the feature, and either TV feature flag turns it off again even when the PiP
        // feature is present.
        assertFalse(Device.supportsPip(context));
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(Device.supportsPip(context));
        pm.setSystemFeature("amazon.hardware.fire_tv", true);
        assertFalse(Device.supportsPip(context));
        pm.setSystemFeature("amazon.hardware.fire_tv", false);
        pm.setSystemFeature("android.hardware.type.television", true);
        assertTrue(Device.isTv(context));
        assertFalse(Device.supportsPip(context));
    }

    @Test
    public void pipAspectFollowsTheVideoWithinItsLimits() {
        PlayerScreen screen = new PlayerScreen(TestApp.launch("base", TestApp.STUB));
        // With no player attached, the aspect is 16:9.
        assertEquals(new Rational(16, 9), screen.videoAspect());
        // Each row holds width, height, pixel ratio and the expected ratio: 1440x1080 at 4/3 gives
        // 1920:1080, that is 16:9; 720x576 gives 1250:1000; 3:1, 2:5 and 0x0 give 16:9.
        Object[][] cases = {{1440, 1080, 4f / 3, 16, 9}, {720, 576, 1f, 1250, 1000}, {3000, 1000, 1f, 16, 9},
                {400, 1000, 1f, 16, 9}, {0, 0, 1f, 16, 9}};
        for (Object[] c : cases) {
            VideoSize size = new VideoSize((int) c[0], (int) c[1], 0, (float) c[2]);
            // Replaces the player with a proxy whose every method returns the VideoSize, so
            // videoAspect reads that size.
            ReflectionHelpers.setField(screen, "player", Proxy.newProxyInstance(
                    ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class}, (p, m, a) -> size));
            assertEquals(new Rational((int) c[3], (int) c[4]), screen.videoAspect());
        }
    }
}
