/*
 * The start: a short launcher standing in for the Android host under Robolectric. With the
 * stand-ins in place it does the host's part and no more: starts the manifest's LAUNCHER activity
 * (and the screen it hands over to), places one widget of each provider, opens its configure
 * activity and saves it, runs the scheduled jobs, and writes a PNG of each screen and widget, with a
 * line of its texts, to target/start/ (texts also in texts.txt). A JUnit class so that surefire runs
 * it under Robolectric; its name keeps it out of the test run. Run it with
 *   mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private final File out = new File("target/start");
    private final StringBuilder texts = new StringBuilder();
    private int shots;

    @Test public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock: now, not 1970
        StandIns.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        out.mkdirs();

        // The app icon: the LAUNCHER activity of the manifest, then the screen it hands over to.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        Activity screen = open(main.setClassName(launcher.packageName, launcher.name));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) screen = open(next);
        shot("launcher-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView(), 0, 0);

        // One widget of each provider: placed, configured once the catalog has loaded, saved.
        Map<String, Integer> placed = new LinkedHashMap<>();
        // As a home screen does, each update is drawn anew, so the article list is read again.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        for (AppWidgetProviderInfo provider : HomeScreen.providers(app)) {
            String name = provider.provider.getClassName().replaceAll(".*\\.", "");
            int id = HomeScreen.place(app, Class.forName(provider.provider.getClassName()));
            Activity settings = open(HomeScreen.configure(app, id));
            View root = settings.getWindow().getDecorView();
            TextView save = null;
            for (int i = 0; i < 400 && ((save = walk(root, new ArrayList<>(), "Simpan widget")) == null || !save.isEnabled()); i++) idle(25);
            shot("configure-" + name, root, 0, 0);
            save.performClick();
            idle(0);
            if (!settings.isFinishing()) System.out.println(name + " not saved: " + texts(root));
            placed.put(name, id);
        }

        // The scheduler's part: the jobs the app scheduled run until they finish.
        List<JobService> jobs = HomeScreen.runJobs(app);
        for (int i = 0; i < 400 && !jobs.stream().allMatch(job -> shadowOf(job).getIsJobFinished()); i++) idle(25);
        idle(0);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        for (Map.Entry<String, Integer> widget : placed.entrySet())
            shot("widget-" + widget.getKey(), shadowOf(widgets).getViewFor(widget.getValue()), 360, 560);
        java.nio.file.Files.writeString(new File(out, "texts.txt").toPath(), texts);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle(0);
        return activity;
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out at the screen's size (or at most the given dp), draws it to PNG and records its texts. */
    private void shot(String name, View view, int wDp, int hDp) throws Exception {
        DisplayMetrics m = view.getResources().getDisplayMetrics();
        int w = wDp == 0 ? m.widthPixels : Math.round(wDp * m.density), h = hDp == 0 ? m.heightPixels : Math.round(hDp * m.density);
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, hDp == 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        h = view.getMeasuredHeight();
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(70, 84, 96)); // the home screen's wallpaper
        view.draw(new Canvas(bitmap));
        String file = ++shots + "-" + name + ".png";
        try (OutputStream png = new FileOutputStream(new File(out, file))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); }
        String line = file + ": " + texts(view);
        System.out.println(line);
        texts.append(line).append('\n');
    }

    private static String texts(View view) {
        List<String> seen = new ArrayList<>();
        walk(view, seen, null);
        return String.join(" | ", seen);
    }

    /** Collects the texts of the shown TextViews; returns the one whose text is {@code wanted}. */
    private static TextView walk(View view, List<String> seen, String wanted) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replaceAll("\\s+", " ").trim();
            if (text.equals(wanted)) return (TextView) view;
            if (!text.isEmpty()) seen.add(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = walk(((ViewGroup) view).getChildAt(i), seen, wanted);
                if (found != null) return found;
            }
        return null;
    }
}
