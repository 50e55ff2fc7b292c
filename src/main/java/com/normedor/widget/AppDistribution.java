/*
 * Distribution hooks for the WebView. In this build, native home is off, no host is restricted and
 * no blocked response exists. The user agent gets an app token appended.
 */
package com.normedor.widget;

import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

final class AppDistribution {
    private AppDistribution() { }

    static boolean nativeHome() { return false; }

    static boolean restricted(String host) {
        return false;
    }

    static WebResourceResponse blockedResponse(boolean painter) {
        return null;
    }

    static String userAgent(String current) {
        String base = current == null ? "" : current.trim();
        // A version string not shaped like dotted numbers falls back to "0".
        String version = BuildConfig.VERSION_NAME.matches("[0-9]+(?:\\.[0-9]+){0,3}") ? BuildConfig.VERSION_NAME : "0";
        // A null or blank current agent yields the token alone; otherwise a space separates the
        // two.
        return (base.isEmpty() ? "" : base + " ") + "NormedorAndroid/" + version;
    }

    static void configure(WebSettings settings) { settings.setUserAgentString(userAgent(settings.getUserAgentString())); }
    static String purchasePage() { return "https://portal.example/langganan"; }
}
