/*
 * On engine configuration, the activity registers a player ViewFactory built with the engine's
 * binary messenger under VIEW_TYPE. It also replaces the process-wide default HTTPS host-name
 * verifier with AppHostnameVerifier.
 */
package com.rendavia.digitaltv;

import javax.net.ssl.HttpsURLConnection;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import subtitle.AppHostnameVerifier;
import subtitle.ViewFactory;

/** The app's activity: registers the player view factory with the engine and installs the app's host-name verifier. */
public class MainActivity extends FlutterActivity {
    /** The view type that the Dart side creates player views with. */
    public static final String VIEW_TYPE = "rendavia_player";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The superclass's setup runs first, and only then does the activity register its own view
        // factory.
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(VIEW_TYPE,
                new ViewFactory(flutterEngine.getDartExecutor().getBinaryMessenger()));
        // The default verifier is static. From here on it applies to every HttpsURLConnection in
        // the process that does not set its own verifier.
        HttpsURLConnection.setDefaultHostnameVerifier(new AppHostnameVerifier());
    }
}
