package fyi.manicone.headlesstv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Pure helpers for the update check: version comparison, digest checks and
 * origin rules. */
public final class UpdateCheck {
    private UpdateCheck() {}

    /** Whether a non-negative numeric version code advances the installed one. */
    public static boolean isNewer(long installedCode, long releaseCode) {
        // Release codes of zero or below never count as newer, and neither does anything when the
        // installed code is negative. Example: installed 41, release 42 gives true.
        return releaseCode > 0L && installedCode >= 0L && releaseCode > installedCode;
    }

    /** Upper bound on the size of a downloaded release APK (200 MiB). */
    public static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    /** Validate a SHA-256 digest as 64 lowercase hex chars. */
    public static boolean isValidSha256(String value) {
        // Uppercase hex is rejected here; matches lowercases the expected digest before calling
        // this.
        return value != null && value.matches("^[0-9a-f]{64}$");
    }

    /** SHA-256 of the given bytes as lowercase hex. */
    public static String sha256Hex(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only converts a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Streaming SHA-256 to avoid retaining an installer-size byte array. */
    public static String sha256File(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // A 64 KiB buffer keeps memory flat no matter how large the APK is.
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0;) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    /** Exact-file check: size within bounds and equal to the expected size, and matching digest. */
    public static boolean matches(File file, long expectedBytes, String expectedSha256)
        throws IOException {
        // Sizes are checked before any hashing, so oversized or zero-size expectations never read
        // the file.
        if (file == null || !file.isFile() || expectedBytes <= 0
            || expectedBytes > MAX_APK_BYTES) return false;
        // This cheap length comparison avoids hashing up to 200 MiB when the size already differs.
        if (file.length() != expectedBytes) return false;
        // A null digest becomes an empty string, which fails isValidSha256.
        String expected = expectedSha256 == null
            ? "" : expectedSha256.trim().toLowerCase(Locale.US);
        return isValidSha256(expected) && expected.equals(sha256File(file));
    }

    /** Strict origin equality (scheme + host + effective port). */
    public static boolean sameOrigin(String expected, String actual) {
        try {
            URI first = new URI(expected);
            URI second = new URI(actual);
            String firstScheme = lower(first.getScheme());
            String secondScheme = lower(second.getScheme());
            String firstHost = lower(first.getHost());
            String secondHost = lower(second.getHost());
            // URIs missing a scheme or host never match, not even each other.
            if (firstScheme.isEmpty() || secondScheme.isEmpty()
                || firstHost.isEmpty() || secondHost.isEmpty()) return false;
            int firstPort = first.getPort() >= 0 ? first.getPort() : defaultPort(firstScheme);
            int secondPort = second.getPort() >= 0 ? second.getPort() : defaultPort(secondScheme);
            return firstScheme.equals(secondScheme) && firstHost.equals(secondHost)
                && firstPort == secondPort;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    private static int defaultPort(String scheme) {
        if ("https".equals(scheme)) return 443;
        if ("http".equals(scheme)) return 80;
        // Unknown schemes get -1, so they match only when both ports are omitted or both give the
        // same explicit port.
        return -1;
    }

    /** Keeps a remote version name short and printable. */
    public static String safeVersion(String version) {
        String cleaned = version == null ? "" : version.trim();
        // Everything outside letters, digits, dot, underscore, space and hyphen is removed before
        // truncation. Example: "v1.2.3\n<b>" becomes "v1.2.3b".
        cleaned = cleaned.replaceAll("[^0-9A-Za-z._ -]", "");
        // The cap of 20 characters applies after filtering, so removed characters do not count
        // toward it.
        if (cleaned.length() > 20) cleaned = cleaned.substring(0, 20);
        return cleaned.isEmpty() ? "a new version" : cleaned;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The 0x0f mask stops sign extension for negative bytes. forDigit yields lowercase, so
            // 0xAB becomes "ab", the form isValidSha256 expects.
            out.append(Character.forDigit((value >> 4) & 0x0f, 16));
            out.append(Character.forDigit(value & 0x0f, 16));
        }
        return out.toString();
    }
}
