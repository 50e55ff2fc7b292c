/*
 * Stands in for the launcher's home screen and the system's job runner, the host's part that
 * Robolectric leaves out: it reads the widget providers from the manifest as the system does,
 * binds widgets to them, builds the configure intent from the provider info and runs the jobs
 * that the app scheduled.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

public final class HomeScreen {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static int next = 1;

    private HomeScreen() { }

    /** The widget providers that the manifest declares, with their appwidget-provider xml read. */
    public static List<AppWidgetProviderInfo> providers(Context context) throws Exception {
        List<AppWidgetProviderInfo> found = new ArrayList<>();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(context.getPackageName(), receiver.activityInfo.name);
            try (XmlResourceParser xml = context.getResources().getXml(receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
                while (xml.next() != XmlPullParser.START_TAG) { }
                info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
                info.configure = new ComponentName(context.getPackageName(), xml.getAttributeValue(ANDROID, "configure"));
            }
            found.add(info);
        }
        return found;
    }

    /** Binds a new widget to the provider named in the manifest and sends it the first update. */
    public static int place(Context context, Class<?> provider) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (AppWidgetProviderInfo info : providers(context)) {
            if (!info.provider.getClassName().equals(provider.getName())) continue;
            if (!manager.getInstalledProviders().contains(info)) shadowOf(manager).addInstalledProvider(info);
            int id = next++;
            shadowOf(manager).bindAppWidgetId(id, info.provider);
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            shadowOf(Looper.getMainLooper()).idle();
            return id;
        }
        throw new IllegalArgumentException("No widget provider " + provider.getName() + " in the manifest");
    }

    /** The configure intent that a home screen sends after placing the widget. */
    public static Intent configure(Context context, int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(AppWidgetManager.getInstance(context).getAppWidgetInfo(id).configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /** Starts every pending job once, as the scheduler would; returns the services that ran them. */
    @SuppressWarnings("unchecked")
    public static List<JobService> runJobs(Context context) throws Exception {
        List<JobService> ran = new ArrayList<>();
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        for (JobInfo job : new ArrayList<>(jobs.getAllPendingJobs())) {
            if (!job.isPeriodic()) jobs.cancel(job.getId());
            JobService service = Robolectric.buildService((Class<? extends JobService>) Class.forName(job.getService().getClassName())).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            ran.add(service);
        }
        return ran;
    }
}
