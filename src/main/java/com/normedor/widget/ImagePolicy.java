/*
 * Accepts an image URL only if it uses https on the default port with no user info and points to
 * the site's hosts or images.unsplash.com. It returns the URL in ASCII form, or null otherwise.
 * Root-relative paths are resolved against the site first.
 */
package com.normedor.widget;

import java.net.URI;

final class ImagePolicy {
    static String safe(String value) {
        if (value == null || value.length() > 2000 || value.contains("\\") ||
                value.contains("\n") || value.contains("\r")) return null;
        String absolute = value.startsWith("/") ? "https://widget-site.example" + value : value;
        try {
            URI uri = new URI(absolute);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null ||
                    uri.getPort() != -1 || host == null) return null;
            if (!host.equals("widget-site.example") && !host.equals("www.widget-site.example") &&
                    !host.equals("images.unsplash.com")) return null;
            if (host.equals("images.unsplash.com")) return uri.toASCIIString();
            String path = uri.getRawPath();
            // && binds tighter than ||, so the .. check applies only to the uploads pattern. Site
            // URLs must name an uploaded jpg, jpeg, png or webp file, or a manuscript image under
            // a 36-character hex-and-hyphen id. Unsplash URLs pass with any path.
            return path.matches("/uploads/[A-Za-z0-9][A-Za-z0-9._-]*\\" +
                    ".(?:jpe?g|png|webp)") && !path.contains("..") || path.matches(
                        "/api/manuscripts/[a-f0-9-]{36}/image") ?
                    uri.toASCIIString() : null;
        } catch (Exception ignored) { return null; }
    }
}
