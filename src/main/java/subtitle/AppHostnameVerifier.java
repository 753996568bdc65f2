package subtitle;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** Checks host names with the platform's verifier. */
public final class AppHostnameVerifier implements HostnameVerifier {
    // The platform verifier, taken when this class is first loaded
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // The result is exactly what the platform verifier decides for this host and session.
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
