/*
 * menuAvailable and intercept always return false and open does nothing, so callers never show a
 * store entry or divert a URL.
 */
package com.normedor.widget;

import android.app.Activity;

/** Store bridge placeholder. No marketplace view or action is exposed. */
final class PlayStore {
    private PlayStore(){}
    static boolean menuAvailable(String label){ return false; }
    static boolean intercept(Activity activity, String url, String title, boolean android, boolean off){ return false; }
    static void open(Activity activity, String id){ }
}
