/*
 * Validates link strings against a single HTTPS host and then matches exact paths. chat and
 * internalMail both go through website first, so they inherit all of its checks.
 */
package com.normedor.widget;

import java.net.URI;

/** URL checks for links opened by the widget. */
final class UrlPolicy {
    /** Accepts only the HTTPS website used by widget links. */
    static String website(String value) {
        // Backslashes and line breaks are refused before parsing, and input longer than 4096
        // characters is rejected.
        if (value == null || value.length() > 4096 || value.contains("\\") || value.contains("\n") || value.contains("\r")) return null;
        try {
            URI uri = new URI(value);
            // Rejects any scheme other than https, embedded user info and any explicit port, even
            // 443.
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1) return null;
            if (!"widget-site.example".equals(uri.getHost())) return null;
            // Returns the ASCII form, so any non-ASCII characters come back percent-encoded.
            return uri.toASCIIString();
        } catch (Exception ignored) { return null; }
    }

    /** True only for the exact chat destination on the website. */
    static boolean chat(String value) {
        String website = website(value); if (website == null) return false;
        // getPath returns the decoded path without query or fragment. Only /chat, with or without
        // one trailing slash, matches.
        try { String path = new URI(website).getPath(); return "/chat".equals(path) || "/chat/".equals(path); }
        catch (Exception ignored) { return false; }
    }

    /** True only for the exact internal mail destination on the website. */
    static boolean internalMail(String value) {
        String website = website(value); if (website == null) return false;
        try { String path = new URI(website).getPath(); return "/email-internal".equals(path) || "/email-internal/".equals(path); }
        catch (Exception ignored) { return false; }
    }
}
