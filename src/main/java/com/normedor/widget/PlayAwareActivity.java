/*
 * Every subclass runs PlayMode.guard on each onResume, after super.onResume; the result is
 * ignored.
 */
package com.normedor.widget;

import android.app.Activity;

/** Base for activities that recheck PlayMode each time they resume. */
public abstract class PlayAwareActivity extends Activity {
    @Override protected void onResume(){super.onResume();PlayMode.guard(this);}
}
