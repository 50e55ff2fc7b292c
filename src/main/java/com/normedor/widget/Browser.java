package com.normedor.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class Browser {
    static boolean open(Activity source, String url) {
        if (PlayMode.guard(source)) {
            return true;
        }
        String target = UrlPolicy.website(url);
        if (target == null) return false;
        if (AppDistribution.restricted(target)) {
            target = AppDistribution.purchasePage();
        }

        // Tautan chat dan surel internal dibuka di WebView chat; sisanya di WebView situs.
        Class<?> destination = UrlPolicy.chat(target) || UrlPolicy.internalMail(target)
                ? ChatWebActivity.class
                : WebsiteActivity.class;
        try {
            source.startActivity(new Intent(source, destination)
                    .setData(Uri.parse(target))
                    .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
            );
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        }
    }
}
