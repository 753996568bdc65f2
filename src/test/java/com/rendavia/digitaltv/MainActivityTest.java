/*
 * Checks that starting MainActivity registers the player view type and installs
 * AppHostnameVerifier as the default. For a session whose peer cannot be verified, the installed
 * verifier must give the same false answer as the platform verifier that was in place before.
 */
package com.rendavia.digitaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import subtitle.AppHostnameVerifier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersThePlayerViewAndInstallsTheHostnameVerifier() {
        // Captured before DartSide builds the activity, because configureFlutterEngine replaces
        // the default verifier.
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        DartSide dart = new DartSide();

        assertTrue(dart.create(null) instanceof RendaviaPlayerView);
        HostnameVerifier installed = HttpsURLConnection.getDefaultHostnameVerifier();
        assertTrue(installed instanceof AppHostnameVerifier);
        // A dynamic proxy whose every SSLSession method throws SSLPeerUnverifiedException, which
        // models a session without peer certificates.
        SSLSession unverified = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> {
                    throw new SSLPeerUnverifiedException("no peer certificates");
                });
        assertEquals(platform.verify("tv.example", unverified), installed.verify("tv.example", unverified));
        assertFalse(installed.verify("tv.example", unverified));
    }
}
