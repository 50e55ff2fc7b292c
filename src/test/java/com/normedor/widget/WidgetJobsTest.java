/*
 * Tests the home-screen widgets end to end: placing a widget, its configure screen, the refresh
 * jobs, the RemoteViews drawn for it, the article collection and the intents its taps send.
 * HomeScreen places a widget and returns its id, gives the configure intent and runs pending jobs.
 * Each widget keeps its settings and cached data in the SharedPreferences file named widget- plus
 * its id. Tests read that file alongside the views shadowOf(m) reports as drawn. Collection
 * fill-ins and click PendingIntents are read back through the framework's internal view tags by
 * reflection. Taps are then followed through MainActivity to the WebsiteActivity URL it opens.
 */
package com.normedor.widget;

import static android.app.Activity.*;
import static android.appwidget.AppWidgetManager.*;
import static com.normedor.widget.ChatToolsTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import java.io.*;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    final Application c = RuntimeEnvironment.getApplication();
    final AppWidgetManager m = AppWidgetManager.getInstance(c);

    @Before public void up() { StandIns.install(); }

    /** First view of the type whose content description or first text line is s. */
    static <T extends View> T find(View v, Class<T> type, String s) {
        // A view matches on its content description or, for text views, on the text before the
        // first newline, so a two-line button matches by its first line.
        if (type.isInstance(v) && (s.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && ((TextView) v).getText().toString().split("\n")[0].equals(s))) return type.cast(v);
        // Children are searched depth-first in order; the loop condition stops at once for views
        // that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, s); if (t != null) return t;
        }
        return null;
    }

    /**
     * Clicks each label in turn, so a list of toggles is applied one after another; a label with
     * no view throws.
     */
    static void click(SettingsActivity a, String... labels) { for (String s : labels) find(a.getWindow().getDecorView(), View.class, s).performClick(); }
    static Spinner spinner(SettingsActivity a, String s) { return find(a.getWindow().getDecorView(), Spinner.class, s); }
    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    static String status(SettingsActivity a) { return a.status.getText().toString(); }
    static int shown(View root, int id) { return root.findViewById(id).getVisibility(); }
    View drawn(int id) { return shadowOf(m).getViewFor(id); }
    /**
     * Each widget id has its own preferences file, holding keys such as city, theme, mode,
     * components and cache.
     */
    SharedPreferences prefs(int id) { return c.getSharedPreferences("widget-" + id, 0); }

    /** The configure screen the launcher opens for a placed widget, once its city list is in. */
    SettingsActivity configure(int id) throws Exception {
        Intent start = HomeScreen.configure(c, id);
        assertEquals(SettingsActivity.class.getName(), start.getComponent().getClassName());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();
        // The screen loads its lists after opening, and the status starts with Memuat until that
        // finishes.
        until(() -> !status(a).startsWith("Memuat"));
        return a;
    }

    /** Runs the pending refresh jobs as the scheduler does and waits until they end. */
    List<JobService> refresh() throws Exception {
        List<JobService> jobs = HomeScreen.runJobs(c);
        // An empty job list fails here rather than letting the wait below pass with nothing run.
        assertFalse(jobs.isEmpty());
        until(() -> jobs.stream().allMatch(j -> shadowOf(j).getIsJobFinished()));
        return jobs;
    }

    /** A card of the article list, applied as the launcher applies collection items. */
    View card(int id, int position) throws Exception {
        // The factory is bound with the widget id, so it reads that widget's stored articles.
        Intent bind = new Intent(c, ArticleCollection.class).putExtra(EXTRA_APPWIDGET_ID, id);
        RemoteViewsFactory f = Robolectric.buildService(ArticleCollection.class, bind).create().get().onGetViewFactory(bind);
        f.onCreate();
        // The refreshed data must give exactly three cards.
        assertEquals(3, f.getCount());
        RemoteViews item = f.getViewAt(position);
        // Flagged as a collection child so click targets are stored as fill-in intents, which
        // fillIn reads back.
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return item.apply(c, new FrameLayout(c));
    }

    /** View tags where applied RemoteViews keep a click's PendingIntent or a card's fill-in. */
    static int tag(String name) throws Exception { return Class.forName("com.android.internal.R$id").getField(name).getInt(null); }
    /**
     * The fill-in intent sits in a private field of the tag object, read by reflection.
     */
    static Intent fillIn(View card) throws Exception { return ReflectionHelpers.getField(card.getTag(tag("fillInIntent")), "mFillIntent"); }

    @Test public void j1_eachWidgetKindIsConfiguredSavedAndDrawn() throws Exception {
        Class<?>[] kinds = {HomeWidget.class, CompactWidget.class, CustomWidget.class};
        int[] ids = new int[3];
        for (int k = 0; k < 3; k++) {
            int id = ids[k] = HomeScreen.place(c, kinds[k]);
            SettingsActivity a = configure(id);
            // A fresh configure screen waits for Save before applying anything.
            assertEquals("Tekan Simpan widget untuk menerapkan pilihan.", status(a));
            // City position 1 is stored as 32.73 and drawn as Bandung; theme position 2 is stored
            // as 2.
            spinner(a, "Kota Anda").setSelection(1);
            spinner(a, "Warna tema").setSelection(2);
            spinner(a, "Kalender yang ditampilkan").setSelection(2);
            // Only the custom widget gets these toggles; afterwards it hides clock and weather and
            // shows prayers and the Info Pekerjaan service.
            if (k == 2) click(a, "Jam & kalender", "Cuaca", "Kolom pencarian", "Jadwal salat", "Kosongkan layanan", "Info Pekerjaan");
            click(a, "Simpan widget");
            // Saving finishes with RESULT_OK and an intent carrying the widget id.
            assertEquals(RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
            assertEquals("32.73", prefs(id).getString("city", ""));
            assertEquals(2, prefs(id).getInt("theme", 0));
        }
        // Idling runs what saving posted, so the refresh below finds jobs for all three widgets.
        shadowOf(Looper.getMainLooper()).idle();
        refresh();
        for (int id : ids) {
            View v = drawn(id);
            assertEquals("Bandung", text(v, R.id.city));
            // Theme 2 draws the brand text in white on every kind.
            assertEquals(Color.WHITE, ((TextView) v.findViewById(R.id.brand)).getCurrentTextColor());
            // The manual date reads as a number, a word, a four-digit year and H.
            assertTrue(text(v, R.id.manual_date).matches("\\d+ \\p{L}+ \\d{4} H"));
        }
        assertEquals(View.VISIBLE, shown(drawn(ids[0]), R.id.article_flipper));
        // The compact layout has no article flipper view at all, not merely a hidden one.
        assertNull(drawn(ids[1]).findViewById(R.id.article_flipper));
        View custom = drawn(ids[2]);
        assertEquals(View.GONE, shown(custom, R.id.clock_section));
        assertEquals(View.GONE, shown(custom, R.id.weather_section));
        assertEquals(View.VISIBLE, shown(custom, R.id.prayer_section));
        assertEquals("Info Pekerjaan", text(custom, R.id.service_title));
    }

    @Test public void j1_offlineUsesBundledCitiesAndRefusesEmptyCustomWidget() throws Exception {
        int id = HomeScreen.place(c, CustomWidget.class);
        StandIns.outage(true);
        try {
            SettingsActivity a = configure(id);
            assertEquals("Offline. Daftar artikel baru memerlukan internet.", status(a));
            Spinner city = spinner(a, "Kota Anda");
            // With the network down, the city list falls back to 11 bundled entries, with Jakarta
            // Pusat selected.
            assertEquals(11, city.getCount());
            assertEquals("Jakarta Pusat", city.getSelectedItem());
            // Turning off clock, weather and search and emptying the service leaves nothing to
            // show, so Save is refused.
            click(a, "Jam & kalender", "Cuaca", "Kolom pencarian", "Kosongkan layanan", "Simpan widget");
            assertEquals("Pilih setidaknya satu isi widget atau layanan.", status(a));
            assertFalse(a.isFinishing());
            // The screen stays open, and the result is still RESULT_CANCELED.
            assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        } finally { StandIns.outage(false); }
    }

    @Test public void j2_refreshDrawsCityPrayerTimesWeatherAndUpdateTime() throws Exception {
        int id = HomeScreen.place(c, HomeWidget.class);
        // Before any refresh, the prayer slots show the --:-- placeholder.
        assertEquals("--:--", text(drawn(id), R.id.prayer_time_0));
        SettingsActivity a = configure(id);
        click(a, "Menulis Cerpen dari Pengalaman Sehari-hari", "Simpan widget");
        shadowOf(Looper.getMainLooper()).idle();
        refresh();
        JSONObject data = new JSONObject(prefs(id).getString("cache", "{}"));
        View v = drawn(id);
        // No city was chosen, so the default city is drawn.
        assertEquals("Jakarta Pusat", text(v, R.id.city));
        assertEquals(data.getString("date"), text(v, R.id.date));
        Map<String, String> at = new HashMap<>();
        JSONArray all = data.getJSONArray("prayers");
        // Maps each label to its time so the five slots can be checked in order.
        for (int j = 0; j < all.length(); j++) at.put(all.getJSONObject(j).getString("label"), all.getJSONObject(j).getString("time"));
        int[] slots = {R.id.prayer_time_0, R.id.prayer_time_1, R.id.prayer_time_2, R.id.prayer_time_3, R.id.prayer_time_4};
        // Slots 0 to 4 hold Subuh, Zuhur, Asar, Magrib and Isya, in that order.
        for (int i = 0; i < 5; i++) assertEquals(at.get("Subuh Zuhur Asar Magrib Isya".split(" ")[i]), text(v, slots[i]));
        String[] d = data.getString("prayerDate").split("-");
        // prayerDate is dd-MM-yyyy; for 05-08-2026, month 8 gives Agu and parseInt drops the day's
        // leading zero, making 5 Agu 2026.
        String month = "Jan Feb Mar Apr Mei Jun Jul Agu Sep Okt Nov Des".split(" ")[Integer.parseInt(d[1]) - 1];
        assertEquals(Integer.parseInt(d[0]) + " " + month + " " + d[2] + " · Perhitungan AlAdhan · ikuti masjid setempat", text(v, R.id.prayers));
        assertEquals(data.getJSONObject("weather").getInt("temperature") + "°C", text(v, R.id.weather));
        assertEquals("Cerah berawan", text(v, R.id.weather_detail));
        SimpleDateFormat hm = new SimpleDateFormat("dd/MM HH:mm");
        hm.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // The update note shows updatedAt as dd/MM HH:mm in Asia/Jakarta time.
        assertEquals("Data " + hm.format(Date.from(Instant.parse(data.getString("updatedAt")))), text(v, R.id.widget_note));
    }

    @Test public void j2_failedOrOutdatedRefreshKeepsDataAndShortWidgetIsTrimmed() throws Exception {
        int id = HomeScreen.place(c, HomeWidget.class);
        refresh();
        String cache = prefs(id).getString("cache", null), subuh = text(drawn(id), R.id.prayer_time_0);
        assertTrue(subuh.matches("\\d\\d:\\d\\d"));
        StandIns.outage(true);
        try {
            drawn(id).findViewById(R.id.refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // With the network down, the job ends by asking to be rescheduled.
            assertTrue(shadowOf(refresh().get(0)).getIsRescheduleNeeded());
        } finally { StandIns.outage(false); }
        // The stored cache and drawn values stay as they were before the failed refresh.
        assertEquals(cache, prefs(id).getString("cache", null));
        assertEquals("Jakarta Pusat", text(drawn(id), R.id.city));
        assertEquals(subuh, text(drawn(id), R.id.prayer_time_0));

        Bundle small = new Bundle();
        // A maximum height of 300 makes the widget short; the options-changed broadcast makes it
        // redraw.
        small.putInt(OPTION_APPWIDGET_MAX_HEIGHT, 300);
        m.updateAppWidgetOptions(id, small);
        c.sendBroadcast(new Intent(ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(c, HomeWidget.class))
                .putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_OPTIONS, small));
        shadowOf(Looper.getMainLooper()).idle();
        View v = drawn(id);
        // A short widget drops weather and clock but keeps the prayer times.
        assertEquals(View.GONE, shown(v, R.id.weather_section));
        assertEquals(View.GONE, shown(v, R.id.clock_section));
        assertEquals(View.VISIBLE, shown(v, R.id.prayer_section));

        // Settings saved while a refresh is fetching win: the late answer is not stored.
        SettingsActivity a = configure(id);
        drawn(id).findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh job is started before Save, so its fetch is under way when the settings
        // change.
        List<JobService> late = HomeScreen.runJobs(c);
        click(a, "Simpan widget");
        until(() -> shadowOf(late.get(0)).getIsJobFinished());
        // After Save the cache key is absent, so neither the earlier data nor the late answer is
        // kept, and the city falls back to Pilih kota.
        assertFalse(prefs(id).contains("cache"));
        assertEquals("Pilih kota", text(drawn(id), R.id.city));
    }

    @Test public void j3_articleCardShowsTitleCategoryCachedPictureAndSiteLink() throws Exception {
        int id = HomeScreen.place(c, HomeWidget.class);
        refresh();
        String image = "https://widget-site.example/uploads/jalur-sepeda-pusat-kota.jpg";
        // The picture is not in the cache until a card is built.
        assertNull(ArticleImages.cached(c, image));
        View card = card(id, 0);
        assertEquals("Pemerintah Kota Perluas Jalur Sepeda di Pusat Kota", text(card, R.id.article_title));
        assertEquals("Kabar", text(card, R.id.article_category));
        // Building the card loads the picture and stores it in the cache.
        assertNotNull(((ImageView) card.findViewById(R.id.article_picture)).getDrawable());
        assertNotNull(ArticleImages.cached(c, image));
        // The card's fill-in carries the article's page on the site.
        assertEquals("https://widget-site.example/artikel/jalur-sepeda-pusat-kota", fillIn(card).getDataString());
    }

    /** The picker's provider names the type; the bytes are registered with the resolver. */
    public static class Logos extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "image/png"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Native graphics are needed so PNG compression, decoding and pixel reads work on real
     * bitmaps.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j4_pickedLogoChoosesItsThemeAndIsDrawnAfterSaving() throws Exception {
        int id = HomeScreen.place(c, HomeWidget.class);
        int blue = Color.rgb(30, 70, 200);
        // A 200 by 160 logo filled with one shade of blue.
        Bitmap logo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        logo.eraseColor(blue);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://logos/a.png");
        Robolectric.setupContentProvider(Logos.class, "logos");
        // The picked URI resolves to these PNG bytes through the registered stream, with its type
        // given by the Logos provider.
        shadowOf(c.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        SettingsActivity a = configure(id);
        click(a, "Sesuaikan logo (opsional)", "Pilih logo dari HP");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(uri));
        until(() -> status(a).equals("Logo siap. Tekan Simpan widget."));
        // The logo's blue selects the Biru Malam theme, which is saved as 2.
        assertEquals("Biru Malam", spinner(a, "Warna tema").getSelectedItem());
        click(a, "Simpan widget");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs(id).getInt("theme", 0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) drawn(id).findViewById(R.id.brand_logo)).getDrawable()).getBitmap();
        // The drawn logo is scaled to 128 pixels wide, and its centre pixel keeps the exact blue.
        assertEquals(128, shown.getWidth());
        assertEquals(blue, shown.getPixel(64, 64));
    }

    /** Starts MainActivity with a tap's intent, picks a dialog row if asked; the page opened. */
    String follow(Intent tapped, int choice) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // A negative choice means the tap opens a page without a choice dialog.
        if (choice >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebsiteActivity.class.getName(), next.getComponent().getClassName());
        return next.getDataString();
    }

    String tap(int id, int view, int choice) throws Exception {
        // The click PendingIntent is kept in the view's pending_intent_tag.
        PendingIntent pending = (PendingIntent) drawn(id).findViewById(view).getTag(tag("pending_intent_tag"));
        return follow(shadowOf(pending).getSavedIntent(), choice);
    }

    @Test public void j5_widgetTapsOpenTheRightSitePage() throws Exception {
        int id = HomeScreen.place(c, HomeWidget.class);
        refresh();
        // The market tap asks which page to open, and row 1 leads to marketplace/jasa.
        assertEquals("https://widget-site.example/marketplace/jasa", tap(id, R.id.market, 1));
        assertEquals("https://widget-site.example/#search", tap(id, R.id.search, -1));
        assertEquals("https://widget-site.example/kanal/info-loker", tap(id, R.id.jobs, -1));
        // The flipper's tag holds the template intent; filling it with card 1's fill-in gives that
        // article's URL.
        PendingIntent template = (PendingIntent) drawn(id).findViewById(R.id.article_flipper).getTag();
        Intent article = new Intent(shadowOf(template).getSavedIntent());
        article.fillIn(fillIn(card(id, 1)), 0);
        assertEquals("https://widget-site.example/artikel/persija-menang-tipis", follow(article, -1));
    }

    @Test public void prayerCardFillsMissingSlotsAndShortensDates() {
        // Labels pick their slots: Terbit has no slot and is dropped, Zuhur and Magrib are
        // missing, and Isya's empty time also shows --:--.
        assertArrayEquals(new String[] {"04:10", "--:--", "15:10", "--:--", "--:--"},
                PrayerCard.times(List.of("Subuh", "Terbit", "Asar", "Isya"), List.of("04:10", "05:30", "15:10", "")));
        assertEquals("5 Agu 2026", PrayerCard.date("05-08-2026"));
        // An impossible date such as 31 February and an empty string both give an empty result.
        assertEquals("", PrayerCard.date("31-02-2026"));
        assertEquals("", PrayerCard.date(""));
    }
}
