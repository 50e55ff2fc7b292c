/*
 * Every hook returns a constant or does nothing: restricted and guard always return false,
 * childArticle returns null, and the void methods have no effect. As a result, callers' restricted
 * branches never run.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

/** Play restrictions are disabled in this build; every hook is a no-op. */
final class PlayMode {
    private PlayMode(){}
    static boolean restricted(Context context){ return false; }
    static void addHomeEntries(Activity activity, LinearLayout actions){ }
    static boolean guard(Activity activity){ return false; }
    static RemoteViews childArticle(Context context){ return null; }
    static void childWidget(Context context, int id, PendingIntent open){ }
}
