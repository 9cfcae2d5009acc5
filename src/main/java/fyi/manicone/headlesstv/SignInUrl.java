package fyi.manicone.headlesstv;

import java.net.URI;
import java.util.Locale;

/** Small pure policy object for the sign-in URL boundary. */
public final class SignInUrl {
    public static final String POCKET_ID_HOST = "login.example";

    private SignInUrl() {}

    /**
     * The host must equal POCKET_ID_HOST exactly, so subdomains and look-alike hosts are rejected.
     */
    public static boolean allowed(String raw) {
        if (raw == null) return false;
        try {
            // Surrounding whitespace is trimmed first. Unparsable input throws and ends up as
            // false.
            URI uri = new URI(raw.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            // Opaque or relative URIs have no host. That becomes an empty string, which never
            // matches.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            // No userinfo or alternate ports: the boundary is exactly https://host[:443]/...
            return "https".equals(scheme)
                && POCKET_ID_HOST.equals(host)
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }
}
